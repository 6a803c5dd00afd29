// Stand-in for the MQTT client library's message type (Paho MqttMessage under its short name).
package org.a.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class o extends MqttMessage {

    public byte[] a() {
        return getPayload();
    }

    public void a(byte[] payload) {
        setPayload(payload);
    }

    public void b(boolean retained) {
        setRetained(retained);
    }

    public void b(int qos) {
        setQos(qos);
    }
}
