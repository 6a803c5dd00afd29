/*
 * Manages one local push client and any number of pull clients, the latter keyed by stream URL, on
 * top of a shared stream client factory, and can also feed captured frames and audio to an RTMP
 * pusher. An instance comes from create, which stores the app identity in static SdkConfig fields
 * and registers a network observer. The factory is built lazily by the first preview, pull or
 * remix call, from the config, EGL context and capturer set beforehand. One StreamListener on the
 * factory turns stream events into IWSStreamListener callbacks and restarts failed pull or push
 * sessions with a freshly dispatched server list. Pushing needs startPreview first, because that
 * is where the push client is created; destroy stops and releases everything.
 */
package com.alberio.wsrtcsdk.sdk.common;

import android.content.Context;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.client.PreviewParams;
import com.alberio.wsrtcsdk.client.PullClient;
import com.alberio.wsrtcsdk.client.PushClient2;
import com.alberio.wsrtcsdk.client.StreamClientFactory;
import com.alberio.wsrtcsdk.client.StreamListener;
import com.alberio.wsrtcsdk.client.StreamStates;
import com.alberio.wsrtcsdk.client.VideoViewRenderer;
import com.alberio.wsrtcsdk.client.ZoomParams;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.dispatch.DispatchManager;
import com.alberio.wsrtcsdk.dispatch.RtcServerCommand;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.BundleFormatter;
import com.alberio.wsrtcsdk.utils.CameraHelper;
import com.alberio.wsrtcsdk.utils.report.EventReporter;
import com.alberio.wsrtcsdk.utils.network.NetworkMonitor;
import com.alberio.wsrtcsdk.utils.network.NetworkStateObserver;
import com.alberio.wsrtcsdk.utils.render.AudioSink;
import com.alberio.wsrtcsdk.utils.render.VideoFrameConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.EglBase14;
import org.webrtc.LocalAudioFileRemixer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.WSExtraSettings;
import org.webrtc.WSMagicFactory;

/**
 * 流管理类
 * 
 */
public class WSStreamManager {
    private static final String TAG = "WSStreamManager";

    /**
     * Read by initStreamFactory only while the factory field is null, so a config set with
     * setStreamConfig after that is not handed to the factory. This class still reads enableAudio,
     * enableVideo, cameraId, fps and the resolution from whichever object is current at each later
     * call.
     */
    private WSStreamConfig mStreamConfig = null;
    private IWSStreamListener mStreamListener = null;
    /**
     * Optional RTMP sink. Once it is set and the factory is running, every captured audio frame is
     * forwarded to it from the factory listener, even if startRtmpPush has not been called.
     */
    private WSRtmpPusher mWSRtmpPusher = null;
    /**
     * Created by startRtmpPush and set to null by stopRtmpPush. The render callback checks it for
     * null, so frames that arrive after stop are dropped.
     */
    private VideoFrameConverter mVideoRenderConverter = null;
    /**
     * Registered on the push client as an extra render target by startRtmpPush and removed by
     * stopRtmpPush, so both calls must see the same object.
     */
    private VideoRenderer.Callbacks mVideoRendererCallback = null;
    /**
     * Created once per instance in init and passed to the factory when it is initialised. Mirror,
     * beauty, sticker, zoom and watermark settings are all applied through it.
     */
    private AudioSink mBaseDrawer = null;
    private StreamClientFactory mStreamClientFactory = null;
    private PushClient2 mPushClient = null; // 推流客户端
    /**
     * The key is the full URL exactly as given to startRtcPull, query string included. The factory
     * listener and stopRtcPull look clients up by string equality, so the same text must be used
     * to stop a stream.
     */
    private ConcurrentHashMap<String, PullClient> mPullClientMap = new ConcurrentHashMap<String, PullClient>(); // 所有拉流客户端map KEY为流地址
    /**
     * Filled by cachePushArea and cleared by resetPushArea. While it is non-empty, startRtcPull
     * and startRtcPush use it instead of dispatching a fresh list. Reconnects always dispatch
     * anew.
     */
    private ArrayList<String> mCachedRtcServerList = null; // 缓存的RTC服务器列表
    /**
     * Fallback pull area, used when a pull URL carries no area query parameter.
     */
    private String mRtcPullArea = null; // 拉流区域
    /**
     * Push area, cached by cachePushArea. Used first by startRtcPush and by the push reconnect
     * before they ask a server.
     */
    private String mRtcPushArea = null; // 推流区域
    /**
     * Pushed to the push client on each startPreview and to the pull client on each startRtcPull.
     * A change made while previewing reaches the push client only at the next startPreview.
     */
    private boolean mEnforceTcp = false; // 是否使用TCP连接
    /**
     * Copied onto the RTMP pusher in startRtmpPush just before it starts.
     */
    private boolean mEnableQUIC = false; // 是否使用QUIC
    /**
     * Handed to the factory's init, so it takes effect only if it is set before the first preview,
     * pull or remix call builds the factory.
     */
    private EGLContext mSharedEgl14Context = null;
    /**
     * Passed to createPushClient, so a capturer set after the push client exists is not used by
     * it.
     */
    private VideoCapturer mCustomVideoCapturer = null;
    private NetworkStateObserver mNetStateObserver;
    private int mAudioPlayDevice = WSRTCConstants.AUDIO_MODE_SPEAKER; // 音频播放设备: 1 扬声器(默认), 0 听筒
    /**
     * Private, so instances are obtained only through the create methods.
     */
    private WSStreamManager() {
    }

    /**
     * 不使用AppKey创建WSStreamManager对象
     *
     * @param context 上下文
     * @param appId 应用ID
     * @param host 域名host
     * @param listener 回调函数
     * @return 创建的WSStreamManager对象
     */
    public static WSStreamManager create(Context context, String appId, String host, IWSStreamListener listener) {
        // Without an app key, init stores null in SdkConfig.appKey.
        WSStreamManager rtc = new WSStreamManager();
        rtc.init(context, appId, host, listener);
        return rtc;
    }

    /**
     * 创建WSStreamManager对象
     *
     * @param context 上下文
     * @param appId 应用ID
     * @param appKey 应用Key
     * @param host 域名
     * @param listener 推流回调接口
     * @return 创建的WSStreamManager对象
     */
    public static WSStreamManager create(Context context, String appId, String appKey, String host, IWSStreamListener listener) {
        WSStreamManager rtc = new WSStreamManager();
        rtc.init(context, appId, appKey, host, listener);
        return rtc;
    }

    /**
     * 反初始化，释放资源
     *
     * @param rtc 要释放资源的对象
     */
    public static void destroy(WSStreamManager rtc) {
        // A null argument is ignored. release is private, so this is the only way to tear an
        // instance down.
        if (rtc != null) {
            rtc.release();
        }
    }

    private void init(Context context, String appId, String host, IWSStreamListener listener) {
        // Delegates with a null app key.
        init(context, appId, null, host, listener);
    }

    // 初始化
    private void init(Context context, String appId, String appKey, String host, IWSStreamListener listener) {
        // 初始化日志模块
        ALog.init(context);
        // 初始化网络状态变化通知
        NetworkMonitor.getInstance(context.getApplicationContext());
        // The observer is kept in a field so release can remove the same instance from the
        // monitor.
        mNetStateObserver = new NetworkStateObserver(context.getApplicationContext());
        NetworkMonitor.getExistingInstance().addObserver(mNetStateObserver);
        ALog.i(TAG, "init ...");
        // SdkConfig fields are static, so a second create overwrites host, appId and context for
        // every instance. That changes the URL rebuilt in onFirstVideoFrameObserved and the
        // context used when the factory is built.
        SdkConfig.context = context.getApplicationContext();
        SdkConfig.appId = appId;
        SdkConfig.appKey = appKey;
        SdkConfig.host = host;
        mStreamListener = listener;
        // Default config until setStreamConfig replaces it. It is never null after create, because
        // setStreamConfig rejects null.
        mStreamConfig = new WSStreamConfig();
        if (null == mBaseDrawer) {
            mBaseDrawer = new AudioSink(context);
        }
    }

    /**
     * Runs its body only while the factory field is null, and release clears that field. It first
     * applies codec and audio capture flags through static WSExtraSettings calls, then initialises
     * the singleton factory and installs the single listener that every push and pull event passes
     * through.
     */
    private void initStreamFactory(Context context) {
        if (mStreamClientFactory == null) {
            // Checked again here because config fields can be changed in place after
            // setStreamConfig validated them. For example, max 800 and min 1000 throws before
            // anything is built.
            if (mStreamConfig.maxVideoBitrate < mStreamConfig.minVideoBitrate) {
                throw new IllegalArgumentException(
                        "value WSStreamConfig.maxVideoBitrate must greater than value WSStreamConfig.minVideoBitrate");
            } else {
                // Hardware encode is turned on only when the encode mode is exactly
                // CODEC_MODE_H264_HARD. Decode is judged the same way, independently.
                WSExtraSettings.CodecHwAccelerationSettings.enableEncodeHwAcceleration(mStreamConfig.videoEncodeMode == WSRTCConstants.CODEC_MODE_H264_HARD);
                WSExtraSettings.CodecHwAccelerationSettings.enableDecodeHwAcceleration(mStreamConfig.videoDecodeMode == WSRTCConstants.CODEC_MODE_H264_HARD);
                // customAudioCapture is applied only when the factory is built, so pushAudioFrame
                // relies on the config flag matching what was set here.
                WSExtraSettings.AudioRecordSettings.setUseCustomCapture(mStreamConfig.customAudioCapture);
                mStreamClientFactory = StreamClientFactory.getInstance();
                // Requires both modes to be hard. Hard encode with soft decode passes false to
                // init, even though the encode setting above is still on.
                final boolean enableHardwareAcceleration = mStreamConfig.videoEncodeMode == WSRTCConstants.CODEC_MODE_H264_HARD && mStreamConfig.videoDecodeMode == WSRTCConstants.CODEC_MODE_H264_HARD;

                mStreamClientFactory.init(context, mStreamConfig, mBaseDrawer, enableHardwareAcceleration, mSharedEgl14Context);
                mStreamClientFactory.setStreamListener(new StreamListener() {
                    @Override
                    public void onStreamEvent(int streamId, String message) {

                    }

                    @Override
                    public void onStreamStatusLog(Bundle status) {
                        // If USER_ACTION is missing or is neither PUSH nor PULL, the listener
                        // still gets an empty string together with the bundle.
                        String logText = "";
                        String userAction = status.getString("USER_ACTION");
                        if (userAction != null && userAction.equals("PUSH")) {
                            logText = BundleFormatter.formatTransmitStats(status);
                        } else if (userAction != null && userAction.equals("PULL")) {
                            logText = BundleFormatter.formatReceiveStats(status);
                        }

                        if (mStreamListener != null) {
                            mStreamListener.onStatusInfo(logText, status);
                        }
                    }

                    @Override
                    public void onStreamEventLog(String message) {
                        // Event log lines reuse onStatusInfo with a null bundle, which lets a
                        // receiver tell them apart from stats.
                        if (mStreamListener != null) {
                            mStreamListener.onStatusInfo(message, null);
                        }
                    }

                    @Override
                    public void onFirstVideoFrameObserved(String streamId, String streamUrl, int orientation, int width, int height) {
                        if (streamUrl == null) {
                            streamUrl = "wsrtc://" + SdkConfig.host + "/" + SdkConfig.appId + "/" + SdkConfig.channelId + "/" + streamId;
                        }

                        // A known pull URL means a remote first frame. Otherwise, if a push client
                        // exists, the frame is reported as local, so any unknown URL counts as
                        // local once preview has run.
                        PullClient client = mPullClientMap.get(streamUrl);
                        if (client != null) {
                            if (mStreamListener != null) {
                                mStreamListener.onFirstRemoteVideoFrame(streamId, streamUrl, width, height);
                            }
                        } else if (mPushClient != null) {
                            if (mStreamListener != null) {
                                mStreamListener.onFirstLocalVideoFrame(streamId, streamUrl, orientation, width, height);
                            }
                        }
                    }

                    @Override
                    public void onStreamConnectionChange(String streamId, String streamUrl, StreamStates.ConnectionState connectionState) {
                        // 通知上层回调
                        switch (connectionState) {
                            case CONNECTED:
                                if (mStreamListener != null) {
                                    mStreamListener.onConnectSuccess(streamUrl, streamId);
                                }
                                break;
                            case FAILED:
                            case GET_SDP_FAILED:
                                if (mStreamListener != null) {
                                    mStreamListener.onConnectFailed(streamUrl, streamId);
                                }
                                break;
                            case CLOSED:
                                if (mStreamListener != null) {
                                    mStreamListener.onDisconnected(streamUrl, streamId);
                                }
                                break;
                            default:
                                break;
                        }

                        // Only FAILED triggers a restart, not GET_SDP_FAILED. The pull and push
                        // branches are checked independently, so a URL matching both restarts
                        // both.
                        if (connectionState == StreamStates.ConnectionState.FAILED) {
                            // 拉流异常时进行重连
                            PullClient pullClient = mPullClientMap.get(streamUrl);
                            if (pullClient != null) {
                                // The same client object and map entry are reused: it is stopped
                                // here and started again below.
                                pullClient.stop();

                                String area = null;
                                // The area comes from the query first, so ...?area=x gives x. The
                                // contains check only decides whether to parse; a missing
                                // parameter falls back to mRtcPullArea.
                                if (streamUrl.contains("area")) {
                                    Uri uri = Uri.parse(streamUrl);
                                    area = uri.getQueryParameter("area");
                                }
                                if (area == null) {
                                    area = mRtcPullArea;
                                }

                                // Unlike startRtcPull, the reconnect ignores the cached list and
                                // dispatches with a null command. If this returns null, the client
                                // stays stopped but remains in the map.
                                ArrayList<String> listRtcServer = DispatchManager.getInstance().dispatchRtcServers((RtcServerCommand)null, true);
                                if (listRtcServer != null) {
                                    pullClient.start(streamId, streamUrl, listRtcServer, area);
                                } else {
                                    ALog.e(TAG, "get rtcServer ip list failed when reconnect for restart pull stream.");
                                }
                            }

                            // 推流异常时进行重连
                            if (mPushClient != null && mPushClient.isPushingTo(streamUrl)) {
                                // The old session is stopped asynchronously and a new one is
                                // started right after, on the same push client.
                                mPushClient.stopPushAsync();

                                ArrayList<String> listRtcServer = DispatchManager.getInstance().dispatchRtcServers((RtcServerCommand)null, true);
                                // As in startRtcPush, an empty list counts as a failed dispatch.
                                if (listRtcServer != null && !listRtcServer.isEmpty()) {
                                    // The cached push area takes precedence over asking a server.
                                    String area = mRtcPushArea;
                                    if (area == null) {
                                        // If no push area was cached, it is looked up from the
                                        // first server in the fresh list, which is not empty here.
                                        area = DispatchManager.getInstance().requestArea(listRtcServer.get(0), true);
                                    }

                                    // Restarts with the fresh server list. The area may still be
                                    // null if the server gave none.
                                    mPushClient.startPushSession(streamId, streamUrl, listRtcServer, area);
                                } else {
                                    ALog.e(TAG, "get rtcServer ip list failed when reconnect for restart pull stream.");
                                }
                            }
                        }
                    }

                    @Override
                    public void onAudioFrameCaptured(byte[] audioFrame, int channel, int sampleRate, int samples, int bytesPerSample, long timeStamp) {
                        if(mWSRtmpPusher != null) {
                            // The zeroing happens in place, so the IWSStreamListener call below
                            // also receives silence when audio is disabled and an RTMP pusher is
                            // set.
                            if (!mStreamConfig.enableAudio) {
                                Arrays.fill(audioFrame, (byte) 0);
                            }
                            // The byte length of the frame is passed along with the channel count
                            // and the timestamp.
                            mWSRtmpPusher.pushPcm(audioFrame, audioFrame.length, channel, timeStamp);
                        }
                        if (mStreamListener != null) {
                            mStreamListener.onAudioFrameCaptured(audioFrame, channel, sampleRate, samples, bytesPerSample, timeStamp);
                        }
                    }

                    @Override
                    public void onSwitchCameraDone(boolean result, boolean isCameraFaceFront, String errMsg) {
                        if (mStreamListener != null) {
                            mStreamListener.onSwitchCameraDone(result, isCameraFaceFront, errMsg);
                        }
                    }
                });
            }
        }
    }

    /**
     * 添加Callback回调
     */
    public void addExtraRenderTarget(VideoRenderer.Callbacks extraRenderTarget, boolean needI420) {
        // Does nothing before startPreview has created the push client.
        if (mPushClient != null) {
            mPushClient.addRenderTarget(extraRenderTarget, needI420);
        }
    }

    /**
     * 获取并保存Push Area
     *
     * @return PushArea字串
     */
    public synchronized String cachePushArea() {
        // Needs an AuthManager user id and throws without one. Dispatch here uses SdkConfig.host
        // as the command's first value and false as the flag. Servers are then asked for an area
        // in list order until one answers. The list stays cached even if no server gives an area,
        // so later pulls and pushes skip their own dispatch.
        String userId = AuthManager.getInstance().getUserId();
        if (userId == null) {
            throw new RuntimeException("please call WSAuthManager.setUserId(String) to set auth info.");
        }
        // 请求rtcservers
        mCachedRtcServerList = DispatchManager.getInstance().dispatchRtcServers(
                new RtcServerCommand(SdkConfig.host, 0, userId), false);
        // A failed dispatch leaves the cache null and returns null.
        if (mCachedRtcServerList == null) {
            ALog.i(TAG, "cachePushArea: cache rtcServerList success.");
            return null;
        } else {
            for (String rtcServer : mCachedRtcServerList) {
                // Each attempt overwrites the field. For servers A and B, where A gives null and B
                // gives x, the method returns x. If both give null, the field ends null.
                mRtcPushArea = DispatchManager.getInstance().requestArea(rtcServer, false);
                if (mRtcPushArea != null) {
                    return mRtcPushArea;
                }
            }
        }
        return null;
    }

    /**
     *  调整分辨率接口
     *
     * @param width 宽度
     * @param height 高度
     * @param framerate 帧率
     */
    public void changeFormat(int width, int height, int framerate) {
        ALog.i(TAG, "changeFormat... width: " + width + ", height: " + height + ", framerate: " + framerate);

        if (mPushClient != null) {
            // Only applies when a push client exists; otherwise the call is only logged.
            mPushClient.changeCaptureFormat(width, height, framerate);
        }
    }

    /**
     * 设置视频源镜像
     */
    public void enableVideoSourceMirror(boolean isMirror) {
        // The mirror flag is set on the sink that the factory was initialised with.
        if (mBaseDrawer != null) {
            ALog.i(TAG, "enableVideoSourceMirror ..." + isMirror);
            mBaseDrawer.setMirror(isMirror);
        }
    }

    /**
     * 强制使用 TCP 连接
     *
     * @param enabled 是否使用tcp
     */
    public void enforceTCPConnection(boolean enabled) {
        // Only stored here. startPreview and startRtcPull read it later.
        mEnforceTcp = enabled;
    }

    /**
     * 获取检测麦克风是否打开
     *
     * @return true:打开    false:关闭
     */
    public boolean getAudioEnable() {
        // Reflects the config flag, which setAudioEnable updates even when there is no push
        // client.
        return mStreamConfig.enableAudio;
    }

    /**
     * 获取音频播放设备模式
     */
    public int getAudioPlayDevice() {
        // Reports the device last set with setAudioPlayDevice: 1 speaker (the default) or 0
        // earpiece.
        return mAudioPlayDevice;
    }

    /**
     * 监测视频是否打开
     *
     * @return true:打开    false:关闭
     */
    public boolean getVideoEnable() {
        return mStreamConfig.enableVideo;
    }

    /**
     * 推送PCM帧
     * WSStreamConfig.customAudioCapture=true时使用此方法推PCM音频
     * @param pcmData PCM数据
     * @return 是否成功
     */
    public boolean pushAudioFrame(byte[] pcmData) {
        // Checks run in this order: null data, no config, customAudioCapture off, each of which
        // throws. A factory that has not been built yet just returns false.
        if (null == pcmData)  {
            throw new RuntimeException("pcmData param must not be null.");
        }
        if (null == mStreamConfig)  {
            throw new RuntimeException("WSStreamManager has not init.");
        }
        // The flag must also have been true when the factory was built, because initStreamFactory
        // applies it only then.
        if (!mStreamConfig.customAudioCapture) {
            throw new RuntimeException("StreamConfig.customAudioCapture == false, can not call this method.");
        }
        if (mStreamClientFactory == null) {
            return false;
        }
        return mStreamClientFactory.pushAudioFrame(pcmData);
    }

    /**
     * 移出Callback回调
     */
    public void removeExtraRenderTarget(VideoRenderer.Callbacks extraRenderTarget) {
        // Does nothing before the push client exists.
        if (mPushClient != null) {
            mPushClient.removeRenderTarget(extraRenderTarget);
        }
    }

    /**
     * 重置缓存的推流区域
     */
    public synchronized void resetPushArea() {
        // Clearing both fields makes the next push and pull dispatch a fresh list, and the next
        // push request its area from the first server.
        mCachedRtcServerList = null;
        mRtcPushArea = null;
    }

    /**
     * 打开、关闭音频采集
     *
     * @param enable true:打开  false:关闭
     */
    public void setAudioEnable(boolean enable) {
        ALog.i(TAG, "setAudioEnable enable:" + enable);
        // Stored in the config even without a push client, so startPreview applies it later.
        mStreamConfig.enableAudio = enable;
        if (null != mPushClient) {
            mPushClient.setAudioEnabled(mStreamConfig.enableAudio);
        }
    }

    /**
     * 设置音频播放设备类型
     *
     * @param device 设备类型，1 或 0
     */
    public void setAudioPlayDevice(int device) {
        // Only the speaker and earpiece constants are accepted; anything else throws before any
        // state changes.
        if (device != WSRTCConstants.AUDIO_MODE_SPEAKER && device != WSRTCConstants.AUDIO_MODE_EARPIECE) {
            throw new IllegalArgumentException("device should be WSRTCConstants.AUDIO_MODE_SPEAKER or WSRTCConstants.AUDIO_MODE_EARPIECE");
        }

        mAudioPlayDevice = device;
        // Goes through StreamClientFactory.getInstance() rather than the field, so it does not
        // depend on this class having built the factory yet.
        StreamClientFactory.getInstance().setSpeakerphoneOn(device == WSRTCConstants.AUDIO_MODE_SPEAKER);
    }

    /**
     * 设置自定义Camera采集类
     */
    public void setCameraCapture(WSCameraCapture cameraCapture) {
        ALog.i(TAG, "setCameraCapture ...");
        // Takes effect only when startPreview next creates the push client.
        mCustomVideoCapturer = cameraCapture;
    }

    /**
     * 手动-设置码率
     *
     * @param minBitrate   最小码率 Kbps
     * @param maxBitrate   最大码率 Kbps
     */
    public void setMinMaxBitrate(int minBitrate, int maxBitrate) {
        ALog.i(TAG, "setMinMaxBitrate... minBitrate: " + minBitrate + ", maxBitrate: " + maxBitrate);
        // A static call on the WebRTC factory, and not checked against the min and max in
        // WSStreamConfig.
        WSMagicFactory.setMinMaxBitrate(minBitrate, maxBitrate);
    }

    /**
     * 设置拉流区域
     *
     * @param area 拉流区域
     */
    public void setRtcPullArea(String area) {
        ALog.i(TAG, "setRtcPullArea area:" + area);
        // Used for pulls whose URL has no area parameter, including reconnects.
        mRtcPullArea = area;
    }

    /**
     * 设置 RtmpPusher
     *
     * @param pusher RtmpPusher
     */
    public void setRtmpPusher(WSRtmpPusher pusher) {
        // May be set at any time. Audio forwarding in the factory listener starts as soon as it is
        // non-null.
        mWSRtmpPusher = pusher;
    }

    /**
     * 设置 Shared EGL1.4 Context
     *
     * @param sharedContext 共享的Context
     */
    public void setSharedEgl14Context(EGLContext sharedContext) {
        // EGL14 support is required, and EGL_NO_CONTEXT is rejected. The context reaches the
        // factory only if this is called before the factory is built.
        if (!EglBase14.isEGL14Supported()) {
            throw new UnsupportedOperationException("plateform version must greater than or equal to 18, current is " + Build.VERSION.SDK_INT);
        } else if (sharedContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("Invalid sharedContext");
        } else {
            mSharedEgl14Context = sharedContext;
            ALog.i(TAG, "setSharedEgl14Context ..." + sharedContext);
        }
    }

    /**
     * @param config 设置流管理器参数
     */
    public void setStreamConfig(WSStreamConfig config) {
        if (null == config) {
            throw new IllegalArgumentException("WSStreamConfig must not be null");
        } else {
            // For example, min 1000 with max 800 throws, and the previous config is kept.
            if (config.maxVideoBitrate < config.minVideoBitrate) {
                throw new IllegalArgumentException(
                        "value WSStreamConfig.maxVideoBitrate must greater than value WSStreamConfig.minVideoBitrate");
            }
            // The caller's object is stored by reference, so setAudioEnable and setVideoEnable
            // later change fields on it.
            mStreamConfig = config;

            ALog.i(TAG, "setStreamConfig : " + mStreamConfig.toString());
        }
    }

    /**
     * 打开、关闭视频采集
     *
     * @param enable true:打开      false:关闭
     */
    public void setVideoEnable(boolean enable) {
        ALog.i(TAG, "setVideoEnable enable:" + enable);
        // Stored in the config and, if a push client exists, applied to it at once.
        mStreamConfig.enableVideo = enable;
        if (null != mPushClient) {
            mPushClient.setVideoEnabled(mStreamConfig.enableVideo);
        }
    }

    /**
     * 开始推流混音
     *
     * @param rtcRemix AUMIX相关接口
     */
    public synchronized void startAudioRemix(WSRTCRemixManager rtcRemix) {
        // Remixing may run before preview and builds the factory if needed; mPushClient reports
        // only once preview has created it.
        if (mStreamClientFactory == null) {
            initStreamFactory(SdkConfig.context);
        }
        // If the factory has no remixer, the failure is reported to the push client when one
        // exists and tracked as a failed PUSH event. The WSRTCRemixManager is left untouched.
        LocalAudioFileRemixer localAudioFileRemixer = mStreamClientFactory.getAudioFileRemixer();
        if (localAudioFileRemixer == null) {
            String temp = "startAudioRemix failed, getLocalAudioFileRemixer result is null.";
            ALog.e(TAG, temp);
            if (mPushClient != null)
                mPushClient.reportFunctionError("AUMIX", temp);
            EventReporter.getInstance().track(EventReporter.EventCategory.PUSH)
                    .setEvent("startAudioRemix")
                    .markFailed().report().send();
        } else {
            // On success the manager drives the factory's own remixer from then on.
            rtcRemix.setInternalRemixer(localAudioFileRemixer);

            if (mPushClient != null)
                mPushClient.reportFunctionCall("AUMIX", " - - ");
            EventReporter.getInstance().track(EventReporter.EventCategory.PUSH)
                    .setEvent("startAudioRemix").report().send();
        }
    }

    /**
     * 流管理器开始预览
     *
     * @param renderView 推流VideoView
     */
    public synchronized void startPreview(View renderView) {
        // The factory is built and the push client created only on the first call. Every call then
        // reapplies TCP, restarts video and audio capture, and reapplies both enable flags from
        // the config.
        ALog.i(TAG, "startPreview ... " + renderView);

        // 配置渲染器
        VideoViewRenderer videoRenderer = new VideoViewRenderer(renderView);

        if (mStreamClientFactory == null) {
            initStreamFactory(SdkConfig.context);
        }
        // 创建推流客户端
        if (mPushClient == null) {
            ALog.i(TAG, "createPushClient ...");
            // The scaling type is set only on the call that creates the push client.
            videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            // The custom capturer gets the config's camera id just before the push client is
            // built, so it opens the configured camera.
            if (mCustomVideoCapturer != null && mCustomVideoCapturer instanceof WSCameraCapture) {
                // 这里更新一次cameraId
                ((WSCameraCapture)mCustomVideoCapturer).setCameraId(mStreamConfig.cameraId);
            }
            // The view from the first call is the one bound to the push client; later calls with
            // another view do not rebind it.
            mPushClient = StreamClientFactory.getInstance().createPushClient(mCustomVideoCapturer, renderView);
        }
        // 设置是否强制使用TCP
        mPushClient.setUseTcp(mEnforceTcp);
        // 开启采集
        mPushClient.startVideoCapture();
        mPushClient.startAudioCapture();

        // Reapplying the flags after capture undoes the disabling done by stopPreview.
        mPushClient.setAudioEnabled(mStreamConfig.enableAudio);
        mPushClient.setVideoEnabled(mStreamConfig.enableVideo);
    }

    // 开始拉流任务(video sc)
    private void startScRtcPull(String streamUri, View renderView) {
        ALog.i(TAG, "startScRtcPull streamUri:" + streamUri + ", view:" + renderView);

        if (mStreamClientFactory == null) {
            initStreamFactory(SdkConfig.context);
        }

        // 先查询当前流是否已经开始拉流
        PullClient client = mPullClientMap.get(streamUri);
        if (client == null) {
            ALog.i(TAG, "createPullClient ...");
            VideoViewRenderer videoRenderer = new VideoViewRenderer(renderView);
            videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            client = StreamClientFactory.getInstance().createPullClient(renderView);
            mPullClientMap.put(streamUri, client);
        }

        Uri uri = Uri.parse(streamUri);
        // An existing client for the same URL is started again with its original view.
        client.start(uri.getPath(), streamUri, null, null);
    }

    // 开始推流任务(video sc)
    private void startScRtcPush(String streamUri) {
        ALog.i(TAG, "startScRtcPush streamUri:" + streamUri);

        // Does nothing without a push client, although startRtcPush has already returned early in
        // that case.
        if (mPushClient != null) {
            Uri uri = Uri.parse(streamUri);

            mPushClient.startPushSession(uri.getPath(), streamUri, null, null);
        }
    }

    /**
     * 开始Rtc拉流
     *
     * @param streamUri 拉流地址
     * @param renderView VideoView
     */
    public synchronized void startRtcPull(String streamUri, View renderView) {
        // A wsrtc URL must split into host, appId, channelId and userId after the prefix. An
        // optional area query parameter overrides mRtcPullArea. A cached server list is preferred
        // over dispatch, and the client for the URL is reused or created before it is started.
        ALog.i(TAG, "startRtcPull streamUri:" + streamUri + ", view:" + renderView);

        // An empty URL or a null view is only logged, and no callback fires.
        if (TextUtils.isEmpty(streamUri) || renderView == null) {
            ALog.e(TAG, "Invalid uri or view !");
            return;
        }

        if (streamUri.startsWith("wsrtcsc://")) {
            startScRtcPull(streamUri, renderView);
            return;
        }

        // The prefix is skipped by its length alone, 8 characters.
        int wspos = "wsrtc://".length();
        String suri = streamUri;
        String area = null;
        // 如果包含区域参数则解析
        if (streamUri.contains("area")) {
            // 去掉URI中 ? 之后的参数部分
            String[] parts = streamUri.split("\\?");
            // The query is stripped only for parsing the path segments; the map key and the URL
            // passed to the client keep it.
            suri = parts[0];

            Uri uri = Uri.parse(streamUri);
            area = uri.getQueryParameter("area");
        }

        if (area == null) {
            area = mRtcPullArea;
        }

        String strIPAddrs[] = suri.substring(wspos).split("/");

        if (strIPAddrs.length != 4) {
            ALog.e(TAG, "Invalid stream uri !");
            return;
        }

        String hostname = strIPAddrs[0];
        String appId = strIPAddrs[1];
        String channelId = strIPAddrs[2];
        String userId = strIPAddrs[3];

        ALog.i(TAG, "startRtcPull host:" + hostname + ", appId:" + appId + ", channelId:" + channelId + ", userId:" + userId + ", area:" + area);

        ArrayList<String> listRtcServer = null;
        // 1.首选使用已缓存的服务器列表
        if (mCachedRtcServerList != null && mCachedRtcServerList.size() > 0) {
            // The cached list is used only when it is non-empty, and the same list object is
            // shared with every later push or pull.
            listRtcServer = mCachedRtcServerList;
        }
        // 2.缓存的服务器列表无数据，则请求新的
        if (listRtcServer == null) {
            // 请求rtcservers
            String authUserId = AuthManager.getInstance().getUserId();
            // Dispatch is keyed by the channel id and the auth user id, falling back to the URL's
            // userId when no auth user is set.
            listRtcServer = DispatchManager.getInstance().dispatchRtcServers(
                    new RtcServerCommand(channelId, 0, authUserId == null ? userId : authUserId), true);
            // 检查返回值
            if (listRtcServer == null || listRtcServer.isEmpty()) {
                ALog.e(TAG, "rtc ip list empty");
                return;
            }
        }

        // The factory is built only after a server list exists, so a failed dispatch does not
        // create it.
        if (mStreamClientFactory == null) {
            initStreamFactory(SdkConfig.context);
        }

        // 先查询当前流是否已经开始拉流
        PullClient client = mPullClientMap.get(streamUri);
        // A client already in the map is reused, and the renderView of this call is then ignored.
        if (client == null) {
            ALog.i(TAG, "createPullClient ...");
            VideoViewRenderer videoRenderer = new VideoViewRenderer(renderView);
            videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            client = StreamClientFactory.getInstance().createPullClient(renderView);
            mPullClientMap.put(streamUri, client);
        }
        client.setTcpEnabled(mEnforceTcp);
        // The URL's userId serves as the stream id that later comes back in listener events.
        client.start(userId, streamUri, listRtcServer, area);
    }

    /**
     * 开始Rtc推流
     *
     * @param streamUri 推流地址
     */
    public synchronized void startRtcPush(String streamUri) {
        ALog.i(TAG, "startRtcPush streamUri:" + streamUri);

        // startPreview must have run, because only it creates the push client.
        if (mPushClient == null) {
            ALog.e(TAG, "mPushClient is null");
            return;
        }

        if (TextUtils.isEmpty(streamUri)) {
            ALog.e(TAG, "Invalid uri!");
            return;
        }

        if (streamUri.startsWith("wsrtcsc://")) {
            startScRtcPush(streamUri);
            return;
        }

        int wspos = "wsrtc://".length();
        // Parsed the same way as for pull, but the query is not stripped here.
        String strIPAddrs[] = streamUri.substring(wspos).split("/");

        if (strIPAddrs.length != 4) {
            ALog.e(TAG, "Invalid stream uri !");
            return;
        }

        String hostname = strIPAddrs[0];
        String appId = strIPAddrs[1];
        String channelId = strIPAddrs[2];
        String userId = strIPAddrs[3];

        ALog.i(TAG, "startRtcPush host:" + hostname + ", appId:" + appId + ", channelId:" + channelId + ", userId:" + userId);

        ArrayList<String> listRtcServer = null;
        // 1.首选使用已缓存的服务器列表
        if (mCachedRtcServerList != null && mCachedRtcServerList.size() > 0) {
            listRtcServer = mCachedRtcServerList;
        }
        // 2.缓存的服务器列表无数据，则请求新的
        if (listRtcServer == null) {
            // 请求rtcservers
            listRtcServer = DispatchManager.getInstance().dispatchRtcServers(new RtcServerCommand(channelId, 0, userId), true);
            // 检查返回值
            if (listRtcServer == null || listRtcServer.isEmpty()) {
                ALog.e(TAG, "rtc ip list empty");
                return;
            }
        }

        // The cached area is used first; otherwise the first server is asked with flag false. The
        // listener is told the area even when it is null.
        String area = mRtcPushArea;
        if (area == null) {
            area = DispatchManager.getInstance().requestArea(listRtcServer.get(0), false);
        }
        if(mStreamListener != null){
            mStreamListener.onPushAreaInfo(area);
        }

        // The push session starts with the URL's userId as its stream id.
        mPushClient.startPushSession(userId, streamUri, listRtcServer, area);
    }

    /**
     * 开始Rtmp推流
     *
     * @param streamUri 推流地址
     */
    public synchronized void startRtmpPush(String streamUri) {
        if (null == mWSRtmpPusher) {
            ALog.e(TAG, "Invalid rtmp pusher");
            return;
        }

        // Width and height are swapped for 90 and 270 degrees. For example, 1280x720 at rotation
        // 90 is pushed as 720x1280.
        int rotation = CameraHelper.getCameraDisplayOrientation(SdkConfig.context, mStreamConfig.cameraId);
        ALog.i(TAG, "CameraUtils getRotation " + rotation);

        int width = mStreamConfig.videoResolution.getWidth();
        int height = mStreamConfig.videoResolution.getHeight();

        // 画面旋转90或270度时交换宽高
        if (rotation == 90 || rotation == 270) {
            width = mStreamConfig.videoResolution.getHeight();
            height = mStreamConfig.videoResolution.getWidth();
        }

        // Each converted frame goes to the pusher. When video is off, a blank I420 buffer sized
        // from width times height is sent instead, so frames keep flowing.
        mVideoRenderConverter = new VideoFrameConverter(mStreamConfig.cameraId, width, height, new VideoFrameConverter.FrameCallback() {
            @Override
            public void onData(byte[] data, int frameFormat, int frameRotation, int frameWidth, int frameHeight, long pts) {
                if (null != mWSRtmpPusher) {
                    byte[] tmpData = data;
                    if (!mStreamConfig.enableVideo) {
                        tmpData = VideoFrameConverter.createBlankI420(frameWidth * frameHeight);
                    }
                    mWSRtmpPusher.pushYuv(tmpData, frameWidth, frameHeight, frameFormat, frameRotation, pts, "");
                }
            }
        });
        mVideoRenderConverter.start();

        // Set before start so the pusher sees it when it opens the connection.
        mWSRtmpPusher.mEnableQUIC = mEnableQUIC;// 设置是否开启QUIC
        // A width of 0 tells the pusher there is no video when video is disabled at start. The
        // hardware-encode and audio flags are passed as 1 or 0.
        mWSRtmpPusher.start(streamUri, mStreamConfig.enableVideo ? width : 0, height, mStreamConfig.fps, mStreamConfig.maxVideoBitrate, mStreamConfig.videoEncodeMode == WSRTCConstants.CODEC_MODE_H264_HARD ? 1 : 0, mStreamConfig.enableAudio ? 1 : 0);

        // The callback is registered on the push client, so frames flow only if startPreview has
        // created it; before that addExtraRenderTarget does nothing. Timestamps are in
        // milliseconds, for example 5,000,000,000 ns gives 5000.
        mVideoRendererCallback = new VideoRenderer.Callbacks() {
            @Override
            public void renderFrame(VideoRenderer.I420Frame frame) {
                if (mVideoRenderConverter != null) {
                    mVideoRenderConverter.convertFrame(frame, System.nanoTime() / 1000 / 1000);
                }
            }
        };
        addExtraRenderTarget(mVideoRendererCallback, true);
    }

    /**
     * 开始视频处理
     *
     * @param process 视频参数处理类
     */
    public void startVideoProcess(WSVideoProcess process) {
        // Not synchronized. The current push client, which may still be null before preview, is
        // attached to the sink first. Beauty, filter and stickers are always set; zoom and
        // watermark are set only when present.
        ALog.i(TAG, "startVideoProcess ...");
                if (null != mBaseDrawer && null != process) {
                    mBaseDrawer.attachPushClient(mPushClient);
                    mBaseDrawer.setBeautyType(process.beautyType);
                    mBaseDrawer.setFilterType(process.filterType);
                    ZoomParams zoomParams = process.zoomParams;
                    mBaseDrawer.setStickerList(process.stickerControllerList);
                    if (null != zoomParams) {
                        mBaseDrawer.setZoomParams(zoomParams.minZoom, zoomParams.maxZoom, zoomParams.currentZoom,
                                zoomParams.zoomSteps, zoomParams.zoomStep);
                    }
                    PreviewParams previewParams = process.waterMarkLogo;
                    if (null != previewParams) {
                        mBaseDrawer.setWaterMarkLogo(previewParams.tag, previewParams.scaleX, previewParams.scaleY,
                                previewParams.offsetX, previewParams.offsetY, previewParams.rotation);
                    }
                } else {
                    ALog.i(TAG, "Invalid drawer !");
                }
    }

    /**
     * 结束推流混音
     */
    public synchronized void stopAudioRemix() {
        // Disposes the factory's remixer and reports the call. A null remixer is reported as a
        // failed PUSH event instead.
        LocalAudioFileRemixer localAudioFileRemixer = mStreamClientFactory.getAudioFileRemixer();
        if (localAudioFileRemixer == null) {
            String temp = "stopAudioRemix failed, getLocalAudioFileRemixer result is null.";
            ALog.e(TAG, temp);
            if (mPushClient != null)
                mPushClient.reportFunctionError("AUMIX", temp);
            EventReporter.getInstance().track(EventReporter.EventCategory.PUSH)
                    .setEvent("stopAudioRemix")
                    .markFailed().report().send();
        } else {
            localAudioFileRemixer.dispose();

            if (mPushClient != null)
                mPushClient.reportFunctionCall("AUMIX", " - - ");
            EventReporter.getInstance().track(EventReporter.EventCategory.PUSH)
                    .setEvent("stopAudioRemix").report().send();
        }
    }

    /**
     * 流管理停止预览
     */
    public synchronized void stopPreview() {
            // Only video capture is stopped; audio capture keeps running while both tracks are
            // disabled. The next startPreview restarts capture and reapplies the config flags.
            if (mPushClient != null) {
                // 停止采集
                mPushClient.stopVideoCapture();
                // 关闭麦克风，停止上行音频流
                mPushClient.setAudioEnabled(false);
                // 关闭摄像头，停止上行视频流
                mPushClient.setVideoEnabled(false);
            }

    }

    /**
     * 停止拉流
     */
    public synchronized void stopRtcPull(String streamUri) {
        // Stops, releases and unmaps the client. A URL that is not in the map, by exact string, is
        // a no-op.
        ALog.i(TAG, "stopRtcPull streamUri:" + streamUri);

        PullClient client = mPullClientMap.get(streamUri);
        if (client != null) {
            client.stop();
            client.release();
            mPullClientMap.remove(streamUri);
        }
    }

    /**
     * 停止推流
     */
    public synchronized void stopRtcPush(String streamUri) {
        // The URL argument is not consulted; the single push client's session is stopped.
        if (mPushClient != null) {
            mPushClient.stopPushAsync();
        }
    }

    /**
     * 停止推流
     */
    public synchronized void stopRtmpPush(String streamUri) {
        ALog.i(TAG, "stopRtmpPush streamUri:" + streamUri);

        // The render target is removed first, so no new frames reach the converter while it stops.
        // The pusher object stays set and can be started again.
        removeExtraRenderTarget(mVideoRendererCallback);
        if (null != mVideoRenderConverter) {
            mVideoRenderConverter.stop();
            mVideoRenderConverter = null;
        }
        if (null != mWSRtmpPusher) {
            mWSRtmpPusher.stop();
        }
    }

    /**
     * 停止视频处理
     */
    public void stopVideoProcess() {
        // Resets beauty and stickers, then releases and resets the sink. The sink object itself is
        // kept for later use.
        ALog.i(TAG, "stopVideoProcess ...");
                if (null != mBaseDrawer) {
                    mBaseDrawer.attachPushClient(mPushClient);
                    mBaseDrawer.setBeautyType(WSVideoProcess.BeautyType.WSRTC_BEAUTY_NONE);
                    mBaseDrawer.setStickerList(Collections.EMPTY_LIST);
                    mBaseDrawer.release();
                    mBaseDrawer.reset();
                }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        if (mPushClient != null) {
            // The result arrives later through onSwitchCameraDone on the listener.
            mPushClient.switchCameraAsync();
        }
    }

    /**
     * 切换闪光灯模式
     */
    public void switchCameraFlashMode() {
        if(mPushClient != null) {
            mPushClient.switchFlashAsync();
        }
    }

    /**
     * 切换摄像头焦点模式
     */
    public void switchCameraFocusMode() {
        if (mPushClient != null) {
            mPushClient.switchFocusAsync();
        }
    }

    /**
     * 释放流管理器资源
     */
    private void release() {
        // Tears down the push client first, then every pull client, then the factory, and finally
        // unregisters the network observer.
        ALog.i(TAG, "release ...");

        if (mPushClient != null) {
            mPushClient.stopAudioCapture();

            mPushClient.stopPushAsync();
            mPushClient.release();
            mPushClient = null;
        }

        // Removing through the iterator empties the map as it goes; ConcurrentHashMap iterators
        // allow this without ConcurrentModificationException.
        Iterator<Map.Entry<String, PullClient>> it = mPullClientMap.entrySet().iterator();
        while (it.hasNext()) {
            PullClient client = it.next().getValue();
            if (client != null) {
                client.stop();
                client.release();
            }
            it.remove();
        }

        // 释放流管理器工厂
        releaseStreamFactory();

        NetworkMonitor.getExistingInstance().removeObserver(mNetStateObserver);
    }

    /**
     * 释放流管理器工厂
     */
    private void releaseStreamFactory() {
        // Clearing the field lets the next lazy call build the factory again through
        // initStreamFactory.
        if (mStreamClientFactory != null) {
            mStreamClientFactory.release();
            mStreamClientFactory = null;
        }
    }

    /**
     * 外部数据状态回调接口
     */
    public interface IWSStreamListener {

        /**
         * 音频回调
         */
        void onAudioFrameCaptured(byte[] audioFrame, int channel, int sampleRate, int samples, int bytesPerSample, long timestamp);
        /**
         * 首次本地视频帧
         *
         * @param userId   流id
         * @param streamUri   流地址
         * @param orientation 视频方向
         * @param width       视频宽度
         * @param height      视频高度
         */
        void onFirstLocalVideoFrame(String userId, String streamUri, int orientation, int width, int height);

        /**
         * 首次远端视频帧
         *
         * @param userId   远端流id
         * @param streamUri   远端流地址
         * @param width       视频宽度
         * @param height      视频高度
         */
        void onFirstRemoteVideoFrame(String userId, String streamUri, int width, int height);

        /**
         * 推拉流连接成功
         *
         * @param streamUri   流地址
         * @param userId   流id
         */
        void onConnectSuccess(String streamUri, String userId);

        /**
         * 推拉流连接断开
         *
         * @param streamUri   流地址
         * @param userId   流id
         */
        void onDisconnected(String streamUri, String userId);

        /**
         * 推拉流连接失败
         *
         * @param streamUri   流地址
         * @param userId   流id
         */
        void onConnectFailed(String streamUri, String userId);
        /**
         * 网络状态回调
         *
         * @param userId       流id
         * @param cmd          信令
         * @param msg          返回数据
         */
        void onNetworkState(String userId, int cmd, String msg);

        /**
         * 统计数据回调
         *
         * @param jsonStr 状态信息
         * @param bundle 数据
         */
        void onStatusInfo(String jsonStr, Bundle bundle);

        /**
         * 区域分配通知
         *
         * @param pushArea 推流区域(地址)
         */
        void onPushAreaInfo(String pushArea);

        /**
         * 切换摄像头回调
         * @param result 切换结果： true：成功，false失败
         * @param isCameraFaceFront   是否为前置摄像头
         * @param errMsg   失败信息
         */
        void onSwitchCameraDone(boolean result, boolean isCameraFaceFront, String errMsg);
    }
}
