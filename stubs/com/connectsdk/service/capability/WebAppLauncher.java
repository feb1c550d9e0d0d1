// Stand-in for the Connect SDK's WebAppLauncher: joining a web app already running on the TV.
package com.connectsdk.service.capability;

import com.connectsdk.service.sessions.WebAppSession;

public interface WebAppLauncher {
    void joinWebApp(String webAppId, WebAppSession.LaunchListener listener);
}
