/*
 * Static logging facade that sends each message to two places: a FileLog created by init, and
 * Android logcat. File output is not filtered by level, so after init every call is written to the
 * file with a one-letter level prefix and a tab. Logcat output is dropped for levels below the
 * configured threshold. The file-size and write-enable setters only forward to the FileLog and do
 * nothing until init has created it.
 */
package com.alberio.wsrtcsdk.utils;

import android.content.Context;
import android.util.Log;

import com.alberio.wsrtcsdk.utils.eventlog.QosReporter;

public class ALog {
    static public final boolean DEBUG = true;
    private static final String TAG = "ALog";

    /**
     * Levels are ordered so a higher number is more severe; LOG_LEVEL_NONE sits above ERROR, so
     * setting it stops all logcat output.
     */
    public static final int LOG_LEVEL_VERBOSE = 0;
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_NONE = 5;
    /**
     * Threshold for logcat only; it starts at DEBUG, so v() reaches the file but not logcat by
     * default.
     */
    private static int LOG_LEVEL = LOG_LEVEL_DEBUG;

    private static FileLog mFileLog = null;

    private ALog() {}

    public static void init(Context context) {
        if (context == null) return;
        // Only the first non-null context creates the FileLog; later calls keep it but still
        // trigger the QoS resend below.
        if (null == mFileLog) {
            mFileLog = new FileLog(context);
        }
        QosReporter.getInstance().resendCachedEvents(context);
    }

    /**
     * Values outside 0..5 are ignored and the current level stays.
     */
    public static void setLogLevel(int level) {
        if (level >= LOG_LEVEL_VERBOSE && level <= LOG_LEVEL_NONE) {
            LOG_LEVEL = level;
        }
    }

    public static void setIsWriteToFile(boolean enabled) {
        if (null!=mFileLog) {
            mFileLog.setWriteEnabled(enabled);
        }
    }

    /**
     * Negative sizes are dropped here; FileLog also ignores anything under its 10 MiB default.
     */
    public static void setSingleFileSize(int byteLen) {
        if (byteLen < 0) return;
        if (null!=mFileLog) {
            mFileLog.setSingleFileSize(byteLen);
        }
    }

    public static void setTotalFileSize(int byteLen) {
        if (byteLen < 0) return;
        if (null!=mFileLog) {
            mFileLog.setTotalSizeLimit(byteLen);
        }
    }

    public static void v(String tag, String msg) {
        if (null!=mFileLog) {
            mFileLog.log(tag, "V\t"+msg);
        }
        // Example: with LOG_LEVEL set to WARN (3), 3 > 0 returns here, whereas e() compares 3 > 4,
        // which is false, so it reaches logcat.
        if (LOG_LEVEL > LOG_LEVEL_VERBOSE) return;
        Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (null!=mFileLog) {
            mFileLog.logWithThrowable(tag, "V\t"+msg, tr);
        }
        if (LOG_LEVEL > LOG_LEVEL_VERBOSE) return;
        Log.v(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (null!=mFileLog) {
            mFileLog.log(tag, "D\t"+msg);
        }
        if (LOG_LEVEL > LOG_LEVEL_DEBUG) return;
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (null!=mFileLog) {
            mFileLog.logWithThrowable(tag, "D\t"+msg, tr);
        }
        if (LOG_LEVEL > LOG_LEVEL_DEBUG) return;
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (null!=mFileLog) {
            mFileLog.log(tag, "I\t"+msg);
        }
        if (LOG_LEVEL > LOG_LEVEL_INFO) return;
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (null!=mFileLog) {
            mFileLog.logWithThrowable(tag, "I\t"+msg, tr);
        }
        if (LOG_LEVEL > LOG_LEVEL_INFO) return;
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (null!=mFileLog) {
            mFileLog.log(tag, "W\t"+msg);
        }
        if (LOG_LEVEL > LOG_LEVEL_WARN) return;
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (null!=mFileLog) {
            mFileLog.logWithThrowable(tag, "W\t"+msg, tr);
        }
        if (LOG_LEVEL > LOG_LEVEL_WARN) return;
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        if (null!=mFileLog) {
            mFileLog.log(tag, "E\t"+msg);
        }
        if (LOG_LEVEL > LOG_LEVEL_ERROR) return;
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (null!=mFileLog) {
            mFileLog.logWithThrowable(tag, "E\t"+msg, tr);
        }
        if (LOG_LEVEL > LOG_LEVEL_ERROR) return;
        Log.e(tag, msg, tr);
    }
}
