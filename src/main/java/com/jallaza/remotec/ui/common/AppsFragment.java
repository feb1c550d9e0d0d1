/*
 * Shows the TV's apps in a grid, and loads a banner ad only when the billing item is not
 * purchased. onCreateView inflates the layout, sets up the banner, and attaches a TvAppAdapter and
 * the subclass's click listener. Only when getService finds a service does it subscribe to
 * running-app updates (if the device reports that capability) and call loadApps with the shared
 * appListListener. That listener fills the adapter on success, or hides the waiting view and shows
 * a snackbar on error. onDestroyView ends the subscription and destroys the banner, and onDetach
 * empties the adapter.
 */
package com.jallaza.remotec.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jallaza.remotec.IBillingManager;
import com.jallaza.remotec.ISmartTvProvider;
import com.jallaza.remotec.R;
import com.jallaza.remotec.ui.TvAppAdapter;
import com.jallaza.remotec.ui.capability.Capability;
import com.jallaza.remotec.util.tinacbilling.IItemInfo;

import java.util.List;

/***
 * The abstract {@link Fragment} of Apps panel.
 *
 */
public abstract class AppsFragment<T> extends BaseRemoteFragment<T>{

    private GridView appGrid;
    private View waitingView;

    private AdView adBanner;
    /**
     * Set only when the device reports Launcher.RunningApp.Subscribe; otherwise it stays null,
     * which onDestroyView checks for.
     */
    ServiceSubscription<Launcher.AppInfoListener> appInfoSubscription;

    /**
     * Handed to loadApps, so its callbacks use appGrid and waitingView; onCreateView assigns both
     * before calling loadApps.
     */
    private ResponseListener<List<AppInfo>> appListListener = new ResponseListener<List<AppInfo>>() {
        @Override
        public void onSuccess(List<AppInfo> appList) {
            showApps(appList);
        }

        @Override
        public void onError(ServiceCommandError error) {
            waitingView.setVisibility(View.GONE);
            // Snackbar.make needs the fragment's view, so a late error after the view is gone only
            // hides the waiting view.
            if (getView() != null)
                showSnackbar(R.string.error_app_list);
        }
        public void showApps(List<AppInfo> appList) {
            waitingView.setVisibility(View.GONE);
            appGrid.setVisibility(View.VISIBLE);
            TvAppAdapter appAdapter = (TvAppAdapter) appGrid.getAdapter();
            // Clearing first makes a repeated load replace the grid's contents instead of
            // appending to them.
            appAdapter.clear();
            appAdapter.addAll(appList);
        }
    };
    /**
     * The Application must implement IBillingManager. Without an activity the banner is neither
     * loaded nor hidden, but adBanner is still assigned for onDestroyView.
     */
    private void initAdBanner(View rootView) {
        adBanner = (AdView) rootView.findViewById(R.id.ad_smart_remote_banner);
        AdRequest adBannerRequest = new AdRequest.Builder()
                .build();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            IBillingManager iBillingManager = (IBillingManager) activity.getApplication();
            IItemInfo purchaedItem = iBillingManager.getItemInfo();
            if (purchaedItem.isPurchased() == false) {
                adBanner.loadAd(adBannerRequest);
            }
            else {
                adBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called once per onCreateView; the listener it returns receives clicks on grid items.
     */
    abstract protected AdapterView.OnItemClickListener createItemClickListener();
    /**
     * Implementations report the result through the given listener's onSuccess or onError.
     */
    abstract protected void loadApps(ResponseListener<List<AppInfo>> appListListener);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleCapability(Capability.Capa capaCode) {
        //  AppsFragment has no capability buttons so do nothing
    }

    @Override
    protected boolean isCapaSupported(Capability.Capa capaCode) {
        //  AppsFragment has no capability buttons so do nothing
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tvapp_list, container, false);

        // If current user has purchased our app, we won't show ad
        initAdBanner(view);

        // Uses the application context, so the adapter does not hold a reference to the activity.
        TvAppAdapter appAdapter = new TvAppAdapter(getActivity().getApplicationContext(), R.layout.fragment_tvapp);

        // Set the adapter
        appGrid = (GridView) view.findViewById(R.id.tvapp_grid);
        appGrid.setAdapter(appAdapter);
        appGrid.setOnItemClickListener(createItemClickListener());

        waitingView = view.findViewById(R.id.tvapp_waiting);
        // With no service, neither the subscription nor loadApps runs, so the grid is never filled
        // for this view.
        T service = getService();
        if (service != null) {
            ISmartTvProvider tvProvider = getRemoteProvider();
            final boolean bSubscribe = tvProvider.getCurrentDevice().hasCapability("Launcher.RunningApp.Subscribe");
            if (bSubscribe == true) {
                appInfoSubscription = tvProvider.getLauncher().subscribeRunningApp(new Launcher.AppInfoListener() {
                    @Override
                    public void onSuccess(AppInfo object) {
                        updateAppInfo(object);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }

                    public void updateAppInfo(AppInfo appInfo) {
                    }

                });
            }

            loadApps(appListListener);


        }


        return view;
    }

    /**
     * The snackbar is indefinite and stays until its OK action dismisses it; nothing is shown once
     * the activity is gone or finishing.
     */
    protected void showSnackbar(int messageId) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            final Snackbar snackbar = Snackbar.make(getView(), messageId, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's subscription and banner go with it; the next view makes its own.
        if (appInfoSubscription != null) {
            appInfoSubscription.unsubscribe();
            appInfoSubscription = null;
        }
        // adBanner is assigned in initAdBanner before its activity check, so it is set whenever
        // onCreateView has run.
        adBanner.destroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Empties the adapter so the app list is dropped when the fragment leaves its activity.
        TvAppAdapter appAdapter = (TvAppAdapter)appGrid.getAdapter();
        if (appAdapter != null) {
            appAdapter.clear();
        }
    }
}
