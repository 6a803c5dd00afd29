// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final Value[] values;

    StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }
}
