/*
 * Checks where the options menu of RemoteCtrlActivity leads for two TVs, and when the screen
 * starts and stops RemotecService. select fills a RoboMenu through the activity's own menu
 * creation and fires one item. It then reports either the activity that item started or the
 * fragment that now fills remote_container, so each assertion names a destination. The "Living
 * room" TV must reach the webOS apps, mouse and second-screen pages and "Bedroom" the Netcast
 * ones. The remaining items lead to the same places for both.
 */
package com.jallaza.remotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.jallaza.remotec.service.RemotecService;
import com.jallaza.remotec.ui.RemoconFragment;
import com.jallaza.remotec.ui.netcast.NetcastAppsFragment;
import com.jallaza.remotec.ui.netcast.NetcastMouseFragment;
import com.jallaza.remotec.ui.netcast.NetcastSecondScreenFragment;
import com.jallaza.remotec.ui.webos.WebAppsFragment;
import com.jallaza.remotec.ui.webos.WebOsMouseFragment;
import com.jallaza.remotec.ui.webos.WebOsSecondScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class RemoteCtrlMenuTest {

  /** Picks the item of that id from the menu the activity inflates; returns the page or screen it leads to. */
  private static String select(RemoteCtrlActivity activity, int id) throws InterruptedException {
    // The activity inflates its own menu into this RoboMenu, so findItem sees the real item ids.
    Menu menu = new RoboMenu(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    MenuItem item = menu.findItem(id);
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    // The result is read only after TestSupport.pass(100).
    TestSupport.pass(100);
    Intent started = shadowOf(activity).getNextStartedActivity();
    // A started activity wins; the fragment in remote_container is the answer only when no
    // activity was started.
    return started != null ? started.getComponent().getClassName()
        : activity.getSupportFragmentManager().findFragmentById(R.id.remote_container).getClass().getName();
  }

  @Test
  public void menuReachesEveryPageAndScreenForEachKindOfTv() throws Exception {
    // Row i lists the apps, mouse and second-screen pages expected for tvs[i].
    Class<?>[][] pages = {
        {WebAppsFragment.class, WebOsMouseFragment.class, WebOsSecondScreenFragment.class},
        {NetcastAppsFragment.class, NetcastMouseFragment.class, NetcastSecondScreenFragment.class}};
    String[] tvs = {"Living room", "Bedroom"};
    for (int i = 0; i < tvs.length; i++) {
      TestSupport.connectedTv(tvs[i]);
      ActivityController<RemoteCtrlActivity> controller = Robolectric.buildActivity(RemoteCtrlActivity.class).setup();
      RemoteCtrlActivity activity = controller.get();
      assertEquals(RemoconFragment.class.getName(),
          activity.getSupportFragmentManager().findFragmentById(R.id.remote_container).getClass().getName());
      // Drains activities started while opening, so each select reads only what its own item
      // started.
      shadowOf(activity).getNextStartedActivity();
      assertEquals(pages[i][0].getName(), select(activity, R.id.menu_apps));
      assertEquals(pages[i][1].getName(), select(activity, R.id.menu_mouse));
      assertEquals(pages[i][2].getName(), select(activity, R.id.menu_second_screen));
      // After the three pages, the remote item must bring back RemoconFragment.
      assertEquals(RemoconFragment.class.getName(), select(activity, R.id.menu_remote));
      assertEquals(BeamActivity.class.getName(), select(activity, R.id.menu_beam));
      assertEquals(ProFeatureDetailsActivity.class.getName(), select(activity, R.id.menu_pro));
      assertEquals(SettingsActivity.class.getName(), select(activity, R.id.menu_settings));
      assertEquals(LicenseActivity.class.getName(), select(activity, R.id.menu_licenses));
      controller.destroy();
    }
  }

  @Test
  public void remotecServiceRunsWhileTheRemoteScreenIsOpen() throws Exception {
    TestSupport.connectedTv("Living room");
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<RemoteCtrlActivity> controller = Robolectric.buildActivity(RemoteCtrlActivity.class).setup();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(RemotecService.class.getName(), started.getComponent().getClassName());
    // Resolving the intent through the package manager shows the service is declared and can be
    // started.
    assertNotNull(app.getPackageManager().resolveService(started, 0));
    // Nothing is stopped while the screen is open; only destroy stops the service.
    assertNull(shadowOf(app).getNextStoppedService());
    controller.destroy();
    assertEquals(RemotecService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
