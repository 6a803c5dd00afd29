// Stands in for the SDK's MQTT signal server: a moquette broker that lets in appId+host+userId with an auth token.
package stubserver;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class MqttBroker {
    private final Server server = new Server();
    /** {clientId, topic, payload} of every message published through the broker. */
    final List<String[]> seen = Collections.synchronizedList(new ArrayList<String[]>());
    /** Topic filters that clients have subscribed to, each member's <prefix>/uni/<userId> among them. */
    private final Set<String> subscribed = ConcurrentHashMap.newKeySet();

    void start(int port, final Dispatch dispatch) throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        // user name appId+host+userId, password a token the auth server gave to appId+userId
        IAuthenticator auth = (clientId, username, password) -> {
            String[] u = username == null ? new String[0] : username.split("\\+");
            return u.length == 3 && password != null
                    && (u[0] + "+" + u[2]).equals(dispatch.tokens.get(new String(password, StandardCharsets.UTF_8)));
        };
        IAuthorizatorPolicy any = new IAuthorizatorPolicy() {
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return true;
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                return true;
            }
        };
        AbstractInterceptHandler record = new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "stubserver";
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                String topic = msg.getTopicName();
                String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
                seen.add(new String[]{msg.getClientID(), topic, payload});
                super.onPublish(msg);
                // as the signal server does: a broadcast goes on to every member of its channel
                if (topic.endsWith("/broad")) {
                    String members = topic.substring(0, topic.length() - "broad".length()) + "uni/";
                    for (String to : subscribed) {
                        if (to.startsWith(members)) {
                            server.internalPublish(MqttMessageBuilders.publish().topicName(to).qos(msg.getQos()).retained(false)
                                    .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "stubserver");
                        }
                    }
                }
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscribed.add(msg.getTopicFilter());
            }

            @Override
            public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
                subscribed.remove(msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        };
        server.startServer(new MemoryConfig(p), Collections.singletonList(record), null, auth, any);
    }

    void stop() {
        server.stopServer();
    }
}
