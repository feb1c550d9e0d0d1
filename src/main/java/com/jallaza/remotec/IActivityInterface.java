package com.jallaza.remotec;

/**
 * Callbacks from the remote fragments to the activity that shows them.
 */
public interface IActivityInterface {
  void onTvPoweredOff();
  void onKeyboardRequested();
  void onProFeatureLocked();
}
