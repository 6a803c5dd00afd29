/*
 * Wraps a WSRTCManager behind a live-streaming API, so callers work with WSRTCLiveListener and
 * WSRTCLiveRole instead of the RTC-level listener and role types. The static create builds an
 * instance through the private constructor, starts logging and hands WSRTCManager an adapter
 * listener that forwards each RTC callback to the live listener, converting roles on the way.
 * Calls in the other direction delegate to the wrapped manager, with the live role turned into a
 * WSRTCRole where one is needed. The wrapped manager field is the one piece of state that every
 * public instance method goes through, and the static destroy hands it back to
 * WSRTCManager.destroy.
 */
package com.alberio.wsrtcsdk.sdk.scene.live;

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
import com.alberio.wsrtcsdk.sdk.common.WSRtmpPusher;
import com.alberio.wsrtcsdk.sdk.common.WSStreamConfig;
import com.alberio.wsrtcsdk.sdk.common.WSUserAuthInfo;
import com.alberio.wsrtcsdk.sdk.common.WSVideoProcess;
import com.alberio.wsrtcsdk.utils.ALog;

import java.util.List;

public class WSRTCLiveManager {
    private static final String TAG = "WSRTCLiveManager";

    /**
     * Assigned only in the init methods; every public instance method below delegates to it.
     */
    private WSRTCManager mWSRTCManager = null;

    /**
     * Read by the adapter each time a callback arrives rather than captured once, so while this is
     * null every event is dropped.
     */
    private WSRTCLiveListener mWSRTCLiveListener = null;
    /**
     * Holds the adapter returned by converListenerFromLiveToRtc, the same object that init passes
     * to WSRTCManager.create.
     */
    private WSRTCListener mWSRTCListener = null;

    /**
     * Called only from the init methods; it replaces both listener fields on each call, so the
     * most recently supplied live listener is the one that receives events.
     */
    private WSRTCListener converListenerFromLiveToRtc(WSRTCLiveListener listener) {
        mWSRTCLiveListener = listener;
        // Each override null-checks the live listener and passes its arguments through;
        // onRoleChanged, which converts the role, and onUserAuthInfo, which returns a value, are
        // the only ones that do more.
        mWSRTCListener = new WSRTCListener() {
            @Override
            public void onChannelCreated(String channelId, String userId) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onChannelCreated(channelId, userId);
                }
            }

            @Override
            public void onChannelDestroyed(String channelId) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onChannelDestroyed(channelId);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onFirstLocalVideoFrame(String channelId, int trackId, int width, int height) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onFirstLocalVideoFrame(channelId, trackId, width, height);
                }
            }

            @Override
            public void onFirstRemoteVideoFrame(String userId, int width, int height, View videoView) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onFirstRemoteVideoFrame(userId, width, height, videoView);
                }
            }

            // The list is forwarded as the same reference, since the RTC layer already reports
            // WSVChannelUser from this package and no conversion is needed.
            @Override
            public void onMembersChange(List<WSVChannelUser> userList) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onMembersChange(userList);
                }
            }

            @Override
            public void onNetworkState(int type, String info) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onNetworkState(type, info);
                }
            }

            @Override
            public void onPullRtmpFailed(String streamUri) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onPullRtmpFailed(streamUri);
                }
            }

            @Override
            public void onPullRtmpSuccessed(String streamUri) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onPullRtmpSuccessed(streamUri);
                }
            }

            @Override
            public void onPushModeSwitch(boolean rtcPush, int pushMode) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onPushModeSwitch(rtcPush, pushMode);
                }
            }

            // The RTC layer reports a WSRTCRole, which is mapped to the WSRTCLiveRole of the same
            // name before forwarding, e.g. WSRTC_ROLE_ANCHOR reaches the caller as
            // WSRTC_LIVE_ROLE_ANCHOR.
            @Override
            public void onRoleChanged(String channelId, String userId, WSRTCRole role) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onRoleChanged(channelId, userId, converRoleFromRtcToLive(role));
                }
            }

            @Override
            public void onStatusInfo(String key, Bundle result) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onStatusInfo(key, result);
                }
            }

            @Override
            public void onSwitchCameraDone(boolean success, boolean isBack, String failedMessage) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onSwitchCameraDone(success, isBack, failedMessage);
                }
            }

            // Answers the RTC layer's request for auth info from the live listener; with no
            // listener set it returns null, the same value the listener's own default
            // implementation returns.
            @Override
            public WSUserAuthInfo onUserAuthInfo() {
                if (mWSRTCLiveListener != null) {
                    return mWSRTCLiveListener.onUserAuthInfo();
                }
                // Reached only when no live listener was supplied.
                return null;
            }

            @Override
            public void onVChannelJoined(String vChannelId, String userId) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onVChannelJoined(vChannelId, userId);
                }
            }

            @Override
            public void onVChannelQuit(String vChannelId, String userId) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onVChannelQuit(vChannelId, userId);
                }
            }

            @Override
            public void onVChannelUpdate(List<WSVChannelUser> vUserList) {
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onVChannelUpdate(vUserList);
                }
            }
        };

        return mWSRTCListener;
    }

    /**
     * All three WSRTCLiveRole constants have a case, so the audience default is only an initial
     * value; a null role throws NullPointerException from the enum switch before any case runs.
     */
    private WSRTCRole converRoleFromLiveToRtc(WSRTCLiveRole role) {
        WSRTCRole result = WSRTCRole.WSRTC_ROLE_AUDIENCE;
        switch (role) {
            case WSRTC_LIVE_ROLE_AUDIENCE:
                result = WSRTCRole.WSRTC_ROLE_AUDIENCE;
                break;
            case WSRTC_LIVE_ROLE_INTERACTIVE:
                result = WSRTCRole.WSRTC_ROLE_INTERACTIVE;
                break;
            case WSRTC_LIVE_ROLE_ANCHOR:
                result = WSRTCRole.WSRTC_ROLE_ANCHOR;
                break;
        }
        return result;
    }

    /**
     * Reverse of the mapping above, used for incoming role changes; any WSRTCRole constant other
     * than the three named here keeps the audience default, and a null role throws
     * NullPointerException from the switch.
     */
    private WSRTCLiveRole converRoleFromRtcToLive(WSRTCRole role) {
        WSRTCLiveRole result = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
        switch (role) {
            case WSRTC_ROLE_AUDIENCE:
                result = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
                break;
            case WSRTC_ROLE_INTERACTIVE:
                result = WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE;
                break;
            case WSRTC_ROLE_ANCHOR:
                result = WSRTCLiveRole.WSRTC_LIVE_ROLE_ANCHOR;
                break;
        }
        return result;
    }

    /**
     * Builds a manager without an app key; the listener may be null, in which case the adapter
     * drops every callback and returns null for auth info.
     */
    public static WSRTCLiveManager create(Context context, String appId, String host, WSRTCLiveListener listener) {
        WSRTCLiveManager manager = new WSRTCLiveManager();
        manager.init(context, appId, host, listener);
        return manager;
    }

    /**
     * Same as the four-argument create, but the app key reaches WSRTCManager.create through the
     * five-argument init.
     */
    public static WSRTCLiveManager create(Context context, String appId, String appKey, String host, WSRTCLiveListener listener) {
        WSRTCLiveManager manager = new WSRTCLiveManager();
        manager.init(context, appId, appKey, host, listener);
        return manager;
    }

    /**
     * A null manager is ignored; otherwise the wrapped WSRTCManager is handed to
     * WSRTCManager.destroy.
     */
    public static void destroy(WSRTCLiveManager manager) {
        if (manager != null) {
            manager.release();
        }
    }

    /**
     * Private, so the two create methods are the only way to get an instance, and each of them
     * runs an init before returning it.
     */
    private WSRTCLiveManager() {
    }

    private void init(Context context, String appId, String host, WSRTCLiveListener listener) {
        // Logging is initialised with the context before the RTC manager and its adapter listener
        // are created.
        ALog.init(context);
        mWSRTCManager = WSRTCManager.create(context, appId, host, converListenerFromLiveToRtc(listener));
    }

    /**
     * Same as the other init, except the app key is passed through to WSRTCManager.create.
     */
    private void init(Context context, String appId, String appKey, String host, WSRTCLiveListener listener) {
        ALog.init(context);
        mWSRTCManager = WSRTCManager.create(context, appId, appKey, host, converListenerFromLiveToRtc(listener));
    }

    private void release() {
        // Reached only through the static destroy.
        WSRTCManager.destroy(mWSRTCManager);
    }

    public void changeRole(String channelId, String userId, WSRTCLiveRole role) {
        // The live role is converted before delegation, e.g. WSRTC_LIVE_ROLE_INTERACTIVE is sent
        // as WSRTC_ROLE_INTERACTIVE; a null role throws NullPointerException inside the converter.
        mWSRTCManager.changeRole(channelId, userId, converRoleFromLiveToRtc(role));
    }

    public boolean createChannel(String channelId, String userId, String rtmpPublishUrl) {
        // The RTMP publish URL is passed through unchanged and the boolean result comes straight
        // from WSRTCManager.
        return mWSRTCManager.createChannel(channelId, userId, rtmpPublishUrl);
    }

    public void destroyChannel(String channelId) {
        mWSRTCManager.destroyChannel(channelId);
    }

    public void enableVideoSourceMirror(boolean enable) {
        mWSRTCManager.enableVideoSourceMirror(enable);
    }

    public void enforceTCPConnection(boolean isTCPTransport) {
        mWSRTCManager.enforceTCPConnection(isTCPTransport);
    }

    public List<WSVChannelUser> getAllMembers(String channelId) {
        return mWSRTCManager.getAllMembers(channelId);
    }

    public boolean getAudioEnable() {
        return mWSRTCManager.getAudioEnable();
    }

    public int getAudioPlayDevice() {
        return mWSRTCManager.getAudioPlayDevice();
    }

    public String getSdkVersion() {
        // Adds a fixed prefix to the core version, so a core version "x" is reported as "ILive-x".
        return "ILive-" + mWSRTCManager.getSdkVersion();
    }

    public boolean getVideoEnable() {
        return mWSRTCManager.getVideoEnable();
    }

    public boolean joinChannel(String channelId, String userId, String rtmpPlayUrl, View localView) {
        // The role is fixed to WSRTC_LIVE_ROLE_AUDIENCE, converted to WSRTC_ROLE_AUDIENCE, so
        // every join made through this method starts as audience and another role is only
        // reachable through changeRole.
        return mWSRTCManager.joinChannel(channelId, userId, rtmpPlayUrl, localView, converRoleFromLiveToRtc(WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE));
    }

    public boolean joinVChannel(String vId, String channelId) {
        // The small room id comes first and the parent channel id second, and both are passed to
        // WSRTCManager in that order.
        return mWSRTCManager.joinVChannel(vId, channelId);
    }

    public boolean pushAudioFrame(byte[] audioData) {
        // The audio bytes are handed over as they are; the boolean result comes from WSRTCManager.
        return mWSRTCManager.pushAudioFrame(audioData);
    }

    public void quitChannel(String channelId) {
        mWSRTCManager.quitChannel(channelId);
    }

    public void quitVChannel(String vId) {
        mWSRTCManager.quitVChannel(vId);
    }

    public void setAudioEnable(boolean enable) {
        mWSRTCManager.setAudioEnable(enable);
    }

    public void setAudioPlayDevice(int audioDevice) {
        mWSRTCManager.setAudioPlayDevice(audioDevice);
    }

    public void setCameraCapture(WSCameraCapture capture) {
        mWSRTCManager.setCameraCapture(capture);
    }

    public void setDefaultPushMode(int pushMode) {
        mWSRTCManager.setDefaultPushMode(pushMode);
    }

    public void setMediaPlayer(WSMediaPlayer player) {
        mWSRTCManager.setMediaPlayer(player);
    }

    public void setMixConfig(WSMixConfig config) {
        mWSRTCManager.setMixConfig(config);
    }

    public void setRtmpPullUrl(String streamUrl) {
        mWSRTCManager.setRtmpPullUrl(streamUrl);
    }

    public void setRtmpPusher(WSRtmpPusher rtmpPusher) {
        mWSRTCManager.setRtmpPusher(rtmpPusher);
    }

    public void setSharedEgl14Context(EGLContext context) {
        // The context is appended through string concatenation, so a null context is logged as
        // "null" before the call is delegated.
        ALog.i(TAG, "setSharedEgl14Context ..." + context);
        mWSRTCManager.setSharedEgl14Context(context);
    }

    public void setStreamConfig(WSStreamConfig config) {
        mWSRTCManager.setStreamConfig(config);
    }

    public void setVideoEnable(boolean enable) {
        mWSRTCManager.setVideoEnable(enable);
    }

    public void startAudioRemix(WSRTCRemixManager audioRemixManager) {
        mWSRTCManager.startAudioRemix(audioRemixManager);
    }

    public void startPreview(View localView) {
        mWSRTCManager.startPreview(localView);
    }

    public void startVideoProcess(WSVideoProcess videoProcess) {
        mWSRTCManager.startVideoProcess(videoProcess);
    }

    public void stopAudioRemix() {
        mWSRTCManager.stopAudioRemix();
    }

    public void stopPreview() {
        mWSRTCManager.stopPreview();
    }

    public void stopVideoProcess() {
        mWSRTCManager.stopVideoProcess();
    }

    public void switchCamera() {
        mWSRTCManager.switchCamera();
    }

    public void switchCameraFlashMode() {
        mWSRTCManager.switchCameraFlashMode();
    }

    public void switchCameraFocusMode() {
        mWSRTCManager.switchCameraFocusMode();
    }

    public void switchPushMode(int pushMode) {
        // Unlike setDefaultPushMode, this passes the mode to WSRTCManager's switchPushMode; both
        // take the same int push mode unchanged.
        mWSRTCManager.switchPushMode(pushMode);
    }
}
