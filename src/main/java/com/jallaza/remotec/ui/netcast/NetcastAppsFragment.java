/*
 * Lists the apps on a Netcast TV and launches the one the user taps, supplying the list loader and
 * click listener to the shared AppsFragment. loadApps asks the service for its app list and gives
 * each AppInfo a new raw-data object holding an icon URL built from the TV's address. The click
 * listener closes any earlier launch session, shows a wait dialog and launches the chosen app. It
 * keeps the new session so the next tap can close it. No extra capability is handled here.
 */
package com.jallaza.remotec.ui.netcast;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.AdapterView;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.AppsFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses Launcher Capability for starting applications support
 */
public class NetcastAppsFragment extends AppsFragment<NetcastTVService> {

    /**
     * Session of the last app that launched successfully. setLaunchSession and closeSession are
     * synchronized on this fragment, so storing a new session and closing the old one do not
     * overlap.
     */
    private LaunchSession launchSession;

    /**
     * Wait dialog for a pending launch. It stays null when the activity is missing or finishing,
     * which is why both launch callbacks null-check it.
     */
    protected ProgressDialog progressDialog;

    private synchronized void setLaunchSession(LaunchSession launchSession) {
        this.launchSession = launchSession;
    }

    /**
     * Closes the stored session, if any, without a result listener. The field keeps its reference
     * until a later successful launch replaces it.
     */
    protected synchronized void closeSession() {
        if (launchSession != null) {
            launchSession.close(null);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The previous app's session is closed before the next app is launched.
            closeSession();
            final AppInfo appInfo = (AppInfo) parent.getItemAtPosition(position);
            JSONObject params = null;
            try {
                // Items built by loadApps carry only an "icon" entry, so for them this lookup
                // throws and params stays null; null is then passed as the launch parameters.
                params = appInfo.getRawData().getJSONObject("params");
            } catch (JSONException ignored) {
            }

            final NetcastTVService service = getService();
            if (service == null) {
                return;
            }

            // The dialog reference is cleared first, so that when the activity is gone or
            // finishing the method returns without a dialog and without launching.
            progressDialog = null;

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.wait_response));

            // On success the dialog is hidden and the session is kept for closeSession. On error
            // the dialog is hidden and a snackbar reports the failure.
            service.getLauncher()
                    .launchAppWithInfo(appInfo, params, new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession object) {
                            // hide the dialog
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            // retain the LaunchSession of the current app
                            setLaunchSession(object);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            // error has occurred, close dialog
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            showSnackbar(R.string.error_app_launcher);
                        }
                    });
        }
    };

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener() {
        return itemClickListener;
    }

    /**
     * Builds the base of the TV's data API from the service description's IP address plus a fixed
     * port and path. loadApps appends the icon query to it.
     */
    private String buildApiUrl(ServiceDescription desc) {
        StringBuilder sb = new StringBuilder();
        // base
        sb.append("http://").append(desc.getIpAddress()).append(":")
                .append("8080").append("/udap").append("/api").append("/data");
        return sb.toString();
    }

    @Override
    protected void loadApps(final ResponseListener<List<AppInfo>> allAppsListener) {
        final NetcastTVService service = getService();
        service.getAppList(new Launcher.AppListListener() {
            @Override
            public void onSuccess(List<AppInfo> object) {
                // The base URL is computed once per response and shared by every item.
                ServiceDescription serviceDescription = service.getServiceDescription();
                String api = buildApiUrl(serviceDescription);
                for (AppInfo appInfo :
                        object) {
                    // Each AppInfo's raw data is replaced by a new object holding only an icon
                    // URL. Its query names the icon target, the app id and the URL-encoded app
                    // name, so an app named "My App" becomes appname=My+App. If encoding or put
                    // fails, the object stays empty but is still attached.
                    JSONObject rawData = new JSONObject();
                    try {
                        rawData.put("icon", String.format("%s?target=appicon_get&auid=%s&appname=%s", api, appInfo.getId(), URLEncoder.encode(appInfo.getName(), "UTF-8")));
                    } catch (JSONException | UnsupportedEncodingException ignored) {
                    }
                    appInfo.setRawData(rawData);
                }
                // The same list, now carrying icon data, goes to the caller's listener; errors
                // pass through unchanged.
                allAppsListener.onSuccess(object);
            }

            @Override
            public void onError(ServiceCommandError error) {
                allAppsListener.onError(error);
            }
        });
    }

    @Override
    public String getServiceName() {
        return "Netcast TV";
    }

    @Override
    protected void handleCapability(Capability.Capa capa) {
        //no capa
    }

    /**
     * Reports no capability as supported, consistent with the empty handleCapability above.
     */
    @Override
    protected boolean isCapaSupported(Capability.Capa capa) {
        return false;
    }
}
