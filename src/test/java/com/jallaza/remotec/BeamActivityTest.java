package com.jallaza.remotec;

import static com.jallaza.remotec.TestSupport.connectedTv;
import static com.jallaza.remotec.TestSupport.pass;
import static com.jallaza.remotec.TestSupport.tvOutput;
import static com.jallaza.remotec.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BeamActivityTest {
  /**
   * Authority under which Docs is registered and which doc() puts into every content URI.
   */
  private static final String DOCS = "com.jallaza.remotec.test.docs";
  /**
   * Contents of the picked image file; the cached copy must equal them, and their length must
   * appear in the TV's showing line.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
  /**
   * Contents of the picked video file; they are checked byte for byte after import and by length
   * in the TV's playing line.
   */
  private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'm', 'p', '4', '1'};

  /**
   * A fresh folder for each test holds the source files. Because it lies outside the cache
   * directory, a server URL built from one of these paths tests that the server refuses it.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Captured at construction so tearDown can put back the stream that was in place before the test
   * ran.
   */
  private final PrintStream console = System.out;
  private ActivityController<BeamActivity> controller;
  private BeamActivity activity;
  private File png;
  private File mp4;

  /** The phone's documents, as the system file picker hands them out (their streams: see doc()). */
  public static class Docs extends ContentProvider {
    /**
     * Returning true tells the framework that the provider loaded.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
      // Greedy removal up to the last dot leaves only the extension, so a path ending in
      // holiday.png gives png and then image/png.
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.getPath().replaceAll(".*\\.", ""));
    }
    /**
     * Queries return null and the write methods change nothing; file data comes only from the
     * streams that doc() registers with the shadow resolver.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void setUp() throws Exception {
    Robolectric.setupContentProvider(Docs.class, DOCS);
    png = folder.newFile("holiday.png");
    Files.write(png.toPath(), PNG);
    mp4 = folder.newFile("clip.mp4");
    Files.write(mp4.toPath(), MP4);
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
    shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(WifiManager.class))
        .setConnectionInfo(wifi);
  }

  /**
   * Destroys the activity only if the test left it alive. The first test destroys it itself, and
   * the isDestroyed check keeps it from being destroyed twice.
   */
  @After
  public void tearDown() {
    System.setOut(console);
    if (activity != null && !activity.isDestroyed()) {
      controller.destroy();
    }
  }

  private Uri doc(File file) {
    Uri uri = new Uri.Builder().scheme("content").authority(DOCS).path(file.getPath()).build();
    shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try {
        return new FileInputStream(file);
      } catch (FileNotFoundException gone) {
        return new InputStream() {
          @Override public int read() throws IOException {
            throw gone;
          }
        };
      }
    });
    return uri;
  }

  /**
   * Creates, starts and resumes a new activity and keeps its controller for later lifecycle steps
   * and for tearDown.
   */
  private void open() {
    controller = Robolectric.buildActivity(BeamActivity.class).setup();
    activity = controller.get();
  }

  /** Taps +, answers the permission prompt when one is asked, chooses Images (0) or Videos (1) and picks. */
  private void add(int type, File... files) throws Exception {
    activity.findViewById(R.id.fab_add_media).performClick();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // The last request stays recorded, so on a second add() the old request is seen again but
    // skipped as already granted. Only an ungranted one is answered: the permission is granted and
    // the activity is given result 0, the value of PERMISSION_GRANTED.
    if (asked != null && activity.checkSelfPermission(asked.requestedPermissions[0]) != 0) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
    }
    pass(50);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, type, type);
    pass(50);
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(type == 0 ? "image/*" : "video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    Intent data = new Intent();
    // One file is returned as the intent's data; several are returned as ClipData, made with
    // newRawUri for the first file and with the rest appended.
    if (files.length == 1) {
      data.setData(doc(files[0]));
    } else {
      ClipData clip = ClipData.newRawUri("files", doc(files[0]));
      for (int i = 1; i < files.length; i++) {
        clip.addItem(new ClipData.Item(doc(files[i])));
      }
      data.setClipData(clip);
    }
    // Delivers the picked URIs as if the picker had finished with RESULT_OK; the copies into the
    // cache are checked only after pass(100).
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
    pass(100);
  }

  /**
   * Grid items are path strings, which after import point at the copies in the cache directory.
   */
  private String gridPath(int position) {
    return (String) ((GridView) activity.findViewById(R.id.media_grid)).getItemAtPosition(position);
  }

  /**
   * Returns null when no snackbar text view exists in the activity's hierarchy.
   */
  private String snackbar() {
    TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
    return text != null ? text.getText().toString() : null;
  }

  /** Taps a grid item: the dialog with that message shows until the TV answers; returns what the TV printed. */
  private String beam(StringBuffer tv, int position, String message) throws Exception {
    // Clears earlier TV output so the returned text holds only this beam.
    tv.setLength(0);
    ((GridView) activity.findViewById(R.id.media_grid)).performItemClick(null, position, position);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // A ProgressDialog's message is read through its shadow, while an alert's message is read from
    // android.R.id.message; both are compared as strings.
    assertEquals(message, String.valueOf(dialog instanceof ProgressDialog ? shadowOf((ProgressDialog) dialog).getMessage()
        : ((TextView) dialog.findViewById(android.R.id.message)).getText()));
    waitFor(() -> !dialog.isShowing());
    return tv.toString();
  }

  @Test
  public void beamsAPickedPhotoAndVideoToTheTvAndStopsOnLeaving() throws Exception {
    connectedTv("Living room");
    StringBuffer tv = tvOutput();
    open();
    add(0, png);
    add(1, mp4);
    // Only the prefix and suffix are checked, since the copy's name is otherwise not fixed: the
    // copy must sit in the cache directory and keep the source's extension.
    String cache = activity.getCacheDir().getPath();
    String image = gridPath(0);
    String video = gridPath(1);
    assertTrue(image, image.startsWith(cache) && image.endsWith(".png"));
    assertTrue(video, video.startsWith(cache) && video.endsWith(".mp4"));
    assertArrayEquals(MP4, Files.readAllBytes(new File(video).toPath()));

    // The first beam shows the literal confirm-on-TV prompt. The TV's line carries URL, byte count
    // and MIME type, so PNG.length proves the whole copy was served.
    String shown = beam(tv, 0, "If you see a dialog in your tv, select OK.");
    assertTrue(shown, shown.contains("TV Living room: showing http://127.0.0.1:"));
    assertTrue(shown, shown.contains("/" + new File(image).getName() + " (" + PNG.length + " bytes, image/png)"));
    // Once the TV has accepted a beam, the next one shows the waiting dialog instead.
    shown = beam(tv, 1, activity.getString(R.string.wait_response));
    assertTrue(shown, shown.contains("playing http://127.0.0.1:"));
    assertTrue(shown, shown.contains("/" + new File(video).getName() + " (" + MP4.length + " bytes, video/mp4)"));
    // group() is the server root up to the slash, and group(1) is the port, used at the end to
    // check that the server stopped.
    Matcher url = Pattern.compile("http://127\\.0\\.0\\.1:(\\d+)/").matcher(shown);
    assertTrue(url.find());
    // The server hands out the copies only, no other file of the phone.
    HttpURLConnection outside = (HttpURLConnection) new URL(url.group() + png.getPath().substring(1)).openConnection();
    assertEquals(404, outside.getResponseCode());

    tv.setLength(0);
    for (int id : new int[] {R.id.btn_play, R.id.btn_pause, R.id.btn_rewind, R.id.btn_fast_forward,
        R.id.btn_volume_up}) {
      activity.findViewById(id).performClick();
    }
    pass(100);
    // (?s) lets .* cross line breaks. The lines must come in button order, and the fast-forward
    // part must end with clip.mp4 directly before the volume line reporting 11.
    assertTrue(tv.toString(), tv.toString().matches("(?s).*media playing .*media paused .*media rewinding"
        + " .*media fast-forwarding .*clip\\.mp4\\s+TV Living room: volume 11\\s*"));

    // Runs pause, stop and destroy in lifecycle order. Afterwards the TV must report the media
    // closed, both copies must be gone, and no one may listen on the port.
    controller.pause().stop().destroy();
    pass(100);
    assertTrue(tv.toString().contains("closed media"));
    assertFalse(new File(image).exists() || new File(video).exists());
    // A successful connect means the server is still up and fails the test; the IOException from a
    // refused connect is the passing case.
    try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(url.group(1)))) {
      throw new AssertionError("the server still runs");
    } catch (IOException stopped) {
      // stopped
    }
  }

  @Test
  public void deniedPermissionShowsTheSnackbarAndNoChooser() throws Exception {
    open();
    activity.findViewById(R.id.fab_add_media).performClick();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    // The first tap asks for READ_EXTERNAL_STORAGE before any type dialog exists.
    assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
    assertNull(ShadowDialog.getLatestDialog());
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    // After the denial, only the media_perm_required snackbar shows, with still no dialog.
    pass(100);
    assertEquals(activity.getString(R.string.media_perm_required), snackbar());
    assertNull(ShadowDialog.getLatestDialog());

    // The next tap, with the system now showing why, asks again.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.READ_EXTERNAL_STORAGE, true);
    // With the rationale flag set, the tap yields a new request object, so the activity asks again
    // instead of stopping at the snackbar.
    activity.findViewById(R.id.fab_add_media).performClick();
    assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void severalFilesAreCopiedAndAnUnreadableOneShowsImportFailed() throws Exception {
    open();
    File gone = new File(folder.getRoot(), "gone.png");
    // gone.png is never created, so its stream fails on read while the other two import. The grid
    // keeps two entries, in pick order without the failed one.
    add(0, png, gone, mp4);
    GridView grid = activity.findViewById(R.id.media_grid);
    assertEquals(2, grid.getCount());
    assertArrayEquals(PNG, Files.readAllBytes(new File(gridPath(0)).toPath()));
    assertTrue(gridPath(1).endsWith(".mp4"));
    assertEquals(activity.getString(R.string.failed_to_import_format), snackbar());
    // No partial copy may remain under the name image_gone.png.
    assertFalse(new File(activity.getCacheDir(), "image_gone.png").exists());
  }

  @Test
  public void aServerThatCannotStartOrATvThatFailsOrDoesNotAnswerShowsTheError() throws Exception {
    connectedTv("Bedroom");
    List<ServerSocket> taken = new ArrayList<>();
    // Occupies each free port from 3252 to 4251 on loopback, so a server looking for a port in
    // this range finds none. Ports already held by another program are skipped.
    for (int port = 3252; port < 4252; port++) {
      try {
        taken.add(new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")));
      } catch (IOException busy) {
        // already taken by another program
      }
    }
    open();
    // The ports are freed once the activity has tried to start, so the later parts of the test can
    // bind again.
    for (ServerSocket socket : taken) {
      socket.close();
    }
    AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.failed_to_beam_service),
        ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    // The positive button of the start-failure alert finishes the activity, so it is destroyed
    // before the next part.
    error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    pass(50);
    assertTrue(activity.isFinishing());
    controller.destroy();

    // A TV that cannot fetch the file answers with an error.
    open();
    add(0, png);
    // Deleting the cached copy after import makes the TV's fetch fail, which must end in the same
    // error alert.
    assertTrue(new File(gridPath(0)).delete());
    beam(tvOutput(), 0, "If you see a dialog in your tv, select OK.");
    pass(100);
    error = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(error.isShowing());
    assertEquals(activity.getString(R.string.failed_to_beam_service),
        ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    controller.destroy();

    // The TV's answer reaches the app (on the main looper) only after the 25 s limit.
    open();
    add(0, png);
    ((GridView) activity.findViewById(R.id.media_grid)).performItemClick(null, 0, 0);
    // Real time passes 25 s by half a second while the main looper is not run, and only then is
    // pass(300) called; the error alert appears without the activity finishing.
    Thread.sleep(25500);
    pass(300);
    error = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(error.isShowing());
    assertEquals(activity.getString(R.string.failed_to_beam_service),
        ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    assertFalse(activity.isFinishing());
  }
}
