package com.ixtavex.zhdj.wsrtc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alberio.wsrtcsdk.LocalSdk;
import com.ixtavex.zhdj.MyApplication;
import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.activity.advance.AdvanceLiveActivity;
import com.ixtavex.zhdj.wsrtc.manager.ChannelManager;
import com.alberio.wsrtcsdk.sdk.Recorder;
import com.alberio.wsrtcsdk.utils.SecurityUtils;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;
import java.nio.charset.StandardCharsets;

import stubserver.LocalServers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The meeting screen against the local servers: {@code @Rule public ScreenRule screen = new ScreenRule();}
 * then launch(meeting(...)) and wait for what the screen shows; the screen is destroyed after the test.
 */
public class ScreenRule extends ExternalResource {
    /** Meeting 1001 of site 1 in stubs/server/stubserver/data.json, its owner and a member. */
    public static final String MEETING = "1001", OWNER = "u1", MEMBER = "u2";
    /** The timeout of every wait, in ms. */
    public static final long TIMEOUT = 15000;
    /** The site's app id, and the owner topic prefix of the meeting's users. */
    public static final String APP = LocalSdk.APP_ID, TOPIC = "meet_local/" + APP + "/" + MEETING + "/uni/";

    /** The local servers (started, the SDK's config written and read again, before each test). */
    public LocalServers servers;
    /** The screen of the last launch, or null. */
    public ActivityController<AdvanceLiveActivity> controller;
    /** The owner's MQTT client, connected by the first ownerSends. */
    private MqttClient owner;

    /** Starts the servers. */
    @Override
    protected void before() throws Throwable {
        servers = LocalSdk.start();
    }

    /** Destroys the launched screen (its teardown quits the channels) and waits for the RTC thread. */
    @Override
    protected void after() {
        // The owner client exists only if ownerSends ran; close after disconnect releases it.
        if (owner != null) {
            try {
                owner.disconnect();
                owner.close();
            } catch (MqttException e) {
                // after() cannot throw checked exceptions, so the MQTT failure fails the test as
                // an AssertionError.
                throw new AssertionError(e);
            }
        }
        if (controller != null) {
            // Destroying the screen queues the leave on the RTC thread; draining waits for it
            // before the next test.
            controller.pause().stop().destroy();
            drainRtcThread();
        }
    }

    /** The Intent the host app starts the screen with: meeting 1001 of site 1 for userId, owner u1, any number of speakers. */
    public static Intent meeting(String userId) {
        return new Intent(RuntimeEnvironment.getApplication(), AdvanceLiveActivity.class)
                .putExtra("ChannelName", MEETING).putExtra("CreateUserId", OWNER).putExtra("PullId", MEETING)
                .putExtra("PullUrl", "rtmp://127.0.0.1/live/" + MEETING).putExtra("PushUrl", "")
                .putExtra("Record", 0).putExtra("Spokers", 0).putExtra("SiteId", 1)
                .putExtra("UserId", userId).putExtra("Token", "token-" + userId);
    }

    /** Creates, starts, resumes and shows AdvanceLiveActivity with the intent; returns it. */
    public AdvanceLiveActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(AdvanceLiveActivity.class, intent).setup();
        return controller.get();
    }

    /** Launches the intent and waits until its user's pull-success message reached the owner; returns the screen. */
    public AdvanceLiveActivity join(Intent intent) {
        AdvanceLiveActivity activity = launch(intent);
        String user = intent.getStringExtra("UserId");
        // On timeout the failure message is the screen's content log.
        assertTrue(log(activity), waitFor(() -> sent(user, ChannelManager.WSRTC_PULL_STREAM_SUCCESS)));
        return activity;
    }

    /** Whether the broker saw user's command on the owner's topic. */
    public boolean sent(String user, String command) {
        for (String[] m : servers.mqttMessages()) {
            // Each message is sender, topic and payload; the command is matched with its quotes,
            // so one command that is a prefix of another does not match.
            if (m[0].equals(user) && m[1].equals(TOPIC + OWNER) && m[2].contains("\"" + command + "\"")) {
                return true;
            }
        }
        return false;
    }

    /** The owner, logged in with the auth server's token, sends the command (with more content, e.g. ,"data":{...}) to user's topic. */
    public void ownerSends(String user, String command, String more) throws Exception {
        // Connected once per test and reused; after() disconnects it.
        if (owner == null) {
            // The auth token is the SHA-1 of app id, owner and app key; the auth server answers
            // with the token used as the MQTT password.
            String auth = Recorder.post("https://127.0.0.1:" + LocalServers.DISPATCH_PORT + "/sls/room/auth", "{\"command\":\"auth\",\"appId\":\""
                    + APP + "\",\"userId\":\"" + OWNER + "\",\"token\":\"" + SecurityUtils.sha1(APP + OWNER + LocalSdk.APP_KEY) + "\"}");
            MqttConnectOptions options = new MqttConnectOptions();
            // The MQTT user name is app id, host and user joined by '+'.
            options.setUserName(APP + "+" + LocalSdk.HOST + "+" + OWNER);
            options.setPassword(JSONObject.parseObject(auth).getString("token").toCharArray());
            // A client id that is new each time, since a broker drops an open connection when
            // another connects with the same id.
            owner = new MqttClient("tcp://127.0.0.1:" + servers.mqttPort(), "owner-" + System.nanoTime(), new MemoryPersistence());
            owner.connect(options);
        }
        // The extra content goes right after "ext":"", so it must start with a comma or be empty.
        String message = "{\"from\":\"" + OWNER + "\",\"fromChannel\":\"" + MEETING + "\",\"to\":\"" + user + "\",\"toChannel\":\""
                + MEETING + "\",\"type\":2,\"content\":{\"command\":\"" + command + "\",\"ext\":\"\"" + more + "}}";
        // Sent with QoS 1 and not retained.
        owner.publish(TOPIC + user, message.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (then returns true) or TIMEOUT passes (false). */
    public static boolean waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return true;
                }
                // False comes only after a check that failed past the deadline, so the condition
                // is tried at least once.
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition, or an interrupt while sleeping, fails the test as
            // an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** The text of the screen's content log. */
    public static String log(Activity screen) {
        return ((TextView) screen.findViewById(R.id.content_log)).getText().toString();
    }

    /** Waits for the text in the content log; true when it came. */
    public boolean waitForLog(final String text) {
        return waitFor(() -> log(controller.get()).contains(text));
    }

    /** Waits for a dialog shown since the launch (it may be gone again) whose views contain the text; returns it or null. */
    public static Dialog waitForDialog(final String text) {
        // An array, as the lambda cannot assign a local variable.
        final Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Dialogs without a window are skipped.
                if (d.getWindow() != null && viewsContain(d.getWindow().getDecorView(), text)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Whether a TextView in the tree under v shows the text. */
    private static boolean viewsContain(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (viewsContain(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits until what is queued on the application's RTC thread so far has run; false when it never
     * does (an exception in an earlier task ends the thread).
     */
    public static boolean drainRtcThread() {
        final CountDownLatch done = new CountDownLatch(1);
        ((MyApplication) RuntimeEnvironment.getApplication()).runOnRtcThread(done::countDown);
        // The latch counts down only when the RTC thread gets to this task, after all tasks queued
        // before it.
        return waitFor(() -> done.getCount() == 0);
    }
}
