// Stand-in for the Connect SDK's TextInputControl: typing into the TV's focused text field, and its status.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface TextInputControl {
    // Answers a TextInputStatusInfo; typed Object because the app's listener overrides onSuccess(Object).
    interface TextInputStatusListener extends ResponseListener<Object> {
    }

    ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener);

    void sendText(String input);

    void sendEnter();

    void sendDelete();
}
