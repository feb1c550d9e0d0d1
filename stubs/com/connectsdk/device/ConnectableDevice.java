// Stand-in for the Connect SDK's ConnectableDevice: a TV found by a scan with its services. It answers names,
// capabilities and capability objects from its services, and connects them all: ready once every service is
// connected; pairing, failure and disconnection (e.g. the TV powered off) go to its listeners on the main thread.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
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
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice implements DeviceService.DeviceServiceListener {
    private final ServiceDescription serviceDescription;
    private final Map<String, DeviceService> services = new LinkedHashMap<>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private boolean ready;

    public ConnectableDevice(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public void addService(DeviceService service) {
        services.put(service.getServiceName(), service);
        service.setListener(this);
    }

    // region Description
    public String getId() {
        return serviceDescription.getUUID();
    }

    public String getIpAddress() {
        return serviceDescription.getIpAddress();
    }

    public String getFriendlyName() {
        return serviceDescription.getFriendlyName();
    }

    public String getModelName() {
        return serviceDescription.getModelName();
    }

    public Collection<DeviceService> getServices() {
        return services.values();
    }

    public DeviceService getServiceByName(String serviceName) {
        return services.get(serviceName);
    }

    /** Names of all its services, e.g. "webOS TV, DLNA". */
    public String getConnectedServiceNames() {
        return String.join(", ", services.keySet());
    }
    // endregion

    // region Capabilities
    public List<String> getCapabilities() {
        List<String> capabilities = new ArrayList<>();
        for (DeviceService service : services.values()) {
            for (String capability : service.getCapabilities()) {
                if (!capabilities.contains(capability)) {
                    capabilities.add(capability);
                }
            }
        }
        return capabilities;
    }

    public boolean hasCapability(String capability) {
        // Only exact capability names match in this stub. The Connect SDK's hasCapability also
        // accepts a wildcard such as "MediaPlayer.Any", which here never matches because no
        // service lists that exact string.
        return getCapabilities().contains(capability);
    }

    public boolean hasAnyCapability(String... capabilities) {
        for (String capability : capabilities) {
            if (hasCapability(capability)) {
                return true;
            }
        }
        return false;
    }

    /** The first connected service offering that capability interface, or null. */
    public <T> T getCapability(Class<T> controllerClass) {
        // This stub returns the first connected service that implements the interface, in the
        // order the services were added. The Connect SDK instead picks among the services offering
        // the capability by each one's priority level.
        for (DeviceService service : services.values()) {
            if (service.isConnected() && controllerClass.isInstance(service)) {
                return controllerClass.cast(service);
            }
        }
        return null;
    }

    public Launcher getLauncher() {
        return getCapability(Launcher.class);
    }

    public MediaPlayer getMediaPlayer() {
        return getCapability(MediaPlayer.class);
    }

    public MediaControl getMediaControl() {
        return getCapability(MediaControl.class);
    }

    public VolumeControl getVolumeControl() {
        return getCapability(VolumeControl.class);
    }

    public ToastControl getToastControl() {
        return getCapability(ToastControl.class);
    }

    public MouseControl getMouseControl() {
        return getCapability(MouseControl.class);
    }

    public TextInputControl getTextInputControl() {
        return getCapability(TextInputControl.class);
    }

    public ExternalInputControl getExternalInputControl() {
        return getCapability(ExternalInputControl.class);
    }

    public KeyControl getKeyControl() {
        return getCapability(KeyControl.class);
    }

    public WebAppLauncher getWebAppLauncher() {
        return getCapability(WebAppLauncher.class);
    }

    public PowerControl getPowerControl() {
        return getCapability(PowerControl.class);
    }

    public TVControl getTVControl() {
        return getCapability(TVControl.class);
    }
    // endregion

    // region Connection
    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        ready = false;
        for (DeviceService service : services.values()) {
            service.connect();
        }
    }

    public void disconnect() {
        for (DeviceService service : services.values()) {
            service.disconnect();
        }
    }

    /** True while every service is connected. */
    public boolean isConnected() {
        for (DeviceService service : services.values()) {
            if (!service.isConnected()) {
                return false;
            }
        }
        return !services.isEmpty();
    }

    public void sendPairingKey(String pairingKey) {
        for (DeviceService service : services.values()) {
            service.sendPairingKey(pairingKey);
        }
    }

    public void setPairingType(DeviceService.PairingType pairingType) {
        for (DeviceService service : services.values()) {
            service.setPairingType(pairingType);
        }
    }

    @Override
    public void onConnectionSuccess(DeviceService service) {
        if (!ready && isConnected()) {
            ready = true;
            for (ConnectableDeviceListener listener : listeners) {
                listener.onDeviceReady(this);
            }
        }
    }

    @Override
    public void onConnectionFailure(DeviceService service, ServiceCommandError error) {
        for (ConnectableDeviceListener listener : listeners) {
            listener.onConnectionFailed(this, error);
        }
    }

    @Override
    public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType) {
        for (ConnectableDeviceListener listener : listeners) {
            listener.onPairingRequired(this, service, pairingType);
        }
    }

    /** The first service lost (disconnect() or the TV powered off) disconnects the rest and tells the listeners. */
    @Override
    public void onDisconnect(DeviceService service) {
        if (ready) {
            ready = false;
            disconnect();
            for (ConnectableDeviceListener listener : listeners) {
                listener.onDeviceDisconnected(this);
            }
        }
    }
    // endregion
}
