/*
 * Builds RabbitMQ connections and consumer-side channels. createConnection turns "host:port"
 * strings into broker addresses and opens a connection with heartbeats and automatic recovery.
 * openChannel is then called on that connection to declare a queue and bind it to the given
 * exchange under each routing key in the set.
 */
package com.alberio.wsrtcsdk.utils.network;

import android.support.annotation.NonNull;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.alberio.wsrtcsdk.utils.ALog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class AmqpSender {
    private final String TAG = "AMQPSender";

    public AmqpSender() {
    }

    @NonNull
    private List<Address> parseAddresses(List<String> ipList) {
        List<Address> addresses = new ArrayList<>();
        try {
            for (int i = 0; i < ipList.size(); i++) {
                String ipAndPort = ipList.get(i);
                String[] splitResult = ipAndPort.split(":");
                addresses.add(new Address(splitResult[0], Integer.parseInt(splitResult[1])));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addresses;
    }

    public Channel openChannel(Connection connection, String exchangeName, String queueName, Set<String> bindKeySet) throws IOException {
        final Channel channel = connection.createChannel();
        // Publisher confirms are enabled, and prefetch is limited to one unacknowledged delivery
        // at a time.
        channel.confirmSelect();
        channel.basicQos(1);

        // The queue is non-durable, non-exclusive and not auto-deleted, and is capped at 10
        // messages; by default RabbitMQ drops the oldest message when the cap is reached.
        Map args = new HashMap();
        args.put("x-max-length", 10);
        channel.queueDeclare(queueName, false, false, false, args);
        for (String bindKey : bindKeySet) {
            channel.queueBind(queueName, exchangeName, bindKey);
        }
        return channel;
    }

    public Connection createConnection(String userName, String password, String vHost, List<String> ipList)
            throws IOException, TimeoutException {
        ALog.d(TAG, "createConnection, userName: " + userName + ", virtualHost: " + vHost + ", ipList: " + ipList.toString());
        ConnectionFactory connectionFactory = new ConnectionFactory();
        // The heartbeat is 20 seconds, and automatic recovery reconnects and restores channels
        // after a network failure.
        connectionFactory.setRequestedHeartbeat(20);
        connectionFactory.setUsername(userName);
        connectionFactory.setPassword(password);
        connectionFactory.setVirtualHost(vHost);
        connectionFactory.setAutomaticRecoveryEnabled(true);
        return connectionFactory.newConnection(parseAddresses(ipList));
    }
}
