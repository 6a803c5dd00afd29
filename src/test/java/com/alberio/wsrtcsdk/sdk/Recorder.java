package com.alberio.wsrtcsdk.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveListener;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveRole;
import com.alberio.wsrtcsdk.sdk.scene.live.WSVChannelUser;

import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Records the SDK's live-scene callbacks as lines of text, and waits for them or for the servers while idling the main looper. */
public class Recorder extends WSRTCLiveListener {
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** Width x height of the first local frame, once it is reported. */
    public volatile String localFrame;

    /** A back (0) and a front (1) camera, as a phone has: the anchor's mix layout reads the camera's orientation. */
    public static void addCameras() {
        // Ids 0 and 1 double as facing values: CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is
        // 1.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** The next event starting with prefix, skipping others; fails after 15 s. */
    public String next(String prefix) throws InterruptedException {
        StringBuilder skipped = new StringBuilder();
        // Each round idles the main looper first, so callbacks posted there run and can add events
        // before the poll.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String e = events.poll(10, TimeUnit.MILLISECONDS);
            if (e != null && e.startsWith(prefix)) {
                return e;
            }
            // Skipped events are kept for the failure message. An empty poll adds nothing.
            skipped.append(e == null ? "" : "\n" + e);
        }
        throw new AssertionError("no event " + prefix + ", only:" + skipped);
    }

    /** Waits up to 15 s for the condition, idling the main looper. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that is already true returns without
        // idling.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The peers the local media server holds in a mix room ("status" action), or null when it has no such room. */
    public static String mixPeers(String room) {
        // Port 18444 is the local media server's mix control. A non-200 reply makes this return
        // null.
        return post("https://127.0.0.1:18444/mix_control?v=2", "{\"action\":\"status\",\"room\":\"" + room + "\"}");
    }

    /** A command of a user the test plays on the room server's HTTP interface (the engine allows one SDK user per process). */
    public static void room(String command, String userId, String roomId, String param) {
        // The JSON is built by concatenation without escaping. Ids must not contain quotes or
        // backslashes, and param is inserted raw as the members of the param object.
        String reply = post("https://127.0.0.1:18443/sls/room", "{\"command\":\"" + command + "\",\"appId\":\"" + LocalSdk.APP_ID
                + "\",\"userId\":\"" + userId + "\",\"roomId\":\"" + roomId + "\",\"param\":{" + param + "}}");
        // A non-200 reply (null) also fails here. Any reply without "status":0 is treated as a
        // refusal.
        if (reply == null || !reply.contains("\"status\":0")) {
            throw new AssertionError(command + ": " + reply);
        }
    }

    /** The reply body of a POST, or null when the status is not 200. */
    public static String post(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // With output enabled, HttpURLConnection sends the request as a POST.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Error bodies are never read, so any status other than 200 gives null.
            if (c.getResponseCode() != 200) {
                return null;
            }
            // The "\\A" delimiter reads the whole body as one token. An empty body makes next()
            // throw, which is wrapped below.
            return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            // Connection and I/O errors fail the test instead of coming back as null.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onChannelCreated(String channelId, String userId) {
        events.add("created " + channelId + " " + userId);
    }

    @Override
    public void onChannelDestroyed(String channelId) {
        events.add("destroyed " + channelId);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        events.add("error " + errorCode + " " + errorMsg);
    }

    @Override
    public void onRoleChanged(String channelId, String userId, WSRTCLiveRole role) {
        events.add("role " + channelId + " " + userId + " " + role);
    }

    @Override
    public void onFirstLocalVideoFrame(String channelId, int trackId, int width, int height) {
        // Kept in a field rather than queued, so next() never sees or skips it.
        localFrame = width + "x" + height;
    }

    @Override
    public void onStatusInfo(String key, Bundle result) {
        // Only status reports carrying a USER_ACTION become events, for example "stats PUSH".
        if (result != null && result.getString("USER_ACTION") != null) {
            events.add("stats " + result.getString("USER_ACTION"));
        }
    }

    @Override
    public void onVChannelJoined(String vChannelId, String userId) {
        events.add("vjoined " + vChannelId + " " + userId);
    }

    @Override
    public void onVChannelQuit(String vChannelId, String userId) {
        events.add("vquit " + vChannelId + " " + userId);
    }

    @Override
    public void onVChannelUpdate(List<WSVChannelUser> users) {
        // For example "vupdate v1/u1 v2/u2". An empty list gives just "vupdate".
        StringBuilder sb = new StringBuilder("vupdate");
        for (WSVChannelUser u : users) {
            sb.append(' ').append(u.vChannelId).append('/').append(u.userId);
        }
        events.add(sb.toString());
    }
}
