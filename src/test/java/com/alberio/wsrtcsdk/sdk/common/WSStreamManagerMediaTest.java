/*
 * Runs WSStreamManager for one user against the local servers. It covers preview, a push to
 * STREAM, a pull of the same stream, push statistics, the audio play device, an audio remix with
 * no preview, and a push to a stream the media server lacks. The inner Recorder turns callbacks
 * into text lines on events and keeps the first PUSH statistics bundle with its text. The test
 * thread waits on these with next or a timed poll. setUp starts the servers, sets the auth user
 * and creates the manager, and tearDown destroys it.
 */
package com.alberio.wsrtcsdk.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.auth.AuthManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Preview, push, pull and stats through WSStreamManager on the engine stand-in and the local media server. */
@RunWith(RobolectricTestRunner.class)
public class WSStreamManagerMediaTest {
    private static final String STREAM = "wsrtc://" + LocalSdk.HOST + "/" + LocalSdk.APP_ID + "/media-ch/media-u1";

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<Bundle> pushStats = new LinkedBlockingQueue<>();
    /**
     * volatile so that the test thread sees the text the listener wrote.
     */
    private volatile String pushTable;
    private WSStreamManager manager;
    private Context context;

    @Before
    public void setUp() throws Exception {
        LocalSdk.start();
        AuthManager.getInstance().setUserId("media-u1");
        context = RuntimeEnvironment.getApplication();
        manager = WSStreamManager.create(context, LocalSdk.APP_ID, LocalSdk.APP_KEY, LocalSdk.HOST, new Recorder());
    }

    @After
    public void tearDown() {
        WSStreamManager.destroy(manager);
    }

    /** The next event starting with prefix, skipping others; fails after 10 s. */
    private String next(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String e;
        // The poll timeout shrinks to what is left of the 10 s, and poll returns at once once that
        // goes negative. A null result means time ran out, and lines with another prefix are
        // dropped.
        while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (e.startsWith(prefix)) {
                return e;
            }
        }
        throw new AssertionError("no event " + prefix);
    }

    @Test
    public void previewReportsItsFirstLocalFrame() throws Exception {
        manager.startPreview(new WSSurfaceView(context));
        // Line format is local orientation widthxheight, so this expects orientation 0 and a
        // 640x360 frame.
        assertEquals("local 0 640x360", next("local"));
    }

    @Test
    public void pushConnectsAndAPullOfItGetsFramesOfItsSize() throws Exception {
        manager.startPreview(new WSSurfaceView(context));
        manager.startRtcPush(STREAM);
        assertEquals("connected " + STREAM, next("connected"));

        manager.startRtcPull(STREAM, new WSSurfaceView(context));
        // Push and pull report the same URI. The push's line was already taken, so this second
        // connected line comes from the pull.
        assertEquals("connected " + STREAM, next("connected"));
        String remote = next("remote");
        assertTrue(remote, remote.matches("remote " + STREAM + " [1-9][0-9]*x[1-9][0-9]*"));
    }

    @Test
    public void statsOfAPushFillTheTransmitTable() throws Exception {
        manager.startPreview(new WSSurfaceView(context));
        manager.startRtcPush(STREAM);
        // Waits up to 10 s for the first PUSH stats bundle, and null fails the next assert.
        Bundle stats = pushStats.poll(10, TimeUnit.SECONDS);
        assertNotNull(stats);
        // The listener writes pushTable before it queues the bundle, so the text is already set
        // here.
        String table = pushTable;
        assertTrue(table, table.contains("RES:640*360") && table.contains("FPS:15") && table.contains("VBR:1000"));
        assertEquals("PUSH", stats.getString("USER_ACTION"));
    }

    @Test
    public void theEarpieceChosenDuringAPreviewIsReportedAsThePlayDevice() throws Exception {
        manager.startPreview(new WSSurfaceView(context));
        manager.setAudioPlayDevice(0);
        // Play device 0 chosen during the preview must be read back unchanged.
        assertEquals(0, manager.getAudioPlayDevice());
    }

    @Test
    public void aRemixStartedAndStoppedBeforeAnyPreviewStops() {
        WSRTCRemixManager remix = new WSRTCRemixManager();
        // Passes if starting and stopping a remix on a manager with no preview both return without
        // throwing.
        manager.startAudioRemix(remix);
        manager.stopAudioRemix();
    }

    @Test
    public void aPushTheServerAnswersWith404Fails() throws Exception {
        // A wsrtcsc URI aimed straight at the local media server's port, with a stream name it
        // holds nothing for.
        String unknown = "wsrtcsc://127.0.0.1:18444/no-such-stream";
        manager.startPreview(new WSSurfaceView(context));
        manager.startRtcPush(unknown);
        assertEquals("failed " + unknown, next("failed"));
    }

    /**
     * Callbacks the tests don't check are left empty.
     */
    private class Recorder implements WSStreamManager.IWSStreamListener {
        @Override
        public void onAudioFrameCaptured(byte[] audioFrame, int channel, int sampleRate, int samples, int bytesPerSample, long timestamp) {
        }

        @Override
        public void onFirstLocalVideoFrame(String userId, String streamUri, int orientation, int width, int height) {
            events.add("local " + orientation + " " + width + "x" + height);
        }

        @Override
        public void onFirstRemoteVideoFrame(String userId, String streamUri, int width, int height) {
            events.add("remote " + streamUri + " " + width + "x" + height);
        }

        @Override
        public void onConnectSuccess(String streamUri, String userId) {
            events.add("connected " + streamUri);
        }

        @Override
        public void onDisconnected(String streamUri, String userId) {
        }

        @Override
        public void onConnectFailed(String streamUri, String userId) {
            events.add("failed " + streamUri);
        }

        @Override
        public void onNetworkState(String userId, int cmd, String msg) {
        }

        @Override
        public void onStatusInfo(String text, Bundle bundle) {
            // Keeps only the first PUSH report, so later reports cannot replace the table a test
            // reads.
            if (bundle != null && "PUSH".equals(bundle.getString("USER_ACTION")) && pushStats.isEmpty()) {
                pushTable = text;
                pushStats.add(bundle);
            }
        }

        @Override
        public void onPushAreaInfo(String pushArea) {
        }

        @Override
        public void onSwitchCameraDone(boolean result, boolean isCameraFaceFront, String errMsg) {
        }
    }
}
