/*
 * Tests the mouse pad and keyboard on the remote screen against the Living room TV, whose printed
 * lines are read through shown(). Access depends on the trial end time set through
 * IBillingManager. With no trial set, every control opens an upgrade prompt; while a trial runs,
 * touches, taps and keys reach the TV. Touches are real MotionEvents with the main looper advanced
 * between them, so timed behaviour such as key repeat is driven by idleFor instead of sleeping.
 */
package com.jallaza.remotec;

import static com.jallaza.remotec.TestSupport.connectedTv;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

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
public class MouseKeyboardTest {
  private final PrintStream console = System.out;
  private StringBuffer tv;
  private ActivityController<RemoteCtrlActivity> remote;

  @After
  public void tearDown() {
    remote.destroy();
    System.setOut(console);
  }

  /**
   * Sets the trial end as an absolute time from now; a negative value puts it in the past.
   */
  private static void trialEndsIn(long ms) {
    ((IBillingManager) RuntimeEnvironment.getApplication()).setTrialTime(System.currentTimeMillis() + ms);
  }

  /**
   * Runs the main-looper tasks that fall due within ms of simulated time, which also advances
   * SystemClock.uptimeMillis.
   */
  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The remote screen of the Living room TV with the page picked from the menu. */
  private void open(int menuItem) throws Exception {
    // The TV is connected before the activity is built; the menu click then picks the visible
    // page.
    connectedTv("Living room");
    tv = TestSupport.tvOutput();
    remote = Robolectric.buildActivity(RemoteCtrlActivity.class).setup();
    shadowOf(remote.get()).clickMenuItem(menuItem);
    idle(0);
  }

  private View view(int id) {
    return remote.get().findViewById(id);
  }

  private void tap(int id) {
    view(id).performClick();
    idle(0);
  }

  /** A finger drag by dx, dy in ten moves from the pad's middle (none: a tap). */
  private void touch(int id, float dx, float dy) {
    // Starts at the pad's centre. With dx and dy both 0 the loop is skipped, so DOWN and UP land
    // on one point, which makes a tap.
    View pad = view(id);
    float x = pad.getWidth() / 2f;
    float y = pad.getHeight() / 2f;
    long down = SystemClock.uptimeMillis();
    pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
      // 16 ms of looper time between moves, so the ten moves span 160 ms.
      idle(16);
      pad.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
          x + dx * i / 10, y + dy * i / 10, 0));
    }
    pad.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
        x + dx, y + dy, 0));
    // 350 ms after the UP lets any delayed work the pad posted run before the output is read.
    idle(350);
  }

  /** Closes with Later the upgrade prompt that the last action opened. */
  private static void closePrompt() {
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(prompt.isShowing());
    prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(0);
    assertFalse(prompt.isShowing());
  }

  /**
   * Strips the TV name prefix and clears the buffer, so each call returns only what came after the
   * previous call.
   */
  private String shown() {
    String lines = tv.toString().replace("TV Living room: ", "");
    tv.setLength(0);
    return lines;
  }

  @Test
  public void withNothingBoughtEveryMousePadControlOpensTheUpgradePrompt() throws Exception {
    open(R.id.menu_mouse);
    // Every pad button, then a drag and a scroll, must each open the prompt, and the TV must get
    // nothing.
    for (int id : new int[] {R.id.btn_back, R.id.btn_home, R.id.btn_exit, R.id.btn_keyboard, R.id.btn_arrow_up,
        R.id.btn_arrow_down, R.id.btn_arrow_left, R.id.btn_arrow_right, R.id.btn_ok}) {
      tap(id);
      closePrompt();
    }
    touch(R.id.touch_view, 60, 30);
    closePrompt();
    touch(R.id.scroll_view, 0, -40);
    closePrompt();
    assertEquals("", shown());

    // Both the positive and the neutral prompt buttons open ProFeatureDetailsActivity.
    for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
      tap(R.id.btn_ok);
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
      idle(0);
      assertEquals(ProFeatureDetailsActivity.class.getName(),
          shadowOf(remote.get()).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void inTheTrialThePadMovesClicksScrollsAndSendsKeys() throws Exception {
    trialEndsIn(60000);
    open(R.id.menu_mouse);
    // The pointer starts at 960,540. A 60,30 drag ends at 1001,560, so the pointer moves 41 and 20
    // units, less than the finger.
    assertEquals("pointer at 960,540\n", shown());
    touch(R.id.touch_view, 60, 30);
    assertTrue(shown().endsWith("pointer at 1001,560\n"));
    touch(R.id.touch_view, 0, 0);
    // A tap clicks where the pointer is, not where the finger touched.
    assertEquals("click at 1001,560\n", shown());
    touch(R.id.scroll_view, 0, -40);
    // An upward scroll gives one or more non-negative scroll lines and a 70 ms vibration.
    assertTrue(shown().matches("(?s)(scrolled to \\d+\n)+"));
    Vibrator vibrator = (Vibrator) remote.get().getSystemService(Context.VIBRATOR_SERVICE);
    assertEquals(70, shadowOf(vibrator).getMilliseconds());
    for (int id : new int[] {R.id.btn_arrow_up, R.id.btn_arrow_left, R.id.btn_ok, R.id.btn_back, R.id.btn_home,
        R.id.btn_exit}) {
      tap(id);
    }
    assertEquals("key UP\nkey LEFT\nkey OK\nkey BACK\nkey HOME\nkey EXIT\n", shown());

    View down = view(R.id.btn_arrow_down);
    down.setPressed(true);
    down.performLongClick();
    idle(650);
    down.setPressed(false);
    idle(400);
    // A long click followed by 650 ms held and 400 ms released gives four DOWN keys: the key
    // repeats while the button is pressed and stops on release.
    assertEquals("key DOWN\nkey DOWN\nkey DOWN\nkey DOWN\n", shown());
  }

  @Test
  public void scrollSettingsTurnTheDirectionAndVibrationAround() throws Exception {
    trialEndsIn(60000);
    // With both preferences off, the same upward scroll gives negative values and no vibration.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("prefkey_scroll_direction", false).putBoolean("prefkey_scroll_vibrate", false).commit();
    open(R.id.menu_mouse);
    shown();
    touch(R.id.scroll_view, 0, -40);
    assertTrue(shown().matches("(?s)(scrolled to -\\d+\n)+"));
    assertFalse(shadowOf((Vibrator) remote.get().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
  }

  @Test
  public void aTrialEndingWhileThePadIsOpenLocksItAgain() throws Exception {
    trialEndsIn(60000);
    open(R.id.menu_mouse);
    shown();
    // Moving the trial end into the past while the screen is open makes the next button tap, arrow
    // and pad tap each prompt again.
    trialEndsIn(-1);
    tap(R.id.btn_ok);
    closePrompt();
    tap(R.id.btn_arrow_up);
    closePrompt();
    touch(R.id.touch_view, 0, 0);
    closePrompt();
    assertEquals("", shown());
  }

  @Test
  public void theKeyboardButtonShowsTheKeyboardAndTypingReachesTheTv() throws Exception {
    trialEndsIn(60000);
    open(R.id.menu_mouse);
    EditText field = (EditText) view(R.id.keyboard_input);
    assertFalse(field.isShown());
    shown();
    tap(R.id.btn_keyboard);
    assertTrue(field.isShown() && field.hasFocus());
    field.append("lg");
    field.getText().delete(1, 2);
    field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // Each edit sends the whole field: appending gives "lg", deleting index 1 gives "l", and Done
    // marks "l" as entered.
    assertEquals("text field \"lg\"\ntext field \"l\"\ntext field \"l\" entered\n", shown());

    // On an empty field, one press of the delete key deletes one character on the TV.
    field.setText("");
    ((ISmartTvProvider) remote.get().getApplication()).getTextInputControl().sendText("ok");
    // sendText changes only the TV's text, so the phone field stays empty and the delete key is
    // sent on, dropping "ok" to "o".
    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    assertEquals("text field \"ok\"\ntext field \"o\"\n", shown());
  }

  @Test
  public void theTvsTextFieldKindSetsTheKeyboardsInputType() throws Exception {
    open(R.id.menu_apps);
    TestSupport.waitFor(() -> ((GridView) view(R.id.tvapp_grid)).getCount() > 0);
    ((GridView) view(R.id.tvapp_grid)).performItemClick(null, 2, 2);
    idle(0);
    EditText field = (EditText) view(R.id.keyboard_input);
    // The app at grid position 2 opens a text field whose kind the keyboard must mirror as text,
    // URI and no suggestions, with the field shown at once.
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, field.getInputType());
    assertTrue(field.isShown());
  }
}
