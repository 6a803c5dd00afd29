// Stand-in for the MQTT client library's delivery token (Paho IMqttDeliveryToken under its short name).
package org.a.a.a.a;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

public class e extends g {

    public e(IMqttDeliveryToken token) {
        super(token);
    }
}
