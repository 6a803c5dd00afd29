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

import org.a.a.a.a.b_2;
import org.a.a.a.a.c_2;
import org.a.a.a.a.e;
import org.a.a.a.a.f;
import org.a.a.a.a.g;
import org.a.a.a.a.j;
import org.a.a.a.a.l;
import org.a.a.a.a.n;
import org.a.a.a.a.o;

/**
 * @Class: MqttSender
 * @Description: the wrapper class of the MQTT client
 */

public class MqttSender {

    private static final String TAG = "MQTTSender";

    private Context context;

    private MqttServiceClient mqttClient = null;
    private f messageCallback = null;
    private l connectOptions;
    private b_2 bufferOptions;
    private String topic = "";
    private  Timer reconnectTimer;
    private int reconnectDelay = 1000;
    private Object stateLock =new Object();

    private boolean released = true;

    private boolean autoReconnect = ConfigLoader.getInstance().isDebugEnabled();

    private void disconnect() {
        if (mqttClient != null) {
            try {
                ALog.i(TAG, "disconnect begin");
                cancelReconnect();
                mqttClient.unsubscribe(topic);
                Closeable connection = mqttClient.getConnection();

                CountDownLatch disconnectLatch = new CountDownLatch(1);
                mqttClient.disconnect(5000, null,  new c_2() {
                    @Override
                    public void a(g e) {
                        ALog.i(TAG, "disconnect success");
                        disconnectLatch.countDown();
                    }

                    @Override
                    public void a(g e, Throwable throwable) {
                        ALog.e(TAG, "disconnect onFailure");
                        disconnectLatch.countDown();
                    }
                });
                disconnectLatch.await();

                if (connection != null) {
                    ALog.i(TAG, "close  connection");
                    connection.close();
                }
                mqttClient.close();
            } catch (n e) {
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
            mqttClient.subscribe(topic, 1, null, new c_2() {
                @Override
                public void a(g e) {
                    ALog.i(TAG, "Subscribed!");
                }

                @Override
                public void a(g e, Throwable throwable) {
                    ALog.i(TAG, "Failed to subscribe!");
                }
            });
        } catch (n ex) {
            ex.printStackTrace();
            ALog.e(TAG, "Exception whilst subscribing");
        }
    }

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
                            if (!mqttClient.isConnected()) {
                                // reconnect
                                mqttClient.connect(connectOptions, null, new c_2() {
                                    @Override
                                    public void a(g iMqttToken) {
                                        ALog.i(TAG, "reconnect success");
                                        cancelReconnect();
                                        if (mqttClient != null) {
                                            mqttClient.setBufferOpts(bufferOptions);
                                            subscribe();
                                        }
                                    }

                                    @Override
                                    public void a(g iMqttToken, Throwable throwable) {
                                        ALog.i(TAG, "reconnect failure");
                                        scheduleReconnect();
                                    }
                                });
                            } else {
                                ALog.i(TAG, "has  connected, no need reconnect");
                            }
                        } catch (n ex) {
                            ex.printStackTrace();
                            ALog.i(TAG, "Reconnect error: " + ex);
                        }
                    }
                }
            }, reconnectDelay);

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
        released = false;
        context = ctx.getApplicationContext();
        topic = url.substring(8).replace(".", "_") + "/uni/" + userId;
        String name = SdkConfig.appId + "+" + SdkConfig.host + "+" + userId;
        String password = AuthManager.getInstance().getToken();
        String serverUri = "tcp://" + host;

        ALog.i(TAG, "Connecting to " + host + ", topic:" + topic
                + ", userId:" + userId);
        mqttClient = new MqttServiceClient(context, serverUri, userId);

        //connect
        connectOptions = new l();
        connectOptions.b(false);
        connectOptions.a(false);
        connectOptions.a(10);
        connectOptions.a(name);
        connectOptions.a(password.toCharArray());

        bufferOptions = new b_2();
        bufferOptions.a(true);
        bufferOptions.a(100);
        bufferOptions.b(false);
        bufferOptions.c(false);

        mqttClient.setCallback(new j() {

            @Override
            public void a(boolean reconnect, String serverURI) {
                if (reconnect) {
                    ALog.i(TAG, "Reconnected to : " + serverURI);
                    subscribe();
                } else {
                    ALog.i(TAG, "Connected to: " + serverURI);
                }

                cancelReconnect();
            }

            @Override
            public void a(String topic, o message) {
                ALog.i(TAG, "Incoming message: " + new String(message.a()));
                if (messageCallback != null) {
                    messageCallback.a(topic, message);
                }
            }

            @Override
            public void a(Throwable cause) {
                ALog.i(TAG, "The Connection was lost : " + cause);
                if (released) {
                    return;
                }
                scheduleReconnect();
            }

            @Override
            public void a(e token) {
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
            mqttClient.connect(connectOptions, null, new c_2() {
                @Override
                public void a(g iMqttToken) {
                    connectionLatch.countDown();
                    ALog.i(TAG, "connect success");
                    cancelReconnect();
                    if (mqttClient != null) {
                        mqttClient.setBufferOpts(bufferOptions);
                        subscribe();
                    }
                }

                @Override
                public void a(g iMqttToken, Throwable throwable) {
                    connectionLatch.countDown();
                    ALog.e(TAG, "Failed to connect", throwable);
                    scheduleReconnect();
                }
            });
        } catch (n ex) {
            connectionLatch.countDown();
            ALog.e(TAG, "connect error : " + ex);
        }

        try {
            connectionLatch.await();
        }catch (InterruptedException e){}
    }

    /**
     * @Description: publish messages to the MQTT
     * @param: String  topic
     * @param: String data
     */
    public void publish(String topic, String data) {
        if (mqttClient == null) {
            ALog.i(TAG, "mqtt not initialized!");
            return;
        }

        try {
            o message = new o();
            message.a(data.getBytes());
            message.b(false);
            message.b(1);
            mqttClient.publish(topic, message, context, new c_2() {
                @Override
                public void a(g iMqttToken) {
                    ALog.i(TAG, "Message Published");
                }

                @Override
                public void a(g iMqttToken, Throwable throwable) {
                    ALog.e(TAG, "Failed to Publish!");
                }
            });
        } catch (n ex) {
            ex.printStackTrace();
            ALog.i(TAG, "Error Publishing: " + ex);
        }
    }

    public void setMessageCallback(f callback) {
        this.messageCallback = callback;
    }
}
