/*
 * App-wide holder of the selected TV device and its control capabilities. DiscoveryActivity casts
 * the application to it, clearing the device on start and setting the current one before
 * connecting.
 */
package com.jallaza.remotec;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.ToastControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;

public interface ISmartTvProvider {
  void setCurrentDevice(ConnectableDevice device);
  void clearDevice(ConnectableDevice device);
  void setDiscoveryEnabled(boolean isTrial);

  ConnectableDevice getCurrentDevice();
  ConnectableDevice getLastDevice();
  boolean isConnected();

  /**
   * The capability getters give remote screens typed control objects. What they return without a
   * connected device is decided by the implementing class.
   */
  WebAppLauncher getWebAppLauncher();
  Launcher getLauncher();
  MediaPlayer getMediaPlayer();
  MediaControl getMediaControl();
  VolumeControl getVolumeControl();
  ToastControl getToastControl();
  MouseControl getMouseControl();
  TextInputControl getTextInputControl();
  ExternalInputControl getExternalInputControl();
  KeyControl getKeyControl();
}
