/*
 * Wraps an MQTT service client that subscribes to one per-user topic and publishes messages.
 * connect builds the topic, credentials and options, then blocks until the first connect attempt
 * reports back. On success it applies the offline buffer and subscribes at QoS 1. On failure or a
 * lost connection, scheduleReconnect starts a Timer whose delay doubles up to 30 s, and
 * cancelReconnect resets the delay. stateLock guards the timer and delay, and the released flag
 * stops lost-connection events from scheduling more attempts once release has run.
 */
package com.alberio.wsrtcsdk.utils.network;

import android.content.Context;

import com.alberio.mqtt.service.MqttServiceClient;
import com.alberio.mqtt.service.TraceCallback;
import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;

import java.io.Closeable;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * @Class: MqttSender
 * @Description: the wrapper class of the MQTT client
 */

public class MqttSender {

    private static final String TAG = "MQTTSender";

    private Context context;

    private MqttServiceClient mqttClient = null;
    private IMqttMessageListener messageCallback = null;
    private MqttConnectOptions connectOptions;
    private DisconnectedBufferOptions bufferOptions;
    private String topic = "";
    private  Timer reconnectTimer;
    /**
     * Delay in ms for the next reconnect attempt: 1000, 2000, 4000, 8000, 16000, then 30000 on
     * every later attempt until cancelReconnect sets it back to 1000.
     */
    private int reconnectDelay = 1000;
    /**
     * Guards reconnectTimer and reconnectDelay; the timer task also holds it while it starts a
     * connect.
     */
    private Object stateLock =new Object();

    /**
     * Starts true, connect sets it false and release sets it true again; connectionLost reads it
     * to decide whether to schedule a reconnect.
     */
    private boolean released = true;

    /**
     * Holds the debug flag from ConfigLoader; its only use here is as the argument to
     * setTraceEnabled in connect.
     */
    private boolean autoReconnect = ConfigLoader.getInstance().isDebugEnabled();

    /**
     * Cancels any pending reconnect first so the timer cannot reconnect while the client is being
     * torn down, then unsubscribes, disconnects, and closes the connection and the client.
     */
    private void disconnect() {
        if (mqttClient != null) {
            try {
                ALog.i(TAG, "disconnect begin");
                cancelReconnect();
                mqttClient.unsubscribe(topic);
                // Takes the connection handle before disconnecting so it can still be closed after
                // the client has let go of it.
                Closeable connection = mqttClient.getConnection();

                CountDownLatch disconnectLatch = new CountDownLatch(1);
                // Waits up to 5000 ms for in-flight work. Both callbacks count down, so the wait
                // below ends whether the disconnect succeeds or fails.
                mqttClient.disconnect(5000, null,  new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken e) {
                        ALog.i(TAG, "disconnect success");
                        disconnectLatch.countDown();
                    }

                    @Override
                    public void onFailure(IMqttToken e, Throwable throwable) {
                        ALog.e(TAG, "disconnect onFailure");
                        disconnectLatch.countDown();
                    }
                });
                // Blocks the caller until the disconnect reports back; an interrupt skips the
                // closes and falls to the catch below.
                disconnectLatch.await();

                if (connection != null) {
                    ALog.i(TAG, "close  connection");
                    connection.close();
                }
                mqttClient.close();
            } catch (MqttException e) {
                e.printStackTrace();
                ALog.e(TAG, "disconnect error ： " +e);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ALog.i(TAG, "disconnect finished.");
        }
    }

    /**
     * @Description: setup subscription to the MQTT
     */
    private void subscribe() {
        if (mqttClient == null) {
            ALog.i(TAG, "mqtt not initialized!");
            return;
        }

        try {
            // QoS 1 subscription; the result arrives asynchronously, and a failure is only logged
            // with no retry.
            mqttClient.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken e) {
                    ALog.i(TAG, "Subscribed!");
                }

                @Override
                public void onFailure(IMqttToken e, Throwable throwable) {
                    ALog.i(TAG, "Failed to subscribe!");
                }
            });
        } catch (MqttException ex) {
            ex.printStackTrace();
            ALog.e(TAG, "Exception whilst subscribing");
        }
    }

    /**
     * Replaces any pending timer so at most one reconnect task is queued. It needs a non-null
     * mqttClient, because the timer name reads its client id.
     */
    private void scheduleReconnect() {
        synchronized (stateLock) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
            ALog.i(TAG, "tryReconnect .. delay : " + reconnectDelay + " ms");

            reconnectTimer = new Timer("MQTT Reconnect: " + mqttClient.getClientId());
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (stateLock) {
                        try {
                            // When the client is already connected, the task does nothing and the
                            // delay keeps its doubled value.
                            if (!mqttClient.isConnected()) {
                                // reconnect
                                mqttClient.connect(connectOptions, null, new IMqttActionListener() {
                                    @Override
                                    public void onSuccess(IMqttToken iMqttToken) {
                                        ALog.i(TAG, "reconnect success");
                                        cancelReconnect();
                                        if (mqttClient != null) {
                                            mqttClient.setBufferOpts(bufferOptions);
                                            subscribe();
                                        }
                                    }

                                    @Override
                                    public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                                        ALog.i(TAG, "reconnect failure");
                                        // Each failed attempt chains another schedule using the
                                        // delay that was already doubled, so the backoff keeps
                                        // growing.
                                        scheduleReconnect();
                                    }
                                });
                            } else {
                                ALog.i(TAG, "has  connected, no need reconnect");
                            }
                        } catch (MqttException ex) {
                            ex.printStackTrace();
                            ALog.i(TAG, "Reconnect error: " + ex);
                        }
                    }
                }
            }, reconnectDelay);

            // The doubling happens after the task is queued, so the first task waits 1000 ms and
            // the next one waits 2000 ms.
            reconnectDelay = reconnectDelay*2;
            if (reconnectDelay > 30000) {
                reconnectDelay = 30000;
            }
        }
    }

    private void cancelReconnect() {
        synchronized (stateLock) {
            reconnectDelay = 1000;
            if(reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
                ALog.i(TAG, "cancleReconnect ..");
            }
        }
    }

    /**
     * Sets released before disconnecting so a connectionLost raised during teardown does not
     * reschedule. Clears the callback so no more messages are forwarded.
     */
    public void release() {
        ALog.i(TAG, "release.");
        released = true;
        setMessageCallback(null);
        disconnect();
        mqttClient = null;
    }

    /**
     * @param: Context ctx
     * @param: String host MQTT server host
     * @param: String url used to build the topic
     * @param: String userId MQTT client id
     */
    public void connect(Context ctx, String host, String url, String userId) {
        // Must be cleared before connecting so a lost connection during this session triggers the
        // backoff.
        released = false;
        context = ctx.getApplicationContext();
        topic = url.substring(8).replace(".", "_") + "/uni/" + userId;
        // The username joins the SDK app id, SDK host and userId with '+', and the password is the
        // current auth token, which must be non-null for toCharArray below.
        String name = SdkConfig.appId + "+" + SdkConfig.host + "+" + userId;
        String password = AuthManager.getInstance().getToken();
        String serverUri = "tcp://" + host;

        ALog.i(TAG, "Connecting to " + host + ", topic:" + topic
                + ", userId:" + userId);
        mqttClient = new MqttServiceClient(context, serverUri, userId);

        //connect
        connectOptions = new MqttConnectOptions();
        // Keeps a persistent session and turns off the library's own reconnect, so reconnection
        // comes only from this class's timer; keep-alive is 10 s.
        connectOptions.setCleanSession(false);
        connectOptions.setAutomaticReconnect(false);
        connectOptions.setKeepAliveInterval(10);
        connectOptions.setUserName(name);
        connectOptions.setPassword(password.toCharArray());

        // Holds up to 100 unsent messages in memory while offline, without dropping the oldest
        // when full. It is applied only after a successful connect.
        bufferOptions = new DisconnectedBufferOptions();
        bufferOptions.setBufferEnabled(true);
        bufferOptions.setBufferSize(100);
        bufferOptions.setPersistBuffer(false);
        bufferOptions.setDeleteOldestMessages(false);

        mqttClient.setCallback(new MqttCallbackExtended() {

            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Resubscribes only on a reconnect reported by the library. In both cases the
                // backoff is reset.
                if (reconnect) {
                    ALog.i(TAG, "Reconnected to : " + serverURI);
                    subscribe();
                } else {
                    ALog.i(TAG, "Connected to: " + serverURI);
                }

                cancelReconnect();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                ALog.i(TAG, "Incoming message: " + new String(message.getPayload()));
                // Forwards to the listener set via setMessageCallback, if any; the logged payload
                // is decoded with the platform default charset.
                if (messageCallback != null) {
                    messageCallback.messageArrived(topic, message);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                ALog.i(TAG, "The Connection was lost : " + cause);
                // After release, a lost connection is only logged.
                if (released) {
                    return;
                }
                scheduleReconnect();
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                ALog.i(TAG, "deliveryComplete.");
            }

        });

        mqttClient.setTraceEnabled(autoReconnect);
        mqttClient.setTraceCallback(new TraceCallback() {
            @Override
            public void traceException(String actionTag, String desc, Exception ex) {
                ALog.e(TAG, actionTag + " : " + desc);
            }

            @Override
            public void traceDebug(String actionTag, String desc) {
                ALog.d(TAG, actionTag + " : " + desc);
            }

            @Override
            public void traceError(String actionTag, String desc) {
                ALog.e(TAG, actionTag + " : " + desc);
            }
        });
        // Connect to Broker
        final CountDownLatch connectionLatch = new CountDownLatch(1);
        try {
            ALog.i(TAG, "start connect ...");
            mqttClient.connect(connectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    connectionLatch.countDown();
                    ALog.i(TAG, "connect success");
                    cancelReconnect();
                    if (mqttClient != null) {
                        mqttClient.setBufferOpts(bufferOptions);
                        subscribe();
                    }
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    connectionLatch.countDown();
                    ALog.e(TAG, "Failed to connect", throwable);
                    scheduleReconnect();
                }
            });
        } catch (MqttException ex) {
            // Counts down here as well so the wait below does not hang when connect throws
            // synchronously.
            connectionLatch.countDown();
            ALog.e(TAG, "connect error : " + ex);
        }

        try {
            // An interrupt ends the wait silently, and connect returns without knowing the
            // outcome.
            connectionLatch.await();
        }catch (InterruptedException e){}
    }

    /**
     * @Description: publish messages to the MQTT
     * @param: String  topic
     * @param: String data
     */
    public void publish(String topic, String data) {
        // Does nothing before connect or after release, since both leave mqttClient null.
        if (mqttClient == null) {
            ALog.i(TAG, "mqtt not initialized!");
            return;
        }

        try {
            MqttMessage message = new MqttMessage();
            message.setPayload(data.getBytes());
            message.setRetained(false);
            // Not retained, QoS 1, payload encoded with the platform default charset. Topic is the
            // caller's, not the subscribed one.
            message.setQos(1);
            mqttClient.publish(topic, message, context, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    ALog.i(TAG, "Message Published");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    ALog.e(TAG, "Failed to Publish!");
                }
            });
        } catch (MqttException ex) {
            ex.printStackTrace();
            ALog.i(TAG, "Error Publishing: " + ex);
        }
    }

    public void setMessageCallback(IMqttMessageListener callback) {
        this.messageCallback = callback;
    }
}
