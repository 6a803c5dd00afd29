// Stand-in for the MQTT client library's action token (Paho IMqttToken under its short name).
package org.a.a.a.a;

import org.eclipse.paho.client.mqttv3.IMqttToken;

public class g {

    private final IMqttToken token;

    public g(IMqttToken token) {
        this.token = token;
    }
}
