/*
 * Sends the shared number pad's exit, info and TV settings actions to a Netcast TV as raw key
 * codes through sendKeyCodeCustom. No capability is supported.
 */
package com.jallaza.remotec.ui.netcast;

import android.view.View;

import com.connectsdk.service.NetcastTVService;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.NumberPadFragment;

public class NetcastNumberPadFragment extends NumberPadFragment<NetcastTVService> implements View.OnClickListener {
    @Override
    protected void onExit() {
        // Each handler checks for a service first and does nothing when none is connected.
        final NetcastTVService service = getService();
        if (service == null) {
            return;
        }

        // Same exit key code as the other Netcast fragments.
        service.sendKeyCodeCustom(412, null);
    }

    @Override
    protected void onInfo() {
        final NetcastTVService service = getService();
        if (service == null) {
            return;
        }

        service.sendKeyCodeCustom(45, null);
    }

    @Override
    protected void onTvSettings() {
        final NetcastTVService service = getService();
        if (service == null) {
            return;
        }

        // The TV settings button is served by its own key code, not a menu command.
        service.sendKeyCodeCustom(22, null);
    }

    @Override
    public String getServiceName() {
        return "Netcast TV";
    }

    @Override
    protected void handleCapability(Capability.Capa capa) {
    }

    @Override
    protected boolean isCapaSupported(Capability.Capa capa) {
        return false;
    }
}
