/*
 * Pulls one remote stream over WebRTC as a receive-only peer and renders its video into the
 * configured view. start builds one signalling URL per host and hands them to an IceConnector;
 * then, on the executor, startPullStream creates a peer connection and fetches the server's SDP
 * offer over HTTP. The offer is set as the remote description, an answer is created and set
 * locally, and the incoming video track is attached to the renderers. The pulling flag, the
 * current HttpSender and the two timers are shared by executor tasks, HTTP callbacks and timer
 * threads, and decide whether late callbacks still act. init must run before a session, since it
 * builds the renderers, constraints and local stream the connection uses; stop ends a session and
 * release frees the renderers and stream.
 */
package com.alberio.wsrtcsdk.client;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.client.IceConnector.TransportType;
import com.alberio.wsrtcsdk.client.StreamStates.ConnectionState;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.eventlog.EventLogWrapper;
import com.alberio.wsrtcsdk.utils.network.HttpHeaderBuilder;
import com.alberio.wsrtcsdk.utils.network.HttpResponse;
import com.alberio.wsrtcsdk.utils.network.HttpSender;
import com.alberio.wsrtcsdk.utils.report.EventReporter;
import com.alberio.wsrtcsdk.utils.report.EventReporter.EventCategory;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;
import org.webrtc.WSExtraSettings;

/**
 * Responsibilities:
 *   1. 订阅对端Stream
 *   2. 渲染远端视频
 */
public class PullClient extends BasePullClient {

    private static final String TAG = "BasePullClient";

    private final Context context;
    private final ScheduledExecutorService executor;
    private final EglBase eglBase;

    private ClientConfig pullConfig;
    private VideoViewRenderer remoteRenderer;
    /**
     * Rebuilt on each enable of the stats timer with the current userId and streamUri; it turns
     * raw reports into the Bundle passed to the listener.
     */
    private StatsHelper statsReporter;

    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    /**
     * Built by createMediaConstraints during init; createPeerConnection and createAnswer read
     * these, so init must have run first.
     */
    private MediaConstraints pcConstraints;
    private MediaConstraints sdpConstraints;
    private MediaConstraints audioConstraints;
    private SessionDescription localDescription; // either answer or offer SDP
    /**
     * One instance of each observer serves every peer connection this client creates, so their
     * callbacks recheck peerConnection before acting.
     */
    private final PullPeerObserver peerObserver = new PullPeerObserver();
    private final PullSdpObserver sdpObserver = new PullSdpObserver();

    /**
     * Created by init through the factory and added to each new peer connection; only release
     * disposes of it.
     */
    private MediaStream localStream;
    /**
     * Filled by initRemoteRender with a single RenderTarget; onAddStream attaches the remote video
     * track to each entry.
     */
    private List<VideoRenderer.Callbacks> renderers;
    private VideoTrack remoteVideoTrack;
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    private boolean closed;
    /**
     * Volatile because it is written on the executor and read from HTTP callbacks and timer
     * threads; false makes pending retries, remote SDP tasks and reconnects do nothing.
     */
    private volatile boolean pulling = false;
    private StreamListener listener;
    private String userId;
    private String streamUri;
    private String pullUrl;
    private String area;
    private Timer statsTimer;
    private Timer reconnectTimer;
    /**
     * The request of the current session; callbacks compare it with their own request and ignore
     * themselves once a newer one has replaced it.
     */
    private volatile HttpSender httpRequest;
    /**
     * Built anew by each start; it hands out the signalling URLs and tells whether the connection
     * is in TCP mode.
     */
    private IceConnector iceTransport;
    private EventLogWrapper eventReporter;
    /**
     * Counts SDP request failures in one session; startPullStream resets it to 0 and onFailure
     * increments it.
     */
    private int retryCount = 0;
    private Object sdpWaitLock = new Object(); //sdp等待锁
    /**
     * Set after a failed SDP request so the next success is logged as a conn_succ event, then
     * cleared by that success.
     */
    private boolean needSdpRetry = false;
    private boolean tcpForced = false;  // 强制tcp的标志位
    private int sdpWaitMs = 100;    //sdp等待时间

    /**
     * Rejects null arguments and a config without a view, and wraps that view in the remote
     * renderer. The factory is fetched on the executor, so peerConnectionFactory is only set for
     * work that runs after that task.
     */
    public PullClient(Context context, EglBase eglBase,
                      FactoryProvider factoryProvider,
                      ScheduledExecutorService executor,
                      ClientConfig config) {
        if (context == null || eglBase == null || factoryProvider==null || executor == null || config == null || config.localView == null) {
            throw new IllegalArgumentException("These Parameters can't be null.");
        }
        this.context = context;
        this.executor = executor;
        this.eglBase = eglBase;
        this.pullConfig = config;
        this.remoteRenderer = new VideoViewRenderer(config.localView);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                peerConnectionFactory = factoryProvider.getFactory();
            }
        });
    }

    /**
     * Logs a conn_succ event with the HTTP status code as the error type; requestSdp calls it only
     * when a request succeeds after at least one failure. Nothing is logged before start has set
     * streamUri.
     */
    private void reportConnectSuccess(int errorType) {
        if (streamUri != null) {
            eventReporter = new EventLogWrapper("conn_succ", pullConfig);
            eventReporter.setStreamPath(streamUri);
            eventReporter.setConnInfo("PULL");
            eventReporter.setErrorType(errorType);
            eventReporter.logEvent();
        }
    }

    // 向上层回调stats的统计数据
    private void notifyStreamStatus(Bundle stats) {
        if (stats == null) {
            return;
        }
        if (listener != null) {
            listener.onStreamStatusLog(stats);
        }
    }

    /**
     * Logs a conn_err event; requestSdp calls it on the first failure of a session with the
     * response message and status code.
     */
    private void reportConnectError(String errorInfo, int errorType) {
        if (streamUri != null) {
            eventReporter = new EventLogWrapper("conn_err", pullConfig);
            eventReporter.setStreamPath(streamUri);
            eventReporter.setConnInfo("PULL");
            eventReporter.setErrorType(errorType);
            eventReporter.setErrorInfo(errorInfo);
            eventReporter.logEvent();
        }
    }

    /**
     * Runs on the executor and drops the offer if the connection is gone or the session was
     * stopped after the request was sent. The codec preferences and the opus bitrate change
     * rewrite the SDP text first; the observer's onSetSuccess then creates the answer.
     */
    private void setRemoteSdp(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || closed) {
                    return;
                }
                if (!pulling) {
                    return;
                }
                String sdpDescription = sdp.description;
                if (preferIsac) {
                    sdpDescription = preferCodec(sdpDescription, "ISAC", true);
                }
                if (pullConfig.preferAudioCodec) {
                    sdpDescription = preferCodec(sdpDescription, preferredCodec, false);
                }
                // Applied to every offer, whatever the codec preference settings above.
                sdpDescription = setCodecBitrate("opus", false, sdpDescription, 128, 0);
                ALog.i(TAG, "set remote sdp:\n" + sdpDescription);
                SessionDescription sdpRemote = new SessionDescription(sdp.type, sdpDescription);
                peerConnection.setRemoteDescription(sdpObserver, sdpRemote);
            }
        });
    }

    /**
     * Enabling twice does nothing while the timer exists. Disabling cancels the timer and posts
     * one final buildBundle call with an empty report array and the last-request flag; its result
     * is not passed to the listener.
     */
    private void setStatsTimer(boolean enabled, int delayMs) {
        if (enabled) {
            if (statsTimer != null) {
                return;
            }
            statsTimer = new Timer();
            statsReporter = new StatsHelper(false, userId, pullConfig);
            statsReporter.setUrl(streamUri);
            try {
                // Each tick hops onto the executor so getStats runs where the peer connection is
                // used; delay 0 takes the first sample at once, and with 1000 from startPullStream
                // one follows every second.
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                collectStats(false);
                            }
                        });
                    }
                }, 0, delayMs);

            } catch (Exception e) {
                Log.e(TAG, "Can not schedule statistics timer", e);
            }
        } else {
            if (statsTimer != null) {
                statsTimer.cancel();
                statsTimer = null;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    statsReporter.buildBundle(new StatsReport[]{}, true);
                }
            });
        }
    }

    /**
     * One-shot timer that restarts the session after delay ms unless cancelled. Only one can be
     * pending, so a repeated CHECKING state does not push the deadline back. ICE CONNECTED, ICE
     * FAILED and stopPullStream cancel it.
     */
    private void setReconnectTimer(boolean enabled, long delay) {
        if (enabled) {
            if (reconnectTimer != null) return;
            reconnectTimer = new Timer();
            try {
                reconnectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        reconnect();
                    }
                }, delay);
            } catch (Exception e) {
                Log.e(TAG, "Can not schedule statistics timer", e);
            }
        } else {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
        }
    }

    /**
     * Called from the timer thread and moved onto the executor so stop and start run there like
     * the other session steps. The pulling check skips a reconnect that fires after stop;
     * startPullStream then asks the IceConnector for the next URL.
     */
    private void reconnect() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(!pulling) {
                    return;
                }
                logStreamEvent("和媒体服务器连接超时，开始重连");
                stopPullStream();
                startPullStream();
            }
        });
    }

    /**
     * Synchronized because it runs both on the executor and from the HTTP failure callback; it
     * stores and returns the URL the IceConnector hands out, passing needReload through.
     */
    private synchronized String getPullUrl(boolean needReload) {
        pullUrl = iceTransport.nextMediaUrl(needReload);
        return pullUrl;
    }

    /**
     * The sdp field of the JSON body holds the offer with ";;" where line breaks belong, so "a;;b"
     * becomes "a", CRLF, "b". A body that is not JSON leaves the SDP empty, and that empty offer
     * is still passed on.
     */
    private void handleSdpResponse(String body) {
        String pullSdp = "";
        try {
            JSONObject obj = new JSONObject(body);
            pullSdp = obj.optString("sdp"); //for pull
            pullSdp = pullSdp.replaceAll(";;", "\r\n");
            // In TCP mode the UDP candidates are stripped from the offer before it is applied.
            if (iceTransport.isTcpConn()) {
                pullSdp = removeUdpCandidates(pullSdp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The server's SDP is always applied as an offer, so this client only answers.
        setRemoteSdp(new SessionDescription(SessionDescription.Type.OFFER, pullSdp));
    }

    /**
     * Prefixes the message with the stream tag and userId, writes it to the log and forwards it to
     * the listener.
     */
    private void logStreamEvent(String message) {
        String logMessage = "[Stream]" + "[" + "Pull" + "] " + userId + " " +message;
        ALog.i(TAG, logMessage);
        if (this.listener != null) {
            this.listener.onStreamEventLog(logMessage);
        }
    }

    /**
     * Runs on the executor and skips a released connection; the stats callback hands the built
     * bundle to the listener.
     */
    private void collectStats(final boolean isLastRequest) {
        if (peerConnection == null || closed) {
            return;
        }
        boolean success = peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                notifyStreamStatus(statsReporter.buildBundle(reports, isLastRequest));
            }
        }, null);
        if (!success) {
            Log.e(TAG, "getStats() returns false!");
        }
    }

    /**
     * Moves the session start onto the executor, where the other session steps run.
     */
    private void scheduleStartPull() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                startPullStream();
            }
        });
    }

    /**
     * Takes a URL and resets the retry count even when already pulling, but only a stopped client
     * builds a new session: events, stats every 1000 ms, a peer connection and the first SDP
     * request. If creating the connection throws, the exception is logged and rethrown before
     * pulling is set, so the client stays stopped.
     */
    private void startPullStream() {
        pullUrl = getPullUrl(false);
        retryCount = 0;
        ALog.i(TAG, "startPullStream..." + pullUrl + ", " + pulling);
        if (!pulling) {
            try {
                EventReporter.getInstance().newEvent(EventCategory.PULL)
                        .action("startPullStream")
                        .put("userId", userId)
                        .put("streamUri", streamUri)
                        .put("area", area)
                        .put("pullUrl", pullUrl)
                        .put("connectType", iceTransport.getConnType().toString())
                        .build().report();
                reportPullStart();
                logStreamEvent("connect type : " + iceTransport.getConnType());
                setStatsTimer(true, 1000);
                createPeerConnection();
            } catch (Exception e) {
                ALog.e(TAG, "Failed to create peer connection: " + e.getMessage());
                throw e;
            }
            requestSdp();
            pulling = true;
        }
    }

    /**
     * Does nothing when not pulling, so a second stop, or the stop inside reconnect after a user
     * stop, has no effect.
     */
    private void stopPullStream(){
        if (!pulling) { //如果已经是停止状态
            return;
        }
        ALog.i(TAG, "stopPullStream.");
        // Cleared first so callbacks arriving during teardown see the stopped state and give up.
        pulling = false;
        reportPullStop();
        EventReporter.getInstance().newEvent(EventCategory.PULL)
                .action("stopPullStream")
                .put("userId", userId)
                .put("pullUrl", pullUrl)
                .build().report();
        setReconnectTimer(false, 0);
        setStatsTimer(false, 1000);
        // The woken failure callback then sees pulling false and ends its retry loop instead of
        // sleeping out the wait.
        synchronized(sdpWaitLock) { //通知唤醒等待请求的线程
            try {
                sdpWaitLock.notify();
            } catch (Exception e)   {
                ALog.e(TAG, e.getMessage());
            }
        }
        // Released last; localDescription is cleared with it, so the next session's answer is
        // accepted.
        releasePeerConnection();
    }

    /**
     * Sends a GET for the offer to the current pullUrl with 5000 ms connect and read timeouts. A
     * failure waits, takes a fresh URL from getPullUrl(true) and calls requestSdp again from
     * within the callback; a success parses the body and sets the offer.
     */
    private void requestSdp() {
        String url = pullUrl;
        ALog.i(TAG, "Attempt " + retryCount + " create pull connection " + url);
        HttpHeaderBuilder header = new HttpHeaderBuilder();
        header.connectTimeout = 5000;
        header.readTimeout = 5000;
        header.method = "GET";
        if (streamUri.startsWith("wsrtcsc://")) {
            header.setTextHeaders();
        } else {
            header.setRtcHeaders(SdkConfig.appId, AuthManager.getInstance().getUserId(), AuthManager.getInstance().getToken());
        }
        // The final local copy lets each callback tell whether it still belongs to the latest
        // request.
        final HttpSender request = httpRequest = new HttpSender(header);
        httpRequest.setUrl(url);
        httpRequest.setListener(new HttpSender.ResponseListener() {
            @Override
            public void onFailure(int code, HttpResponse response) {
                ALog.e(TAG, "onHttpError:\n "+ response.getMessage());
                if (listener != null) {
                    listener.onStreamConnectionChange(userId, streamUri, ConnectionState.GET_SDP_FAILED);
                }
                // retryCount 0 is the first failure and 50 the 51st; between those points each
                // wait comes from updatePullRemoteSDPTimeoutMs applied to the previous value.
                if ( retryCount == 0 ) {
                    sdpWaitMs = 100; //首次失败的话，SDP等待初始化为 100ms
                } else if ( retryCount == 50 ) {
                    sdpWaitMs = 1000; //多次失败的话，SDP回归正常为 1000ms
                }

                synchronized(sdpWaitLock) {
                    //每次失败会以 wait的方式进行，如果要停止会调用notify()进行唤醒
                    //唤醒后不必要进行遗留 wait时间等待
                    try {
                        //每次失败请求需要修改等待时间
                        sdpWaitMs = WSExtraSettings.SDPConnectionTimeoutMsSettings.updatePullRemoteSDPTimeoutMs(sdpWaitMs);
                        sdpWaitLock.wait(sdpWaitMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The test uses the value before the increment: failures one to six log nothing,
                // and the seventh, with retryCount going from 6 to 7, logs attempt 7 - 6 = 1.
                if (retryCount++ > 5) {
                    logStreamEvent("第" + (retryCount-6) + "次获取Remote SDP失败" + ", 尝试重连");
                }
                // After the increment, 1 marks the session's first failure, so conn_err is
                // reported once per session.
                if (retryCount == 1) {
                    reportConnectError(response.getMessage(), response.getStatusCode());
                }
                needSdpRetry = true;
                // A stop, or a stop and a new start, ends this retry loop: the new start runs its own.
                if (pulling == false || httpRequest != request) {
                    return ; // 重连停止的状态
                }
                // The reload moves pullUrl on before the retry, and requestSdp reads that field.
                getPullUrl(true);
                requestSdp();
            }

            @Override
            public void onSuccess(int code, HttpResponse response) {
                // A request replaced by a later start is ignored, so its offer never reaches the
                // new connection.
                if (httpRequest != request) {
                    return; // the offer of a stopped session
                }
                if (needSdpRetry) {
                    reportConnectSuccess(response.getStatusCode());
                }
                needSdpRetry = false;
                ALog.i(TAG, "onHttpComplete:\n "+ response.getBody());
                handleSdpResponse(response.getBody());
            }
        });
        httpRequest.enqueue(null);
    }

    /**
     * Logs a pull_start event stamped with the current time; skipped while streamUri is null.
     */
    private void reportPullStart() {
        if(streamUri != null) {
            eventReporter = new EventLogWrapper("pull_start", pullConfig);
            eventReporter.setStreamPath(streamUri);
            eventReporter.setTimestamp(new Date());
            eventReporter.logEvent();
        }
    }

    /**
     * Logs a pull_stop event for the stream; skipped while streamUri is null.
     */
    private void reportPullStop() {
        if(streamUri != null) {
            eventReporter = new EventLogWrapper("pull_stop", pullConfig);
            eventReporter.setStreamPath(streamUri);
            eventReporter.logEvent();
        }
    }

    /**
     * Initialises the view renderer with the shared EGL context, wraps it in a RenderTarget that
     * reports the first frame's size to the listener, and makes that target the only entry in
     * renderers.
     */
    private void initRemoteRender() {
        ALog.i(TAG, "initRemoteRenderInternal...");
        remoteRenderer.init(eglBase.getEglBaseContext(), null);
        remoteRenderer.setMirror(false);
        RenderTarget target = new RenderTarget();
        target.setRenderer(remoteRenderer);
        target.setFrameListener(new FrameListener(){
            @Override
            public void onFirstFrame(int width, int height) {
                if (listener != null) {
                    listener.onFirstVideoFrameObserved(userId, streamUri, -1, width, height);
                }
            }
        });
        renderers = new ArrayList<>();
        renderers.add(target);
    }

    /**
     * The cast holds because initRemoteRender only adds RenderTarget entries. Both fields are
     * nulled afterwards, so a second call does nothing.
     */
    private void releaseLocalRender() {
        ALog.i(TAG, "releaseLocalRenderInternal...");
        if (renderers != null) {
            for (RenderTarget target : (List<RenderTarget>) (List) renderers) {
                target.release();
            }
            renderers.clear();
            renderers = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }
    }

    /**
     * Requests DTLS-SRTP key agreement for the connection; with disableAudioProcessing the four
     * audio processing switches are turned off; the answer constraints ask to receive both audio
     * and video.
     */
    private void createMediaConstraints() {
        ALog.i(TAG, "createMediaConstraintsInternal...");
        pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        audioConstraints = new MediaConstraints();
        if (pullConfig.disableAudioProcessing) {
            ALog.i(TAG, "Disabling audio processing");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        }
        // Create SDP constraints.
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    /**
     * The stream id is fixed, and no tracks are added to it here.
     */
    private void createMediaStream() {
        ALog.i(TAG, "createMediaStreamInternal...");
        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");
    }

    private void releaseMediaStream() {
        ALog.i(TAG, "releaseMediaStreamInternal...");
        if (localStream != null) {
            localStream.dispose();
            localStream = null;
        }
    }

    /**
     * The ICE server list is empty. TCP candidates are allowed, all media share one transport with
     * RTCP multiplexed, gathering keeps running and ECDSA certificates are used. The factory,
     * pcConstraints and localStream must exist, so init has to have completed.
     */
    private void createPeerConnection() {
        ALog.i(TAG, "createPeerConnectionInternal...");
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        peerConnection = peerConnectionFactory.createPeerConnection(rtcConfig, pcConstraints, peerObserver);
        peerConnection.addStream(localStream);
        ALog.i(TAG, "Peer connection created.");
    }

    /**
     * Removes the local stream before releasing the connection; the stream itself stays for the
     * next session.
     */
    private void releasePeerConnection() {
        ALog.i(TAG, "releasePeerConnectionInternal.");
        if (peerConnection != null) {
            ALog.i(TAG, "releasePeerConnectionInternal.1");
            peerConnection.removeStream(localStream);
            ALog.i(TAG, "releasePeerConnectionInternal.2");
            peerConnection.release();
            ALog.i(TAG, "Closed peer connection.");
            peerConnection = null;
        }
        localDescription = null;
    }

    /**
     * Called once the remote offer is set; the answer comes back in
     * PullSdpObserver.onCreateSuccess.
     */
    private void createAnswer() {
        if (peerConnection == null || closed) {
            return;
        }
        ALog.i(TAG, "PC create ANSWER");
        peerConnection.createAnswer(sdpObserver, sdpConstraints);
    }

    /**
     * Only the ICE connection state and added streams change the client's behaviour; every other
     * event is just logged.
     */
    private class PullPeerObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            ALog.i(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            ALog.i(TAG, "onIceConnectionChange: " + newState);

            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                logStreamEvent("开始拉流," + newState);
                EventReporter.getInstance().newEvent(EventCategory.PULL)
                        .message("开始拉流")
                        .put("userId", userId)
                        .put("pullUrl", pullUrl)
                        .build().report();
                // Connected in time, so the pending reconnect is cancelled.
                setReconnectTimer(false, 0);
                if (listener == null) {
                    return;
                }
                listener.onStreamConnectionChange(userId, streamUri, ConnectionState.CONNECTED);
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                logStreamEvent("和媒体服务器断开连接，开始重连," + newState);
                // This branch also cancels the pending reconnect and schedules none; the listener
                // is told FAILED.
                setReconnectTimer(false, 0);
                if (listener == null) {
                    return;
                }
                listener.onStreamConnectionChange(userId, streamUri, ConnectionState.FAILED);
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                // Only logged and reported; the listener is not told and no timer changes.
                logStreamEvent("停止拉流," + newState);
                EventReporter.getInstance().newEvent(EventCategory.PULL)
                        .message("停止拉流")
                        .put("userId", userId)
                        .put("pullUrl", pullUrl)
                        .build().report();
            } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
                logStreamEvent("停止拉流," + newState);
                EventReporter.getInstance().newEvent(EventCategory.PULL)
                        .message("停止拉流")
                        .put("userId", userId)
                        .put("pullUrl", pullUrl)
                        .build().report();
                if (listener == null) {
                    return;
                }
                listener.onStreamConnectionChange(userId, streamUri, ConnectionState.CLOSED);
            } else if (newState == PeerConnection.IceConnectionState.CHECKING) {
                // Arms the reconnect: if neither CONNECTED nor FAILED arrives within
                // iceConnTimeout ms, e.g. 10000, the timer restarts the session.
                logStreamEvent("正在连接," + newState + " , iceConnTimeout : " + pullConfig.iceConnTimeout);
                setReconnectTimer(true, pullConfig.iceConnTimeout);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            ALog.i(TAG,"IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            ALog.i(TAG,"IceGatheringState: " + newState);
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            ALog.i(TAG,"onIceCandidate: " + candidate);
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            ALog.i(TAG,"onIceCandidatesRemoved: " + candidates);
        }

        /**
         * Handled on the executor; a stream with more than one audio or video track is rejected. A
         * single video track takes the current videoEnabled state and feeds every renderer, which
         * exist only after init.
         */
        @Override
        public void onAddStream(final MediaStream stream) {
            ALog.i(TAG, "0 onAddStream..." + stream);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || closed) {
                        return;
                    }
                    if (stream.audioTracks.size() > 1 || stream.videoTracks.size() > 1) {
                        ALog.e(TAG,"Weird-looking stream: " + stream);
                        return;
                    }
                    if (stream.videoTracks.size() == 1) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        remoteVideoTrack.setEnabled(videoEnabled);
                        for (VideoRenderer.Callbacks r : renderers) {
                            ALog.i(TAG, "1 onAddStream..." + r);
                            remoteVideoTrack.addRenderer(new VideoRenderer(r));
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            ALog.i(TAG,"onRemoveStream: " + stream);
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            ALog.i(TAG,"New Data channel " + dc.label());
        }

        @Override
        public void onRenegotiationNeeded() {
            ALog.i(TAG,"onRenegotiationNeeded: ");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            ALog.i(TAG, "onAddTrack: ");
        }
    }


    // Handles creation and setting of the local SDP and, once the remote SDP is set, creates the answer.
    private class PullSdpObserver implements SdpObserver {
        /**
         * Fires for the answer. localDescription lets only the first SDP created for a connection
         * through; the same codec preferences as on the remote side are applied before it is set
         * locally on the executor.
         */
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            ALog.i(TAG, "onCreateSuccess ...");
            if (localDescription != null) {
                ALog.e(TAG, "Multiple SDP create.");
                return;
            }
            String sdpDescription = origSdp.description;
            if (preferIsac) {
                sdpDescription = preferCodec(sdpDescription, "ISAC", true);
            }
            if (pullConfig.preferAudioCodec) {
                sdpDescription = preferCodec(sdpDescription, preferredCodec, false);
            }
            final SessionDescription localSdp = new SessionDescription(origSdp.type, sdpDescription);
            // Recorded before the set is posted, so a second create is refused even while the set
            // is pending.
            localDescription = localSdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || closed) {
                        return;
                    }
                    ALog.i(TAG, "Set local SDP from " + localSdp.type);
                    ALog.i(TAG, "set local SDP:\n" + localSdp.description);
                    peerConnection.setLocalDescription(sdpObserver, localSdp);
                }
            });
        }

        /**
         * Called after both the remote and the local set. If a local description is present the
         * answer was just applied; otherwise the remote offer was just set and the answer is
         * created.
         */
        @Override
        public void onSetSuccess() {
            ALog.i(TAG, "onSetSuccess ...");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || closed) {
                        return;
                    }
                    if (peerConnection.getLocalDescription() != null) {
                        ALog.i(TAG, "Local SDP set succesfully");
                        logStreamEvent("Local SDP 设置成功.");
                    } else {
                        ALog.i(TAG, "Remote SDP set succesfully");
                        logStreamEvent("Remote SDP 设置成功.");
                        createAnswer();
                    }

                }
            });
        }

        /**
         * Failures are only logged; the session state does not change here.
         */
        @Override
        public void onCreateFailure(final String error) {
            ALog.e(TAG, "createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            ALog.e(TAG, "setSDP error: " + error);
        }
    }

    public String buildSdpUrl(String wsrtcUrl, String host) {
        if(!wsrtcUrl.startsWith("wsrtc://")) {
            throw new IllegalArgumentException("pullUri should start with wsrtc://");
        }
        String stream_sdp_str = wsrtcUrl.contains("area") ? wsrtcUrl.split("\\?")[0] : wsrtcUrl;
        stream_sdp_str = stream_sdp_str.substring(8);
        String[] resource = stream_sdp_str.split("/");
        if(resource.length != 4) {
            throw new IllegalArgumentException("pullUri invalid");
        }
        // Configured rtc_pull_ip and rtc_pull_port override the given host and the default port
        // 10443.
        String pull_ip = ConfigLoader.getInstance().getProperty("rtc_pull_ip");
        if(pull_ip == null) {
            pull_ip = host;
        }
        String pull_port = ConfigLoader.getInstance().getProperty("rtc_pull_port");
        if(pull_port == null) {
            pull_port = "10443";
        }
        String pull_url =  "https://" + pull_ip + ":"+pull_port+"/" + resource[1] +"_" + resource[2] + "/" + resource[3] + "?v=2" + "&type=subscribe" + "&wsHost=" + resource[0];
        if(area != null) {
            pull_url += "&area=" + area;
        }
        return pull_url;
    }

    /**
     * Queues the renderer, constraints and local stream setup; errors are only logged, so a failed
     * init shows up later when a connection or stream uses these fields.
     */
    public void init() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    initRemoteRender();
                    createMediaConstraints();
                    createMediaStream();
                } catch(Exception e) {
                    ALog.e(TAG, e.getMessage());
                }
            }
        });
    }

    public void setListener(StreamListener listener){
        this.listener = listener;
    }

    /**
     * hosts may be null only for non-wsrtc schemes, and then the IceConnector gets no URL list.
     * Transport is AUTO or UDP by autoTransport, or TCP after setTcpEnabled(true). The fields are
     * assigned first because buildSdpUrl reads area.
     */
    public void start(String userId, String streamUri, ArrayList<String> hosts, String area) {
        if (streamUri.startsWith("wsrtc://") && hosts == null) {
            throw new IllegalArgumentException("rtcServerList can't be null.");
        }
        this.userId = userId;
        this.streamUri = streamUri;
        this.area = area;
        TransportType transType = pullConfig.autoTransport ? TransportType.AUTO : TransportType.UDP;
        if (tcpForced) {
            transType = TransportType.TCP;
        }
        ArrayList<String> pullUrls = null;
        if (hosts != null && hosts.size() > 0) {
            pullUrls = new ArrayList<>(hosts.size());
            for (int i = 0; i < hosts.size(); i++) {
                String sdpUrl = buildSdpUrl(this.streamUri, hosts.get(i));
                pullUrls.add(sdpUrl);
            }
        }
        iceTransport = new IceConnector(pullUrls, this.streamUri, transType);
        scheduleStartPull();
    }

    /**
     * The flag also applies to later starts; an existing IceConnector switches at once to TCP, or
     * to AUTO when disabled, even if autoTransport is off.
     */
    public void setTcpEnabled(boolean tcpEnabled) {
        tcpForced = tcpEnabled;
        if (iceTransport != null) {
            iceTransport.setIceStrategy(tcpForced ? TransportType.TCP : TransportType.AUTO);
        }
    }

    /**
     * Frees the local stream and renderers on the executor; it neither stops a running session nor
     * releases its peer connection.
     */
    public void release() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                releaseMediaStream();
                releaseLocalRender();
            }
        });
    }

    /**
     * Queues stopPullStream; the IceConnector and listener remain, so start can begin a new
     * session.
     */
    public void stop() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stopPullStream();
            }
        });
    }
}
