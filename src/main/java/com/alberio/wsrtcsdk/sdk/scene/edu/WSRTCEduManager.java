/*
 * Gives the education scene a facade over WSRTCManager. create builds an instance, and init
 * creates the underlying manager with an adapter that turns WSRTCListener callbacks into
 * WSRTCLiveListener callbacks. Most public methods forward directly to that manager. The
 * role-changing paths translate between the live role enum and the RTC role enum in both
 * directions. A caller obtains an instance from create, uses it, and ends with the static destroy.
 */
package com.alberio.wsrtcsdk.sdk.scene.edu;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Bundle;
import android.view.View;

import com.alberio.wsrtcsdk.sdk.common.WSCameraCapture;
import com.alberio.wsrtcsdk.sdk.common.WSMediaPlayer;
import com.alberio.wsrtcsdk.sdk.common.WSMixConfig;
import com.alberio.wsrtcsdk.sdk.common.WSRTCListener;
import com.alberio.wsrtcsdk.sdk.common.WSRTCManager;
import com.alberio.wsrtcsdk.sdk.common.WSRTCRemixManager;
import com.alberio.wsrtcsdk.sdk.common.WSRTCRole;
import com.alberio.wsrtcsdk.sdk.common.WSStreamConfig;
import com.alberio.wsrtcsdk.sdk.common.WSUserAuthInfo;
import com.alberio.wsrtcsdk.sdk.common.WSVideoProcess;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveListener;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveRole;
import com.alberio.wsrtcsdk.sdk.scene.live.WSVChannelUser;
import com.alberio.wsrtcsdk.utils.ALog;

import java.util.List;

public class WSRTCEduManager {

    private static final String TAG = "WSRTCEduManager";

    /**
     * Assigned once by init. The forwarding methods dereference it without a null check, so they
     * work only on instances built by create.
     */
    private WSRTCManager mWSRTCManager = null;

    /**
     * The adapter reads this field on every callback rather than capturing the argument. Every
     * callback is skipped while it is null, and onUserAuthInfo then returns null.
     */
    private WSRTCLiveListener mWSRTCLiveListener = null;
    /**
     * The adapter given to WSRTCManager at creation. It is stored here as well as returned.
     */
    private WSRTCListener mWSRTCListener = null;

    // 转化交互角色
    private WSRTCRole converRoleFromLiveToRtc(WSRTCLiveRole liveRole){
        // Maps each live role to the RTC role of the same meaning, and any unlisted constant to
        // audience. A null argument throws NullPointerException at the switch.
        WSRTCRole rtcRole = WSRTCRole.WSRTC_ROLE_AUDIENCE;

        switch (liveRole){
            case WSRTC_LIVE_ROLE_ANCHOR:
                rtcRole = WSRTCRole.WSRTC_ROLE_ANCHOR;
                break;
            case WSRTC_LIVE_ROLE_INTERACTIVE:
                rtcRole = WSRTCRole.WSRTC_ROLE_INTERACTIVE;
                break;
            case WSRTC_LIVE_ROLE_AUDIENCE:
                rtcRole = WSRTCRole.WSRTC_ROLE_AUDIENCE;
                break;
            default:
                break;
        }

        return rtcRole;
    }

    private WSRTCLiveRole converRoleFromRtcToLive(WSRTCRole rtcRole){
        // Inverse of the mapping above. For example, WSRTC_ROLE_INTERACTIVE becomes
        // WSRTC_LIVE_ROLE_INTERACTIVE, and any RTC role not listed becomes audience.
        WSRTCLiveRole liveRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;

        switch (rtcRole){
            case WSRTC_ROLE_ANCHOR:
                liveRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_ANCHOR;
                break;
            case WSRTC_ROLE_INTERACTIVE:
                liveRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE;
                break;
            case WSRTC_ROLE_AUDIENCE:
                liveRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
                break;
            default:
                break;
        }

        return liveRole;
    }

    /**
     * Stores both the live listener and the new adapter in fields, so a second call replaces both.
     * Every callback passes its arguments through unchanged except onRoleChanged.
     */
    private WSRTCListener converListenerFromLiveToRtc(WSRTCLiveListener wsrtcLiveListener){

        this.mWSRTCLiveListener = wsrtcLiveListener;

        mWSRTCListener = new WSRTCListener() {

            @Override
            public WSUserAuthInfo onUserAuthInfo() {
                if(mWSRTCLiveListener != null)
                    return mWSRTCLiveListener.onUserAuthInfo();
                else
                    return null;
            }

            @Override
            public void onError(int error, String msg) {

                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onError(error,msg);
            }

            @Override
            public void onPullRtmpSuccessed(String url) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onPullRtmpSuccessed(url);
            }

            @Override
            public void onPullRtmpFailed(String url) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onPullRtmpFailed(url);
            }

            @Override
            public void onChannelCreated(String channelId, String sessionId) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onChannelCreated(channelId,sessionId);
            }

            @Override
            public void onChannelDestroyed(String channelId) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onChannelDestroyed(channelId);
            }

            @Override
            public void onVChannelJoined(String channelId, String sessionId) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onVChannelJoined(channelId,sessionId);
            }

            @Override
            public void onFirstRemoteVideoFrame(String userId, int width, int height, View videoView) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onFirstRemoteVideoFrame(userId,width,height,videoView);
            }

            @Override
            public void onVChannelQuit(String channelId, String sessionId) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onVChannelQuit(channelId,sessionId);
            }

            @Override
            public void onNetworkState(int state, String msg) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onNetworkState(state,msg);
            }

            @Override
            public void onVChannelUpdate(List<WSVChannelUser> guys) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onVChannelUpdate(guys);
            }

            @Override
            public void onMembersChange(List<WSVChannelUser> members) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onMembersChange(members);
            }

            @Override
            public void onRoleChanged(String channelId, String userId, WSRTCRole wsrtcRole) {
                // The only callback that transforms an argument: the RTC role is converted back to
                // its live role before delivery.
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onRoleChanged(channelId,userId,converRoleFromRtcToLive(wsrtcRole));
            }

            @Override
            public void onStatusInfo(String userID, Bundle bundle) {
                if(mWSRTCLiveListener != null)
                    mWSRTCLiveListener.onStatusInfo(userID,bundle);
            }
        };

        return mWSRTCListener;
    }

    /**
     * Private, so instances come only from create, which always runs init before returning.
     */
    private WSRTCEduManager(){
        // empty
    }

    // 创建对象，业务层配置listener处理连接、频道管理回调
    public static WSRTCEduManager create(Context context, String appId, String host, WSRTCLiveListener listener) {
        // Without an appKey, init uses WSRTCManager's create overload that takes appId and host
        // only.
        WSRTCEduManager manager = new WSRTCEduManager();
        manager.init(context, appId, host, listener);
        return manager;
    }

    public static WSRTCEduManager create(Context context, String appId, String appKey,String host, WSRTCLiveListener listener) {
        // Same as the other create, but also forwards appKey to WSRTCManager.create.
        WSRTCEduManager manager = new WSRTCEduManager();
        manager.init(context, appId, appKey, host,listener);
        return manager;
    }

    // init
    private void init(Context context, String appId, String host, WSRTCLiveListener listener){
        // Logging is set up with the context before the manager is created. The listener adapter
        // is built and stored while the create arguments are evaluated.
        ALog.init(context);
        mWSRTCManager = WSRTCManager.create(context, appId, host, converListenerFromLiveToRtc(listener));
    }

    private void init(Context context, String appId, String appKey,String host, WSRTCLiveListener listener){
        ALog.init(context);
        mWSRTCManager = WSRTCManager.create(context, appId, appKey,host, converListenerFromLiveToRtc(listener));
    }

    public void setRtmpPullUrl(String url){
        mWSRTCManager.setRtmpPullUrl(url);
    }

    /**
     * A null manager is ignored. release passes the inner manager to WSRTCManager.destroy but
     * leaves mWSRTCManager assigned.
     */
    public static void destroy(WSRTCEduManager manager){
        if(manager != null){
            manager.release();
        }
    }

    // 销毁WSRTCManager对象
    private void release(){
        WSRTCManager.destroy(mWSRTCManager);
    }

    /**
     * Prefixes the inner version string, so an inner value "x" is reported as "Edu-x".
     */
    public String getSdkVersion() {
        return "Edu-" + mWSRTCManager.getSdkVersion();
    }

    public boolean createChannel(final String strChannelId, final String strSessionId, final String rtmpPublishUrl){
        return mWSRTCManager.createChannel(strChannelId, strSessionId, rtmpPublishUrl);
    }

    public void destroyChannel(final String channelId){
        mWSRTCManager.destroyChannel(channelId);
    }

    public boolean pushAudioFrame(byte[] src) { return mWSRTCManager.pushAudioFrame(src);}

    // 角色更换
    public WSRTCLiveRole getRole(String channelId, String sessionId) {
        // always reports the anchor role
        return WSRTCLiveRole.WSRTC_LIVE_ROLE_ANCHOR;
    }
    /**
     * The live role is converted before forwarding. A null role throws NullPointerException inside
     * converRoleFromLiveToRtc and never reaches the manager.
     */
    public void changeRole(final String channelId, final String sessionId, final WSRTCLiveRole role){
        mWSRTCManager.changeRole(channelId, sessionId, converRoleFromLiveToRtc(role));
    }

    /**
     * The URL and view go through unchanged. Any other role after joining is set through
     * changeRole, which converts the live role the same way.
     */
    public boolean joinChannel(final String strChannelId, final String strSessionId, final String rtmpPlayUrl, View viewCanvas) {

        // The last argument is always the audience role.
        return mWSRTCManager.joinChannel(strChannelId, strSessionId, rtmpPlayUrl, viewCanvas, converRoleFromLiveToRtc(WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE));
    }

    public void quitChannel(final String channelId){
        mWSRTCManager.quitChannel(channelId);
    }

    public boolean joinVChannel(final String vChannelId, final String channelId) {
        return mWSRTCManager.joinVChannel(vChannelId, channelId);
    }

    public void quitVChannel(final String channelId){
        mWSRTCManager.quitVChannel(channelId);
    }

    public List<WSVChannelUser> getAllMembers(String channelId) {
        return mWSRTCManager.getAllMembers(channelId);
    }

    // IM
    public void sendMessage(String channelId, String userIds, String strMsg) {
        // empty
    }

    /**
     * Does nothing. The message is not passed to WSRTCManager.
     */
    public void broadcastMessage(String channelId, String strMsg) {
        // empty
    }

    public void startPreview(View viewCanvas){
        mWSRTCManager.startPreview(viewCanvas);
    }

    // 开始视频扩展处理
    public void startVideoProcess(WSVideoProcess videoProcess){
        // The WSVideoProcess, with its beauty, filter and sticker settings, is handed over as
        // given. Later changes to that object are made on the same instance the manager received.
        mWSRTCManager.startVideoProcess(videoProcess);
    }

    // 停止视频扩展处理
    public void stopVideoProcess(){
        // Takes no argument, so it stops whatever processing startVideoProcess last set on the
        // inner manager.
        mWSRTCManager.stopVideoProcess();
    }

    // 视频码率控制
    public void setStreamConfig(WSStreamConfig streamConfig){
        // Forwards the stream settings, such as bitrate control, unchanged.
        mWSRTCManager.setStreamConfig(streamConfig);
    }

    public void setSharedEgl14Context(android.opengl.EGLContext eglContext) {
        // Logs the context before forwarding, so the log shows which EGL context was shared.
        ALog.i(TAG, "setSharedEgl14Context ..." + eglContext);
        mWSRTCManager.setSharedEgl14Context(eglContext);
    }

    public void switchCamera(){
        mWSRTCManager.switchCamera();
    }

    public void switchCameraFocusMode(){
        mWSRTCManager.switchCameraFocusMode();
    }

    public void switchCameraFlashMode(){
        mWSRTCManager.switchCameraFlashMode();
    }

    public void stopPreview(){
        mWSRTCManager.stopPreview();
    }

    public boolean getAudioEnable(){

        return mWSRTCManager.getAudioEnable();
    }

    public boolean getVideoEnable(){

        return mWSRTCManager.getVideoEnable();
    }

    public void setAudioEnable(boolean bAudioEnable){
        mWSRTCManager.setAudioEnable(bAudioEnable);
    }

    public void setVideoEnable(boolean bVideoEnable){
        mWSRTCManager.setVideoEnable(bVideoEnable);
    }

    /**
     * The type value goes through unchanged, and its meaning is defined by WSRTCManager.
     * getAudioPlayDevice reads it back from there.
     */
    public void setAudioPlayDevice(int type){
        mWSRTCManager.setAudioPlayDevice(type);
    }

    public int getAudioPlayDevice(){
        return mWSRTCManager.getAudioPlayDevice();
    }

    public void setMediaPlayer(WSMediaPlayer wsMediaPlayer){
        mWSRTCManager.setMediaPlayer(wsMediaPlayer);
    }

    public void setMixConfig(WSMixConfig mixConfig){
        mWSRTCManager.setMixConfig(mixConfig);
    }

    public void setCameraCapture(WSCameraCapture wsCameraCapture){
        mWSRTCManager.setCameraCapture(wsCameraCapture);
    }

    /**
     * The base player is reset and started by the inner manager with the given view and URL.
     */
    public void resetAndStartBasePlayer(android.view.View v, String basePlayerUrl) {
        mWSRTCManager.resetAndStartBasePlayer(v, basePlayerUrl);
    }

    public void resetAndStartRtcPull(String channelId, String userId, android.view.View renderView) {
        mWSRTCManager.resetAndStartRtcPull(channelId, userId, renderView);
    }

    /**
     * Starts mixing through the given remix manager. stopAudioRemix ends it without needing the
     * same object again.
     */
    public void startAudioRemix(WSRTCRemixManager remixManager) {
        mWSRTCManager.startAudioRemix(remixManager);
    }

    public void stopAudioRemix() {
        mWSRTCManager.stopAudioRemix();
    }
}
