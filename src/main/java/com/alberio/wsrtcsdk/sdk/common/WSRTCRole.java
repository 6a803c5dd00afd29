package com.alberio.wsrtcsdk.sdk.common;

/**
 * Channel Local User 角色
 */
public enum WSRTCRole {
    /**
     * 新视频协议旧接口 不做处理 保留参数
     */
    WSRTC_ROLE_AUDIENCE,
    /**
     * 互动观众
     */
    WSRTC_ROLE_INTERACTIVE,
    /**
     * 主播
     */
    WSRTC_ROLE_ANCHOR;
}
