package com.alberio.wsrtcsdk.sdk.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.dispatch.DispatchManager;
import com.alberio.wsrtcsdk.dispatch.RtcServerCommand;
import com.alberio.wsrtcsdk.mix.MixControl;
import com.alberio.wsrtcsdk.mix.MixControlListener;
import com.alberio.wsrtcsdk.mix.MixPeers;
import com.alberio.wsrtcsdk.utils.ALog;

import java.util.HashSet;
import java.util.List;

public class WSStreamMixManager {
    private static final String TAG = "WSStreamMixManager";

    public interface IWSStreamMixListener {
        void onStramMixEventLog(String info, Bundle bundle);
    }

    /**
     * Non-null only between a successful startMix and stopMix; the public methods branch on it.
     */
    private MixControl mBaseMix = null;
    /**
     * Rebuilt on each startMix and not cleared by stopMix.
     */
    private MixPeers mMixPeers = null;
    /**
     * Survives stopMix, so a config set earlier is reused by the next startMix; startMix creates a
     * default one if none was set.
     */
    private WSMixConfig mWSMixConfig = null;
    private IWSStreamMixListener mStreamMixListener = null;
    /**
     * URI paths of the streams in the mix, the starting stream included; its size is what the
     * limit of seven is checked against.
     */
    private HashSet<String> mMixingKeys = new HashSet<String>();

    private WSStreamMixManager() {
    }

    public static WSStreamMixManager create(Context context, String appId, String host, IWSStreamMixListener listener) {
        WSStreamMixManager streamMix = new WSStreamMixManager();
        streamMix.init(context, appId, host, listener);
        return streamMix;
    }

    public static WSStreamMixManager create(Context context, String appId, String appKey, String host, IWSStreamMixListener listener) {
        WSStreamMixManager streamMix = new WSStreamMixManager();
        streamMix.init(context, appId, appKey, host, listener);
        return streamMix;
    }

    public static void destroy(WSStreamMixManager streamMix) {
        if (streamMix != null) {
            streamMix.release();
        }
    }

    private String getPeerIdentifyFromUri(Uri uri) {
        return uri.getPath();
    }

    private synchronized void init(Context context, String appId, String host, IWSStreamMixListener listener) {
        init(context, appId, null, host, listener);
    }

    private synchronized void init(Context context, String appId, String appKey, String host, IWSStreamMixListener listener) {
        ALog.init(context);
        ALog.i(TAG, "init ...");
        SdkConfig.context = context.getApplicationContext();
        SdkConfig.appId = appId;
        SdkConfig.appKey = appKey;
        SdkConfig.host = host;
        mStreamMixListener = listener;
    }

    private Uri parseStreamUri(String streamUri, String scope) {
        if (TextUtils.isEmpty(streamUri)) {
            ALog.e(TAG, scope + "Invalid stream uri : empty string.");
            return null;
        }

        if (!streamUri.startsWith("wsrtc://")) {
            ALog.e(TAG, scope + "Invalid stream uri : scheme error.");
            return null;
        }

        try {
            Uri uri = Uri.parse(streamUri);
            if (uri.getPathSegments().size() != 3) {
                ALog.e(TAG, scope + "Invalid stream uri : path segments error");
                return null;
            }
            return uri;
        } catch (Exception e) {
            ALog.e(TAG, scope + "parseStreamUri error : " + e.getMessage());
        }
        return null;
    }

    /**
     * Stops a running session and does nothing otherwise; it is reached only through destroy().
     */
    private synchronized void release() {
        ALog.i(TAG, "release ...");
        if (mBaseMix != null) {
            this.stopMix();
        }
    }

    /**
     * Logs at error level and also forwards the prefixed text, with a null bundle, to the
     * listener.
     */
    private void reportMixControlLog(String message) {
        message = "[Mix] " + message;
        ALog.e(TAG, message);
        if (mStreamMixListener != null) {
            mStreamMixListener.onStramMixEventLog(message, null);
        }
    }

    public synchronized boolean joinMix(String streamUri) {
        if (mBaseMix == null) {
            ALog.e(TAG, "mix not start!");
            return false;
        }
        int peerSize = mMixingKeys.size();
        // Checked before the URI is parsed: with seven keys, even a stream already in the mix
        // returns false instead of true.
        if ((peerSize + 1) > 7) {
            reportMixControlLog("mixing streams size has reached max size 7, can not joinMix anymore.");
            return false;
        }
        ALog.i(TAG, "joinMix streamUri:" + streamUri);
        Uri uri = parseStreamUri(streamUri, "joinMix");
        if (uri == null) {
            ALog.i(TAG, "joinMix return true:" + streamUri + " already exist.");
            return false;
        }

        String key = getPeerIdentifyFromUri(uri);
        // A stream already mixed is not joined again and counts as success.
        if (mMixingKeys.contains(key)) {
            return true;
        }

        // The peer info is parsed from the full string, while the key is only its path.
        MixPeers.PeerInfo peerInfo = MixPeers.parsePeerUrl(streamUri);
        mMixPeers.putPeerName(key, peerInfo);
        mBaseMix.join(peerInfo);
        // The key is added last, so an exception from MixControl.join leaves it out of the set.
        mMixingKeys.add(key);

        return true;
    }

    public synchronized boolean quitMix(String streamUri) {
        // With no session, quitting counts as done, unlike joinMix which returns false.
        if (mBaseMix == null) {
            ALog.e(TAG, "mix not start!");
            return true;
        }
        ALog.i(TAG, "quitMix streamUri:" + streamUri);
        Uri uri = parseStreamUri(streamUri, "quitMix");
        if (uri == null) {
            return false;
        }

        String key = getPeerIdentifyFromUri(uri);
        // Unknown streams are reported as already removed.
        if (!mMixingKeys.contains(key)) {
            ALog.i(TAG, "quitMix return true:" + streamUri + " not exist.");
            return true;
        }

        MixPeers.PeerInfo peerInfo = MixPeers.parsePeerUrl(streamUri);

        // Reverses joinMix: the peer name is removed, MixControl is told to quit, then the key is
        // dropped.
        mMixPeers.removePeerName(key);
        mBaseMix.quit(peerInfo);
        mMixingKeys.remove(key);

        return true;
    }

    public synchronized boolean setMixConfig(WSMixConfig config) {
        // A null config throws rather than returning false.
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }

        // Lists of up to seven entries pass; eight or more are rejected and the previous config
        // stays.
        if (config.peerList != null && config.peerList.size() > 7) {
            reportMixControlLog("peerList size must less than 7, but current is " + config.peerList.size());
            return false;
        }

        if (config.layoutList != null && config.layoutList.size() > 7) {
            reportMixControlLog("layoutList size must less than 7, but current is " + config.layoutList.size());
            return false;
        }

        // Kept even with no session; it is applied at the next startMix, and at once to both
        // MixPeers and MixControl when a session is running.
        mWSMixConfig = config;
        if (mBaseMix != null) {
            mMixPeers.setMixConfig(mWSMixConfig);
            mBaseMix.setMixConfig(mWSMixConfig);
        }
        return true;
    }

    public synchronized boolean startMix(String streamUri, String rtmpMixUrl) {
        ALog.i(TAG, "startMix streamUri:" + streamUri + " , rtmpMixUrl: " + rtmpMixUrl);
        // A running session returns true without looking at the arguments, so a different URL here
        // does not restart the mix.
        if (mBaseMix != null) {
            ALog.i(TAG, "StreamMix has started, no need startMix again");
            return true;
        }

        Uri uri = parseStreamUri(streamUri, "startMix");
        if (uri == null) {
            return false;
        }

        if (!rtmpMixUrl.startsWith("rtmp://")) {
            ALog.e(TAG, "Invalid rtmpMixUrl !");
            return false;
        }

        if (mWSMixConfig == null) {
            mWSMixConfig = new WSMixConfig();
        }

        List<String> paths = uri.getPathSegments();
        String appId = paths.get(1);
        String bindId = paths.get(2);

        String userId = AuthManager.getInstance().getUserId();
        // Dispatch is keyed by the authenticated user id, falling back to bindId when no user id
        // is set.
        RtcServerCommand rtcServerCommand = new RtcServerCommand(appId, 0, userId == null ? bindId : userId);

        List<String> hosts = DispatchManager.getInstance().dispatchRtcServers(rtcServerCommand, true);
        // Fails before any mix object is built, so mBaseMix stays null and a retry can start over.
        if (hosts == null || hosts.isEmpty()) {
            ALog.e(TAG, "dispatch rtc server error, ip list empty");
            return false;
        }

        // The same host array is given to both MixPeers and MixControl.
        String[] server_arr = hosts.toArray(new String[hosts.size()]);

        mMixPeers = new MixPeers(mWSMixConfig, appId, bindId, 1, WSRTCConstants.VideoResolution.VIDEO_RESOLUTION_360P, rtmpMixUrl);
        mMixPeers.setHosts(server_arr);

        mBaseMix = new MixControl(mMixPeers, mWSMixConfig, appId, bindId, rtmpMixUrl);
        mBaseMix.setHosts(server_arr);
        // Event logs from MixControl pass straight through; the listener field is read at each
        // event.
        mBaseMix.setListener(new MixControlListener() {
            @Override
            public void onMixControlEventLog(String info, Bundle bundle) {
                if (mStreamMixListener != null) {
                    mStreamMixListener.onStramMixEventLog(info, bundle);
                }
            }
        });
        mBaseMix.start();

        // The starting stream counts toward the limit of seven that joinMix checks.
        mMixingKeys.add(getPeerIdentifyFromUri(uri));
        return true;
    }

    public synchronized boolean stopMix() {
        if (mBaseMix == null) {
            ALog.e(TAG, "mix not start!");
            return true;
        }

        ALog.i(TAG, "stopMix ...");

        // Bookkeeping is cleared before MixControl is stopped and released; nulling mBaseMix last
        // lets startMix build a new session.
        mMixPeers.clearPeerNames();
        mMixingKeys.clear();
        mBaseMix.stop();
        mBaseMix.release(true);

        mBaseMix = null;

        return true;
    }
}
