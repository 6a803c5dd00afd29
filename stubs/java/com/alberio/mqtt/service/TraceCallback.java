// Stand-in for the MQTT Android service's trace callback interface.
package com.alberio.mqtt.service;

public interface TraceCallback {

    void traceDebug(String tag, String message);

    void traceError(String tag, String message);

    void traceException(String tag, String message, Exception e);
}
