/*
 * Tests the TV list screen and the background scan behind it. The running scan is read by
 * reflection from discoveryTask, and the FAB's progress ring is the ProgressBar child of
 * FABProgressCircle. Together they show that the FAB starts a new scan only once the previous scan
 * has ended and its task field is cleared. One test sets the remotec.tvs system property to a
 * missing file name to make the scan fail, and tearDown clears the property so it does not reach
 * the next test.
 */
package com.jallaza.remotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.jallaza.remotec.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.jallaza.fabprogress.FABProgressCircle;
import com.jallaza.remotec.discovery.DiscoveryTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryActivityTest {

  @After
  public void tearDown() {
    System.clearProperty("remotec.tvs");
  }

  /**
   * Reads the private discoveryTask field, which holds null once a scan has ended.
   */
  private static Object runningTask(DiscoveryActivity activity) throws Exception {
    Field field = DiscoveryActivity.class.getDeclaredField("discoveryTask");
    field.setAccessible(true);
    return field.get(activity);
  }

  /**
   * True if the first ProgressBar child of the circle is visible; a circle without one fails the
   * test.
   */
  private static boolean progressShown(DiscoveryActivity activity) {
    FABProgressCircle circle = activity.findViewById(R.id.fabProgressCircle);
    for (int i = 0; i < circle.getChildCount(); i++) {
      if (circle.getChildAt(i) instanceof ProgressBar) {
        return circle.getChildAt(i).getVisibility() == View.VISIBLE;
      }
    }
    throw new AssertionError("no progress ring");
  }

  @Test
  public void listsTheTwoTvsAndRescansOnlyAfterTheScanEnded() throws Exception {
    ActivityController<DiscoveryActivity> controller = Robolectric.buildActivity(DiscoveryActivity.class).setup();
    DiscoveryActivity activity = controller.get();
    final ListView list = activity.findViewById(R.id.discovery_list);
    // After the two TVs appear, a short real wait plus idling the main looper lets any further
    // updates land before the list is checked.
    waitFor(() -> list.getCount() == 2);
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, list.getCount());
    assertEquals("Living room", ((ConnectableDevice) list.getItemAtPosition(0)).getFriendlyName());
    assertEquals("Bedroom", ((ConnectableDevice) list.getItemAtPosition(1)).getFriendlyName());
    assertEquals(View.VISIBLE, list.getVisibility());
    assertTrue(progressShown(activity));

    // The FAB does nothing while a scan runs.
    Object task = runningTask(activity);
    assertNotNull(task);
    activity.findViewById(R.id.fab).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(task, runningTask(activity));

    // The scan ends as DiscoveryTask ends it at its time limit; the progress circle finishes.
    activity.discoveryListener.onDiscoveryFailed(DiscoveryManager.getInstance(),
        ServiceCommandError.getError(DiscoveryTask.BackgroundResult.TIMEOUT.getCode()));
    // The TIMEOUT code given to the activity's listener ends the scan: the ring hides, the list
    // stays visible and the task field is cleared.
    assertFalse(progressShown(activity));
    assertEquals(View.VISIBLE, list.getVisibility());
    assertEquals(null, runningTask(activity));
    // The rescan must wait until the old DiscoveryManager instance is gone.
    waitFor(() -> DiscoveryManager.getInstance() == null);

    activity.findViewById(R.id.fab).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Now the FAB starts a different task with the ring shown, and the two TVs come back.
    assertNotNull(runningTask(activity));
    assertNotSame(task, runningTask(activity));
    assertTrue(progressShown(activity));
    waitFor(() -> list.getCount() == 2);
    controller.destroy();
    waitFor(() -> DiscoveryManager.getInstance() == null);
  }

  @Test
  public void aFailedScanEndsTheProgressCircleWithAnEmptyList() throws Exception {
    // A missing file name makes the scan fail; the ring ends, the list is hidden with no items and
    // the waiting text is invisible.
    System.setProperty("remotec.tvs", "no-such-tvs.json");
    ActivityController<DiscoveryActivity> controller = Robolectric.buildActivity(DiscoveryActivity.class).setup();
    final DiscoveryActivity activity = controller.get();
    waitFor(() -> !progressShown(activity) && DiscoveryManager.getInstance() == null);
    ListView list = activity.findViewById(R.id.discovery_list);
    assertEquals(0, list.getCount());
    assertEquals(View.GONE, list.getVisibility());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.discovery_waiting_text).getVisibility());
    controller.destroy();
  }

  @Test
  public void aScanReportsATimeoutAtItsLimit() throws Exception {
    final ServiceCommandError[] failure = new ServiceCommandError[1];
    DiscoveryManagerListener listener = new DiscoveryManagerListener() {
      @Override public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) { }
      @Override public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) { }
      @Override public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) { }
      @Override public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        failure[0] = error;
      }
    };
    // Runs the task directly on its own executor, with 1 as the second argument, and expects
    // TIMEOUT through onDiscoveryFailed.
    new DiscoveryTask(org.robolectric.RuntimeEnvironment.getApplication(), 1)
        .executeOnExecutor(Executors.newSingleThreadExecutor(), listener);
    waitFor(() -> failure[0] != null);
    assertEquals(DiscoveryTask.BackgroundResult.TIMEOUT.getCode(), failure[0].getCode());
  }

  @Test
  public void onlyWebOsOrNetcastWithAnotherServiceIsSupported() {
    // The activity is built without setup, since the check works without any lifecycle. A webOS or
    // Netcast name passes only together with another service.
    DiscoveryActivity activity = Robolectric.buildActivity(DiscoveryActivity.class).get();
    assertTrue(activity.isSupportedService("webOS TV, DLNA"));
    assertTrue(activity.isSupportedService("Netcast TV, DLNA"));
    assertFalse(activity.isSupportedService("webOS TV"));
    assertFalse(activity.isSupportedService("DLNA, DIAL"));
  }
}
