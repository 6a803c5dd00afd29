package com.alberio.wsrtcsdk.config;

import android.content.Context;

/**
 * SDK参数配置类。
 */
public class SdkConfig {
    public static String host;

    public static String channelName;

    public static String appId;

    public static String appKey;

    public static String sdkVersionName = "";
    public static boolean debugEnabled = false;

    public static int logLevel;

    public static Context context;

    public static String sdkRegion = "";
}
