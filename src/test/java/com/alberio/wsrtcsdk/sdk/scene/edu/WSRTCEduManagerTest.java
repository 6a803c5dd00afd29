/*
 * Plays a teacher through Recorder.room on the room server's HTTP interface, because the engine
 * runs only one SDK user per process. The pupil edu-1 then joins with WSRTCEduManager and is
 * reported as audience. changeRole to interactive adds edu-1 to the server's user list and leads
 * to a published offer. quitChannel takes the pupil out of the list again, and destroy runs in
 * finally.
 */
package com.alberio.wsrtcsdk.sdk.scene.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.sdk.Recorder;
import com.alberio.wsrtcsdk.sdk.common.WSSurfaceView;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import stubserver.LocalServers;

/** The edu scene as the live one: a pupil joins a teacher's channel as audience, speaks, and leaves. */
@RunWith(RobolectricTestRunner.class)
public class WSRTCEduManagerTest {

    @Test
    public void pupilJoinsAsAudienceTurnsInteractiveAndQuits() throws Exception {
        LocalServers servers = LocalSdk.start();
        Context context = RuntimeEnvironment.getApplication();
        // createRm with the teacher's push URL makes edu-ch exist before the pupil joins it.
        Recorder.room("createRm", "edu-teacher", "edu-ch", "\"pushUrl\":\"wsrtc://" + LocalSdk.HOST + "/" + LocalSdk.APP_ID + "/edu-ch/edu-teacher\"");
        Recorder r = new Recorder();
        WSRTCEduManager m = WSRTCEduManager.create(context, LocalSdk.APP_ID, LocalSdk.APP_KEY, LocalSdk.HOST, r);
        try {
            assertTrue(m.joinChannel("edu-ch", "edu-1", "rtmp://127.0.0.1/live/edu-ch", new WSSurfaceView(context)));
            assertEquals("role edu-ch edu-1 WSRTC_LIVE_ROLE_AUDIENCE", r.next("role"));

            m.changeRole("edu-ch", "edu-1", WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE);
            // The prefix includes the channel and user, so role events for anyone else are
            // skipped.
            assertEquals("role edu-ch edu-1 WSRTC_LIVE_ROLE_INTERACTIVE", r.next("role edu-ch edu-1"));
            assertEquals(Arrays.asList("edu-teacher", "edu-1"), servers.roomUsers(LocalSdk.APP_ID, "edu-ch"));
            // Waits up to 15 s for the media server to hold an offer under APP_ID_edu-ch/edu-1.
            Recorder.until("push", () -> servers.publishedOffer(LocalSdk.APP_ID + "_edu-ch/edu-1") != null);

            m.quitChannel("edu-ch");
            // Checked at once, with no wait, so the server list must already lack edu-1 when
            // quitChannel returns.
            assertEquals(Collections.singletonList("edu-teacher"), servers.roomUsers(LocalSdk.APP_ID, "edu-ch"));
        } finally {
            WSRTCEduManager.destroy(m);
        }
    }
}
