/*
 * Scans the network for TV devices, lists the ones that pass a service filter, and lets the user
 * pick one to connect to. onCreate first clears the app-wide current device and the stored last
 * device, then posts message 1 to uiHandler, which starts a DiscoveryTask on the executor with
 * discoveryListener. The listener reports found or updated devices back as message 2, and the
 * handler filters them and refreshes the adapter. The discoveryTask field is the shared "scan
 * running" flag: null means idle, and it is read and written only in synchronized methods. Tapping
 * a device launches ConnectActivity, and an OK result opens the remote screen.
 */
package com.jallaza.remotec;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.common.base.Strings;
import com.jallaza.fabprogress.FABProgressCircle;
import com.jallaza.fabprogress.listeners.FABProgressListener;
import com.jallaza.remotec.discovery.DiscoveryAdapter;
import com.jallaza.remotec.discovery.DiscoveryTask;
import com.jallaza.remotec.util.GlobalSetting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiscoveryActivity extends AppCompatActivity implements View.OnClickListener, FABProgressListener {
  private DiscoveryTask discoveryTask;
  private DiscoveryAdapter deviceAdapter;
  private FloatingActionButton fab;
  private View waitingView;
  private View waitingTextView;
  private ListView deviceList;
  private FABProgressCircle progressCircle;

  /**
   * A cached pool runs the DiscoveryTask; onDestroy calls shutdownNow on it, which interrupts a
   * scan that is still running.
   */
  private ExecutorService executor = Executors.newCachedThreadPool();

  /**
   * Only ConnectableDevice items react to a tap. The app-wide current device is set before
   * ConnectActivity starts, and request code 1000 lets onActivityResult recognise the reply.
   */
  AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Object item = deviceAdapter.getDevice(position);
      if (item instanceof ConnectableDevice) {
        ConnectableDevice device = (ConnectableDevice)item;

        Intent intent = createConnectIntent(device);

        // Two shared-element views come from the tapped row and two from this layout. Each
        // transition name must match a view in the target screen for the animation to pair them.
        ActivityOptionsCompat options =
            ActivityOptionsCompat.makeSceneTransitionAnimation(DiscoveryActivity.this,
                Pair.create(view.findViewById(R.id.friendly_name), "detail:header:image"),
                Pair.create(view.findViewById(R.id.service_name), "detail:header:title"),
                Pair.create(findViewById(R.id.tv), "detail:header:tv"),
                Pair.create(findViewById(R.id.router), "detail:header:router"));

        // 2. device를 current device로 등록한다.
        setCurrentDevice(device);
        // 3. launch Connect Activity
        ActivityCompat.startActivityForResult(DiscoveryActivity.this, intent, 1000, options.toBundle());
      }
    }
  };

  /**
   * Built in a field initializer, so the handler binds to the looper of the thread constructing
   * the activity. Message 1 starts a scan; message 2 carries a candidate device in obj.
   */
  Handler uiHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1: // start discovery
          startDiscovery();
          break;
        case 2:
          if (msg.obj instanceof ConnectableDevice) {
            ConnectableDevice device = (ConnectableDevice) msg.obj;
            String services = device.getConnectedServiceNames();
            // A device with empty service names, or one that fails isSupportedService, is ignored.
            // It is not removed if it was listed earlier.
            if (!Strings.isNullOrEmpty(services) && isSupportedService(services)) {
              refreshDevice(device);
              // Re-evaluated on every accepted device, so the first one swaps the waiting views
              // for the list.
              updateListVisibility(!deviceAdapter.isEmpty());
            }
          }
          break;
        default:
          break;
      }
    }
  };  // + END : uiHandler

  /**
   * Added and updated both post the device as message 2, so list changes happen on uiHandler's
   * thread. Removal edits the adapter directly in the callback.
   */
  DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
    @Override
    public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
      Log.d("RT.Discovery", String.format("1. onDeviceAdded : SERV[%s], ID[%s], IP[%s], %s",
          device.getConnectedServiceNames(), device.getId(), device.getIpAddress(), System.identityHashCode(device)));
      for (DeviceService deviceService : device.getServices()) {
        Log.d("RT.Discovery", String.format("   Service : %s", deviceService.getServiceName()));
      }
      // A zero delay queues the message at once; the device travels as msg.obj.
      uiHandler.sendMessageDelayed(Message.obtain(null, 2, device), 0);
    }  // + END : onDeviceAdded

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
      Log.d("RT.Discovery", String.format("2. onDeviceUpdated : SERV[%s], ID[%s], IP[%s], %s",
          device.getConnectedServiceNames(), device.getId(), device.getIpAddress(), System.identityHashCode(device)));
      for (DeviceService deviceService : device.getServices()) {
        Log.d("RT.Discovery", String.format("   Service : %s", deviceService.getServiceName()));
      }
      uiHandler.sendMessageDelayed(Message.obtain(null, 2, device), 0);
    }  // + END : onDeviceUpdated

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
      Log.d("RT.Discovery", String.format("3. onDeviceRemoved : SERV[%s], ID[%s], IP[%s], %s",
          device.getConnectedServiceNames(), device.getId(), device.getIpAddress(), System.identityHashCode(device)));
      deviceAdapter.remove(device);
      deviceAdapter.notifyDataSetChanged();
    }  // + END : onDeviceRemoved

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
      Log.d("RT.Discovery", String.format("4. onDiscoveryFailed : ERROR[%s]", error.toString()));
      // Clearing the task here is what allows a later FAB click to start a new scan.
      stopDiscovery();
    }  // + END : onDiscoveryFailed
  };

  /**
   * The services string must contain one of the two keywords and have at least two comma-separated
   * entries. Example: "webOS,DLNA,DIAL" is lowercased, matches, and splits into 3, so it returns
   * true. A single "webOS" splits into 1 and returns false.
   */
  boolean isSupportedService(String services) {
    boolean result = false;
    if (!Strings.isNullOrEmpty(services)) {
      String lowerCase = services.toLowerCase();
      if (lowerCase.contains("webos") || lowerCase.contains("netcast")) {
        String[] arrService = lowerCase.split(","); // webOS,DLNA,DIAL
        if (arrService != null && arrService.length >= 2) { // 2개 이상 지원되어야
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Removing before adding means a device reported by both onDeviceAdded and onDeviceUpdated
   * replaces its earlier entry instead of being added again.
   */
  private void refreshDevice(ConnectableDevice device) {
    if (deviceList != null) {
      deviceAdapter.remove(device);
      deviceAdapter.add(device);
    }
    deviceAdapter.notifyDataSetChanged();
  }

  /**
   * The display name falls back to the model name when the friendly name is null or empty. The two
   * literal extra keys must match the ones ConnectActivity reads.
   */
  private Intent createConnectIntent(ConnectableDevice device) {
    Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
    intent.putExtra(ConnectActivity.EXTRA_DEVICE_IP, device.getIpAddress());
    intent.putExtra(ConnectActivity.EXTRA_DEVICE_ID, device.getId());
    String name = device.getFriendlyName();
    if (Strings.isNullOrEmpty(name)) {
      name = device.getModelName();
    }
    intent.putExtra("device:friendly_name", name);
    intent.putExtra("device:service_name", device.getConnectedServiceNames());
    return intent;
  }

  /**
   * Stale state is reset before any scan: the current device, the provider's device, and the
   * stored last device and its info are cleared.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // TODO RemoteTV Application 클래스 초기화 설명 넣기
    setCurrentDevice(null);
    resetProvider();
    GlobalSetting.setLastDevice(getApplicationContext(), "");
    GlobalSetting.setLastDeviceInfo(getApplicationContext(), "", false);

    setContentView(R.layout.activity_discovery);
    fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(this);
    View routerView = findViewById(R.id.router);
    // The router animation runs only when its background is an AnimationDrawable; any other
    // drawable stays static.
    Drawable routerDrawable = routerView.getBackground();
    if (routerDrawable instanceof AnimationDrawable) {
      ((AnimationDrawable) routerDrawable).start();
    }
    deviceAdapter = new DiscoveryAdapter(getApplicationContext(), R.layout.connectable_listitem);

    deviceList = (ListView) findViewById(R.id.discovery_list);
    deviceList.setAdapter(deviceAdapter);
    deviceList.setOnItemClickListener(itemClickListener);

    waitingView = findViewById(R.id.discovery_waiting);
    waitingTextView = findViewById(R.id.discovery_waiting_text);

    progressCircle = (FABProgressCircle) findViewById(R.id.fabProgressCircle);
    progressCircle.attachListener(this);
    progressCircle.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // Posted rather than called, so startDiscovery runs after onCreate has returned and all views
    // are assigned.
    uiHandler.sendEmptyMessage(1); // send start discovery
  }

  private void resetProvider() {
    // Requires the Application to implement ISmartTvProvider; otherwise the cast throws.
    ISmartTvProvider application = (ISmartTvProvider)getApplication();
    if (application != null) {
      application.clearDevice(null);
    }
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Codes 1000 and 1001 both open the remote on RESULT_OK. Any other result leaves the user on
    // this screen.
    if ((requestCode == 1000 || requestCode == 1001) && resultCode == RESULT_OK) {
      launchRemote();
    }
  }

  private void launchRemote() {
    Intent intent = new Intent(this, RemoteCtrlActivity.class);
    // finish() after the start keeps Back from returning to discovery.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Order matters: the task is cancelled, then the executor, then pending messages 1 and 2 are
    // dropped so none reaches the destroyed views.
    stopDiscovery();
    executor.shutdownNow();
    uiHandler.removeCallbacksAndMessages(null);
    progressCircle.hide();
  }

  @Override
  public void onFABProgressAnimationEnd() {
    // Reached after stopDiscovery's final animation. The list is shown if any device was accepted,
    // and the waiting views are hidden either way.
    updateListVisibility(!deviceAdapter.isEmpty());
    waitingView.setVisibility(View.INVISIBLE);
    waitingTextView.setVisibility(View.INVISIBLE);
  }

  // region Discovery
  private synchronized void startDiscovery() {
    // The progress circle is shown on every call, but a new task is created only when none is
    // running, so repeated message 1 never starts a second scan. Each scan is limited to 60
    // seconds, and the list is emptied at its start.
    if (progressCircle != null) {
      progressCircle.show();
    }
    if (discoveryTask == null) {
      int discoveryLimitSeconds = 60;
      discoveryTask = new DiscoveryTask(getApplicationContext(), discoveryLimitSeconds);
      discoveryTask.executeOnExecutor(executor, discoveryListener);
      deviceAdapter.clear();
      updateListVisibility(!deviceAdapter.isEmpty());
    }  // + END : Discovery Task
  }  // + END : startDiscovery

  private synchronized void stopDiscovery() {
    if (discoveryTask != null) {
      // cancel(true) may interrupt the task's thread. Nulling the field lets startDiscovery and
      // onClick create a fresh task.
      discoveryTask.cancel(true);
    }
    discoveryTask = null;
    if (progressCircle != null) {
      progressCircle.beginFinalAnimation();
    }
  }  // + END : stopDiscovery
  // endregion Discovery

  // region UI Updates
  private void updateListVisibility(boolean isDeviceDetected) {
    // true shows the list and removes the waiting views; false does the reverse.
    waitingView.setVisibility(isDeviceDetected ? View.GONE : View.VISIBLE);
    waitingTextView.setVisibility(isDeviceDetected ? View.GONE : View.VISIBLE);
    deviceList.setVisibility(isDeviceDetected ? View.VISIBLE : View.GONE);
  }
  // endregion UI Updates

  // region Event Listeners
  @Override
  public synchronized void onClick(View view) {
    // Starts through the handler, and only when no scan is running.
    if (discoveryTask == null) {
      uiHandler.sendEmptyMessage(1); // send start discovery
    }
  }  // + END : onClick
  // endregion Event Listeners

  private void setCurrentDevice(ConnectableDevice device) {
    // Requires the application context to implement ISmartTvProvider; null clears the current
    // device.
    ISmartTvProvider application = (ISmartTvProvider)getApplicationContext();
    application.setCurrentDevice(device);
  }

}  // + END of Class DiscoveryActivity
