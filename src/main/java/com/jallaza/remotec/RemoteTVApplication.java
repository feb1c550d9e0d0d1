/*
 * Holds process-wide state that every activity reaches by casting getApplication(): the selected
 * ConnectableDevice and the in-app billing state for the single Pro item. Each device capability
 * getter returns null when no device is selected and otherwise delegates to that device. Billing
 * goes through one IabHelper that disposeBilling can drop and getInAppBillingWithRefresh
 * recreates. A purchase counts only once savePurchase has stored a valid one in the private
 * "billing" preferences; restorePurchases calls savePurchase for each valid owned purchase.
 * getItemInfo rereads that store on every check.
 */
package com.jallaza.remotec;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.ToastControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.jallaza.remotec.ui.AuthImageDownloader;
import com.jallaza.remotec.util.billing.IabHelper;
import com.jallaza.remotec.util.billing.Purchase;
import com.jallaza.remotec.util.tinacbilling.IItemInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;

/**
 * The app's Application: holds the selected TV for every screen and the in-app billing state.
 */
public class RemoteTVApplication extends Application implements ISmartTvProvider, IBillingManager {
    /**
     * The only product id this app buys and the only one isPurchaseValid accepts.
     */
    private static final String SKU_PRO = "full_pro_feature";
    /**
     * Request code handed to IabHelper; IabHelper.a matches the activity result against it.
     */
    private static final int REQUEST_PURCHASE = 101;

    private ConnectableDevice currentDevice;
    /**
     * Last non-null device ever selected; clearing the current device leaves it in place, so
     * getLastDevice still returns it afterwards.
     */
    private ConnectableDevice lastDevice;
    private boolean discoveryEnabled;
    private IabHelper iabHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // TvAppAdapter uses the ImageLoader before any BeamContentsAdapter may have configured it.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new AuthImageDownloader(this, 5000, 200000)).build();
        ImageLoader.getInstance().init(config);
        iabHelper = new IabHelper(this);
    }

    //region ISmartTvProvider
    @Override
    public void setCurrentDevice(ConnectableDevice device) {
        currentDevice = device;
        if (device != null) {
            lastDevice = device;
        }
    }

    @Override
    public void clearDevice(ConnectableDevice device) {
        // A null argument means the current device. A device other than the current one is only
        // disconnected, and the selection is cleared only when the target is the selected device.
        ConnectableDevice target = device != null ? device : currentDevice;
        if (target == null) {
            return;
        }
        target.disconnect();
        if (target == currentDevice) {
            currentDevice = null;
        }
    }

    @Override
    public void setDiscoveryEnabled(boolean isTrial) {
        discoveryEnabled = isTrial;
    }

    @Override
    public ConnectableDevice getCurrentDevice() {
        return currentDevice;
    }

    @Override
    public ConnectableDevice getLastDevice() {
        return lastDevice;
    }

    @Override
    public boolean isConnected() {
        return currentDevice != null && currentDevice.isConnected();
    }

    @Override
    public WebAppLauncher getWebAppLauncher() {
        return currentDevice == null ? null : currentDevice.getWebAppLauncher();
    }

    @Override
    public Launcher getLauncher() {
        return currentDevice == null ? null : currentDevice.getLauncher();
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return currentDevice == null ? null : currentDevice.getMediaPlayer();
    }

    @Override
    public MediaControl getMediaControl() {
        return currentDevice == null ? null : currentDevice.getMediaControl();
    }

    @Override
    public VolumeControl getVolumeControl() {
        return currentDevice == null ? null : currentDevice.getVolumeControl();
    }

    @Override
    public ToastControl getToastControl() {
        return currentDevice == null ? null : currentDevice.getToastControl();
    }

    @Override
    public MouseControl getMouseControl() {
        return currentDevice == null ? null : currentDevice.getMouseControl();
    }

    @Override
    public TextInputControl getTextInputControl() {
        return currentDevice == null ? null : currentDevice.getTextInputControl();
    }

    @Override
    public ExternalInputControl getExternalInputControl() {
        return currentDevice == null ? null : currentDevice.getExternalInputControl();
    }

    @Override
    public KeyControl getKeyControl() {
        return currentDevice == null ? null : currentDevice.getKeyControl();
    }
    //endregion

    //region IBillingManager
    private SharedPreferences billingPrefs() {
        return getSharedPreferences("billing", MODE_PRIVATE);
    }

    /**
     * Null after disposeBilling until getInAppBillingWithRefresh makes a new helper.
     */
    @Override
    public IabHelper getInAppBilling() {
        return iabHelper;
    }

    @Override
    public IabHelper getInAppBillingWithRefresh(boolean initLaunch) {
        // Recreates the helper after disposeBilling. With initLaunch true it also restores owned
        // purchases; restorePurchases calls back here with false, so this does not recurse.
        if (iabHelper == null) {
            iabHelper = new IabHelper(this);
        }
        if (initLaunch) {
            restorePurchases();
        }
        return iabHelper;
    }

    @Override
    public void setTrialTime(long mills) {
        billingPrefs().edit().putLong("trial_time", mills).apply();
    }

    @Override
    public long getTrialTime() {
        // Never set: 0, so the trial counts as over.
        return billingPrefs().getLong("trial_time", 0);
    }

    @Override
    public void launchPurchase(Activity activity, IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener) {
        // The listener is stored on the helper returned here. If disposeBilling runs before the
        // result arrives, the next helper has no listener, and its a() returns false for that
        // result.
        getInAppBillingWithRefresh(false).launchPurchaseFlow(activity, SKU_PRO, REQUEST_PURCHASE, purchaseFinishedListener, "");
    }

    @Override
    public boolean isPurchaseValid(Purchase info) {
        // All four checks must hold. Purchase defaults a missing purchaseState to -1, so data
        // without that field is rejected.
        return info != null && SKU_PRO.equals(info.b()) && getPackageName().equals(info.getPackageName())
                && info.getPurchaseState() == 0;
    }

    @Override
    public void restorePurchases() {
        // Each valid owned purchase is saved in turn and overwrites the previous one, so at most
        // one stored purchase remains. Invalid or unparseable entries leave the stored purchase
        // unchanged.
        for (Purchase purchase : getInAppBillingWithRefresh(false).queryPurchases()) {
            if (isPurchaseValid(purchase)) {
                savePurchase(purchase);
            }
        }
    }

    @Override
    public void savePurchase(Purchase purchase) {
        // The raw JSON and signature are stored so isPurchased can rebuild the Purchase later; a
        // single apply() writes both values together.
        billingPrefs().edit().putString("purchase_data", purchase.getOriginalJson())
                .putString("purchase_signature", purchase.getSignature()).apply();
    }

    @Override
    public void disposeBilling() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Purchased only by a saved, valid purchase; the trial is checked by the callers through
     * getTrialTime.
     */
    @Override
    public IItemInfo getItemInfo() {
        return new IItemInfo() {
            @Override
            public boolean isPurchased() {
                // Read on every call, so a purchase saved after this IItemInfo was created is
                // still seen.
                SharedPreferences prefs = billingPrefs();
                String data = prefs.getString("purchase_data", null);
                if (data == null) {
                    return false;
                }
                try {
                    return isPurchaseValid(new Purchase(data, prefs.getString("purchase_signature", "")));
                } catch (JSONException e) {
                    return false;
                }
            }
        };
    }
    //endregion
}
