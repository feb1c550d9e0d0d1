/*
 * Maps the shared media screen's buttons to a webOS TV. All five media buttons go through the
 * remote provider's MediaControl, and exit uses the service's exit command. isCapaSupported
 * reports only CAPA_RECORD as supported.
 */
package com.jallaza.remotec.ui.webos;

import android.view.View;

import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.MediaControl;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.MediaFragment;

public class WebOsMediaFragment extends MediaFragment<WebOSTVService> implements View.OnClickListener {
    @Override
    public void onMediaKeyPressed(int id) {
        // Without a MediaControl every press is ignored. No service check is needed here because
        // only MediaControl is used.
        MediaControl mediaControl = getRemoteProvider().getMediaControl();
        if (mediaControl == null) {
            return;
        }

        // View ids not listed here do nothing.
        switch (id) {
            case R.id.btn_rewind:
                mediaControl.rewind(null);
                break;

            case R.id.btn_play:
                mediaControl.play(null);
                break;

            case R.id.btn_pause:
                mediaControl.pause(null);
                break;

            case R.id.btn_fast_forward:
                mediaControl.fastForward(null);
                break;

            case R.id.btn_stop:
                mediaControl.stop(null);
                break;
        }
    }

    @Override
    protected void onExitPressed() {
        final WebOSTVService service = getService();
        if (service == null) {
            return;
        }

        service.exit(null);
    }

    @Override
    public String getServiceName() {
        return "webOS TV";
    }

    @Override
    protected void handleCapability(Capability.Capa capa) {
        // Every capability, including CAPA_RECORD, reaches the default branch and sends nothing.
        switch (capa) {
            default:
                break;
        }
    }

    @Override
    protected boolean isCapaSupported(Capability.Capa capa) {
        switch (capa) {
            case CAPA_RECORD:
                return true;
        }
        return false;
    }
}
