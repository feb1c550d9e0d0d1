/*
 * Handles the webOS parts of the shared volume and channel screen. The four color buttons call the
 * service's matching color commands, and exit calls its exit command. isCapaSupported returns
 * false for every capability, and handleCapability does nothing.
 */
package com.jallaza.remotec.ui.webos;

import android.view.View;

import com.connectsdk.service.WebOSTVService;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.VolumeChFragment;

public class WebOsVolumeChFragment extends VolumeChFragment<WebOSTVService> implements View.OnClickListener {
    @Override
    protected boolean isCapaSupported(Capability.Capa capa) {
        switch (capa) {
            default:
                return false;
        }
    }

    @Override
    protected void handleCapability(Capability.Capa capa) {
    }

    /**
     * Color buttons are matched by view id. Unlisted ids, or a missing service, send nothing.
     */
    @Override
    protected void onColorButton(int colorButtonId) {
        final WebOSTVService service = getService();
        if (service == null) {
            return;
        }

        switch (colorButtonId) {
            case R.id.btn_green:
                service.green(null);
                break;
            case R.id.btn_red:
                service.red(null);
                break;
            case R.id.btn_yellow:
                service.yellow(null);
                break;
            case R.id.btn_blue:
                service.blue(null);
                break;
        }
    }

    @Override
    protected void onExit() {
        final WebOSTVService service = getService();
        if (service == null) {
            return;
        }

        // Exit uses the service's own exit command rather than a raw key code.
        service.exit(null);
    }

    @Override
    public String getServiceName() {
        return "webOS TV";
    }
}
