package com.alberio.wsrtcsdk.sdk.scene.live;

import android.os.Bundle;
import android.view.View;

import com.alberio.wsrtcsdk.sdk.common.WSUserAuthInfo;

import java.util.List;

/**
 * Base class with a no-op body for every callback, so a subclass overrides only the events it
 * cares about. WSRTCLiveManager forwards each event from the underlying WSRTCListener to the
 * matching method here, one to one.
 */
public class WSRTCLiveListener {
    /**
     * create room result callback
     *
     * @param channelId The id of the room created by the SDK
     * @param userId    The userId of the user who created the room
     */
    public void onChannelCreated(String channelId, String userId) {
    }

    /**
     * destroy room result callback
     *
     * @param channelId 被销毁的房间ID
     */
    public void onChannelDestroyed(String channelId) {
    }

    /**
     * Error callback
     */
    public void onError(int errorCode, String errorMsg) {
    }

    /**
     * 本端即将发送第一帧时的回调
     *
     * @param channelId 当前房间ID
     * @param trackId   视频源的ID
     * @param width     视频源的宽
     * @param height    视频源的高
     */
    public void onFirstLocalVideoFrame(String channelId, int trackId, int width, int height) {
    }

    /**
     * 如果接收到远端视频，则该回调在第一个远端视频包接收并解码后触发
     *
     * @param userId 远端用户ID
     * @param width  视频源的宽
     * @param height 视频源的高
     */
    public void onFirstRemoteVideoFrame(String userId, int width, int height, View videoView) {
    }

    /**
     * 当前房间远端用户加入或者离开当前房间的通知
     *
     * @param userList 当前房间其余用户列表
     */
    public void onMembersChange(List<WSVChannelUser> userList) {
    }

    /**
     * 网络状态回调
     *
     * @param type 网络状态类型
     * @param info 状态信息
     */
    public void onNetworkState(int type, String info) {
    }

    /**
     * RTMP 拉流失败
     *
     * @param streamUri 流地址
     */
    public void onPullRtmpFailed(String streamUri) {
    }

    /**
     * RTMP 拉流成功
     *
     * @param streamUri 流地址
     */
    public void onPullRtmpSuccessed(String streamUri) {
    }

    /**
     * 推流模式改变回调
     *
     * @param rtcPush  是否开启 rtc 模式
     * @param pushMode 推流模式
     */
    public void onPushModeSwitch(boolean rtcPush, int pushMode) {
    }

    /**
     * 房间内角色变化回调
     *
     * @param channelId 当前房间id
     * @param userId    操作的用户id
     * @param role      当前角色
     */
    public void onRoleChanged(String channelId, String userId, WSRTCLiveRole role) {
    }

    /**
     * 用于实时更新当前音视频编解码信息
     *
     * @param result 音视频编解码信息
     */
    public void onStatusInfo(String key, Bundle result) {
    }

    /**
     * 前后置摄像头切换成功后的回调
     */
    public void onSwitchCameraDone(boolean success, boolean isBack, String failedMessage) {
    }

    /**
     * 请求 userAuthInfo 回调
     *
     * @return 鉴权信息，默认返回 null
     */
    public WSUserAuthInfo onUserAuthInfo() {
        // Returning null means no auth info is supplied; the manager's bridge passes this value
        // through unchanged and also returns null when no live listener is set.
        return null;
    }

    /**
     * 引流用户加入小房间回调通知
     *
     * @param vChannelId 小房间id
     * @param userId     用户id
     */
    public void onVChannelJoined(String vChannelId, String userId) {
    }

    /**
     * 引流用户退出小房间回调通知
     *
     * @param vChannelId 小房间id
     * @param userId     用户id
     */
    public void onVChannelQuit(String vChannelId, String userId) {
    }

    /**
     * 引流用户进小房间人数变化回调通知
     */
    public void onVChannelUpdate(List<WSVChannelUser> VUserList) {
    }
}
