package com.tencent.qcloud.uikit.http;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * Callbacks of HttpClient, called on the main thread. Callers override what they need.
 */
public class HttpResponseHandler {

    /**
     * Both methods are empty, so an outcome a caller does not override is ignored.
     */
    public void onSuccess(int statusCode, Headers headers, String body) {
    }

    public void onFailure(Request request, IOException e) {
    }
}
