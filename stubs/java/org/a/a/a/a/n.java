// Stand-in for the MQTT client library's checked exception (Paho MqttException under its short name).
package org.a.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttException;

public class n extends MqttException {

    public n(MqttException cause) {
        super(cause.getReasonCode(), cause.getCause());
    }
}
