/*
 * Billing operations the application object offers. ProFeatureDetailsActivity casts
 * getApplication() to it to launch a purchase, check it with isPurchaseValid and store it with
 * savePurchase.
 */
package com.jallaza.remotec;

import android.app.Activity;

import com.jallaza.remotec.util.billing.IabHelper;
import com.jallaza.remotec.util.billing.Purchase;
import com.jallaza.remotec.util.tinacbilling.IItemInfo;

public interface IBillingManager {
  //region In App Billing
  IabHelper getInAppBilling();
  IabHelper getInAppBillingWithRefresh(boolean initLaunch);
  void setTrialTime(long mills);
  void launchPurchase(Activity activity, IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener);
  boolean isPurchaseValid(Purchase info);
  void restorePurchases();
  void savePurchase(Purchase purchase);
  void disposeBilling();
  IItemInfo getItemInfo();
  long getTrialTime();
  //endregion
}
