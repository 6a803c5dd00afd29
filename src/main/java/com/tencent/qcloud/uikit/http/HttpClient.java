/*
 * getJson and postJson each build an okhttp Request from a url and string params, then hand it to
 * send. send adds the headers, enqueues the call on the shared client and posts the outcome to the
 * main looper. Every HTTP status, 4xx and 5xx included, reaches onSuccess with the body read into
 * a string. Only transport errors and body-read errors reach onFailure.
 */
package com.tencent.qcloud.uikit.http;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON requests over okhttp3. The request runs on okhttp's threads; the handler is called on the
 * main thread, with the status and body of any HTTP answer, or with the failure.
 */
public class HttpClient {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for all requests, so calls share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** GET with the params added to the url's query. */
    public static void getJson(String url, Map<String, String> params, Map<String, String> headers,
                               HttpResponseHandler handler) {
        // HttpUrl.get throws IllegalArgumentException on a malformed url, here on the caller's
        // thread and before any handler call.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
        send(builder, headers, handler);
    }

    /** POST with the params sent as one JSON object. */
    public static void postJson(String url, Map<String, String> params, Map<String, String> headers,
                                HttpResponseHandler handler) {
        // fastjson writes the map as one flat object, e.g. {"name":"x"}, with every value sent as
        // a JSON string.
        String json = JSON.toJSONString(params);
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, json));
        send(builder, headers, handler);
    }

    private static void send(Request.Builder builder, Map<String, String> headers,
                             final HttpResponseHandler handler) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces any earlier value of the same name instead of adding a second
                // one.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        final Request request = builder.build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onFailure(request, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                // Status and headers are taken before the response is closed.
                final okhttp3.Headers responseHeaders = response.headers();
                final String body;
                try {
                    body = response.body().string();
                } catch (final IOException e) {
                    // A body that cannot be read is reported as a failure, through the same post
                    // to the main thread, and the finally block still closes the response.
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onSuccess(code, responseHeaders, body);
                    }
                });
            }
        });
    }
}
