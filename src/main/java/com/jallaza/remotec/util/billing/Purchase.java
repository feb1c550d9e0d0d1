/*
 * Parses the purchase JSON once in the constructor and keeps the raw string and signature
 * unchanged, so a saved purchase can be rebuilt from them later.
 */
package com.jallaza.remotec.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and the store's signature of it.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String packageName;
    private final String sku;
    private final int purchaseState;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Missing fields become "" for strings and -1 for the state, which never equals the 0 that
        // isPurchaseValid requires. Invalid JSON throws instead.
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState", -1);
    }

    /**
     * The SKU of the purchased item.
     */
    public String b() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }
}
