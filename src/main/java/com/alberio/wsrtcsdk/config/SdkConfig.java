/*
 * Process-wide mutable settings, such as appId, appKey, host and the Context, that the auth and
 * dispatch code reads when building requests.
 */
package com.alberio.wsrtcsdk.config;

import android.content.Context;

/**
 * SDK参数配置类。
 */
public class SdkConfig {
    public static String host;

    public static String signalProtocol;

    public static String appId;

    public static String appKey;

    public static String rtmpUrl = "";
    public static boolean rtcCflCtrEnabled = false;

    public static int signalMode;

    public static Context context;

    public static String channelId = "";
}
