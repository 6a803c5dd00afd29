/*
 * Tests of WSRTCLiveManager from the anchor's side against the local stub servers. Each test gets
 * freshly started servers and cameras added through Recorder. The anchor helper creates a manager
 * with a Recorder, starts a preview and creates a channel, checking the recorded event. The tests
 * then look at server state (room users, published offers, mix peers, QoS posts) and at events
 * read from the Recorder in order, and tearDown destroys every manager made.
 */
package com.alberio.wsrtcsdk.sdk.scene.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.sdk.Recorder;
import com.alberio.wsrtcsdk.sdk.common.WSRTCConstants;
import com.alberio.wsrtcsdk.sdk.common.WSStreamConfig;
import com.alberio.wsrtcsdk.sdk.common.WSSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.LocalServers;

/** The anchor's side of WSRTCLiveManager against the local servers: channel with push and mix, virtual channels, custom audio. */
@RunWith(RobolectricTestRunner.class)
public class WSRTCLiveManagerTest {
    private static final String APP = LocalSdk.APP_ID;
    /**
     * Every manager a test creates is added here, so tearDown destroys it even when the test
     * stopped at a failed assertion.
     */
    private final List<WSRTCLiveManager> managers = new ArrayList<>();
    private LocalServers servers;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Fresh servers for each test; the returned handle is used to query what they received.
        servers = LocalSdk.start();
        context = RuntimeEnvironment.getApplication();
        Recorder.addCameras();
    }

    @After
    public void tearDown() {
        // Managers are destroyed in creation order.
        managers.forEach(WSRTCLiveManager::destroy);
    }

    /** A manager whose user has created channel ch as its anchor, with a mix to an RTMP address. */
    private WSRTCLiveManager anchor(Recorder r, String ch, String user, WSStreamConfig config) throws Exception {
        // Created with the app key and the Recorder r, which collects the manager's callbacks as
        // text events.
        WSRTCLiveManager m = WSRTCLiveManager.create(context, APP, LocalSdk.APP_KEY, LocalSdk.HOST, r);
        managers.add(m);
        // A null config leaves the manager's stream config as it was at creation.
        if (config != null) {
            m.setStreamConfig(config);
        }
        m.startPreview(new WSSurfaceView(context));
        // createChannel must return true, and the next "created" event must name this channel and
        // user, e.g. "created live-ch anchor-1".
        assertTrue(m.createChannel(ch, user, "rtmp://127.0.0.1/live/" + ch));
        assertEquals("created " + ch + " " + user, r.next("created"));
        return m;
    }

    @Test
    public void anchorCreatesAChannelWithPushAndMixThenDestroysIt() throws Exception {
        WSStreamConfig config = new WSStreamConfig();
        config.videoResolution = WSRTCConstants.VideoResolution.VIDEO_RESOLUTION_480P_1;
        Recorder r = new Recorder();
        WSRTCLiveManager m = anchor(r, "live-ch", "anchor-1", config);
        Recorder.until("first local frame", () -> r.localFrame != null);
        // Either orientation of 480P_1 is accepted: 640x480 or 480x640.
        assertTrue(r.localFrame, r.localFrame.matches("640x480|480x640"));

        assertEquals(Collections.singletonList("anchor-1"), servers.roomUsers(APP, "live-ch"));
        // The push is looked up under the path "<app>_<channel>/<user>".
        Recorder.until("push", () -> servers.publishedOffer(APP + "_live-ch/anchor-1") != null);
        // String.valueOf turns a missing mix (null) into "null", so the wait continues until the
        // mix lists the anchor's stream.
        Recorder.until("mix", () -> String.valueOf(Recorder.mixPeers("live-ch_anchor-1")).contains("_live-ch/anchor-1"));

        m.destroyChannel("live-ch");
        assertEquals("destroyed live-ch", r.next("destroyed"));
        // After destroyChannel the room has no users left on the server.
        assertTrue(servers.roomUsers(APP, "live-ch").isEmpty());
        Recorder.until("mix destroyed", () -> Recorder.mixPeers("live-ch_anchor-1") == null);
    }

    @Test
    public void aChannelWhoseRoomIsNotCreatedIsNotReportedCreated() throws Exception {
        Recorder r = new Recorder();
        WSRTCLiveManager m = WSRTCLiveManager.create(context, APP, LocalSdk.APP_KEY, LocalSdk.HOST, r);
        managers.add(m);
        m.startPreview(new WSSurfaceView(context));
        // The next request to /sls/room fails, so createChannel must return false and no "created"
        // event may be recorded.
        servers.failNext("/sls/room");
        assertFalse(m.createChannel("nocreate-ch", "nocreate-1", "rtmp://127.0.0.1/live/nocreate-ch"));
        assertTrue(r.events.toString(), r.events.stream().noneMatch(e -> e.startsWith("created")));
    }

    @Test
    public void virtualChannelIsJoinedListedAndQuit() throws Exception {
        // a user of another channel has opened the virtual one
        String url = "\"wsrtc://" + LocalSdk.HOST + "/" + APP + "/vch-b/vuser-b\"";
        // Rooms of the other user are seeded straight on the server: a room vch-b with push and
        // pull URLs, then the virtual room vroom-1 over it.
        Recorder.room("createRm", "vuser-b", "vch-b", "\"pushUrl\":" + url + ",\"pullUrl\":" + url);
        Recorder.room("createVRm", "vuser-b", "vch-b", "\"vRoomId\":\"vroom-1\"");
        Recorder r = new Recorder();
        WSRTCLiveManager m = anchor(r, "vch-a", "vuser-a", null);
        assertTrue(m.joinVChannel("vroom-1", "vch-a"));
        assertEquals("vjoined vroom-1 vch-a", r.next("vjoined"));
        // The update lists both members as "<vChannel>/<user>", the joiner first.
        assertEquals("vupdate vroom-1/vuser-a vroom-1/vuser-b", r.next("vupdate"));
        StringBuilder listed = new StringBuilder();
        for (WSVChannelUser u : m.getAllMembers("vch-a")) {
            listed.append(u.vChannelId).append('/').append(u.userId).append(' ');
        }
        // getAllMembers gives the same order as the update; the trailing space comes from the
        // loop.
        assertEquals("vroom-1/vuser-a vroom-1/vuser-b ", listed.toString());

        m.quitVChannel("vroom-1");
        assertEquals("vquit vroom-1 vch-a", r.next("vquit"));
    }

    @Test
    public void customAudioIsPushedAndStatsAndQosReportsGoOut() throws Exception {
        WSStreamConfig config = new WSStreamConfig();
        config.customAudioCapture = true;
        Recorder r = new Recorder();
        WSRTCLiveManager m = anchor(r, "audio-ch", "audio-1", config);
        // pushAudioFrame returns a boolean; 960-byte PCM buffers are offered until one is taken.
        Recorder.until("pcm taken", () -> m.pushAudioFrame(new byte[960]));
        // Waits for a "stats PUSH" event; only its arrival matters.
        r.next("stats PUSH");
        // The QoS server must receive a PUSH_START event for room audio-ch.
        Recorder.until("push start reported", () -> servers.qosPosts().stream()
                .anyMatch(p -> p.contains("\"evt_name\":\"PUSH_START\"") && p.contains("\"room_id\":\"audio-ch\"")));
    }
}
