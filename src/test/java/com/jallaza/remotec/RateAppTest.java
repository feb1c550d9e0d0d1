/*
 * Checks the rate-the-app prompt that the remote screen can show when it opens. OK opens the app's
 * store page and turns the prompt off. The neutral button keeps the prompt for the next opening,
 * and the negative button turns it off without starting anything. openRemote tears down any
 * earlier screen, builds a new one and returns only a dialog that appeared during that opening.
 * GlobalSetting.isRateDisabled carries the choice from one opening to the next.
 */
package com.jallaza.remotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.jallaza.remotec.util.GlobalSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {
  private ActivityController<RemoteCtrlActivity> controller;

  @Before
  public void connect() throws InterruptedException {
    TestSupport.connectedTv("Living room");
  }

  /** Opens the remote screen anew; returns its rate prompt, or null when none shows. */
  private AlertDialog openRemote() throws InterruptedException {
    // The previous screen goes through pause, stop and destroy before a new one is built, as
    // leaving it would.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    Dialog before = ShadowDialog.getLatestDialog();
    controller = Robolectric.buildActivity(RemoteCtrlActivity.class).setup();
    TestSupport.pass(100);
    Dialog shown = ShadowDialog.getLatestDialog();
    // Comparing with the dialog from before keeps an old prompt that is still the latest dialog
    // from counting as new.
    return shown != before && shown != null && shown.isShowing() ? (AlertDialog) shown : null;
  }

  private static void press(AlertDialog dialog, int button) throws InterruptedException {
    dialog.getButton(button).performClick();
    TestSupport.pass(100);
    assertFalse(dialog.isShowing());
  }

  @Test
  public void okOpensTheStorePageAndTurnsThePromptOff() throws Exception {
    AlertDialog prompt = openRemote();
    assertEquals(controller.get().getString(R.string.rate_dialog_title),
        ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
    // Drains anything started while the screen opened, so the next read returns only what the
    // button started.
    shadowOf(controller.get()).getNextStartedActivity();
    press(prompt, DialogInterface.BUTTON_POSITIVE);
    Intent store = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("https://play.google.com/store/apps/details?id=com.jallaza.remotec", store.getDataString());
    assertNull(openRemote());
  }

  @Test
  public void laterShowsItAgainNextTimeAndNoTurnsItOff() throws Exception {
    press(openRemote(), DialogInterface.BUTTON_NEUTRAL);
    assertFalse(GlobalSetting.isRateDisabled(controller.get()));
    AlertDialog again = openRemote();
    shadowOf(controller.get()).getNextStartedActivity();
    press(again, DialogInterface.BUTTON_NEGATIVE);
    // The negative button starts no activity.
    assertNull(shadowOf(controller.get()).getNextStartedActivity());
    assertTrue(GlobalSetting.isRateDisabled(controller.get()));
    assertNull(openRemote());
  }
}
