// Stand-in for the Connect SDK's DiscoveryManager: start() reads the TVs "on the network" from the JSON file named
// by the system property "remotec.tvs" (default stubs/tvs.json) and reports each as a ConnectableDevice holding one
// service per listed service whose class was registered (others left out; a device with none is not reported).
// Devices and failures reach the listeners on the main thread.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    public enum PairingLevel {
        OFF, ON
    }

    private static DiscoveryManager instance;

    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Class<? extends DeviceService>> serviceClasses = new HashMap<>();
    private PairingLevel pairingLevel = PairingLevel.OFF;

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
    }

    /** Null before init() and after destroy(). */
    public static synchronized DiscoveryManager getInstance() {
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    /** Services are found by the name in their ID constant ("webOS TV", "Netcast TV", "DLNA"). */
    public void registerDeviceService(Class<? extends DeviceService> deviceClass, Class<?> discoveryClass) {
        try {
            serviceClasses.put((String) deviceClass.getField("ID").get(null), deviceClass);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** With pairing off, services connect without pairing. */
    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    public void start() {
        String path = System.getProperty("remotec.tvs", "stubs/tvs.json");
        try {
            JSONArray tvs = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            for (int i = 0; i < tvs.length(); i++) {
                final ConnectableDevice device = createDevice(tvs.getJSONObject(i));
                if (!device.getServices().isEmpty()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            for (DiscoveryManagerListener listener : listeners) {
                                listener.onDeviceAdded(DiscoveryManager.this, device);
                            }
                        }
                    });
                }
            }
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            final ServiceCommandError error = new ServiceCommandError(0, "Cannot read TVs from " + path + ": " + e);
            post(new Runnable() {
                @Override
                public void run() {
                    for (DiscoveryManagerListener listener : listeners) {
                        listener.onDiscoveryFailed(DiscoveryManager.this, error);
                    }
                }
            });
        }
    }

    /** Nothing to stop: start() reads the TVs file at once, there is no ongoing search. */
    public void stop() {
    }

    private ConnectableDevice createDevice(JSONObject tv) throws JSONException, ReflectiveOperationException {
        String ip = tv.getString("ip");
        ServiceDescription description = new ServiceDescription(UUID.nameUUIDFromBytes(ip.getBytes()).toString(), ip,
                tv.getString("name"), tv.optString("model"), tv);
        ConnectableDevice device = new ConnectableDevice(description);
        JSONArray names = tv.getJSONArray("services");
        for (int i = 0; i < names.length(); i++) {
            Class<? extends DeviceService> serviceClass = serviceClasses.get(names.getString(i));
            if (serviceClass != null) {
                DeviceService service = serviceClass.getConstructor(ServiceDescription.class).newInstance(description);
                if (pairingLevel == PairingLevel.OFF) {
                    service.setPairingType(DeviceService.PairingType.NONE);
                }
                device.addService(service);
            }
        }
        return device;
    }

    private void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }
}
