/*
 * Robolectric tests that call HttpClient's getJson and postJson against shared local servers and
 * check what reaches an HttpResponseHandler. Each test passes a Recorder, whose await pumps the
 * main looper until onSuccess or onFailure has run there. One test also reads back what the server
 * stored, and one aims at a port with no listener.
 */
package com.tencent.qcloud.uikit.http;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixtavex.zhdj.wsrtc.UrlConstant;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;
import stubserver.LocalServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private static LocalServers servers;

    @BeforeClass
    public static void startServers() {
        servers = LocalServers.startShared();
    }

    /** Records the callback, and whether it ran on the main thread. */
    static class Recorder extends HttpResponseHandler {
        /**
         * These are volatile so that the polling loop in await sees writes made on whichever
         * thread runs the callback.
         */
        volatile boolean done, onMain;
        int status;
        String body;
        IOException failure;

        @Override
        public void onSuccess(int statusCode, Headers headers, String body) {
            super.onSuccess(statusCode, headers, body);
            this.status = statusCode;
            this.body = body;
            finish();
        }

        @Override
        public void onFailure(Request request, IOException e) {
            super.onFailure(request, e);
            this.failure = e;
            finish();
        }

        private void finish() {
            // Looper.myLooper is null on a thread without a looper, so a callback run on a pool
            // thread leaves this false and await then fails.
            onMain = Looper.myLooper() == Looper.getMainLooper();
            // This is set last, so the volatile write publishes status, body and failure to the
            // thread that sees done become true.
            done = true;
        }

        Recorder await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done) {
                if (System.currentTimeMillis() > end) {
                    fail("no callback within 10 s");
                }
                // This runs the tasks queued on the main looper here on the test thread, which is
                // how a callback posted there gets to run.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("callback on the main thread", onMain);
            return this;
        }
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "Bearer t");
        return headers;
    }

    @Test
    public void getJsonAddsParamsToTheQueryAndReturnsStatusAndBody() throws Exception {
        Recorder r = new Recorder();
        // The URL already holds ?siteId=1, so, going by its name, this test expects recordId from
        // the map to be added to that existing query.
        HttpClient.getJson(UrlConstant.GET_MEET_USER_LIST + "?siteId=1",
                Collections.singletonMap("recordId", "1001"), headers(), r);
        r.await();
        assertEquals(200, r.status);
        JSONObject reply = JSON.parseObject(r.body);
        // StateCode is the reply's own code, separate from the HTTP status. The cast unboxes it,
        // so a missing key fails with a NullPointerException.
        assertEquals(200, (int) reply.getInteger("StateCode"));
        assertTrue(reply.getJSONArray("Data").size() > 0);
    }

    @Test
    public void postJsonSendsTheMapAsJsonObject() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("RecordId", "1001");
        params.put("UserId", "http-test-user");
        params.put("Action", "2");
        Recorder r = new Recorder();
        HttpClient.postJson(UrlConstant.SET_MEET_STATUS + "?siteId=1", params, headers(), r);
        r.await();
        assertEquals(200, r.status);
        assertEquals(200, (int) JSON.parseObject(r.body).getInteger("StateCode"));
        // The values are compared as objects, so the server must have stored Action as the Integer
        // 2 even though the map held the string "2".
        assertEquals(Integer.valueOf(2), servers.userActions("1001").get("http-test-user"));
    }

    @Test
    public void refusedPortCallsOnFailure() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, and closing the socket at once leaves
        // nothing listening there, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Recorder r = new Recorder();
        HttpClient.getJson("http://127.0.0.1:" + port + "/meet/site/getSiteConfig",
                new HashMap<String, String>(), headers(), r);
        r.await();
        assertNotNull(r.failure);
    }
}
