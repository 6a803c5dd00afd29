/*
 * Supplies an identifier made of android_ and a random UUID, kept in a static field for the
 * process and stored in the ws_config preferences so it survives restarts.
 */
package com.alberio.wsrtcsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtil {
    private static String sUniqueDeviceId;

    private static String getRandomId() {
        return "android_" + UUID.randomUUID().toString();
    }

    public static String getUniqueDeviceId(Context context) {
        if (sUniqueDeviceId != null) {
            return sUniqueDeviceId;
        }

        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("ws_config", Context.MODE_PRIVATE);
            if(sharedPreferences!=null) {
                sUniqueDeviceId = sharedPreferences.getString("unique_device_id", null);
                if (sUniqueDeviceId == null) {
                    sUniqueDeviceId = getRandomId();
                    sharedPreferences.edit().putString("unique_device_id", sUniqueDeviceId).commit();
                }
            }
        }

        // Without a context the id is random and held only in memory; later calls return it even
        // when a context is then given, so it is never persisted.
        if (sUniqueDeviceId == null) {
            sUniqueDeviceId = getRandomId();
        }
        return sUniqueDeviceId;
    }
}
