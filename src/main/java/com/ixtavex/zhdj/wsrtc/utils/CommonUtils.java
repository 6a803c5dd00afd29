/*
 * Two static helpers. One builds an optional camera capture object by reflection from a numeric
 * type selector. The other uses default shared preferences to detect the first call after the
 * stored version code differs from 69.
 */
package com.ixtavex.zhdj.wsrtc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.alberio.wsrtcsdk.sdk.common.WSCameraCapture;

public class CommonUtils {

    private static final String VERSION_CODE_KEY = "version_code";

    /**
     * Types 1 and 2 each map to a class name that is created through its (Context, View)
     * constructor. Any other type, or any exception while loading, constructing or casting,
     * returns null, so callers must treat null as "no custom capture".
     */
    public static WSCameraCapture initCustomVideoCapture(int type, Context context, View view) {
        WSCameraCapture customCapture = null;
        try {
            final String className;
            switch (type) {
                case 1: // FaceUnity
                    className = "com.alberio.wsrtc.faceunity.capture.FaceuTextureCapture";
                    customCapture = (WSCameraCapture)ReflectionUtil.newInstance(className, new Object[]{context, view},
                            new Class<?>[]{Context.class, View.class});
                    break;
                case 2: // SenseTime
                    className = "com.sensetime.stmobile.capture.SenseVideoCapture";
                    customCapture = (WSCameraCapture)ReflectionUtil.newInstance(className, new Object[]{context, view},
                            new Class<?>[]{Context.class, View.class});
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return customCapture;
    }


    /**
     * Returns true once per change of the stored code. For example, a stored 0 (nothing saved yet)
     * gives true and writes 69, so the next call reads 69 and returns false. commit() writes
     * synchronously before returning.
     */
    public static boolean isNewVersion(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int oldVersionCode = preferences.getInt(VERSION_CODE_KEY, 0);
        if (69 != oldVersionCode) {
            preferences.edit().putInt(VERSION_CODE_KEY, 69).commit();
            return true;
        }
        return false;
    }

}
