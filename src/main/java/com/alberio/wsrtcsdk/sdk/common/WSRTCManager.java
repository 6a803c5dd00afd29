/*
 * Central controller of the SDK: it authenticates, dispatches to servers, joins or creates a
 * channel in a chosen role, and pushes, pulls, plays and mixes media streams. create() builds the
 * instance, and init wires the auth manager, the stream manager and listener adaptors that forward
 * their events to the app's WSRTCListener. Both joinChannel and createChannel first run
 * doDispatch, which fills mRoomServer and mRtcServerIpList, and later room, mix and push steps
 * depend on these. Audiences play the mixed RTMP stream through BasePlayer, interactive users join
 * the room and push over RTC, and anchors create the room and push over RTC or RTMP. Room events
 * from BaseRoom start and stop remote pulls tracked in mRemoteViewMap and keep the mix peers in
 * step. Stream URIs are built from the static SdkConfig fields host, appId and channelId, so these
 * are shared by every instance.
 */
package com.alberio.wsrtcsdk.sdk.common;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.dispatch.DispatchCommand;
import com.alberio.wsrtcsdk.dispatch.DispatchManager;
import com.alberio.wsrtcsdk.dispatch.RtcServerCommand;
import com.alberio.wsrtcsdk.mix.MixControl;
import com.alberio.wsrtcsdk.mix.MixControlListener;
import com.alberio.wsrtcsdk.mix.MixPeers;
import com.alberio.wsrtcsdk.player.BasePlayer;
import com.alberio.wsrtcsdk.room.BaseRoom;
import com.alberio.wsrtcsdk.room.command.BaseResponse;
import com.alberio.wsrtcsdk.room.command.RoomUser;
import com.alberio.wsrtcsdk.room.command.VRoomQuitEvent;
import com.alberio.wsrtcsdk.sdk.scene.live.WSVChannelUser;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.report.EventReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * <pre>
 *      RTC SDK 核心控制类，主要有加入频道，退出频道，创建频道，销毁频道，切换角色，调度等功能。
 * </pre>
 */

@SuppressWarnings({"unused"})
public class WSRTCManager {
    private static final String TAG = "";

    /**
     * WSRTC 重要成员变量说明
     */
    private WSAuthManager mWSAuthManager = null;  // 鉴权模块
    // Adaptor built in init and handed to WSStreamManager.create; it forwards stream events to
    // mWSRTCListener, and drops connect, disconnect and captured-audio callbacks.
    private WSStreamManager.IWSStreamListener mWSStreamListener = null;  // 推拉流监听接口引用
    // Set in init and destroyed in release; almost every method calls it without a null check
    // (setStreamConfig is the exception), so it is assumed present for the instance's whole life.
    private WSStreamManager mWSStreamManager = null;  // 推拉流模块
    // App callback target; every forwarding path checks it for null first, so a null listener
    // silently drops all events and errors.
    private WSRTCListener mWSRTCListener = null;  // RTC事件监听接口
    // Passed to BasePlayer.create each time a player is rebuilt, so setMediaPlayer only affects
    // players started afterwards.
    private WSMediaPlayer mWSMediaPlayer = null;  // 播放器外接入口

    // Null until the first createRoom or joinRoom; createBaseRoom releases and replaces it on each
    // of those calls, which is why quit and destroy paths check it for null.
    private BaseRoom mBaseRoom = null;  // Room模块
    // Non-null only while RTMP playback runs as an audience; cleared on quit and when switching to
    // the interactive role.
    private BasePlayer mBasePlayer = null;  // 播放器默认实现
    // Created by initBaseMix only when a mix URL is given and SdkConfig.rtcCflCtrEnabled is false;
    // started and torn down only while the role is anchor.
    private MixControl mBaseMix = null;  // 混流模块
    // Handed to BaseRoom.create at room creation, so the room gets the value current at that
    // moment, which may be null.
    private MixPeers mMixPeers = null;  // 混流用户列表
    // Created empty in init and replaced by setStreamConfig; reapplied to the stream manager
    // before each preview or RTC push start.
    private WSStreamConfig mWSStreamConfig = null;  // 推流配置
    // Created lazily in initBaseMix when setMixConfig has not supplied one.
    private WSMixConfig mWSMixConfig = null;  // 混流配置

    // Besides being the preview target, its type decides whether createSurfaceView builds a
    // WSTextureView or a WSSurfaceView for remote streams.
    private View mLocalView = null;  // 本地预览 view
    // Maps a remote stream URI to the view created for it; every read and write except release and
    // the final lookup in createSurfaceView synchronizes on the map itself.
    private HashMap<String, View> mRemoteViewMap = new HashMap<>();  // <streamUrl,view>
    // Filled by doDispatch; asRoleInteractive and switchToRtcPushMode refuse to continue when it
    // is null or empty, and it is copied into arrays for the mix and room modules.
    private ArrayList<String> mRtcServerIpList = null;  // Server Ip 列表
    // Room server host from the last dispatch, pushed into each new BaseRoom before create or
    // join.
    private String mRoomServer = null;   // Room 服务器域名
    // Becomes ANCHOR only in createChannel; all mix and peer handling, including inside room
    // events, is gated on ANCHOR.
    private WSRTCRole mCurrentRole = WSRTCRole.WSRTC_ROLE_AUDIENCE;  // 进房时的默认模式，默认观众模式
    // Compared only against WSRTCConstants.PUSH_MODE_RTMP, so any other value means RTC push;
    // switchPushMode flips it with XOR on failure.
    private int mPushMode = 0;  // 推流模式（默认 RTC 推流）

    // Private so instances come only from create, which always runs init before handing the object
    // out.
    private WSRTCManager() {
    }

    //<editor-fold desc="对外 API">

    /**
     * 创建 WSRTCManager 实例
     *
     * @param context  上下文
     * @param appId    项目 appId
     * @param host     域名
     * @param listener 回调监听器
     * @return WSRTCManager 实例
     */
    public static WSRTCManager create(Context context, String appId, String host, WSRTCListener listener) {
        // init runs before the instance is returned, so the auth and stream managers exist before
        // any public call.
        WSRTCManager wsrtcManager = new WSRTCManager();
        wsrtcManager.init(context, appId, host, listener);
        return wsrtcManager;
    }

    /**
     * 创建 WSRTCManager 实例
     *
     * @param context  上下文
     * @param appId    项目 appId
     * @param appKey   项目 appKey
     * @param host     域名
     * @param listener 回调监听器
     * @return WSRTCManager 示例
     */
    public static WSRTCManager create(Context context, String appId, String appKey, String host, WSRTCListener listener) {
        // This variant stores appKey in SdkConfig and builds the auth manager from appId and
        // appKey instead of a user auth task that asks the listener for WSUserAuthInfo.
        WSRTCManager wsrtcManager = new WSRTCManager();
        wsrtcManager.init(context, appId, appKey, host, listener);
        return wsrtcManager;
    }

    // Null-safe wrapper; release only clears the remote view map and destroys the stream and auth
    // managers, and does not quit or destroy the room or stop the player.
    public static void destroy(WSRTCManager wsrtcManager) {
        if (wsrtcManager != null) {
            wsrtcManager.release();
        }
    }

    /**
     * <pre>
     *      加入频道
     *      注意：如果加入频道失败，请检查这个频道是否已经创建，是否可以被允许加入
     * </pre>
     *
     * @param channelId     频道名
     * @param userId        用户名
     * @param rtmpPlayUrl   RTMP 播放地址
     * @param localView     预览视频用
     * @param role          角色
     * @return 是否加入成功
     *          {@link WSRTCRole}
     */
    public boolean joinChannel(String channelId, String userId, String rtmpPlayUrl, View localView, WSRTCRole role) {
        // Flow is dispatch first, then role setup; dispatch failure ends the call with false
        // before any media work.
        ALog.i(TAG, "joinChannel channelId:" + channelId + ", userId:" + userId + ", rtmpMixUrl:" + rtmpPlayUrl + ", role:" + role);
        // These static values are read back later by changeRole, switchPushMode and
        // destroyChannel, so the last join or create decides their channel and RTMP URL.
        SdkConfig.channelId = channelId;
        SdkConfig.rtmpUrl = rtmpPlayUrl;
        mWSAuthManager.setUserId(userId);
        mLocalView = localView;

        // On failure doDispatch has already sent WSRTC_ERR_DISPATCH_FAILED to the listener.
        boolean isDispatchSuccessed = doDispatch(channelId, userId);
        if (!isDispatchSuccessed) {
            return false;
        }

        // The audience path has no failure result and always reports true; the interactive path
        // returns whether the room join succeeded. A null role throws NullPointerException from
        // the enum switch.
        switch (role) {
            case WSRTC_ROLE_AUDIENCE:
                asRoleAudience(channelId, userId, rtmpPlayUrl, mLocalView);
                return true;
            case WSRTC_ROLE_INTERACTIVE:
                return asRoleInteractive(channelId, userId, mLocalView);
            default:
                // WSRTC_ROLE_ANCHOR also lands here, so anchors must enter through createChannel.
                throw new RuntimeException("undefined role");
        }
    }

    /**
     * 退出频道 
     */
    public void quitChannel(String channelId) {
        ALog.i(TAG, "quitChannel channelId:" + channelId);
        // The user id comes from the AuthManager singleton, not from an argument, and completes
        // the publish URI.
        String userId = AuthManager.getInstance().getUserId();

        // The audience player is stopped and dropped first so no RTMP playback outlives the
        // channel.
        if (mBasePlayer != null) {
            mBasePlayer.stopPlay();
            mBasePlayer = null;
        }

        if (mBaseRoom != null) {
            mBaseRoom.quitRoom("wsroom://" + channelId);
        }

        mWSStreamManager.stopPreview();
        String publishUri = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelId + "/" + userId;
        mWSStreamManager.stopRtcPush(publishUri);
        // Stops every tracked remote pull and empties mRemoteViewMap.
        stopPullAllStream();
    }

    @SuppressWarnings("unused")
    public void resetAndStartBasePlayer(View playView, String playUrl) {
        // When no view is given the old player's view is reused, which is what lets setRtmpPullUrl
        // pass null.
        if (mBasePlayer != null) {
            if (playView == null)
                playView = mBasePlayer.getView();
            mBasePlayer.stopPlay();
            mBasePlayer = null;
        }
        // With no view at all the call logs and returns, leaving mBasePlayer null and no callback
        // sent.
        if (playView == null) {
            ALog.e(TAG, "can't start rtmp play, due to View is null");
            return;
        }
        mBasePlayer = BasePlayer.create(mWSMediaPlayer);
        // Both callbacks report the URL captured here, so the listener learns which play attempt
        // succeeded or failed.
        mBasePlayer.startPlay(playUrl, playView, new BasePlayer.PlayerListener() {
            @Override
            public void onPrepared(BasePlayer mp) {
                if (mWSRTCListener != null) {
                    mWSRTCListener.onPullRtmpSuccessed(playUrl);
                }
            }

            @Override
            public void onError(BasePlayer mp, int what, int extra) {
                if (mWSRTCListener != null) {
                    mWSRTCListener.onPullRtmpFailed(playUrl);
                }
            }
        });
    }

    public void resetAndStartRtcPull(String channelId, String userId, View playView) {
        // Same URI form as the publish URI, so this pulls the given user's RTC stream. The view is
        // not recorded in mRemoteViewMap, so onFirstRemoteVideoFrame is not forwarded for it and
        // stopPullAllStream does not stop it.
        String playUri = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelId + "/" + userId;
        mWSStreamManager.stopRtcPull(playUri);
        mWSStreamManager.startRtcPull(playUri, playView);
    }

    /**
     * 创建频道
     * @param channelId         频道名
     * @param userId            用户名
     * @param rtmpPublishUrl    RTMP 推流地址
     * @return boolean
     */
    public boolean createChannel(String channelId, String userId, String rtmpPublishUrl) {
        // Flow: store channel state, mark the role as anchor, dispatch, then start pushing in the
        // current default push mode.
        ALog.i(TAG, "createChannel channelId:" + channelId + ", userId:" + userId + ", rtmpMixUrl:" + rtmpPublishUrl);
        SdkConfig.channelId = channelId;
        SdkConfig.rtmpUrl = rtmpPublishUrl;
        mWSAuthManager.setUserId(userId);
        // The role is set before dispatch, so it stays ANCHOR even when this call returns false.
        mCurrentRole = WSRTCRole.WSRTC_ROLE_ANCHOR;

        boolean isDispatchSuccessed = doDispatch(channelId, userId);
        if (!isDispatchSuccessed) {
            return false;
        }

        boolean createSuccessed = true;
        // mPushMode comes from setDefaultPushMode; PUSH_MODE_RTMP goes straight to RTMP push,
        // anything else creates the room and pushes over RTC.
        if (mPushMode == WSRTCConstants.PUSH_MODE_RTMP) {
            EventReporter.getInstance().event(EventReporter.EventCategory.PUSH).message("启动时推流模式").param("pushMode", "PUSH_MODE_RTMP").build().report();
            createSuccessed = switchToRtmpPushMode(channelId, userId, rtmpPublishUrl);
        } else {
            EventReporter.getInstance().event(EventReporter.EventCategory.PUSH).message("启动时推流模式").param("pushMode", "PUSH_MODE_RTC").build().report();
            createSuccessed = switchToRtcPushMode(channelId, userId, rtmpPublishUrl);
        }

        // onChannelCreated fires only when the chosen push mode started successfully.
        if (createSuccessed && mWSRTCListener != null) {
            mWSRTCListener.onChannelCreated(channelId, userId);
        }
        return createSuccessed;
    }

    public void destroyChannel(String channelId) {
        ALog.i(TAG, "destroyChannel channelId:" + channelId);
        // Destroying the room is sent before local teardown.
        if (mBaseRoom != null) {
            mBaseRoom.destroyRoom("wsroom://" + channelId);
        }

        // Mix teardown only applies to anchors; peer names are cleared before the mix is stopped
        // and released.
        if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR) {
            if(mMixPeers != null){
                mMixPeers.clearPeerNames();
                mMixPeers = null;
            }

            if (mBaseMix != null) {
                mBaseMix.stop();
                mBaseMix.release(false);
                mBaseMix = null;
            }
        }

        String userId = AuthManager.getInstance().getUserId();
        String uri = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelId + "/" + userId;
        // Both the RTC push and the RTMP push of SdkConfig.rtmpUrl are stopped, covering whichever
        // push mode was active; onChannelDestroyed then fires unconditionally. Preview and the
        // player are left as they are.
        mWSStreamManager.stopRtcPush(uri);
        mWSStreamManager.stopRtmpPush(SdkConfig.rtmpUrl);
        stopPullAllStream();
        if (mWSRTCListener != null) {
            mWSRTCListener.onChannelDestroyed(channelId);
        }
    }

    /**
     * <pre>
     *      启用后不创建混流控制模块，混流配置变化交由 Room 模块处理
     * </pre>
     *
     * @param enable boolean
     */
    public void enableRtcCflCtr(boolean enable) {
        // The value is static and init resets it to false, so it only takes effect when set after
        // create and before initBaseMix runs in switchToRtcPushMode.
        SdkConfig.rtcCflCtrEnabled = enable;
    }

    private void init(Context context, String appId, String host, WSRTCListener listener) {
        ALog.init(context);
        ALog.i(TAG, "init ...");

        // The application context is what createSurfaceView later uses to build remote views.
        SdkConfig.context = context.getApplicationContext();
        SdkConfig.appId = appId;
        SdkConfig.host = host;

        enableRtcCflCtr(false);
        mWSRTCListener = listener;

        // The auth manager calls this on demand to get user credentials from the app; with no
        // listener it supplies null.
        WSAuthManager.IWSUserAuthTask iWSUserAuthTask = new WSAuthManager.IWSUserAuthTask() {
            @Override
            public WSUserAuthInfo onUserAuthInfo() {
                if (mWSRTCListener != null)
                    return mWSRTCListener.onUserAuthInfo();
                return null;
            }
        };
        // Auth errors are logged and passed to the app listener with their type code and message.
        WSAuthManager.WSAuthListener wsAuthListener = new WSAuthManager.WSAuthListener() {
            @Override
            public void onError(int type, String msg) {
                ALog.e(TAG, "onError code:" + type + ", info:" + msg);
                if (mWSRTCListener != null)
                    mWSRTCListener.onError(type, msg);
            }
        };

        mWSAuthManager = WSAuthManager.create(context, appId, host, iWSUserAuthTask);
        mWSAuthManager.setAuthListener(wsAuthListener);
        mWSStreamConfig = new WSStreamConfig();
        // Stream events are translated to the app listener's shape; onFirstLocalVideoFrame drops
        // streamUri and onNetworkState drops streamName.
        mWSStreamListener = new WSStreamManager.IWSStreamListener() {
            @Override
            public void onStatusInfo(String streamId, Bundle bundle) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onStatusInfo(streamId, bundle);
            }

            @Override
            public void onPushAreaInfo(String areaInfo) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onPushAreaInfo(areaInfo);
            }

            @Override
            public void onSwitchCameraDone(boolean done, boolean dstCameraId, String dstCameraFormatInfo) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onSwitchCameraDone(done, dstCameraId, dstCameraFormatInfo);
            }

            @Override
            public void onFirstLocalVideoFrame(String streamId, String streamUri, int orientation, int width, int height) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onFirstLocalVideoFrame(streamId, orientation, width, height);
            }

            @Override
            public void onFirstRemoteVideoFrame(String streamId, String playId, int width, int height) {
                // Forwarded only when playId is a key in mRemoteViewMap, i.e. a pull started from
                // a room member event, so the app gets the matching view.
                View v = mRemoteViewMap.get(playId);
                if (v != null && mWSRTCListener != null)
                    mWSRTCListener.onFirstRemoteVideoFrame(streamId, width, height, v);
            }

            // Captured audio frames are discarded; the connect callbacks below are likewise empty.
            @Override
            public void onAudioFrameCaptured(byte[] audioFrame, int channel, int sampleRate, int samples, int bytesPerSample, long timestamp) {

            }

            @Override
            public void onNetworkState(String streamName, int state, String info) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onNetworkState(state, info);
            }

            @Override
            public void onConnectSuccess(String streamName, String localInfo) {

            }

            @Override
            public void onConnectFailed(String streamName, String localInfo) {

            }

            @Override
            public void onDisconnected(String streamName, String localInfo) {

            }
        };
        // The stream manager is created last, after the listener adaptor it needs exists.
        mWSStreamManager = WSStreamManager.create(context, appId, host, mWSStreamListener);
    }

    private void init(Context context, String appId, String appKey, String host, WSRTCListener listener) {
        ALog.init(context);
        ALog.i(TAG, "init ...");

        SdkConfig.context = context.getApplicationContext();
        SdkConfig.appId = appId;
        SdkConfig.appKey = appKey;
        SdkConfig.host = host;

        enableRtcCflCtr(false);
        mWSRTCListener = listener;
        WSAuthManager.WSAuthListener wsAuthListener = new WSAuthManager.WSAuthListener() {
            @Override
            public void onError(int type, String msg) {
                ALog.e(TAG, "onError code:" + type + ", info:" + msg);
                if (mWSRTCListener != null)
                    mWSRTCListener.onError(type, msg);
            }
        };

        // Same wiring as the other init, but the auth manager is built from the appKey, so no user
        // auth task is registered.
        mWSAuthManager = WSAuthManager.create(context, appId, appKey, host);
        mWSAuthManager.setAuthListener(wsAuthListener);
        mWSStreamConfig = new WSStreamConfig();
        mWSStreamListener = new WSStreamManager.IWSStreamListener() {
            @Override
            public void onStatusInfo(String streamId, Bundle bundle) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onStatusInfo(streamId, bundle);
            }

            @Override
            public void onPushAreaInfo(String areaInfo) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onPushAreaInfo(areaInfo);
            }

            @Override
            public void onSwitchCameraDone(boolean done, boolean dstCameraId, String dstCameraFormatInfo) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onSwitchCameraDone(done, dstCameraId, dstCameraFormatInfo);
            }

            @Override
            public void onFirstLocalVideoFrame(String streamId, String streamUri, int orientation, int width, int height) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onFirstLocalVideoFrame(streamId, orientation, width, height);
            }

            @Override
            public void onFirstRemoteVideoFrame(String streamId, String playId, int width, int height) {
                // Same lookup as the other init: only streams with a recorded view are forwarded.
                View v = mRemoteViewMap.get(playId);
                if (v != null && mWSRTCListener != null)
                    mWSRTCListener.onFirstRemoteVideoFrame(streamId, width, height, v);
            }

            @Override
            public void onAudioFrameCaptured(byte[] audioFrame, int channel, int sampleRate, int samples, int bytesPerSample, long timestamp) {

            }

            @Override
            public void onNetworkState(String streamName, int state, String info) {
                if (mWSRTCListener != null)
                    mWSRTCListener.onNetworkState(state, info);
            }

            @Override
            public void onConnectSuccess(String streamName, String localInfo) {

            }

            @Override
            public void onConnectFailed(String streamName, String localInfo) {

            }

            @Override
            public void onDisconnected(String streamName, String localInfo) {

            }
        };
        mWSStreamManager = WSStreamManager.create(context, appId, appKey, host, mWSStreamListener);
    }

    // The map is cleared directly without calling stopRtcPull per entry; the two managers are then
    // destroyed, but fields keep their references afterwards.
    private void release() {
        ALog.i(TAG, "release ...");
        mRemoteViewMap.clear();
        WSStreamManager.destroy(mWSStreamManager);
        WSAuthManager.destroy(mWSAuthManager);
    }

    //</editor-fold>

    //<editor-fold desc="角色相关">

    public void changeRole(String channelId, String userId, WSRTCRole role) {
        // Only AUDIENCE and INTERACTIVE are acted on; any other role is ignored. The audience path
        // replays SdkConfig.rtmpUrl into mLocalView, and the interactive result is discarded, so
        // failures surface only through onError.
        ALog.i(TAG, "changeRole channelId:" + channelId + ", userId:" + userId + ", role:" + role);
        if (role == WSRTCRole.WSRTC_ROLE_AUDIENCE) {
            asRoleAudience(channelId, userId, SdkConfig.rtmpUrl, mLocalView);
        } else if (role == WSRTCRole.WSRTC_ROLE_INTERACTIVE){
            asRoleInteractive(channelId, userId, mLocalView);
        }
    }

    // Both arguments are ignored; the result is the single role this instance holds.
    public WSRTCRole getRole(String channelId, String userId) {
        return mCurrentRole;
    }

    /**
     * <pre>
     *      1. 停止本地预览和推流
     *      2. 播放合流
     * </pre>
     */
    private void asRoleAudience(String channelId, String userId, String playUrl, View playView) {
        String uri = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelId + "/" + userId;

        // The room is quit before pulls and push stop, then RTMP playback of the mixed stream
        // replaces them.
        if (mBaseRoom != null) {
            mBaseRoom.quitRoom("wsroom://" + channelId);
        }
        stopPullAllStream();
        mWSStreamManager.stopPreview();
        mWSStreamManager.stopRtcPush(uri);

        // When no view is available and no player exists, playback does not start, but the role
        // still changes and onRoleChanged still fires.
        resetAndStartBasePlayer(playView, playUrl);

        mCurrentRole = WSRTCRole.WSRTC_ROLE_AUDIENCE;
        if (mWSRTCListener != null) {
            mWSRTCListener.onRoleChanged(channelId, userId, mCurrentRole);
        }

        EventReporter.getInstance().event(EventReporter.EventCategory.ROOM).method("asRoleAudience").message("加入频道成功，开始播放合流").param("channelId", channelId).build().report();
    }

    private boolean asRoleInteractive(String channelId, String userId, View publishView) {
        // Requires a successful doDispatch; without server IPs, createBaseRoom would fail on
        // setAreas.
        if (mRtcServerIpList == null || mRtcServerIpList.isEmpty()) {
            ALog.e(TAG, "asRoleInteractive error : not found dispatched rtc server info.");
            if (mWSRTCListener != null)
                mWSRTCListener.onError(WSRTCConstants.WSRTC_ERR_CHANNEL_ERROR, "not found dispatched rtc server info");

            return false;
        }

        String uri = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelId + "/" + userId;
        // Existing remote pulls are dropped before joining the room.
        stopPullAllStream();

        // joinRoom builds a fresh BaseRoom bound to this channel and user.
        BaseResponse response = joinRoom(channelId, userId);
        // Status 0 and 1104 both count as success. 1107 is reported as "channel_not_existed"; any
        // other code is sent as its decimal text, e.g. 1200 becomes "1200".
        if (response.result.statusCode != 0 && response.result.statusCode != 1104) {
            if (mWSRTCListener != null) {
                mWSRTCListener.onError(WSRTCConstants.WSRTC_ERR_CHANNEL_ERROR, response.result.statusCode == 1107 ? "channel_not_existed" : "" + response.result.statusCode);
            }

            return false;
        }

        // The player is stopped only after the join succeeds, so a failed join leaves audience
        // playback running.
        if (mBasePlayer != null) {
            mBasePlayer.stopPlay();
            mBasePlayer = null;
        }

        // The current stream config is applied before preview and push start.
        if (mWSStreamConfig != null) {
            mWSStreamManager.setStreamConfig(mWSStreamConfig);
        }
        mWSStreamManager.startPreview(publishView);
        mWSStreamManager.startRtcPush(uri);

        // The role changes only after push has been started.
        mCurrentRole = WSRTCRole.WSRTC_ROLE_INTERACTIVE;
        if (mWSRTCListener != null) {
            mWSRTCListener.onRoleChanged(channelId, userId, mCurrentRole);
        }
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="多频道相关">

    public boolean joinVChannel(String vChannelId, String channelId) {
        // Joins a second room (vChannel) alongside the current channel.
        ALog.i(TAG, "joinVChannel vChannelId:" + vChannelId + ", channelId:" + channelId);
        // An empty id throws instead of reporting through the listener.
        if (TextUtils.isEmpty(vChannelId)) {
            throw new IllegalArgumentException("vChannelId is empty");
        }
        // If no channel has been joined or created, SdkConfig.channelId is null and this throws
        // NullPointerException; a mismatched id is replaced by the current channel.
        if (!SdkConfig.channelId.equals(channelId)) {
            ALog.e(TAG, "不是当前的 channelId,修改channelId为当前channelId");
            channelId = SdkConfig.channelId;
        }

        // With no room yet the call returns false without an error callback.
        if (mBaseRoom == null) {
            return false;
        }
        // If the first join returns 1107, the vRoom is created; only when creation returns 1101 is
        // the join retried. Example: join 1107, create 1101, join 0 succeeds; join 1107, create 0
        // also succeeds without a second join.
        BaseResponse response = mBaseRoom.joinVRoom(vChannelId, channelId);
        if (response.result.statusCode == 1107) {
            response = mBaseRoom.createVRoom(vChannelId, channelId);
            if (response.result.statusCode == 1101) {
                response = mBaseRoom.joinVRoom(vChannelId, channelId);
            }
        }

        // The check applies to whichever response came last; 0 and 1104 count as success.
        if (response.result.statusCode != 0 && response.result.statusCode != 1104) {
            if (mWSRTCListener != null) {
                mWSRTCListener.onError(WSRTCConstants.WSRTC_ERR_VCHANNEL_ERROR, "join_vchannel_failed");
            }
            return false;
        }

        if (mWSRTCListener != null) {
            mWSRTCListener.onVChannelJoined(vChannelId, channelId);
        }
        return true;
    }

    // Empty ids throw; with no room the call does nothing; any non-zero status reports
    // quit_vchannel_failed.
    public void quitVChannel(String vChannelId) {
        ALog.i(TAG, "quitVChannel vChannelId:" + vChannelId);
        if (TextUtils.isEmpty(vChannelId)) {
            throw new IllegalArgumentException("vChannelId is empty");
        }

        if (mBaseRoom != null) {
            BaseResponse response = mBaseRoom.quitVRoom(vChannelId);
            if (response.result.statusCode != 0) {
                if (mWSRTCListener != null) {
                    mWSRTCListener.onError(WSRTCConstants.WSRTC_ERR_VCHANNEL_ERROR, "quit_vchannel_failed");
                }
            }
        }
    }

    // Returns null, not an empty list, when no room exists.
    public List<WSVChannelUser> getAllMembers(String vChannelId) {
        ALog.i(TAG, "getAllMembers: " + vChannelId);
        if (mBaseRoom != null) {
            return mBaseRoom.getAllMembers(vChannelId);
        } else {
            return null;
        }
    }

    //</editor-fold>

    //<editor-fold desc="设置调整">

    public void setMediaPlayer(WSMediaPlayer wsMediaPlayer) {
        // Used only by players created after this call.
        ALog.i(TAG, "setMediaPlayer " + wsMediaPlayer);
        mWSMediaPlayer = wsMediaPlayer;
    }

    /**
     * <pre>
     *      初始化混流用户列表和混流控制模块
     * </pre>
     *
     * @param channelId  频道号
     * @param userId     用户
     * @param rtmpPlayUrl 混流地址，为 null 时不初始化
     */
    private void initBaseMix(String channelId, String userId, String rtmpPlayUrl) {
        // A null URL leaves any existing mMixPeers and mBaseMix as they are.
        if (rtmpPlayUrl == null) {
            return;
        }

        // Default mix config is used when none has been set.
        if (mWSMixConfig == null) {
            mWSMixConfig = new WSMixConfig();
        }
        // Peer data takes camera id and resolution from the current stream config; in every caller
        // shown, SdkConfig.rtmpUrl equals rtmpPlayUrl.
        mMixPeers = new MixPeers(mWSMixConfig, channelId, userId,
                mWSStreamConfig.cameraId,
                mWSStreamConfig.videoResolution,
                SdkConfig.rtmpUrl);
        // Caller has checked the dispatched IP list is non-empty; it is copied into an array for
        // the peers.
        mMixPeers.setHosts(mRtcServerIpList.toArray(new String[mRtcServerIpList.size()]));

        // With the RTC mix control flag set, no MixControl exists and setMixConfig routes changes
        // to BaseRoom instead.
        if (!SdkConfig.rtcCflCtrEnabled) {
            mBaseMix = new MixControl(mMixPeers, mWSMixConfig, channelId, userId, rtmpPlayUrl);
            mBaseMix.setHosts(mRtcServerIpList.toArray(new String[mRtcServerIpList.size()]));
            mBaseMix.setListener(new MixControlListener() {
                @Override
                public void onMixControlEventLog(String log, Bundle bundle) {
                    // Mix logs reach the app as status info, with the log text in the stream id
                    // position and the bundle attached.
                    if (mWSRTCListener != null) {
                        mWSRTCListener.onStatusInfo(log, bundle);
                    }
                }
            });
        } else {
            mBaseMix = null;
        }
    }

    public boolean getAudioEnable() {
        // Reads the stored config flag, which setAudioEnable keeps in step with the stream
        // manager.
        return mWSStreamConfig.enableAudio;
    }

    public void setAudioEnable(boolean enable) {
        // The flag is stored in the config as well, so a later setStreamConfig reapply keeps this
        // choice.
        mWSStreamConfig.enableAudio = enable;
        mWSStreamManager.setAudioEnable(enable);
    }

    public int getAudioPlayDevice() {
        ALog.i(TAG, "getAudioPlayDevice ...");
        return mWSStreamManager.getAudioPlayDevice();
    }

    public void setAudioPlayDevice(int audioPlayDevice) {
        ALog.i(TAG, "setAudioPlayDevice ...");
        mWSStreamManager.setAudioPlayDevice(audioPlayDevice);
    }

    public void setCameraCapture(WSCameraCapture cameraCapture) {
        ALog.i(TAG, "setCameraCapture ...");
        mWSStreamManager.setCameraCapture(cameraCapture);
    }

    public boolean pushAudioFrame(byte[] pcmData) {
        // Returns the stream manager's result unchanged.
        return mWSStreamManager.pushAudioFrame(pcmData);
    }

    public void startVideoProcess(WSVideoProcess videoProcess) {
        ALog.i(TAG, "startVideoProcess ...");
        mWSStreamManager.startVideoProcess(videoProcess);
    }

    public void stopVideoProcess() {
        ALog.i(TAG, "stopVideoProcess ...");
        mWSStreamManager.stopVideoProcess();
    }

    public void enableVideoSourceMirror(boolean open) {
        ALog.i(TAG, "enableVideoSourceMirror ..." + open);
        mWSStreamManager.enableVideoSourceMirror(open);
    }

    public void setSharedEgl14Context(EGLContext egl14context) {
        ALog.i(TAG, "setSharedEgl14Context ..." + egl14context);
        mWSStreamManager.setSharedEgl14Context(egl14context);
    }

    public void setRtmpPusher(WSRtmpPusher rtmpPusher) {
        mWSStreamManager.setRtmpPusher(rtmpPusher);
    }

    public void setRtmpPullUrl(String rtmpUrl) {
        ALog.i(TAG, "setRtmpPullUrl ...");
        // Passing null makes resetAndStartBasePlayer reuse the current player's view; with no
        // player running it only logs an error.
        resetAndStartBasePlayer(null, rtmpUrl);
    }

    /**
     *
     * @param streamConfig 设置流配置信息
     */
    public void setStreamConfig(WSStreamConfig streamConfig) {
        // Without a stream manager the config is dropped and not stored.
        if (mWSStreamManager == null) {
            return;
        }

        mWSStreamManager.setStreamConfig(streamConfig);
        // Kept so the same config can be reapplied in startPreview, asRoleInteractive and
        // switchToRtcPushMode.
        mWSStreamConfig = streamConfig;
    }

    public boolean getVideoEnable() {
        return mWSStreamConfig.enableVideo;
    }

    public void setVideoEnable(boolean enable) {
        // Stored in the config too, for later reapply.
        mWSStreamConfig.enableVideo = enable;
        mWSStreamManager.setVideoEnable(enable);
    }

    public String getSdkVersion() {
        return "2.4.5.00";
    }

    public void enforceTCPConnection(boolean enforce) {
        mWSStreamManager.enforceTCPConnection(enforce);
    }

    public void setMixConfig(WSMixConfig wsMixConfig) {
        // Stored even when no mix exists, so a later initBaseMix picks it up.
        mWSMixConfig = wsMixConfig;
        if (mMixPeers != null) {
            mMixPeers.setMixConfig(wsMixConfig);
        }

        // The rtcCflCtrEnabled flag picks the receiver: MixControl when false, the room's
        // notifyMixConfigChanged when true.
        if (!SdkConfig.rtcCflCtrEnabled) {
            if (mBaseMix != null) {
                mBaseMix.setMixConfig(wsMixConfig);
            }
        } else {
            if (mBaseRoom != null) {
                mBaseRoom.notifyMixConfigChanged();
            }
        }
    }

    public void startAudioRemix(WSRTCRemixManager remixManager) {
        ALog.i(TAG, "startAudioRemix ...");
        mWSStreamManager.startAudioRemix(remixManager);
    }

    public void stopAudioRemix() {
        ALog.i(TAG, "stopAudioRemix ...");
        mWSStreamManager.stopAudioRemix();
    }

    /**
     * 开始预览
     *
     * @param localView         预览 view
     */
    public void startPreview(View localView) {
        ALog.i(TAG, "startPreview ...");
        // A null view is logged and reported as status info, but the call still goes on and passes
        // null to startPreview.
        if (localView == null) {
            ALog.e(TAG, "Invalid view !");
            if (mWSRTCListener != null) {
                mWSRTCListener.onStatusInfo("Invalid view !", null);
            }
        }

        // Stored view also decides the remote view type in createSurfaceView.
        mLocalView = localView;
        if (mWSStreamConfig != null) {
            mWSStreamManager.setStreamConfig(mWSStreamConfig);
        }
        mWSStreamManager.startPreview(mLocalView);
    }

    public void stopPreview() {
        ALog.i(TAG, "stopPreview ...");
        mWSStreamManager.stopPreview();
    }

    public void switchCamera() {
        ALog.i(TAG, "switchCamera ...");
        mWSStreamManager.switchCamera();
    }

    public void switchCameraFlashMode() {
        ALog.i(TAG, "switchCameraFlashMode ...");
        mWSStreamManager.switchCameraFlashMode();
    }

    public void switchCameraFocusMode() {
        ALog.i(TAG, "switchCameraFocusMode ...");
        mWSStreamManager.switchCameraFocusMode();
    }

    /**
     * <pre>
     *     设置默认推流模式（1 为 RTMP 推流，其他为 RTC 推流）
     * </pre>
     *
     * @param pushMode 推流方式
     */
    public void setDefaultPushMode(int pushMode) {
        // Read by createChannel to pick the first push mode, and by switchPushMode as the current
        // mode; it does not change a push already running.
        mPushMode = pushMode;
    }

    /**
     * <pre>
     * 切换推流模式. <br>
     * 切换过程是同步阻塞操作, 尽量不在 UI 线程中调用该方法. <br>
     * </pre>
     *
     * @param mode mode
     */
    public void switchPushMode(int mode) {
        // Asking for the current mode logs and returns with no callback.
        if (mPushMode == mode) {
            ALog.i(TAG, "switchPushMode. already in pushMode: " + mPushMode);
            return;
        }

        // The new mode is stored before switching, so the helpers see it and it must be undone on
        // failure.
        mPushMode = mode;
        boolean isSwitchSuccess = false;
        ALog.i(TAG, "switchPushMode " + mPushMode);
        if (mPushMode == WSRTCConstants.PUSH_MODE_RTMP) {
            // Uses the channel and RTMP URL from the last create or join and the user id from
            // AuthManager.
            isSwitchSuccess = switchToRtmpPushMode(SdkConfig.channelId, AuthManager.getInstance().getUserId(), SdkConfig.rtmpUrl);
        } else {
            isSwitchSuccess = switchToRtcPushMode(SdkConfig.channelId, AuthManager.getInstance().getUserId(), SdkConfig.rtmpUrl);
        }

        // 推流模式切换失败后, 切回原始推流模式
        if (!isSwitchSuccess) {
            // XOR flips between 0 and 1: a failed switch to RTMP (1) gives 1^1 = 0, RTC; a failed
            // switch to RTC (0) gives 1^0 = 1, RTMP. The listener then gets the resulting mode.
            mPushMode = 1 ^ mPushMode;
        }

        if (mWSRTCListener != null) {
            mWSRTCListener.onPushModeSwitch(isSwitchSuccess, mPushMode);
        }
    }

    /**
     * <pre>
     *      关闭 RTC 推流启用 rtmp 推流，并销毁房间
     * </pre>
     */
    private boolean switchToRtmpPushMode(String channelId, String userId, String rtmpPublishUrl) {
        ALog.i(TAG, "switchToRtmpPushMode ...");
        // The room is destroyed and, for anchors, peers and mix are torn down before RTC push
        // stops and RTMP push starts.
        if (mBaseRoom != null) {
            mBaseRoom.destroyRoom("wsroom://" + channelId);
        }

        if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR) {
            if(mMixPeers != null){
                mMixPeers.clearPeerNames();
                mMixPeers = null;
            }

            if (mBaseMix != null) {
                mBaseMix.stop();
                mBaseMix.release(false);
                mBaseMix = null;
            }
        }

        String uri = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelId + "/" + userId;
        mWSStreamManager.stopRtcPush(uri);
        stopPullAllStream();
        mWSStreamManager.startRtmpPush(rtmpPublishUrl);
        EventReporter.getInstance().event(EventReporter.EventCategory.PUSH).method("switchToRtmpPushMode").build().report();
        // Always returns true; RTMP push failures are not reported here.
        return true;
    }

    /**
     * <pre>
     *      关闭 rtmp 推流改为 RTC 推流
     *      主播创建房间
     * </pre>
     */
    private boolean switchToRtcPushMode(String channelId, String userId, String rtmpPublishUrl) {
        ALog.i(TAG, "switchToRtcPushMode ...");
        // Requires a dispatched IP list; on failure nothing is stopped, so RTMP push keeps
        // running.
        if (mRtcServerIpList == null || mRtcServerIpList.isEmpty()) {
            ALog.e(TAG, "switchToRtcPushMode error : not found dispatched rtc server info.");
            if (mWSRTCListener != null) {
                mWSRTCListener.onError(WSRTCConstants.WSRTC_ERR_CHANNEL_ERROR, "not found dispatched rtc server info");
            }
            return false;
        } else {
            // RTMP push stops before mix setup and room creation; if room creation fails, RTMP
            // push stays stopped and the mix is built but not started.
            mWSStreamManager.stopRtmpPush(rtmpPublishUrl);
            initBaseMix(channelId, userId, rtmpPublishUrl);

            BaseResponse response = createRoom(channelId, userId);
            // Status 0 and 1101 count as success; other codes go to the listener as decimal text.
            if (response.result.statusCode != 0 && response.result.statusCode != 1101) {
                if (mWSRTCListener != null) {
                    mWSRTCListener.onError(WSRTCConstants.WSRTC_ERR_CHANNEL_ERROR, "" + response.result.statusCode);
                }

                EventReporter.getInstance().event(EventReporter.EventCategory.PUSH).method("switchToRtcPushMode").failed().build().report();
                return false;
            }

            String publishUri = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelId + "/" + userId;
            if (mWSStreamConfig != null) {
                mWSStreamManager.setStreamConfig(mWSStreamConfig);
            }
            // RTC push starts only after the room exists and the stream config has been reapplied.
            mWSStreamManager.startRtcPush(publishUri);

            // Mixing starts after RTC push and only for anchors with a MixControl.
            if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR) { // 开启混流
                if (mBaseMix != null) {
                    ALog.i(TAG, "switchToRtcPushMode startMix ...");
                    mBaseMix.start();
                }
            }

            EventReporter.getInstance().event(EventReporter.EventCategory.PUSH).method("switchToRtcPushMode").build().report();
        }
        return true;
    }

    private void stopPullAllStream() {
        // Locks the map to match the create and destroy helpers, and removes through the iterator
        // so iteration does not hit ConcurrentModificationException.
        synchronized (mRemoteViewMap) {
            Iterator<Map.Entry<String, View>> iterator = mRemoteViewMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, View> item = iterator.next();
                mWSStreamManager.stopRtcPull(item.getKey());
                iterator.remove();
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="IPURI 操作">
    /**
     * <pre>
     *      调度，获取 room 服务器域名和 rtc 服务器 ip 列表
     * </pre>
     * @param channelId 频道名
     * @param userId    用户名
     * @return boolean
     */
    private boolean doDispatch(String channelId, String userId) {
        // Permission index defaults to 0 and is taken from AuthManager only when the user is
        // authenticated and the index is not -1.
        int rtcPermissionIndex = 0;
        if (mWSAuthManager.isUserAuth() && AuthManager.getInstance().getPermissionIndex() != -1) {
            rtcPermissionIndex = AuthManager.getInstance().getPermissionIndex();
        }

        // The same permission index and user id go into both the dispatch and the RTC server
        // request.
        Map<String,Object> dispatchedServerIpMap = DispatchManager.getInstance().requestAllServers(
                new DispatchCommand(userId, rtcPermissionIndex),
                new RtcServerCommand(channelId, rtcPermissionIndex, userId));

        // Success needs at least two map entries; "hostName" and "ipList" are then read with
        // unchecked casts and not checked for null.
        if (dispatchedServerIpMap.size() >=2) {
            mRoomServer = (String) dispatchedServerIpMap.get("hostName");
            mRtcServerIpList = (ArrayList<String>) dispatchedServerIpMap.get("ipList");
            return true;
        } else {
            // On failure the previous mRoomServer and mRtcServerIpList are kept.
            ALog.e(TAG, "");

            if (mWSRTCListener != null) {
                mWSRTCListener.onError(WSRTCConstants.WSRTC_ERR_DISPATCH_FAILED, "");
            }

            return false;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Room 操作">

    /**
     * 创建频道
     *
     * @param channelId 频道号
     * @param userId    用户
     * @return 结果
     */
    private BaseResponse createRoom(String channelId, String userId) {
        createBaseRoom(channelId, userId);
        mBaseRoom.notifyRoomServerChanged(mRoomServer);
        return mBaseRoom.createRoom("wsroom://" + channelId + "/" + userId);
    }

    /**
     * 加入频道
     *
     * @param channelId    频道号
     * @param userId       用户
     * @return BaseResponse
     */
    private BaseResponse joinRoom(String channelId, String userId) {
        // Same setup as createRoom, but joins the room URI instead of creating it.
        createBaseRoom(channelId, userId);
        mBaseRoom.notifyRoomServerChanged(mRoomServer);
        return mBaseRoom.joinRoom("wsroom://" + channelId + "/" + userId);
    }

    /**
     * 创建 BaseRoom实例，并实现 BaseRoom 的事件监听者
     *
     * @param channelId 频道号
     * @param userId    用户
     */
    private void createBaseRoom(String channelId, String userId) {
        // The previous room is released before a new one replaces it, so only one room is live at
        // a time.
        if (mBaseRoom != null) {
            mBaseRoom.release();
        }

        // The listener captures this call's channelId and userId, used by events 13 and 14 to
        // build the push URI. mMixPeers is passed as it is now, possibly null for interactive
        // users or RTMP push.
        mBaseRoom = BaseRoom.create(new BaseRoom.RoomEventListener() {
            @Override
            public void onRoomEvent(int event, int result, Object data) {
                ALog.i(TAG, "onRoomEvent: " + event + "," + result);
                switch (event) {
                    // Flow: create a view on the main thread, start pulling into it, add the peer
                    // to the mix for anchors, and report the member as interactive.
                    case 11: { // 成员加入
                        RoomUser user = (RoomUser) data;
                        ALog.i(TAG, "EVENT_MEMBER_ADDED " + user);

                        // createSurfaceView blocks until the main looper runs its task, so this
                        // must not run on the main thread.
                        View playView = createSurfaceView(user.streamUri);
                        mWSStreamManager.startRtcPull(user.streamUri, playView);

                        if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR && mMixPeers != null) {
                            MixPeers.PeerInfo peerInfo = MixPeers.parsePeerUrl(user.streamUri);
                            mMixPeers.putPeerName(user.userId, peerInfo);
                            if (mBaseMix != null) {
                                mBaseMix.join(peerInfo);
                            }
                        }

                        if(mWSRTCListener != null) {
                            mWSRTCListener.onRoleChanged(user.channelId, user.userId, WSRTCRole.WSRTC_ROLE_INTERACTIVE);
                        }
                        break;
                    }

                    // The view is dropped from the map before its pull stops, so late first-frame
                    // events for it are not forwarded.
                    case 12: { // 成员离开
                        RoomUser user = (RoomUser) data;
                        ALog.i(TAG, "EVENT_MEMBER_DELETED " + user);
                        destroySurfaceView(user.streamUri);
                        mWSStreamManager.stopRtcPull(user.streamUri);

                        // parsePeerUrl result is needed by MixControl.quit, while MixPeers removes
                        // by user id.
                        if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR && mMixPeers != null) {
                            MixPeers.PeerInfo peerInfo = MixPeers.parsePeerUrl(user.streamUri);
                            mMixPeers.removePeerName(user.userId);
                            if (mBaseMix != null) {
                                mBaseMix.quit(peerInfo);
                            }
                        }

                        if(mWSRTCListener != null) {
                            mWSRTCListener.onRoleChanged(user.channelId, user.userId, WSRTCRole.WSRTC_ROLE_AUDIENCE);
                        }
                        break;
                    }
                    // Server-side destruction gets the same anchor mix teardown as destroyChannel,
                    // then stops this user's push and all pulls and notifies the app.
                    case 13: { // 房间销毁
                        ALog.i(TAG, "EVENT_ROOM_DESTROYED channelId:" + channelId);
                        if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR) {
                            if(mMixPeers != null){
                                mMixPeers.clearPeerNames();
                                mMixPeers = null;
                            }

                            if (mBaseMix != null) {
                                mBaseMix.stop();
                                mBaseMix.release(false);
                                mBaseMix = null;
                            }
                        }

                        String uri = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelId + "/" + userId;
                        mWSStreamManager.stopRtcPush(uri);
                        stopPullAllStream();

                        if (mWSRTCListener != null) {
                            mWSRTCListener.onChannelDestroyed(channelId);
                        }

                        break;
                    }

                    // Same teardown as room destruction, without a listener callback.
                    case 14: { // 退出房间
                        if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR) {
                            if(mMixPeers != null){
                                mMixPeers.clearPeerNames();
                                mMixPeers = null;
                            }

                            if (mBaseMix != null) {
                                mBaseMix.stop();
                                mBaseMix.release(false);
                                mBaseMix = null;
                            }
                        }

                        String uri = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelId + "/" + userId;
                        mWSStreamManager.stopRtcPush(uri);
                        stopPullAllStream();
                        break;
                    }

                    case 17: { // 加入多频道
                        // The payload here is the vRoom id string.
                        String vChannelId = (String) data;
                        if(mWSRTCListener != null)
                            mWSRTCListener.onVChannelJoined(vChannelId, SdkConfig.channelId);
                        break;
                    }

                    // Pulls are stopped for each departing user, but their views stay in
                    // mRemoteViewMap until stopPullAllStream runs.
                    case 18: { // 退出多频道
                        VRoomQuitEvent quitEvent = (VRoomQuitEvent) data;
                        ALog.i(TAG, "EVENT_QUIT_VROOM " + quitEvent.vRoomId + ", userList: " + quitEvent.quitUsers.toString());
                        for (RoomUser user : quitEvent.quitUsers) {
                            mWSStreamManager.stopRtcPull(user.streamUri);

                            if (mWSRTCListener != null) {
                                mWSRTCListener.onRoleChanged(user.channelId, user.userId, WSRTCRole.WSRTC_ROLE_AUDIENCE);
                            }

                            if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR && mMixPeers != null) {
                                MixPeers.PeerInfo peerInfo = MixPeers.parsePeerUrl(user.streamUri);
                                mMixPeers.removePeerName(user.userId);
                                if (mBaseMix != null) {
                                    mBaseMix.quit(peerInfo);
                                }
                            }
                        }

                        if (mWSRTCListener != null) {
                            mWSRTCListener.onVChannelQuit(quitEvent.vRoomId, SdkConfig.channelId);
                        }
                        break;
                    }

                    // Same as a main-room member join, except the role is reported before the mix
                    // is updated.
                    case 15: { // 多频道成员加入
                        RoomUser user = (RoomUser) data;
                        ALog.i(TAG, "EVENT_VROOM_MEMBER_ADDED " + user);

                        View playView = createSurfaceView(user.streamUri);
                        mWSStreamManager.startRtcPull(user.streamUri, playView);

                        if (mWSRTCListener != null) {
                            mWSRTCListener.onRoleChanged(user.channelId, user.userId, WSRTCRole.WSRTC_ROLE_INTERACTIVE);
                        }

                        if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR && mMixPeers != null) {
                            MixPeers.PeerInfo peerInfo = MixPeers.parsePeerUrl(user.streamUri);
                            mMixPeers.putPeerName(user.userId, peerInfo);
                            if (mBaseMix != null) {
                                mBaseMix.join(peerInfo);
                            }
                        }

                        break;
                    }

                    // Mirrors the main-room member leave, reporting the role before removing the
                    // mix peer.
                    case 16: { // 多频道成员离开
                        RoomUser user = (RoomUser) data;
                        ALog.i(TAG, "EVENT_VROOM_MEMBER_DELETED " + user);
                        destroySurfaceView(user.streamUri);
                        mWSStreamManager.stopRtcPull(user.streamUri);

                        if (mWSRTCListener != null) {
                            mWSRTCListener.onRoleChanged(user.channelId, user.userId, WSRTCRole.WSRTC_ROLE_AUDIENCE);
                        }

                        if (mCurrentRole == WSRTCRole.WSRTC_ROLE_ANCHOR && mMixPeers != null) {
                            MixPeers.PeerInfo peerInfo = MixPeers.parsePeerUrl(user.streamUri);
                            mMixPeers.removePeerName(user.userId);
                            if (mBaseMix != null) {
                                mBaseMix.quit(peerInfo);
                            }
                        }

                        break;
                    }

                    case 19: { // 多频道用户更新
                        // Unchecked cast of the payload, passed straight to the app.
                        List<WSVChannelUser> users = (List<WSVChannelUser>)data;
                        if (mWSRTCListener != null) {
                            mWSRTCListener.onVChannelUpdate(users);
                        }
                        break;
                    }

                    case 20: { // 成员变化
                        // Raw list passed through unchanged.
                        List users = (List) data;
                        if (mWSRTCListener != null) {
                            mWSRTCListener.onMembersChange(users);
                        }
                        break;
                    }

                    // Other event codes are only logged above.
                    default:
                        break;

                }
            }

            // Room log lines reach the app as status info with a null bundle.
            @Override
            public void onRoomEventLog(String log) {
                if (mWSRTCListener != null) {
                    mWSRTCListener.onStatusInfo(log, null);
                }
            }
        }, mMixPeers);

        // Requires a dispatched IP list; a null list throws NullPointerException here.
        mBaseRoom.setAreas(mRtcServerIpList.toArray(new String[mRtcServerIpList.size()]));
    }

    // Posts view creation to the main looper and waits on the latch, so the caller blocks until
    // the view exists; a later call for the same URI replaces the earlier view.
    private View createSurfaceView(String uri) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Remote views match the local preview type: WSTextureView when the local view is
                // one, WSSurfaceView otherwise, including when it is null.
                View playView = mLocalView instanceof WSTextureView ?
                        new WSTextureView(SdkConfig.context) : new WSSurfaceView(SdkConfig.context);
                synchronized (mRemoteViewMap) {
                    mRemoteViewMap.put(uri, playView);
                }
                countDownLatch.countDown();
            }
        });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            // If the wait is interrupted, the method still returns the lookup below, which is null
            // when the main-thread task has not run yet.
            ALog.e(TAG, e.getMessage());
        }
        return mRemoteViewMap.get(uri);
    }

    // Removes the URI's view on the main thread and blocks until done; it only drops the map
    // entry, the pull is stopped separately.
    private void destroySurfaceView(String uri) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mRemoteViewMap) {
                    mRemoteViewMap.remove(uri);
                }
                countDownLatch.countDown();
            }
        });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            ALog.e(TAG, e.getMessage());
        }
    }

    //</editor-fold>
}
