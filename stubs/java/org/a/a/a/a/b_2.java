// Stand-in for the MQTT client library's disconnected-buffer options (Paho DisconnectedBufferOptions under its short name).
package org.a.a.a.a;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;

public class b_2 extends DisconnectedBufferOptions {

    public void a(boolean enabled) {
        setBufferEnabled(enabled);
    }

    public void a(int size) {
        setBufferSize(size);
    }

    public void b(boolean persist) {
        setPersistBuffer(persist);
    }

    public void c(boolean deleteOldest) {
        setDeleteOldestMessages(deleteOldest);
    }
}
