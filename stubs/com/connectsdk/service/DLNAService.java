// Stand-in for the Connect SDK's DLNAService: the "DLNA" media renderer of a device (no pairing): shows media,
// media keys and volume on the device's model.
package com.connectsdk.service;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.config.ServiceDescription;

public class DLNAService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl {
    public static final String ID = "DLNA";

    public DLNAService(ServiceDescription serviceDescription) {
        super(serviceDescription, ID, PairingType.NONE, "MediaPlayer.Display.Image MediaControl.Play"
                + " MediaControl.Pause MediaControl.Stop MediaControl.Rewind MediaControl.FastForward"
                + " VolumeControl.UpDown VolumeControl.Mute.Get VolumeControl.Mute.Set");
    }
}
