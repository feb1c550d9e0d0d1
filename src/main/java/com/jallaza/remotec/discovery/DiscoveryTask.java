/*
 * Runs a timed Connect SDK device scan in the background for the listeners passed to execute. The
 * manager is initialised on the UI thread before the work starts. The background thread registers
 * the listeners and three SSDP services, starts scanning, then sleeps one second per timeout unit
 * while polling for cancellation. When the wait ends by timeout or interruption, each listener
 * gets onDiscoveryFailed unless the task was cancelled. The manager is stopped and destroyed after
 * either completion or cancellation.
 */
package com.jallaza.remotec.discovery;

import android.content.Context;
import android.os.AsyncTask;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.common.collect.Lists;

import java.util.List;

public class DiscoveryTask extends AsyncTask {

    private Context context;
    private int timeOutSec;
    /**
     * Kept so that handleResult can notify the same listeners that runDiscovery registered with
     * the manager.
     */
    List<DiscoveryManagerListener> listeners;

    public DiscoveryTask(Context context, int timeOut) {
        this.context = context;
        this.timeOutSec = timeOut;
    }

    private void stopDiscovery() {
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.destroy();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Execute arguments arrive as Object[]; copying them into a DiscoveryManagerListener array
        // throws ArrayStoreException if any argument is not a listener.
        return runDiscovery(java.util.Arrays.copyOf(params, params.length, DiscoveryManagerListener[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((BackgroundResult)result);
    }

    @Override
    protected void onPreExecute() {
        DiscoveryManager.init(context);
    }

    @Override
    protected void onCancelled() {
        stopDiscovery();
    }

    protected BackgroundResult runDiscovery(DiscoveryManagerListener... discoveryListeners) {
        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
       try {
            listeners = Lists.newArrayList(discoveryListeners);
            for (DiscoveryManagerListener discoveryManagerListener : listeners) {
                discoveryManager.addListener(discoveryManagerListener);
            }
           // If a service or provider class is missing, the remaining registrations and the start
           // call are skipped, but the timeout wait still runs and the task reports TIMEOUT.
           try {
               discoveryManager.registerDeviceService((Class) Class.forName
                       ("com.connectsdk.service.WebOSTVService"), (Class) Class.forName(
                       "com.connectsdk.discovery.provider.SSDPDiscoveryProvider"));

               discoveryManager.registerDeviceService((Class) Class.forName
                       ("com.connectsdk.service.NetcastTVService"), (Class) Class.forName(
                       "com.connectsdk.discovery.provider.SSDPDiscoveryProvider"));

               discoveryManager.registerDeviceService((Class) Class.forName
                       ("com.connectsdk.service.DLNAService"), (Class) Class.forName(
                       "com.connectsdk.discovery.provider.SSDPDiscoveryProvider"));

            discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
            discoveryManager.start();
           } catch (ClassNotFoundException e) {
             e.printStackTrace();
           }

            // With timeOutSec of 5, the loop waits about five seconds and checks cancellation
            // after each one-second sleep; zero or a negative value skips the wait and returns
            // TIMEOUT at once.
            for (int i = 0; i < timeOutSec; i++) {
                Thread.sleep(1000);
                if (isCancelled()) {
                    return BackgroundResult.CANCELLED;
                }
            }
        } catch (InterruptedException e1) {
            return BackgroundResult.ERROR;
        }

        return BackgroundResult.TIMEOUT;
    }

    protected void handleResult(BackgroundResult result) {
        // CANCELLED gets no listener callback; for TIMEOUT or ERROR, the enum code (10000 or
        // 10002) is passed to ServiceCommandError.getError.
        if ((result == BackgroundResult.TIMEOUT) || (result == BackgroundResult.ERROR)) {
            for (DiscoveryManagerListener discoveryManagerListener : listeners) {
                if (!isCancelled()) {
                    discoveryManagerListener.onDiscoveryFailed(DiscoveryManager.getInstance(),
                            ServiceCommandError.getError(result.getCode()));
                }
            }
        }
        stopDiscovery();
    }

    public enum BackgroundResult {
        TIMEOUT(10000), CANCELLED(10001), ERROR(10002);
        private int code;

        BackgroundResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }
}
