package com.alberio.wsrtcsdk.room.command;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;

public class RtcScene {

    /**
     * The scene name depends on auth state first and the rtcCflCtr flag second. That flag matters
     * only when user auth is enabled.
     */
    public static String getSceneName() {
        if (!AuthManager.getInstance().isUserAuthEnabled()) {
            return "rtcRoom1";
        } else if (!SdkConfig.rtcCflCtrEnabled) {
            return "rtcRoom2";
        } else {
            return "rtcRoom3";
        }
    }

    public static String getDefaultChannel() {
        return "rtcCh-1";
    }
}
