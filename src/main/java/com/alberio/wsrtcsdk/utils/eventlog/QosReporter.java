/*
 * Sends report bodies over HTTP and keeps failed ones in a file-based event log for a later retry.
 * New reports go through send with code 0 and the worker as tag, and a failure writes the body to
 * the log. resendCachedEvents replays logged lines with code -1 and the file name as tag, and a
 * success then deletes that file. All log-file work runs on one static single-thread executor, so
 * writes, reads, deletes and closes happen in the order they are queued. resendCachedEvents
 * creates eventStore, so it has to run before any path that uses it.
 */
package com.alberio.wsrtcsdk.utils.eventlog;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.network.AbstractWorker;
import com.alberio.wsrtcsdk.utils.network.HttpHeaderBuilder;
import com.alberio.wsrtcsdk.utils.network.HttpResponse;
import com.alberio.wsrtcsdk.utils.network.HttpSender;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class QosReporter implements HttpSender.ResponseListener{


    private static volatile QosReporter instance;
    private HttpSender httpClient;
    private AtomicInteger reportIndex;
    private FileEventLogWriter eventStore;

    private QosReporter() {
        HttpHeaderBuilder builder = new HttpHeaderBuilder();
        builder.readTimeout = 30000;
        httpClient = new HttpSender(builder.setJsonHeaders());
        // Registering this routes the shared client's HTTP results into onSuccess and onFailure.
        httpClient.setListener(this);
        // Starts at 1 and is appended to each report URL.
        reportIndex = new AtomicInteger(1);
    }


    /**
     * The volatile field with a second null check inside the lock lets only one instance be built
     * and published to all threads.
     */
    public static QosReporter getInstance() {
        if (instance == null) {
            synchronized (QosReporter.class) {
                if (instance == null) {
                    instance = new QosReporter();
                }
            }
        }
        return instance;
    }

    @Override
    public void onSuccess(int code, final HttpResponse response) {
        // -1：从缓存文件重发的请求，data 为文件名
        if (code == -1) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ALog.i("QosHttpClient", "report successfully. delete file");
                    eventStore.deleteLog((String)response.getData());
                }
            });

        }
    }

    @Override
    public void onFailure(int code, final HttpResponse response) {
        // 0：新的上报请求，失败后写入缓存文件
        if (code == 0) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The cast holds for code 0 because report and send pass the worker itself as
                    // the tag.
                    eventStore.write(((AbstractWorker)response.getData()).getBody());

                }
            });
        }
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void resendCachedEvents(final Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The null check makes the replay run once for this instance, and later calls do
                // nothing.
                if (eventStore == null) {
                    ALog.i("QosHttpClient", "read from EventLog Directory");
                    eventStore = new FileEventLogWriter(context);
                    List<String> logs = eventStore.getRemainingLogs();
                    if (logs == null) {
                        return;
                    }
                    for (String log : logs) {
                        // The expected format is "file;;body". A line without ";;" makes parts[1]
                        // throw when getBody is called.
                        final String[] parts = log.split(";;");
                        send(new AbstractWorker() {
                            @Override
                            public String getBody() {
                                return parts[1];
                            }
                        }, -1, parts[0]);
                    }

                }
            }
        });
    }

    public void report(final AbstractWorker worker) {
        if (worker instanceof PushReport) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Whatever is left in the log is read and cleared, then sent in front of this
                    // report's body as one merged request.
                    final String cached = eventStore.readAndClear();
                    if (!TextUtils.isEmpty(cached)) {
                        ALog.i("QosHttpClient","merge request");
                        final String request = worker.getBody();
                        AbstractWorker worker = new AbstractWorker() {
                            @Override
                            public String getBody() {
                                return cached + request;
                            }
                        };
                        send(worker, 0, worker);
                    }
                }
            });
        } else {
            send(worker, 0, worker);
        }
    }

    public void send(final AbstractWorker worker, int code, Object tag) {
        // This is checked before the increment below, so a log-file close is queued when the index
        // about to be used is 201, 402 and so on.
        if (reportIndex.get() % 201 == 0) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ALog.i("QosHttpClient", "create a new event log file");
                    eventStore.close();
                }
            });
        }
        // The URL and its index are set on the shared client before enqueueing, so concurrent
        // senders can interleave.
        httpClient.setUrl(ConfigLoader.getInstance().getProperty("qos_url", "http://qoslog.example") + "/report.php?reportIndex=" + reportIndex.getAndIncrement());
        httpClient.enqueue(worker, code, tag);
    }



}
