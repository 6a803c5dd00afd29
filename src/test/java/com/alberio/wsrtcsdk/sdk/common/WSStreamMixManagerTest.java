/*
 * Drives one WSStreamMixManager through startMix, joinMix, quitMix and stopMix. After each step it
 * polls the local media server's status for room mix-ch_mix-u1 until the peer list shows the
 * change. Cameras are added first because the mix layout reads the camera orientation. destroy
 * runs in finally, so a failed wait still frees the manager.
 */
package com.alberio.wsrtcsdk.sdk.common;

import static org.junit.Assert.assertTrue;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.sdk.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A mix through WSStreamMixManager, as the local media server holds it. */
@RunWith(RobolectricTestRunner.class)
public class WSStreamMixManagerTest {
    private static final String STREAM = "wsrtc://" + LocalSdk.HOST + "/" + LocalSdk.APP_ID + "/mix-ch/";

    private static String peers() {
        // String.valueOf turns a null reply (no such room) into the text null, so contains checks
        // never see null.
        return String.valueOf(Recorder.mixPeers("mix-ch_mix-u1"));
    }

    @Test
    public void mixIsStartedJoinedQuitAndStopped() throws Exception {
        LocalSdk.start();
        Recorder.addCameras();
        AuthManager.getInstance().setUserId("mix-u1");
        WSStreamMixManager m = WSStreamMixManager.create(RuntimeEnvironment.getApplication(),
                LocalSdk.APP_ID, LocalSdk.APP_KEY, LocalSdk.HOST, (info, bundle) -> { });
        try {
            assertTrue(m.startMix(STREAM + "mix-u1", "rtmp://127.0.0.1/live/mix-ch"));
            Recorder.until("created", () -> peers().contains("_mix-ch/mix-u1"));
            assertTrue(m.joinMix(STREAM + "mix-u2"));
            Recorder.until("joined", () -> peers().contains("_mix-ch/mix-u2"));
            assertTrue(m.quitMix(STREAM + "mix-u2"));
            // Quitting must remove mix-u2 while mix-u1 stays in the mix.
            Recorder.until("quit", () -> !peers().contains("_mix-ch/mix-u2") && peers().contains("_mix-ch/mix-u1"));
            assertTrue(m.stopMix());
            // A null status means the server no longer holds the room.
            Recorder.until("destroyed", () -> Recorder.mixPeers("mix-ch_mix-u1") == null);
        } finally {
            WSStreamMixManager.destroy(m);
        }
    }
}
