/*
 * Connects the provider's current device and reports the outcome to the caller as an activity
 * result. onCreate fills the title and service labels from the intent, registers this activity as
 * the device's listener and then calls connect(); from then on the device's callbacks drive the
 * screen. A PIN pairing request opens a key dialog whose OK sends the typed key to the same
 * device, and any other pairing type only updates the status text. Readiness finishes with
 * RESULT_OK, and failure finishes with RESULT_CANCELED after a toast. The listener stays
 * registered until onDestroy.
 */
package com.jallaza.remotec;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;

/**
 * Connects the current device of the provider. Finishes with RESULT_OK once the device is ready,
 * or with RESULT_CANCELED after showing why the connection failed.
 */
public class ConnectActivity extends AppCompatActivity implements ConnectableDeviceListener {
  public static final String EXTRA_DEVICE_IP = "device:ip";
  public static final String EXTRA_DEVICE_ID = "device:id";

  private ConnectableDevice device;
  private TextView statusView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_connect);
    ((TextView) findViewById(R.id.connect_title)).setText(getIntent().getStringExtra("device:friendly_name"));
    ((TextView) findViewById(R.id.connect_services)).setText(getIntent().getStringExtra("device:service_name"));
    statusView = (TextView) findViewById(R.id.connect_status);

    device = ((ISmartTvProvider) getApplication()).getCurrentDevice();
    // Registered before connect() so that any callback connect triggers already reaches this
    // activity.
    device.addListener(this);
    device.connect();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Unregistered so the device stops calling into this activity once it is destroyed, for
    // example after finish() in either outcome.
    device.removeListener(this);
  }

  @Override
  public void onDeviceReady(ConnectableDevice device) {
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onDeviceDisconnected(ConnectableDevice device) {
  }

  @Override
  public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
    if (pairingType == DeviceService.PairingType.PIN_CODE) {
      showPairingKeyDialog();
    } else {
      // webOS: the user accepts the prompt on the TV, then onDeviceReady follows.
      statusView.setText(R.string.connect_accept_on_tv);
    }
  }

  @Override
  public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
  }

  @Override
  public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
    // The error's message is formatted into connect_failed, so the toast shows the device's own
    // reason.
    Toast.makeText(this, getString(R.string.connect_failed, error.getMessage()), Toast.LENGTH_LONG).show();
    setResult(RESULT_CANCELED);
    finish();
  }

  private void showPairingKeyDialog() {
    final EditText keyInput = new EditText(this);
    keyInput.setId(R.id.pairing_key);
    // The dialog has only an OK button: dismissing it sends no key and leaves the activity waiting
    // for a device callback.
    new AlertDialog.Builder(this)
        .setTitle(R.string.connect_pairing_key_title)
        .setMessage(R.string.connect_pairing_key_message)
        .setView(keyInput)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            device.sendPairingKey(keyInput.getText().toString());
          }
        })
        .show();
  }
}
