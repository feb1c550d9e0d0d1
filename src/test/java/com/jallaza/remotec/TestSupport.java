/*
 * Test helpers that let Robolectric tests wait on work done by background threads, capture what
 * the TV models print, and get a connected TV. pass() alternates real sleeps with running the
 * tasks queued on the main looper, so callbacks that other threads post get delivered; waitFor()
 * builds on pass(). tvOutput() sends System.out to both the console and a buffer. connectedTv()
 * runs discovery until the named TV is reported, connects it, and stores it on the application as
 * its current device.
 */
package com.jallaza.remotec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.command.ServiceCommandError;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Waiting on the main looper, and a TV found and connected the way DiscoveryTask and ConnectActivity do it. */
public final class TestSupport {
  private TestSupport() {
  }

  /** Lets real time pass for background threads while the main looper runs. */
  public static void pass(long millis) throws InterruptedException {
    // The loop advances in 50 ms steps, so the time is rounded up to a multiple of 50. For
    // example, pass(120) sleeps three times (at 0, 50 and 100 waited), which is 150 ms; pass(0)
    // does nothing.
    for (long waited = 0; waited < millis; waited += 50) {
      Thread.sleep(50);
      // Running the main looper's queued tasks here is what delivers listener callbacks posted
      // from other threads; sleeping alone would leave them queued.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /**
   * Checks the condition up to 100 times with pass(50) between, about 5 s of real time. The final
   * assert checks it once more, so a condition that turns true during the last pass still
   * succeeds; otherwise the test fails with "timed out".
   */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      pass(50);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** From now on also collects what the TV stand-ins print (one line per change); restore System.out after. */
  public static StringBuffer tvOutput() {
    final StringBuffer shown = new StringBuffer();
    final PrintStream console = System.out;
    // Each byte goes both to the previous System.out and into the buffer. The (char) cast turns
    // every byte into one character, so only ASCII text comes through unchanged.
    System.setOut(new PrintStream(new OutputStream() {
      @Override public void write(int b) {
        console.write(b);
        shown.append((char) b);
      }
    }, true));
    return shown;
  }

  /**
   * Finds the stand-in TV of that name, connects it (accepted on a webOS TV, the key typed for a Netcast TV) and
   * makes it the application's current device.
   */
  public static ConnectableDevice connectedTv(String name) throws InterruptedException {
    // A one-element array, because the anonymous listener can only capture effectively final
    // locals but must hand back the device it finds.
    final ConnectableDevice[] found = new ConnectableDevice[1];
    DiscoveryManager.init(RuntimeEnvironment.getApplication());
    DiscoveryManager manager = DiscoveryManager.getInstance();
    manager.registerDeviceService(WebOSTVService.class, null);
    manager.registerDeviceService(NetcastTVService.class, null);
    manager.registerDeviceService(DLNAService.class, null);
    // Pairing stays on so the TVs ask for pairing as they do in the app; with OFF the services
    // would connect without any prompt or key.
    manager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
    manager.addListener(new DiscoveryManagerListener() {
      @Override public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
        // The match is on friendly name only; if two reported TVs share the name, the one reported
        // last is kept.
        if (device.getFriendlyName().equals(name)) {
          found[0] = device;
        }
      }
      @Override public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) { }
      @Override public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) { }
      @Override public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) { }
    });
    manager.start();
    // If no TV of that name is reported, this fails with "timed out" after about 5 s.
    waitFor(() -> found[0] != null);
    // The singleton is dropped once the device is found, so the next call starts with a fresh
    // manager and new registrations; the found device keeps its services.
    DiscoveryManager.destroy();
    final ConnectableDevice device = found[0];
    // The listener is added before connect(), so it is in place when the pairing request arrives.
    device.addListener(new ConnectableDeviceListener() {
      @Override public void onDeviceReady(ConnectableDevice device) { }
      @Override public void onDeviceDisconnected(ConnectableDevice device) { }
      @Override public void onPairingRequired(ConnectableDevice device, DeviceService service,
          DeviceService.PairingType pairingType) {
        if (pairingType == DeviceService.PairingType.PIN_CODE) {
          // sendPairingKey passes the key to every service of the device.
          device.sendPairingKey("482913");
        }
      }
      @Override public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) { }
      @Override public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) { }
    });
    device.connect();
    // Connected means every service of the device reports connected, which for a webOS TV includes
    // the accepted prompt.
    waitFor(device::isConnected);
    ((ISmartTvProvider) RuntimeEnvironment.getApplication()).setCurrentDevice(device);
    return device;
  }
}
