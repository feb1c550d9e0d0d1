/*
 * Offers the pro upgrade. The buy button asks the application, as IBillingManager, to launch a
 * purchase with purchaseListener. The billing result comes back through onActivityResult and is
 * handed to the billing helper, which reports to the listener. The listener saves a valid
 * "full_pro_feature" purchase and shows a dialog that closes the screen.
 */
package com.jallaza.remotec;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.jallaza.remotec.util.billing.IabHelper;
import com.jallaza.remotec.util.billing.IabResult;
import com.jallaza.remotec.util.billing.Purchase;

public class ProFeatureDetailsActivity extends AppCompatActivity implements View.OnClickListener {
  ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pro_feature_details);
        findViewById(R.id.btn_buy_pro).setOnClickListener(this);
        findViewById(R.id.btn_restore_pro).setOnClickListener(this);
    }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Only the buy button is handled in this switch.
      case R.id.btn_buy_pro:
        IBillingManager billing = (IBillingManager)getApplication();
        billing.launchPurchase(this, purchaseListener);
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 101 is forwarded to the helper from getInAppBilling; other codes reach
    // only the superclass.
    if (requestCode == 101) {
      IBillingManager billing = (IBillingManager)getApplication();
      IabHelper billingHelper = billing.getInAppBilling();
      billingHelper.a(requestCode, resultCode, data);
      Log.d("RT.Pro", "data : " + data);
    }
  }

  IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
    @Override
    public void a(IabResult result, Purchase info) {
      Log.d("RT.Pro", "Purchase finished: " + result + ", purchase: " + info);
      IBillingManager billing = (IBillingManager)getApplication();
      IabHelper iabHelper = billing.getInAppBilling();
      // if we were disposed of in the meantime, quit.
      if (iabHelper == null) return;
      // When result.c() is true, or isPurchaseValid rejects the purchase, the listener only
      // dismisses the progress dialog and returns.
      if (result.c()) {
        showProgress(false);
        return;
      } else if (!billing.isPurchaseValid(info)) {
        showProgress(false);
        return;
      } else if (info.b().equals("full_pro_feature")) {
        // give user access to premium content and update the UI
        Log.d("RT.Pro", "Purchase is premium upgrade. Congratulating user.");
        billing.savePurchase(info);
        AlertDialog.Builder builder = new AlertDialog.Builder(ProFeatureDetailsActivity.this);
        builder.setMessage(R.string.purchased_success);
        // Not cancelable, so leaving goes through OK, which finishes the activity.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });
        builder.show();
      }
    }
  };

  /**
   * true replaces any open dialog with a new indeterminate, non-cancelable one; false dismisses
   * the current one if it exists.
   */
  private synchronized void showProgress(boolean show) {
    if (show) {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      progressDialog = ProgressDialog.show(getApplicationContext(), "",
          getString(R.string.wait_response), true, false);
    } else {
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    }
  }
}
