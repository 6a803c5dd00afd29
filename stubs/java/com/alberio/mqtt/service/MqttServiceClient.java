// Stand-in for the MQTT Android service client: runs a Paho MqttAsyncClient in-process and delivers callbacks on the main looper.
package com.alberio.mqtt.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;

import org.a.a.a.a.b_2;
import org.a.a.a.a.c_2;
import org.a.a.a.a.e;
import org.a.a.a.a.g;
import org.a.a.a.a.j;
import org.a.a.a.a.l;
import org.a.a.a.a.n;
import org.a.a.a.a.o;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttServiceClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient client;
    private volatile j callback;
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
                    if (callback != null) callback.a(reconnect, serverURI);
                });
            }

            @Override
            public void connectionLost(final Throwable cause) {
                traceDebug("connectionLost", String.valueOf(cause));
                mainHandler.post(() -> {
                    if (callback != null) callback.a(cause);
                });
            }

            @Override
            public void messageArrived(final String topic, MqttMessage message) {
                traceDebug("messageArrived", topic);
                final o msg = new o();
                msg.a(message.getPayload());
                msg.b(message.getQos());
                msg.b(message.isRetained());
                mainHandler.post(() -> {
                    if (callback != null) callback.a(topic, msg);
                });
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                mainHandler.post(() -> {
                    if (callback != null) callback.a(new e(token));
                });
            }
        });
    }

    /** Hands Paho's result to the caller's listener on the main looper. */
    private IMqttActionListener onMain(final String action, final c_2 listener) {
        traceDebug(action, client.getClientId());
        return new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken token) {
                traceDebug(action, "success");
                mainHandler.post(() -> listener.a(new g(token)));
            }

            @Override
            public void onFailure(final IMqttToken token, final Throwable exception) {
                traceError(action, "failure: " + exception);
                mainHandler.post(() -> listener.a(new g(token), exception));
            }
        };
    }

    private n fail(String action, MqttException ex) {
        if (traceEnabled && traceCallback != null) {
            traceCallback.traceException(action, String.valueOf(ex.getMessage()), ex);
        }
        return new n(ex);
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

    public void connect(l options, Object userContext, c_2 listener) throws n {
        try {
            client.connect(options, userContext, onMain("connect", listener));
        } catch (MqttException ex) {
            throw fail("connect", ex);
        }
    }

    public void disconnect(long quiesceTimeout, Object userContext, c_2 listener) throws n {
        try {
            client.disconnect(quiesceTimeout, userContext, onMain("disconnect", listener));
        } catch (MqttException ex) {
            throw fail("disconnect", ex);
        }
    }

    public void subscribe(String topic, int qos, Object userContext, c_2 listener) throws n {
        try {
            client.subscribe(topic, qos, userContext, onMain("subscribe", listener));
        } catch (MqttException ex) {
            throw fail("subscribe", ex);
        }
    }

    public void unsubscribe(String topic) throws n {
        try {
            client.unsubscribe(topic);
        } catch (MqttException ex) {
            throw fail("unsubscribe", ex);
        }
    }

    public void publish(String topic, o message, Object userContext, c_2 listener) throws n {
        try {
            client.publish(topic, message, userContext, onMain("publish", listener));
        } catch (MqttException ex) {
            throw fail("publish", ex);
        }
    }

    public void setCallback(j callback) {
        this.callback = callback;
    }

    public void setBufferOpts(b_2 bufferOpts) {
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

    public void close() throws n {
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
