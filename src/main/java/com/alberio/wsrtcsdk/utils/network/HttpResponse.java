/*
 * Holds an HTTP result: a status code and body text read from a response stream, plus a message,
 * success flag and arbitrary data set by the caller.
 */
package com.alberio.wsrtcsdk.utils.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpResponse {
    protected Object data;
    protected boolean success;
    protected int statusCode = 0;
    protected String message = null;
    protected String body = null;

    public HttpResponse() {
        // The status starts at -1, overriding the field's 0, until setStatusCode is called.
        statusCode = -1;
        body = null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void readBody(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        // Reads in 1 KB chunks until read returns -1, so the whole stream is buffered in memory;
        // the input stream itself is left open for the caller to close.
        while ((length = inputStream.read(buffer, 0, buffer.length)) > -1) {
            byteArrayOutputStream.write(buffer, 0, length);
        }
        body = new String(byteArrayOutputStream.toByteArray(), "utf-8");
        byteArrayOutputStream.close();
    }

    public void setData(Object t) {
        this.data = t;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public String getBody() {
        return body;
    }
}
