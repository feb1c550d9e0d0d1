// Stand-in for the Connect SDK's WebOSTVService: the "webOS TV" service. It pairs by a prompt that the TV accepts
// itself, sends keys by name, lists the TV's launch points, reports the running app and has the webOS-only keys.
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
import com.connectsdk.service.capability.ToastControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.WebAppSession;

import org.json.JSONArray;

/**
 * Imitates the webOS TV service over the shared TV model. getLaunchPoints replies with the TV's
 * "apps" list, which is empty when the TV's info has none. The colour, exit, info and menu methods
 * pass a key name to the inherited key(). joinWebApp replies with a session only when the id
 * equals the TV's running app, and otherwise fails with code 404. The methods that take a listener
 * reply only after isOn(listener) passes.
 */
public class WebOSTVService extends DeviceService implements Launcher, MediaPlayer, MediaControl, VolumeControl,
        TVControl, ToastControl, ExternalInputControl, MouseControl, TextInputControl, PowerControl, KeyControl,
        WebAppLauncher {
    public static final String ID = "webOS TV";

    public interface LaunchPointsListener extends ResponseListener<JSONArray> {
    }

    public WebOSTVService(ServiceDescription serviceDescription) {
        super(serviceDescription, ID, PairingType.FIRST_SCREEN, "Launcher.App Launcher.App.Params Launcher.App.Close"
                + " Launcher.App.List Launcher.RunningApp.Subscribe MediaPlayer.Display.Image MediaControl.Play"
                + " MediaControl.Pause MediaControl.Stop MediaControl.Rewind MediaControl.FastForward"
                + " VolumeControl.UpDown VolumeControl.Mute.Get VolumeControl.Mute.Set TVControl.Channel.Up"
                + " TVControl.Channel.Down TVControl.3D.Get TVControl.3D.Set ExternalInputControl.Picker.Launch"
                + " MouseControl.Connect MouseControl.Click MouseControl.Move MouseControl.Scroll TextInputControl.Send"
                + " TextInputControl.Enter TextInputControl.Delete TextInputControl.Subscribe PowerControl.Off"
                + " KeyControl.Up KeyControl.Down KeyControl.Left KeyControl.Right KeyControl.OK KeyControl.Back"
                + " KeyControl.Home KeyControl.KeyCode WebAppLauncher.Join");
    }

    public Launcher getLauncher() {
        return this;
    }

    public void getLaunchPoints(LaunchPointsListener listener) {
        if (isOn(listener)) {
            reply(listener, tv.list("apps"));
        }
    }

    public void exit(ResponseListener<Object> listener) {
        key("EXIT", listener);
    }

    public void info(ResponseListener<Object> listener) {
        key("INFO", listener);
    }

    public void menu(ResponseListener<Object> listener) {
        key("MENU", listener);
    }

    public void red(ResponseListener<Object> listener) {
        key("RED", listener);
    }

    public void green(ResponseListener<Object> listener) {
        key("GREEN", listener);
    }

    public void yellow(ResponseListener<Object> listener) {
        key("YELLOW", listener);
    }

    public void blue(ResponseListener<Object> listener) {
        key("BLUE", listener);
    }

    /** Joins the web app only while the TV runs it. */
    @Override
    public void joinWebApp(String webAppId, WebAppSession.LaunchListener listener) {
        if (isOn(listener)) {
            if (webAppId.equals(tv.runningApp)) {
                reply(listener, new WebAppSession(session(webAppId)));
            } else {
                fail(listener, new ServiceCommandError(404, "TV " + tv.name + " is not running " + webAppId));
            }
        }
    }
}
