/*
 * Media button panel whose buttons are shown according to the current device's reported
 * capabilities or the subclass's isCapaSupported, with every click routed through one onClick.
 * Back and channel-list send keys directly through KeyControl. Play, pause, stop, fast-forward and
 * rewind go to onMediaKeyPressed, and exit goes to onExitPressed. The remaining buttons are mapped
 * to Capa values and passed to handleCapability. With no current device, no button gets a listener
 * and each keeps its layout state.
 */
package com.jallaza.remotec.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.jallaza.remotec.ISmartTvProvider;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.capability.Capability;

/***
 * The abstract {@link Fragment} of Media Button panel.
 *
 */
public abstract class MediaFragment<T> extends BaseRemoteFragment<T> implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mediaPanelView = inflater.inflate(R.layout.fragment_media, container, false);

        ISmartTvProvider tvProvider = getRemoteProvider();
        ConnectableDevice currentDevice = tvProvider.getCurrentDevice();
        // Buttons are set up only while a device is connected.
        if (currentDevice != null) {

            // The Back capability controls both the back and the exit button.
            boolean bSupportKeyControl =
                currentDevice.hasCapability(KeyControl.Back);
            setupButton(mediaPanelView, R.id.btn_back, bSupportKeyControl, this);
            setupButton(mediaPanelView, R.id.btn_exit, bSupportKeyControl, this);
            setupButton(mediaPanelView, R.id.btn_play, currentDevice.hasCapability("MediaControl.Play"), this);
            setupButton(mediaPanelView, R.id.btn_stop, currentDevice.hasCapability("MediaControl.Stop"), this);
            setupButton(mediaPanelView, R.id.btn_pause, currentDevice.hasCapability("MediaControl.Pause"), this);
            // Fast-forward, rewind and channel-list are shown for every connected device, whatever
            // it reports.
            setupButton(mediaPanelView, R.id.btn_fast_forward, true, this);
            setupButton(mediaPanelView, R.id.btn_rewind, true, this);
            setupButton(mediaPanelView, R.id.btn_record, isCapaSupported(Capability.Capa.CAPA_RECORD), this);
            setupButton(mediaPanelView, R.id.btn_channel_list, true, this);

            // These buttons depend on the subclass's isCapaSupported rather than on capabilities
            // reported by the device.
            setupButton(mediaPanelView, R.id.btn_ratio, isCapaSupported(Capability.Capa.CAPA_RATIO), this);
            setupButton(mediaPanelView, R.id.btn_avmode, isCapaSupported(Capability.Capa.CAPA_AVMODE), this);
            setupButton(mediaPanelView, R.id.btn_energy, isCapaSupported(Capability.Capa.CAPA_ECO), this);
            setupButton(mediaPanelView, R.id.btn_pip, isCapaSupported(Capability.Capa.CAPA_PIP), this);
            setupButton(mediaPanelView, R.id.btn_pip_minus, isCapaSupported(Capability.Capa.CAPA_PIP_MINUS), this);
            setupButton(mediaPanelView, R.id.btn_pip_plus, isCapaSupported(Capability.Capa.CAPA_PIP_PLUS), this);
            setupButton(mediaPanelView, R.id.btn_fav, isCapaSupported(Capability.Capa.CAPA_FAV), this);
            setupButton(mediaPanelView, R.id.btn_livetv, isCapaSupported(Capability.Capa.CAPA_LIVETV), this);
            setupButton(mediaPanelView, R.id.btn_mark, isCapaSupported(Capability.Capa.CAPA_MARK), this);
        }
        return mediaPanelView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btn_exit:
                onExitPressed();
                break;
            case R.id.btn_back:
                sendBackKey();
                break;
            case R.id.btn_play:
            case R.id.btn_pause:
            case R.id.btn_stop:
            case R.id.btn_fast_forward:
            case R.id.btn_rewind:
                onMediaKeyPressed(id);
                break;
            case R.id.btn_channel_list:
                // Channel-list sends the DASH key code; the null listener means the result is not
                // observed, and nothing is sent without a KeyControl.
                KeyControl keyControl = getRemoteProvider().getKeyControl();
                if (keyControl != null)
                    keyControl.sendKeyCode(KeyControl.KeyCode.DASH, null);
                break;
            // Every other id, including the capability buttons, falls through to
            // handleCapabilityButton.
            default:
                handleCapabilityButton(id);
                break;
        }
    }

    /**
     * Maps a button id to its Capa value and passes it to handleCapability; unknown ids are
     * ignored. For example, btn_energy maps to CAPA_ECO.
     */
    private void handleCapabilityButton(int id) {
        switch (id) {
            case R.id.btn_record:
                handleCapability(Capability.Capa.CAPA_RECORD);
                break;
            case R.id.btn_avmode:
                handleCapability(Capability.Capa.CAPA_AVMODE);
                break;
            case R.id.btn_pip:
                handleCapability(Capability.Capa.CAPA_PIP);
                break;
            case R.id.btn_livetv:
                handleCapability(Capability.Capa.CAPA_LIVETV);
                break;
            case R.id.btn_energy:
                handleCapability(Capability.Capa.CAPA_ECO);
                break;
            case R.id.btn_pip_plus:
                handleCapability(Capability.Capa.CAPA_PIP_PLUS);
                break;
            case R.id.btn_mark:
                handleCapability(Capability.Capa.CAPA_MARK);
                break;
            case R.id.btn_ratio:
                handleCapability(Capability.Capa.CAPA_RATIO);
                break;
            case R.id.btn_pip_minus:
                handleCapability(Capability.Capa.CAPA_PIP_MINUS);
                break;
            case R.id.btn_fav:
                handleCapability(Capability.Capa.CAPA_FAV);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when the provider has no KeyControl; the null listener ignores the result.
     */
    private void sendBackKey() {
        KeyControl keyControl = getRemoteProvider().getKeyControl();
        if (keyControl == null)
            return;
        keyControl.back(null);
    }

    /**
     * Receives the raw view id of the play, pause, stop, fast-forward or rewind button.
     */
    public abstract void onMediaKeyPressed(int id);
    protected abstract void onExitPressed();
}
