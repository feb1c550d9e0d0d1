/*
 * Static helper for the rate prompt. Rate opens this app's store listing and turns the prompt off.
 * "No" only turns it off, and the neutral button leaves the setting unchanged. showRateDialog does
 * not read the setting itself.
 */
package com.jallaza.remotec;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.jallaza.remotec.util.GlobalSetting;

public class RateApp {
  public static void showRateDialog(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.rate_dialog_title);
    builder.setView(R.layout.dialog_rate);
    builder.setMessage(R.string.rate_dialog_message);
    builder.setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Built from the running package name, so the listing always matches the installed app.
        String rateUrl = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl));
        context.startActivity(intent);
        setNeverShowRate(context, true);
      }
    });
    builder.setNeutralButton(R.string.rate_dialog_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

      }
    });
    builder.setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        setNeverShowRate(context, true);
      }
    });
    builder.show();
  }

  /**
   * Both callers pass true; the flag is persisted through GlobalSetting.
   */
  private static void setNeverShowRate(Context context, boolean rateOrNo) {
    GlobalSetting.setRateDisabled(context, rateOrNo);
  }
}
