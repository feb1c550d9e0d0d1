/*
 * Shows a live HLS mirror of a Netcast TV's screen in a SurfaceView and adds mute, volume, channel
 * and power buttons for the same TV. Playback is a chain of steps run through messageHandler
 * codes. Code 10 fetches a secure key, which starts the local AesKeyServer. Code 13 asks the TV to
 * prepare streaming. Code 11 starts a worker that polls until the TV's index playlist is ready.
 * Code 12 starts a keep-alive loop and points ExoPlayer at the TV's index.m3u8. The playStatus
 * field (IDLE, WAITING, PLAYING) drives which views are visible, any failure funnels into
 * playerEventListener.onPlayerError, which restarts the chain, and onDestroyView tears down the
 * key server, player, executor and worker futures.
 */
package com.jallaza.remotec.ui.netcast;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.netcast.NetcastPrepareStreamingParser;
import com.connectsdk.service.netcast.NetcastSecureKeyParser;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallaza.remotec.IActivityInterface;
import com.jallaza.remotec.ISmartTvProvider;
import com.jallaza.remotec.R;
import com.jallaza.remotec.secondScreen.AesKeyServer;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.BaseRemoteFragment;
import com.jallaza.remotec.util.CapturePhotoUtils;
import com.jallaza.remotec.util.LogUtil;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Handles clicks for its own buttons and touches on the player surface itself; player callbacks,
 * response listeners and worker callables all change the shared playStatus and then call
 * updateViewsForStatus.
 */
public class NetcastSecondScreenFragment extends BaseRemoteFragment<NetcastTVService> implements View.OnClickListener, View.OnTouchListener {

    /**
     * Fixed pool created in onCreateView that runs the check-index and keep-alive callables;
     * onDestroyView calls shutdownNow on it, and both submit sites check isShutdown first.
     */
    ExecutorService executor;

    ImageButton playButton;
    ImageButton pauseButton;
    ImageButton screenOnButton;
    ImageButton captureButton;
    ViewGroup overlayView;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Set by secureKeyListener and cleared by stopAesKeyServer; startPlayback skips the key
     * request (code 10) and goes straight to code 13 while it is non-empty.
     */
    String secureKey;
    private SurfaceView playerSurface;
    private SimpleExoPlayer player;
    private GestureDetector gestureDetector;
    /**
     * Futures for the two background loops, kept so a new start can cancel or reuse a running one
     * and onDestroyView can cancel them.
     */
    Future<Object> checkIndexFuture = null;
    Future<Object> keepAliveFuture = null;
    /**
     * Gates whether the keep-alive loop sends requests without ending the loop; player errors and
     * failed index checks set it false, and startKeepAlive sets it true again.
     */
    AtomicBoolean keepAliveRunning = new AtomicBoolean(false);
    private SimpleExoPlayer.VideoListener videoListener = new SimpleExoPlayer.VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            LogUtil.debug("RT.SS", String.format("onVideoSizeChanged %dx%d %d %f", width, height, unappliedRotationDegrees, pixelWidthHeightRatio));
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Height over width, e.g. a 1280x720 stream gives 0.5625, so on a 1080 px wide display
            // the surface becomes 1080x607.
            float aspectRatio = (float) height / width;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerSurface.getLayoutParams();
            layoutParams.width = metrics.widthPixels;
            layoutParams.height = (int) (layoutParams.width * aspectRatio);
            playerSurface.setLayoutParams(layoutParams);
            playerSurface.requestLayout();
        }

        @Override
        public void onRenderedFirstFrame() {
            LogUtil.debug("RT.SS", "11 onRenderedFirstFrame");
            // The first rendered frame counts as playing, the same as STATE_READY below.
            playStatus = PlayStatus.PLAYING;
            updateViewsForStatus();

        }

        @Override
        public void onVideoTracksDisabled() {
            LogUtil.debug("RT.SS", "12 onVideoTracksDisabled");
        }
    };
    private ExoPlayer.EventListener playerEventListener = new ExoPlayer.EventListener() {
        @Override
        public void onLoadingChanged(boolean isLoading) {
            LogUtil.debug("RT.SS", "21 onLoadingChanged : " + isLoading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            LogUtil.debug("RT.SS", "22 onPlayerStateChanged : " + playWhenReady + ", " + playbackState);

            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    break;
                case ExoPlayer.STATE_ENDED:
                    break;
                case ExoPlayer.STATE_IDLE:
                    break;
                case ExoPlayer.STATE_READY:
                    playStatus = PlayStatus.PLAYING;
                    updateViewsForStatus();

                    // A new keep-alive task is submitted only when none is live, so repeated READY
                    // states do not start a second 2-second loop.
                    if (keepAliveFuture == null || keepAliveFuture.isCancelled() || keepAliveFuture.isDone()) {
                        startKeepAlive();
                    }
                    break;
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            LogUtil.debug("RT.SS", "23 onTimelineChanged : " + timeline + ", " + manifest);
        }

        // Also called with null from prepareStreamingListener and CheckIndexCallable, so e may be
        // null; every error pauses keep-alive, shows the spinner and restarts the whole chain
        // through startPlayback.
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.e("RT.SS", "24 onPlayerError", e);
            keepAliveRunning.set(false);
            playStatus = PlayStatus.WAITING;
            updateViewsForStatus();
            startPlayback();
        }

        @Override
        public void onPositionDiscontinuity() {
            LogUtil.debug("RT.SS", "onPositionDiscontinuity");
        }
    };
    /**
     * Runs the steps of the playback chain on the handler's thread, which lets network callbacks
     * and the CheckIndexCallable worker hand control back by posting a code.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.debug("RT.SS", "SecondScreen message : " + msg);

            switch (msg.what) {
                case 10:
                    // Code 10: request the secure key; the reply goes to secureKeyListener.
                    NetcastTVService service = getService();
                    if (service != null) {
                        service.ssGetSecuredKey(secureKeyListener);
                    }
                    break;

                case 13:
                    // Code 13: ask the TV to prepare streaming; the reply goes to
                    // prepareStreamingListener.
                    service = getService();
                    service.ssPrepareStreaming(prepareStreamingListener);
                    break;

                case 11:
                    // Code 11: sent after a successful prepare; polling runs on the executor.
                    startCheckIndex();
                    break;

                case 12:
                    // Code 12: sent by CheckIndexCallable once the index playlist answered;
                    // keep-alive is started before the player is prepared.
                    startKeepAlive();
                    startStreaming();
                    break;

                case 16:
                    // Code 16: the delayed auto-hide posted by toggleOverlay 3000 ms after showing
                    // the overlay.
                    overlayShown = false;
                    overlayView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };
    /**
     * Guards creating and stopping aesKeyServer so the UI-driven stop and the callback-driven
     * start do not interleave.
     */
    Object secureKeyLock = new Object();
    AesKeyServer aesKeyServer = null;
    ResponseListener<Object> secureKeyListener = new ResponseListener<Object>() {
        @Override
        public void onSuccess(Object object) {
            LogUtil.debug("RT.SS", "onSuccess Secure resp");
            String resp = (String) object;
            // parseSecureKey returns null on any parse failure, so the empty check below covers
            // both a missing key and unreadable XML.
            secureKey = parseSecureKey(resp);
            LogUtil.debug("RT.SS", "Aes stop");
            if (!Strings.isNullOrEmpty(secureKey)) {
                // The key server is started before code 13, so it is running by the time streaming
                // is prepared and the player connects.
                startAesKeyServer(secureKey);
                messageHandler.sendEmptyMessage(13);
            } else {
                onError(null);
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            LogUtil.debug("RT.SS", "onError Secure resp : " + error);
            // Back to the play button, so the user can try again.
            playStatus = PlayStatus.IDLE;
            updateViewsForStatus();
        }
    };
    /**
     * Turns the TV's prepare-streaming reply into either the next step (code 11) or a return to
     * IDLE; a transport error instead goes through onPlayerError, which retries.
     */
    ResponseListener<Object> prepareStreamingListener = new ResponseListener<Object>() {
        @Override
        public void onSuccess(Object object) {
            String resp = (String) object;
            LogUtil.debug("RT.SS", "onSuccess ssPrepareStreaming resp : " + resp);

            boolean success = parsePrepareStreamingResult(resp);
            LogUtil.debug("RT.SS", "onSuccess ssPrepareStreaming success : " + success);
            if (success) {
                messageHandler.sendEmptyMessage(11);
            } else {
                playStatus = PlayStatus.IDLE;
                updateViewsForStatus();
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            Log.e("RT.SS", "onError resp : " + error);
            // Because secureKey is still set at this point, the retry from onPlayerError skips the
            // key request and resends code 13.
            playerEventListener.onPlayerError(null);
        }
    };
    /**
     * Keep-alive replies are only logged; a failed keep-alive does not stop the loop or change
     * playStatus.
     */
    ResponseListener<Object> keepAliveListener = new ResponseListener<Object>() {
        @Override
        public void onSuccess(Object object) {
            LogUtil.debug("RT.SS", "onSuccess keep alive!");
        }

        @Override
        public void onError(ServiceCommandError error) {
            Log.e("RT.SS", "onError keep alive! : " + error);
        }
    };
    /**
     * Starts true, so the first press of the screen-on button sends false to the TV.
     */
    private boolean avModeOn = true;
    private boolean overlayShown = false;
    private PlayStatus playStatus = PlayStatus.IDLE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One thread per available processor, named SS-0, SS-1 and so on in creation order.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
            public int threadCount = 0;

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "SS-" + threadCount++);
            }
        });
        ISmartTvProvider remoteProvider = getRemoteProvider();
        ConnectableDevice tv = remoteProvider.getCurrentDevice();

        View view = inflater.inflate(R.layout.fragment_second_screen, container, false);

        // With no current device nothing below runs, so player, playerSurface and the button
        // fields stay null; onDestroyView checks player before using it.
        if (tv != null) {

            // Each button is set up with whether the device reports the matching capability
            // string; the two volume buttons share one capability.
            setupButton(view, R.id.btn_power, tv.hasCapability("PowerControl.Off"), this);
            setupButton(view, R.id.btn_mute, tv.hasCapability("VolumeControl.Mute.Set"), this);
            setupButton(view, R.id.btn_volume_up, tv.hasCapability("VolumeControl.UpDown"), this);
            setupButton(view, R.id.btn_volume_down, tv.hasCapability("VolumeControl.UpDown"), this);

            setRepeatOnLongClick(view, R.id.btn_volume_up);
            setRepeatOnLongClick(view, R.id.btn_volume_down);

            setupButton(view, R.id.btn_channel_up, tv.hasCapability("TVControl.Channel.Up"), this);
            setupButton(view, R.id.btn_channel_down, tv.hasCapability("TVControl.Channel.Down"), this);

            setRepeatOnLongClick(view, R.id.btn_channel_up);
            setRepeatOnLongClick(view, R.id.btn_channel_down);

            playerSurface = (SurfaceView) view.findViewById(R.id.player_surface);

            playerSurface.requestFocus();

            gestureDetector = new GestureDetector(getContext(), new GestureTap());

            overlayView = (ViewGroup) view.findViewById(R.id.video_overlay);
            playButton = (ImageButton) view.findViewById(R.id.btn_play);
            pauseButton = (ImageButton) view.findViewById(R.id.btn_pause);
            screenOnButton = (ImageButton) view.findViewById(R.id.btn_screen_on);
            captureButton = (ImageButton) view.findViewById(R.id.btn_capture);
            loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.progress);

            // The capture button is hidden, so its click branch is not reachable from this layout.
            captureButton.setVisibility(View.GONE);

            playButton.setOnClickListener(this);
            pauseButton.setOnClickListener(this);
            screenOnButton.setOnClickListener(this);
            captureButton.setOnClickListener(this);
            // Touches on the video go to the GestureDetector, and the overlay itself takes clicks
            // so tapping it can hide it again.
            playerSurface.setOnTouchListener(this);
            overlayView.setOnClickListener(this);

            // Starts in IDLE so only the play button shows until the user starts playback.
            playStatus = PlayStatus.IDLE;
            updateViewsForStatus();

            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
            TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector =
                    new DefaultTrackSelector(messageHandler, videoTrackSelectionFactory);

            LoadControl loadControl = new DefaultLoadControl();

            player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector, loadControl);

            player.setVideoListener(videoListener);
            player.addListener(playerEventListener);

            // The player renders into playerSurface; startStreaming only has to prepare a media
            // source later.
            player.setVideoSurfaceView(playerSurface);
        }
        return view;
    }

// 버튼 반복클릭용
    private void setRepeatOnLongClick( View view, int id) {
        // While the button stays pressed after a long press, the runnable reposts itself every 200
        // ms and clicks once per run, so holding for one more second after the long press fires
        // gives about five extra clicks.
        final ImageButton button = (ImageButton) view.findViewById(id);
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if(button.isPressed()) {
                            button.postDelayed(this, 200);
                            button.performClick();
                        }
                        else {
                            // Once released the loop ends, and the redraw clears the pressed look.
                            button.postInvalidate();
                            button.invalidate();
                        }
                    }
                };
                button.post(r);
                // Returning true consumes the long click so it is not also handled as a normal
                // click.
                return true;
            }
        });
    }

    /**
     * Stops only the player; the keep-alive loop, key server and secureKey stay as they are, so
     * pressing play again resumes at code 13.
     */
    private void stopPlayback() {
        player.stop();
    }

    private void startStreaming() {
        // Does nothing if the service is gone; otherwise the player work is moved to the UI
        // thread.
        final NetcastTVService service = getService();
        if (service != null) {
            final ServiceDescription serviceDescription = service.getServiceDescription();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The playlist is served by the TV on port 8060 at its own IP address taken
                    // from the service description.
                    Uri manifestUri = Uri.parse("http://" + serviceDescription.getIpAddress() + ":8060/index.m3u8");

                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "Android"), bandwidthMeter);

                    MediaSource videoSource = new HlsMediaSource(manifestUri, dataSourceFactory, null, null);
                    // Stopping first discards any source left from an earlier attempt, so a retry
                    // always prepares a fresh HLS source.
                    player.stop();
                    player.prepare(videoSource);
                    player.setPlayWhenReady(true);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LogUtil.debug("RT.SS", "onDestroyView");

        // The key server is stopped first; this also clears secureKey.
        stopAesKeyServer();

        if (player != null) {
            player.stop();
            player.release();

            // shutdownNow interrupts the running workers; the keep-alive loop leaves on the
            // interrupted sleep, and CheckIndexCallable skips its error report once interrupted.
            executor.shutdownNow();
        }

        // Cancelling with interruption also covers futures that are still running, so neither loop
        // can post messages into a destroyed view.
        if (keepAliveFuture != null && !keepAliveFuture.isDone()) {
            boolean cancel = keepAliveFuture.cancel(true);

            LogUtil.debug("RT.SS", "KeepAliveThread canceld: " + cancel);
        }

        if (checkIndexFuture != null && !checkIndexFuture.isDone()) {
            boolean cancel = checkIndexFuture.cancel(true);

            LogUtil.debug("RT.SS", "CheckIndexThread canceld: " + cancel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.debug("RT.SS", "onDestroy");
    }

    @Override
    public String getServiceName() {
        return "Netcast TV";
    }

    @Override
    protected void handleCapability(Capability.Capa capa) {

    }

    @Override
    protected boolean isCapaSupported(Capability.Capa capa) {
        return false;
    }

    /**
     * Wraps the reply string as UTF-8 bytes and runs it through NetcastSecureKeyParser; any
     * configuration, SAX or IO error is printed and yields null.
     */
    private String parseSecureKey(String data) {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

        try {
            InputStream stream = new ByteArrayInputStream(data.getBytes("UTF-8"));
            SAXParser saxParser = saxParserFactory.newSAXParser();
            NetcastSecureKeyParser handler = new NetcastSecureKeyParser();
            saxParser.parse(stream, handler);

            return handler.getKey();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private boolean startAesKeyServer(String key) {
        WifiManager wifiMgr = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(wifiInfo.getIpAddress());

        try {
            InetAddress inetAddress = InetAddress.getByAddress(null, byteBuffer.array());
            inetAddress.getHostAddress();
            // The server is built with the key under the lock and listens as localhost on port
            // 8060.
            synchronized (secureKeyLock) {
                aesKeyServer = new AesKeyServer("localhost", 8060, key);
                aesKeyServer.start();

                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Stops the key server and clears secureKey, so the next startPlayback requests a new key with
     * code 10.
     */
    private void stopAesKeyServer() {
        synchronized (secureKeyLock) {
            if (aesKeyServer != null) {
                try {
                    // Stopping is in the finally block, so the server is stopped and the key
                    // cleared even if closing its connections throws.
                    aesKeyServer.closeAllConnections();
                } finally {
                    aesKeyServer.stop();
                    secureKey = null;
                }
            }
        }
    }

    /**
     * Cancels a poll that is still running before submitting a new one, so only one
     * CheckIndexCallable polls at a time; after shutdown nothing is submitted.
     */
    private void startCheckIndex() {
        if (checkIndexFuture != null && !checkIndexFuture.isDone()) {
            checkIndexFuture.cancel(true);
        }

        if (!executor.isShutdown()) {
            checkIndexFuture = executor.submit(new CheckIndexCallable());
        }
    }

    private void startKeepAlive() {

        // The flag is set before the liveness check, so an existing loop paused by an error starts
        // sending again without a new task.
        keepAliveRunning.set(true);

        if (keepAliveFuture == null || keepAliveFuture.isCancelled() || keepAliveFuture.isDone()) {
            if (!executor.isShutdown()) {
                keepAliveFuture = executor.submit(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // The service is read once; if it is null the task ends at once and a
                        // later READY state can submit a new one.
                        NetcastTVService service = getService();
                        if (service != null) {
                            // Sends a keep-alive every 2000 ms while the flag is true and only
                            // leaves when the sleep throws, i.e. when the task is interrupted by
                            // cancel or shutdownNow.
                            for (; ; ) {
                                if (keepAliveRunning.get()) {
                                    service.keepAlive(keepAliveListener);
                                }

                                try {
                                    Thread.sleep(2000);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                        return null;
                    }
                });
            }
        }
    }

    /**
     * Same SAX pattern as parseSecureKey but with NetcastPrepareStreamingParser, whose result is a
     * boolean; any failure gives false, and the stream is closed in every case.
     */
    private boolean parsePrepareStreamingResult(String data) {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        InputStream stream = null;

        try {
            stream = new ByteArrayInputStream(data.getBytes("UTF-8"));
            SAXParser saxParser = saxParserFactory.newSAXParser();
            NetcastPrepareStreamingParser handler = new NetcastPrepareStreamingParser();
            saxParser.parse(stream, handler);

            return handler.getKey();

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true claims the whole touch sequence so the detector sees every event it needs
        // to recognise taps.
        gestureDetector.onTouchEvent(event);

        return true;
    }

    @Override

    public void onClick(View v) {
        // Clicks are ignored when no provider or current device is available.
        ISmartTvProvider remoteProvider = getRemoteProvider();
        if (remoteProvider == null) {
            return;
        }
        final ConnectableDevice tv = remoteProvider.getCurrentDevice();

        if (tv == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_mute:
                this.toggleMute(tv.getCapability(VolumeControl.class));
                break;

            case R.id.btn_volume_up:
                this.volumeUp();
                break;

            case R.id.btn_volume_down:
                this.volumeDown();
                break;

            case R.id.btn_channel_up:
                this.sendChannelChange(tv.getCapability(TVControl.class), true);
                break;

            case R.id.btn_channel_down:
                this.sendChannelChange(tv.getCapability(TVControl.class), false);
                break;

            case R.id.btn_power:
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Easy-off defaults to true, so power goes off at once unless the preference is
                // turned off, in which case a confirmation dialog is shown first.
                boolean easyOff = sharedPreferences.getBoolean("prefkey_easyoff", true);

                if (easyOff) {
                    this.powerOff(tv.getCapability(PowerControl.class));

                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_title_poweroff)
                            .setMessage(R.string.alert_poweroff_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    powerOff(tv.getCapability(PowerControl.class));
                                }
                            })
                            .show();
                }
                break;

            case R.id.btn_play:
                this.startPlayback();
                break;

            case R.id.btn_screen_on:
                this.toggleAvMode();
                break;

            case R.id.btn_pause:
                // Pause returns to IDLE, which shows the play button again; the key is kept, so
                // the next play skips straight to code 13.
                this.stopPlayback();
                playStatus = PlayStatus.IDLE;
                updateViewsForStatus();
                break;

            case R.id.video_overlay:
                this.toggleOverlay();
                break;

            case R.id.btn_capture:
                this.captureScreen();
                break;
        }
    }

    private void captureScreen() {
        ImageLoader.getInstance();
        new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

                LogUtil.debug("RT.SS", "onLoadingStarted : " + imageUri);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                LogUtil.debug("RT.SS", "onLoadingStarted : " + imageUri + ", " + failReason);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                LogUtil.debug("RT.SS", "onLoadingComplete : " + imageUri + ", " + loadedImage);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");

                NetcastTVService service = getService();
                String serviceName = service.getServiceName();
                if (Strings.isNullOrEmpty(serviceName)) {
                    serviceName = "TV";
                }

                serviceName = serviceName.replace(" ", "");

                File image = getContext().getExternalFilesDir("image");
                File fileCacheItem = new File(image, String.format("%s_%s.jpg", serviceName, sdf.format(new Date())));
                OutputStream out = null;

                try {
                    fileCacheItem.createNewFile();
                    out = new FileOutputStream(fileCacheItem);

                    LogUtil.debug("RT.SS", "fileCacheItem : " + fileCacheItem.getAbsolutePath());
                    loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                CapturePhotoUtils.insertImage(getContext().getContentResolver(), loadedImage,
                        String.format("%s_%s", serviceName, sdf.format(new Date())),
                        "Screen capture from Smart Remote");
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

                LogUtil.debug("RT.SS", "onLoadingCancelled : " + imageUri);
            }
        };
    }

    /**
     * Entry point for the play button and for every retry from onPlayerError; shows the spinner,
     * then starts the chain at code 10 without a key or at code 13 with one.
     */
    private void startPlayback() {
        playStatus = PlayStatus.WAITING;
        updateViewsForStatus();

        if (Strings.isNullOrEmpty(secureKey)) {
            messageHandler.sendEmptyMessage(10);

        } else {
            messageHandler.sendEmptyMessage(13);
        }
    }

    private void toggleAvMode() {
        // The local flag is flipped before sending, so it records the state most recently
        // requested, not a state read back from the TV.
        this.avModeOn = !this.avModeOn;
        NetcastTVService service = this.getService();

        service.toggleAvMode(this.avModeOn);
    }

    private void toggleOverlay() {
        // The overlay is only toggled while playing; in IDLE and WAITING updateViewsForStatus
        // keeps it hidden.
        if (playStatus == PlayStatus.PLAYING) {
            overlayShown = !overlayShown;

            // Dropping any pending hide first means a hide scheduled for an earlier showing cannot
            // close this one early.
            messageHandler.removeMessages(16);
            if (overlayShown) {
                overlayView.setVisibility(View.VISIBLE);
                // Shown overlays hide themselves 3000 ms later through code 16.
                messageHandler.sendEmptyMessageDelayed(16, 3000);

            } else {
                overlayView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Maps playStatus to views: IDLE shows the play button, WAITING shows the spinner, PLAYING
     * hides both; the surface stays black until PLAYING, when it turns transparent so the video
     * shows through.
     */
    private void updateViewsForStatus() {
        switch (playStatus) {
            case IDLE:
                playButton.setVisibility(View.VISIBLE);
                overlayView.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.INVISIBLE);
                playerSurface.setBackgroundColor(Color.BLACK);
                break;

            case WAITING:
                loadingIndicator.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                overlayView.setVisibility(View.INVISIBLE);
                playerSurface.setBackgroundColor(Color.BLACK);
                break;

            case PLAYING:
                loadingIndicator.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                playerSurface.setBackgroundColor(Color.TRANSPARENT);
                // In PLAYING the overlay is not set directly; toggleOverlay flips it and, when it
                // becomes shown, schedules its hide.
                toggleOverlay();
                break;
        }
    }

    /**
     * Channel changes are sent with no listener, so their results are not checked.
     */
    private void sendChannelChange(TVControl channelControl, boolean isUp) {
        if (isUp) {
            channelControl.channelUp(null);
        } else {
            channelControl.channelDown(null);
        }
    }

    private void toggleMute(final VolumeControl volumeControl) {

        // Reads the current mute state and sets the opposite; if the read fails nothing is sent.
        volumeControl.getMute(new VolumeControl.MuteListener() {
            @Override
            public void onSuccess(Object object) {
                handleMuteState((Boolean) object);
            }

            @Override
            public void onError(ServiceCommandError error) {

            }

            public void handleMuteState(final Boolean isMuted) {
                volumeControl.setMute(!isMuted, null);
            }
        });
    }

    /**
     * Looks up VolumeControl from the current device on each click; onClick has already checked
     * that provider and device are present.
     */
    void volumeUp() {
        ISmartTvProvider remoteProvider = getRemoteProvider();
        ConnectableDevice currentDevice = remoteProvider.getCurrentDevice();
        VolumeControl volume = currentDevice.getCapability(VolumeControl.class);
        volume.volumeUp(null);
    }
    void volumeDown() {
        ISmartTvProvider remoteProvider = getRemoteProvider();
        ConnectableDevice currentDevice = remoteProvider.getCurrentDevice();
        VolumeControl volume = currentDevice.getCapability(VolumeControl.class);
        volume.volumeDown(null);
    }

    private void powerOff(final PowerControl powerControl) {
        powerControl.powerOff(new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                powerControl.powerOff(null);
                powerControl.powerOff(null);
                final FragmentActivity activity = getActivity();
                // After the power-off call succeeds, the hosting activity is told only when it
                // implements IActivityInterface.
                if (activity instanceof IActivityInterface) {
                    ((IActivityInterface) activity).onTvPoweredOff();
                }
            }

            @Override
            public void onError(ServiceCommandError error) {

            }
        });
    }

    /**
     * Screen states: IDLE waits for the play button, WAITING covers the key, prepare and index
     * steps, PLAYING means the player is ready or has drawn a frame.
     */
    enum PlayStatus {
        IDLE, WAITING, PLAYING
    }

    /**
     * Single-tap confirmation only fires once a tap is known not to start a double tap, so a
     * double tap, which is consumed here, does not toggle the overlay twice.
     */
    class GestureTap extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            toggleOverlay();
            return true;
        }
    }

    /**
     * Polls the TV for its index playlist on an executor thread and blocks each round on a
     * two-party barrier that the success callback also joins; success posts code 12, while running
     * out of retries pauses keep-alive and posts onPlayerError, which restarts the chain.
     */
    class CheckIndexCallable implements Callable<Object> {
        AtomicBoolean loaded = new AtomicBoolean(false);
        /**
         * With 23 rounds of at most 700 ms each, the worker waits about 16.1 s in total before
         * reporting failure.
         */
        private int retryCount = 23;
        /**
         * The two parties are the polling thread and the thread that delivers the success
         * callback.
         */
        CyclicBarrier responseBarrier = new CyclicBarrier(2);
        ResponseListener<Object> indexListener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                // The check is made on the thread running the callback, and late replies are
                // dropped once that thread is interrupted.
                if (!isThreadInterrupted()) {
                    String resp = (String) object;
                    LogUtil.debug("RT.SS", "ssCheckIndexM3u8 onSuccess resp : " + resp);

                    // loaded is set before the barrier is joined, so the poller sees it once the
                    // barrier trips.
                    loaded.set(true);
                    messageHandler.sendEmptyMessage(12);

                    try {
                        responseBarrier.await();
                    } catch (InterruptedException | BrokenBarrierException e) {
                    }

                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                // Errors only log; the poller's 700 ms wait then times out and the next round
                // sends a new request.
                if (!isThreadInterrupted()) {
                    LogUtil.debug("RT.SS", "ssCheckIndexM3u8 onError resp : " + error);
                }
            }
        };

        private boolean isThreadInterrupted() {
            return !Thread.currentThread().isAlive() || Thread.currentThread().isInterrupted();
        }

        @Override
        public Object call() throws Exception {
            NetcastTVService service = getService();

            while (!loaded.get() && !isThreadInterrupted() && retryCount > 0) {
                LogUtil.debug("RT.SS", "Barrier reset : " + retryCount);
                // A timed-out await leaves the barrier broken, so it is reset before each request;
                // a late callback still waiting from the previous round gets
                // BrokenBarrierException instead of pairing with this round.
                responseBarrier.reset();
                service.ssCheckIndexM3u8(indexListener);

                try {
                    LogUtil.debug("RT.SS", "Wait resp...");
                    // The last party to arrive gets index 0: if the callback came first, the
                    // poller gets 0 and breaks here; if the poller came first it gets 1, falls
                    // through, and the loop condition then sees loaded and stops.
                    int await = responseBarrier.await(700, TimeUnit.MILLISECONDS);

                    if (await == 0 && loaded.get()) {
                        break;
                    }

                    LogUtil.debug("RT.SS", "Wait timeout...");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Cancelled: keep the flag, so the loop ends and no error is reported.
                    Thread.currentThread().interrupt();
                } catch (BrokenBarrierException e) {
                    // A broken barrier, e.g. from a reset or the callback being interrupted, just
                    // counts as one used round.
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    Log.w("RT.SS","Barrier Timeout!!");
                }

                // Every pass uses one retry, whether it timed out, broke or was interrupted.
                retryCount--;
            }

            // Failure is reported only when no reply arrived and the worker was not cancelled; it
            // is posted so onPlayerError runs on the handler's thread rather than on this worker.
            if (!loaded.get() && !isThreadInterrupted()) {
                keepAliveRunning.set(false);
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playerEventListener.onPlayerError(null);
                    }
                });
            }
            return null;
        }
    }
}
