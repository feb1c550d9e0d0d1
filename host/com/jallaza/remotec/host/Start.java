/*
 * Runs the app's activities under Robolectric as a phone driven by text commands. A reader thread
 * queues standard-input lines, run polls them, act turns each into a view action, and report
 * settles the looper and prints the screen again when its dump differs from the last one printed.
 * settle takes the system's part between actions: it opens recorded activity starts, starts and
 * stops services, closes finishing activities and passes their results back, and fires page-load
 * callbacks for WebViews. All methods share one stack of Screen records whose last element is the
 * top, plus the pending picker and permission-prompt intents; most screen-reading methods go
 * through window(), which needs a non-empty stack.
 */
package com.jallaza.remotec.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start (not a test): runs the app under Robolectric from the launcher activity of its
 * manifest and plays the phone for a person typing one action per line on standard input. It does
 * the system's part only: the activity stack and results, the screen, the finger, the keyboard,
 * the Wi-Fi address (127.0.0.1), the file picker, the permission prompt and the billing store.
 * The app's own manifest, Application and activities create everything else. Run by host/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
  /**
   * Provider authority, used both to register Files in run and to build the content Uris in pick,
   * so the two always agree.
   */
  private static final String FILES = "com.jallaza.remotec.host.files";
  /** Window chrome of the framework and the support library, left out of "show". */
  private static final Set<String> CHROME = new HashSet<>(Arrays.asList("action_bar_root",
      "content", "decor_content_parent", "action_bar_container", "action_bar", "action_context_bar",
      "action_mode_bar_stub", "statusBarBackground", "navigationBarBackground", "parentPanel",
      "topPanel", "title_template", "contentPanel", "scrollIndicatorUp", "scrollIndicatorDown",
      "scrollView", "textSpacerNoTitle", "textSpacerNoButtons", "customPanel", "custom",
      "buttonPanel", "spacer", "action_bar_activity_content", "split_action_bar",
      "titleDividerNoCustom"));
  /**
   * Extra key read from a permission request to list the asked names, and written back with the
   * same names in the prompt's result.
   */
  private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

  /** One activity on the stack, with who started it for a result. */
  private static class Screen {
    ActivityController<? extends Activity> ctl;
    Activity act;
    /**
     * Set only when the screen was opened with a request code of 0 or more; close hands the result
     * to it if it is still on the stack.
     */
    Screen starter;
    /**
     * The intent that opened the screen, handed back as the request when its result is delivered.
     */
    Intent request;
    /**
     * True once another screen was opened above it; close restarts it only in that case, and skips
     * calling stop again on destroy.
     */
    boolean stopped;
  }

  /** User mistakes: printed as one line. */
  private static class Oops extends RuntimeException {
    /**
     * Caught by run and report; oneLine prints only its message, with no stack location.
     */
    Oops(String message) {
      super(message);
    }
  }

  /**
   * The activity stack: open appends, close removes, and the last element is the top screen.
   */
  private final List<Screen> stack = new ArrayList<>();
  /**
   * Keyed by service class name, so a second start of the same service reuses its controller and
   * only sends another start command.
   */
  private final Map<String, ServiceController<?>> services = new HashMap<>();
  /**
   * Last URL for which load callbacks were fired, per WebView instance (by identity, not equals);
   * loadPages fires again only when that URL changes.
   */
  private final Map<WebView, String> pages = new IdentityHashMap<>();
  private Application app;
  private ShadowLooper looper;
  /**
   * Non-null while a file picker waits for "pick" or "back"; dump shows it and pick answers it.
   */
  private Intent picker;
  private Screen pickerStarter;
  /**
   * Non-null while a permission prompt waits for "grant", "deny" or "back".
   */
  private Intent prompt;
  private Screen promptStarter;
  /**
   * Number of toasts already reported; when several toasts appear during one action, only the
   * latest one's text is printed.
   */
  private int toasts;
  /**
   * Incremented before each start command, so the first start id is 1.
   */
  private int startId;
  /**
   * The last dump printed, without the menu line; report compares against it to decide whether to
   * print.
   */
  private String last;

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    looper = shadowOf(Looper.getMainLooper());
    // The Wi-Fi address and the file provider are set up before any activity exists, so the first
    // screen's creation already sees them.
    giveWifi(app);
    Robolectric.setupContentProvider(Files.class, FILES);

    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
    // The resolved launcher class is set explicitly, so open takes the in-app path directly
    // instead of resolving again.
    launch.setClassName(app.getPackageName(), launcher.activityInfo.name)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    System.out.println("\nLines: show | tap ID | item ID N | hold ID MS | touch ID tap|drag DX DY"
        + " | type ID TEXT | key ID DEL|ENTER | page N | menu ITEM | back | pick FILE... | grant"
        + " | deny | wait MS | shot FILE.png | quit");
    // A request code of -1 leaves the first screen without a starter, so its result goes nowhere.
    open(launch, null, -1);
    settle();
    // Stored as the reference dump, so the first report prints only when something has changed
    // since launch.
    last = dump(false);
    System.out.print(last);
    System.out.flush();

    // Lines are read on their own thread, so the main looper keeps running between them, as a
    // phone's does: work that background threads post is handled without waiting for a line.
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    // The reader blocks on standard input; on end of input or a read error it queues "quit", which
    // ends the loop. As a daemon it does not keep the process alive.
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String l = in.readLine(); l != null; l = in.readLine()) {
          lines.put(l);
        }
      } catch (Exception e) {
        // end of input
      }
      lines.add("quit");
    });
    reader.setDaemon(true);
    reader.start();
    // The loop also ends when the last screen closes, e.g. when the launcher activity finishes.
    while (!stack.isEmpty()) {
      // A 50 ms wait; on timeout, pending looper work is run through report with an empty line,
      // which prints the dump only if it changed.
      String line = lines.poll(50, TimeUnit.MILLISECONDS);
      if (line == null) {
        if (!looper.isIdle()) {
          report("");
        }
        continue;
      }
      line = line.trim();
      // Blank lines and lines starting with "#" are skipped without a report.
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      if (line.equals("quit")) {
        break;
      }
      try {
        // A failing action is printed and report still runs, so whatever the action changed before
        // failing is shown.
        act(line);
      } catch (Throwable e) {
        System.out.println("error: " + oneLine(e));
      }
      report(line);
    }
  }

  /** Runs what is due and prints what changed on the screen (all of it for "show"). */
  private void report(String line) {
    try {
      // Settling first lets posted work, new activities and finished ones take effect before the
      // screen is read.
      settle();
      if (ShadowToast.shownToastCount() > toasts) {
        toasts = ShadowToast.shownToastCount();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      }
      if (stack.isEmpty()) {
        System.out.println("(the app has closed)");
      } else if (line.equals("show")) {
        // "show" prints the dump with its menu line, but the menu-less dump is stored, so the next
        // comparison is unaffected by the menu.
        last = dump(false);
        System.out.print(dump(true));
      } else if (!line.startsWith("shot") && !dump(false).equals(last)) {
        last = dump(false);
        System.out.print(last);
      }
    } catch (Throwable e) {
      System.out.println("error: " + oneLine(e));
    }
    System.out.flush();
  }

  private void act(String line) throws Exception {
    // The line is already trimmed, so w[0] is the command word; commands that take free text use
    // rest so spaces survive, e.g. "type name Hello world" types "Hello world" into the field
    // "name".
    String[] w = line.split("\\s+");
    switch (w[0]) {
      case "show":
        break;
      case "tap":
        tap(rest(line, 1));
        break;
      case "item":
        item(arg(w, 1), (int) num(w, 2));
        break;
      case "hold":
        hold(find(arg(w, 1), false), num(w, 2));
        break;
      case "touch":
        // DX and DY are optional and default to 0, e.g. "touch pad drag 30" drags 30 pixels right
        // and 0 down.
        touch(find(arg(w, 1), false), arg(w, 2), w.length > 3 ? num(w, 3) : 0,
            w.length > 4 ? num(w, 4) : 0);
        break;
      case "type":
        type(field(arg(w, 1)), rest(line, 2));
        break;
      case "key":
        key(field(arg(w, 1)), arg(w, 2));
        break;
      case "page":
        page((int) num(w, 1));
        break;
      case "menu":
        menu(rest(line, 1));
        break;
      case "back":
        back();
        break;
      case "pick":
        // With no file names pick cancels the picker.
        pick(Arrays.copyOfRange(w, 1, w.length));
        break;
      case "grant":
      case "deny":
        permit(w[0].equals("grant"));
        break;
      case "wait":
        advance(num(w, 1));
        break;
      case "shot":
        shot(arg(w, 1));
        break;
      default:
        throw new Oops("unknown line: " + line);
    }
  }

  // region The system: activities, services, results

  /** Runs the main looper and does what the system does with started and finished activities. */
  private void settle() throws Exception {
    // At most 50 rounds; each idles the looper, then handles the system's queued work, and the
    // loop returns at the first round that did nothing. After 50 busy rounds it returns anyway.
    for (int round = 0; round < 50; round++) {
      looper.idle();
      boolean busy = false;
      List<ShadowActivity.IntentForResult> started = new ArrayList<>();
      ShadowActivity.IntentForResult next;
      while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
        // Inserting each at the front reverses the order in which the shadow hands them out.
        started.add(0, next);
      }
      // Draining the plain list keeps it from growing, since those starts are handled from the
      // for-result list.
      while (shadowOf(app).getNextStartedActivity() != null) {
        // the same starts, listed a second time
      }
      // Captured before any open, so every start taken in this round is attributed to the screen
      // that was on top when the round began.
      Screen starter = top();
      for (ShadowActivity.IntentForResult s : started) {
        open(s.intent, starter, s.requestCode);
        busy = true;
      }
      Intent service;
      while ((service = shadowOf(app).getNextStartedService()) != null) {
        startService(service);
        busy = true;
      }
      // Only services this class started are destroyed; a stop for an unknown class is ignored.
      while ((service = shadowOf(app).getNextStoppedService()) != null) {
        ServiceController<?> controller = services.remove(service.getComponent().getClassName());
        if (controller != null) {
          controller.destroy();
          busy = true;
        }
      }
      // A copy is iterated because close removes from the stack.
      for (Screen s : new ArrayList<>(stack)) {
        if (s.act.isFinishing()) {
          close(s);
          busy = true;
        }
      }
      // loadPages is skipped on an empty stack because window() needs a top screen.
      busy |= !stack.isEmpty() && loadPages();
      if (!busy) {
        return;
      }
    }
  }

  private void open(Intent intent, Screen starter, int requestCode) throws Exception {
    ComponentName component = intent.getComponent();
    // An implicit intent is resolved through the package manager; one that resolves to nothing or
    // to another package goes to outside.
    if (component == null) {
      ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
      if (info != null) {
        component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
      }
    }
    if (component == null || !component.getPackageName().equals(app.getPackageName())) {
      outside(intent, starter, requestCode);
      return;
    }
    // CLEAR_TASK only marks every screen as finishing; settle's later pass closes them, after the
    // new screen has been pushed.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
      for (Screen s : stack) {
        s.act.finish();
      }
    } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
      // CLEAR_TOP searches from the top for the newest screen of the target class and finishes all
      // above it. With SINGLE_TOP that screen gets the intent via newIntent and nothing is opened;
      // otherwise it is finished too and a fresh one opened. With no match nothing is finished.
      for (int i = stack.size() - 1; i >= 0; i--) {
        if (stack.get(i).act.getClass().getName().equals(component.getClassName())) {
          for (int j = i + 1; j < stack.size(); j++) {
            stack.get(j).act.finish();
          }
          if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            stack.get(i).ctl.newIntent(intent);
            return;
          }
          stack.get(i).act.finish();
          break;
        }
      }
    }
    // The component's class must be loadable and an Activity, else this throws and the error is
    // printed for the line.
    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
    Screen below = top();
    if (below != null) {
      // The order follows the platform: pause the screen below, create and resume the new one,
      // then stop the one below.
      below.ctl.pause();
    }
    Screen s = new Screen();
    s.ctl = Robolectric.buildActivity(type, intent);
    s.act = s.ctl.get();
    s.request = intent;
    // The starter is kept only for requests that expect a result.
    s.starter = requestCode >= 0 ? starter : null;
    // Wi-Fi is given before setup, so the activity's onCreate already sees the address.
    giveWifi(s.act);
    // Pushed before setup, so top() already returns the new screen while its lifecycle runs.
    stack.add(s);
    s.ctl.setup();
    if (below != null) {
      below.ctl.stop();
      below.stopped = true;
    }
  }

  /** Pops a finished activity, hands its result to its starter and resumes the one below. */
  private void close(Screen s) {
    // Closing a screen that is not the top, as after CLEAR_TASK, skips pausing it and leaves the
    // others untouched.
    boolean wasTop = s == top();
    stack.remove(s);
    if (wasTop) {
      s.ctl.pause();
    }
    Screen next = top();
    if (wasTop && next != null && next.stopped) {
      // The screen below is restarted, then receives the result, then resumes, so its
      // onActivityResult runs before its onResume as on the platform.
      next.ctl.restart();
      next.stopped = false;
    }
    // If the starter was closed first, the result is dropped.
    if (s.starter != null && stack.contains(s.starter)) {
      shadowOf(s.starter.act).receiveResult(s.request, shadowOf(s.act).getResultCode(),
          shadowOf(s.act).getResultIntent());
    }
    if (wasTop && next != null) {
      next.ctl.resume().topActivityResumed(true);
    }
    if (!s.stopped) {
      // A screen stopped earlier is not stopped twice before destroy.
      s.ctl.stop();
    }
    s.ctl.destroy();
  }

  /** Intents no activity of the app takes: the file picker, the billing store, other apps. */
  private void outside(Intent intent, Screen starter, int requestCode) throws Exception {
    Intent inner = intent;
    // A chooser is unwrapped for its action, but the original intent is what gets stored and
    // handed back as the request.
    if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
      inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
    // String.valueOf turns a null action into "null", which matches none of the checks below.
    String action = String.valueOf(inner.getAction());
    // A picker or permission request is held only when a result is expected; one started without a
    // result falls through to the outside message.
    if (requestCode >= 0 && Arrays.asList(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT,
        Intent.ACTION_PICK).contains(action)) {
      picker = intent;
      pickerStarter = starter;
      return;
    }
    if (requestCode >= 0 && action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
      prompt = intent;
      promptStarter = starter;
      return;
    }
    // billing returns null when the store class or field is absent, and equals(null) is false, so
    // this branch is then skipped. Otherwise the store's static answer and resultCode methods are
    // called reflectively and the result is delivered at once.
    if (requestCode >= 0 && action.equals(billing("ACTION_BUY"))) {
      Class<?> store = Class.forName("com.android.vending.billing.BillingStore");
      Intent data = (Intent) store.getMethod("answer", Intent.class).invoke(null, intent);
      int code = ((Number) store.getMethod("resultCode", Intent.class).invoke(null, data)).intValue();
      System.out.println("(the store answered the purchase, result " + code + ")");
      shadowOf(starter.act).receiveResult(intent, code, data);
      return;
    }
    System.out.println("(opened outside the app: " + action + " " + inner.getDataString() + ")");
    // Any other request for a result is answered with RESULT_CANCELED and no data.
    if (requestCode >= 0) {
      shadowOf(starter.act).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }
  }

  /**
   * Reads a public static field by reflection; a missing class or field yields null.
   */
  private static Object billing(String field) {
    try {
      return Class.forName("com.android.vending.billing.BillingStore").getField(field).get(null);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  private void startService(Intent intent) throws Exception {
    ComponentName component = intent.getComponent();
    if (component == null) {
      // An implicit service intent that resolves to nothing is ignored.
      ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
      if (info == null) {
        return;
      }
      component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }
    ServiceController<?> controller = services.get(component.getClassName());
    if (controller == null) {
      // The first start builds and creates the service; every start then sends a start command
      // with flags 0 and the next start id.
      controller = Robolectric.buildService(
          Class.forName(component.getClassName()).asSubclass(android.app.Service.class), intent)
          .create();
      services.put(component.getClassName(), controller);
    }
    controller.withIntent(intent).startCommand(0, ++startId);
  }

  /** The system WebView: a newly loaded page of the top window finishes loading. */
  private boolean loadPages() {
    // Walks the top window including hidden views; each WebView whose last loaded URL differs from
    // the recorded one gets onPageStarted then onPageFinished at once, with a null favicon.
    // Loading the same URL again fires nothing, since the recorded URL is unchanged. A true result
    // makes settle run another round.
    boolean loaded = false;
    List<View> all = new ArrayList<>();
    views(window(), all, true);
    for (View v : all) {
      String url = v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl() : null;
      if (url != null && !url.equals(pages.get(v))) {
        pages.put((WebView) v, url);
        WebViewClient client = shadowOf((WebView) v).getWebViewClient();
        if (client != null) {
          client.onPageStarted((WebView) v, url, null);
          client.onPageFinished((WebView) v, url);
        }
        loaded = true;
      }
    }
    return loaded;
  }

  private void giveWifi(Context context) throws Exception {
    // Applied to the application and to each new activity, so the WifiManager of each context
    // reports 127.0.0.1.
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
  }

  private Screen top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  /** The showing dialog of the top activity, if any. */
  private Dialog dialog() {
    // Shown dialogs are searched from the newest; a dialog's context is unwrapped through
    // ContextWrappers until an Activity or a plain context. A showing dialog counts if it belongs
    // to the top activity or to no activity at all.
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) {
      Dialog d = shown.get(i);
      Context c = d.getContext();
      while (c instanceof ContextWrapper && !(c instanceof Activity)) {
        c = ((ContextWrapper) c).getBaseContext();
      }
      if (d.isShowing() && (!(c instanceof Activity) || c == top().act)) {
        return d;
      }
    }
    return null;
  }

  private View window() {
    Dialog d = dialog();
    // The dialog's window when one is showing, otherwise the top activity's; the stack must not be
    // empty.
    return (d != null ? d.getWindow() : top().act.getWindow()).getDecorView();
  }

  // endregion

  // region The screen

  private String dump(boolean withMenu) {
    // The header is "== Activity" with " > Dialog" when a dialog shows, followed by one line per
    // described view, e.g. title TextView "Hello".
    StringBuilder sb = new StringBuilder("== ").append(top().act.getClass().getSimpleName());
    Dialog d = dialog();
    if (d != null) {
      sb.append(" > ").append(d.getClass().getSimpleName());
    }
    sb.append('\n');
    walk(window(), sb);
    InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (shadowOf(imm).isSoftInputVisible()) {
      sb.append("keyboard shown\n");
    }
    // The menu line is built only for "show" and only when no dialog covers the screen.
    if (withMenu && d == null) {
      Menu menu = options(top().act);
      StringBuilder items = new StringBuilder();
      for (int i = 0; i < menu.size(); i++) {
        if (menu.getItem(i).isVisible()) {
          items.append(items.length() > 0 ? " | " : "").append(menu.getItem(i).getTitle());
        }
      }
      if (items.length() > 0) {
        sb.append("menu: ").append(items).append('\n');
      }
    }
    if (prompt != null) {
      sb.append("prompt: allow ").append(String.join(", ", prompt.getStringArrayExtra(NAMES)))
          .append("? (grant | deny)\n");
    }
    if (picker != null) {
      // For a chooser the type comes from the wrapped intent.
      Intent inner = picker.getParcelableExtra(Intent.EXTRA_INTENT);
      sb.append("file picker: ").append((inner != null ? inner : picker).getType())
          .append(" (pick FILE... | back)\n");
    }
    return sb.toString();
  }

  private void walk(View v, StringBuilder sb) {
    // An invisible or gone view hides its whole subtree.
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    String id = idName(v);
    // An AdapterView gets a line with its total item count, then one line per child currently laid
    // out, labelled with its adapter position; with the first visible position at 5, child 0 is
    // shown as [5]. Its children are not walked further.
    if (v instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) v;
      sb.append(describe(v, id)).append(' ').append(list.getCount()).append(" items\n");
      for (int i = 0; i < list.getChildCount(); i++) {
        View child = list.getChildAt(i);
        if (child.getVisibility() == View.VISIBLE) {
          sb.append("  [").append(list.getFirstVisiblePosition() + i).append("] ")
              .append(texts(child)).append('\n');
        }
      }
      return;
    }
    // TextViews, and so buttons and text fields, get a line if they have an id or text, and their
    // insides are never walked.
    if (v instanceof TextView) {
      if (id != null || ((TextView) v).getText().length() > 0) {
        sb.append(describe(v, id)).append('\n');
      }
      return;
    }
    // Other views get a line only with an id outside CHROME; views without one print nothing but
    // their children are still walked. A ViewPager adds e.g. " page 1 of 3".
    if (id != null && !CHROME.contains(id)) {
      sb.append(describe(v, id));
      if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
        sb.append(" page ").append(((ViewPager) v).getCurrentItem()).append(" of ")
            .append(((ViewPager) v).getAdapter().getCount());
      }
      sb.append('\n');
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        if (onScreen(g, g.getChildAt(i))) {
          walk(g.getChildAt(i), sb);
        }
      }
    }
  }

  /** Pages of a ViewPager other than the one shown are off screen. */
  private static boolean onScreen(ViewGroup parent, View child) {
    // An unlaid pager (width 0) treats all children as shown. Otherwise a child counts if it
    // overlaps the visible width: with width 360 and scrollX 360, a child at left 360 is on screen
    // and one at left 0 is not.
    if (!(parent instanceof ViewPager) || parent.getWidth() == 0) {
      return true;
    }
    int left = child.getLeft() - parent.getScrollX();
    return left < parent.getWidth() && left + child.getWidth() > 0;
  }

  /**
   * No id prints "-", and "AppCompat" is dropped from the class name, so AppCompatButton reads
   * Button. Text comes first with zero-width spaces removed and newlines escaped, then a WebView's
   * page, then the content description.
   */
  private static String describe(View v, String id) {
    StringBuilder sb = new StringBuilder(id != null ? id : "-").append(' ')
        .append(v.getClass().getSimpleName().replace("AppCompat", ""));
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      sb.append(" \"").append(((TextView) v).getText().toString().replace("\u200b", "")
          .replace("\n", "\\n")).append('"');
    } else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
      sb.append(' ').append(page(v.getContext(), shadowOf((WebView) v).getLastLoadedUrl()));
    } else if (v.getContentDescription() != null) {
      sb.append(" (").append(v.getContentDescription()).append(')');
    }
    if (v instanceof Checkable) {
      sb.append(((Checkable) v).isChecked() ? " on" : " off");
    }
    if (!v.isEnabled()) {
      sb.append(" disabled");
    }
    return sb.toString();
  }

  /** A page's address, and for an asset page its text without tags (shortened). */
  private static String page(Context context, String url) {
    // Non-asset URLs are returned unchanged. An asset page is read as UTF-8, script and style
    // blocks are dropped, tags become spaces, two entities are decoded and whitespace collapsed;
    // past 400 characters it is cut to 400 plus "...". A missing asset reads "(not found)".
    String asset = "file:///android_asset/";
    if (!url.startsWith(asset)) {
      return url;
    }
    try (InputStream in = context.getAssets().open(url.substring(asset.length()))) {
      String text = new String(in.readAllBytes(), "UTF-8").replaceAll("(?s)<(script|style).*?</\\1>", "")
          .replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("&amp;", "&")
          .replaceAll("\\s+", " ").trim();
      return url + " \"" + (text.length() > 400 ? text.substring(0, 400) + "..." : text) + '"';
    } catch (java.io.IOException e) {
      return url + " (not found)";
    }
  }

  /** The texts of a list item, or its view ids when it shows no text. */
  private static String texts(View v) {
    // The first pass collects texts and on/off states; only when it finds none is a second pass
    // made for id names.
    List<String> out = new ArrayList<>();
    collect(v, out, true);
    if (out.isEmpty()) {
      collect(v, out, false);
    }
    return String.join(" | ", out);
  }

  private static void collect(View v, List<String> out, boolean text) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    // A labelled CheckBox yields its label, not its state, because the TextView test comes first.
    if (text && v instanceof TextView && ((TextView) v).getText().length() > 0) {
      out.add(((TextView) v).getText().toString());
    } else if (text && v instanceof Checkable) {
      out.add(((Checkable) v).isChecked() ? "on" : "off");
    } else if (!text && idName(v) != null) {
      out.add(idName(v));
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        collect(((ViewGroup) v).getChildAt(i), out, text);
      }
    }
  }

  private static String idName(View v) {
    // An id whose top byte is 0 (e.g. a generated id like 5) gets no name, while 0x7f0a0012
    // shifted right by 24 gives 0x7f and is looked up. A failed lookup also gives null.
    if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) {
      return null;
    }
    try {
      return v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** A visible view of the top window by id name, else by its text. */
  private View find(String name, boolean hiddenToo) {
    // The first pass matches an id name exactly, in tree order, so the first match wins. The
    // second matches trimmed text ignoring case, then climbs to the nearest clickable ancestor,
    // e.g. a label inside a clickable row yields the row; with no clickable ancestor it climbs to
    // the root view.
    List<View> all = new ArrayList<>();
    views(window(), all, hiddenToo);
    for (View v : all) {
      if (name.equals(idName(v))) {
        return v;
      }
    }
    for (View v : all) {
      if (v instanceof TextView && name.equalsIgnoreCase(((TextView) v).getText().toString().trim())) {
        while (!v.isClickable() && v.getParent() instanceof View) {
          v = (View) v.getParent();
        }
        return v;
      }
    }
    throw new Oops("no view " + name);
  }

  /**
   * Pre-order: a parent is listed before its children. With hiddenToo, invisible views and
   * off-screen pager pages are included.
   */
  private static void views(View v, List<View> out, boolean hiddenToo) {
    if (v.getVisibility() != View.VISIBLE && !hiddenToo) {
      return;
    }
    out.add(v);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        if (hiddenToo || onScreen(g, g.getChildAt(i))) {
          views(g.getChildAt(i), out, hiddenToo);
        }
      }
    }
  }

  private Menu options(Activity activity) {
    // A fresh menu is built on each call through the activity's create and prepare panel
    // callbacks, so visibility and titles reflect the current state; the prepare call gets a null
    // view.
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    return menu;
  }

  // endregion

  // region The actions

  private void tap(String name) {
    View v = find(name, false);
    if (!v.isEnabled()) {
      throw new Oops(name + " is disabled");
    }
    // performClick runs the click listener directly; no touch events are sent.
    v.performClick();
  }

  private void item(String name, int position) {
    View v = find(name, false);
    if (!(v instanceof AdapterView)) {
      throw new Oops(name + " is not a list");
    }
    AdapterView<?> list = (AdapterView<?>) v;
    // The position is an adapter position, checked against the full item count.
    if (position < 0 || position >= list.getCount()) {
      throw new Oops(name + " has no item " + position);
    }
    View child = list.getChildAt(position - list.getFirstVisiblePosition());
    // When the item is not laid out, selecting it in an AbsListView scrolls it into place and
    // idling lays it out; other AdapterViews get the click with a null view.
    if (child == null && list instanceof AbsListView) {
      ((AbsListView) list).setSelection(position);
      looper.idle();
      child = list.getChildAt(position - list.getFirstVisiblePosition());
    }
    list.performItemClick(child, position, list.getItemIdAtPosition(position));
  }

  /** Finger down on the middle of the view, held for ms of real time, then up. */
  private void hold(View v, long ms) throws Exception {
    float x = v.getWidth() / 2f;
    float y = v.getHeight() / 2f;
    // Coordinates are relative to the view. advance moves the looper clock, so the up event is
    // stamped about ms after the down.
    long down = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    advance(ms);
    v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    // Time for a repeat the app posted to see the button released.
    advance(250);
  }

  /** A tap, or a drag by dx, dy pixels in ten moves, on a touch pad. */
  private void touch(View v, String how, float dx, float dy) throws Exception {
    float x = v.getWidth() / 2f;
    float y = v.getHeight() / 2f;
    long down = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    if (how.equals("drag")) {
      // Ten moves, 16 ms apart, each a tenth further; with dx 50 they land at x+5, x+10, up to
      // x+50, and the up event is sent at the end point.
      for (int i = 1; i <= 10; i++) {
        advance(16);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
            MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
      }
      x += dx;
      y += dy;
    } else if (how.equals("tap")) {
      // A tap keeps the finger down for 60 ms.
      advance(60);
    } else {
      throw new Oops("touch ID tap|drag DX DY");
    }
    v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    // Long enough for a single tap to be confirmed (no second tap follows).
    advance(350);
  }

  private EditText field(String name) {
    // Hidden fields are found too; focus is requested so focus-dependent listeners run before
    // typing.
    View v = find(name, true);
    if (!(v instanceof EditText)) {
      throw new Oops(name + " is not a text field");
    }
    v.requestFocus();
    return (EditText) v;
  }

  /** Types as a soft keyboard does: one character at a time, at the cursor. */
  private void type(EditText field, String text) {
    // Each character replaces the selection range; with no selection (start -1) a clamps to 0 and
    // b falls back to a, so the character is inserted at 0. The looper is idled after each
    // character, so work posted by text watchers runs between keystrokes.
    for (int i = 0; i < text.length(); i++) {
      Editable e = field.getText();
      int a = Math.max(0, Math.min(Selection.getSelectionStart(e), Selection.getSelectionEnd(e)));
      int b = Math.max(Selection.getSelectionStart(e), Selection.getSelectionEnd(e));
      e.replace(a, b < 0 ? a : b, text.substring(i, i + 1));
      looper.idle();
    }
  }

  /**
   * DEL as a soft keyboard does it: deletes the selection or the character before the cursor, and
   * sends a KEYCODE_DEL key event only when there is nothing before the cursor. ENTER runs the
   * field's editor action (DONE when it names none).
   */
  private void key(EditText field, String key) {
    if (key.equals("DEL")) {
      Editable e = field.getText();
      // With text "abc" and the cursor at 3, DEL leaves "ab"; with 1..3 selected it leaves "a".
      int a = Selection.getSelectionStart(e);
      int b = Selection.getSelectionEnd(e);
      if (a != b) {
        e.delete(Math.min(a, b), Math.max(a, b));
      } else if (a > 0) {
        e.delete(a - 1, a);
      } else {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
      }
    } else if (key.equals("ENTER")) {
      // The low bits of the IME options carry the action; an unspecified or NONE action is sent as
      // DONE.
      int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
      field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED
          || action == EditorInfo.IME_ACTION_NONE ? EditorInfo.IME_ACTION_DONE : action);
    } else {
      throw new Oops("key ID DEL|ENTER");
    }
  }

  private void page(int n) {
    View v;
    try {
      // The pager is found only by the id name "container", and the view found is assumed to be a
      // ViewPager.
      v = find("container", false);
    } catch (Oops e) {
      throw new Oops("no pager on this screen");
    }
    ViewPager pager = (ViewPager) v;
    if (n < 0 || pager.getAdapter() == null || n >= pager.getAdapter().getCount()) {
      throw new Oops("no page " + n);
    }
    // false switches without smooth scrolling, so the new page is current at once.
    pager.setCurrentItem(n, false);
  }

  private void menu(String name) {
    if (dialog() != null) {
      throw new Oops("a dialog is open");
    }
    Activity activity = top().act;
    // "up" sends an item with android.R.id.home, as the action bar's home button does.
    if (name.equals("up")) {
      activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
      return;
    }
    Menu menu = options(activity);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem it = menu.getItem(i);
      String id = null;
      try {
        id = activity.getResources().getResourceEntryName(it.getItemId());
      } catch (RuntimeException e) {
        // an item without an id resource
      }
      // An item matches by id entry name exactly or by title ignoring case; the first visible
      // match is selected.
      if (it.isVisible() && (name.equals(id) || name.equalsIgnoreCase(String.valueOf(it.getTitle())))) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it);
        return;
      }
    }
    throw new Oops("no menu item " + name);
  }

  private void back() {
    // Back answers, in order, a waiting picker (cancel), a waiting prompt (deny), a showing
    // dialog, and only then the top activity.
    if (picker != null) {
      pick(new String[0]);
    } else if (prompt != null) {
      permit(false);
    } else if (dialog() != null) {
      dialog().onBackPressed();
    } else {
      top().act.onBackPressed();
    }
  }

  /** Answers the file picker with content:// Uris of the given files (none: cancelled). */
  private void pick(String[] files) {
    if (picker == null) {
      throw new Oops("no file picker is open");
    }
    Intent data = null;
    if (files.length > 0) {
      List<Uri> uris = new ArrayList<>();
      for (String f : files) {
        // Paths are made absolute and must name existing regular files; the Uri path is that
        // absolute path, which Files opens directly. E.g. "pick a.txt" run in /tmp gives a content
        // Uri with path /tmp/a.txt under the FILES authority.
        File file = new File(f).getAbsoluteFile();
        if (!file.isFile()) {
          throw new Oops("no file " + f);
        }
        uris.add(new Uri.Builder().scheme("content").authority(FILES).path(file.getPath()).build());
      }
      data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // One file goes in the data Uri; several go in ClipData in the given order, the first as its
      // first item.
      if (uris.size() == 1) {
        data.setData(uris.get(0));
      } else {
        ClipData clip = ClipData.newRawUri("files", uris.get(0));
        for (Uri uri : uris.subList(1, uris.size())) {
          clip.addItem(new ClipData.Item(uri));
        }
        data.setClipData(clip);
      }
    }
    Intent request = picker;
    // Cleared before the result is delivered, so any picker recorded after this point is kept.
    picker = null;
    shadowOf(pickerStarter.act).receiveResult(request,
        data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
  }

  /** Answers the permission prompt as the system's prompt activity does. */
  private void permit(boolean grant) {
    if (prompt == null) {
      throw new Oops("no permission is asked");
    }
    String[] names = prompt.getStringArrayExtra(NAMES);
    // A new int array holds 0, which is PERMISSION_GRANTED, so granting leaves it as it is;
    // denying fills it with PERMISSION_DENIED.
    int[] results = new int[names.length];
    if (grant) {
      shadowOf(app).grantPermissions(names);
    } else {
      shadowOf(app).denyPermissions(names);
      Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    }
    Intent request = prompt;
    prompt = null;
    shadowOf(promptStarter.act).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
  }

  /** Lets ms of real time pass, running the main looper's clock along with it. */
  private void advance(long ms) throws Exception {
    // Time passes in steps of at most 50 ms, so 120 gives 50, 50 and 20. Each step sleeps in real
    // time so background threads progress, moves the looper clock by the same amount, and settles.
    // Zero or negative ms does nothing.
    for (long left = ms; left > 0; left -= 50) {
      long step = Math.min(50, left);
      Thread.sleep(step);
      looper.idleFor(Duration.ofMillis(step));
      settle();
    }
  }

  private void shot(String file) throws Exception {
    View root = window();
    // A window never laid out is measured to the exact screen width and at most the screen height,
    // then laid out, so the bitmap has a size.
    if (root.getWidth() == 0) {
      int w = app.getResources().getDisplayMetrics().widthPixels;
      int h = app.getResources().getDisplayMetrics().heightPixels;
      root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
      root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument has no effect; the file path is taken relative to
      // the working directory.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("saved " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
  }

  // endregion

  private static String oneLine(Throwable e) {
    // Reflective and plain RuntimeException wrappers are unwrapped to their cause; Oops prints its
    // message only. Other errors get the first stack frame in the two listed package prefixes
    // outside this class, whose name prefix also covers its nested classes.
    while ((e instanceof InvocationTargetException || e.getClass() == RuntimeException.class)
        && e.getCause() != null) {
      e = e.getCause();
    }
    if (e instanceof Oops) {
      return e.getMessage();
    }
    String where = "";
    for (StackTraceElement el : e.getStackTrace()) {
      if (!el.getClassName().startsWith(Start.class.getName())
          && (el.getClassName().startsWith("com.jallaza") || el.getClassName().startsWith("com.connectsdk"))) {
        where = " at " + el;
        break;
      }
    }
    return e + where;
  }

  private static String arg(String[] words, int i) {
    if (i >= words.length) {
      throw new Oops("missing argument");
    }
    return words[i];
  }

  private static long num(String[] words, int i) {
    try {
      // A non-numeric word gives a one-line message, e.g. "wait abc" prints "not a number: abc".
      return Long.parseLong(arg(words, i));
    } catch (NumberFormatException e) {
      throw new Oops("not a number: " + words[i]);
    }
  }

  private static String rest(String line, int words) {
    // The split limit keeps the last part whole: "tap Sign in" with words 1 gives "Sign in".
    String[] parts = line.split("\\s+", words + 1);
    if (parts.length <= words) {
      throw new Oops("missing argument");
    }
    return parts[words];
  }

  /** The phone's documents: what the system file picker hands out, by content:// Uri. */
  public static class Files extends ContentProvider {
    /**
     * Serves read-only access to absolute local file paths named by the Uri path; it needs no
     * setup.
     */
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      // The MIME type comes from the text after the last dot, lowercased; a name without a dot
      // uses the whole name, and an unknown extension gives null.
      String name = uri.getLastPathSegment();
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
          name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The requested mode is ignored; files are always opened read-only.
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
      File file = new File(uri.getPath());
      // One row is returned; without a projection it has the display name and size, and any other
      // requested column is null.
      String[] columns = projection != null ? projection
          : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i++) {
        row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
            : columns[i].equals(OpenableColumns.SIZE) ? (Object) file.length() : null;
      }
      MatrixCursor cursor = new MatrixCursor(columns);
      cursor.addRow(row);
      return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Writes are not supported: insert returns null and delete and update report 0 rows.
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
