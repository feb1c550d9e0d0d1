// Stand-in for the Connect SDK's VolumeControl: volume steps and mute of the TV.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface VolumeControl {
    // Answers a Boolean; typed Object because the app's listeners override onSuccess(Object).
    interface MuteListener extends ResponseListener<Object> {
    }

    void volumeUp(ResponseListener<Object> listener);

    void volumeDown(ResponseListener<Object> listener);

    void setMute(boolean isMute, ResponseListener<Object> listener);

    void getMute(MuteListener listener);
}
