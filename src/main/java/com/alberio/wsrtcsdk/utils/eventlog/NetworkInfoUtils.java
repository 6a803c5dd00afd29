package com.alberio.wsrtcsdk.utils.eventlog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network facts for the QoS events: the active network's type and the mobile operator's name.
 * Both give "" when the context is null or the system service can't answer.
 */
public class NetworkInfoUtils {

    private NetworkInfoUtils() {}

    public static String getNetInfo(Context context) {
        if (context == null) return "";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // "none" means no connected network, unlike "" for a null context or a refused query.
            if (info == null || !info.isConnected()) return "none";
            // Mobile networks add their subtype, as in "MOBILE_LTE".
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.getSubtypeName() != null) {
                return info.getTypeName() + "_" + info.getSubtypeName();
            }
            return info.getTypeName();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getOperator(Context context) {
        if (context == null) return "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm == null ? null : tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (SecurityException e) {
            // Reading the operator can be refused on some devices without phone permission.
            return "";
        }
    }
}
