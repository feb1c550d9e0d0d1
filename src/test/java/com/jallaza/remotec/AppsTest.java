/*
 * Robolectric tests of the Apps page on a webOS TV named Living room and a Netcast TV named
 * Bedroom. Each test connects the TV through TestSupport and takes the buffer from tvOutput, where
 * the TV's app launches and closes appear. It then builds RemoteCtrlActivity and opens Apps from
 * the menu. Assertions read the grid's AppInfo names, check running-app subscriptions through
 * reflection on private fields, and check error snackbars. tearDown destroys the current activity
 * and restores the System.out saved at construction.
 */
package com.jallaza.remotec;

import static com.jallaza.remotec.TestSupport.connectedTv;
import static com.jallaza.remotec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.jallaza.remotec.ui.common.AppsFragment;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
  private final PrintStream console = System.out;
  private StringBuffer tv;
  private ActivityController<RemoteCtrlActivity> remote;

  @After
  public void tearDown() {
    remote.destroy();
    System.setOut(console);
  }

  /** Opens the remote screen of that TV and its Apps page from the menu, once the TV's list is in. */
  private GridView openApps(String name) throws Exception {
    // connectedTv runs before the activity is built, so onCreate finds this TV in the application.
    connectedTv(name);
    tv = TestSupport.tvOutput();
    remote = Robolectric.buildActivity(RemoteCtrlActivity.class).setup();
    shadowOf(remote.get()).clickMenuItem(R.id.menu_apps);
    // Runs the queued fragment commit; waitFor then polls until the list has arrived and the grid
    // is showing.
    shadowOf(Looper.getMainLooper()).idle();
    final GridView grid = remote.get().findViewById(R.id.tvapp_grid);
    waitFor(() -> grid != null && grid.getCount() > 0 && grid.getVisibility() == View.VISIBLE);
    return grid;
  }

  private String names(GridView grid) {
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < grid.getCount(); i++) {
      names.append(((AppInfo) grid.getItemAtPosition(i)).getName()).append('|');
    }
    return names.toString();
  }

  /**
   * Reads the private appInfoSubscription field of the fragment now in remote_container; the webOS
   * test expects it set and the Netcast test expects null.
   */
  private Object subscription() throws Exception {
    Field field = AppsFragment.class.getDeclaredField("appInfoSubscription");
    field.setAccessible(true);
    return field.get(remote.get().getSupportFragmentManager().findFragmentById(R.id.remote_container));
  }

  /** How many running-app listeners the TV keeps. */
  private static int runningAppListeners(ConnectableDevice device) throws Exception {
    // Works in two reflective steps, the service's private tv field and then that object's
    // appListeners list, so it only works for a device with a "webOS TV" service.
    Field tvField = DeviceService.class.getDeclaredField("tv");
    tvField.setAccessible(true);
    Object model = tvField.get(device.getServiceByName("webOS TV"));
    Field listeners = model.getClass().getDeclaredField("appListeners");
    listeners.setAccessible(true);
    return ((List<?>) listeners.get(model)).size();
  }

  private static void launch(GridView grid, int position) {
    // The position also serves as the item id; idling runs the queued main-thread work before the
    // caller asserts.
    grid.performItemClick(null, position, position);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void webOsLaunchPointsLaunchOneAppAtATime() throws Exception {
    GridView grid = openApps("Living room");
    assertEquals("YouTube|Netflix|Web Browser|Prime Video|", names(grid));
    assertNotNull(subscription());
    launch(grid, 0);
    launch(grid, 1);
    // Launching Netflix while YouTube runs closes YouTube first, so only one app runs at a time.
    assertEquals("TV Living room: app YouTube\nTV Living room: closed YouTube\nTV Living room: app Netflix\n",
        tv.toString());
  }

  @Test
  public void aLaunchTheTvRefusesShowsTheErrorSnackbar() throws Exception {
    GridView grid = openApps("Living room");
    // Position 3 is Prime Video, which this TV refuses: the error snackbar appears and nothing
    // reaches the TV output.
    grid.performItemClick(null, 3, 3);
    waitFor(() -> remote.get().findViewById(android.support.design.R.id.snackbar_text) != null);
    assertEquals(remote.get().getString(R.string.error_app_launcher),
        ((TextView) remote.get().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    assertEquals("", tv.toString());
  }

  @Test
  public void reopeningKeepsOneRunningAppListenerAndAListTheTvRefusesShowsTheError() throws Exception {
    openApps("Living room");
    ConnectableDevice device = ((ISmartTvProvider) remote.get().getApplication()).getCurrentDevice();
    shadowOf(remote.get()).clickMenuItem(R.id.menu_remote);
    shadowOf(remote.get()).clickMenuItem(R.id.menu_apps);
    shadowOf(Looper.getMainLooper()).idle();
    // Switching to the remote and back builds a new Apps page; a count of one shows the earlier
    // page's listener was removed.
    assertEquals(1, runningAppListeners(device));

    remote.destroy();

    // Bedroom is powered off before the activity opens, so its app list request fails; the list
    // error shows and the waiting indicator is hidden.
    connectedTv("Bedroom").getPowerControl().powerOff(null);
    remote = Robolectric.buildActivity(RemoteCtrlActivity.class).setup();
    shadowOf(remote.get()).clickMenuItem(R.id.menu_apps);
    waitFor(() -> remote.get().findViewById(android.support.design.R.id.snackbar_text) != null);
    assertEquals(remote.get().getString(R.string.error_app_list),
        ((TextView) remote.get().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    assertTrue(remote.get().findViewById(R.id.tvapp_waiting).getVisibility() != View.VISIBLE);
  }

  @Test
  public void netcastAppListLaunchesWithIconUrlsAndNoRunningAppSubscription() throws Exception {
    GridView grid = openApps("Bedroom");
    assertEquals("YouTube|Web Browser|Weather|", names(grid));
    // The icon URL carries the app's auid and its form-encoded name, so "Web Browser" appears as
    // "Web+Browser".
    assertEquals("http://127.0.0.3:8080/udap/api/data?target=appicon_get&auid=2&appname=Web+Browser",
        ((AppInfo) grid.getItemAtPosition(1)).getRawData().getString("icon"));
    assertNull(subscription());
    launch(grid, 2);
    launch(grid, 0);
    assertEquals("TV Bedroom: app Weather\nTV Bedroom: closed Weather\nTV Bedroom: app YouTube\n", tv.toString());
  }
}
