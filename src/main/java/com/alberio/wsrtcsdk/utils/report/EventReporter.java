/*
 * Builds one log line per SDK event. A fluent builder collects category, action, message,
 * parameters, a failure flag and timing. report writes the line once, at error level for failures
 * and at info level otherwise. A single shared instance hands out a fresh builder per event, and
 * the setter aliases all lead to action, put and failed.
 */
package com.alberio.wsrtcsdk.utils.report;

import com.alberio.wsrtcsdk.utils.ALog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK event records (room, signal, auth, mix, dispatch, pull, push, preview), delivered to the SDK's own log.
 * A record is delivered once, however many times report() / send() are called on it.
 */
public class EventReporter {
    private static final String TAG = "EventReporter";
    private static final EventReporter instance = new EventReporter();

    public enum EventCategory {ROOM, SIGNAL, AUTH, MIX, DISPATCH, PULL, PUSH, PREVIEW}

    private EventReporter() {}

    public static EventReporter getInstance() {
        return instance;
    }

    public EventBuilder newEvent(EventCategory category) {
        return new EventBuilder(category);
    }

    /**
     * Same as newEvent; each call returns a new, independent builder.
     */
    public EventBuilder track(EventCategory category) {
        return new EventBuilder(category);
    }

    public EventBuilder builderEvent(EventCategory category) {
        return new EventBuilder(category);
    }

    public EventBuilder event(EventCategory category) {
        return new EventBuilder(category);
    }

    public static class EventBuilder {
        private final EventCategory category;
        private String action;
        private String message;
        private final Map<String, String> params = new LinkedHashMap<>();
        private boolean failed;
        private long beginTime;
        private long endTime;
        private boolean delivered;

        EventBuilder(EventCategory category) {
            this.category = category;
            // Timing starts when the builder is created; begin restarts it.
            this.beginTime = System.currentTimeMillis();
        }

        public EventBuilder action(String action) { this.action = action; return this; }
        public EventBuilder setAction(String action) { return action(action); }
        public EventBuilder event(String event) { return action(event); }
        public EventBuilder setEvent(String event) { return action(event); }
        public EventBuilder setEventName(String event) { return action(event); }
        public EventBuilder method(String method) { return action(method); }
        public EventBuilder api(String api) { return action(api); }

        public EventBuilder message(String message) { this.message = message; return this; }

        /**
         * Keys keep their first-insertion order in the output; putting a key again replaces its
         * value in place.
         */
        public EventBuilder put(String key, String value) { params.put(key, value); return this; }
        public EventBuilder param(String key, String value) { return put(key, value); }
        public EventBuilder addParam(String key, String value) { return put(key, value); }

        public EventBuilder failed() { this.failed = true; return this; }
        public EventBuilder fail() { return failed(); }
        public EventBuilder markFailed() { return failed(); }

        public EventBuilder begin() { this.beginTime = System.currentTimeMillis(); return this; }
        public EventBuilder end() { this.endTime = System.currentTimeMillis(); return this; }

        public EventBuilder build() { return this; }
        public EventBuilder record() { return this; }

        /**
         * synchronized, so when two threads report one builder, the delivered check and set run as
         * one step and the line is logged once.
         */
        public synchronized EventBuilder report() {
            // Later calls return without logging, even if fields changed since the first report.
            if (delivered) return this;
            delivered = true;
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(category).append(']');
            if (action != null) sb.append(" action=").append(action);
            if (message != null) sb.append(" message=").append(message);
            if (!params.isEmpty()) sb.append(" params=").append(params);
            // Added only after end was called: begin at 1000 and end at 1250 give costMs=250.
            if (endTime != 0) sb.append(" costMs=").append(endTime - beginTime);
            // A complete line looks like "[PUSH] action=start ok".
            sb.append(failed ? " failed" : " ok");
            if (failed) {
                ALog.e(TAG, sb.toString());
            } else {
                ALog.i(TAG, sb.toString());
            }
            return this;
        }

        public EventBuilder send() { return report(); }
    }
}
