/*
 * Keeps the room signalling WebSocket. It builds the endpoint from configuration and the auth
 * identity, connects, and sends a ping every 15 seconds once the socket is open. It acknowledges
 * each pushed message and forwards only unseen sequence numbers to the listener.
 * updateWebsocketUrl must run before connect, and setRoomUser before the socket opens, because
 * pings and acknowledgements read roomUser. The timer, its task and lastPongTime are shared by the
 * timer thread, socket callbacks and callers.
 */
package com.alberio.wsrtcsdk.room;

import android.text.TextUtils;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.room.command.MsgAnswerRequest;
import com.alberio.wsrtcsdk.room.command.PingRequest;
import com.alberio.wsrtcsdk.room.command.RoomUser;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.network.WebSocketSender;
import com.alberio.wsrtcsdk.utils.network.WebSocketSender.ConnectionListener;
import com.alberio.wsrtcsdk.utils.network.WebSocketSender.RetryListener;
import com.alberio.wsrtcsdk.utils.report.EventReporter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

class RoomWebSocketRequester implements ConnectionListener {
    private static final String LABEL = "RoomWebSocketRequester";
    private WebSocketSender socket;
    private String websocketUrl;

    private Timer heartbeatTimer;
    private TimerTask heartbeatTask;
    private long lastPongTime;
    private RoomUser roomUser;

    private RoomWebSocketListener listener;
    /**
     * Recent sequence numbers for the current connection. It stays null until the socket opens, so
     * onMessage drops everything received before then.
     */
    private ArrayList<Integer> messageQueue;

    interface RoomWebSocketListener {
        void onClose(boolean isRetrying, boolean isRetryOk);
        void onMessage(String command, String message);
        void onConnectionLost();
    }

    RoomWebSocketRequester(RoomWebSocketListener listener) {
        this.listener = listener;
    }

    // Remembers the most recent sequence numbers so that redelivered messages are dropped
    private void addToMessageQueue(int msgSeq) {
        if (messageQueue == null) {
            return;
        }
        messageQueue.add(msgSeq);
        // Bounded at 30 entries: the 31st add makes the size 31 and the oldest entry is removed,
        // so a sequence number older than the last 30 would be delivered again.
        if (messageQueue.size() > 30) {
            messageQueue.remove(0);
        }
        ALog.i(LABEL, "messageQueue.size: " + messageQueue.size());
    }

    private synchronized void stopHeartbeat() {
        if (heartbeatTimer != null || heartbeatTask != null) {
            ALog.i(LABEL, "heartbeat timer stoped");

            cancelHeartbeat();
        }
    }

    private void answerMessage(int msgSeq) {
        MsgAnswerRequest req = new MsgAnswerRequest(roomUser.userId, msgSeq);
        String answerMsg = req.getBody();
        ALog.i(LABEL, "answerMsg: " + answerMsg);
        socket.send(answerMsg);
    }

    private synchronized void startHeartbeat() {
        ALog.i(LABEL, "heartbeat timer started");

        // Cancelling first keeps a restart from leaving two ping loops. Resetting lastPongTime
        // gives the new session a full timeout before its first pong.
        cancelHeartbeat();
        heartbeatTimer = new Timer();
        lastPongTime = System.currentTimeMillis();
        heartbeatTask  = new TimerTask() {
            @Override
            public void run() {
                // A dropped connection stops the pings and hands reconnection to the sender
                // instead of closing.
                if (!socket.isConnected()) {
                    stopHeartbeat();
                    socket.retryConnect();
                    return;
                }
                // With pings every 15 s and the last pong at 0 s, the connection is still open at
                // the 45 s tick and is closed at the 60 s tick, since 60000 exceeds 59000.
                if (System.currentTimeMillis() - lastPongTime > 59000L) {
                    ALog.e(LABEL, "close websocket because lost pong");
                    close();
                    return;
                }

                PingRequest req = new PingRequest(roomUser.roomId, roomUser.userId, roomUser.role);
                String pingMsg = req.getBody();
                ALog.i(LABEL, "pingMsg: " + pingMsg);
                socket.send(pingMsg);
            }
        };
        // A zero delay sends the first ping at once. A cancelled Timer cannot be reused, so
        // startHeartbeat creates a new one each time.
        heartbeatTimer.schedule(heartbeatTask, 0L, 15000L);
    }

    private synchronized void cancelHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    synchronized void close() {
        stopHeartbeat();

        if (socket == null) {
            return;
        }
        // The socket stops before the listener hears onClose(false, false). Nulling the socket
        // makes a second close return early without notifying again.
        socket.stop(0);
        if (listener != null) {
            listener.onClose(false, false);
        }
        socket = null;
    }

    synchronized void closeWithDelay(int delayMs) {
        stopHeartbeat();

        if (socket == null) {
            return;
        }
        // Like close, but it passes the delay to the sender and reports onConnectionLost instead
        // of onClose.
        socket.stop(delayMs);
        if (listener != null) {
            listener.onConnectionLost();
        }
        socket = null;
    }

    void setRoomUser(RoomUser roomUser) {
        this.roomUser = roomUser;
    }

    @Override
    public void onConnectionChanged(boolean isRetrying, boolean isRetryOk) {
        if (listener != null) {
            listener.onClose(isRetrying, isRetryOk);
        }
    }

    @Override
    public void onError(Exception e) {
    }

    void updateWebsocketUrl(String server) {
        String room_websocket_url = ConfigLoader.getInstance().getProperty("room_websocket_url");
        if (room_websocket_url == null) {
            room_websocket_url = "wss://" + server + ":8672";
        }

        websocketUrl = room_websocket_url + "/sls/room/rtcRoom1/" + SdkConfig.appId
                + "/" + SdkConfig.host + "/" + AuthManager.getInstance().getUserId() + "/" + AuthManager.getInstance().getToken() + "/ws";

        EventReporter.getInstance().newEvent(EventReporter.EventCategory.ROOM).put("room_websocket_url", websocketUrl).build().report();
    }

    boolean connect(RetryListener retryListener) {
        // Each connect stops any old heartbeat and builds a new sender. A malformed URL returns
        // false; otherwise the result of start is returned.
        stopHeartbeat();

        try {
            socket = new WebSocketSender(new URI(websocketUrl));
        } catch (URISyntaxException e) {
            ALog.e(LABEL, e.getMessage());
            return false;
        }

        socket.setRetryListener(retryListener);
        socket.setListener(this);
        return socket.start();
    }

    @Override
    public void onOpened() {
        // A fresh list for each opening, so sequence numbers seen on an earlier connection are not
        // treated as duplicates.
        messageQueue = new ArrayList<Integer>();
        startHeartbeat();
    }

    @Override
    public void onMessage(String message) {
        if (TextUtils.isEmpty(message))
            return;

        JSONObject json;
        String command;
        try {
            json = new JSONObject(message);
            command = json.optString("command");

            if ("pong".equals(command)) {
                lastPongTime = System.currentTimeMillis();
                // Pongs only refresh the timeout and are neither acknowledged nor delivered.
                // Status 3303 closes the connection on a separate thread rather than inside this
                // callback.
                if (json.optInt("status") == 3303) {
                    new Thread() {
                        @Override
                        public void run() {
                            close();
                        }
                    }.start();
                    ALog.e(LABEL, "stop for pong status error");
                }
                return;
            }

            // Every message is acknowledged, but only unseen sequence numbers are delivered
            int msgSeq = json.optInt("msgSeq");
            answerMessage(msgSeq);

            if (messageQueue == null || messageQueue.contains(msgSeq)) {
                return;
            }
            addToMessageQueue(msgSeq);
            if (listener != null) {
                listener.onMessage(command, message);
            }
        } catch (Exception e) {
            ALog.e(LABEL, "catch Exception", e);
        }
    }
}
