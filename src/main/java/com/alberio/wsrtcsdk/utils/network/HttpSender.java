/*
 * Sends HTTP requests to a stored URL, using the method, timeouts, headers and retry count held in
 * an HttpHeaderBuilder, either on the caller's thread or on a shared pool. send, sendDefault,
 * sendRequest and enqueue all reach performRequest. performRequest opens the connection, writes
 * the worker's body, reads the body on status 200 and turns known network exceptions into local
 * error codes. Each attempt fills the HttpResponse and calls the listener, even attempts that are
 * then retried, so one request can reach the listener several times. Retries wait one second,
 * increase worker.count and call performRequest again.
 */
package com.alberio.wsrtcsdk.utils.network;

import android.text.TextUtils;

import com.alberio.wsrtcsdk.utils.ALog;

import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

public class HttpSender {
    /**
     * Status codes stored only when an exception arrives before any HTTP response message was
     * read.
     */
    private static final int DEFAULT_UNKNOWN_HOST_ERROR = 2105;
    private static final int DEFAULT_SOCKET_TIMEOUT_ERROR = 2106;
    private static final int DEFAULT_BIND_ERROR = 2107;
    private static final int DEFAULT_CONNECT_ERROR = 2108;

    /**
     * Static, so every HttpSender shares the same cached pool, which creates threads as queued
     * requests need them.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final String logTag = "HttpSender";
    private String url;
    private HttpHeaderBuilder config;
    private ResponseListener listener;

    public HttpSender(HttpHeaderBuilder config) {
        this.config = config;

    }

    /**
     * Only status 200 counts as success, so any other code, such as 404 or the local codes above,
     * goes to onFailure.
     */
    private void notifyListener(int requestCode, HttpResponse resp) {
        if (listener != null) {
            if (resp.getStatusCode() == 200) {
                listener.onSuccess(requestCode, resp);
            } else {
                listener.onFailure(requestCode, resp);
            }

        }
    }

    /**
     * Decides whether performRequest should run again for this worker, based on the last status
     * code and exception.
     */
    private boolean shouldRetry(AbstractWorker worker, int retCode, Exception e) {
        boolean ret = false;

        if (worker == null) {
            return ret;
        }

        // worker.count is the number of retries already done. With retryCount 2 and count starting
        // at 0, attempts at count 0 and 1 may retry, and the one at count 2 cannot.
        if (config.retryCount > 0 && worker.count < config.retryCount) {
            ret = true;
            // Interrupted I/O other than a timeout, IllegalArgumentException and SSLException are
            // never retried. A timeout is retried, and so is any non-200 HTTP status such as 500.
            if ((e != null && ((e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))
                    | e instanceof IllegalArgumentException | e instanceof SSLException))) {
                ret = false;
            } else if ((retCode == 200) && e == null) {
                ret = false;
            }

            if (ret) {
                ALog.e(logTag, "retry: " + worker.count);
            }

        }
        return ret;
    }

    public HttpResponse send(AbstractWorker worker, int requestCode) {

        return sendRequest(worker, requestCode, null);
    }

    /**
     * Makes one attempt and, when shouldRetry allows it, recurses for the next attempt. It returns
     * the response of the last attempt.
     */
    public HttpResponse performRequest(AbstractWorker worker, String destURL, int requestCode, Object tag) {
        HttpResponse response = new HttpResponse();
        if (TextUtils.isEmpty(destURL)) {
            return response;
        }

        // A POST needs a worker to supply its body. Like an empty URL, this returns a response
        // with no status or message set.
        if (worker == null && "POST".equals(config.method)) {
            return response;
        }

        int retCode = -1;
        String message = null;
        Exception ex = null;

        ALog.d(logTag, "performHttpRequest: url:" + destURL);
        if (worker != null) {
            response.setSuccess(worker.isRunning());
        }
        HttpURLConnection conn = null;
        OutputStreamWriter writer = null;
        URL destUrlObj = null;

        try {
            destUrlObj = new URL(destURL);

            conn = (HttpURLConnection) destUrlObj.openConnection();
            // Plain http connections keep the platform defaults. HTTPS gets the custom factory and
            // hostname verifier only when HttpsUtil returns a context.
            if (conn instanceof HttpsURLConnection) {
                SSLContext sslContext = HttpsUtil.getSSLContext();
                if (sslContext != null) {
                    NoSSLv3Factory sslFactory = new NoSSLv3Factory(sslContext.getSocketFactory());
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
                    ((HttpsURLConnection) conn).setHostnameVerifier(HttpsUtil.getHostnameVerifier());
                }
            }

            if (config.connectTimeout > 0) {
                conn.setConnectTimeout(config.connectTimeout);
            }

            if (config.readTimeout > 0) {
                conn.setReadTimeout(config.readTimeout);
            }

            if (!TextUtils.isEmpty(config.method)) {
                conn.setRequestMethod(config.method);
            }

            for (Map.Entry<String, String> entry : config.headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Output is enabled for every method except GET, so a body can be written for POST or
            // any other method.
            if ("GET".equals(config.method)) {
                conn.setDoOutput(false);
            } else {
                conn.setDoOutput(true);
            }

            conn.setDoInput(true);
            conn.setUseCaches(config.compressed);

            // The body is written only when it is non-empty. For a GET, where output was disabled,
            // a body makes getOutputStream throw, and the catch below handles it.
            if (worker != null) {
                String body = worker.getBody();
                if (!TextUtils.isEmpty(body)) {
                    writer = new OutputStreamWriter(conn.getOutputStream());
                    ALog.i(logTag, "body: " + body);
                    writer.write(body);
                    writer.flush();
                }
            }

            // The message is read before the code, so a catch block can tell whether the server
            // already answered. If a 200 body read then times out, message and code 200 are kept,
            // and shouldRetry still retries because of the timeout.
            message = conn.getResponseMessage();
            retCode = conn.getResponseCode();
            if (retCode == HttpURLConnection.HTTP_OK) {
                response.readBody(conn.getInputStream());
                ALog.i(logTag, "response: " + response.getBody());
            }
        } catch (SocketTimeoutException e) {
            ex = e;
            // These defaults apply only when no message was read. Otherwise the real HTTP message
            // and code stay in place.
            if (message == null) {
                message = "网络连接错误";
                retCode = DEFAULT_SOCKET_TIMEOUT_ERROR;
            }
            e.printStackTrace();
        } catch (UnknownHostException e) {
            ex = e;
            if (message == null) {
                message = "网络连接错误";
                retCode = DEFAULT_UNKNOWN_HOST_ERROR;
            }
            e.printStackTrace();
        } catch (BindException e) {
            ex = e;
            if (message == null) {
                message = "网络连接不存在";
                retCode = DEFAULT_BIND_ERROR;
            }
            e.printStackTrace();
        } catch (ConnectException e) {
            ex = e;
            if (message == null) {
                message = "网络连接拒绝";
                retCode = DEFAULT_CONNECT_ERROR;
            }
            e.printStackTrace();
        } catch (MalformedURLException e) {
            // ex stays null here, so the response keeps status -1 and a null message.
            e.printStackTrace();
        } catch (Exception e) {
            ex = e;
            if (message == null) {
                // destUrlObj may still be null here, and then the message shows "null".
                message = "HTTP " + config.method + " to " + destUrlObj + " error: " + e.getMessage();
            }

            e.printStackTrace();
        } finally {
            // Runs on every attempt, both success and failure, so the response and listener always
            // see this attempt's result before the writer and connection are closed.
            ALog.i(logTag, "performHttpRequest: requestCode:" + requestCode + ", responseCode:" + retCode + ", response message:" + message);
            response.setStatusCode(retCode);
            response.setMessage(message);
            response.setData(tag);

            //第二步回调
            notifyListener(requestCode, response);

            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        // The response built above is discarded when a retry happens, and the caller gets the
        // retried call's result instead.
        if (shouldRetry(worker, retCode, ex)) {
            try {
                // If this sleep is interrupted, the exception is logged and the retry still goes
                // ahead.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            worker.count = worker.count + 1;
            return performRequest(worker, destURL, requestCode, tag);
        }

        return response;

    }

    public void enqueue(AbstractWorker worker) {
        enqueue(worker, 0, null);
    }

    /**
     * Runs on the shared pool and drops the returned response, so results reach the caller only
     * through the listener set with setListener.
     */
    public void enqueue(final AbstractWorker worker, final int requestCode, final Object tag) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                //第一步
                sendRequest(worker, requestCode, tag);
            }
        });
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * The URL used by sendRequest and by every method that goes through it.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public HttpResponse sendDefault(AbstractWorker worker) {
        return sendRequest(worker, 0, null);
    }

    //一进来的第一步,再performRequest
    public HttpResponse sendRequest(AbstractWorker worker, int requestCode, Object tag) {
        // If no URL has been set, the request returns without connecting.
        return performRequest(worker, url, requestCode, tag);
    }

    public interface ResponseListener {
        void onSuccess(int requestCode, HttpResponse resp);

        void onFailure(int requestCode, HttpResponse resp);
    }
}
