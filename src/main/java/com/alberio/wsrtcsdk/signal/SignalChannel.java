package com.alberio.wsrtcsdk.signal;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.sdk.common.WSSignalManager;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.report.EventReporter;
import com.alberio.wsrtcsdk.utils.network.AmqpSender;
import com.alberio.wsrtcsdk.utils.network.MqttSender;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class SignalChannel implements ReturnListener, ShutdownListener {

    /**
     * At most this many messages are accepted in one 60-second window of checkRateLimit, counted
     * across sendMessage and broadcastMessage in mode 1.
     */
    private static final int RATE_LIMIT = 120;
    /**
     * Byte budget for the same window. It is compared before the current message is added, so the
     * message that crosses it still goes out.
     */
    private static final int BYTE_LIMIT = 8192;
    private WSSignalManager.IWSSignalListener listener;
    /**
     * Set to true only by quitChannel and never reset here, so after a quit the recovery listener
     * closes any connection or channel that automatic recovery reopens.
     */
    private boolean closing;
    /**
     * Transport selector, 1 for AMQP and 2 for MQTT. It also picks the routing-key format in
     * getUniRoutingKey and getBroadRoutingKey.
     */
    private int mode;

    /**
     * AMQP connection, set only by joinChannel in mode 1 and cleared by quitChannel.
     */
    private Connection connection;
    private Channel consumeChannel;
    private Channel publishChannel;
    /**
     * URI given at construction. joinChannel and the send methods take their own URI argument and
     * do not read this field.
     */
    private String channelUri = "";
    /**
     * Non-null only in mode 1, just as signalClient is non-null only in mode 2, so each transport
     * path touches only its own client.
     */
    private AmqpSender connector;
    private MqttSender signalClient;

    /**
     * Start time in milliseconds of the current rate window, 0 until the first mode-1 send.
     * rateMessageCount and rateByteCount count what was accepted in that window.
     */
    private long rateWindowStart;
    private int rateMessageCount;
    private int rateByteCount;

    public SignalChannel(String channelUri, WSSignalManager.IWSSignalListener listener, int mode) {
        this.channelUri = channelUri;
        this.listener = listener;
        this.mode = mode;
        if (this.mode == 1) {
            this.connector = new AmqpSender();
        } else if (this.mode == 2) {
            this.signalClient = new MqttSender();
        }
    }

    @NonNull
    private DefaultConsumer createConsumer(final Channel channel, final String channelUri) {
        return new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelop, AMQP.BasicProperties properties, byte[] body) throws IOException {
                String message = new String(body, "utf-8");
                ALog.i("BaseSignal", "handleDelivery: " + message + ", channelUri: " + channelUri + ", this: " + SignalChannel.this);
                // connect starts consuming with autoAck false, so this manual ack is what settles
                // the message with the broker. It runs before the listener, so a listener failure
                // does not lead to redelivery.
                channel.basicAck(envelop.getDeliveryTag(), false);
                try {
                    if (listener != null) {
                        listener.onMessageReceived(channelUri, message);
                        EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL)
                                .action("onMessageReceived")
                                .message(message)
                                .build()
                                .report();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private String getBroadRoutingKey(String uri) {
        if (TextUtils.isEmpty(uri)) {
            throw new IllegalArgumentException("url is empty");
        }
        if (!uri.startsWith("wssig://")) {
            throw new IllegalArgumentException("url should start with wssig://");
        }
        String routingKey = "";
        if (mode == 2) {
            routingKey = uri.substring(8).replace(".", "_") + "/broad";
        } else if (mode == 1) {
            routingKey = uri.substring(8).replace(".", "_").replace("/", ".") + ".broad";
        }
        ALog.i("BaseSignal", "getBroadRoutingKey: " + routingKey);
        return routingKey;
    }

    /**
     * Logs the code and text, then forwards them to the listener if one is still set. After
     * release the listener is null, so errors are only logged.
     */
    private void reportError(int error, String errorMsg) {
        ALog.e("BaseSignal", "code: " + error + ", msg: " + errorMsg);
        if (listener != null) {
            listener.onError(error, errorMsg);
        }
    }

    /**
     * A signal_ip_port entry from ConfigLoader replaces the whole list in place, so the caller's
     * list is changed and must be mutable in that case. The final list is reported either way.
     */
    private void resolveSignalIp(List<String> ipList) {
        String signalIp = ConfigLoader.getInstance().getProperty("signal_ip_port");
        if (signalIp != null) {
            ipList.clear();
            ipList.add(signalIp);
        }
        EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).param("signal_ip_port", Arrays.toString(ipList.toArray())).build().report();
    }

    /**
     * @return true if rate limit exceeded
     */
    private boolean checkRateLimit(byte[] bytes) {
        // Uses a fixed 60-second window (6e4 ms). The first call only opens the window and an
        // expired window only resets the counters; in both cases the current message is allowed
        // but not counted. Otherwise the message count is checked before the byte count, and a
        // rejected message is reported as 3602 and not counted. Example: with 8000 bytes counted,
        // a 500-byte message passes and raises the count to 8500, and the next message in that
        // window is rejected.
        if (rateWindowStart == 0) {
            rateWindowStart = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - rateWindowStart > 6e4) {
                rateWindowStart = System.currentTimeMillis();
                rateMessageCount = 0;
                rateByteCount = 0;
            } else if (rateMessageCount >= RATE_LIMIT) {
                reportError(3602, "rate_limit");
                return true;
            } else if (rateByteCount >= BYTE_LIMIT) {
                reportError(3602, "size_limit");
                return true;
            } else {
                ++rateMessageCount;
                rateByteCount += bytes.length;
            }
        }
        return false;
    }

    /**
     * connect consume channel and publish channel
     */
    private boolean connect(String channelUri, String userId) {
        // Opens the two mode-1 channels on the connection that joinChannel sets, so joinChannel
        // must run first. Both use the amq.topic exchange, userId and the same two binding keys:
        // this user's unicast key and the channel's broadcast key. userId is also the queue name
        // that basicConsume reads. Any IOException is reported as 3601 and returns false.
        Set<String> bindingKeys = new HashSet<>();
        // Uni Binding Key
        bindingKeys.add(getUniRoutingKey(channelUri, userId));
        // Broad Binding Key
        bindingKeys.add(getBroadRoutingKey(channelUri));
        try {
            consumeChannel = connector.openChannel(connection, "amq.topic", userId, bindingKeys);
            consumeChannel.basicConsume(userId, false, createConsumer(consumeChannel, channelUri));
        } catch (IOException e) {
            e.printStackTrace();
            reportError(3601, "fail to connect");
            return false;
        }
        // The shutdown listener is added only after consuming has started, and quitChannel removes
        // it again before closing.
        consumeChannel.addShutdownListener(this);

        try {
            publishChannel = connector.openChannel(connection, "amq.topic", userId, bindingKeys);
        } catch (IOException e) {
            e.printStackTrace();
            reportError(3601, "fail to connect");
            return false;
        }
        publishChannel.addShutdownListener(this);
        // Sends use mandatory publishing, so messages the broker cannot route come back to
        // handleReturn through this listener.
        publishChannel.addReturnListener(this);
        return true;
    }

    /**
     * @param channelUri must start with wssig://
     * @param id          used as user id
     * @return the unicast routing key for the user
     */
    private String getUniRoutingKey(String channelUri, String id) {
        if (TextUtils.isEmpty(channelUri)) {
            throw new IllegalArgumentException("url is empty");
        }
        if (!channelUri.startsWith("wssig://")) {
            throw new IllegalArgumentException("url should start with wssig://");
        }
        String routingKey = "";
        if (mode == 2) {
            routingKey = channelUri.substring(8).replace(".", "_") + "/uni/" + id;
        } else if (mode == 1) {
            routingKey = channelUri.substring(8).replace(".", "_").replace("/", ".") + ".uni." + id;
        }
        ALog.i("BaseSignal", "getUniRoutingKey: " + routingKey);
        return routingKey;
    }

    @NonNull
    private RecoveryListener createRecoveryListener() {
        // Registered on the connection in joinChannel. Close failures are printed and otherwise
        // ignored, and handleRecoveryStarted does nothing.
        return new RecoveryListener() {
            @Override
            public void handleRecovery(Recoverable recoverable) {
                if (recoverable instanceof Connection) {
                    ALog.e("BaseSignal", "Connection was recovered.");
                    // Automatic recovery can reopen the connection after quitChannel() has started. The
                    // closing flag makes this listener close it again.
                    if (closing) {
                        try {
                            ALog.e("BaseSignal", "Close connection again");
                            ((Connection) recoverable).close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (recoverable instanceof Channel) {
                    Channel channel = ((Channel) recoverable);
                    ALog.e("BaseSignal", "Connection to channel #" + channel.getChannelNumber() + " was recovered.");
                    if (closing) {
                        try {
                            ALog.e("BaseSignal", "Close channel again");
                            channel.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void handleRecoveryStarted(Recoverable recoverable) {
            }
        };
    }

    /**
     * 关闭通道和连接
     */
    public void quitChannel() {

        ALog.i("BaseSignal", "quitChannel " + SignalChannel.this);
        // Set before anything is closed, so a recovery that completes during teardown already sees
        // it.
        closing = true;
        // Only mode 2 has an MQTT client to release.
        if (signalClient != null) {
            signalClient.release();
        }
        // Shutdown listeners are removed before closing, so this deliberate close does not reach
        // shutdownCompleted and is not reported to the listener as error 3601.
        if (consumeChannel != null) {
            consumeChannel.removeShutdownListener(this);
        }
        if (publishChannel != null) {
            publishChannel.removeShutdownListener(this);
        }
        if (connection != null) {
            connection.removeShutdownListener(this);
        }

        // Each close sits in its own try block, so one failure does not stop the rest, and the
        // fields are cleared even when a close throws. With publishChannel null, later mode-1
        // sends report 3601 connection closed instead of publishing. A second call skips the AMQP
        // closes because the fields are already null.
        if (consumeChannel != null) {
            try {
                ALog.i("BaseSignal", "quitChannel close consume channel");
                consumeChannel.close();
            } catch (Exception e) {
                ALog.e("BaseSignal", "Consume channel close exception ", e);
                e.printStackTrace();
            }
        }
        consumeChannel = null;
        if (publishChannel != null) {
            try {
                ALog.i("BaseSignal", "quitChannel close publish channel");
                publishChannel.close();
            } catch (Exception e) {
                ALog.e("BaseSignal", "Publish channel close exception ", e);
                e.printStackTrace();
            }
        }
        publishChannel = null;
        if (connection != null) {
            try {
                ALog.i("BaseSignal", "quitChannel close connection");
                connection.close();
            } catch (Exception e) {
                ALog.e("BaseSignal", "Connection close exception ", e);
                e.printStackTrace();
            }
            connection = null;
        }
        ALog.i("BaseSignal", "quitChannel done " + SignalChannel.this);
        EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("quitChannel").build().report();
    }


    /**
     * Mode 2 publishes straight through the MQTT client, with no open-channel or rate check here.
     * Mode 1 needs an open publish channel, waits for earlier publishes to be confirmed, applies
     * checkRateLimit, then publishes to amq.topic with the broadcast key. A rate-limited message
     * is dropped after checkRateLimit reports 3602, and no event is recorded for it.
     */
    public void broadcastMessage(String channelUri, String message) {
        ALog.i("BaseSignal", "broadcastMessage:" + message + ", channelUri: " + channelUri + ", this: " + SignalChannel.this);
        if (mode == 2) {
            signalClient.publish(getBroadRoutingKey(channelUri), message);
            EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("broadcastMessage").message(message).build().report();
        } else if (mode == 1) {
            if (publishChannel == null || !publishChannel.isOpen()) {
                reportError(3601, "connection closed");
                EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("broadcastMessage").failed().message(message).build().report();
                return;
            }
            // waitForConfirms blocks until the broker has confirmed everything published earlier
            // on this channel. An interrupt is only printed, and the send goes ahead.
            try {
                publishChannel.waitForConfirms();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // getBytes uses the platform default charset, which on Android is UTF-8, matching the
            // UTF-8 decoding on the receiving consumer. This byte length is what counts toward
            // BYTE_LIMIT.
            byte[] bytes = message.getBytes();
            if (!checkRateLimit(bytes)) {
                try {
                    publishChannel.basicPublish("amq.topic", getBroadRoutingKey(channelUri), true, MessageProperties.MINIMAL_BASIC, bytes);
                    EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("broadcastMessage").message(message).build().report();
                } catch (IOException e) {
                    e.printStackTrace();
                    reportError(3602, "fail to send message");
                    EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("broadcastMessage").message(message).failed().build().report();
                } catch (AlreadyClosedException e) {
                    e.printStackTrace();
                    reportError(3602, "connection closed");
                    EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("broadcastMessage").message(message).failed().build().report();
                }
            }
        }
    }

    /**
     * Follows the same flow as broadcastMessage, but addresses one user through the unicast key
     * built from channelUri and userId.
     */
    public void sendMessage(String channelUri, String userId, String message) {

        ALog.i("BaseSignal", "sendMessage:" + message + ", to:" + userId + ", channelUri: " + channelUri + ", this: " + SignalChannel.this);
        if (mode == 2) {
            signalClient.publish(getUniRoutingKey(channelUri, userId), message);
            EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("sendMessage").message(message).build().report();
        } else if (mode == 1) {
            if (publishChannel == null || !publishChannel.isOpen()) {
                reportError(3601, "connection closed");
                EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("sendMessage").message(message).failed().build().report();
                return;
            }
            try {
                publishChannel.waitForConfirms();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            byte[] bytes = message.getBytes();
            // The rate counters are shared with broadcastMessage, so both kinds of send draw on
            // one window of 120 messages and 8192 bytes.
            if (!checkRateLimit(bytes)) {
                try {
                    publishChannel.basicPublish("amq.topic", getUniRoutingKey(channelUri, userId), true, MessageProperties.MINIMAL_BASIC, bytes);
                    EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("sendMessage").message(message).build().report();
                } catch (IOException e) {
                    e.printStackTrace();
                    reportError(3602, "fail to send message");
                    EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("sendMessage").message(message).failed().build().report();
                } catch (AlreadyClosedException e) {
                    e.printStackTrace();
                    reportError(3602, "connection closed");
                    EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("sendMessage").message(message).failed().build().report();
                }
            }
        }
    }


    /**
     * @return true if success
     */
    public boolean joinChannel(String channelUri, String userId, List<String> ipList) {
        // Resolves the server list first, so a configured signal_ip_port overrides ipList in both
        // modes. Mode 2 installs the message callback before connecting, so it is in place when
        // the connection starts, and connects to the first address only; an empty list throws
        // IndexOutOfBoundsException. Mode 2 and unknown modes both reach the final return true.
        ALog.i("BaseSignal", "joinChannel: " + channelUri + ", userId: " + userId + ", ipList: " + ipList.toString() +  ", this: " + SignalChannel.this);
        resolveSignalIp(ipList);
        if (mode == 2) {
            signalClient.setMessageCallback(new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    String msg = new String(message.getPayload());
                    ALog.i("BaseSignal", "Message: " + topic + " : " + msg);
                    try {
                        if (listener != null) {
                            listener.onMessageReceived(channelUri, msg);
                            EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL)
                                    .action("onMessageReceived")
                                    .message(msg)
                                    .build()
                                    .report();
                        }
                    } catch (Exception e) {
                        ALog.e("BaseSignal", "messageArrived occour error from consumer : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            signalClient.connect(SdkConfig.context, ipList.get(0), channelUri, userId);

        } else if (mode == 1) {
            try {
                // The login name joins appId, host and userId with plus signs, so app1, h1 and u1
                // give app1+h1+u1, and the current token is passed alongside. A failure is
                // reported as 3601 and returns false.
                connection = connector.createConnection(SdkConfig.appId + "+" + SdkConfig.host + "+" + userId, AuthManager.getInstance().getToken(), SdkConfig.host, ipList);
            } catch (IOException | TimeoutException e) {
                e.printStackTrace();
                reportError(3601, "fail to connect");
                ALog.e("BaseSignal", "fail to connect !!!");
                EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("joinChannel").param("channelUri", channelUri).param("userId", userId).build().report();
                return false;
            }
            // The cast throws ClassCastException unless the connection implements Recoverable. The
            // recovery listener it registers is what closes reopened objects after quitChannel.
            connection.addShutdownListener(this);
            ((Recoverable) connection).addRecoveryListener(createRecoveryListener());

            if (!connect(channelUri, userId)) {
                EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("joinChannel").param("channelUri", channelUri).param("userId", userId).build().report();
                return false;
            }
            EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("joinChannel").param("channelUri", channelUri).param("userId", userId).build().report();
            ALog.i("BaseSignal", "joinChannel completed. ");
            return true;
        }
        EventReporter.getInstance().newEvent(EventReporter.EventCategory.SIGNAL).action("joinChannel").param("channelUri", channelUri).param("userId", userId).build().report();
        ALog.i("BaseSignal", "joinChannel completed. ");
        return true;
    }

    public void release() {
        // Ends the session through quitChannel. Afterwards the consumer, the MQTT callback and
        // reportError have no listener to notify.
        quitChannel();
        // The listener is cleared after closing, so errors raised during quitChannel can still reach
        // it.
        listener = null;
    }

    /**
     * Returns the URI passed to the constructor, not any URI given later to joinChannel or the
     * send methods.
     */
    public String getChannelUri() {
        return channelUri;
    }


    /**
     * Receives mandatory publishes from publishChannel that the broker could not route. The body
     * is decoded as UTF-8 and only logged, so the sender gets no error.
     */
    @Override
    public void handleReturn(int replyCode, String replyText, String exchange, String routingKey, AMQP.BasicProperties properties, byte[] body) throws UnsupportedEncodingException {
        String message = new String(body, "utf-8");
        ALog.e("BaseSignal", "handleReturn:" + message);
    }

    @Override
    public void shutdownCompleted(ShutdownSignalException cause) {
        ALog.e("BaseSignal", "shutdownCompleted: " + cause.getMessage() + ", this: " + SignalChannel.this);
        String initiator = cause.isHardError() ? "connection" : "channel";
        cause.isInitiatedByApplication();
        if (listener != null) {
            listener.onError(3601, initiator + " shutdown");
        }
    }
}
