/*
 * Static readers of device facts: IMEI through the telephony service, Android ID through secure
 * settings, and model and OS release straight from Build; only the first two need a Context.
 */
package com.zensatra.common.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtil {

    /**
     * IMEI，需要READ_PHONE_STATE权限；取不到或被拒绝时返回空串
     */
    public static String getDeviceNo(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceNo = tm.getDeviceId();
            // A null IMEI becomes empty too, so callers test one value for both absence and
            // denial.
            return deviceNo == null ? "" : deviceNo;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOS() {
        return Build.VERSION.RELEASE;
    }
}
