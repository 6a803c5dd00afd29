package com.alberio.wsrtcsdk.sdk.scene.live;

/**
 * RTC中的角色
 */
public enum WSRTCLiveRole {

    /**
     * 观众
     */
    WSRTC_LIVE_ROLE_AUDIENCE,
    /**
     * 连麦用户
     */
    WSRTC_LIVE_ROLE_INTERACTIVE,
    /**
     * 主播
     */
    WSRTC_LIVE_ROLE_ANCHOR,
}
