/*
 * Tests the pairing screen as reached from the TV list. Each test starts a DiscoveryActivity,
 * waits for its two TVs, taps one, and builds a ConnectActivity from the intent the list started
 * for a result. That result is then fed back to the list by hand to check what the list opens
 * next.
 */
package com.jallaza.remotec;

import static com.jallaza.remotec.TestSupport.pass;
import static com.jallaza.remotec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;

import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
  private final PrintStream console = System.out;
  private StringBuffer tv;
  private ActivityController<DiscoveryActivity> discovery;
  /**
   * Kept so that receiveResult can deliver the pairing screen's result back to the list for this
   * same intent.
   */
  private Intent connectIntent;

  @Before
  public void setUp() {
    tv = TestSupport.tvOutput();
    discovery = Robolectric.buildActivity(DiscoveryActivity.class).setup();
  }

  @After
  public void tearDown() throws Exception {
    discovery.destroy();
    // Waiting here keeps the next test from starting while this test's DiscoveryManager instance
    // still exists.
    waitFor(() -> DiscoveryManager.getInstance() == null);
    System.setOut(console);
  }

  /** Taps the TV in the list and opens the screen DiscoveryActivity asked for. */
  private ConnectActivity tapTv(int position) throws Exception {
    final ListView list = discovery.get().findViewById(R.id.discovery_list);
    // Position 0 is the TV that accepts on its own and position 1 is Bedroom, which asks for a
    // key, as the tests below use them.
    waitFor(() -> list.getCount() == 2);
    list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    connectIntent = shadowOf(discovery.get()).getNextStartedActivityForResult().intent;
    shadowOf(discovery.get()).getNextStartedActivity(); // the same start, listed again
    // The screen is built by hand from the captured intent, since a started activity is only
    // recorded in the shadow and not launched.
    ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, connectIntent).setup().get();
    pass(100);
    return connect;
  }

  private void typeKey(String key) throws Exception {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.pairing_key)).setText(key);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    pass(100);
  }

  @Test
  public void theNetcastKeyShownOnTheTvConnectsAndOpensTheRemote() throws Exception {
    ConnectActivity connect = tapTv(1);
    assertEquals("Bedroom", ((TextView) connect.findViewById(R.id.connect_title)).getText().toString());
    // The TV prints the key it shows; typing that same key finishes the screen with RESULT_OK and
    // a connected device.
    assertTrue(tv.toString().contains("TV Bedroom: pairing key 482913"));
    typeKey("482913");
    assertTrue(connect.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
    assertTrue(((ISmartTvProvider) connect.getApplication()).getCurrentDevice().isConnected());

    // A RESULT_OK from pairing makes the list open the remote screen and finish itself.
    shadowOf(discovery.get()).receiveResult(connectIntent, Activity.RESULT_OK, null);
    assertEquals(RemoteCtrlActivity.class.getName(),
        shadowOf(discovery.get()).getNextStartedActivity().getComponent().getClassName());
    assertTrue(discovery.get().isFinishing());
  }

  @Test
  public void aWebOsTvAcceptsThePairingItself() throws Exception {
    final ConnectActivity connect = tapTv(0);
    assertEquals(connect.getString(R.string.connect_accept_on_tv),
        ((TextView) connect.findViewById(R.id.connect_status)).getText().toString());
    // No key is typed; the screen must finish by itself once the TV has accepted.
    waitFor(connect::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
  }

  @Test
  public void aWrongKeyShowsTheErrorAndTheListAgain() throws Exception {
    ConnectActivity connect = tapTv(1);
    typeKey("000000");
    // A wrong key ends with a toast carrying the error and RESULT_CANCELED, and the device is left
    // unconnected; the list then starts nothing and stays open.
    assertEquals("Connection failed: Wrong pairing key", ShadowToast.getTextOfLatestToast());
    assertTrue(connect.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(connect).getResultCode());
    assertFalse(((ISmartTvProvider) connect.getApplication()).getCurrentDevice().isConnected());

    shadowOf(discovery.get()).receiveResult(connectIntent, Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(discovery.get()).getNextStartedActivity());
    assertFalse(discovery.get().isFinishing());
  }
}
