/*
 * Static accessors over one private preferences file. Every setter writes with apply(), so reads
 * in this process see the change at once while the disk write happens later.
 */
package com.jallaza.remotec.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide values kept in the "global_setting" shared preferences.
 */
public class GlobalSetting {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
    }

    public static void setLastDevice(Context context, String device) {
        prefs(context).edit().putString("last_device", device).apply();
    }

    /**
     * The info and its validity flag are written in one edit, so they stay in step.
     */
    public static void setLastDeviceInfo(Context context, String info, boolean valid) {
        prefs(context).edit().putString("last_device_info", info).putBoolean("last_device_info_valid", valid).apply();
    }

    public static void setRateDisabled(Context context, boolean disabled) {
        prefs(context).edit().putBoolean("rate_disabled", disabled).apply();
    }

    public static boolean isRateDisabled(Context context) {
        return prefs(context).getBoolean("rate_disabled", false);
    }
}
