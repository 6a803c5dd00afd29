/*
 * Drives a server-side stream-mixing session over HTTPS. Public calls (start, join, quit,
 * setMixConfig, stop) build a JSON body on the caller's thread and queue it to a private
 * HandlerThread, where handleMessage runs the blocking HTTP send. While running, a status
 * heartbeat is queued every 30 s. Status or query replies whose peer count differs from MixPeers,
 * or a 404, lead to a fresh create; other failures retry up to three times. setHosts must supply a
 * non-null array before the first queued request runs, because buildRequestUrl reads its length.
 * release ends the thread, after which resets are ignored and new requests return early.
 */
package com.alberio.wsrtcsdk.mix;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.dispatch.DispatchManager;
import com.alberio.wsrtcsdk.sdk.common.WSMixConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.network.AbstractWorker;
import com.alberio.wsrtcsdk.utils.network.HttpHeaderBuilder;
import com.alberio.wsrtcsdk.utils.network.HttpResponse;
import com.alberio.wsrtcsdk.utils.network.HttpSender;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MixControl implements Handler.Callback {

    /**
     * Message.what codes for the two kinds of work: a queued HTTP request and the periodic
     * heartbeat.
     */
    private final int msgRequest = 0;
    private final int msgHeartbeat = 1;
    private String room;
    /**
     * Cached endpoint, built on the first send and rebuilt on every reset, which can move it to
     * the next host.
     */
    private String requestUrl;

    private WSMixConfig mixConfig;
    /**
     * Round-robin cursor into hosts; it advances only when no rtc_push_ip override is configured.
     */
    private int hostIndex;
    private String[] hosts;
    private MixControlListener listener;
    private MixPeers peers;

    private HandlerThread thread;
    /**
     * Volatile because release nulls it on the caller's thread while the handler thread may still
     * read it.
     */
    private volatile Handler handler;
    /**
     * Gates the heartbeat; once false, a heartbeat already dequeued does not reschedule itself.
     */
    private boolean running = false;
    /**
     * Counts consecutive failures of actions other than status and query; it is only touched on
     * the handler thread.
     */
    private int retryCount;

    /**
     * Throws on an empty rtmpUrl and starts the worker thread at once, so each instance owns a
     * live thread until release. A null mixConfig is accepted, but every request body is then
     * empty.
     */
    public MixControl(MixPeers peers, WSMixConfig mixConfig, String userId, String streamName, String rtmpUrl) {

        if (TextUtils.isEmpty(rtmpUrl)) {
            throw new IllegalArgumentException("rtmpUrl is empty");
        }

        this.peers = peers;
        this.mixConfig = mixConfig;
        this.room = userId + "_" + streamName;//房间号为userId_streamName
        this.rtmpUrl = rtmpUrl;

        this.thread = new HandlerThread("MixControl_thread");
        this.thread.start();

        this.handler = new Handler(thread.getLooper(), this);
        if (this.mixConfig != null) {
            ALog.i("BaseMix", "BaseMix constructor: mMixConfig : " + this.mixConfig);
        }
    }

    /**
     * Compares the server's "peers" array with peers.peerCount(), which includes the local stream.
     * Example: two remote peers give a local count of 3; a reply with 2 entries logs status 504
     * and, when no explicit peerList is configured, sends a new create. With an explicit peerList,
     * a mismatch is only logged. A missing array or an unparsable reply changes nothing.
     */
    private void checkPeers(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            JSONArray arrayOfPeers = obj.optJSONArray("peers");
            if (arrayOfPeers != null && arrayOfPeers.length() != peers.peerCount()) {
                Bundle values = new Bundle();
                values.putInt("MIX_STATUS", 504);
                values.putString("MIX_PEERS", response);
                notifyLog("本地peers(" + peers.peerCount() + ") 与返回的peers(" + arrayOfPeers.length() + ")数量不一致。", values);

                if (this.mixConfig.peerList == null || this.mixConfig.peerList.size() == 0) {
                    resetMixControl("create");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same check as checkPeers, but it reads the "streams" array, which is what query replies
     * carry.
     */
    private void checkStreams(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            JSONArray arrayOfStreams = obj.optJSONArray("streams");
            if (arrayOfStreams != null && arrayOfStreams.length() != peers.peerCount()) {
                Bundle values = new Bundle();
                values.putInt("MIX_STATUS", 504);
                values.putString("MIX_PEERS", response);
                notifyLog("本地peers(" + peers.peerCount() + ") 与返回的peers(" + arrayOfStreams.length() + ")数量不一致。", values);

                if (this.mixConfig.peerList == null || this.mixConfig.peerList.size() == 0) {
                    resetMixControl("create");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Listeners are called on whichever thread logs; for response handling that is the handler
     * thread.
     */
    private void notifyLog(String msg, Bundle values) {
        msg = "[Mix] " + msg;
        ALog.i("BaseMix", msg);
        if (listener != null) {
            listener.onMixControlEventLog(msg, values);
        }
    }

    /**
     * The body is built right away on the caller's thread, so it captures the peers and config as
     * they are at call time, not when the request is sent.
     */
    private void requestMixControl(String action, MixPeers.PeerInfo peerInfo) {

        String reqMsg = buildRequestBody(action, peerInfo);
        ALog.i("BaseMix", "requestMixControl: " + reqMsg);
        // release may clear the field from another thread while this runs on the handler thread.
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }

        // create and destroy supersede any requests still queued, so those are dropped. A request
        // already in flight and the heartbeat, which has a different what, are not affected.
        if ("create".equals(action) || "destroy".equals(action)) {
            handler.removeMessages(msgRequest);
        }
        Message message = handler.obtainMessage();
        message.what = msgRequest;
        Bundle data = new Bundle(2);
        data.putString("message", reqMsg);
        data.putString("action", action);
        message.setData(data);
        handler.sendMessage(message);//发送请求到开启的线程中执行
    }

    /**
     * Runs only on the handler thread and blocks it for the whole HTTP exchange, so queued
     * requests go out one at a time in order.
     */
    private void sendRequest(final String action, final String message) {

        if (requestUrl == null) {
            requestUrl = buildRequestUrl(hosts);
        }

        ALog.i("BaseMix", "mixControl in Thread ID : " + Thread.currentThread().getId() + "\n create mixControl connection " + requestUrl + ", message " + message);
        HttpHeaderBuilder headerBuilder = new HttpHeaderBuilder()
                .setRtcHeaders(SdkConfig.appId, AuthManager.getInstance().getUserId(), AuthManager.getInstance().getToken());

        HttpSender httpSender = new HttpSender(headerBuilder);
        httpSender.setUrl(requestUrl);
        HttpResponse httpResp = httpSender.sendDefault(new AbstractWorker() {
            @Override
            public String getBody() {
                return message;
            }
        });

        if (httpResp.getStatusCode() == 200) {
            //检查server peers，不一致重新创建会话
            if ("status".equals(action)) {
                checkPeers(httpResp.getBody());
            } else if ("query".equals(action)) {
                checkStreams(httpResp.getBody());
            } else {
                // Only a successful state-changing action clears the retry count; successful
                // heartbeats leave it as it is.
                retryCount = 0;
            }
        } else {
            Bundle values = new Bundle();
            // Status and query failures never count toward retries. A 404 means the room is gone,
            // so a create follows; any other code is only logged.
            if ("query".equals(action) || "status".equals(action)) {
                if (httpResp.getStatusCode() == 404) {//页面不存在
                    values.putInt("MIX_STATUS", 501);
                    notifyLog("房间不存在, code : " + httpResp.getStatusCode() + ",重新创建合流", values);
                    resetMixControl(action);
                } else {
                    ALog.e("BaseMix", "action : " + action + " request error: " + httpResp.getStatusCode());
                }
                return;
            }

            // Post-increment: failures 1 to 3 retry, the fourth gives up, so at most three retries
            // follow the first attempt; giving up clears the count for later actions.
            if (retryCount++ > 2) {
                retryCount = 0;
                values.putInt("MIX_STATUS", 502);
                notifyLog(action + "请求失败, code : " + httpResp.getStatusCode() + ", 超过最大重试次数，结束本次重试", values);
                return;
            }

            values.putInt("MIX_STATUS", 503);
            notifyLog(action + "请求失败, code : " + httpResp.getStatusCode() + ", 重试 : " + retryCount, values);
            // The retry is not a repeat of the failed call: join, quit, modify and create failures
            // all come back as create with the full peer set, and only destroy is resent as
            // destroy.
            resetMixControl(action);
        }
    }

    /**
     * The body depends on the action. create carries the full peers array and mix_config; join and
     * quit carry one peer; modify carries mix_config only; status, query and destroy carry just
     * action and room. Example: join of peer "h/app_u/s" with layoutIndex -1 gives
     * {"action":"join","room":"u_s","peers":[{"name":"h/app_u/s","layout_index":-1}]}.
     */
    private String buildRequestBody(String action, MixPeers.PeerInfo peerInfo) {

        if (mixConfig == null) {
            return "";
        }

        try {
            JSONStringer jsonMsg = new JSONStringer();
            jsonMsg.object();
            jsonMsg.key("action").value(action);
            jsonMsg.key("room").value(room);

            if ("create".equals(action)) {
                jsonMsg.key("peers");
                jsonMsg.value(peers.buildPeersJson());
            }

            if ("join".equals(action) || "quit".equals(action)) {
                if (peerInfo != null) {
                    jsonMsg.key("peers");
                    jsonMsg.array();

                    jsonMsg.object();
                    jsonMsg.key("name").value(peerInfo.name);
                    jsonMsg.key("layout_index").value(peerInfo.layoutIndex);
                    if (peerInfo.area != null) {
                        jsonMsg.key("area").value(peerInfo.area);
                    }
                    jsonMsg.endObject();

                    jsonMsg.endArray();
                } else {
                    ALog.e("BaseMix", "Mix action : " + action + ", error, peer is null.");
                }
            }

            if ("create".equals(action) || "modify".equals(action)) {
                jsonMsg.key("mix_config");
                jsonMsg.value(peers.buildMixConfigJson());
            }

            jsonMsg.endObject();
            return jsonMsg.toString();
        } catch (JSONException jsonError) {
            ALog.e("BaseMix", "JSONException ", jsonError);
        }

        return "";
    }

    private String buildRequestUrl(String[] hosts) {

        // Wraps the cursor once it passes the end. With two hosts, successive builds use index 0,
        // then 1, then 0 again.
        if (hostIndex >= hosts.length) {
            hostIndex = 0;
        }

        String host = ConfigLoader.getInstance().getProperty("rtc_push_ip");
        String port = ConfigLoader.getInstance().getProperty("rtc_push_port");

        // A configured rtc_push_ip wins over the host list, and then hostIndex does not advance.
        if (host == null) {
            host = hosts[hostIndex++];
        }
        if (port == null) {
            port = "10443";
        }

        // The area is always looked up from the first entry of the hosts field, whichever host was
        // chosen above, and is appended only when the lookup returns one.
        String area = null;
        if( this.hosts != null && this.hosts.length > 0 ){
            area = DispatchManager.getInstance().requestArea(this.hosts[0], true);
        }
        if( area != null ){
            return "https://" + host + ":" + port + "/mix_control?v=2" + "&wsHost=" + SdkConfig.host + "&area=" + area;
        }else{
            return "https://" + host + ":" + port + "/mix_control?v=2" + "&wsHost=" + SdkConfig.host;
        }

    }

    /**
     * Does nothing after release. Otherwise it picks a new URL, which may be the next host, and
     * maps every action except destroy to create.
     */
    private void resetMixControl(String action) {

        if (thread == null || handler == null) {
            return;
        }
        requestUrl = buildRequestUrl(hosts);
        String act = "create";
        if ("destroy".equals(action)) {
            act = "destroy";
        }
        requestMixControl(act, null);
    }

    private String rtmpUrl;

    /**
     * Queues create before setting running, then arms the first heartbeat 30 s later; later
     * heartbeats re-arm themselves in handleMessage.
     */
    public void start() {
        requestMixControl("create", null);
        running = true;
        handler.sendEmptyMessageDelayed(msgHeartbeat, 30000L);
    }

    public void setListener(MixControlListener listener) {
        this.listener = listener;
    }

    public void join(MixPeers.PeerInfo peerInfo) {
        if (peerInfo == null) {
            return;
        }
        requestMixControl("join", peerInfo);
    }

    /**
     * Replaces the config and re-creates the whole session. Because create clears queued requests,
     * any pending join or quit is dropped.
     */
    public void setMixConfig(WSMixConfig mixConfig) {
        ALog.i("BaseMix", "setMixConfig: " + mixConfig);
        this.mixConfig = mixConfig;
        requestMixControl("create", null);
    }

    /**
     * quit is posted to the handler, so messages queued before it still run, while delayed
     * heartbeats behind it are discarded. With blockUtilDone, the caller waits at most 5 s; the
     * warning is logged only if that wait is interrupted. The fields are nulled either way, and a
     * second call does nothing.
     */
    public void release(boolean blockUtilDone) {
        ALog.i("BaseMix", "release...");
        if (this.thread != null) {
            final HandlerThread handlerThread = this.thread;
            final CountDownLatch latch = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handlerThread.quit();
                    latch.countDown();
                }
            });
            if (blockUtilDone) {
                try {
                    latch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ALog.w("BaseMix", "release failed, wait thread quit timeout : 5s");
                }
            }
            this.thread = null;
            this.handler = null;
        }
    }

    public void setHosts(String[] hosts) {
        this.hosts = hosts;
    }

    /**
     * Queues destroy, which drops pending requests, and cancels any heartbeat not yet delivered.
     */
    public void stop() {
        requestMixControl("destroy", null);
        handler.removeMessages(msgHeartbeat);
        running = false;
    }

    public void quit(MixPeers.PeerInfo peerInfo) {
        if (peerInfo == null) {
            return;
        }
        requestMixControl("quit", peerInfo);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case msgHeartbeat:
                if (running) {
                    requestMixControl("status", null);
                    // Re-arms through the message's own handler, so the loop continues only while
                    // running stays true.
                    msg.getTarget().sendEmptyMessageDelayed(msgHeartbeat, 30000L);
                }
                break;
            case msgRequest:

                Bundle bundle = msg.getData();
                String action = bundle.getString("action");
                String message = bundle.getString("message");

                sendRequest(action, message);

                break;
        }
        return false;
    }
}
