/*
 * Lets the user pick images or videos, lists them in a grid, and casts a tapped item to the
 * connected TV by serving it over HTTP from the phone's Wi-Fi address. onCreate wires the controls
 * and starts the local server. Picked content comes back through onActivityResult into
 * addMediaEntry and the grid adapter. A grid tap runs AsyncBeam, which builds the media URL, asks
 * the TV's media player to show it and waits in the background on a latch until a launch callback
 * answers or 25 seconds pass. A successful launch stores the launch session and media control that
 * the playback buttons use, and onDestroy stops the server, closes the session and empties the
 * cache directory.
 */
package com.jallaza.remotec;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.jallaza.remotec.beam.BeamServer;
import com.jallaza.remotec.ui.BeamContentsAdapter;
import com.jallaza.remotec.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.SimpleWebServer;

public class BeamActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Local HTTP server the TV fetches media from; null once onDestroy has stopped it, and
     * onItemClick refuses to beam unless it is non-null and alive.
     */
    private SimpleWebServer webServer;
    private LaunchSession launchSession;
    /**
     * Set only by a successful launch in AsyncBeam, so the play, pause, rewind and fast-forward
     * buttons do nothing until something has been beamed.
     */
    private MediaControl mediaControl;
    private BeamContentsAdapter contentsAdapter;
    /**
     * Keyed by the grid's image path; addMediaEntry currently stores the same string as key and
     * value.
     */
    private Map<String, String> sourcePaths = Maps.newHashMap();

    private TextView emptyText;

    /**
     * Chooses the waiting UI for the next beam: true shows a confirmation alert, false a progress
     * spinner. A successful launch clears it and an error sets it again, so the alert returns
     * after any failure.
     */
    private boolean useAlertDialog = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_beam);

        useAlertDialog = true;

        emptyText = (TextView) findViewById(R.id.empty_text);
        emptyText.setVisibility(View.VISIBLE);

        View btn = findViewById(R.id.btn_volume_up);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.btn_volume_down);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.btn_play);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.btn_pause);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.btn_fast_forward);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.btn_rewind);
        btn.setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add_media);
        fab.setOnClickListener(this);

        contentsAdapter = new BeamContentsAdapter(getApplicationContext(), R.layout.fragment_beam_contents_item);

        GridView thumbGrid = (GridView) findViewById(R.id.media_grid);
        thumbGrid.setOnItemClickListener(this);
        thumbGrid.setAdapter(contentsAdapter);

        // The server must be running before any item can be beamed, so a failed start ends in a
        // dialog that finishes the activity.
        if (!startBeamServer()) {
            showBeamError();
        }
    }

    private void showImportFailed() {
        View parentLayout = findViewById(R.id.beam_activity_layout);
        if (parentLayout != null) {
            Snackbar.make(parentLayout, R.string.failed_to_import_format, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Used when beaming cannot work at all; pressing OK closes the whole activity.
     */
    private void showBeamError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.failed_to_beam_service);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * Reached from AsyncBeam after a failed launch; OK only dismisses the dialog, so the user can
     * try another item.
     */
    private void showBeamErrorIfActive() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.failed_to_beam_service);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {}
        });

        // The background task can finish after the activity has started finishing, and showing a
        // dialog then would fail, so it is skipped.
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Binds the server to the Wi-Fi address on a random port and joins the TV's media player web
     * app; returns false if the address conversion or server start throws an IOException.
     */
    private boolean startBeamServer() {
        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(wifiInfo.getIpAddress());
        try {

            // convert the byte array to InetAddress instance
            InetAddress inetAddress = InetAddress.getByAddress(null, byteBuffer.array());
            String ip = inetAddress.getHostAddress();
            // nextInt(1000) gives 0 to 999, so the port falls in 3252 to 4251.
            int port = new Random().nextInt(1000) + 3252;

            // Serves only the cache dir, where the picked files are copied.
            webServer = new BeamServer(ip, port, getCacheDir(), false);

            webServer.start();

            ISmartTvProvider tv = getTvProvider();

            // joinWebApp is given no listener, so its outcome is ignored and startBeamServer
            // returns true either way.
            WebAppLauncher webAppLauncher = tv.getWebAppLauncher();
            if (webAppLauncher != null) {
                webAppLauncher.joinWebApp("MediaPlayer", null);
            }

            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onDestroy() {
        Log.d("RT.BeamFragment", "onDestroy");

        super.onDestroy();

        // Stopping the server and nulling the field makes any later grid tap fail the isAlive
        // check instead of using a dead server.
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }

        if (launchSession != null) {
            launchSession.close(null);
        }

        // The cache directory is what the server exposes, so emptying it when leaving removes the
        // copies that were being served.
        clearCache();

        sourcePaths.clear();
        contentsAdapter.clear();
        contentsAdapter = null;
    }

    /**
     * Deletes each entry directly inside the cache directory; returns at once when the directory
     * is missing or has no entries.
     */
    private void clearCache() {

        File cacheDir = getCacheDir();

        File[] files = null;

        if (cacheDir != null && cacheDir.exists()) {
            files = cacheDir.listFiles();
        }

        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Playback buttons act on the media control from the last successful launch; volume
        // buttons go through the application's provider and work without a launch.
        switch (v.getId()) {
            case R.id.btn_play:
                if (mediaControl != null) {
                    mediaControl.play(null);
                }
                break;

            case R.id.btn_rewind:
                if (mediaControl != null) {
                    mediaControl.rewind(null);
                }
                break;

            case R.id.btn_pause:
                if (mediaControl != null) {
                    mediaControl.pause(null);
                }
                break;

            case R.id.btn_fast_forward:
                if (mediaControl != null) {
                    mediaControl.fastForward(null);
                }
                break;

            case R.id.btn_volume_up:
                VolumeControl volumeControl = getTvProvider().getVolumeControl();
                if (volumeControl != null) {
                    volumeControl.volumeUp(null);
                }
                break;

            case R.id.btn_volume_down:
                volumeControl = getTvProvider().getVolumeControl();
                if (volumeControl != null) {
                    volumeControl.volumeDown(null);
                }
                break;

            // Reading picked media needs READ_EXTERNAL_STORAGE; the chooser is shown only once it
            // is granted, otherwise onRequestPermissionsResult continues the flow under request
            // code 109.
            case R.id.fab_add_media:

                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Why we need media permissions? The denial's snackbar said it; ask again.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                109);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                109);
                    }
                } else {
                    showMediaTypeChooser();
                }

                break;
        }
    }

    /**
     * Item 0 opens the image picker and item 1 the video picker, matching the order of the types
     * array.
     */
    private void showMediaTypeChooser() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.choose_media_type);
        String[] types = {getString(R.string.type_image), getString(R.string.type_video)};
        b.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        pickImages();
                        break;
                    case 1:
                        pickVideos();
                        break;
                }
                dialog.dismiss();
            }
        });

        b.show();
    }

    /**
     * Opens the system picker for one or more images; the result returns to onActivityResult under
     * request code 10043, while pickVideos below uses 10044.
     */
    private void pickImages() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        Intent chooser = Intent.createChooser(intent, getString(R.string.select));

        startActivityForResult(chooser, 10043);
    }

    private void pickVideos() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");

        Intent chooser = Intent.createChooser(intent, getString(R.string.select));

        startActivityForResult(chooser, 10044);
    }

    /**
     * The Application object must implement ISmartTvProvider; every TV capability in this class is
     * fetched through it.
     */
    private ISmartTvProvider getTvProvider() {
        return (ISmartTvProvider) getApplication();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 109: {
                // An empty grantResults array is treated as a denial, which leaves a snackbar up
                // until the user dismisses it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMediaTypeChooser();
                } else {
                    Snackbar.make(findViewById(R.id.beam_activity_layout), R.string.media_perm_required, Snackbar.LENGTH_INDEFINITE).show();
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or empty picker results are ignored; every picked Uri goes through
        // PathUtil.getPath and then addMediaEntry.
        if (resultCode == RESULT_OK && data != null) {

            ContentResolver cr = getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extension;
            String filePath;
            // From API 18 a multi-select result arrives as ClipData with one item per file;
            // otherwise a single Uri is read from getData.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getClipData() != null) {
                switch (requestCode) {
                    case 10043:
                        ClipData clipdata = data.getClipData();
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri imageUri = clipdata.getItemAt(i).getUri();
                            // The extension comes from the content resolver's MIME type, e.g.
                            // image/jpeg gives jpg, and is passed on to PathUtil.getPath.
                            extension = mime.getExtensionFromMimeType(cr.getType(imageUri));
                            filePath = PathUtil.getPath(getApplicationContext(), imageUri, extension, false);
                            addMediaEntry(filePath, filePath);
                        }
                        break;
                    case 10044:
                        clipdata = data.getClipData();
                        for (int i = 0; i < clipdata.getItemCount(); i++) {
                            Uri videoUri = clipdata.getItemAt(i).getUri();
                            extension = mime.getExtensionFromMimeType(cr.getType(videoUri));
                            filePath = PathUtil.getPath(getApplicationContext(), videoUri, extension, true);
                            addMediaEntry(filePath, filePath);
                        }
                        break;
                }

                // Refreshes the grid once after all picked items are added, not once per item.
                contentsAdapter.notifyDataSetChanged();
            } else {
                switch (requestCode) {
                    case 10043: {
                        Uri imageUri = data.getData();
                        extension = mime.getExtensionFromMimeType(cr.getType(imageUri));
                        filePath = PathUtil.getPath(getApplicationContext(), imageUri, extension, false);

                        addMediaEntry(filePath, filePath);
                    }
                    break;

                    case 10044: {
                        Uri videoUri = data.getData();
                        extension = mime.getExtensionFromMimeType(cr.getType(videoUri));
                        filePath = PathUtil.getPath(getApplicationContext(), videoUri, extension, true);
                        addMediaEntry(filePath, filePath);
                    }
                    break;
                }
                contentsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rejects a failed import with a snackbar; otherwise adds the path to the grid and hides the
     * empty-state text.
     */
    private void addMediaEntry(String sourcePath, String imagePath) {
        if (Strings.isNullOrEmpty(imagePath) || Strings.isNullOrEmpty(sourcePath)) {
            showImportFailed();
            return;
        }

        // Removing the path before adding it keeps a file that is picked twice as a single grid
        // entry.
        contentsAdapter.remove(imagePath);
        contentsAdapter.addPath(imagePath);
        if (contentsAdapter.getCount() > 0) {
            emptyText.setVisibility(View.GONE);
        }
        sourcePaths.put(imagePath, sourcePath);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A beam needs the running server, since the TV loads the media from it by URL.
        if (webServer != null && webServer.isAlive()) {
            ISmartTvProvider provider = getTvProvider();
            ConnectableDevice tv = provider.getCurrentDevice();
            // When the current device offers a service named webOS TV, any media already playing
            // is stopped before the new launch.
            if (tv != null && tv.getServiceByName("webOS TV") != null) {
                if (mediaControl != null) {
                    mediaControl.stop(null);
                }
            }

            String path = contentsAdapter.getFilePath(position);

            if (Strings.isNullOrEmpty(path)) {
                showBeamError();
                return;
            }

            // The launch wait blocks for up to 25 seconds, so it runs on AsyncTask's background
            // thread rather than the UI thread.
            new AsyncBeam().execute(path);
        } else {
            showBeamError();
        }
    }

    /**
     * Runs one beam: onPreExecute shows the waiting UI, the background thread sends the launch and
     * waits, the LaunchListener callbacks record the answer, and onPostExecute dismisses dialogs
     * and reports failure.
     */
    class AsyncBeam extends AsyncTask<String, Void, Boolean> implements MediaPlayer.LaunchListener {

        private ProgressDialog progressDialog;
        private AlertDialog dialog;

        /**
         * Released by either onSuccess or onError, so the background wait ends as soon as the TV
         * answers; a new AsyncBeam, and so a new latch, is made for each tap.
         */
        private CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile because it is written in the launch callback and read on the background thread
         * after the latch opens.
         */
        private volatile boolean launched = false;

        @Override
        protected Boolean doInBackground(String... params) {
            return beamFile(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleBeamResult(result);
        }

        @Override
        public void onSuccess(MediaPlayer.MediaLaunchObject object) {
            handleLaunchSuccess(object);
        }

        /**
         * Returns true only when the launch request is sent and a success callback arrives within
         * 25 seconds; a timeout, an error callback or an exception gives false.
         */
        protected Boolean beamFile(String... params) {

            Boolean result = false;

            // Only a single path is accepted; no arguments or several arguments return false
            // without contacting the TV.
            if (params == null || params.length != 1) {
                return result;
            }

            try {
                String url = params[0];
                // The title is the text after the last slash, e.g. /cache/dir/clip.mp4 gives
                // clip.mp4; a path without a slash is used whole.
                int idx = url.lastIndexOf("/");
                String title = url;
                if (idx != -1) {
                    title = url.substring(idx + 1);
                }

                // The request is sent before waiting, so a callback that comes back quickly just
                // opens the latch early.
                castMedia(url, title);

                // wait for the TV to answer the launch request
                result = latch.await(25, TimeUnit.SECONDS) && launched;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the UI thread before the background work and shows either the confirmation alert
         * or the progress spinner, depending on useAlertDialog.
         */
        @Override
        protected void onPreExecute() {

            AlertDialog.Builder builder = new AlertDialog.Builder(BeamActivity.this);
            builder.setCancelable(false);
            builder.setMessage("If you see a dialog in your tv, select OK.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Pressing OK also sends an OK key press to the TV, which can accept a prompt
                    // shown there.
                    ISmartTvProvider tv = getTvProvider();
                    KeyControl keyControl = tv.getKeyControl();
                    if (keyControl != null) {
                        keyControl.ok(null);
                    }

                    if (latch.getCount() > 0 && !useAlertDialog) {
                        progressDialog = ProgressDialog.show(BeamActivity.this, "", getString(R.string.wait_response), true, false);
                        progressDialog.show();
                    }
                }
            });

            if (useAlertDialog) {
                dialog = builder.create();
                dialog.show();
            } else {
                progressDialog = ProgressDialog.show(BeamActivity.this, "", getString(R.string.wait_response), true, false);
                progressDialog.show();
            }
        }

        /**
         * Builds an HTTP URL for a file under the cache directory and asks the TV to play it as
         * video or show it as an image.
         */
        public void castMedia(String url, String title) {
            String beamHost = String.format("http://%s:%d", webServer.getHostname(), webServer.getListeningPort());
            String path = Uri.encode(url.replace("\\", "").substring(getCacheDir().getAbsolutePath().length()), "/");
            String mediaURL = beamHost + path;
            String iconURL = beamHost + path;

            String description = title;

            // The MIME type is looked up from the file extension, so a file with no or an unknown
            // extension gets a null type.
            String ext = Files.getFileExtension(url);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(ext);

            MediaInfo media = new MediaInfo.Builder(mediaURL, mimeType)
                    .setTitle(title)
                    .setDescription(description)
                    .setIcon(iconURL)
                    .build();

            ISmartTvProvider tv = getTvProvider();
            MediaPlayer mediaPlayer = tv.getMediaPlayer();

            // Only video MIME types go to playMedia; images and null types are sent to
            // displayImage.
            if (mimeType != null && mimeType.startsWith("video/")) {
                mediaPlayer.playMedia(media, false, this);
            } else {
                mediaPlayer.displayImage(media, this);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Called on the UI thread with the background result; dialogs are closed in every case and
         * an error dialog follows only a failure.
         */
        protected void handleBeamResult(Boolean success) {

            dismissDialogs();

            if (!success) {
                showBeamErrorIfActive();
            }
        }

        /**
         * Called from both the launch callbacks and onPostExecute, so each dialog is checked for
         * being shown before it is dismissed.
         */
        private void dismissDialogs() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Records success before releasing the latch so the background thread reads launched as
         * true once the wait ends.
         */
        public void handleLaunchSuccess(MediaPlayer.MediaLaunchObject object) {
            launched = true;
            latch.countDown();
            // After one successful launch, later beams skip the confirmation alert and show the
            // progress spinner.
            useAlertDialog = false;
            Log.d("RT.BeamFragment", "onSuccess : " + object);
            // The session and control are kept in the activity so the playback buttons and
            // onDestroy can use them after this task ends.
            launchSession = object.launchSession;
            mediaControl = object.mediaControl;

            dismissDialogs();
        }

        /**
         * Releases the latch without setting launched, so beamFile returns false and the error
         * dialog appears; the next beam shows the confirmation alert again.
         */
        @Override
        public void onError(ServiceCommandError error) {
            latch.countDown();
            Log.d("RT.BeamFragment", "onError : " + error);
            useAlertDialog = true;

            dismissDialogs();
        }
    }

}
