/*
 * Hosts the remote control pages for the device held by the application's ISmartTvProvider.
 * onCreate binds a VirtualKeyboard to the keyboard_input field and the device's text input
 * control, shows the remote pad, starts RemotecService and may show the rate dialog. onDestroy
 * releases the keyboard and stops the service, which ties both to this activity's lifetime. Menu
 * items either swap pages inside remote_container, picking webOS or Netcast fragments through
 * isWebOs, or start other activities. Fragments call back through IActivityInterface for
 * power-off, keyboard and Pro-lock events.
 */
package com.jallaza.remotec;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.jallaza.remotec.service.RemotecService;
import com.jallaza.remotec.service.VirtualKeyboard;
import com.jallaza.remotec.ui.RemoconFragment;
import com.jallaza.remotec.ui.UpgradeReminderPopup;
import com.jallaza.remotec.ui.netcast.NetcastAppsFragment;
import com.jallaza.remotec.ui.netcast.NetcastMouseFragment;
import com.jallaza.remotec.ui.netcast.NetcastSecondScreenFragment;
import com.jallaza.remotec.ui.webos.WebAppsFragment;
import com.jallaza.remotec.ui.webos.WebOsMouseFragment;
import com.jallaza.remotec.ui.webos.WebOsSecondScreenFragment;
import com.jallaza.remotec.util.GlobalSetting;

/**
 * The remote screen: shows one fragment at a time, chosen from the options menu, with the webOS
 * or Netcast variant picked by the current device's services.
 */
public class RemoteCtrlActivity extends AppCompatActivity implements IActivityInterface {
  private VirtualKeyboard virtualKeyboard;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_remote_ctrl);
    ISmartTvProvider provider = (ISmartTvProvider) getApplication();
    virtualKeyboard = new VirtualKeyboard(this, (EditText) findViewById(R.id.keyboard_input), provider.getTextInputControl());
    showFragment(new RemoconFragment());
    startService(new Intent(this, RemotecService.class));
    // RateApp is only asked to show its dialog while the rate_disabled flag is false.
    if (!GlobalSetting.isRateDisabled(this)) {
      RateApp.showRateDialog(this);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    virtualKeyboard.release();
    stopService(new Intent(this, RemotecService.class));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.remote_ctrl, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each page item builds a new fragment, so a page's state is not kept when the user switches
    // away and back.
    switch (item.getItemId()) {
      case R.id.menu_remote:
        showFragment(new RemoconFragment());
        return true;
      case R.id.menu_apps:
        showFragment(isWebOs() ? new WebAppsFragment() : new NetcastAppsFragment());
        return true;
      case R.id.menu_mouse:
        showFragment(isWebOs() ? new WebOsMouseFragment() : new NetcastMouseFragment());
        return true;
      case R.id.menu_second_screen:
        showFragment(isWebOs() ? new WebOsSecondScreenFragment() : new NetcastSecondScreenFragment());
        return true;
      case R.id.menu_beam:
        startActivity(new Intent(this, BeamActivity.class));
        return true;
      case R.id.menu_pro:
        startActivity(new Intent(this, ProFeatureDetailsActivity.class));
        return true;
      case R.id.menu_settings:
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
      case R.id.menu_licenses:
        startActivity(new Intent(this, LicenseActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private boolean isWebOs() {
    // Decided on each call from the current device: any device without a service named "webOS TV"
    // gets the Netcast pages.
    return ((ISmartTvProvider) getApplication()).getCurrentDevice().getServiceByName("webOS TV") != null;
  }

  private void showFragment(Fragment fragment) {
    // replace() removes whichever page is in the container, and the transaction is not added to
    // the back stack, so Back does not step through earlier pages.
    getSupportFragmentManager().beginTransaction().replace(R.id.remote_container, fragment).commit();
  }

  /**
   * The TV was powered off: back to the TV list.
   */
  @Override
  public void onTvPoweredOff() {
    // Finishing also leads to onDestroy, which stops RemotecService.
    startActivity(new Intent(this, DiscoveryActivity.class));
    finish();
  }

  /**
   * The mouse pad's keyboard button: the phone keyboard types into the TV's text field.
   */
  @Override
  public void onKeyboardRequested() {
    virtualKeyboard.showKeyboard();
  }

  /**
   * A locked Pro control was used: buy and More... open the Pro page, Later just closes.
   */
  @Override
  public void onProFeatureLocked() {
    // Each locked use creates and shows a new popup under the tag "upgrade".
    UpgradeReminderPopup.newInstance(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEUTRAL) {
          startActivity(new Intent(RemoteCtrlActivity.this, ProFeatureDetailsActivity.class));
        }
      }
    }).show(getSupportFragmentManager(), "upgrade");
  }
}
