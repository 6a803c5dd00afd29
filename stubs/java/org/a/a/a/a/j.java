// Stand-in for the MQTT client library's client callback (Paho MqttCallbackExtended under its short name).
package org.a.a.a.a;

public interface j {

    void a(boolean reconnect, String serverURI);

    void a(String topic, o message);

    void a(Throwable cause);

    void a(e token);
}
