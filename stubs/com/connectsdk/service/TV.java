// Stand-in for the TV behind the Connect SDK's services: one plain in-process model per TV found by a scan,
// shared by that TV's services, holding what the TV is doing; show() prints what it now shows.
package com.connectsdk.service;

import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.config.ServiceDescription;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class TV {
    final String name;
    final String ip;
    final JSONObject info;
    final String pairingKey;
    final String securedKey = String.format("%032x", new BigInteger(128, new SecureRandom()));

    boolean on = true;
    boolean paired;
    int volume = 10;
    boolean mute;
    int channel;
    boolean threeD;
    int input;
    String runningApp;
    String media;
    String mediaState;
    /** Kind of the focused text field ("default", "url", ...), "" when none has focus. */
    String textInput = "";
    final StringBuilder text = new StringBuilder();
    int pointerX = 960;
    int pointerY = 540;
    int scroll;
    boolean avMode = true;
    boolean streamPrepared;
    boolean streaming;
    boolean keptAlive;

    final List<Launcher.AppInfoListener> appListeners = new CopyOnWriteArrayList<>();
    final List<TextInputControl.TextInputStatusListener> textListeners = new CopyOnWriteArrayList<>();

    private TV(String name, String ip, JSONObject info) {
        this.name = name;
        this.ip = ip;
        this.info = info;
        pairingKey = info.optString("pairingKey", String.format("%06d", new SecureRandom().nextInt(1000000)));
    }

    /** The TV of a scanned entry: the services of one entry share its description, so they share the TV. */
    static synchronized TV of(ServiceDescription description) {
        if (!(description.getDevice() instanceof TV)) {
            description.setDevice(new TV(description.getFriendlyName(), description.getIpAddress(),
                    (JSONObject) description.getDevice()));
        }
        return (TV) description.getDevice();
    }

    void show(String what) {
        System.out.println("TV " + name + ": " + what);
    }

    JSONArray list(String key) {
        JSONArray list = info.optJSONArray(key);
        return list != null ? list : new JSONArray();
    }

    JSONObject app(String id) {
        JSONArray apps = list("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.optJSONObject(i).optString("id").equals(id)) {
                return apps.optJSONObject(i);
            }
        }
        return null;
    }
}
