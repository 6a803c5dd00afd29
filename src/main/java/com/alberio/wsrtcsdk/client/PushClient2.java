/*
 * Publishes a local camera and microphone stream to a media server over WebRTC, sending the SDP
 * offer in an HTTP POST and applying the answer that comes back in the response body. Most public
 * methods queue their work on the shared executor, and timer and HTTP callbacks hop back onto it
 * before they touch the peer connection. The expected order is: the constructor queues the factory
 * lookup, init builds the render targets, constraints and media stream, and startPushSession
 * builds the connector and starts the push. Starting then runs createPeerConnection, createOffer,
 * setting the local SDP, sendOfferSdp and finally setRemoteSdp with the answer. ICE state changes
 * arm or cancel a reconnect timer that stops and restarts the push, a stats timer polls getStats
 * every second, and release tears down media and rendering.
 */
package com.alberio.wsrtcsdk.client;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.client.IceConnector.TransportType;
import com.alberio.wsrtcsdk.client.StreamStates.ConnectionState;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.report.EventReporter;
import com.alberio.wsrtcsdk.utils.report.EventReporter.EventCategory;
import com.alberio.wsrtcsdk.utils.eventlog.EventLogWrapper;
import com.alberio.wsrtcsdk.utils.network.AbstractWorker;
import com.alberio.wsrtcsdk.utils.network.HttpHeaderBuilder;
import com.alberio.wsrtcsdk.utils.network.HttpResponse;
import com.alberio.wsrtcsdk.utils.network.HttpSender;
import com.alberio.wsrtcsdk.utils.render.AudioSink;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.WSExtraSettings;
import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * Also acts as the function-event sink for the AudioSink drawer, so calls reported while frames
 * are drawn end up in the event log.
 */
public class PushClient2 extends BasePullClient
		implements AudioSink.FunctionEventSink
{
	/**
	 * Queue for nearly all peer-connection, media and capturer work; public methods post Runnables
	 * here instead of acting on the caller's thread.
	 */
	private final ScheduledExecutorService executor;
	/**
	 * One observer of each kind is shared by every peer connection this client creates, so their
	 * callbacks read the client's current fields rather than per-connection state.
	 */
	private final PeerConnectionCallbacks observer = new PeerConnectionCallbacks();
	private final SdpCallbacks sdpObserver = new SdpCallbacks();

	private String streamId;
	private String pushUri;
	private String pushUrl;
	private String area;
	private String token;
	/**
	 * Non-null only between setStatsTimer(true) and setStatsTimer(false); a second enable while it
	 * is set is ignored.
	 */
	private Timer statsTimer;
	/**
	 * Non-null while a connect timeout is armed; cleared by setReconnectTimer(false), which
	 * stopPush calls, so a later CHECKING state can arm a new one.
	 */
	private Timer reconnectTimer;
	private StreamListener listener;
	private VideoViewRenderer localRenderer;
	private boolean capturing = false;
	private boolean videoEnabled = true;
	private boolean audioEnabled = true;
	/**
	 * 1 selects the front-facing camera in findCamera and mirrors the preview; any other value
	 * selects the back camera, and switchCamera toggles between 0 and 1. The constructor
	 * overwrites it with config.cameraFacing.
	 */
	private int cameraId = 1;
	private StatsHelper statsHelper;
	private IceConnector connector;

	private PeerConnectionFactory factory;
	private MediaConstraints pcConstraints;
	private MediaConstraints audioConstraints;
	private MediaConstraints offerConstraints;

	private MediaStream localStream;
	private PeerConnection peerConnection;

	private AudioSource audioSource;
	private AudioTrack audioTrack;

	private VideoSource videoSource;
	private VideoTrack videoTrack;
	private RtpSender videoSender;
	private VideoCapturer capturer;

	private EventLogWrapper eventReporter;
	/**
	 * Last ICE state reported by the peer connection; an HTTP failure arriving while this is
	 * CONNECTED is ignored.
	 */
	private PeerConnection.IceConnectionState iceState;
	private final Context context;

	private boolean hasError;
	/**
	 * Number of failed offer POSTs since the last startPush; it picks the retry delay and decides
	 * when failures get logged and reported.
	 */
	private int attemptCount = 0;
	/**
	 * Volatile because timer and HTTP callback threads read it; it becomes true only at the end of
	 * startPush and false only at the end of stopPush.
	 */
	private volatile boolean started = false;
	/**
	 * Set by a failed POST so the next successful answer is reported as a connection success after
	 * retries.
	 */
	private boolean offerPending = false;

	private BasePullClient.RenderTargets renderer;
	private AudioSink drawer;
	private final EglBase eglBase;
	/**
	 * The request currently in flight; HTTP callbacks compare it with the request they captured so
	 * answers and retries of a replaced request are dropped.
	 */
	private volatile HttpSender httpRequest;
	/**
	 * Offer with codec preferences applied; non-null from the first onCreateSuccess until
	 * releasePeerConnection clears it, and onSuccess for a POST still reads it through
	 * sendOfferSdp.
	 */
	private SessionDescription localSdp;
	private ClientConfig config;

	private boolean useTcp = false;
	/**
	 * Monitor the failure callback waits on between retries; stopPush notifies it to end a pending
	 * wait early.
	 */
	private Object sdpLock = new Object();
	/**
	 * Delay in milliseconds before the next POST retry, reset at attempt 0 and at attempt 50 and
	 * adjusted by WSExtraSettings before each wait.
	 */
	private int sdpTimeoutMs = 100;

	/**
	 * Set by the first captured texture frame and not cleared anywhere in this class, so
	 * onFirstVideoFrameObserved fires once per client.
	 */
	private boolean firstFrameReported = false;

	/**
	 * Reused across audio sink callbacks and reallocated only when the frame byte length changes;
	 * stopAudioCapture drops it.
	 */
	private byte[] audioBuffer;


	/**
	 * Asks the camera capturer to cycle its flash mode and reports the outcome to the listener as
	 * state 2 on success or -2 on any failure path. A null capturer fails the instanceof test and
	 * takes the else branch.
	 */
	private void switchFlashMode() {
		if (capturer instanceof CameraVideoCapturer) {
			if (!config.videoEnabled || hasError || capturer == null) {
				ALog.e("BasePushClient", "Failed to switch camera flash mode. Video: " + config.videoEnabled + ". Error : " + hasError);
				reportStreamEvent(-2, "切换闪光灯失败.");
				return;
			}

			ALog.d("BasePushClient", "Switch camera flashMode");

			((CameraVideoCapturer) capturer).switchCameraFlashMode(new CameraVideoCapturer.CameraFlashModeSwitchHandler() {

				@Override
				public void onCameraFlashModeSwitchDone(String flashMode) {
					ALog.d("BasePushClient", "Switch camera flash Mode to new FlashMode:" + flashMode);
					reportStreamEvent(2, "切换闪光灯成功.");

					EventReporter.getInstance().track(EventCategory.PUSH)
							.event("switchCameraFlashMode")
							.message("切换闪光灯成功").param("newFlashMode", flashMode)
							.end()
							.send();
				}

				@Override
				public void onCameraFlashModeSwitchError(String errorMessage) {
					ALog.e("BasePushClient", "Switch camera flash Mode falied:" + errorMessage);
					reportStreamEvent(-2, "切换闪光灯失败.");
					EventReporter.getInstance().track(EventCategory.PUSH)
							.event("switchCameraFlashMode")
							.message("切换闪光灯失败")
							.end()
							.send();
				}
			});
		} else {
			reportStreamEvent(-2, "切换闪光灯失败.");
			ALog.e("BasePushClient", "Will not switch camera flash mode, video caputurer is not a camera");
		}
	}


	/**
	 * Cycles the camera focus mode; the result only updates the local renderer's manual-focus flag
	 * and the stream log, with no listener event.
	 */
	private void switchFocusMode() {
		if (capturer instanceof CameraVideoCapturer) {
			if (!config.videoEnabled || hasError || capturer == null) {
				ALog.e("BasePushClient", "Failed to switch camera focus mode. Video: " + config.videoEnabled + ". Error : " + hasError);
				return;
			}

			ALog.i("BasePushClient", "Switch camera focusMode");

			((CameraVideoCapturer) capturer).switchCameraFocusMode(new CameraVideoCapturer.CameraFocusModeSwitchHandler() {
				@Override
				public void onCameraFocusModeSwitchDone(String focusMode) {
					// A reported mode of "auto" sets the renderer's manual-focus flag to true; any
					// other mode sets it to false.
					ALog.i("BasePushClient", "Switch camera focus Mode to new FocusMode:" + focusMode);
					//切换成功后需要处理自定义渲染的手动/自动聚焦的按钮逻辑
					if (focusMode.equals("auto")) {
						localRenderer.setCameraManualFocusMode(true);
						logStream("切换聚焦模式为手动聚焦.");
					} else {
						localRenderer.setCameraManualFocusMode(false);
						logStream("切换聚焦模式为自动聚焦.");
					}
				}

				@Override
				public void onCameraFocusModeSwitchError(String errorMessage) {
					ALog.e("BasePushClient", "Switch camera focus Mode falied:" + errorMessage);
					logStream("切换聚焦模式失败.");
				}
			});
		} else {
			ALog.e("BasePushClient", "Will not switch camera flash mode, video caputurer is not a camera");
		}
	}

	/**
	 * Handles both offer creation and the results of setLocalDescription and setRemoteDescription,
	 * so onSetSuccess must tell the two set operations apart.
	 */
	private class SdpCallbacks implements SdpObserver
	{

		@Override
		public void onCreateSuccess(final SessionDescription origSdp)
		{
			ALog.i("BasePushClient", "onCreateSuccess ...");
			// Only the first offer per peer connection is used; later ones are dropped until
			// releasePeerConnection resets localSdp.
			if (localSdp != null) {
				ALog.e("BasePushClient", "Multiple SDP create.");
				return;
			}
			String sdpDescription = origSdp.description;
			// Codec reordering is applied to the offer before it is set locally, so the same
			// reordered text is what sendOfferSdp later POSTs.
			if (preferIsac) {
				sdpDescription = preferCodec(sdpDescription, "ISAC", true);
			}
			if (config.videoEnabled) {
				sdpDescription = preferCodec(sdpDescription, preferredCodec, false);
			}
			final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
			localSdp = sdp;
			// Setting the description is deferred to the executor and skipped if the push was
			// stopped, errored or the connection was released in the meantime.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (peerConnection != null && !hasError && started) {
						ALog.i("BasePushClient", "Set local SDP from " + sdp.type);
						ALog.i("BasePushClient", "set local SDP:\n" + sdp.description);
						peerConnection.setLocalDescription(sdpObserver, sdp);
					}
				}
			});
		}

		@Override
		public void onSetSuccess() {
			// The same callback fires after both the local offer and the remote answer are set; a
			// missing remote description means the offer was just applied, so it is the moment to
			// POST it.
			ALog.i("BasePushClient", "onSetSuccess ...");
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (peerConnection == null || hasError) {
						return;
					}
					if (peerConnection.getRemoteDescription() == null) {
						// We've just set our local SDP so time to send it.
						ALog.i("BasePushClient", "Local SDP set succesfully");
						sendOfferSdp(localSdp);

						// The bitrate cap needs the video sender's encodings, which are in place
						// once the local description is set.
						if (config.peerBitrate > 0) {
							ALog.i("BasePushClient", "Set video maximum bitrate: " + config.peerBitrate);
							setMaxVideoBitrate(config.peerBitrate);
						}
						logStream("Local SDP 设置成功.");
					} else {
						ALog.i("BasePushClient", "Remote SDP set succesfully");

						logStream("Remote SDP 设置成功.");
					}
				}
			});
		}

		@Override
		public void onCreateFailure(String error) {
			ALog.e("BasePushClient", "createSDP error: " + error);
			logStream("Remote SDP 设置成功.");
		}

		@Override
		public void onSetFailure(String error) {
			ALog.e("BasePushClient", "setSDP error: " + error);
		}
	}

	/**
	 * Nearly every event is only logged; ICE connection state changes are what drive reconnection
	 * and listener notifications.
	 */
	private class PeerConnectionCallbacks implements PeerConnection.Observer
	{

		@Override
		public void onDataChannel(final DataChannel dc) {
			ALog.i("BasePushClient", "New Data channel " + dc.label());
		}

		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			ALog.i("BasePushClient", "onIceCandidate: " + candidate);
		}

		@Override
		public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
			ALog.i("BasePushClient", "onIceCandidatesRemoved: " + candidates);
		}

		@Override
		public void onAddStream(final MediaStream stream) {
			ALog.i("BasePushClient", "onAddStream: " + stream);
		}

		@Override
		public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
			ALog.i("BasePushClient", "onAddTrack ... " + receiver + ", " + mediaStreams);
		}

		@Override
		public void onRemoveStream(final MediaStream stream) {
			ALog.i("BasePushClient", "onRemoveStream: " + stream);
		}

		@Override
		public void onRenegotiationNeeded() {
			ALog.i("BasePushClient", "onRenegotiationNeeded ...");
		}

		@Override
		public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
			// CONNECTED cancels the connect timeout; FAILED cancels it too and only notifies the
			// listener; CHECKING arms it; DISCONNECTED and CLOSED just log and report.
			iceState = newState;
			ALog.i("BasePushClient", "onIceConnectionChange: " + newState);
			// Bitrate protection is applied only after the media path is up, and the listener
			// hears CONNECTED after the timeout is cancelled.
			if (newState == PeerConnection.IceConnectionState.CONNECTED) {
				//上报状态日志
				logStream("开始推流," + String.valueOf(iceState));
				EventReporter.getInstance().track(EventCategory.PUSH)
						.message("开始推流")
						.end()
						.send();
				setReconnectTimer(false, 0);
				if (peerConnection != null) {
					peerConnection.setBitrateProtection(config.bitrateProtection);
				}
				if (listener != null) {
					listener.onStreamConnectionChange(streamId, pushUri, ConnectionState.CONNECTED);
				}
			} else if (newState == PeerConnection.IceConnectionState.FAILED) {
				logStream("和媒体服务器断开连接，开始重连," + String.valueOf(iceState));
				setReconnectTimer(false, 0);
				if (listener != null) {
					listener.onStreamConnectionChange(streamId, pushUri, ConnectionState.FAILED);
				}
			} else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
				logStream("停止推流," + String.valueOf(iceState));
				EventReporter.getInstance().track(EventCategory.PUSH)
						.message("停止推流")
						.end()
						.send();
			} else if (newState == PeerConnection.IceConnectionState.CLOSED) {
				logStream("停止推流," + String.valueOf(iceState));
				EventReporter.getInstance().track(EventCategory.PUSH)
						.message("停止推流")
						.end()
						.send();
				if (listener != null) {
					listener.onStreamConnectionChange(streamId, pushUri, ConnectionState.CLOSED);
				}
			} else if (newState == PeerConnection.IceConnectionState.CHECKING) {
				// If CHECKING is reported again while the timer is armed, setReconnectTimer
				// ignores it, so the first CHECKING sets the deadline.
				logStream("正在连接," + String.valueOf(iceState) + " , iceConnTimeout : " + config.iceConnTimeout);
				setReconnectTimer(true, config.iceConnTimeout);
			}

		}

		@Override
		public void onSignalingChange(final PeerConnection.SignalingState newState) {
			ALog.i("BasePushClient", "onSignalingChange: " + newState);
		}

		@Override
		public void onIceConnectionReceivingChange(final boolean receiving) {
			ALog.i("BasePushClient", "onIceConnectionReceivingChange: " + receiving);
		}

		@Override
		public void onIceGatheringChange(final PeerConnection.IceGatheringState newState) {
			ALog.i("BasePushClient", "onIceGatheringChange: " + newState);
		}
	}

	/**
	 * Touch gestures on the local view arrive on the UI side; each is re-posted to the executor so
	 * the capturer is only driven from there.
	 */
	private CameraProxy createMeteringListener() {
		return new CameraProxy() {

			@Override
			public void focus(final Rect area) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						handleFocusMetering(area);
					}
				});

			}

			@Override
			public void zoom(final boolean isZoomIn) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						handleZoom(isZoomIn);
					}
				});

			}
		};
	}

	/**
	 * Requires factory and renderer to exist, which is why init runs initLocalRender before
	 * createMediaStream. The track starts in the last enabled state set by setVideoEnabled.
	 */
	private VideoTrack createVideoTrack(VideoCapturer capturer) {
		ALog.i("BasePushClient", "createVideoTrack..");
		videoSource = factory.createVideoSource(capturer);
		videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
		videoTrack.setEnabled(videoEnabled);
		// Frames from the track feed the render target list built in initLocalRender, which also
		// holds any extra targets added later.
		videoTrack.addRenderer(new VideoRenderer(renderer));
		return videoTrack;
	}

	/**
	 * The event goes to the listener with a stream-tagged prefix; without a listener nothing is
	 * logged either.
	 */
	private void reportStreamEvent(int state, String event) {
		final String eventStr = "[Stream][Push] " + this.streamId + " " + event;
		if (listener != null) {
			listener.onStreamEvent(state, eventStr);
			logStream(event);
		}

	}

	private void handleFocusMetering(Rect area) {
		if (capturer instanceof CameraVideoCapturer) {
			if (!config.videoEnabled || hasError || capturer == null) {
				ALog.e("BasePushClient", "Failed to handleFocusMeteringInternal. Video: " + config.videoEnabled + ". Error : " + hasError);
				return;
			}

			((CameraVideoCapturer) capturer).handleFocusMetering(area);
		} else {
			ALog.e("BasePushClient", "Will not switch camera flash mode, video caputurer is not a camera");
		}
	}


	/**
	 * A null bundle from the stats helper produces no callback.
	 */
	private void handleStreamStatus(Bundle statusLog) {
		if (statusLog == null) {
			return;
		}
		if (listener != null) {
			listener.onStreamStatusLog(statusLog);
		}
	}

	/**
	 * Mirroring follows the camera: front camera (cameraId 1) is mirrored. The drawer receives the
	 * same render targets so its processed frames reach the views.
	 */
	private void initLocalRender(VideoViewRenderer localRender) {
		ALog.i("BasePushClient", "initLocalRenderInternal.");
		localRender.init(eglBase.getEglBaseContext(), null, EglBase.CONFIG_PLAIN, drawer);
		localRender.setMirror(cameraId == 1);
		localRender.setCameraProxy(createMeteringListener());
		localRender.setCameraManualFocusMode(false);
		renderer = new BasePullClient.RenderTargets();
		renderer.init(localRender);
		if (drawer != null) {
			drawer.setRenderer(renderer);
		}
	}

	/**
	 * Applies the cap in kbps to every encoding of the video sender, converting to bps: 800
	 * becomes 800000. A null argument clears the cap.
	 */
	private void setMaxVideoBitrate(Integer maxBitrateKbps) {
		if (peerConnection == null || videoSender == null || hasError) {
			return;
		}
		ALog.i("BasePushClient", "Requested max video bitrate: " + maxBitrateKbps);
		if (videoSender == null) {
			Log.w("BasePushClient", "Sender is not ready.");
			return;
		}

		// Encodings stay empty until negotiation has populated the sender, so an early call
		// returns without effect.
		RtpParameters parameters = videoSender.getParameters();
		if (parameters.encodings.size() == 0) {
			Log.w("BasePushClient", "RtpParameters are not ready.");
			return;
		}
		for (RtpParameters.Encoding encoding : parameters.encodings) {
			// Null value means no limit.
			encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * 1000;
		}
		if (!videoSender.setParameters(parameters)) {
			Log.e("BasePushClient", "RtpSender.setParameters failed.");
		}
		ALog.i("BasePushClient", "Configured max video bitrate to: " + maxBitrateKbps);
	}


	/**
	 * Only sessions with a push URI are reported; each call builds a fresh event with the HTTP
	 * status as error type.
	 */
	private void reportConnError(String errorInfo, int code) {
		if (this.pushUri != null) {
			eventReporter = new EventLogWrapper("conn_err", config);
			eventReporter.setStreamPath(this.pushUri);
			eventReporter.setConnInfo("PUSH");
			eventReporter.setErrorType(code);
			eventReporter.setErrorInfo(errorInfo);
			eventReporter.logEvent();
		}
	}


	/**
	 * Rewrites the server's answer before applying it, so codec order and bitrate attributes on
	 * the answer follow local config instead of the server's choice.
	 */
	private void setRemoteSdp(SessionDescription sdp) {
		if (peerConnection == null || hasError || !started) {
			return;
		}
		String sdpDescription = sdp.description;
		if (preferIsac) {
			sdpDescription = preferCodec(sdpDescription, "ISAC", true);
		}
		// The video codec is preferred first when video is on, then opus is passed a value of 128
		// and 0 through setCodecBitrate.
		sdpDescription = setCodecBitrate("opus", false, config.videoEnabled ? preferCodec(sdpDescription, preferredCodec, false) : sdpDescription, 128, 0);
		// The video codec's bitrate lines are touched only when a positive maximum is configured,
		// using peerBitrate and maxBitrate together.
		if (config.maxBitrate > 0) {
			sdpDescription = setCodecBitrate(preferredCodec, true, sdpDescription, config.peerBitrate, config.maxBitrate);
		}
		ALog.i("BasePushClient", "set remote sdp:\n" + sdpDescription);
		SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
		peerConnection.setRemoteDescription(sdpObserver, sdpRemote);
	}

	/**
	 * One-shot connect timeout: if ICE has not reached CONNECTED or FAILED within iceConncTimeout
	 * ms, the push is torn down and started again on the executor.
	 */
	private void setReconnectTimer(boolean enabled, long iceConncTimeout) {
		if (enabled) {
			// An armed timer is left alone, so repeated enables never push the deadline back.
			if (reconnectTimer != null) {
				return;
			}
			reconnectTimer = new Timer();
			try {
				reconnectTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						reconnect();
					}

					private void reconnect() {

						executor.execute(new Runnable() {
							@Override
							public void run() {
								// A push stopped before the timeout fires is not restarted.
								if (!started) {
									return;
								}
								logStream("和媒体服务器连接超时，开始重连," + String.valueOf(iceState));
								//重连
								stopPush();
								startPush();
							}
						});
					}
				}, iceConncTimeout);
			} catch (Exception e) {
				Log.e("BasePushClient", "Can not schedule statistics timer", e);
			}
		} else {
			// Disabling is safe to call with no timer armed, which CONNECTED and FAILED rely on.
			if (reconnectTimer != null) {
				reconnectTimer.cancel();
				reconnectTimer = null;
			}
		}
	}

	/**
	 * Starts a stats poll with a new StatsHelper bound to the current stream and URI, or stops it
	 * and flushes a final bundle.
	 */
	private void setStatsTimer(boolean enabled, int periodMs) {
		if (enabled) {
			if (statsTimer != null) {
				return;
			}
			statsTimer = new Timer();
			statsHelper = new StatsHelper(true, this.streamId, this.config);
			statsHelper.setUrl(this.pushUri);
			try {
				// First poll runs at once, then every periodMs after the previous run; each run
				// hops to the executor before calling getStats.
				statsTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						executor.execute(new Runnable() {
							@Override
							public void run() {
								reportStats(false);
							}
						});
					}
				}, 0, periodMs);
			} catch (Exception e) {
				Log.e("BasePushClient", "Can not schedule statistics timer", e);
			}
		} else {
			if (statsTimer != null) {
				statsTimer.cancel();
				statsTimer = null;
			}
			// The closing bundle is built from an empty report array with the last-request flag
			// set, and its result is not passed to the listener.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					statsHelper.buildBundle(new StatsReport[0], true);
				}
			});
		}
	}

	/**
	 * Logged after a retried POST finally succeeds, carrying the HTTP status as its code.
	 */
	private void reportConnSuccess(int code) {
		if (this.pushUri != null) {
			eventReporter = new EventLogWrapper("conn_succ", config);
			eventReporter.setStreamPath(this.pushUri);
			eventReporter.setConnInfo("PUSH");
			eventReporter.setErrorType(code);
			eventReporter.logEvent();
		}
	}

	/**
	 * Changes only the source's output format, not the camera capture settings; requires video on,
	 * no error and a capturer.
	 */
	private void applyCaptureFormat(int width, int height, int framerate) {
		if (!config.videoEnabled || hasError || capturer == null) {
			Log.e("BasePushClient", "Failed to change capture format. Video: " + config.videoEnabled + ". Error : " + hasError);
			return;
		}
		ALog.i("BasePushClient", "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
		videoSource.adaptOutputFormat(width, height, framerate);
	}

	/**
	 * POSTs the offer as JSON to the URL the connector picked and, on a reply, applies the answer;
	 * failures retry against the next URL with a growing delay.
	 */
	private void sendOfferSdp(final SessionDescription sdp) {
		ALog.i("BasePushClient", "sendOfferSdp.");
		final String pushUrl = this.pushUrl;
		// The SDP's CRLF line breaks travel as ";;" inside the JSON, and onSuccess reverses the
		// substitution on the answer.
		String sdpDescription = sdp.description.replaceAll("\\r\\n", ";;");
		final JSONStringer stringer = new JSONStringer();
		try {
			stringer.object();
			stringer.key("peer_bitrate").value(config.peerBitrate);
			stringer.key("sdp").value(sdpDescription);
			if (config.firEnabled)
				stringer.key("fir_interval").value(0);

			if (config.audioAac)
				stringer.key("audio").value("aac");

			// 如果是本地的时间戳需要上行的时候开启 响应参数中带上本地时间戳
			if (config.timestampMode == 1)
				stringer.key("local_timestamp").value(String.valueOf(System.currentTimeMillis()));

			if (token != null) {
				stringer.key("token").value(token);
			}
			stringer.endObject();

		}

		catch (JSONException e) {
			e.printStackTrace();
		}
		ALog.i("BasePushClient", "Attempt " + attemptCount + " create push connection " + pushUrl + ", pushJson: " + stringer.toString());

		final HttpHeaderBuilder builder = new HttpHeaderBuilder();
		builder.method = "POST";
		builder.connectTimeout = 5000;
		builder.readTimeout = 5000;
		if (this.pushUri.startsWith("wsrtcsc://")) {
			builder.setTextHeaders();
		} else {
			builder.setRtcHeaders(SdkConfig.appId, AuthManager.getInstance().getUserId(), AuthManager.getInstance().getToken());
		}
		// Storing the request in the field makes it the current one; callbacks of older requests
		// no longer match and are ignored.
		final HttpSender request = this.httpRequest = new HttpSender(builder);
		this.httpRequest.setUrl(pushUrl);
		this.httpRequest.setListener(new HttpSender.ResponseListener() {
			@Override
			public void onFailure(int code, HttpResponse response) {
				// A late failure after the connection is already up does not trigger a retry.
				if (iceState == PeerConnection.IceConnectionState.CONNECTED) {
					return;
				}
				if (listener != null) {
					listener.onStreamConnectionChange(streamId, pushUri, ConnectionState.GET_SDP_FAILED);
				}
				ALog.e("BasePushClient", "POST " + attemptCount + ", response(" + response.getStatusCode() + "): " + response.getBody());
				// Attempts 0 to 49 wait 100 ms and from 50 onward 1000 ms, each then passed
				// through WSExtraSettings before use.
				switch (attemptCount) {
					case 0:
						sdpTimeoutMs = 100;
						break;
					case 50:
						sdpTimeoutMs = 1000;
						break;
					default:
						break;
				}

				// The wait blocks the HTTP callback thread for the delay; stopPush's notify ends
				// it early.
				synchronized (sdpLock) {
					try {
						sdpTimeoutMs = WSExtraSettings.SDPConnectionTimeoutMsSettings.updatePushLocalSDPTimeoutMs(sdpTimeoutMs);
						sdpLock.wait(sdpTimeoutMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				// The test uses the value before the increment: the seventh failure (0-based 6,
				// then 7) logs failure number 1, and each later one counts up from there.
				if (attemptCount++ > 5) {
					// 如果重置5次，上报日志
					logStream("第" + (attemptCount - 6) + "次发送Local SDP失败, 尝试重连");
				}
				// Only the first failure of a start is reported as a connection error.
				if (attemptCount == 1) {
					reportConnError(response.getMessage(), response.getStatusCode());
				}
				// Marks that a later success must be reported as a recovery.
				offerPending = true;
				// Each retry takes the next URL from the connector and re-sends the same offer.
				// This repeats without limit while started stays true and no stop and new start gave
				// the push a new request.
				if (started && httpRequest == request) {
					// 重试时刷新推流地址
					refreshPushUrl(true);
					sendOfferSdp(sdp);
				}
			}

			@Override
			public void onSuccess(int code, HttpResponse response) {
				if (httpRequest != request) {
					return; // the answer to the offer of a stopped session
				}
				String description = "";
				try {
					// A missing "sdp" key yields an empty string, so an empty answer is applied
					// rather than aborting.
					JSONObject jsonObject = new JSONObject(response.getBody());
					description = jsonObject.optString("sdp");
					description = description.replaceAll(";;", "\r\n");
					// When the connector is using TCP, UDP candidates are removed from the answer
					// so ICE only tries TCP.
					if (connector.isTcpConn()) {
						description = removeUdpCandidates(description);
					}
					// The returned token replaces the stored one, or clears it when absent, and is
					// included in the next offer body.
					token = jsonObject.optString("token", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (offerPending) {
					reportConnSuccess(response.getStatusCode());
				}
				offerPending = false;
				ALog.d("BasePushClient", "onHttpComplete response:\n " + response.getBody());
				final SessionDescription answer =
						new SessionDescription(SessionDescription.Type.ANSWER, description);
				// Applying the answer runs on the executor, where setRemoteSdp rechecks that the
				// push is still live.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						setRemoteSdp(answer);
					}
				});
			}
		});
		// The worker supplies the JSON built above as the request body.
		this.httpRequest.enqueue(new AbstractWorker() {
			// overrided method
			@Override
			public String getBody() {
				return stringer.toString();
			}
		});
	}

	/**
	 * Every line gets a stream-id prefix and goes both to the SDK log and to the listener, if one
	 * is set.
	 */
	private void logStream(String value) {
		final String logValue = (streamId != null ? "[Stream][Push] " + streamId + " " : "[Stream][Push]  ") + value;
		ALog.i("BasePushClient", logValue);
		if (listener != null) {
			listener.onStreamEventLog(logValue);
		}
	}


	/**
	 * Synchronized because it runs on both the executor (startPush) and the HTTP callback thread
	 * (retries); retry=true asks the connector for its next candidate URL.
	 */
	private synchronized String refreshPushUrl(boolean retry) {
		this.pushUrl = connector.nextMediaUrl(retry);
		return this.pushUrl;
	}

	/**
	 * Stats arrive asynchronously; the helper turns each report array into a bundle for the
	 * listener.
	 */
	private void reportStats(final boolean isLastRequest) {
		if (peerConnection == null || hasError) {
			return;
		}
		if (!peerConnection.getStats(new StatsObserver() {

			@Override
			public void onComplete(StatsReport[] reports) {
				if (statsHelper != null) {
					Bundle bundle = statsHelper.buildBundle(reports, isLastRequest);
					handleStreamStatus(bundle);
				}
			}
		}, null)) {
			ALog.e("BasePushClient", "getStats() returns false!");
		}

	}

	/**
	 * Forwards a pinch step to the camera capturer if video is on and no error is set.
	 */
	private void handleZoom(boolean isZoomIn) {
		if (capturer instanceof CameraVideoCapturer) {
			if (!config.videoEnabled || hasError || capturer == null) {
				ALog.e("BasePushClient", "Failed to handleZoomInternal. Video: " + config.videoEnabled + ". Error : " + hasError);
				return;
			}
			((CameraVideoCapturer) capturer).handleZoom(isZoomIn);
		} else {
			ALog.e("BasePushClient", "Will not handleZoomInternal, video caputurer is not a camera");
		}
	}

	private void startPushAsync() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				startPush();
			}
		});
	}

	/**
	 * Must run on the executor. It restarts the connection sequence from scratch when not already
	 * started.
	 */
	private void startPush() {
		// URL selection and the attempt counter are reset even when already started, so a repeated
		// start still restarts retry counting.
		this.pushUrl = refreshPushUrl(false);
		attemptCount = 0;
		// Order matters: the stats timer needs the stream id and URI, the offer needs the peer
		// connection, and started is set last.
		if (!started) {
			ALog.i("BasePushClient", "startRtcPush " + this);
			reportPushStart();

			EventReporter.getInstance().track(EventCategory.PUSH)
					.event("startRtcPush")
					.param("connectType", connector.getConnType().toString())
					.param("userId", streamId).param("pushUrl", pushUrl)
					.end().send();

			logStream("connect type : " + connector.getConnType());
			// Polls once per second.
			setStatsTimer(true, 1000);
			createPeerConnection();
			createOffer();
			started = true;
		}

	}

	/**
	 * Teardown order: cancel the connect timeout, stop stats with a final flush, wake any retry
	 * wait, then release the connection before clearing started.
	 */
	private void stopPush() {
		if (started) {
			ALog.d("BasePushClient", "stopRtcPush. " + this);
			reportPushStop();

			EventReporter.getInstance().track(EventCategory.PUSH)
					.event("stopRtcPush")
					.end().send();

			// The connect timeout is dropped first so it cannot restart a push that is being
			// stopped.
			setReconnectTimer(false, 0);

			setStatsTimer(false, 0);

			// Waking the wait lets a retry still in onFailure check started and the current
			// request instead of sleeping out its delay.
			synchronized (sdpLock) {

				try {
					sdpLock.notify();
				} catch (Exception e) {
					ALog.e("BasePushClient", e.getMessage());
				}

			}

			// Releasing the peer connection also clears localSdp, which lets the next start accept
			// a fresh offer.
			releasePeerConnection();
			started = false;
		}
	}

	/**
	 * Logged only when a push URI was given; it records the start time.
	 */
	private void reportPushStart() {
		if (this.pushUri != null) {
			eventReporter = new EventLogWrapper("push_start", config);
			eventReporter.setStreamPath(this.pushUri);
			eventReporter.setTimestamp(new Date());
			eventReporter.logEvent();
		}
	}


	/**
	 * Logged only when a push URI was given.
	 */
	private void reportPushStop() {
		if (this.pushUri != null) {
			eventReporter = new EventLogWrapper("push_stop", config);
			eventReporter.setStreamPath(this.pushUri);
			eventReporter.logEvent();
		}
	}

	/**
	 * Render targets go first, then the view renderer; both fields end up null so a later release
	 * does nothing.
	 */
	private void releaseLocalRender() {
		ALog.i("BasePushClient", "releaseLocalRenderInternal.");
		if (renderer != null) {
			renderer.release();
			renderer = null;
		}
		if (localRenderer != null) {
			localRenderer.release();
		}
		localRenderer = null;
	}

	/**
	 * Needs factory, which the constructor's queued task sets, and renderer from initLocalRender.
	 */
	private void createMediaStream() {
		ALog.i("BasePushClient", "createMediaStreamInternal.");
		localStream = factory.createLocalMediaStream("ARDAMS");

		if (config.videoEnabled) {
			// A capturer passed to the constructor is kept; otherwise one is opened for cameraId,
			// and it may still be null if none matches.
			if (capturer == null) {
				capturer = createCamera(cameraId);
			}
			ALog.i("BasePushClient", "Capturing format: " + config.captureWidth + "x" + config.captureHeight + "@" + config.captureFps);
			localStream.addTrack(createVideoTrack(capturer));

		}
		ALog.i("BasePushClient", "createMediaStreamInternal audioCallEnabled:" + config.audioCallEnabled);
		// Audio is added after video and only when audio calls are enabled in config.
		if (config.audioCallEnabled) {
			localStream.addTrack(createAudioTrack());
		}

	}

	/**
	 * Disposes the stream, audio source, capturer, video source and drawer, nulling each so
	 * repeated release is harmless.
	 */
	private void releaseMediaStream() {
		ALog.i("BasePushClient", "releaseMediaStreamInternal.");
		ALog.i("BasePushClient", "release media stream.");

		if (localStream != null) {
			localStream.dispose();
			localStream = null;
		}

		ALog.i("BasePushClient", "Closing audio source.");
		if (audioSource != null) {
			audioSource.dispose();
			audioSource = null;
		}

		ALog.i("BasePushClient", "Closing video capture.");
		if (capturer != null) {
			capturing = false;
			capturer.dispose();
			capturer = null;
		}

		ALog.i("BasePushClient", "Closing video source.");
		if (videoSource != null) {
			videoSource.dispose();
			videoSource = null;
		}

		ALog.i("BasePushClient", "release BaseDrawer");
		if (drawer != null) {
			drawer.release();
			drawer = null;
		}

	}

	/**
	 * Builds the three constraint sets used later: peer connection, audio source and offer.
	 */
	private void createMediaConstraints() {
		ALog.i("BasePushClient", "createMediaConstraintsInternal...");
		pcConstraints = new MediaConstraints();
		pcConstraints.optional.add(
				new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

		// Set audio constraints.
		audioConstraints = new MediaConstraints();
		// When processing is disabled, echo cancellation, gain control, high-pass filter and noise
		// suppression are all turned off as mandatory constraints.
		if (config.disableAudioProcessing) {
			ALog.i("BasePushClient", "Disabling audio processing");
			audioConstraints.mandatory.add(
					new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
			audioConstraints.mandatory.add(
					new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
			audioConstraints.mandatory.add(
					new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
			audioConstraints.mandatory.add(
					new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
		}
		// Create SDP constraints.
		offerConstraints = new MediaConstraints();
		// Receive directions follow the local send config: with audio calls off the offer does not
		// ask to receive audio.
		offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
				"OfferToReceiveAudio", config.audioCallEnabled ? "true" : "false"));
		offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
				"OfferToReceiveVideo", config.videoEnabled ? "true" : "false"));

	}

	/**
	 * Creates the peer connection with no ICE servers; candidates for the media server come from
	 * the answer SDP. Local candidates are only logged in this class, and onSetSuccess POSTs the
	 * offer once it has been set locally.
	 */
	private void createPeerConnection() {
		ALog.i("BasePushClient", "Create peer connection.");
		LinkedList<PeerConnection.IceServer> iceServers =
				new LinkedList<PeerConnection.IceServer>();
		PeerConnection.RTCConfiguration rtcConfig =
				new PeerConnection.RTCConfiguration(iceServers);
		// TCP candidates are only useful when connecting to a server that supports
		// ICE-TCP.
		rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
		rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
		rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
		rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
		// Use ECDSA encryption.
		rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
		// Bundling everything on one transport with RTCP muxed, plus continual gathering, keeps a
		// single media path that survives network changes.
		peerConnection = factory.createPeerConnection(rtcConfig, pcConstraints, observer);
		peerConnection.addStream(localStream);
		// The video sender is looked up only when video is on; setMaxVideoBitrate returns early
		// while it is null.
		if (config.videoEnabled) {
			findVideoSender();
		}
		ALog.i("BasePushClient", "Peer connection created.");
	}

	/**
	 * Clearing localSdp is needed because onCreateSuccess rejects any offer while it is set.
	 */
	private void releasePeerConnection() {
		ALog.i("BasePushClient", "releasePeerConnectionInternal ...");
		if (peerConnection != null) {
			peerConnection.release();
			peerConnection = null;
		}
		localSdp = null;
	}

	/**
	 * The offer result comes back in SdpCallbacks.onCreateSuccess.
	 */
	private void createOffer() {
		if (peerConnection == null || hasError) {
			return;
		}
		ALog.i("BasePushClient", "PC Create OFFER");
		peerConnection.createOffer(sdpObserver, offerConstraints);
	}

	private AudioTrack createAudioTrack() {
		audioSource = factory.createAudioSource(audioConstraints);
		audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
		audioTrack.setEnabled(audioEnabled);
		return audioTrack;
	}

	/**
	 * Scans the senders for a video track; if several exist, the last one found wins.
	 */
	private void findVideoSender() {
		for (RtpSender sender : peerConnection.getSenders()) {
			if (sender.track() != null) {
				String trackType = sender.track().kind();
				if (trackType.equals("video")) {
					ALog.i("BasePushClient", "Found video sender.");
					videoSender = sender;
				}
			}
		}
	}

	/**
	 * Asks the capturer to swap cameras; the listener hears the result through onSwitchCameraDone
	 * on success, on failure and when the capturer is not a camera.
	 */
	private void switchCamera() {
		if (capturer instanceof CameraVideoCapturer) {
			if (!config.videoEnabled || hasError || capturer == null) {
				Log.e("BasePushClient", "Failed to switch camera. Video: " + config.videoEnabled + ". Error : " + hasError);
				return;
			}

			ALog.d("BasePushClient", "Switch camera");

			((CameraVideoCapturer) capturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {

				@Override
				public void onCameraSwitchDone(boolean isFrontCamera) {
					// cameraId is toggled locally rather than taken from isFrontCamera, and the
					// mirror and manual-focus state are reset to match.
					cameraId = cameraId == 0 ? 1 : 0;
					localRenderer.setMirror(cameraId == 1);
					localRenderer.setCameraManualFocusMode(false);

					logStream("切换摄像头成功." + cameraId);

					//上报切换摄像头
					String finalCameraId = cameraId == 0 ? "REAR" : "FRONT";
					reportFunctionCall("CAMERA", finalCameraId);

					//上报成功
					if (listener != null) {
						listener.onSwitchCameraDone(true, isFrontCamera, "切换摄像头成功.");
					}

					EventReporter.getInstance().track(EventCategory.PUSH)
							.message("切换摄像头成功").param("cameraId", cameraId + "")
							.end()
							.send();
				}

				@Override
				public void onCameraSwitchError(String errorDescription) {
					logStream("切换摄像头失败.");
					reportFunctionError("CAMERA", "CAMERA switch failed");
					//上报失败
					if (listener != null) {
						listener.onSwitchCameraDone(false, false, "切换摄像头失败.");
					}

					EventReporter.getInstance().track(EventCategory.PUSH)
							.begin()
							.message("切换摄像头失败").param("cameraId", cameraId + "")
							.end()
							.send();
				}
			});
		} else {
			logStream("切换摄像头失败.");
			if (listener != null) {
				listener.onSwitchCameraDone(false, false, "切换摄像头失败.");
			}
			ALog.e("BasePushClient", "Will not switch camera, video caputurer is not a camera");
			reportFunctionError("CAMERA", "CAMERA switch failed,video caputurer is not a camera");
		}
	}

	/**
	 * The capturer may be null; createMediaStream then opens one for config.cameraFacing.
	 */
	public PushClient2(final Context context, EglBase eglBase,
					   VideoCapturer capturer,
					   final AudioSink drawer, final FactoryProvider factoryProvider,
					   final ScheduledExecutorService executor,
					   final ClientConfig config)
	{
		super();
		// Every other dependency is required at once, so later code never checks them for null.
		if (context == null || eglBase == null || drawer == null || factoryProvider == null || executor == null || config == null) {
			throw new IllegalArgumentException("These Parameters can't be null.");
		}
		this.context = context;
		this.executor = executor;
		this.eglBase = eglBase;
		this.capturer = capturer;
		this.drawer = drawer;
		this.config = config;
		this.cameraId = config.cameraFacing;
		this.localRenderer = new VideoViewRenderer(config.localView);

		// The factory is fetched on the executor, so work queued after construction, such as init,
		// finds it set.
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				factory = factoryProvider.getFactory();
			}
		});

	}

	public String buildHttpUrl(String wsrtcUrl, String host) {
		if (!wsrtcUrl.startsWith("wsrtc://")) {
			throw new IllegalArgumentException("pushUri should start with wsrtc://");
		}
		String[] groups = wsrtcUrl.substring(8).split("/");
		if (groups.length != 4) {
			throw new IllegalArgumentException("pushUri invalid");
		}
		// rtc_push_ip and rtc_push_port properties override the given host and the default port
		String ip = ConfigLoader.getInstance().getProperty("rtc_push_ip");
		ip = (ip == null ? host : ip);
		String port = ConfigLoader.getInstance().getProperty("rtc_push_port");
		port = port == null ? "10443" : port;
		String rtcUrl = "https://" + ip + ":" + port;
		rtcUrl += "/" + groups[1] + "_" + groups[2] + "/" + groups[3] + "?v=2&type=publish&wsHost=" + groups[0];
		// The area comes from startPushSession, which sets it before building the URLs.
		if (area != null) {
			rtcUrl += "&area=" + area;
		}
		return rtcUrl;
	}

	/**
	 * 创建视频采集设备
	 */
	protected VideoCapturer createCamera(int cameraId) {
		// Uses the Camera1 API, delivering frames as textures when config asks for it; returns
		// null if no camera faces the requested way.
		ALog.d("BasePushClient", "Creating capturer using camera1 API.");
		VideoCapturer videoCapturer = findCamera(new Camera1Enumerator(config.captureToTexture), cameraId);
		if (videoCapturer == null) {
			ALog.e("BasePushClient", "Failed to open camera");
		}
		return videoCapturer;
	}

	/**
	 * Returns the first device facing the requested way whose capturer could be created; cameraId
	 * 1 means front, any other value back.
	 */
	protected VideoCapturer findCamera(CameraEnumerator enumerator, int cameraId) {
		final String[] deviceNames = enumerator.getDeviceNames();

		ALog.d("BasePushClient", "Looking for front facing cameras.");
		for (String deviceName : deviceNames) {
			if (cameraId == 1) {
				if (enumerator.isFrontFacing(deviceName)) {
					Logging.d("BasePushClient", "Creating front facing camera capturer.");
					VideoCapturer videoCapturer =
							enumerator.createCapturer(deviceName, createCameraEventsHandler());

					if (videoCapturer != null) {
						return videoCapturer;
					}
				}
			} else {
				if (enumerator.isBackFacing(deviceName)) {
					ALog.d("BasePushClient", "Creating back facing camera capturer.");
					VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, createCameraEventsHandler());
					if (videoCapturer != null) {
						return videoCapturer;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Must run before startPushSession: the peer connection adds localStream, which
	 * createMediaStream builds here.
	 */
	public void init() {

		executor.execute(new Runnable() {
			@Override
			public void run() {
				ALog.i("BasePushClient", "init.");
				// Rendering is set up first because createMediaStream attaches the video track to
				// renderer.
				initLocalRender(localRenderer);
				createMediaConstraints();
				createMediaStream();
			}
		});
	}

	/**
	 * Changes are queued on the executor and take effect through applyCaptureFormat's checks.
	 */
	public void changeCaptureFormat(final int width, final int height, final int framerate) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				applyCaptureFormat(width, height, framerate);
			}
		});
	}

	/**
	 * Set directly on the caller's thread; callbacks on any thread read it.
	 */
	public void setListener(StreamListener listener) {
		this.listener = listener;
	}

	public void startPushSession(String streamId, String pushUri, ArrayList<String> baseUrlList, String area) {
		if (pushUri.startsWith("wsrtc://") && baseUrlList == null) {
			throw new IllegalArgumentException("rtcServerList can't be null.");
		}
		this.streamId = streamId;
		this.pushUri = pushUri;
		this.area = area;
		// TCP wins if setUseTcp(true) was called; otherwise autoTransport chooses AUTO over UDP.
		TransportType transportType = config.autoTransport ? TransportType.AUTO : TransportType.UDP;
		if (useTcp) {
			transportType = TransportType.TCP;
		}
		ArrayList<String> rtcServerList = null;
		// A null or empty host list leaves the server list null, and the connector works from the
		// push URI alone.
		if (baseUrlList != null && baseUrlList.size() > 0) {
			rtcServerList = new ArrayList<String>(baseUrlList.size());
			for (int i = 0; i < baseUrlList.size(); i++) {
				rtcServerList.add(buildHttpUrl(this.pushUri, baseUrlList.get(i)));
			}
		}

		// A new connector per session resets URL rotation for each startPushSession.
		connector = new IceConnector(rtcServerList, this.pushUri, transportType);

		startPushAsync();

	}

	/**
	 * Ignored if rendering was never set up or has been released.
	 */
	public void removeRenderTarget(final VideoRenderer.Callbacks target) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ALog.i("BasePushClient", "removeExtraRenderTarget.");
				if (renderer != null) {
					renderer.removeTarget(target);
				}
			}
		});
	}

	/**
	 * newApi selects which RenderTargets registration method the target goes through; ignored if
	 * rendering is not set up.
	 */
	public void addRenderTarget(final VideoRenderer.Callbacks target, final boolean newApi) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ALog.i("BasePushClient", "addExtraRenderTarget.");
				if (renderer != null) {
					if (newApi) {
						renderer.addTargetNewApi(target);
					} else {
						renderer.addTarget(target);
					}
				}
			}
		});
	}

	/**
	 * The flag is stored even without a track, so a track created later by createMediaStream
	 * starts in this state.
	 */
	public void setAudioEnabled(final boolean enabled) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				audioEnabled = enabled;
				if (audioTrack != null) {
					audioTrack.setEnabled(audioEnabled);

					EventReporter.getInstance().track(EventCategory.PUSH)
							.event("setAudioEnabled")
							.param("enableAudio", audioEnabled + "")
							.end()
							.send();
				}
			}
		});
	}

	/**
	 * Starts the camera once at the configured size and rate, then applies the image format and
	 * encoder settings from WSExtraSettings, with NV21 as the default format.
	 */
	public void startVideoCapture() {
		executor.execute(new Runnable() {
			@Override
			public void run() {

				ALog.i("BasePushClient", "start video source." + String.valueOf(capturer) + "--" + capturing);
				try {
					// The capturing flag keeps a second call from restarting the camera.
					if (capturer != null && !capturing) {
						capturer.startCapture(config.captureWidth, config.captureHeight, config.captureFps);
						capturing = true;
					}
					// ----------- extra settings for camera image format ---------
					int imageFormat = WSExtraSettings.CaptureImageFormatSettings.updateCaptureImageFormat(ImageFormat.NV21);
					// ----------- extra settings for camera image format ---------

					// ----------- extra settings for encoder ---------
					WSExtraSettings.MediaCodecEncodeSettings.updateEncodeResolutionWhiteList();
					// ----------- extra settings for encoder ---------

					// ----------- extra settings for camera image format ---------
					videoSource.adaptInputImageFormat(imageFormat);
					// ----------- extra settings for camera image format ---------

					applyCaptureFormat(config.captureWidth, config.captureHeight, config.captureFps);

				} catch (Exception e) {
					// Any exception here, including a null video source when video is off, is
					// logged and dropped.
					ALog.e("BasePushClient", e.getMessage());
				}
			}
		});

	}

	/**
	 * Logged only when a push URI is set; used by switchCamera and by the drawer's function
	 * events.
	 */
	public void reportFunctionCall(String funcName, String para) {
		if (this.pushUri != null) {
			eventReporter = new EventLogWrapper("func_proc", config);
			eventReporter.setStreamPath(this.pushUri);
			eventReporter.setFuncName(funcName);
			eventReporter.setFuncPara(para);
			eventReporter.logEvent();
		}
	}

	/**
	 * Stored for tracks created later, as with setAudioEnabled.
	 */
	public void setVideoEnabled(final boolean enabled) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				videoEnabled = enabled;
				if (videoTrack != null) {
					videoTrack.setEnabled(videoEnabled);

					EventReporter.getInstance().track(EventCategory.PUSH)
							.event("setVideoEnabled")
							.param("renderVideo", "" + videoEnabled)
							.end()
							.send();
				}
			}
		});
	}

	/**
	 * True only for the current URI while a push is started; the argument must not be null.
	 */
	public boolean isPushingTo(String pushUri) {
		return pushUri.equals(this.pushUri) && started;
	}

	/**
	 * An interrupted stop is ignored and the capturer is still marked as not capturing.
	 */
	public void stopVideoCapture() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ALog.i("BasePushClient", "Stop video source." + String.valueOf(capturer) + "--" + capturing);
				if (capturer != null && capturing) {
					try {
						capturer.stopCapture();
					} catch (InterruptedException e) {

					}
					capturing = false;
				}
			}
		});
	}

	/**
	 * Same as reportFunctionCall but logged as an error event with the detail as error info.
	 */
	public void reportFunctionError(String funcName, String para) {
		if (this.pushUri != null) {
			eventReporter = new EventLogWrapper("fun_err", config);
			eventReporter.setStreamPath(this.pushUri);
			eventReporter.setFuncName(funcName);
			eventReporter.setErrorInfo(para);
			eventReporter.logEvent();
		}
	}

	/**
	 * turn on/off push by tcp
	 *
	 * @param val true: enable useTcp firstly
	 */
	public void setUseTcp(boolean val) {
		// Applies to the live connector at once and to the next startPushSession; turning it off
		// returns to AUTO, not UDP.
		useTcp = val;
		if (null != this.connector) {
			this.connector.setIceStrategy(useTcp ? TransportType.TCP : TransportType.AUTO);
		}
	}

	/**
	 * 开始录制推流混音的音频数据
	 * 参看 PeerConnectionFactory 的 addAudioDataSink
	 */
	public void startAudioCapture() {
		// Hooks a data sink onto the factory that hands the pushed audio to the listener, then
		// starts the default audio recorder; it does nothing if that recorder is already
		// recording.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				WebRtcAudioRecord audioRecord = WebRtcAudioRecord.getDefault();
				if (audioRecord != null && audioRecord.isRecording()) {
					ALog.i("BasePushClient", "startAudioCapture repeatedly");
					return;
				}
				if (factory != null) {
					factory.addAudioDataSink(new PeerConnectionFactory.AudioDataSinkInterface() {
						@Override
						public void onData(ByteBuffer buffer, int sampleRate, int channels, int frames) {
							// Samples are 16-bit, so the byte length is frames × channels × 2: 480
							// frames of stereo give 1920 bytes.
							int length = frames * channels * 2;
							if (audioBuffer == null || audioBuffer.length != length) {
								audioBuffer = new byte[length];
							}

							// The buffer is rewound before copying; the same array is passed on
							// every call, so a listener that keeps data must copy it.
							buffer.rewind();
							buffer.get(audioBuffer, 0, length);
							if (listener != null) {
								// The timestamp passed is monotonic nanoTime converted to
								// milliseconds, not wall-clock time.
								listener.onAudioFrameCaptured(audioBuffer, channels, sampleRate, frames, 2, System.nanoTime() / 1000 / 1000);
							}
						}
					});
				}
				ALog.i("BasePushClient", "start audio record " + audioRecord);
				if (audioRecord != null) {
					audioRecord.startRecording();
				}
			}
		});
	}

	/**
	 * Called by the drawer while it processes frames; forwarded to the function event log.
	 */
	@Override
	public void onFunctionCall(String funcName, String funcPara) {

		reportFunctionCall(funcName, funcPara);

	}

	/**
	 * 停止音频录制功能
	 * <p>
	 * 不影响推流。只是停止录制功能
	 */
	public void stopAudioCapture() {
		// Stops recording, detaches the data sink and drops the reuse buffer; it does nothing if
		// the recorder exists and is already idle.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				WebRtcAudioRecord audioRecord = WebRtcAudioRecord.getDefault();
				ALog.i("BasePushClient", "stop audio record " + audioRecord);
				// With no default recorder, the sink is still removed and the buffer cleared.
				if (audioRecord != null && !audioRecord.isRecording()) {
					ALog.i("BasePushClient", "stopAudioCapture repeatedly");
					return;
				}
				if (audioRecord != null) {
					audioRecord.stopRecording();
				}
				if (factory != null) {
					factory.removeAudioDataSink();
				}
				audioBuffer = null;
			}
		});
	}

	@Override
	public void onFunctionError(String funcName, String para) {
		reportFunctionError(funcName, para);
	}

	/**
	 * Stopping keeps the media stream and render targets, so a later start can reuse them.
	 */
	public void stopPushAsync() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				stopPush();
			}
		});
	}

	/**
	 * Frees media and rendering only; a running push is not stopped here, so stopPushAsync is
	 * expected first.
	 */
	public void release() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ALog.d("BasePushClient", "release.");
				releaseMediaStream();
				releaseLocalRender();
			}
		});
	}

	/**
	 * Queued so the switch never overlaps other capturer work on the executor.
	 */
	public void switchCameraAsync() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				switchCamera();
			}
		});
	}

	public void switchFlashAsync() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				switchFlashMode();
			}
		});
	}

	public void switchFocusAsync() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				switchFocusMode();
			}
		});
	}

	/**
	 * Camera events are mostly logged; texture frames are passed through the drawer, whose
	 * returned texture id is what the capturer uses.
	 */
	protected CameraVideoCapturer.CameraEventsHandler createCameraEventsHandler() {
		ALog.i("BasePushClient", "createCameraEventsHandler...");

		return new CameraVideoCapturer.CameraEventsHandler() {

			@Override
			public void onCameraOpening(String cameraName) {
				ALog.d("BasePushClient", "onCameraOpening," + cameraName);
			}

			@Override
			public void onCameraDisconnected() {
				ALog.d("BasePushClient", "onCameraDisconnected,");
			}

			@Override
			public void onCameraClosed() {
				ALog.d("BasePushClient", "onCameraClosed.");
			}

			@Override
			public void onCameraError(String errorDescription) {
				ALog.d("BasePushClient", "onCameraError," + errorDescription);
				logStream("打开相机失败，请检查权限.");
			}

			@Override
			public void onCameraFreezed(String errorDescription) {
				ALog.d("BasePushClient", "onCameraFreezed," + errorDescription);
			}

			@Override
			public void onFirstFrameAvailable() {
				ALog.d("BasePushClient", "onFirstFrameAvailable");
				logStream("打开相机成功.");
			}

			@Override
			public void onByteBufferFrameCaptured(byte[] data, int width, int height,
												  int rotation, long timestamp) {
			}

			@Override
			public int onTextureFrameCaptured(int width, int height, int targetWidth, int targetHeight,
											  int oesTextureId, float[] transformMatrix, int rotation,
											  long timestampNs, int sequenceNumber) {
				// The listener gets the first frame's size and rotation once per client.
				if (!firstFrameReported) {
					if (listener != null) {
						listener.onFirstVideoFrameObserved(streamId, pushUri, rotation, width, height);
					}
					firstFrameReported = true;
				}
				int textureId = oesTextureId;
				if (drawer != null) {
					try {
						// The sink is set again on every frame before drawing, so the drawer's
						// function events reach this client.
						drawer.setFunctionEventSink(PushClient2.this);
						// If drawing throws, the original camera texture id is returned so frames
						// keep flowing unprocessed.
						textureId = drawer.drawFrame(oesTextureId, transformMatrix, width, height, targetWidth, targetHeight, rotation);
					} catch (Exception e) {
						ALog.e("BasePushClient", "drawFBO error : " + (e.getMessage() != null ? e.getMessage() : ""), e);
					}
				}
				return textureId;
			}
		};
	}


}
