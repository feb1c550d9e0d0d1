// Stand-in for the Connect SDK's TVControl: channel up/down and the 3D mode of the TV.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface TVControl {
    // Answers a Boolean; typed Object because the app's listeners override onSuccess(Object).
    interface State3DModeListener extends ResponseListener<Object> {
    }

    void channelUp(ResponseListener<Object> listener);

    void channelDown(ResponseListener<Object> listener);

    void get3DEnabled(State3DModeListener listener);

    void set3DEnabled(boolean enabled, ResponseListener<Object> listener);
}
