/*
 * Lists the launch points of a webOS TV and launches the one the user taps, supplying the list
 * loader and click listener to the shared AppsFragment. loadApps turns each launch-point JSON
 * object into an AppInfo whose raw data is that object, so a tap can pass its "params" entry to
 * the launcher. The click path closes the previous launch session, shows a wait dialog and posts a
 * 3-second handler message that dismisses the dialog if no launch callback arrives first. Each
 * callback removes that pending message.
 */
package com.jallaza.remotec.ui.webos;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.ui.common.AppsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppsFragment extends AppsFragment<WebOSTVService> {
    /**
     * Session of the last app that launched successfully. It is stored and closed only inside
     * synchronized methods, so the two do not overlap.
     */
    private LaunchSession launchSession;

    private ProgressDialog progressDialog;

    private synchronized void setLaunchSession(LaunchSession launchSession) {
        this.launchSession = launchSession;
    }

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
                // A launch point without a "params" object leaves params null; the exception is
                // printed and the launch still goes ahead.
                params = appInfo.getRawData().getJSONObject("params");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final WebOSTVService service = getService();
            if (service == null) {
                return;
            }

            // Cleared so that when the activity is gone or finishing no dialog is shown and the
            // method returns before launching.
            progressDialog = null;

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Removing any pending dismiss message first stops an earlier timeout from closing
            // this new dialog early.
            handler.removeMessages(WHAT_DISMISS_DIALOG_LAUNCH_APP);
            progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.wait_response));
            // dismiss the dialog anyway if the TV does not answer in time
            handler.sendEmptyMessageDelayed(WHAT_DISMISS_DIALOG_LAUNCH_APP, 3000);

            service.getLauncher()
                    .launchAppWithInfo(appInfo, params, new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession o) {
                            // hide the dialog
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            // The timeout is cancelled because the dialog is already dismissed;
                            // the error path does the same.
                            handler.removeMessages(WHAT_DISMISS_DIALOG_LAUNCH_APP);
                            // retain the LaunchSession of the current app
                            setLaunchSession(o);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            // error has occurred, close dialog
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            handler.removeMessages(WHAT_DISMISS_DIALOG_LAUNCH_APP);
                            showSnackbar(R.string.error_app_launcher);
                        }
                    });
        }
    };

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds the fragment, and the dismiss runs on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DISMISS_DIALOG_LAUNCH_APP:
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Message code for the launch timeout; it only needs to differ from other codes sent to this
     * handler.
     */
    private static final int WHAT_DISMISS_DIALOG_LAUNCH_APP = 10010;

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener() {
        return itemClickListener;
    }

    @Override
    protected void loadApps(final ResponseListener<List<AppInfo>> allAppsListener) {
        WebOSTVService service = getService();
        service.getLaunchPoints(new WebOSTVService.LaunchPointsListener() {
            @Override
            public void onSuccess(JSONArray object) {
                parseLaunchPoints(object);
            }

            public void parseLaunchPoints(JSONArray launchPoints) {
                List<AppInfo> allAppsList = new ArrayList<AppInfo>();

                // An element missing a string "id" or "title" throws JSONException and is skipped.
                // The result can therefore be shorter than the array, or empty.
                for (int i = 0; i < launchPoints.length(); i++) {
                    try {
                        JSONObject item = (JSONObject) launchPoints.get(i);
                        AppInfo appInfo = new AppInfo();
                        appInfo.setId(item.getString("id"));
                        appInfo.setName(item.getString("title"));
                        // The whole launch-point object is kept as raw data so that a later tap
                        // can read its "params" entry.
                        appInfo.setRawData(item);

                        allAppsList.add(appInfo);
                    } catch (JSONException ignored) {
                    }
                }
                allAppsListener.onSuccess(allAppsList);
            }

            @Override
            public void onError(ServiceCommandError error) {
                allAppsListener.onError(error);
            }
        });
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
