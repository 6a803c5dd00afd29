// Stand-in for the MQTT client library's message listener (Paho IMqttMessageListener under its short name, no throws clause).
package org.a.a.a.a;

public interface f {

    void a(String topic, o message);
}
