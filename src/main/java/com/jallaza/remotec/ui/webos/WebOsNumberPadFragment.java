/*
 * Sends the shared number pad's exit, info and TV settings actions to a webOS TV through the
 * service's exit, info and menu commands. Each handler does nothing when no service is connected,
 * and no capability is supported.
 */
package com.jallaza.remotec.ui.webos;

import android.view.View;

import com.connectsdk.service.WebOSTVService;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.NumberPadFragment;

public class WebOsNumberPadFragment extends NumberPadFragment<WebOSTVService> implements View.OnClickListener {
    @Override
    protected void onExit() {
        final WebOSTVService service = getService();
        if (service == null) {
            return;
        }

        service.exit(null);
    }

    @Override
    protected void onInfo() {
        final WebOSTVService service = getService();
        if (service == null) {
            return;
        }

        service.info(null);
    }

    @Override
    protected void onTvSettings() {
        final WebOSTVService service = getService();
        if (service == null) {
            return;
        }

        // The TV settings button is served by the service's menu command.
        service.menu(null);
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
}
