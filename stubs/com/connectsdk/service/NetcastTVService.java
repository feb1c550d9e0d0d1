// Stand-in for the Connect SDK's NetcastTVService: the "Netcast TV" service. It pairs by the key the TV shows, sends
// keys as Netcast key codes, and has the second-screen calls: the TV answers its secured key and the prepared stream
// as XML, serves the stream index once prepared, and takes keep-alives and the AV mode.
package com.connectsdk.service;

import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

public class NetcastTVService extends DeviceService implements Launcher, MediaPlayer, MediaControl, VolumeControl,
        TVControl, ExternalInputControl, MouseControl, TextInputControl, PowerControl, KeyControl {
    public static final String ID = "Netcast TV";

    /** The TV's key codes and the names it shows for them. */
    private static final String[] KEYS = ("2 0,3 1,4 2,5 3,6 4,7 5,8 6,9 7,10 8,11 9,12 UP,13 DOWN,14 LEFT,15 RIGHT,"
            + "20 OK,21 HOME,22 MENU,23 BACK,29 BLUE,30 GREEN,31 RED,32 YELLOW,36 FAST_FORWARD,37 REWIND,40 RECORD,"
            + "43 LIVE_TV,45 INFO,46 RATIO,48 PIP,52 MARK,402 DASH,404 FAVORITE,409 ENERGY_SAVING,410 AV_MODE,"
            + "412 EXIT,414 PIP_CHANNEL_UP,415 PIP_CHANNEL_DOWN,417 MY_APPS").split(",");

    private static final String OK_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><ROAPError>200"
            + "</ROAPError><ROAPErrorDetail>OK</ROAPErrorDetail>";

    public NetcastTVService(ServiceDescription serviceDescription) {
        super(serviceDescription, ID, PairingType.PIN_CODE, "Launcher.App Launcher.App.Params Launcher.App.Close"
                + " Launcher.App.List MediaPlayer.Display.Image MediaControl.Play MediaControl.Pause MediaControl.Stop"
                + " MediaControl.Rewind MediaControl.FastForward VolumeControl.UpDown VolumeControl.Mute.Get"
                + " VolumeControl.Mute.Set TVControl.Channel.Up TVControl.Channel.Down TVControl.3D.Get"
                + " TVControl.3D.Set ExternalInputControl.Picker.Launch MouseControl.Connect MouseControl.Click"
                + " MouseControl.Move MouseControl.Scroll TextInputControl.Send TextInputControl.Enter"
                + " TextInputControl.Delete TextInputControl.Subscribe PowerControl.Off KeyControl.Up KeyControl.Down"
                + " KeyControl.Left KeyControl.Right KeyControl.OK KeyControl.Back KeyControl.Home KeyControl.KeyCode");
    }

    public Launcher getLauncher() {
        return this;
    }

    public void sendKeyCodeCustom(int keyCode, ResponseListener<Object> listener) {
        String name = "?";
        for (String key : KEYS) {
            if (key.startsWith(keyCode + " ")) {
                name = key.substring(key.indexOf(' ') + 1);
            }
        }
        if (isOn(listener)) {
            done(listener, "key " + name + " (code " + keyCode + ")");
        }
    }

    @Override
    void key(String name, ResponseListener<Object> listener) {
        for (String key : KEYS) {
            if (key.endsWith(" " + name)) {
                sendKeyCodeCustom(Integer.parseInt(key.substring(0, key.indexOf(' '))), listener);
                return;
            }
        }
    }

    // region Second screen
    /** The TV has the stream index about a second after streaming is prepared. */
    private long indexReadyAt;

    public void ssGetSecuredKey(ResponseListener<Object> listener) {
        if (isOn(listener)) {
            tv.show("second screen key sent");
            reply(listener, OK_XML + "<securedKey>" + tv.securedKey + "</securedKey></envelope>");
        }
    }

    public void ssPrepareStreaming(ResponseListener<Object> listener) {
        if (isOn(listener)) {
            indexReadyAt = System.currentTimeMillis() + 1000;
            tv.streamPrepared = true;
            tv.streaming = false;
            tv.keptAlive = false;
            tv.show("second screen stream prepared");
            reply(listener, OK_XML + "</envelope>");
        }
    }

    /**
     * Answers the stream index once streaming is prepared. The answer comes on the TV's own thread, not the main
     * thread: the caller asks from a worker thread and its listener then waits for that worker on a barrier, which
     * would hold up the main thread.
     */
    public void ssCheckIndexM3u8(final ResponseListener<Object> listener) {
        if (!isOn(listener)) {
            return;
        }
        if (!tv.streamPrepared) {
            fail(listener, new ServiceCommandError(404, "TV " + tv.name + " has no stream prepared"));
            return;
        }
        if (System.currentTimeMillis() < indexReadyAt) {
            fail(listener, new ServiceCommandError(404, "TV " + tv.name + " has no stream index yet"));
            return;
        }
        if (!tv.streaming) {
            tv.streaming = true;
            tv.show("second screen streaming at http://" + tv.ip + ":8060/index.m3u8");
        }
        final String index = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"http://localhost:8060/aes.key\"\n"
                + "#EXTINF:2.0,\nhttp://" + tv.ip + ":8060/0.ts\n";
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(index);
            }
        }).start();
    }

    public void keepAlive(ResponseListener<Object> listener) {
        if (isOn(listener)) {
            if (!tv.keptAlive) {
                tv.keptAlive = true;
                tv.show("second screen kept alive");
            }
            reply(listener, null);
        }
    }

    public void toggleAvMode(boolean avModeOn) {
        if (tv.on) {
            tv.avMode = avModeOn;
            tv.show(avModeOn ? "AV mode on" : "AV mode off");
        }
    }
    // endregion
}
