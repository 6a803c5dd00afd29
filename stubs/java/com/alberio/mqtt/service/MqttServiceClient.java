// Stand-in for the MQTT Android service client: runs a Paho MqttAsyncClient in-process and delivers callbacks on the main looper.
package com.alberio.mqtt.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttServiceClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient client;
    private volatile MqttCallbackExtended callback;
    private volatile boolean traceEnabled;
    private volatile TraceCallback traceCallback;

    public MqttServiceClient(Context context, String serverUri, String clientId) {
        try {
            client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
        } catch (MqttException ex) {
            throw new IllegalArgumentException(ex);
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(final boolean reconnect, final String serverURI) {
                traceDebug("connectComplete", serverURI);
                mainHandler.post(() -> {
                    if (callback != null) callback.connectComplete(reconnect, serverURI);
                });
            }

            @Override
            public void connectionLost(final Throwable cause) {
                traceDebug("connectionLost", String.valueOf(cause));
                mainHandler.post(() -> {
                    if (callback != null) callback.connectionLost(cause);
                });
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                traceDebug("messageArrived", topic);
                mainHandler.post(() -> {
                    try {
                        if (callback != null) callback.messageArrived(topic, message);
                    } catch (Exception ex) {
                        traceError("messageArrived", String.valueOf(ex));
                    }
                });
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                mainHandler.post(() -> {
                    if (callback != null) callback.deliveryComplete(token);
                });
            }
        });
    }

    /** Hands Paho's result to the caller's listener on the main looper. */
    private IMqttActionListener onMain(final String action, final IMqttActionListener listener) {
        traceDebug(action, client.getClientId());
        return new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken token) {
                traceDebug(action, "success");
                mainHandler.post(() -> listener.onSuccess(token));
            }

            @Override
            public void onFailure(final IMqttToken token, final Throwable exception) {
                traceError(action, "failure: " + exception);
                mainHandler.post(() -> listener.onFailure(token, exception));
            }
        };
    }

    private MqttException fail(String action, MqttException ex) {
        if (traceEnabled && traceCallback != null) {
            traceCallback.traceException(action, String.valueOf(ex.getMessage()), ex);
        }
        return ex;
    }

    private void traceDebug(String action, String desc) {
        if (traceEnabled && traceCallback != null) {
            traceCallback.traceDebug(action, desc);
        }
    }

    private void traceError(String action, String desc) {
        if (traceEnabled && traceCallback != null) {
            traceCallback.traceError(action, desc);
        }
    }

    public void connect(MqttConnectOptions options, Object userContext, IMqttActionListener listener) throws MqttException {
        try {
            client.connect(options, userContext, onMain("connect", listener));
        } catch (MqttException ex) {
            throw fail("connect", ex);
        }
    }

    public void disconnect(long quiesceTimeout, Object userContext, IMqttActionListener listener) throws MqttException {
        try {
            client.disconnect(quiesceTimeout, userContext, onMain("disconnect", listener));
        } catch (MqttException ex) {
            throw fail("disconnect", ex);
        }
    }

    public void subscribe(String topic, int qos, Object userContext, IMqttActionListener listener) throws MqttException {
        try {
            client.subscribe(topic, qos, userContext, onMain("subscribe", listener));
        } catch (MqttException ex) {
            throw fail("subscribe", ex);
        }
    }

    public void unsubscribe(String topic) throws MqttException {
        try {
            client.unsubscribe(topic);
        } catch (MqttException ex) {
            throw fail("unsubscribe", ex);
        }
    }

    public void publish(String topic, MqttMessage message, Object userContext, IMqttActionListener listener) throws MqttException {
        try {
            client.publish(topic, message, userContext, onMain("publish", listener));
        } catch (MqttException ex) {
            throw fail("publish", ex);
        }
    }

    public void setCallback(MqttCallbackExtended callback) {
        this.callback = callback;
    }

    public void setBufferOpts(DisconnectedBufferOptions bufferOpts) {
        client.setBufferOpts(bufferOpts);
    }

    public String getClientId() {
        return client.getClientId();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    /** The Paho client owns its socket, so there is no separate connection to hand out. */
    public Closeable getConnection() {
        return null;
    }

    public void close() throws MqttException {
        try {
            client.close();
        } catch (MqttException ex) {
            throw fail("close", ex);
        }
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setTraceCallback(TraceCallback traceCallback) {
        this.traceCallback = traceCallback;
    }
}
