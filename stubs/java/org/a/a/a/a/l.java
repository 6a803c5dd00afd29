// Stand-in for the MQTT client library's connect options (Paho MqttConnectOptions under its short name).
package org.a.a.a.a;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class l extends MqttConnectOptions {

    public void b(boolean cleanSession) {
        setCleanSession(cleanSession);
    }

    public void a(boolean automaticReconnect) {
        setAutomaticReconnect(automaticReconnect);
    }

    public void a(int keepAliveSeconds) {
        setKeepAliveInterval(keepAliveSeconds);
    }

    public void a(String userName) {
        setUserName(userName);
    }

    public void a(char[] password) {
        setPassword(password);
    }
}
