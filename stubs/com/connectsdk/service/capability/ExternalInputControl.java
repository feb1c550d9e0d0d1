// Stand-in for the Connect SDK's ExternalInputControl: the TV's input picker.
package com.connectsdk.service.capability;

public interface ExternalInputControl {
    void launchInputPicker(Launcher.AppLaunchListener listener);
}
