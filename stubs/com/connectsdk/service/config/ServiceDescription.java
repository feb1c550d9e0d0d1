// Stand-in for the Connect SDK's ServiceDescription: what discovery learnt about a TV (address, names) plus the
// device object behind it (here the TV's entry of the TVs file, then the TV model made from it).
package com.connectsdk.service.config;

public class ServiceDescription {
    private final String uuid;
    private final String ipAddress;
    private final String friendlyName;
    private final String modelName;
    private Object device;

    public ServiceDescription(String uuid, String ipAddress, String friendlyName, String modelName, Object device) {
        this.uuid = uuid;
        this.ipAddress = ipAddress;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.device = device;
    }

    public String getUUID() {
        return uuid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public Object getDevice() {
        return device;
    }

    public void setDevice(Object device) {
        this.device = device;
    }
}
