package com.alberio.wsrtcsdk.sdk.common;

import android.os.Bundle;
import android.view.View;

import com.alberio.wsrtcsdk.sdk.scene.live.WSVChannelUser;

import java.util.List;

/**
 * 回调接口
 */
public class WSRTCListener {

    /**
     * Defaults to null. Override it to supply authentication info.
     */
    public WSUserAuthInfo onUserAuthInfo() {
        return null;
    }
    /**
     * 创建Channel成功
     */
    public void onChannelCreated(String channelId, String userId) {
    }

    /**
     * Channel 销毁成功
     */
    public void onChannelDestroyed(String channelId) {
    }

    /**
     * 角色更换
     */
    public void onRoleChanged(String channelId, String userId, WSRTCRole role) {
    }

    /**
     * sdk无法自己恢复的错误
     * 业务收到错误时，需要主动退出房间，做出一定的业务错误提示。
     * @param error 错误码
     * @param msg   具体错误提示
     */
    public void onError(int error, String msg) {
    }

    /**
     * 网络状态变化
     * @param state 网络状态
     * @param msg   状态信息
    */
    public void onNetworkState(int state, String msg) {
    }

    /**
     * 成员状态变化, 全量，推荐使用
     * @param userList channle里成员列表
    */
    public void onMembersChange(List<WSVChannelUser> userList) {
    }

    /**
     * 成员状态变化, 增量，和onMembersChange 二选一，不推荐
     * @param userList 变化的成员列表
     */
    public void onVChannelUpdate(List<WSVChannelUser> userList){
    }

    /**
     * Empty default. As in the other callbacks of this class, a subclass overrides only the events
     * it needs.
     */
    public void onVChannelJoined(String channelId, String userId) {
    }

    public void onVChannelQuit(String channelId, String userId) {
    }

    /**
     * 推流区域信息
     *
     * @param info 区域信息
     */
    void onPushAreaInfo(String info) {
    }

    /**
     * 有新用户发流时的通知，新用户第一帧到达Surface时回调
     * @param userId 用户ID
     * @param frameWidth 视频宽，单位px
     * @param frameHeight 视频高，单位px
     * @param render 视频显示View
     */
    public void onFirstRemoteVideoFrame(String userId, int frameWidth, int frameHeight, View render) {}

    /**
     * 第一帧本地视频出来了 见视频的回调接口
     * @param streamID 成功推送媒体流的 streamID
     * @param width 第一帧本地视频的宽度
     * @param height 第一帧本地视频的高度
     * @param elapsed 第一帧本地视频截取的时间
     */
    public void onFirstLocalVideoFrame(String streamID, int width, int height, int elapsed) {}

    /**
     * 摄像头切换结束
     * @param bSuccess 是否切换成功
     * @param bFront 是否为前置摄像头
     * @param reason 切换结果说明
     */
    public void onSwitchCameraDone(boolean bSuccess, boolean bFront, String reason) {}

    /**
     * Reports the outcome of a push mode change. newMode matches the PUSH_MODE_RTC and
     * PUSH_MODE_RTMP constants.
     */
    public void onPushModeSwitch(boolean bSuccess, int newMode) {};

    /**
     * rtmp拉流成功开始回调
     * @param url 拉流的url
     */
    public void onPullRtmpSuccessed(String url) {}

    /**
     * rtmp拉流失败回调
     * @param url 拉流的url
     */
    public void onPullRtmpFailed(String url) {}

    /**
     * 播放状态信息回调
     * @param streamId   STREAMID 流ID，WSPlayer 使用 URL
     * @param statusInfo 信息和上报的指标一致 (见WSRTCConstants.StatusInfoBundleKeys)
     */
    public void onStatusInfo(String streamId, Bundle statusInfo) {
    };
}
