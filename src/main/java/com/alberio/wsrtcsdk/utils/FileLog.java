/*
 * Appends timestamped lines to files named yyMMdd-N.txt in a Log folder under the app files
 * directory. The first write opens the newest file. A write that would take the current file to
 * singleFileLimit first moves to the next index through rotateLogFile. That step writes a device
 * header, may delete the oldest file to respect totalSizeLimit, and turns writing off when the
 * data partition is nearly full. logStream, logFile, logFileName and logDir are shared state along
 * this path.
 */
package com.alberio.wsrtcsdk.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileLog {
    private File logFile;
    private String logFileName, logDir;
    private FileOutputStream logStream;
    private SimpleDateFormat dateFormat;
    private StringBuilder logBuilder;
    private boolean writeEnabled = true;
    /**
     * 10 MiB, or 10485760 bytes; totalSizeLimit is computed once as 30 times this initial value,
     * so raising the single limit later leaves the total unchanged.
     */
    private int singleFileLimit = 10*1024*1024;
    private int totalSizeLimit = singleFileLimit*30;
    private Context context;

    static private final int DEF_MAX_SIZE = 10*1024*1024;
    static private final String POSIX_LINE_END = "\r\n";
    static private final String TAG = "FileLogUtil";
    static private final String DATE_FORMAT = "MM-dd HH:mm:ss.SSS";


    public FileLog(Context context) {
        this.context = context;
    }

    /**
     * Bytes use the platform default charset and are flushed on each call. On an IOException the
     * stream is closed and dropped, so the next logWithThrowable reopens a file through
     * openLogFile.
     */
    private void writeBytes(String str) {
        if (null == logStream) return;
        try {
            logStream.write(str.getBytes());
            logStream.flush();
        } catch (IOException io) {
            if (null != logStream) {
                try {
                    logStream.close();
                } catch (IOException io2) {/*do nothing*/}
                logStream = null;
            }
        }
    }

    /**
     * listSortedFiles orders files by modification time, oldest first, so index 0 is the one
     * removed. A false return makes rotateLogFile give up instead of creating a file.
     */
    private boolean deleteOldestLog() {
        if (null == logDir) {
            if (null == (logDir = resolveLogDir())) {
                return false;
            }
        }

        File dirFile = new File(logDir);
        if (dirFile.isDirectory()) {
            File[] fileList = FileUtils.listSortedFiles(logDir);
            if (fileList != null && fileList.length > 0) {
                return fileList[0].delete();
            }
        }
        return false;
    }

    /**
     * Opens the newest log file for appending, or starts a new one when today's date differs.
     * @return stream of the opened log file, or null on failure
     */
    private FileOutputStream openLogFile() throws FileNotFoundException {
        if (null == logDir) {
            if (null == (logDir = resolveLogDir())) {
                return null;
            }
        }
        File[] fileList = FileUtils.listSortedFiles(logDir);
        if (null == fileList) return null;

        String fileDate=null;
        int fileIndex=0;
        if (fileList.length <= 0) {
            return rotateLogFile();
        } else {
            // The last sorted entry is the newest file. For a name like 190507-3.txt the date part
            // is 190507 and the index 3; a name without a dash leaves fileDate null, so today's
            // index 0 is used.
            String[] pathParts = fileList[fileList.length - 1].getAbsolutePath().split("/");
            String lastFileName = pathParts[pathParts.length - 1]; //"160101-0.txt"
            String[] arr = null;
            if (lastFileName != null && (arr = lastFileName.split("\\.")).length > 0) {
                String[] nameParts = arr[0].split("-");
                if (nameParts.length >= 2) {
                    fileDate = nameParts[0];
                    fileIndex = Integer.valueOf(nameParts[1]);
                }
            }
        }

        SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyMMdd");
        String nowDate = fileDateFormat.format(new Date());
        if (!nowDate.equals(fileDate)) {
            fileDate = nowDate;
            fileIndex = 0;
        }

        logFileName = fileDate+"-"+fileIndex + ".txt";
        if (null == logFileName) {
            return null;
        }

        logFile = new File(logDir, logFileName);
        File parent = logFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return null;
        }

        return new FileOutputStream(logFile,true);
    }

    private FileOutputStream rotateLogFile() throws FileNotFoundException {
        if (null == logDir && null == (logDir = resolveLogDir())) {
            return null;
        }

        // At 102400 bytes or less free, writing is switched off and stays off until
        // setWriteEnabled(true).
        long freeSpace = FileUtils.getAvailableDataBytes();
        if (freeSpace <=100*1024) {
            writeEnabled = false;
            return null;
        }

        if (null == logDir && null == (logDir = resolveLogDir())) {
            return null;
        }

        // Example with defaults: 295 MiB stored plus 10 MiB for a new file reaches 300 MiB, so the
        // oldest file is deleted; only one file is removed per rotation.
        if (FileUtils.getDirectorySize(logDir)
                + singleFileLimit >= totalSizeLimit) {
            if (!deleteOldestLog()) return null;
        }

        String fileDate=null;
        int fileIndex=0;
        String[] arr;
        if (null != logFileName && (arr = logFileName.split("\\.")).length > 0) {
            String[] nameParts = arr[0].split("-");
            if (nameParts.length >= 2) {
                fileDate = nameParts[0];
                fileIndex = Integer.valueOf(nameParts[1]);
            }
        }

        SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyMMdd");
        String nowDate = fileDateFormat.format(new Date());
        // The index climbs only within a day: after 190507-3.txt comes 190507-4.txt, while on a
        // new day, or for the first file when logFileName is null, it is today's -0 file.
        if (nowDate.equals(fileDate)) {
            fileIndex++;
        } else {
            fileIndex = 0;
            fileDate = nowDate;
        }

        logFileName = fileDate+"-"+fileIndex + ".txt";
        if (null == logFileName) {
            return null;
        }

        logFile = new File(logDir, logFileName);
        File parent = logFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return null;
        }

        this.logStream = new FileOutputStream(logFile,true);

        if (null != logStream) {
            writeBytes(buildDeviceHeader());
        }
        return logStream;
    }

    private String buildDeviceHeader() {
        String header_info1, header_info2, header_info3;
        // Device's model
        header_info1 = "PHONE MODEL:" + Build.MODEL + POSIX_LINE_END;
        // Device's SDK version
        header_info2 = "ANDROID SDK:" + Build.VERSION.SDK + POSIX_LINE_END;
        // Release version
        header_info3 = "ANDROID RELEASE:" + Build.VERSION.RELEASE + POSIX_LINE_END;

        return header_info1 + header_info2 + header_info3;
    }

    /**
     * Returns the absolute path of a Log subfolder, creating it if absent, or null when
     * FileUtils.getAppFilesDir returns null.
     */
    private String resolveLogDir() {
        File filesDir = FileUtils.getAppFilesDir(this.context);
        File dirFile = null;
        String ret=null;
        if (null != filesDir) {
            dirFile = new File(filesDir, "Log");
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            ret = dirFile.getAbsolutePath();
        }
        Log.i("ALog", "log location dir : "+ret);
        return ret;
    }

    /**
     * Set max size, 10M in default.
     * @param byteLen
     */
    public void setSingleFileSize(int byteLen) {
        // Sizes below the 10 MiB default are ignored, so this can only raise the limit.
        if (byteLen < DEF_MAX_SIZE) return;
        singleFileLimit = byteLen;
    }

    public void log(String TAG, String msg) {
        logWithThrowable(TAG, msg, null);
    }

    public synchronized void logWithThrowable(String TAG, String msg, Throwable tr) {
        if (!writeEnabled) {
            return;
        }
        if (null == TAG || null == msg) {
            return;
        }
        // dateFormat and logBuilder are created lazily and reused between calls, which the
        // synchronized modifier serializes.
        if (null == dateFormat) {
            dateFormat = new SimpleDateFormat(DATE_FORMAT);
        }
        if (null == logBuilder) {
            logBuilder = new StringBuilder(1024);
        }
        String date = dateFormat.format(new java.sql.Date(System.currentTimeMillis()));
        String tid  = String.valueOf(Thread.currentThread());

        // Entry layout: date, thread description and tag separated by tabs, then the message
        // ending in CRLF, then the stack trace if one is given.
        logBuilder.setLength(0);
        logBuilder.append(date+"\t");
        logBuilder.append(tid+"\t");
        logBuilder.append(TAG+"\t");
        logBuilder.append(msg + POSIX_LINE_END);
        if (null != tr) {
            logBuilder.append(Log.getStackTraceString(tr));
        }
        String logStr = logBuilder.toString();
        if (null == logStream) {
            try {
                logStream = openLogFile();
            } catch (FileNotFoundException fe) {
            }
        }
        if (null != logStream && null!= logFile) {
            // The check runs before writing, so the entry that would reach the limit starts the
            // next file; if rotation returns null, writeBytes sees no stream and drops the entry.
            if (logFile.length()+logStr.length() >= singleFileLimit) {
                try {
                    logStream = rotateLogFile();
                } catch (FileNotFoundException fe) {
                }
            }
            writeBytes(logStr);
        } else {
            Log.w(FileLog.TAG, "写入Log失败!");
        }
    }

    public void setWriteEnabled(boolean enabled) {
        writeEnabled = enabled;
    }

    public void setTotalSizeLimit(int byteLen) {
        // Anything below 100 MiB, ten times the default file size, is ignored.
        if (byteLen < 10*DEF_MAX_SIZE) return;
        totalSizeLimit = byteLen;
    }
}
