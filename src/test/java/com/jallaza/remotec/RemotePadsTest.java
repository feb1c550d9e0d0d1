/*
 * Presses the buttons on the remote pages and checks the lines the TV prints. openRemote connects
 * a named TV and opens RemoteCtrlActivity. page(n) moves the ViewPager to page n and returns that
 * page's view, so every tap lands on the page just selected. shown returns what the TV printed
 * since the last call and clears it, so each assertion sees only its own lines. The tests cover
 * webOS and Netcast keys, power-off with and without easy-off, a held channel-up repeat and an
 * answer that arrives after the screen is gone.
 */
package com.jallaza.remotec;

import static com.jallaza.remotec.TestSupport.connectedTv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.PrintStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemotePadsTest {
  private final PrintStream console = System.out;
  /**
   * Set by each openRemote from TestSupport.tvOutput; this is where the TV's printed lines
   * collect.
   */
  private StringBuffer tv;
  private ActivityController<RemoteCtrlActivity> remote;

  @After
  public void tearDown() {
    // Every test calls openRemote, so remote is set by the time this runs.
    remote.destroy();
    System.setOut(console);
  }

  /** Connects the TV, then opens the remote screen the way DiscoveryActivity does. */
  private void openRemote(String name) throws Exception {
    connectedTv(name);
    tv = TestSupport.tvOutput();
    // Built with an explicit intent, so the activity's getIntent names its component as a real
    // start would.
    remote = Robolectric.buildActivity(RemoteCtrlActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), RemoteCtrlActivity.class)).setup();
  }

  /** The view of remote page n (0 volume/channel, 1 number pad, 2 media). */
  private View page(int n) {
    // Idling after setCurrentItem lets the pager create that page's fragment before its tag is
    // looked up.
    remote.get().<android.support.v4.view.ViewPager>findViewById(R.id.container).setCurrentItem(n);
    shadowOf(Looper.getMainLooper()).idle();
    Fragment remocon = remote.get().getSupportFragmentManager().findFragmentById(R.id.remote_container);
    // The pager's fragments live in the child manager of the fragment in remote_container, tagged
    // "android:switcher:<pager id>:<n>".
    return remocon.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + n).getView();
  }

  private static void tap(View page, int id) {
    page.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String shown() {
    String lines = tv.toString();
    // Clearing after each read means the next call returns only new lines.
    tv.setLength(0);
    return lines;
  }

  @Test
  public void theWebOsPadsSendTheirKeysAndPowerOffGoesBackToTheList() throws Exception {
    openRemote("Living room");
    tap(page(0), R.id.btn_volume_up);
    tap(page(0), R.id.btn_volume_up);
    tap(page(0), R.id.btn_mute);
    tap(page(0), R.id.btn_channel_up);
    tap(page(0), R.id.btn_3d);
    tap(page(0), R.id.btn_blue);
    tap(page(1), R.id.btn_num7);
    tap(page(1), R.id.btn_input);
    tap(page(2), R.id.btn_pause);
    tap(page(2), R.id.btn_channel_list);
    // Two volume-up taps print 11 and then 12, one step each, and the channel list button sends
    // the DASH key.
    assertEquals("TV Living room: volume 11\nTV Living room: volume 12\nTV Living room: mute on\n"
        + "TV Living room: channel 2 Sports\nTV Living room: 3D on\nTV Living room: key BLUE\n"
        + "TV Living room: key 7\nTV Living room: input HDMI 1\nTV Living room: media paused\n"
        + "TV Living room: key DASH\n", shown());

    tap(page(0), R.id.btn_power);
    assertEquals("TV Living room: off\n", shown());
    // With easy-off at its default, power needs no confirmation: the TV turns off,
    // DiscoveryActivity starts and the remote screen finishes.
    assertEquals(DiscoveryActivity.class.getName(),
        shadowOf(remote.get()).getNextStartedActivity().getComponent().getClassName());
    assertTrue(remote.get().isFinishing());
  }

  @Test
  public void aNetcastTvGetsItsKeyCodesAndAWebOsTvHidesThem() throws Exception {
    openRemote("Bedroom");
    tap(page(0), R.id.btn_myapps);
    tap(page(1), R.id.btn_setting_tv);
    tap(page(2), R.id.btn_fast_forward);
    tap(page(2), R.id.btn_record);
    assertEquals("TV Bedroom: key MY_APPS (code 417)\nTV Bedroom: key MENU (code 22)\n"
        + "TV Bedroom: key FAST_FORWARD (code 36)\nTV Bedroom: key RECORD (code 40)\n", shown());
    // This TV has no 3D: the error code is shown.
    tap(page(0), R.id.btn_3d);
    // The snackbar shows the toggle_3d string formatted with the error code 501 that the TV
    // returned.
    assertEquals(remote.get().getString(R.string.toggle_3d, 501),
        ((TextView) remote.get().findViewById(R.id.snackbar_text)).getText().toString());
    // An answer that comes once the screen is gone is dropped.
    page(0).findViewById(R.id.btn_3d).performClick();
    // The looper is idled only after destroy, so the second 3D answer reaches a screen that is
    // already gone.
    remote.destroy();
    shadowOf(Looper.getMainLooper()).idle();

    openRemote("Living room");
    // On a webOS TV the Netcast-only keys are INVISIBLE rather than GONE, so they still take up
    // their place in the layout.
    assertEquals(View.INVISIBLE, page(0).findViewById(R.id.btn_myapps).getVisibility());
    for (int id : new int[] {R.id.btn_ratio, R.id.btn_pip, R.id.btn_mark}) {
      assertEquals(View.INVISIBLE, page(2).findViewById(id).getVisibility());
    }
  }

  @Test
  public void aTvTurnedOffElsewhereIgnoresTheChannelListAndADeviceWithoutTextInputIgnoresTyping() throws Exception {
    openRemote("Living room");
    ((ISmartTvProvider) remote.get().getApplication()).getCurrentDevice().getPowerControl().powerOff(null);
    shadowOf(Looper.getMainLooper()).idle();
    tap(page(2), R.id.btn_channel_list);
    // Only the off line appears, because the channel list key sent afterwards prints nothing.
    assertEquals("TV Living room: off\n", shown());
    remote.destroy();

    openRemote("Media server");
    ((EditText) remote.get().findViewById(R.id.keyboard_input)).append("tv");
    assertEquals("", shown());
  }

  @Test
  public void holdingChannelUpRepeatsItUntilReleased() throws Exception {
    openRemote("Living room");
    View up = page(0).findViewById(R.id.btn_channel_up);
    long down = SystemClock.uptimeMillis();
    // Touch down at 5,5, hold for 1000 ms so the repeat runs, then release and let 250 ms pass.
    up.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    up.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    // startsWith is used because the test does not fix the number of repeats in the held second;
    // only the first two lines, channel 2 and then channel 7, are fixed.
    assertTrue(shown().startsWith("TV Living room: channel 2 Sports\nTV Living room: channel 7 Movies\n"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // A further second after release prints nothing, which shows the repeat stopped on release.
    assertEquals("", shown());
  }

  @Test
  public void easyOffTurnedOffInSettingsMakesPowerAskFirst() throws Exception {
    openRemote("Living room");
    shadowOf(remote.get()).clickMenuItem(R.id.menu_settings);
    Intent intent = shadowOf(remote.get()).getNextStartedActivity();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    ListView list = settings.getListView();
    // The settings list has three entries; clicking the first turns easy-off off, as the
    // preference check below confirms.
    assertEquals(3, list.getCount());
    list.performItemClick(list.getChildAt(0), 0, 0);
    assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("prefkey_easyoff", true));

    // The settings activity was built on its own, so the remote page is still there to tap.
    tap(page(0), R.id.btn_power);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Nothing reaches the TV until the dialog's positive button confirms.
    assertEquals("", shown());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("TV Living room: off\n", shown());
  }
}
