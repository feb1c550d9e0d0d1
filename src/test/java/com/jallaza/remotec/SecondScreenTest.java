/*
 * Exercises the Netcast second-screen page, which plays the TV's stream with the help of a local
 * key server on port 8060. captureTvLines copies every byte of System.out into shown and still
 * echoes it, so tests can check what the TV and the player print. openSecondScreen connects a TV,
 * opens the remote screen and picks the second-screen menu item; play taps play and waits for the
 * player's line. The tests cover the derived AES key, the tap overlay, pause and replay, key
 * repeat, power confirmation, leaving during preparation, a refused key and the webOS page.
 */
package com.jallaza.remotec;

import static com.jallaza.remotec.TestSupport.pass;
import static com.jallaza.remotec.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.jallaza.remotec.secondScreen.AesKeyServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {
  /**
   * Grows through the whole test and is cleared only by shown.reset, so tv() returns everything
   * printed since the start or since the last reset.
   */
  private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
  private PrintStream out;
  private ActivityController<RemoteCtrlActivity> controller;

  @Before
  public void captureTvLines() {
    out = System.out;
    // Each byte goes both into shown and to the real console; autoflush is on.
    System.setOut(new PrintStream(new OutputStream() {
      @Override public void write(int b) {
        shown.write(b);
        out.write(b);
      }
    }, true));
  }

  /** Leaving the page stops the key server on 8060 and the keep-alive, also for a failed test. */
  @After
  public void tearDown() {
    if (controller != null) {
      // controller stays null when a test fails before openSecondScreen builds the activity.
      controller.pause().stop().destroy();
    }
    System.setOut(out);
  }

  private String tv() {
    return shown.toString();
  }

  private RemoteCtrlActivity openSecondScreen(String tvName) throws Exception {
    TestSupport.connectedTv(tvName);
    controller = Robolectric.buildActivity(RemoteCtrlActivity.class).setup();
    shadowOf(controller.get()).clickMenuItem(R.id.menu_second_screen);
    pass(50);
    return controller.get();
  }

  private static boolean visible(RemoteCtrlActivity activity, int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private static void tapSurface(RemoteCtrlActivity activity) {
    View surface = activity.findViewById(R.id.player_surface);
    long down = SystemClock.uptimeMillis();
    surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
    surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
  }

  private void play(RemoteCtrlActivity activity) throws Exception {
    activity.findViewById(R.id.btn_play).performClick();
    // Waits until the player reports playing the playlist served by the local key server on port
    // 8060, then gives a short pass.
    waitFor(() -> tv().contains("Player: playing http://127.0.0.3:8060/index.m3u8"));
    pass(50);
  }

  private static int count(String text, String part) {
    // A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the number of
    // matches; for example "ab ab" split on "ab" gives "", " " and "", a count of 2. Pattern.quote
    // makes the part literal.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  private static boolean keyServerUp() throws Exception {
    // A connection that succeeds means something is listening on 8060 and a refused one means
    // nothing is; other IO errors propagate.
    try (Socket socket = new Socket("localhost", 8060)) {
      return true;
    } catch (ConnectException e) {
      return false;
    }
  }

  private static String securedKeyOf(ConnectableDevice tv) throws Exception {
    final String[] answer = new String[1];
    ((NetcastTVService) tv.getServiceByName("Netcast TV")).ssGetSecuredKey(new ResponseListener<Object>() {
      @Override public void onSuccess(Object object) {
        answer[0] = (String) object;
      }
      // An error leaves answer[0] null, so the wait below never sees an answer.
      @Override public void onError(ServiceCommandError error) { }
    });
    waitFor(() -> answer[0] != null);
    // The key is the run of word characters inside the securedKey element of the answer.
    Matcher m = Pattern.compile("<securedKey>(\\w+)</securedKey>").matcher(answer[0]);
    assertTrue(m.find());
    return m.group(1);
  }

  @Test
  public void playShowsTheTvStreamWithTheDerivedKeyAndLeavingStopsAll() throws Exception {
    RemoteCtrlActivity activity = openSecondScreen("Bedroom");
    String securedKey = securedKeyOf(((ISmartTvProvider) activity.getApplication()).getCurrentDevice());
    assertFalse(keyServerUp());

    activity.findViewById(R.id.btn_play).performClick();
    // While the stream is being prepared, the progress view replaces the play button.
    assertTrue(visible(activity, R.id.progress));
    assertFalse(visible(activity, R.id.btn_play));
    waitFor(() -> !visible(activity, R.id.progress));
    assertTrue(tv().contains("TV Bedroom: second screen stream prepared"));
    assertTrue(tv().contains("Player: playing http://127.0.0.3:8060/index.m3u8"));
    waitFor(() -> tv().contains("TV Bedroom: second screen kept alive"));

    // The expected key is the secured key's bytes XORed one by one with AesKeyServer's static
    // xorKey, read by reflection; get(null) works because the field is static. For example, byte
    // 0x0F XORed with mask byte 0x03 gives 0x0C.
    Field mask = AesKeyServer.class.getDeclaredField("xorKey");
    mask.setAccessible(true);
    byte[] expected = AesKeyServer.hexToBytes(securedKey);
    for (int i = 0; i < expected.length; i++) {
      expected[i] ^= ((byte[]) mask.get(null))[i];
    }
    // The key server must return exactly this derived key at /aes.key.
    try (InputStream in = new URL("http://localhost:8060/aes.key").openStream()) {
      assertArrayEquals(expected, in.readAllBytes());
    }

    shadowOf(activity).clickMenuItem(R.id.menu_remote);
    pass(50);
    assertFalse(keyServerUp());
    // The page's threads are named with the prefix "SS-"; the wait ends once none of them remain.
    waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("SS-")));
  }

  @Test
  public void tapShowsOverlayForThreeSecondsPauseStopsAndReplayReusesTheKey() throws Exception {
    RemoteCtrlActivity activity = openSecondScreen("Bedroom");
    play(activity);
    assertFalse(visible(activity, R.id.video_overlay));

    tapSurface(activity);
    assertTrue(visible(activity, R.id.video_overlay));
    // The overlay hides by itself 3000 ms after the tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    assertFalse(visible(activity, R.id.video_overlay));

    tapSurface(activity);
    // btn_screen_on toggles AV mode: the first click prints off and the second prints on.
    activity.findViewById(R.id.btn_screen_on).performClick();
    assertTrue(tv().endsWith("TV Bedroom: AV mode off\n"));
    activity.findViewById(R.id.btn_screen_on).performClick();
    assertTrue(tv().endsWith("TV Bedroom: AV mode on\n"));

    activity.findViewById(R.id.btn_pause).performClick();
    assertTrue(visible(activity, R.id.btn_play));
    assertFalse(visible(activity, R.id.video_overlay));
    // Lets the overlay's 3 seconds run out before replaying.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

    shown.reset();
    play(activity);
    // After the reset, replay prints stream prepared again but no key sent, so the key from the
    // first play is reused.
    assertFalse(tv().contains("second screen key sent"));
    assertTrue(tv().contains("second screen stream prepared"));
    tapSurface(activity);
    assertTrue("a tap after the pause still shows the overlay", visible(activity, R.id.video_overlay));
  }

  @Test
  public void keysReachTheTvWithRepeatAndPowerAsksFirstWithoutEasyOff() throws Exception {
    RemoteCtrlActivity activity = openSecondScreen("Bedroom");
    activity.findViewById(R.id.btn_mute).performClick();
    pass(50);
    activity.findViewById(R.id.btn_volume_up).performClick();
    activity.findViewById(R.id.btn_volume_down).performClick();
    assertTrue(tv().contains("TV Bedroom: mute on\nTV Bedroom: volume 11\nTV Bedroom: volume 10\n"));

    View channelUp = activity.findViewById(R.id.btn_channel_up);
    // Held pressed during a long click, then released: 450 ms held and 450 ms released must give
    // three channel lines in all.
    channelUp.setPressed(true);
    channelUp.performLongClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
    channelUp.setPressed(false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
    assertEquals(3, count(tv(), "TV Bedroom: channel "));
    activity.findViewById(R.id.btn_channel_down).performClick();
    // Channel down from there lands on channel 12.
    assertTrue(tv().endsWith("TV Bedroom: channel 12 Music\n"));

    // With easy-off off, power must ask for confirmation before the TV turns off.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefkey_easyoff", false).commit();
    activity.findViewById(R.id.btn_power).performClick();
    pass(50);
    assertFalse(tv().contains("TV Bedroom: off"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    pass(50);
    assertTrue(tv().contains("TV Bedroom: off"));
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(DiscoveryActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void leavingWhileTheTvPreparesTheStreamStopsAskingForIt() throws Exception {
    RemoteCtrlActivity activity = openSecondScreen("Bedroom");
    activity.findViewById(R.id.btn_play).performClick();
    waitFor(() -> tv().contains("second screen stream prepared"));
    shadowOf(activity).clickMenuItem(R.id.menu_remote);
    // 2500 ms pass after leaving without any streaming line, so the page stopped asking the TV.
    pass(2500);
    assertFalse(tv().contains("second screen streaming"));
  }

  @Test
  public void aTvThatRefusesTheKeyBringsBackThePlayButtonWithoutKeyServer() throws Exception {
    RemoteCtrlActivity activity = openSecondScreen("Bedroom");
    ((ISmartTvProvider) activity.getApplication()).getCurrentDevice().getPowerControl().powerOff(null);
    pass(50);

    activity.findViewById(R.id.btn_play).performClick();
    pass(300);
    assertFalse(visible(activity, R.id.progress));
    assertTrue(visible(activity, R.id.btn_play));
    assertFalse(tv().contains("second screen key sent"));
    assertFalse(keyServerUp());
  }

  @Test
  public void aWebOsTvShowsItsOwnPage() throws Exception {
    RemoteCtrlActivity activity = openSecondScreen("Living room");
    ViewGroup container = activity.findViewById(R.id.remote_container);
    // The webOS page has no play button; its first child is a text showing webos_second_screen.
    assertNull(container.findViewById(R.id.btn_play));
    TextView page = (TextView) container.getChildAt(0);
    assertEquals(activity.getString(R.string.webos_second_screen), page.getText().toString());
  }
}
