/*
 * Keeps one signal channel per formatted channel URI, creating each on demand after asking the
 * dispatch service for signal servers, and hands the same listener to each channel. create() runs
 * init, which resolves the signal mode (a config-file value overrides the argument) and writes
 * context, app id, key, host and mode into the static SdkConfig fields that formatChannelUri later
 * reads. joinChannel and quitChannel change the map under one lock. broadcastMessage and
 * sendMessage first call joinChannel for the authenticated user and then send through whatever
 * channel the map holds, so a failed join drops the message without an error return.
 */
package com.alberio.wsrtcsdk.sdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.dispatch.DispatchManager;
import com.alberio.wsrtcsdk.dispatch.SignalServerCommand;
import com.alberio.wsrtcsdk.signal.SignalChannel;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WSSignalManager {
    private static final String TAG = "WSSignalManager";

    /**
     * Receives callbacks for the channels, since the same instance goes to each SignalChannel;
     * this class itself calls onError with WSRTC_ERR_CHANNEL_ERROR when server dispatch returns no
     * hosts.
     */
    public interface IWSSignalListener {
        void onMessageReceived(String channelName, String message);

        void onError(int error, String content);
    }

    /**
     * Maps a full channel URI, not the bare channel name, to its channel; it is created in init,
     * so every instance gets one through create().
     */
    private Map<String, SignalChannel> mSignals;
    private IWSSignalListener mListener;
    private int mSignalMode;
    /**
     * Serialises joinChannel and quitChannel; the map lookups in broadcastMessage and sendMessage
     * happen outside it.
     */
    private final Object mBaseSignalLock = new Object();

    private WSSignalManager() {
    }


    /**
     * True only when a channel is stored under the given key and its getChannelUri() equals the
     * second argument; joinChannel passes the formatted URI and the user id here.
     */
    private boolean contains(String channelName, String userId) {
        return (mSignals.get(channelName) != null && mSignals.get(channelName).getChannelUri().equals(userId));
    }

    public static WSSignalManager create(Context context, String appId, String host, IWSSignalListener listener, int signalMode) {
        WSSignalManager wsSignalManager = new WSSignalManager();
        wsSignalManager.init(context, appId, host, listener, signalMode);
        return wsSignalManager;
    }

    public static WSSignalManager create(Context context, String appId, String appKey, String host, IWSSignalListener listener, int signalMode) {
        WSSignalManager wsSignalManager = new WSSignalManager();
        wsSignalManager.init(context, appId, appKey, host, listener, signalMode);
        return wsSignalManager;
    }

    public static void destroy(WSSignalManager wsSignalManager) {
        if (wsSignalManager != null) {
            wsSignalManager.release();
        }
    }

    private String formatChannelUri(String channelName) {
        return "wssig://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + channelName;
    }

    // 配置中的信令模式：1 amqp，2 mqtt，0 表示未配置
    private int getSignalMode() {
        // Compared case-sensitively; any other value, or a missing one, yields 0 so init keeps the
        // caller's mode.
        String signalMode = ConfigLoader.getInstance().getProperty("signal_mode");

        if (!TextUtils.isEmpty(signalMode)) {
            if (signalMode.equals("amqp")) {
                return WSRTCConstants.ENABLE_AMQP_SIGNAL;
            } else if (signalMode.equals("mqtt")) {
                return WSRTCConstants.ENABLE_MQTT_SIGNAL;
            }
        }

        return 0;
    }

    private void init(Context context, String appId, String host, IWSSignalListener listener, int signalMode) {
        init(context, appId, null, host, listener, signalMode);
    }

    /**
     * The last parameter is the signal mode. A mode from the config file
     * overrides it, and the result is written to SdkConfig.signalMode and mSignalMode. Modes other
     * than 1 and 2 leave SdkConfig.signalProtocol as it was.
     */
    private void init(Context context, String appId, String appKey, String host, IWSSignalListener listener, int signalMode) {
        ALog.init(context);
        ALog.i(TAG, "init ...");
        // Example: passing ENABLE_MQTT_SIGNAL while the config says "amqp" ends with the AMQP mode
        // and protocol "amqp_tcp"; with no config entry the passed mode is kept.
        int mode = getSignalMode();
        if (mode != 0) {
            signalMode = mode;
        }
        // Only the application context goes into the static field, so the global does not keep a
        // caller's shorter-lived context alive.
        SdkConfig.context = context.getApplicationContext();
        SdkConfig.appId = appId;
        SdkConfig.appKey = appKey;
        SdkConfig.host = host;
        SdkConfig.signalMode = signalMode;
        if(signalMode == WSRTCConstants.ENABLE_AMQP_SIGNAL) {
            SdkConfig.signalProtocol = "amqp_tcp";
        } else if (signalMode == WSRTCConstants.ENABLE_MQTT_SIGNAL) {
            SdkConfig.signalProtocol = "mqtt_tcp";
        }
        mListener = listener;
        // A fresh map per instance; channels held by another manager are not shared.
        mSignals = new HashMap<String, SignalChannel>();
        mSignalMode = signalMode;
    }

    /**
     * The entry is removed before its channel is quit; a URI with no entry is ignored.
     */
    private void quitIndeed(String formatChannelUri) {
        SignalChannel signalChannel = mSignals.remove(formatChannelUri);
        if (signalChannel != null) {
            signalChannel.quitChannel();
        }
    }

    /**
     * Releases every channel the map holds without quitting them first; it is reached only through
     * destroy().
     */
    private void release() {
        ALog.i(TAG, "release ...");
        for (SignalChannel signalChannel : mSignals.values()) {
            signalChannel.release();
        }
    }

    public void broadcastMessage(String channelName, String message) {
        ALog.i(TAG, "broadcastMessage...");
        String formatChannelUri = formatChannelUri(channelName);
        // An empty message is the only input rejected here; other failures happen inside
        // joinChannel and leave the lookup below empty.
        if (TextUtils.isEmpty(message)) {
            ALog.e(TAG, "broadcastMessage 参数为空");
            return;
        }
        // Joins as the authenticated user; this does nothing when contains() already matches, so
        // an existing channel is reused.
        joinChannel(channelName, AuthManager.getInstance().getUserId());

        // Null when dispatch or the join failed, in which case nothing is sent.
        SignalChannel signalChannel = mSignals.get(formatChannelUri);
        if (signalChannel != null) {
            signalChannel.broadcastMessage(formatChannelUri, message);
        }
    }


    public void joinChannel(String channelName, String userId) {
        String formatChannelUri = formatChannelUri(channelName);

        ALog.i(TAG, "joinChannel..." + formatChannelUri + ", userId: " + userId);
        if (TextUtils.isEmpty(formatChannelUri) || TextUtils.isEmpty(userId)) {
            ALog.e(TAG, "joinChannel 参数为空");
            return;
        }
        synchronized (mBaseSignalLock) {
            // A match leaves the stored channel as it is and makes no dispatch request.
            if (contains(formatChannelUri, userId)) {
                return;
            }
            List<String> hostnames = DispatchManager.getInstance().requestSignalServers(new SignalServerCommand(formatChannelUri, userId, 1));
            /**
             * 如果调度失败，则其本端无法加群，需要通知用户
             */
            if (hostnames == null || hostnames.size() < 1) {
                // Any channel already stored under this URI is left untouched on this path; only
                // the listener learns of the failure.
                ALog.e(TAG, "信令调度失败");
                if(null != mListener) {
                    mListener.onError(WSRTCConstants.WSRTC_ERR_CHANNEL_ERROR, "fail to get dispatch");
                }
                return;
            }

            // Removes and quits whatever channel was stored under this URI, so at most one channel
            // per URI exists.
            quitIndeed(formatChannelUri);
            SignalChannel signalChannel = new SignalChannel(userId, mListener, mSignalMode);
            mSignals.put(formatChannelUri, signalChannel);
            // The whole dispatched host list goes to the channel; only a false return undoes the
            // map entry, while an exception would leave it in place.
            if (!signalChannel.joinChannel(formatChannelUri, userId, hostnames)) {
                // 加群失败，清除 peer 数据，下次重新加群还可以重新初始化
                quitIndeed(formatChannelUri);
            }
        }

    }


    /**
     * userId is only logged; the channel under the URI is removed and quit whichever user joined
     * it, and an unknown name does nothing.
     */
    public void quitChannel(String channelName, String userId) {
        String formatChannelUri = formatChannelUri(channelName);
        ALog.i(TAG, "quitChannel..." + formatChannelUri + ", userId: " + userId);
        synchronized (mBaseSignalLock) {
            quitIndeed(formatChannelUri);
        }
    }


    /**
     * Same flow as broadcastMessage except the message is addressed to userId; the join still uses
     * the authenticated user id, not userId.
     */
    public void sendMessage(String channelName, String userId, String message) {
        ALog.i(TAG, "sendMessage...");
        String formatChannelUri = formatChannelUri(channelName);
        if (TextUtils.isEmpty(message)) {
            ALog.e(TAG, "sendMessage 参数为空");
            return;
        }
        joinChannel(channelName, AuthManager.getInstance().getUserId());

        SignalChannel signalChannel = mSignals.get(formatChannelUri);
        if (signalChannel != null) {
            signalChannel.sendMessage(formatChannelUri, userId, message);
        }
    }

}
