/*
 * Shows a pad with power, volume, channel, mute, home, back, exit, 3D, "my apps" and four color
 * buttons for the current TV. onCreateView wires each button through setupButton with a device
 * capability check, and lets volume and channel buttons repeat while held. onClick looks up the
 * current device on each press and dispatches by view id to Connect SDK capability calls, mostly
 * with null listeners. Power goes through a confirmation dialog unless the easy-off preference is
 * on. Mute and 3D read the current state and then write its opposite. Color and exit presses go to
 * abstract hooks.
 */
package com.jallaza.remotec.ui.common;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.jallaza.remotec.IActivityInterface;
import com.jallaza.remotec.ISmartTvProvider;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.capability.Capability;

public abstract class VolumeChFragment<T> extends BaseRemoteFragment<T> implements View.OnClickListener {
    public VolumeChFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_volch_pad, container, false);

        ISmartTvProvider tvProvider = getRemoteProvider();
        if (tvProvider == null || tvProvider.getCurrentDevice() == null)
            return view;
        ConnectableDevice tv = tvProvider.getCurrentDevice();

        // The 3D button depends only on the provider being connected, not on a capability string;
        // toggle3D therefore checks for a null TVControl itself.
        setupButton(view, R.id.btn_3d, tvProvider.isConnected(), this);

        setupButton(view, R.id.btn_power, tv.hasCapability("PowerControl.Off"), this);
        // "My apps" uses the app's own Capability.Capa check instead of a device capability
        // string.
        setupButton(view, R.id.btn_myapps, isCapaSupported(Capability.Capa.CAPA_MYAPPS), this);
        setupButton(view, R.id.btn_volume_up, tv.hasCapability("VolumeControl.UpDown"), this);
        setupButton(view, R.id.btn_volume_down, tv.hasCapability("VolumeControl.UpDown"), this);

        // Long-press repeating is added on top of the normal click listener, so a short tap still
        // sends a single step.
        setupLongPressButton(view, R.id.btn_volume_up);
        setupLongPressButton(view, R.id.btn_volume_down);

        setupButton(view, R.id.btn_home, tv.hasCapability("KeyControl.Home"), this);
        setupButton(view, R.id.btn_mute, tv.hasCapability("VolumeControl.Mute.Set"), this);
        setupButton(view, R.id.btn_channel_up, tv.hasCapability("TVControl.Channel.Up"), this);
        setupButton(view, R.id.btn_channel_down, tv.hasCapability("TVControl.Channel.Down"), this);

        setupLongPressButton(view, R.id.btn_channel_up);
        setupLongPressButton(view, R.id.btn_channel_down);

        setupButton(view, R.id.btn_back, tv.hasCapability("KeyControl.Back"), this);
        setupButton(view, R.id.btn_exit, tv.hasCapability("KeyControl.Back"), this);

        // The color buttons are enabled for every device; their handling is left to onColorButton.
        setupButton(view, R.id.btn_red, true, this);
        setupButton(view, R.id.btn_green, true, this);
        setupButton(view, R.id.btn_yellow, true, this);
        setupButton(view, R.id.btn_blue, true, this);

        return view;
    }

    // Repeats the click every 200 ms while the button is held down.
    private void setupLongPressButton(View view, final int id) {
        final ImageButton button = (ImageButton) view.findViewById(id);
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // On each run while the button is still pressed, the next run is posted 200 ms
                // ahead and then a click is performed. For example, holding for one second gives
                // clicks near 0, 200, 400, 600, 800 and 1000 ms, which is about six steps. After
                // release, the button is redrawn and no further run is posted.
                Runnable repeater = new Runnable() {
                    @Override
                    public void run() {
                        if (button.isPressed()) {
                            button.postDelayed(this, 200);
                            button.performClick();
                        } else {
                            button.postInvalidate();
                            button.invalidate();
                        }
                    }
                };
                button.post(repeater);
                // Returning true consumes the long click, so releasing the button does not add one
                // more ordinary click.
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the device is null-checked here; the capabilities taken from it in each branch are
        // used as returned, except in toggle3D.
        final ConnectableDevice tv = getRemoteProvider().getCurrentDevice();
        if (tv == null)
            return;

        switch (view.getId()) {
            case R.id.btn_power:
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The preference defaults to true, so with no stored value the power-off command
                // is sent at once; false shows a dialog that sends it only from OK.
                boolean easyoff = pref.getBoolean("prefkey_easyoff", true);
                if (easyoff) {
                    powerOff(tv.getCapability(PowerControl.class));
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.alert_title_poweroff)
                            .setMessage(R.string.alert_poweroff_message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The device captured when the button was pressed is used,
                                    // even if the current device has changed by the time OK is
                                    // tapped.
                                    powerOff(tv.getCapability(PowerControl.class));
                                }
                            }).show();
                }

                break;

            case R.id.btn_volume_up:
                volumeUp();
                break;
            case R.id.btn_volume_down:
                volumeDown();
                break;

            case R.id.btn_mute:
                toggleMute(tv.getCapability(VolumeControl.class));
                break;
            case R.id.btn_red:
            case R.id.btn_green:
            case R.id.btn_yellow:
            case R.id.btn_blue:
                // All four colors share one branch and pass their own view id to the subclass.
                onColorButton(view.getId());
                break;

            case R.id.btn_channel_up:
                changeChannel(tv.getCapability(TVControl.class), true);
                break;
            case R.id.btn_channel_down:
                changeChannel(tv.getCapability(TVControl.class), false);
                break;

            case R.id.btn_3d:
                toggle3D(tv.getCapability(TVControl.class));
                break;
            case R.id.btn_home:
                sendHome(tv.getCapability(KeyControl.class));
                break;
            case R.id.btn_back:
                sendBack(tv.getCapability(KeyControl.class));
                break;
            case R.id.btn_exit:
                onExit();
                break;

            case R.id.btn_myapps:
                handleCapability(Capability.Capa.CAPA_MYAPPS);
                break;
        }
    }

    private void sendBack(KeyControl keyControl) {
        keyControl.back(null);
    }

    /**
     * For example, true calls channelUp and false calls channelDown, each without a response
     * listener.
     */
    private void changeChannel(TVControl tvControl, boolean isChannelUp) {
        if (isChannelUp) {
            tvControl.channelUp(null);
        } else {
            tvControl.channelDown(null);
        }
    }

    private void toggleMute(final VolumeControl volumeControl) {
        // This toggle takes two round trips. It reads the mute state first, then sets the opposite
        // in the success callback; for example, a reported true leads to setMute(false). On error,
        // nothing is changed or shown.
        volumeControl.getMute(new VolumeControl.MuteListener() {
            @Override
            public void onError(ServiceCommandError serviceCommandError) {
            }

            @Override
            public void onSuccess(Object o) {
                applyMuteState((Boolean) o);
            }

            public void applyMuteState(Boolean isMuted) {
                volumeControl.setMute(!isMuted, null);
            }
        });
    }

    private void sendHome(KeyControl keyControl) {
        keyControl.home(null);
    }

    private void powerOff(PowerControl powerControl) {
        // Errors are ignored. On success, the hosting activity is told the TV is off, but only if
        // it implements IActivityInterface; a detached fragment has a null activity, so the
        // instanceof check fails and no call is made.
        powerControl.powerOff(new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError serviceCommandError) {
            }

            @Override
            public void onSuccess(Object o) {
                FragmentActivity activity = getActivity();
                if (activity instanceof IActivityInterface)
                    ((IActivityInterface) activity).onTvPoweredOff();
            }

        });
    }

    private void toggle3D(final TVControl control) {
        if (control == null)
            return;
        // Like mute, this reads the current 3D state before writing it; the result may arrive
        // after the view is gone, hence the guard in onError.
        control.get3DEnabled(new TVControl.State3DModeListener() {
            @Override
            public void onError(ServiceCommandError serviceCommandError) {
                // The error code is formatted into the toggle_3d string and shown in a short
                // Snackbar, unless the pad is gone by the time the answer comes.
                if (!isAdded() || getView() == null)
                    return;
                showMessage(getString(R.string.toggle_3d, serviceCommandError.getCode()));
            }

            @Override
            public void onSuccess(Object o) {
                apply3DState((Boolean) o);
            }

            // For example, a reported enabled=true sends set3DEnabled(false), with no listener for
            // the result.
            public void apply3DState(Boolean enabled) {
                control.set3DEnabled(!enabled, null);
            }
        });
    }

    /**
     * Package-private, and called for each click, including the repeated clicks from a held
     * button. The device and its VolumeControl are looked up again on every step.
     */
    void volumeUp() {
        ConnectableDevice device = getRemoteProvider().getCurrentDevice();
        VolumeControl volumeControl = device.getCapability(VolumeControl.class);
        volumeControl.volumeUp(null);
    }

    void volumeDown() {
        ConnectableDevice device = getRemoteProvider().getCurrentDevice();
        VolumeControl volumeControl = device.getCapability(VolumeControl.class);

        volumeControl.volumeDown(null);
    }

    private void showMessage(String message) {
        // Snackbar needs a live view; the only caller checks getView before getting here.
        Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Receives btn_red, btn_green, btn_yellow or btn_blue.
     */
    protected abstract void onColorButton(int buttonId);

    /**
     * Called for btn_exit; the subclass decides what exiting means.
     */
    protected abstract void onExit();
}
