/*
 * Base class for remote-panel fragments that reach the connected TV through the Application, which
 * must implement ISmartTvProvider for anything to be found. getRemoteProvider resolves that
 * provider. getService uses it to look up the current device's service under the subclass's
 * getServiceName and casts it to T. setupButton shows or hides a panel button by device support
 * and attaches its listener. Subclasses supply the capability test, the service name and the
 * capability handler.
 */
package com.jallaza.remotec.ui.common;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.jallaza.remotec.ISmartTvProvider;
import com.jallaza.remotec.ui.capability.Capability;

/***
 * Abstract Class supporting Fragements which needs ConnectableDevice.
 *
 */
public abstract class BaseRemoteFragment<T> extends Fragment {
    /**
     * Returns null when the fragment is not attached or the Application is not an
     * ISmartTvProvider.
     */
    public ISmartTvProvider getRemoteProvider() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        Application application = activity.getApplication();
        if (application instanceof ISmartTvProvider) {
            return (ISmartTvProvider) application;
        }
        return null;
    }

    /**
     * A button missing from the layout is skipped. INVISIBLE keeps its space in the layout, and
     * the listener is attached even to hidden buttons.
     */
    public void setupButton(View rootView, int btnId, boolean bSupportedDevice, View.OnClickListener listener) {
        View btn = rootView.findViewById(btnId);
        if (btn == null) {
            return;
        }
        btn.setVisibility(bSupportedDevice ? View.VISIBLE : View.INVISIBLE);
        btn.setOnClickListener(listener);
    }

    abstract protected boolean isCapaSupported(Capability.Capa capaCode);
    abstract protected String getServiceName();
    abstract protected void handleCapability(Capability.Capa capaCode);

    public T getService() {
        ISmartTvProvider tvProvider = getRemoteProvider();
        if (tvProvider == null || tvProvider.getCurrentDevice() == null) {
            return null;
        }

        ConnectableDevice device = tvProvider.getCurrentDevice();
        DeviceService service = device.getServiceByName(getServiceName());
        // The cast is unchecked because of generic erasure, so a service of the wrong type fails
        // only where the caller uses it as T.
        return (T)service;
    }
}
