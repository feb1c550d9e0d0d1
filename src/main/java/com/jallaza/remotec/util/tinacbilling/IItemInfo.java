package com.jallaza.remotec.util.tinacbilling;

/**
 * The Pro item's state as the screens see it.
 */
public interface IItemInfo {
    boolean isPurchased();
}
