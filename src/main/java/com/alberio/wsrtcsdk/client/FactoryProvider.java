/*
 * Owns the process-wide WebRTC peer connection factory and the audio file remixer made from it,
 * and does all creation and disposal on one dedicated thread. init checks its arguments on the
 * caller's thread and queues initInternal; release queues releaseInternal, so the two run in call
 * order on that thread. getFactory returns whatever the last finished task left, which is null
 * until the queued init has run, while getAudioRemixer first waits for the tasks queued before it.
 * A second init without a release in between throws on the worker thread.
 */
package com.alberio.wsrtcsdk.client;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;

import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.webrtc.EglBase;
import org.webrtc.LocalAudioFileRemixer;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.WSExtraSettings;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;
import org.webrtc.voiceengine.WsRtcAudioRecord;

/**
 * Create factory for client, only one instance of factory is allowed in same
 * process. Invoke method 'init' before create any client, and 'release' after
 * no client need use factory.
 */

public class FactoryProvider {
	/**
	 * Created lazily by getInstance; the private constructor keeps it the only instance.
	 */
	private static FactoryProvider instance = null;
	private PeerConnectionFactory factory;
	private LocalAudioFileRemixer audioRemixer;

	public static FactoryProvider getInstance() {
		if (instance == null) {
			synchronized (FactoryProvider.class) {
				if (instance == null) {
					instance = new FactoryProvider();
				}
			}
		}
		return instance;
	}

	/**
	 * The single thread runs the queued init, release and barrier tasks one at a time, in the
	 * order they were submitted; the handler logs throwables that escape the thread.
	 */
	private static ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(@NonNull Runnable r) {
					Thread innerThread = new Thread(r);
					// rename thread name
					innerThread.setName("rtc-factory");
					innerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread t, Throwable e) {
							ALog.e("BaseFactory", "executor", e);
						}
					});
					return innerThread;
				}
			});

	protected static PeerConnectionFactory.Options options = null;

	private FactoryProvider() {

	}

	private void createFactory(Context appContext, boolean useH264HwEncoder, PeerConnectionFactory.Options options) {
		// When field trials are configured, the H264 hardware encoder flag is forced off and the
		// trials are applied before the Android globals are initialized.
		String fieldTrials = WSExtraSettings.CodecHwAccelerationSettings.getFieldTrials();
		if (fieldTrials != null) {
			useH264HwEncoder = false;
			PeerConnectionFactory.initializeFieldTrials(fieldTrials);
		}
		PeerConnectionFactory.initializeAndroidGlobals(appContext,
				useH264HwEncoder);

		if (options != null) {
			ALog.i("BaseFactory", "Factory networkIgnoreMask option: " + options.networkIgnoreMask);
		}

		// options may be null, in which case nothing is logged above and null is passed to the
		// factory.
		factory = new PeerConnectionFactory(options);
		if (factory == null) {
			throw new RuntimeException("Peer connection factory created failed.");
		} else {
			ALog.i("BaseFactory", "Peer connection factory created.");
		}
	}

	private void initInternal(final EglBase eglBase,
			final Context context,
			final boolean useH264HwEncoder,
			final PeerConnectionFactory.Options options) {
		// Rejects a second init without a release in between; the exception is raised on the
		// factory thread, not in the code that called init.
		if (factory != null) {
			throw new RuntimeException("Peer connection factory had created.");
		}
		ALog.i("BaseFactory", "init factory internal..." +  Thread.currentThread());
		// Audio settings and error callbacks are applied before the factory is created.
		configureAudio();
		createFactory(context, useH264HwEncoder, options);
		// The same EGL context serves both the encoder side and the decoder side.
		factory.setVideoHwAccelerationOptions(eglBase.getEglBaseContext(), eglBase.getEglBaseContext());
		
		// The remixer comes from this factory, which is why releaseInternal disposes it first.
		audioRemixer = factory.createLocalAudioFileRemixer();

		// Debug mode from either source raises WebRTC tracing to debug level and native logging to
		// sensitive; otherwise tracing stays at default and only warnings are logged.
		boolean logToStderr = WSExtraSettings.DEBUG || ConfigLoader.getInstance().isDebugEnabled();
		Logging.enableTracing(//
						"logcat:", //
						EnumSet.of(logToStderr ? Logging.TraceLevel.TRACE_DEBUG : Logging.TraceLevel.TRACE_DEFAULT));
		Logging.enableLogToDebugOutput(logToStderr ? Logging.Severity.LS_SENSITIVE : Logging.Severity.LS_WARNING);
		ALog.i("BaseFactory", "init factory internal...done");
	}

	public static void configureAudio() {
		// Enable/disable OpenSL ES playback.

		ALog.i("BaseFactory", "Disable OpenSL ES audio even if device supports it");
		// Marking the device as blacklisted keeps WebRTC off OpenSL ES for playback.
		WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true /* enable */);

		ALog.i("BaseFactory", "Enable built-in AEC if device supports it");
		// Passing false here and in the two calls below turns off the WebRTC software AEC, AGC and
		// NS, so the device's built-in effects are used where available.
		WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);

		ALog.i("BaseFactory", "Enable built-in AGC if device supports it");
		WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);

		ALog.i("BaseFactory", "Enable built-in NS if device supports it");
		WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);

		// Set audio record error callbacks.
		WsRtcAudioRecord.setErrorCallback(new WsRtcAudioRecord.WsRtcAudioRecordErrorCallback() {
			@Override
			public void onWsRtcAudioRecordInitError(String errorMessage) {
				ALog.e("BaseFactory", "onWebRtcAudioRecordInitError: " + errorMessage);
			}

			@Override
			public void onWsRtcAudioRecordStartError(WsRtcAudioRecord.AudioRecordStartErrorCode errorCode, String errorMessage) {
				ALog.e("BaseFactory", "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
			}

			@Override
			public void onWsRtcAudioRecordError(String errorMessage) {
				ALog.e("BaseFactory", "onWebRtcAudioRecordError: " + errorMessage);
			}
		});

		// Set audio track error callbacks.
		WebRtcAudioTrack.setErrorCallback(new WebRtcAudioTrack.WebRtcAudioTrackErrorCallback() {
			@Override
			public void onWebRtcAudioTrackInitError(String errorMessage) {
				ALog.e("BaseFactory", "onWebRtcAudioTrackInitError: " + errorMessage);
			}

			@Override
			public void onWebRtcAudioTrackStartError(String errorMessage) {
				ALog.e("BaseFactory", "onWebRtcAudioTrackStartError: " + errorMessage);
			}

			@Override
			public void onWebRtcAudioTrackError(String errorMessage) {
				ALog.e("BaseFactory", "onWebRtcAudioTrackError: " + errorMessage);
			}
		});
	}

	/**
	 * The order matters: the remixer, which was created from the factory, is disposed before the
	 * factory; the null checks let a release without a prior init pass without error.
	 */
	private void releaseInternal() {
		ALog.i("BaseFactory", "release factory internal..." +  Thread.currentThread());
		if (audioRemixer != null) {
			audioRemixer.dispose();
			audioRemixer = null;
		}
		if (factory != null) {
			factory.dispose();
			factory = null;
		}
		options = null;
		ALog.i("BaseFactory", "release factory internal...done");
	}

	public synchronized void init(final EglBase eglBase,
			final Context context,
			final boolean useH264HwEncoder,
			final PeerConnectionFactory.Options options) {
		ALog.i("BaseFactory", "init factory...");
		// Only these arguments are checked on the caller's thread; any other failure happens later
		// on the factory thread.
		if (eglBase == null || context == null) {
			throw new RuntimeException("Init failed,rootEglBase or context can't be null!");
		}
		// init returns before the factory exists, so the done log only means the task was queued.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				initInternal(eglBase, context, useH264HwEncoder, options);
			}
		});
		ALog.i("BaseFactory", "init factory...done");
	}

	/**
	 * Clients can queue their own work on this thread, after factory creation.
	 */
	public synchronized ScheduledExecutorService getExecutor() {
		return executor;
	}

	public synchronized PeerConnectionFactory getFactory() {
		return factory;
	}

	public LocalAudioFileRemixer getAudioRemixer() {
		// The empty task is a barrier: the executor runs tasks in order, so when it counts down,
		// every task queued earlier (such as init) has finished. Calling this on the factory
		// thread itself would wait forever, and if the wait is interrupted the field is returned
		// as it is at that moment.
		final CountDownLatch latch = new CountDownLatch(1);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				latch.countDown();
			}
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
		}
		return audioRemixer;
	}

	public synchronized void release() {
		// Runs after any init queued before it, so it tears down what that init made.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				releaseInternal();
			}
		});
	}
}
