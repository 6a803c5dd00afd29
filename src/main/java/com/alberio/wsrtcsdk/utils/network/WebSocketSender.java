/*
 * Wraps a Java-WebSocket client with blocking connect and close, a small state machine, and a
 * retry loop driven by a RetryListener. start and retry build a fresh client and connect
 * synchronously. On failure, retryConnect enforces a 90-second window and a 5-second pause between
 * attempts, then asks shouldRetry, whose answer becomes the caller's return value. stop and
 * finishRetry end the session. stateLock serializes client replacement and state changes between
 * these paths.
 */
package com.alberio.wsrtcsdk.utils.network;

import com.alberio.wsrtcsdk.utils.ALog;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketSender {

    private static final String TAG = "WebSocketSender";

    private URI uri = null;
    private WebSocketClient webSocketClient = null;

    private final Object stateLock = new Object();
    /**
     * Null until start is first called.
     */
    private ConnectionState connectionState;
    /**
     * Set by the first retryConnect, along with connectStartTime, which marks the start of the 90
     * s window; the count drives the 5 s pause.
     */
    private boolean retryStarted;
    private int retryCount;
    private long connectStartTime;

    private ConnectionListener listener;
    private RetryListener retryListener;

    private enum ConnectionState {
        CONNECTING, CONNECTED, STOP_PENDING, STOP;
    }

    public interface ConnectionListener {
        void onConnectionChanged(boolean connecting, boolean connected);

        void onOpened();

        void onMessage(String message);

        void onError(Exception error);
    }

    public interface RetryListener {
        /**
         * Receives the time the retry sequence began, and its return value is passed back from
         * start or retry.
         */
        boolean shouldRetry(WebSocketSender sender, long connectStartTime);
    }

    public WebSocketSender(URI uri) {
        this.uri = uri;
    }

    /**
     * Logs only when the state actually changes.
     */
    private void setConnectionState(ConnectionState newState) {
        ConnectionState oldState = connectionState;
        connectionState = newState;
        if (oldState == connectionState) {
            return;
        }
        ALog.i(TAG, "setConnectionState, preState:" + oldState + ", newState:" + connectionState);
    }

    private void createClient(URI uri) {
        // RFC 6455 draft, no extra headers, and a 5000 ms connect timeout.
        webSocketClient = new WebSocketClient(uri, new Draft_6455(), null, 5000) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                ALog.i(TAG, "onWebSocketOpen...");
                // Reports a reconnect only when a retry sequence was running, then clears the
                // retry state.
                if (retryStarted && listener != null) {
                    listener.onConnectionChanged(false, true);
                }
                resetRetry();
                if (listener != null) {
                    listener.onOpened();
                }
            }

            @Override
            public void onMessage(String message) {
                ALog.i(TAG, "onMessage..." + message);
                if (listener != null) {
                    listener.onMessage(message);
                }
            }

            // Only logs; connectionState is not changed here, so isConnected reflects the socket
            // directly.
            @Override
            public void onClose(int code, String reason, boolean remote) {
                ALog.i(TAG, "Connection closed by "
                        + (remote ? "remote peer" : "us")
                        + " ,code: " + code
                        + ",reason: " + reason);
            }

            @Override
            public void onError(Exception ex) {
                ALog.i(TAG, "onWebSocketError..." + ex.getMessage());
                if (listener != null)
                    listener.onError(ex);
            }
        };

        // A negative value turns off the library's lost-connection ping check.
        webSocketClient.setConnectionLostTimeout(-1);
    }

    private void notifyListener(boolean connecting, boolean connected) {
        if (listener != null) {
            listener.onConnectionChanged(connecting, connected);
        }
    }

    private void connectClient() {
        if (webSocketClient != null) {
            try {
                // Blocks until the handshake succeeds or fails; the caller then checks isOpen.
                webSocketClient.connectBlocking();
            } catch (InterruptedException e) {
                ALog.e(TAG, e.toString());
            }
        }
    }

    /**
     * Skips a client that is already closing, so a second close does not block again.
     */
    private void closeClient() {
        if (webSocketClient != null
                && !webSocketClient.isClosing()
                && !webSocketClient.isFlushAndClose()) {
            try {
                webSocketClient.closeBlocking();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ALog.i(TAG, "closeBlockingIgnoreError.");
        }
    }

    private void resetRetry() {
        retryStarted = false;
        retryCount = 0;
    }

    /**
     * Ignored with no client or when already stopping. For stop(500), the state is STOP_PENDING
     * for about 500 ms while stateLock is held, then the client is closed, the state becomes STOP
     * and the client is dropped. A retryConnect reading the state without the lock sees
     * STOP_PENDING and ends.
     */
    public void stop(int delayMs) {
        ALog.i(TAG, "stop..." + delayMs);
        synchronized (stateLock) {
            if (webSocketClient == null
                    || connectionState == ConnectionState.STOP_PENDING
                    || connectionState == ConnectionState.STOP) {
                ALog.d(TAG, "WebSocket is stoped");
                return;
            } else {
                setConnectionState(ConnectionState.STOP_PENDING);
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            closeClient();
            ALog.i(TAG, "isClosed:" + webSocketClient.isClosed());
            setConnectionState(ConnectionState.STOP);
            webSocketClient = null;
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setRetryListener(RetryListener listener) {
        this.retryListener = listener;
    }

    /**
     * Messages sent while not open are dropped with a log, not queued.
     */
    public void send(String msg) {
        if (isConnected()) {
            webSocketClient.send(msg);
        } else {
            ALog.i(TAG, "send failed because it is not connected");
        }
    }

    public boolean start() {
        ALog.i(TAG, "start...");
        synchronized (stateLock) {
            setConnectionState(ConnectionState.CONNECTING);
            // Closes a client left from an earlier run before it is replaced.
            closeClient();   // NOTE: in case of any left from previous
            createClient(uri);
            connectClient();
            if (webSocketClient.isOpen()) {
                setConnectionState(ConnectionState.CONNECTED);
                return true;
            }
        }

        ALog.e(TAG, "WebSocket open fail, retry");
        // Runs outside the lock, because retryConnect may sleep and call the retry listener.
        return retryConnect();
    }

    public boolean retry() {
        // Incremented before the checks, so every retryConnect reached from here waits 5 s first.
        ++retryCount;
        ALog.i(TAG, "retry to notify , time : " + retryCount);
        synchronized (stateLock) {
            // Stops the loop once connected or stopped, returning false.
            if (isConnected()
                    || connectionState == ConnectionState.STOP
                    || connectionState == ConnectionState.STOP_PENDING) {
                ALog.i(TAG, "is open or state stop. end retry.");
                return false;
            }
            createClient(uri);
            connectClient();

            if (webSocketClient.isOpen()) {
                setConnectionState(ConnectionState.CONNECTED);
                return true;
            }
        }
        ALog.e(TAG, "WebSocket open fail, retry");
        return retryConnect();
    }

    /**
     * Called from start, the first call records the start time and, with retryCount 0, asks
     * shouldRetry at once. Later calls via retry sleep 5 s first. A call at 90 s or more since the
     * start calls finishRetry and returns false.
     */
    public boolean retryConnect() {
        if (!retryStarted) {
            retryStarted = true;
            connectStartTime = System.currentTimeMillis();
        }

        long timeSpent = System.currentTimeMillis() - connectStartTime;
        if (timeSpent < 90 * 1000) {
            try {
                if (retryCount > 0) {
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            ALog.d(TAG, "timeSpent:" + timeSpent + ", retry still fail ,finish retry thread. " + WebSocketSender.this);
            finishRetry();
            return false;
        }

        // A stop issued during the sleep ends the loop here without notifying.
        if (connectionState == ConnectionState.STOP_PENDING
                || connectionState == ConnectionState.STOP) {
            ALog.d(TAG, "stop by self. end retry");
            return false;
        }
        // Tells the listener a reconnect is in progress before asking whether to continue.
        notifyListener(true, false);
        if (retryListener == null) {
            ALog.i(TAG, "mRetryListener is null. end retry.");
            finishRetry();
            return false;
        }

        return retryListener.shouldRetry(WebSocketSender.this, connectStartTime);
    }

    /**
     * Clears the retry state. If still not open, reports disconnected, sets STOP and drops the
     * client, so a later start creates a new one.
     */
    public void finishRetry() {
        resetRetry();
        synchronized (stateLock) {
            if (!isConnected()) {
                notifyListener(false, false);
                setConnectionState(ConnectionState.STOP);
                webSocketClient = null;
            }
        }
    }

    public boolean isConnected() {
        return webSocketClient != null && webSocketClient.isOpen();
    }
}
