// Stand-in for the Play Store's in-app billing service: it answers the app's buy requests and keeps
// the record of what each app owns. It sells nothing unless a test calls sell(sku); by default every
// buy is answered "item unavailable" with no purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingStore {
    public static final String ACTION_BUY = "com.android.vending.billing.BUY";
    public static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String EXTRA_SKU = "SKU";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final Set<String> forSale = new HashSet<String>();
    // package name -> (sku -> {purchase data, signature})
    private static final Map<String, Map<String, String[]>> owned = new LinkedHashMap<String, Map<String, String[]>>();

    /** Puts the item on sale. Only tests call this. */
    public static synchronized void sell(String sku) {
        forSale.add(sku);
    }

    /** Nothing for sale, nothing owned. */
    public static synchronized void reset() {
        forSale.clear();
        owned.clear();
    }

    public static Intent getBuyIntent(String packageName, String sku, String developerPayload) {
        Intent intent = new Intent(ACTION_BUY);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        return intent;
    }

    /**
     * The store's answer to a buy intent, as the result data the buying activity receives.
     */
    public static synchronized Intent answer(Intent buyIntent) {
        String packageName = buyIntent.getStringExtra(EXTRA_PACKAGE_NAME);
        String sku = buyIntent.getStringExtra(EXTRA_SKU);
        Intent data = new Intent();
        if (packageName == null || sku == null || !forSale.contains(sku)) {
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return data;
        }
        String purchaseData;
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", "GPA." + UUID.randomUUID());
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", buyIntent.getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
            o.put("purchaseToken", UUID.randomUUID().toString());
            purchaseData = o.toString();
        } catch (JSONException e) {
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
            return data;
        }
        String signature = sign(purchaseData);
        Map<String, String[]> items = owned.get(packageName);
        if (items == null) {
            items = new LinkedHashMap<String, String[]>();
            owned.put(packageName, items);
        }
        items.put(sku, new String[] {purchaseData, signature});

        data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        data.putExtra(INAPP_PURCHASE_DATA, purchaseData);
        data.putExtra(INAPP_DATA_SIGNATURE, signature);
        return data;
    }

    /** The activity result code that goes with the answer. */
    public static int resultCode(Intent data) {
        return data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR) == BILLING_RESPONSE_RESULT_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** The purchases recorded for the package, as parallel data and signature lists. */
    public static synchronized Bundle getPurchases(String packageName) {
        ArrayList<String> dataList = new ArrayList<String>();
        ArrayList<String> signatureList = new ArrayList<String>();
        Map<String, String[]> items = owned.get(packageName);
        if (items != null) {
            for (String[] item : items.values()) {
                dataList.add(item[0]);
                signatureList.add(item[1]);
            }
        }
        Bundle bundle = new Bundle();
        // Unlike Google Play's getPurchases, this bundle has no INAPP_PURCHASE_ITEM_LIST of
        // product ids, only the data and signature lists.
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, dataList);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatureList);
        return bundle;
    }

    private static String sign(String purchaseData) {
        try {
            // This stub's signature is a Base64 SHA-256 digest of the purchase data. Google Play
            // instead signs the data with RSA, so that the app's public key can verify it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
