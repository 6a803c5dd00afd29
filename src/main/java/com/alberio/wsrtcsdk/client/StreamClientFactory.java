/*
 * Holds the shared state that every stream client needs: the application context, EGL base, stream
 * config, audio sink, factory provider and audio router. init fills that state, the create methods
 * build configured pull and push clients from it, and release tears it down. Audio-router work
 * runs on the factory provider's executor: setSpeakerphoneOn and isAudioStarted submit tasks there
 * and treat a null router as not ready. Calls go in this order: getInstance, init,
 * setStreamListener, then client creation, then release.
 */
package com.alberio.wsrtcsdk.client;

import android.content.Context;
import android.media.MediaRecorder;
import android.opengl.EGLContext;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.alberio.wsrtcsdk.core.client.audio.AudioRouter;
import com.alberio.wsrtcsdk.sdk.common.WSStreamConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.report.ClientRegistry;
import com.alberio.wsrtcsdk.utils.report.EventReporter;
import com.alberio.wsrtcsdk.utils.render.AudioSink;

import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.LocalAudioFileRemixer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.WSExtraSettings;
import org.webrtc.voiceengine.AudioCapturer;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioUtils;
import org.webrtc.voiceengine.WsCustomAudioRecord;

/**
 * Process-wide singleton; init must run before creating clients, because createPullClient and
 * createPushClient read streamConfig and factoryProvider without null checks.
 */
public class StreamClientFactory {
    private static final String TAG = "StreamClientFactory";
    private static StreamClientFactory instance;

    private Context appContext;
    private Handler mainHandler;
    private StreamListener streamListener;

    private EglBase eglBase;
    private FactoryProvider factoryProvider;

    private AudioSink audioSink;
    private final Object lock = new Object();

    private WSStreamConfig streamConfig = null;
    private AudioRouter audioRouter = null;

    private StreamClientFactory() {
    }

    /**
     * Creates the instance lazily on the first call; every later call returns the same object.
     */
    public static StreamClientFactory getInstance() {
        if (null == instance) {
            synchronized (StreamClientFactory.class) {
                if (null == instance) {
                    instance = new StreamClientFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Every pull setting is copied from streamConfig at call time. enableAudioProcess is passed
     * inverted and one flag is fixed to false. The config is registered with ClientRegistry before
     * the client is built, and the client shares this factory's EGL base, provider and executor.
     */
    public PullClient createPullClient(View view) {
        ALog.d(TAG, "createPullClient ..." + view);
        ClientConfig clientConfig = new ClientConfig(
                streamConfig.enableTexture,
                streamConfig.enableVideo,
                streamConfig.cameraId,
                streamConfig.videoResolution.getWidth(),
                streamConfig.videoResolution.getHeight(),
                streamConfig.fps,
                streamConfig.maxVideoBitrate,
                streamConfig.minVideoBitrate,
                view,
                streamConfig.audioSampleRate,
                !streamConfig.enableAudioProcess,
                false,
                streamConfig.enableAutoTcp,
                streamConfig.iceConnTimeout);
        ClientRegistry.setPullConfig(clientConfig);
        PullClient pullClient = new PullClient(appContext, eglBase,
                factoryProvider, factoryProvider.getExecutor(), clientConfig);
        // The listener is read from the field now, so a later setStreamListener call does not
        // reach this client.
        pullClient.setListener(streamListener);
        pullClient.init();
        return pullClient;
    }

    /**
     * Builds the push config the same way as createPullClient, with added audio-enable, AAC and
     * SEI settings. It then decides hardwareCodec before registering the config and building the
     * client, which also receives the audio sink.
     */
    public PushClient2 createPushClient(VideoCapturer customVideoCapturer,
                                         View view) {
        ALog.d(TAG, "createPushClient ..." + view);
        ClientConfig clientConfig = new ClientConfig(
                streamConfig.enableTexture,
                streamConfig.enableAudio,
                streamConfig.enableVideo,
                streamConfig.cameraId,
                streamConfig.videoResolution.getWidth(),
                streamConfig.videoResolution.getHeight(),
                streamConfig.fps,
                streamConfig.maxVideoBitrate,
                streamConfig.minVideoBitrate,
                view,
                streamConfig.audioSampleRate,
                !streamConfig.enableAudioProcess,
                false,
                streamConfig.enableAac,
                streamConfig.sei,
                streamConfig.enableAutoTcp,
                streamConfig.iceConnTimeout);


        // 设置是否开启硬编硬解
        String enableEncodeHw = PeerConnectionFactory.fieldTrialsFindFullName("WsRTC-Encode-HW");
        String enableDecodeHw = PeerConnectionFactory.fieldTrialsFindFullName("WsRTC-Decode-HW");
        ALog.i(TAG, "enableEncodeHw：" + enableEncodeHw + " enableDecodeHw:" + enableDecodeHw);

        // With no field trials set, both modes must be 0. For example, encode mode 0 with decode
        // mode 1 gives false. Once a trial is present, only the encode trial decides, and only the
        // exact value "Enabled" turns hardware coding on.
        if (TextUtils.isEmpty(enableEncodeHw) && TextUtils.isEmpty(enableDecodeHw)) {
            clientConfig.hardwareCodec = streamConfig.videoEncodeMode == 0 &&
                    streamConfig.videoDecodeMode == 0;
        } else {

            if (enableEncodeHw.equals("Enabled")) {
                clientConfig.hardwareCodec = true;
            } else {
                clientConfig.hardwareCodec = false;
            }
        }

        ClientRegistry.setPushConfig(clientConfig);

        // The reported message depends only on whether a custom capturer was supplied; a null
        // capturer means internal capture.
        String cameraVideoStr = (customVideoCapturer == null ? "内部视频源采集" : "外部视频源采集");

        EventReporter.getInstance().newEvent(EventReporter.EventCategory.PUSH)
                .message(cameraVideoStr)
                .build()
                .report();

        PushClient2 pushClient = new PushClient2(appContext, eglBase,
                customVideoCapturer, audioSink, factoryProvider, factoryProvider.getExecutor(), clientConfig);
        pushClient.setListener(streamListener);
        pushClient.init();
        return pushClient;
    }

    /**
     * Sets up shared state in this order: context, config and sink, EGL base, static audio
     * settings, factory provider, audio source, and an asynchronous router start.
     */
    public void init(Context context, WSStreamConfig config, AudioSink sink, boolean useH264HwEncoder, EGLContext embeddedEGLContext) {
        synchronized (StreamClientFactory.class) {
            if (context == null) {
                throw new IllegalArgumentException("context must be not null.");
            }

            // Compares against the stored field, which is replaced further down with the application
            // context, so a second call with the same context only fails if it was already an
            // application context.
            if (this.appContext == context) {
                throw new RuntimeException("StreamClientFactory had initialized.");
            }

            // This assignment happens inside the class lock, before config and sink are validated,
            // so it is kept even if the null check below throws.
            this.appContext = context;
        }


        if (null == config || null == sink) {
            throw new IllegalArgumentException("These Parameters can't be null.");
        }
        // Replaces the caller's context with the application context; mainHandler runs on that
        // context's main looper.
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(this.appContext.getMainLooper());


        this.streamConfig = config;
        this.audioSink = sink;

        // Shares the given embedded context when one is supplied; with null, the EGL base is
        // created without a shared context.
        eglBase = EglBase.create(embeddedEGLContext == null ? null : new EglBase14.Context(embeddedEGLContext));

        // 设置音频采样率与音频声道
        WebRtcAudioUtils.setDefaultSampleRateHz(this.streamConfig.audioSampleRate);
        // Input is stereo only when audioChannels is exactly 2; any other count, such as 1, gives
        // mono input. These static audio settings are applied before factoryProvider.init.
        WebRtcAudioManager.setStereoInput(this.streamConfig.audioChannels == 2);


        factoryProvider = FactoryProvider.getInstance();

        // 初始化Video and Audio
        factoryProvider.init(eglBase, this.appContext, useH264HwEncoder, null);


        // When audio processing is off, recording uses the plain microphone source; otherwise the
        // source is left unchanged.
        if (!this.streamConfig.enableAudioProcess) {
            WSExtraSettings.AudioRecordSettings.setAudioSource(MediaRecorder.AudioSource.MIC);
        }


        // 初始化音频路由管理器
        factoryProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                audioRouter = AudioRouter.create(appContext);
                ALog.i(TAG, "Starting the audio manager...");

                audioRouter.start(null);
            }
        });

        ClientRegistry.setStreamConfig(config);
    }

    /**
     * Only clients created after this call receive the listener.
     */
    public void setStreamListener(StreamListener listener) {
        this.streamListener = listener;
    }

    /**
     * Runs asynchronously on the executor. Before the router exists, or after release clears it,
     * the call does nothing and no event is reported.
     */
    public void setSpeakerphoneOn(final boolean on) {
        ALog.i(TAG, "setSpeakerphoneOn:" + on);
        FactoryProvider.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (audioRouter != null) {
                    audioRouter.setSpeakerphoneOn(on);
                    EventReporter.getInstance().newEvent(EventReporter.EventCategory.PUSH)
                            .api("setSpeakerphoneOn")
                            .param("speakerphoneOn", "" + on)
                            .build()
                            .report();
                }
            }
        });
    }

    /**
     * Feeds caller-supplied PCM into the active recorder. It returns false when no recorder or
     * capturer exists yet, or when delivery is refused, and throws when the capturer is not the
     * custom external-input type. It does not use this factory's fields.
     */
    public boolean pushAudioFrame(byte[] pcmArray) {

        WebRtcAudioRecord webRtcAudioRecord = WebRtcAudioRecord.getDefault();
        if (webRtcAudioRecord == null) {
            ALog.d(TAG, "webRtcAudioRecord == null, WebRtcAudioRecord has not initialized.");
            return false;
        }

        AudioCapturer audioCapturer = webRtcAudioRecord.getAudioCapturer();
        if (audioCapturer == null) {
            ALog.d(TAG, "AudioCapturer == null, AudioCapturer has not initialized.");
            return false;
        }

        if (!(audioCapturer instanceof WsCustomAudioRecord)) {
            throw new RuntimeException("can not call pushAudioFrame, please set WSStreamConfig.customAudioCapture == true first.");
        }
        if (audioCapturer.deliverExternalPcmData(pcmArray)) {
            return true;
        }
        ALog.d(TAG, "deliverExternalPcmData return false, AudioRecord has not started.");
        return false;
    }

    /**
     * Returns null before init and after release, because factoryProvider is null then.
     */
    public LocalAudioFileRemixer getAudioFileRemixer() {
        if (factoryProvider == null) return null;
        return factoryProvider.getAudioRemixer();
    }

    /**
     * Clears config, listener and handler at once. The router stop and sink release are queued on
     * the executor, and then the provider and EGL base are released. appContext is set back to
     * null, so a later init with the same context passes the duplicate check.
     */
    public void release() {
        ALog.i(TAG, "release ...");
        streamConfig = null;
        streamListener = null;
        mainHandler = null;

        // The sink is copied into a final local because the field is cleared before the queued
        // task runs.
        final AudioSink sink = this.audioSink;
        this.audioSink = null;
        if (factoryProvider != null) {
            // Queued before factoryProvider.release so that the router stop and sink release are
            // submitted while the executor is still available.
            factoryProvider.getExecutor().execute(new Runnable() {

                @Override
                public void run() {

                    if (audioRouter != null) {
                        audioRouter.stop();
                        audioRouter = null;
                    }

                    if (sink != null) {
                        sink.release();
                    }
                }
            });
        }

        if (factoryProvider != null) {
            factoryProvider.release();
            factoryProvider = null;
        }

        if (null != eglBase) {
            eglBase.release();
            eglBase = null;
        }
        appContext = null;
        ALog.i(TAG, "release done ");
    }

    /**
     * Blocks the caller until an executor task reads the router state. The one-element array lets
     * the anonymous task write a result the caller can read.
     */
    public boolean isAudioStarted() {
        final boolean[] isAudioStarted = {false};
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Uses FactoryProvider.getInstance() instead of the field, so the call still submits work
        // after release has nulled factoryProvider.
        FactoryProvider.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (audioRouter != null) {
                    isAudioStarted[0] = audioRouter.isStarted();
                }
                countDownLatch.countDown();
            }
        });

        // If the wait is interrupted before the task has run, the default false is returned.
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isAudioStarted[0];
    }

}
