// Stand-in for the Connect SDK's DeviceService: one service of a TV found by a scan ("webOS TV", "Netcast TV",
// "DLNA"). It names its capabilities, connects (pairing the way its TV asks), and carries out the capability calls
// of its subclasses on the TV model: each changes the TV, which prints what it now shows, and listeners get the
// answer on the main thread.
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class DeviceService {
    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE, MIXED
    }

    /** Told of connection changes; ConnectableDevice listens to its services. Called on the main thread. */
    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onConnectionFailure(DeviceService service, ServiceCommandError error);

        void onPairingRequired(DeviceService service, PairingType pairingType);

        void onDisconnect(DeviceService service);
    }

    /** App id of the TV's media viewer, the running app while beamed media is shown. */
    private static final String MEDIA = "media";

    /**
     * Every capability call in this stub changes this TV model and prints what it now shows to the
     * console. The Connect SDK's services instead send the command to the real TV over the
     * network.
     */
    final TV tv;
    private final ServiceDescription serviceDescription;
    private final String serviceName;
    private final List<String> capabilities;
    private PairingType pairingType;
    private DeviceServiceListener listener;
    private boolean connected;
    private boolean awaitingPairingKey;

    DeviceService(ServiceDescription serviceDescription, String serviceName, PairingType pairingType,
                  String capabilities) {
        this.serviceDescription = serviceDescription;
        this.serviceName = serviceName;
        this.pairingType = pairingType;
        this.capabilities = Arrays.asList(capabilities.split(" "));
        tv = TV.of(serviceDescription);
    }

    public String getServiceName() {
        return serviceName;
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setListener(DeviceServiceListener listener) {
        this.listener = listener;
    }

    /** A service that pairs takes the given way of pairing; one that needs none (DLNA) keeps none. */
    public void setPairingType(PairingType pairingType) {
        // This stub ignores the call once the type is NONE, so a service set to NONE, and DLNA
        // from the start, can never be made to pair again. The Connect SDK's DeviceService stores
        // whatever type it is given.
        if (this.pairingType != PairingType.NONE) {
            this.pairingType = pairingType;
        }
    }

    // region Connection
    public void connect() {
        if (!tv.on) {
            connectionFailed(new ServiceCommandError(503, "TV " + tv.name + " is off"));
        } else if (pairingType == PairingType.NONE || tv.paired) {
            connected();
        } else if (pairingType == PairingType.FIRST_SCREEN) {
            tv.show("pairing prompt");
            pairingRequired();
            // The TV's prompt is accepted on the TV about a second later.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    tv.paired = true;
                    tv.show("pairing accepted");
                    connected();
                }
            }).start();
        } else {
            awaitingPairingKey = true;
            tv.show("pairing key " + tv.pairingKey);
            pairingRequired();
        }
    }

    public void sendPairingKey(String pairingKey) {
        if (awaitingPairingKey) {
            awaitingPairingKey = false;
            if (tv.pairingKey.equals(pairingKey)) {
                tv.paired = true;
                tv.show("paired");
                connected();
            } else {
                tv.show("wrong pairing key " + pairingKey);
                connectionFailed(new ServiceCommandError(401, "Wrong pairing key"));
            }
        }
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onDisconnect(DeviceService.this);
                }
            });
        }
    }

    private void connected() {
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionSuccess(DeviceService.this);
            }
        });
    }

    private void connectionFailed(final ServiceCommandError error) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionFailure(DeviceService.this, error);
            }
        });
    }

    private void pairingRequired() {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPairingRequired(DeviceService.this, pairingType);
            }
        });
    }
    // endregion

    // region KeyControl
    public void up(ResponseListener<Object> listener) {
        key("UP", listener);
    }

    public void down(ResponseListener<Object> listener) {
        key("DOWN", listener);
    }

    public void left(ResponseListener<Object> listener) {
        key("LEFT", listener);
    }

    public void right(ResponseListener<Object> listener) {
        key("RIGHT", listener);
    }

    public void ok(ResponseListener<Object> listener) {
        key("OK", listener);
    }

    public void back(ResponseListener<Object> listener) {
        key("BACK", listener);
    }

    public void home(ResponseListener<Object> listener) {
        key("HOME", listener);
    }

    public void sendKeyCode(KeyControl.KeyCode keyCode, ResponseListener<Object> listener) {
        key(keyCode.name().replace("NUM_", ""), listener);
    }

    void key(String name, ResponseListener<Object> listener) {
        if (isOn(listener)) {
            done(listener, "key " + name);
        }
    }
    // endregion

    // region VolumeControl
    public void volumeUp(ResponseListener<Object> listener) {
        setVolume(tv.volume + 1, listener);
    }

    public void volumeDown(ResponseListener<Object> listener) {
        setVolume(tv.volume - 1, listener);
    }

    private void setVolume(int volume, ResponseListener<Object> listener) {
        if (isOn(listener)) {
            tv.volume = Math.max(0, Math.min(100, volume));
            tv.mute = false;
            done(listener, "volume " + tv.volume);
        }
    }

    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        if (isOn(listener)) {
            tv.mute = isMute;
            done(listener, isMute ? "mute on" : "mute off");
        }
    }

    public void getMute(VolumeControl.MuteListener listener) {
        if (isOn(listener)) {
            reply(listener, tv.mute);
        }
    }
    // endregion

    // region TVControl
    public void channelUp(ResponseListener<Object> listener) {
        setChannel(tv.channel + 1, listener);
    }

    public void channelDown(ResponseListener<Object> listener) {
        setChannel(tv.channel - 1, listener);
    }

    private void setChannel(int channel, ResponseListener<Object> listener) {
        if (isOn(listener)) {
            JSONArray channels = tv.list("channels");
            tv.channel = Math.floorMod(channel, channels.length());
            done(listener, "channel " + channels.optString(tv.channel));
        }
    }

    public void get3DEnabled(TVControl.State3DModeListener listener) {
        if (has3D(listener)) {
            reply(listener, tv.threeD);
        }
    }

    public void set3DEnabled(boolean enabled, ResponseListener<Object> listener) {
        if (has3D(listener)) {
            tv.threeD = enabled;
            done(listener, enabled ? "3D on" : "3D off");
        }
    }

    private boolean has3D(ResponseListener<?> listener) {
        if (!isOn(listener)) {
            return false;
        }
        if (!tv.info.optBoolean("3d")) {
            fail(listener, new ServiceCommandError(501, "TV " + tv.name + " has no 3D"));
            return false;
        }
        return true;
    }
    // endregion

    // region PowerControl
    public void powerOff(ResponseListener<Object> listener) {
        if (isOn(listener)) {
            tv.on = false;
            done(listener, "off");
            post(new Runnable() {
                @Override
                public void run() {
                    DeviceService.this.listener.onDisconnect(DeviceService.this);
                }
            });
        }
    }
    // endregion

    // region MediaControl
    public void play(ResponseListener<Object> listener) {
        setMediaState("playing", listener);
    }

    public void pause(ResponseListener<Object> listener) {
        setMediaState("paused", listener);
    }

    public void stop(ResponseListener<Object> listener) {
        setMediaState("stopped", listener);
    }

    public void rewind(ResponseListener<Object> listener) {
        setMediaState("rewinding", listener);
    }

    public void fastForward(ResponseListener<Object> listener) {
        setMediaState("fast-forwarding", listener);
    }

    private void setMediaState(String state, ResponseListener<Object> listener) {
        if (isOn(listener)) {
            tv.mediaState = state;
            done(listener, "media " + state + (tv.media != null ? " " + tv.media : ""));
        }
    }
    // endregion

    // region MediaPlayer
    /** The TV fetches the URL over HTTP itself and shows what it got. */
    public void displayImage(MediaInfo mediaInfo, MediaPlayer.LaunchListener listener) {
        launchMedia(mediaInfo, "showing", listener);
    }

    /** As displayImage, the TV fetching the video and playing it. */
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, MediaPlayer.LaunchListener listener) {
        launchMedia(mediaInfo, "playing", listener);
    }

    private void launchMedia(final MediaInfo mediaInfo, final String state, final MediaPlayer.LaunchListener listener) {
        if (isOn(listener)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = mediaInfo.getUrl();
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        InputStream in = connection.getInputStream();
                        byte[] buffer = new byte[8192];
                        long size = 0;
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            size += n;
                        }
                        in.close();
                        tv.runningApp = MEDIA;
                        tv.media = url;
                        tv.mediaState = state;
                        tv.show(state + " " + url + " (" + size + " bytes, " + connection.getContentType() + ")");
                        textInputChanged();
                        reply(listener, new MediaPlayer.MediaLaunchObject(session(MEDIA), (MediaControl) DeviceService.this));
                    } catch (IOException e) {
                        fail(listener, new ServiceCommandError(500, "TV " + tv.name + " cannot fetch " + url + ": " + e));
                    }
                }
            }).start();
        }
    }
    // endregion

    // region Launcher
    public void getAppList(Launcher.AppListListener listener) {
        if (isOn(listener)) {
            List<AppInfo> apps = new ArrayList<>();
            JSONArray list = tv.list("apps");
            for (int i = 0; i < list.length(); i++) {
                apps.add(appInfo(list.optJSONObject(i)));
            }
            reply(listener, apps);
        }
    }

    public void launchAppWithInfo(AppInfo appInfo, Object params, Launcher.AppLaunchListener listener) {
        if (!isOn(listener)) {
            return;
        }
        JSONObject app = tv.app(appInfo.getId());
        if (app == null || !app.optBoolean("installed", true)) {
            fail(listener, new ServiceCommandError(404, "TV " + tv.name + " has no app " + appInfo.getId()));
            return;
        }
        tv.runningApp = appInfo.getId();
        tv.media = null;
        tv.show("app " + app.optString("title") + (params != null ? " " + params : ""));
        for (Launcher.AppInfoListener appListener : tv.appListeners) {
            reply(appListener, appInfo(app));
        }
        textInputChanged();
        reply(listener, session(appInfo.getId()));
    }

    public ServiceSubscription<Launcher.AppInfoListener> subscribeRunningApp(final Launcher.AppInfoListener listener) {
        tv.appListeners.add(listener);
        return new ServiceSubscription<Launcher.AppInfoListener>() {
            @Override
            public void unsubscribe() {
                tv.appListeners.remove(listener);
            }
        };
    }

    public void closeLaunchSession(LaunchSession launchSession, ResponseListener<Object> listener) {
        if (isOn(listener)) {
            if (launchSession.getAppId().equals(tv.runningApp)) {
                String closed = MEDIA.equals(tv.runningApp) ? "media " + tv.media : tv.app(tv.runningApp).optString("title");
                tv.runningApp = null;
                tv.media = null;
                tv.show("closed " + closed);
                textInputChanged();
            }
            reply(listener, null);
        }
    }

    private static AppInfo appInfo(JSONObject app) {
        AppInfo appInfo = new AppInfo();
        appInfo.setId(app.optString("id"));
        appInfo.setName(app.optString("title"));
        appInfo.setRawData(app);
        return appInfo;
    }

    LaunchSession session(String appId) {
        LaunchSession launchSession = LaunchSession.launchSessionForAppId(appId);
        launchSession.setService(this);
        return launchSession;
    }
    // endregion

    // region ExternalInputControl
    /** Each press of the picker moves the TV to its next input. */
    public void launchInputPicker(Launcher.AppLaunchListener listener) {
        if (isOn(listener)) {
            JSONArray inputs = tv.list("inputs");
            tv.input = (tv.input + 1) % inputs.length();
            tv.show("input " + inputs.optString(tv.input));
            reply(listener, null);
        }
    }
    // endregion

    // region MouseControl
    public void connectMouse() {
        if (tv.on) {
            tv.show("pointer at " + tv.pointerX + "," + tv.pointerY);
        }
    }

    public void click() {
        if (tv.on) {
            tv.show("click at " + tv.pointerX + "," + tv.pointerY);
        }
    }

    public void move(double dx, double dy) {
        if (tv.on) {
            tv.pointerX = Math.max(0, Math.min(1919, tv.pointerX + (int) Math.round(dx)));
            tv.pointerY = Math.max(0, Math.min(1079, tv.pointerY + (int) Math.round(dy)));
            tv.show("pointer at " + tv.pointerX + "," + tv.pointerY);
        }
    }

    public void scroll(double dx, double dy) {
        if (tv.on) {
            tv.scroll += (int) Math.round(dy);
            tv.show("scrolled to " + tv.scroll);
        }
    }
    // endregion

    // region TextInputControl
    public ServiceSubscription<TextInputControl.TextInputStatusListener> subscribeTextInputStatus(
            final TextInputControl.TextInputStatusListener listener) {
        tv.textListeners.add(listener);
        reply(listener, textInputStatus(false));
        return new ServiceSubscription<TextInputControl.TextInputStatusListener>() {
            @Override
            public void unsubscribe() {
                tv.textListeners.remove(listener);
            }
        };
    }

    public void sendText(String input) {
        if (tv.on && !input.isEmpty()) {
            tv.text.append(input);
            tv.show("text field \"" + tv.text + "\"");
        }
    }

    public void sendDelete() {
        if (tv.on && tv.text.length() > 0) {
            tv.text.setLength(tv.text.length() - 1);
            tv.show("text field \"" + tv.text + "\"");
        }
    }

    public void sendEnter() {
        if (tv.on) {
            tv.show("text field \"" + tv.text + "\" entered");
            tv.text.setLength(0);
        }
    }

    private TextInputStatusInfo textInputStatus(boolean focusChanged) {
        TextInputStatusInfo status = new TextInputStatusInfo();
        status.setFocused(!tv.textInput.isEmpty());
        if (!tv.textInput.isEmpty()) {
            status.setTextInputType(TextInputStatusInfo.TextInputType.valueOf(tv.textInput.toUpperCase(Locale.US)));
        }
        status.setFocusChanged(focusChanged);
        return status;
    }

    /** A running app with a "textInput" kind in the TVs file has a focused text field of that kind. */
    private void textInputChanged() {
        JSONObject app = tv.runningApp == null ? null : tv.app(tv.runningApp);
        String textInput = app == null ? "" : app.optString("textInput");
        if (!textInput.equals(tv.textInput)) {
            tv.textInput = textInput;
            tv.text.setLength(0);
            for (TextInputControl.TextInputStatusListener textListener : tv.textListeners) {
                reply(textListener, textInputStatus(true));
            }
        }
    }
    // endregion

    // region Answers
    /** False, with the listener told, when the TV is off. */
    boolean isOn(ResponseListener<?> listener) {
        if (!tv.on) {
            fail(listener, new ServiceCommandError(503, "TV " + tv.name + " is off"));
        }
        return tv.on;
    }

    void done(ResponseListener<Object> listener, String shows) {
        tv.show(shows);
        reply(listener, null);
    }

    static <T> void reply(final ResponseListener<T> listener, final T value) {
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(value);
                }
            });
        }
    }

    static void fail(final ResponseListener<?> listener, final ServiceCommandError error) {
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
    // endregion
}
