/*
 * Shows a fixed second-screen layout for a webOS TV. It only inflates the layout and reports the
 * service name; no control is wired to the service and no capability is supported.
 */
package com.jallaza.remotec.ui.webos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.connectsdk.service.WebOSTVService;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.BaseRemoteFragment;

public class WebOsSecondScreenFragment extends BaseRemoteFragment<WebOSTVService> {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_web_os_second_screen, container, false);
    }

    @Override
    protected String getServiceName() {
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
