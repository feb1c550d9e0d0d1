/*
 * Handles the Netcast-specific parts of the shared volume and channel screen. The four color
 * buttons, exit and the single CAPA_MYAPPS capability are each sent as a raw key code through
 * sendKeyCodeCustom. isCapaSupported reports only CAPA_MYAPPS, the one capability that
 * handleCapability maps.
 */
package com.jallaza.remotec.ui.netcast;

import android.view.View;

import com.connectsdk.service.NetcastTVService;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.VolumeChFragment;

public class NetcastVolumeChFragment extends VolumeChFragment<NetcastTVService> implements View.OnClickListener {
    @Override
    protected boolean isCapaSupported(Capability.Capa capa) {
        // Must stay in step with handleCapability; any other capability returns false.
        switch (capa) {
            case CAPA_MYAPPS:
                return true;

        }
        return false;
    }

    @Override
    protected void handleCapability(Capability.Capa capa) {
        final NetcastTVService service = getService();
        if (service == null) {
            return;
        }

        switch (capa) {
            case CAPA_MYAPPS:
                service.sendKeyCodeCustom(417, null);
                break;
        }
    }

    /**
     * Color buttons are matched by view id. Unlisted ids, or a missing service, send nothing.
     */
    @Override
    protected void onColorButton(int colorButtonId) {
        final NetcastTVService service = getService();
        if (service == null) {
            return;
        }

        switch (colorButtonId) {
            case R.id.btn_green:
                service.sendKeyCodeCustom(30, null);
                break;
            case R.id.btn_red:
                service.sendKeyCodeCustom(31, null);
                break;
            case R.id.btn_yellow:
                service.sendKeyCodeCustom(32, null);
                break;
            case R.id.btn_blue:
                service.sendKeyCodeCustom(29, null);
                break;
        }
    }

    @Override
    protected void onExit() {
        final NetcastTVService service = getService();
        if (service == null) {
            return;
        }

        // Same exit key code as the other Netcast fragments.
        service.sendKeyCodeCustom(412, null);
    }

    @Override
    public String getServiceName() {
        return "Netcast TV";
    }
}
