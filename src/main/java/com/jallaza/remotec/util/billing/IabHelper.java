/*
 * Runs the purchase flow through BillingStore in two steps. launchPurchaseFlow remembers the
 * request code and listener and starts the store's buy intent. The host activity then has to pass
 * its onActivityResult values to a(), which matches them, consumes the listener and reports one
 * IabResult with a Purchase or null. A new launch replaces the stored code and listener, so only
 * one flow is tracked at a time. queryPurchases works separately and needs no earlier call.
 */
package com.jallaza.remotec.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.BillingStore;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper: starts the store's buy screen and turns its answer into a purchase.
 */
public class IabHelper {
    private final Context context;
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabPurchaseFinishedListener {
        void a(IabResult result, Purchase info);
    }

    public IabHelper(Context context) {
        // Only the application context is kept; queryPurchases uses it for the package name.
        this.context = context.getApplicationContext();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String payload) {
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        activity.startActivityForResult(BillingStore.getBuyIntent(activity.getPackageName(), sku, payload), requestCode);
    }

    /**
     * Handles the store's answer to launchPurchaseFlow; false when the result is not for it.
     */
    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so the listener is told once and a repeated delivery of the
        // same result returns false.
        purchaseListener = null;

        if (data == null) {
            listener.a(new IabResult(BillingStore.BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled"), null);
            return true;
        }
        // A missing response code counts as OK. Example: resultCode RESULT_CANCELED with no extra
        // gives response OK, which the branch below turns into USER_CANCELED.
        int response = data.getIntExtra(BillingStore.RESPONSE_CODE, BillingStore.BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BillingStore.BILLING_RESPONSE_RESULT_OK) {
            if (response == BillingStore.BILLING_RESPONSE_RESULT_OK) {
                response = BillingStore.BILLING_RESPONSE_RESULT_USER_CANCELED;
            }
            listener.a(new IabResult(response, "Purchase not completed"), null);
            return true;
        }
        String purchaseData = data.getStringExtra(BillingStore.INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(BillingStore.INAPP_DATA_SIGNATURE);
        Purchase purchase = null;
        // If either extra is missing or the JSON fails to parse, purchase stays null and the
        // listener gets an error result with no purchase.
        if (purchaseData != null && signature != null) {
            try {
                purchase = new Purchase(purchaseData, signature);
            } catch (JSONException e) {
                purchase = null;
            }
        }
        if (purchase == null) {
            listener.a(new IabResult(BillingStore.BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data"), null);
        } else {
            listener.a(new IabResult(BillingStore.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    /**
     * The purchases the store records as owned by this app.
     */
    public List<Purchase> queryPurchases() {
        Bundle owned = BillingStore.getPurchases(context.getPackageName());
        ArrayList<String> dataList = owned.getStringArrayList(BillingStore.INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(BillingStore.INAPP_DATA_SIGNATURE_LIST);
        List<Purchase> purchases = new ArrayList<Purchase>();
        // The two lists are paired by index; an entry whose JSON does not parse is dropped without
        // shifting the pairing of the others.
        for (int i = 0; i < dataList.size(); i++) {
            try {
                purchases.add(new Purchase(dataList.get(i), signatureList.get(i)));
            } catch (JSONException e) {
                // not a purchase: skipped
            }
        }
        return purchases;
    }

    public void dispose() {
        // Only the pending listener is dropped, so a result arriving after this makes a() return
        // false.
        purchaseListener = null;
    }
}
