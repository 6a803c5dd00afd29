package com.alberio.wsrtcsdk.sdk.common;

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
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubserver.LocalServers;

/** Broadcast and quit through WSSignalManager (the one-to-one exchange is WSSignalManagerTest's). */
@RunWith(RobolectricTestRunner.class)
public class WSSignalBroadcastTest {
    private final List<WSSignalManager> managers = new ArrayList<>();
    // init sets these process-wide, and the signal dispatch answers by protocol: give other tests theirs back
    private final String protocol = SdkConfig.channelName;
    private final int version = SdkConfig.logLevel;

    @After
    public void tearDown() throws Exception {
        offMain(() -> managers.forEach(WSSignalManager::destroy));
        LocalSdk.start();
        SdkConfig.channelName = protocol;
        SdkConfig.logLevel = version;
    }

    /** The MQTT client waits for callbacks delivered on the main looper: run r elsewhere and idle the looper. */
    private static void offMain(Runnable r) throws Exception {
        FutureTask<Void> task = new FutureTask<>(r, null);
        new Thread(task).start();
        Recorder.until("off main", task::isDone);
        task.get();
    }

    private WSSignalManager join(String userId, WSSignalManagerTest.Inbox inbox, int mode) throws Exception {
        AuthManager.getInstance().setUserId(userId);
        WSSignalManager m = WSSignalManager.create(RuntimeEnvironment.getApplication(), LocalSdk.APP_ID,
                LocalSdk.APP_KEY, LocalSdk.HOST, inbox, mode);
        managers.add(m);
        offMain(() -> m.joinChannel("sig-ch", userId));
        return m;
    }

    private static boolean seen(LocalServers servers, String topic, String text) {
        return servers.mqttMessages().stream().anyMatch(m -> m[1].equals(topic) && m[2].equals(text));
    }

    @Test
    public void mqttBroadcastGoesToTheChannelTopicAndAQuitUserGetsNoMore() throws Exception {
        LocalServers servers = LocalSdk.start();
        String topic = LocalSdk.HOST.replace('.', '_') + "/" + LocalSdk.APP_ID + "/sig-ch/";
        WSSignalManagerTest.Inbox bob = new WSSignalManagerTest.Inbox();
        WSSignalManager b = join("sigb-b", bob, 2);
        WSSignalManager alice = join("sigb-a", new WSSignalManagerTest.Inbox(), 2);
        String text = "all " + System.nanoTime();
        alice.broadcastMessage("sig-ch", text);
        Recorder.until("broadcast published", () -> seen(servers, topic + "broad", text));

        offMain(() -> b.quitChannel("sig-ch", "sigb-b"));
        bob.messages.clear();
        alice.sendMessage("sig-ch", "sigb-b", text);
        Recorder.until("message published", () -> seen(servers, topic + "uni/sigb-b", text));
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(bob.messages.poll(10, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void amqpBroadcastReachesTheOtherUser() throws Exception {
        LocalSdk.startAmqp();
        WSSignalManagerTest.Inbox bob = new WSSignalManagerTest.Inbox();
        join(WSSignalManagerTest.Rabbit.user("sig1b-b"), bob, 1);
        WSSignalManager alice = join(WSSignalManagerTest.Rabbit.user("sig1b-a"), new WSSignalManagerTest.Inbox(), 1);
        String text = "all " + System.nanoTime();
        String expected = "wssig://" + LocalSdk.HOST + "/" + LocalSdk.APP_ID + "/sig-ch|" + text + "|false";
        alice.broadcastMessage("sig-ch", text);
        Recorder.until("broadcast received", () -> bob.messages.contains(expected));
        assertTrue(bob.errors.isEmpty());
    }
}
