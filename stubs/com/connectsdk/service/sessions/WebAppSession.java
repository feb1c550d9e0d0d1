// Stand-in for the Connect SDK's WebAppSession: a web app running on the TV that the phone has joined.
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.listeners.ResponseListener;

public class WebAppSession {
    public LaunchSession launchSession;

    public interface LaunchListener extends ResponseListener<WebAppSession> {
    }

    public WebAppSession(LaunchSession launchSession) {
        this.launchSession = launchSession;
    }
}
