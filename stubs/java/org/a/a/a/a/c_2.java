// Stand-in for the MQTT client library's action listener (Paho IMqttActionListener under its short name).
package org.a.a.a.a;

public interface c_2 {

    void a(g token);

    void a(g token, Throwable exception);
}
