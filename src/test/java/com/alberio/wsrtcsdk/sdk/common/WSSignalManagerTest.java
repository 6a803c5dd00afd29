/*
 * Tests WSSignalManager with two users in one process. Each join sets the process-wide auth user,
 * creates a manager in mode 2 (MQTT on the local servers) or mode 1 (AMQP on a RabbitMQ broker set
 * up through rabbitmqctl), and joins sig-ch off the main thread. Inbox records each message with
 * its channel URI and whether it came on the main looper, and it also records error codes. The
 * await helper resends until the expected text arrives. The MQTT tests also read the broker's log
 * of published messages, to prove a send happened when the message must not arrive. tearDown
 * destroys the managers, restarts the local servers and restores the signal settings.
 */
package com.alberio.wsrtcsdk.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.sdk.Recorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.LocalServers;

/** Two users exchanging signalling messages through WSSignalManager: mode 2 on the local MQTT broker, mode 1 on RabbitMQ. */
@RunWith(RobolectricTestRunner.class)
public class WSSignalManagerTest {
    private static final String URI = "wssig://" + LocalSdk.HOST + "/" + LocalSdk.APP_ID + "/sig-ch";
    /** The channel's MQTT topic prefix: host with dots as _, appId, channel. */
    private static final String TOPIC = LocalSdk.HOST.replace('.', '_') + "/" + LocalSdk.APP_ID + "/sig-ch/";

    /** "uri|text|main" of each message received, and the error codes. */
    static class Inbox implements WSSignalManager.IWSSignalListener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final List<Integer> errors = new ArrayList<>();

        @Override
        public void onMessageReceived(String channelName, String message) {
            // The last field is true only when the listener runs on the main looper's thread: MQTT
            // tests expect true and AMQP tests expect false.
            messages.add(channelName + "|" + message + "|" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void onError(int error, String content) {
            errors.add(error);
        }
    }

    /**
     * Holds every manager a test creates, so tearDown destroys them even when the test fails
     * partway.
     */
    private final List<WSSignalManager> managers = new ArrayList<>();
    // init sets these process-wide, and the signal dispatch answers by protocol: give other tests theirs back
    private final String protocol = SdkConfig.signalProtocol;
    /**
     * These are read when JUnit builds the test instance, before the test body's init can change
     * them.
     */
    private final int version = SdkConfig.signalMode;

    @After
    public void tearDown() throws Exception {
        offMain(() -> managers.forEach(WSSignalManager::destroy));
        LocalSdk.start();
        SdkConfig.signalProtocol = protocol;
        SdkConfig.signalMode = version;
    }

    /** The MQTT client waits for callbacks delivered on the main looper: run r elsewhere and idle the looper. */
    private static void offMain(Runnable r) throws Exception {
        FutureTask<Void> task = new FutureTask<>(r, null);
        // A plain thread, so r may block on callbacks that the loop below delivers by idling the
        // main looper.
        new Thread(task).start();
        long end = System.currentTimeMillis() + 20000;
        while (!task.isDone()) {
            // The loop idles every 5 ms for at most 20 s. On timeout the assert fails the test
            // even if the thread is still running.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Rethrows any exception from r, wrapped in ExecutionException, so a failed join or
        // destroy fails the test.
        task.get();
    }

    /** A manager in the given mode whose user has joined sig-ch as the auth user. */
    private WSSignalManager join(String userId, Inbox inbox, int mode) throws Exception {
        // Each join switches the process-wide auth user, so two managers in one test join one
        // after another as different users.
        AuthManager.getInstance().setUserId(userId);
        WSSignalManager m = WSSignalManager.create(RuntimeEnvironment.getApplication(), LocalSdk.APP_ID,
                LocalSdk.APP_KEY, LocalSdk.HOST, inbox, mode);
        managers.add(m);
        offMain(() -> m.joinChannel("sig-ch", userId));
        return m;
    }

    /** No message reaches the inbox for 1.5 s. */
    private static void assertNothingArrives(Inbox inbox) throws Exception {
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // Every 10 ms step idles the looper, so a delivery posted to the main thread gets the
            // chance to land. Any message at all fails the assert.
            assertNull(inbox.messages.poll(10, TimeUnit.MILLISECONDS));
        }
    }

    /** The expected message, skipping others (an earlier run's leftovers); sends it again each 300 ms until then. */
    private static void await(Inbox inbox, String expected, Runnable send) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each round sends once and then polls for 300 ms, so in 15 s the message goes out
            // about 50 times. Copies and other messages that don't equal expected are taken off
            // the queue and dropped.
            send.run();
            for (long t = System.currentTimeMillis() + 300; System.currentTimeMillis() < t; ) {
                shadowOf(Looper.getMainLooper()).idle();
                if (expected.equals(inbox.messages.poll(10, TimeUnit.MILLISECONDS))) {
                    return;
                }
            }
        }
        throw new AssertionError("not received: " + expected);
    }

    @Test
    public void mqttMessageReachesTheOtherUserOnTheMainThread() throws Exception {
        LocalSdk.start();
        Inbox bob = new Inbox();
        join("sig2-b", bob, 2);
        WSSignalManager alice = join("sig2-a", new Inbox(), 2);
        String text = "hello " + System.nanoTime();
        // Expected entry: URI|hello 123456|true, because MQTT delivery lands on the main looper.
        await(bob, URI + "|" + text + "|true", () -> alice.sendMessage("sig-ch", "sig2-b", text));
    }

    @Test
    public void amqpMessageReachesTheOtherUser() throws Exception {
        LocalSdk.startAmqp();
        Inbox bob = new Inbox();
        // Rabbit.user registers the broker login for this user before join needs it.
        join(Rabbit.user("sig1-b"), bob, 1);
        WSSignalManager alice = join(Rabbit.user("sig1-a"), new Inbox(), 1);
        String text = "hello " + System.nanoTime();
        // delivered on the AMQP client's consumer thread
        await(bob, URI + "|" + text + "|false", () -> alice.sendMessage("sig-ch", "sig1-b", text));
        assertTrue(bob.errors.isEmpty());
    }

    @Test
    public void amqpMessagePastTheRateLimitIsRefused() throws Exception {
        LocalSdk.startAmqp();
        Inbox inbox = new Inbox();
        WSSignalManager m = join(Rabbit.user("sig1-r"), inbox, 1);
        // the first message opens the window uncounted, then 120 are let through
        for (int i = 0; i < 121; i++) {
            m.broadcastMessage("sig-ch", "m" + i);
        }
        // No error after 121 sends shows they all fit in the window.
        assertTrue(inbox.errors.isEmpty());
        m.broadcastMessage("sig-ch", "one too many");
        // If no error was reported, errors.get(0) throws, so a missing refusal also fails here.
        assertEquals(3602, (int) inbox.errors.get(0));
    }

    /** Sets up the RabbitMQ vhost and user of the SDK's AMQP login through rabbitmqctl. */
    static class Rabbit {
        /**
         * Becomes true only once add_vhost succeeds in this JVM. Until then, each call checks the
         * broker again and tries add_vhost again.
         */
        private static boolean ready;

        static int run(int timeoutSec, String... cmd) throws Exception {
            // Command output, with stderr merged in, goes to the test's own output.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            // waitFor returns false on timeout, which fails the test before exitValue could throw
            // for a process still running.
            assertTrue(String.join(" ", cmd) + " timed out", p.waitFor(timeoutSec, TimeUnit.SECONDS));
            return p.exitValue();
        }

        /** The userId, once the broker lets appId+host+userId in to the vhost host with its auth token. */
        static String user(String userId) throws Exception {
            // A failed await_startup means no broker is up, so one is started detached and given
            // up to 120 s to come up.
            if (!ready && run(30, "rabbitmqctl", "-q", "await_startup", "--timeout", "5") != 0) {
                run(30, "rabbitmq-server", "-detached");
                assertEquals(0, run(150, "rabbitmqctl", "-q", "await_startup", "--timeout", "120"));
            }
            ready = ready || run(30, "rabbitmqctl", "-q", "add_vhost", LocalSdk.HOST) == 0;
            AuthManager.getInstance().setUserId(userId);
            String token = AuthManager.getInstance().getToken();
            // The login is appId, host and userId joined by +, e.g. APP_ID+HOST+sig1-a. Its
            // password is the SDK's current auth token for that user.
            String name = LocalSdk.APP_ID + "+" + LocalSdk.HOST + "+" + userId;
            // change_password fails when the user does not exist, and add_user then creates it.
            // Either way the password ends up equal to the current token.
            if (run(30, "rabbitmqctl", "-q", "change_password", name, token) != 0) {
                assertEquals(0, run(30, "rabbitmqctl", "-q", "add_user", name, token));
            }
            // Grants configure, write and read rights on every resource in the vhost.
            assertEquals(0, run(30, "rabbitmqctl", "-q", "set_permissions", "-p", LocalSdk.HOST, name, ".*", ".*", ".*"));
            return userId;
        }
    }

    private static boolean seen(LocalServers servers, String topic, String text) {
        // In each recorded broker message, index 1 is the topic and index 2 is the payload.
        return servers.mqttMessages().stream().anyMatch(m -> m[1].equals(topic) && m[2].equals(text));
    }

    @Test
    public void mqttBroadcastReachesTheOtherUserAndAQuitUserGetsNoMore() throws Exception {
        LocalServers servers = LocalSdk.start();
        Inbox bob = new Inbox();
        WSSignalManager b = join("sigb-b", bob, 2);
        WSSignalManager alice = join("sigb-a", new Inbox(), 2);
        String text = "all " + System.nanoTime();
        alice.broadcastMessage("sig-ch", text);
        // The broker log proves the broadcast was published on TOPIC+broad. The next wait proves
        // bob received it.
        Recorder.until("broadcast published", () -> seen(servers, TOPIC + "broad", text));
        Recorder.until("broadcast received", () -> bob.messages.contains(URI + "|" + text + "|true"));

        offMain(() -> b.quitChannel("sig-ch", "sigb-b"));
        // Drops the broadcast copy, so that only messages after the quit count.
        bob.messages.clear();
        alice.sendMessage("sig-ch", "sigb-b", text);
        // The unicast is shown to be published on uni/sigb-b, so if nothing arrives, the quit has
        // stopped the delivery.
        Recorder.until("message published", () -> seen(servers, TOPIC + "uni/sigb-b", text));
        assertNothingArrives(bob);
    }

    @Test
    public void mqttRejoinAsAnotherUserClosesTheFirstUsersChannel() throws Exception {
        LocalServers servers = LocalSdk.start();
        Inbox inbox = new Inbox();
        WSSignalManager m = join("sigr-a", inbox, 2);
        AuthManager.getInstance().setUserId("sigr-b");
        // The same manager joins again as sigr-b. Messages sent to sigr-a must then be published
        // but no longer reach this inbox.
        offMain(() -> m.joinChannel("sig-ch", "sigr-b"));
        WSSignalManager other = join("sigr-c", new Inbox(), 2);
        String text = "to a " + System.nanoTime();
        other.sendMessage("sig-ch", "sigr-a", text);
        Recorder.until("message published", () -> seen(servers, TOPIC + "uni/sigr-a", text));
        assertNothingArrives(inbox);
    }

    @Test
    public void amqpBroadcastReachesTheOtherUser() throws Exception {
        LocalSdk.startAmqp();
        Inbox bob = new Inbox();
        join(Rabbit.user("sig1b-b"), bob, 1);
        WSSignalManager alice = join(Rabbit.user("sig1b-a"), new Inbox(), 1);
        String text = "all " + System.nanoTime();
        alice.broadcastMessage("sig-ch", text);
        // false because AMQP delivers on the client's consumer thread, not the main looper.
        Recorder.until("broadcast received", () -> bob.messages.contains(URI + "|" + text + "|false"));
        assertTrue(bob.errors.isEmpty());
    }
}
