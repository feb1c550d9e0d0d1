/*
 * Drives the in-app Pro purchase through Robolectric and checks what it changes. Each test calls
 * buy, which opens ProFeatureDetailsActivity, taps buy and hands a store answer back to the
 * activity. The test then checks the stored purchase state, the success dialog and, through
 * banners, the ads and the mouse pad on the remote screen. BillingStore holds the store's side,
 * namely what is sold and how it answers. tearDown resets it along with both activities and
 * System.out, so one test's purchase does not carry into the next; banners opens the remote screen
 * and so runs after buy.
 */
package com.jallaza.remotec;

import static com.jallaza.remotec.TestSupport.connectedTv;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;

import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {
  /**
   * Saved when the test object is built, so tearDown can put standard output back to whatever a
   * test redirected it to.
   */
  private final PrintStream console = System.out;
  private ActivityController<ProFeatureDetailsActivity> pro;
  private ActivityController<RemoteCtrlActivity> remote;

  @After
  public void tearDown() {
    BillingStore.reset();
    pro.destroy();
    // Only banners sets remote, so a test that never opens the remote screen leaves it null.
    if (remote != null) {
      remote.destroy();
    }
    System.setOut(console);
  }

  /**
   * Reads the purchase state through the application object, which must implement IBillingManager
   * or the cast throws.
   */
  private static boolean purchased() {
    return ((IBillingManager) RuntimeEnvironment.getApplication()).getItemInfo().isPurchased();
  }

  /**
   * Opens the Pro screen and taps buy; the store's buy screen answers the request (or the given answer comes back
   * with RESULT_OK) and the answer is handed to the activity, as the phone's system does.
   */
  private void buy(Intent forged) {
    pro = Robolectric.buildActivity(ProFeatureDetailsActivity.class).setup();
    pro.get().findViewById(R.id.btn_buy_pro).performClick();
    ShadowActivity.IntentForResult request = shadowOf(pro.get()).getNextStartedActivityForResult();
    // The store's buy screen must be started with request code 101, and the result is handed back
    // for that same request.
    assertEquals(101, request.requestCode);
    // With no forged answer, the store builds its own reply and its result code decides the
    // outcome; a forged answer always comes back as RESULT_OK, so only its contents can make it
    // fail.
    Intent data = forged != null ? forged : BillingStore.answer(request.intent);
    shadowOf(pro.get()).receiveResult(request.intent,
        forged != null ? Activity.RESULT_OK : BillingStore.resultCode(data), data);
    // Runs posted main-thread work so dialogs and saved state exist before the test asserts on
    // them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What the ad banners of the number pad page and of the Apps page show while on screen. */
  private String[] banners() throws Exception {
    connectedTv("Bedroom");
    remote = Robolectric.buildActivity(RemoteCtrlActivity.class).setup();
    // Pager fragments carry the tag "android:switcher:<pager id>:<position>" inside the child
    // manager of the fragment in remote_container; position 1 is the number pad.
    View numberPad = remote.get().getSupportFragmentManager().findFragmentById(R.id.remote_container)
        .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1").getView();
    String[] shown = {banner(numberPad), null};
    // Choosing Apps replaces the content of remote_container, so the second banner is looked up
    // only after the looper has run.
    shadowOf(remote.get()).clickMenuItem(R.id.menu_apps);
    shadowOf(Looper.getMainLooper()).idle();
    shown[1] = banner(remote.get().findViewById(R.id.remote_container));
    return shown;
  }

  private static String banner(View page) {
    ViewGroup ad = page.findViewById(R.id.ad_smart_remote_banner);
    // A hidden banner reads "gone"; otherwise the text of its first child, such as "Ad", stands
    // for the shown advert.
    return ad.getVisibility() == View.GONE ? "gone" : ((TextView) ad.getChildAt(0)).getText().toString();
  }

  @Test
  public void theStoreAnswersUnpaidSoNothingUnlocksAndAdsStay() throws Exception {
    buy(null);
    assertFalse(purchased());
    // An unpaid answer gives no success dialog and leaves the Pro screen open.
    assertNull(ShadowDialog.getLatestDialog());
    assertFalse(pro.get().isFinishing());

    assertArrayEquals(new String[] {"Ad", "Ad"}, banners());
  }

  @Test
  public void aSoldProPurchaseIsSavedConfirmedAndHidesAdsAndUnlocksTheMousePad() throws Exception {
    BillingStore.sell("full_pro_feature");
    buy(null);
    assertTrue(purchased());
    AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(pro.get().getString(R.string.purchased_success),
        ((TextView) success.findViewById(android.R.id.message)).getText().toString());
    // Confirming the success dialog is what finishes the Pro screen.
    success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(pro.get().isFinishing());

    assertArrayEquals(new String[] {"gone", "gone"}, banners());
    StringBuffer tv = TestSupport.tvOutput();
    shadowOf(remote.get()).clickMenuItem(R.id.menu_mouse);
    shadowOf(Looper.getMainLooper()).idle();
    remote.get().findViewById(R.id.btn_ok).performClick();
    remote.get().findViewById(R.id.btn_exit).performClick();
    // The expected lines show that opening the mouse page first centres the pointer at 960,540,
    // then OK and EXIT go out with their key codes.
    assertEquals("TV Bedroom: pointer at 960,540\nTV Bedroom: key OK (code 20)\nTV Bedroom: key EXIT (code 412)\n",
        tv.toString());
  }

  @Test
  public void aStoreAnswerThatIsNotAValidProPurchaseOfThisAppUnlocksNothing() throws Exception {
    // A dummy signature and another app's package name; even with RESULT_OK and a purchaseState of
    // 0, nothing may unlock and no dialog may show.
    buy(new Intent().putExtra(BillingStore.INAPP_DATA_SIGNATURE, "x").putExtra(BillingStore.INAPP_PURCHASE_DATA,
        "{\"packageName\":\"com.other.app\",\"productId\":\"full_pro_feature\",\"purchaseState\":0}"));
    assertFalse(purchased());
    assertNull(ShadowDialog.getLatestDialog());
  }
}
