/*
 * Appends event-log lines to a file named by its opening time inside an EventLog folder under the
 * app files directory, and lets callers collect, clear or delete those files. write opens a file
 * lazily. close ends the current file and at once opens a new one, so the writer keeps an open
 * file across calls. getRemainingLogs returns the other files and prunes empty or stale ones,
 * while readAndClear empties the open file after reading it. All methods resolve logDir once and
 * reuse it.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alberio.wsrtcsdk.utils.FileUtils;
import com.alberio.wsrtcsdk.utils.network.DateDiffUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 事件写入本地管理类
 */
public final class FileEventLogWriter {

    /**
     * The file currently being written; getRemainingLogs skips it and readAndClear reads and
     * empties it.
     */
    private File logFile;
    /**
     * Null until a file is opened, and null again after a failed write, which makes the next write
     * open a file anew.
     */
    private FileOutputStream outputStream;
    private Context context;
    private String logDir;

    public FileEventLogWriter(Context context) {
        this.context = context;
    }

    /**
     * 读取文件内容
     * @param f {@link File}
     * @return  文件内容
     */
    private String readFile(File f){
        // Each line is given a "\n" ending, so the "\r\n" endings that write adds come back as
        // "\n".
        StringBuilder sb = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            String line;
            while ((line = in.readLine())!= null) {
                sb.append(line).append("\n");
            }
        }catch (IOException err){
            // A read error is printed, and whatever was read before it is still returned.
            err.printStackTrace();
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 写入文件内容
     * @param str str
     */
    private void writeBytes(String str) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.write(str.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            // The broken stream is closed and dropped so that the next write opens a file again
            // instead of reusing it.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    // ignore this exception
                }
                outputStream = null;
            }
        }
    }

    /**
     * open file with FileOutputStream
     */
    private void openLogFile() {
        if (logDir == null) {
            logDir = resolveLogDir();
            if (logDir == null) {
                return;
            }
        }
        // Names have one-second resolution; two opens in the same second get the same name, and
        // append mode keeps what the earlier one wrote.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String dateLabel = dateFormat.format(new Date());
        String fileName = dateLabel + ".log";
        logFile = new File(logDir, fileName);
        File parent = logFile.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                return;
            }
        }
        try {
            outputStream = new FileOutputStream(logFile, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the absolute path of EventLog under the app files directory, creating the folder if
     * needed, or null when FileUtils gives no root.
     */
    private String resolveLogDir() {
        File rootDirectory = FileUtils.getAppFilesDir(context);
        String logDir = null;
        if (rootDirectory != null) {
            File logRootDir = new File(rootDirectory, "EventLog");
            if (!logRootDir.exists()) {
                logRootDir.mkdir();
            }
            logDir = logRootDir.getAbsolutePath();
        }
        Log.i("FileEventLogUtil", "log location dir : " + logDir);
        return logDir;
    }

    /**
     * Rotates files: the current stream is closed, then a new file named by the current time is
     * opened.
     */
    public synchronized void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        openLogFile();
    }

    /**
     * Synchronized with close and readAndClear, so a write cannot run between closing and
     * reopening or during a read-and-clear.
     */
    public synchronized void write(String str) {
        if (outputStream == null) {
            openLogFile();
        }
        if (outputStream == null || logFile == null) {
            Log.w("FileEventLogUtil", "write event log unsuccessfully!");
            return;
        }
        // Every entry ends with "\r\n", one entry per line, and writeBytes flushes it at once.
        writeBytes(str + "\r\n");
    }

    /**
     * Returns "name;;content" for each non-empty file at most 7 days old, and deletes empty or
     * older files. The file this writer has open is left alone.
     */
    public List<String> getRemainingLogs() {
        if (logDir == null) {
            logDir = resolveLogDir();
            if (logDir == null) {
                return null;
            }
        }
        List<String> logs = new LinkedList<>();
        File dir = new File(logDir);
        StringBuilder sb = new StringBuilder();
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // listFiles can return null, for example on an IO error; then there is nothing to read.
            if (files == null) {
                return logs;
            }
            for (File file : files) {
                if (file.equals(logFile)) {
                    continue;
                }
                if (file.length() != 0) {
                    // A name such as "yyyyMMdd_HHmmss.log" splits on dots, and its first part is
                    // the date checked against the same pattern.
                    String[] names = file.getName().split("\\.");
                    // xxxxxxxx_xxxxxx.log
                    Log.i("FileEventLogUtil", "getRemainingLogs:" + Arrays.toString(names));
                    // A name made only of dots splits to nothing, and that file is left in place.
                    if (names.length == 0) {
                        continue;
                    }
                    String date = names[0];
                    if (DateDiffUtil.daysBetween(date, "yyyyMMdd_HHmmss") <= 7) {
                        // Each item is the file name, ";;", then the content; the name cannot
                        // contain ";;", so splitting on the first one recovers the name for
                        // deleteLog.
                        sb.append(file.getName()).append(";;").append(readFile(file));
                        logs.add(sb.toString());
                        sb.setLength(0);
                        continue;
                    }
                }
                // Reached for empty files and for those past the age limit; the open file never
                // gets here.
                file.delete();
            }
        }
        return logs;
    }

    /**
     * Takes a bare name inside the log directory, such as one from getRemainingLogs; gives false
     * if no directory is found or the delete fails.
     */
    public boolean deleteLog(String fileName) {
        if (logDir == null) {
            logDir = resolveLogDir();
            if (logDir == null) {
                return false;
            }
        }
        File file = new File(logDir, fileName);
        return file.delete();
    }

    /**
     * Gives null when no file has been opened yet; empty content is returned without truncating.
     */
    public synchronized String readAndClear() {
        if (logFile == null) {
            return null;
        }
        String content = readFile(logFile);
        if (TextUtils.isEmpty(content)) {
            return content;
        }
        FileOutputStream outputStream = null;
        try {
            // Opening without append truncates the file to zero length; the writer's own stream is
            // in append mode, so its later lines land at the new end of the file.
            outputStream = new FileOutputStream(logFile, false);
            outputStream.write(new byte[0]);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }
}
