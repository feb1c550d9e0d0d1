/*
 * Shows a number pad that sends digit and back keys to the current TV through Connect SDK and
 * hands exit, settings and info presses to subclass hooks. onCreateView inflates the layout and
 * sets up the ad banner, then registers each button with setupButton together with the result of a
 * capability check on the current device. onClick sends the matching command through the
 * provider's KeyControl, or opens the input picker through its ExternalInputControl. The banner
 * view found during onCreateView is kept in a field so that onDestroyView can release it.
 */
package com.jallaza.remotec.ui.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jallaza.remotec.IBillingManager;
import com.jallaza.remotec.ISmartTvProvider;
import com.jallaza.remotec.R;
import com.jallaza.remotec.util.tinacbilling.IItemInfo;

public abstract class NumberPadFragment<T> extends BaseRemoteFragment<T> implements View.OnClickListener {
    /**
     * Set by loadBannerAd on every onCreateView, before the device check can return early, so
     * onDestroyView always has a banner view from the same layout.
     */
    private AdView adView;

    public NumberPadFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_number_pad, container, false);
        // Runs before the device check, so the banner is handled even when no TV is selected.
        loadBannerAd(view);

        ISmartTvProvider tvProvider = getRemoteProvider();
        // With no provider or device, the layout comes back without any button being passed to
        // setupButton.
        if (tvProvider == null || tvProvider.getCurrentDevice() == null)
            return view;
        ConnectableDevice tv = tvProvider.getCurrentDevice();

        // All ten digits, plus settings and info below, depend on "KeyControl.KeyCode". Input
        // instead depends on "ExternalInputControl.Picker.Launch", and back and exit depend on
        // "KeyControl.Back".
        setupButton(view, R.id.btn_num0, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_num1, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_num2, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_num3, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_num4, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_num5, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_num6, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_num7, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_num8, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_num9, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_input, tv.hasCapability("ExternalInputControl.Picker.Launch"), this);
        setupButton(view, R.id.btn_setting_tv, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_info, tv.hasCapability("KeyControl.KeyCode"), this);
        setupButton(view, R.id.btn_back, tv.hasCapability("KeyControl.Back"), this);
        setupButton(view, R.id.btn_exit, tv.hasCapability("KeyControl.Back"), this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Without key control, no button acts, including exit, settings and info, which send no
        // key code; input has its own capability.
        KeyControl keyControl = getRemoteProvider().getKeyControl();
        if (keyControl == null && view.getId() != R.id.btn_input)
            return;

        // Each branch uses a null response listener, so command results are not reported back to
        // this pad.
        switch (view.getId()) {
            case R.id.btn_back:
                keyControl.back(null);
                break;
            case R.id.btn_exit:
                onExit();
                break;
            case R.id.btn_num0:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_0, null);
                break;
            case R.id.btn_num1:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_1, null);
                break;
            case R.id.btn_num2:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_2, null);
                break;
            case R.id.btn_num3:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_3, null);
                break;
            case R.id.btn_num4:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_4, null);
                break;
            case R.id.btn_num5:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_5, null);
                break;
            case R.id.btn_num6:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_6, null);
                break;
            case R.id.btn_num7:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_7, null);
                break;
            case R.id.btn_num8:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_8, null);
                break;
            case R.id.btn_num9:
                keyControl.sendKeyCode(KeyControl.KeyCode.NUM_9, null);
                break;

            case R.id.btn_setting_tv:
                onTvSettings();
                break;
            case R.id.btn_info:
                onInfo();
                break;

            // This branch is the one case reached when KeyControl is null, because the guard above
            // lets btn_input through.
            case R.id.btn_input:
                showInputPicker();
                break;
        }
    }

    private void showInputPicker() {
        // The input control is fetched again on each press rather than held between calls.
        getRemoteProvider().getExternalInputControl().launchInputPicker(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the banner after the base class tears down its view state; adView here is the
        // one found in the most recently inflated layout.
        adView.destroy();
    }

    /**
     * Hook that onClick calls for btn_setting_tv; subclasses decide what it does.
     */
    protected abstract void onTvSettings();

    /**
     * Hook that onClick calls for btn_info.
     */
    protected abstract void onInfo();

    /**
     * Hook that onClick calls for btn_exit.
     */
    protected abstract void onExit();

    private void loadBannerAd(View view) {
        adView = (AdView) view.findViewById(R.id.ad_smart_remote_banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        FragmentActivity activity = getActivity();
        // When the fragment is not attached, neither branch runs, so the banner neither loads nor
        // hides.
        if (activity != null) {
            // The application object must implement IBillingManager, or this cast throws.
            IBillingManager billingManager = (IBillingManager) activity.getApplication();
            IItemInfo purchaedItem = billingManager.getItemInfo();
            // A purchased item hides the banner with GONE and sends no ad request; otherwise the
            // request built above is loaded.
            if (purchaedItem.isPurchased()) {
                adView.setVisibility(View.GONE);
            } else {
                adView.loadAd(adRequest);
            }
        }
    }

}
