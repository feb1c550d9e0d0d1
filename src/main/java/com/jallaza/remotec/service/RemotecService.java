/*
 * Android service that only logs its lifecycle calls and, on bind, hands the client a binder that
 * wraps a weak reference to the service.
 */
package com.jallaza.remotec.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;

public class RemotecService extends Service {

    public RemotecService() {
    }

    public class LocalBinder<S> extends Binder {
        private final WeakReference<S> serviceRef;

        LocalBinder(S service) {
            serviceRef = new WeakReference<>(service);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RT.service", "Remote service onStartCommand : " + this);

        // Not restarted by the system once killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("RT.service", "Remote service onBind : " + this);
        // A new binder is created for every bind call.
        return new LocalBinder<RemotecService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again after all of them
        // have unbound.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d("RT.service", "Remote service onDestroy");
    }
}
