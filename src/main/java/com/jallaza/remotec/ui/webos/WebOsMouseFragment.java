/*
 * Tunes the shared mouse screen for a webOS TV. Scroll sensitivity is 0.25 and pointer sensitivity
 * 0.7, against 1.0 for both on Netcast. Exit uses the service's exit command, and no capability is
 * supported.
 */
package com.jallaza.remotec.ui.webos;

import com.connectsdk.service.WebOSTVService;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.MouseFragment;

public class WebOsMouseFragment extends MouseFragment<WebOSTVService> {
    @Override
    protected boolean shouldScroll(float distanceY) {
        // Unlike the Netcast version, no distance is accumulated, so every scroll callback is
        // allowed to scroll.
        return true;
    }

    @Override
    protected float getScrollSensitivity() {
        return 0.25f;
    }

    @Override
    protected float getPointerSensitivity() {
        return 0.7f;
    }

    @Override
    public String getServiceName() {
        return "webOS TV";
    }

    @Override
    protected void handleCapability(Capability.Capa capa) {

    }

    @Override
    protected boolean isCapaSupported(Capability.Capa capa) {
        return false;
    }

    /**
     * Does nothing when no service is connected.
     */
    @Override
    protected void onExitRequested() {
        final WebOSTVService service = getService();
        if (service == null) {
            return;
        }
        service.exit(null);
    }
}
