/*
 * Maps the shared media screen's buttons and extra capability buttons to commands for a Netcast
 * TV. Play, pause and stop go through the remote provider's MediaControl. Rewind, fast forward,
 * exit and every supported capability are sent as raw key codes through sendKeyCodeCustom.
 * isCapaSupported lists exactly the ten capabilities that handleCapability maps, so a capability
 * reports support only when it has a key code here.
 */
package com.jallaza.remotec.ui.netcast;

import android.view.View;

import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.capability.MediaControl;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.MediaFragment;

/**
 *
 * Media control support on Netcast TV
 */
public class NetcastMediaFragment extends MediaFragment<NetcastTVService> implements View.OnClickListener {
    @Override
    public void onMediaKeyPressed(int id) {
        // Both MediaControl and the service must be present. If either is missing, the press is
        // ignored, including the key-code buttons that do not use MediaControl.
        MediaControl mediaControl = getRemoteProvider().getMediaControl();
        if (mediaControl == null) {
            return;
        }

        final NetcastTVService service = getService();
        if (service == null) {
            return;
        }

        // View ids not listed here do nothing.
        switch (id) {
            // Rewind and fast forward send key codes instead of calling MediaControl.
            case R.id.btn_rewind:
                service.sendKeyCodeCustom(37, null);
                break;

            case R.id.btn_play:
                mediaControl.play(null);
                break;

            case R.id.btn_pause:
                mediaControl.pause(null);
                break;

            case R.id.btn_fast_forward:
                service.sendKeyCodeCustom(36, null);
                break;

            case R.id.btn_stop:
                mediaControl.stop(null);
                break;
        }
    }

    @Override
    protected void onExitPressed() {
        final NetcastTVService service = getService();
        if (service == null) {
            return;
        }

        // Exit is a raw key code, and the same code serves exit in the Netcast mouse, number pad
        // and volume fragments.
        service.sendKeyCodeCustom(412, null);
    }

    @Override
    public String getServiceName() {
        return "Netcast TV";
    }

    @Override
    protected void handleCapability(Capability.Capa capa) {
        final NetcastTVService service = getService();
        if (service == null) {
            return;
        }

        // Each capability maps to one key code. Capabilities without a case send nothing.
        switch (capa) {
            case CAPA_RECORD:
                service.sendKeyCodeCustom(40, null);
                break;
            case CAPA_RATIO:
                service.sendKeyCodeCustom(46, null);
                break;
            case CAPA_AVMODE:
                service.sendKeyCodeCustom(410, null);
                break;
            case CAPA_ECO:
                service.sendKeyCodeCustom(409, null);
                break;
            case CAPA_PIP:
                service.sendKeyCodeCustom(48, null);
                break;
            case CAPA_PIP_MINUS:
                service.sendKeyCodeCustom(415, null);
                break;
            case CAPA_PIP_PLUS:
                service.sendKeyCodeCustom(414, null);
                break;
            case CAPA_FAV:
                service.sendKeyCodeCustom(404, null);
                break;
            case CAPA_LIVETV:
                service.sendKeyCodeCustom(43, null);
                break;
            case CAPA_MARK:
                service.sendKeyCodeCustom(52, null);
                break;
        }
    }

    @Override
    protected boolean isCapaSupported(Capability.Capa capa) {
        // Must list the same capabilities as the switch in handleCapability. A key code added
        // there but not here would still be reported as unsupported.
        switch (capa) {
            case CAPA_RECORD:
            case CAPA_RATIO:
            case CAPA_AVMODE:
            case CAPA_ECO:
            case CAPA_PIP:
            case CAPA_PIP_MINUS:
            case CAPA_PIP_PLUS:
            case CAPA_FAV:
            case CAPA_LIVETV:
            case CAPA_MARK:
                return true;
        }
        return false;
    }
}
