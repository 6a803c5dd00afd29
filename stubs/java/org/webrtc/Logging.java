// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import android.util.Log;

import java.util.EnumSet;

public class Logging {
    public enum TraceLevel { TRACE_NONE, TRACE_DEFAULT, TRACE_DEBUG, TRACE_ALL }

    public enum Severity { LS_SENSITIVE, LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity debugOutput = Severity.LS_NONE;
    private static volatile String tracePath;
    private static volatile EnumSet<TraceLevel> traceLevels = EnumSet.noneOf(TraceLevel.class);

    /**
     * Setters only store here; WebRTC passes them to native code.
     */
    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
        tracePath = path;
        traceLevels = levels;
    }

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutput = severity;
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
