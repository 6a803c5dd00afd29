/*
 * Tests how MixManager turns a channel user list into the mix config it hands to a
 * WSRTCLiveManager. setUp registers a front camera at 270 degrees, creates the live manager and a
 * MixManager built from a 1280x720 config. Each test feeds user lists through onVChannelUpdate,
 * onFirstRemoteVideoFrame or onVChannelQuit. It then reads back, by reflection through the live
 * manager's inner WSRTCManager, the config last stored. Expectations cover canvas size, layout
 * slot count, each peer's layout index, crop values and the fall back to a single stream.
 */
package com.ixtavex.zhdj.wsrtc.manager;

import android.hardware.Camera;

import com.alberio.wsrtcsdk.sdk.common.WSMixConfig;
import com.alberio.wsrtcsdk.sdk.common.WSRTCManager;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveManager;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveRole;
import com.alberio.wsrtcsdk.sdk.scene.live.WSVChannelUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MixManagerTest {
    private static final WSRTCLiveRole ANCHOR = WSRTCLiveRole.WSRTC_LIVE_ROLE_ANCHOR;
    private static final WSRTCLiveRole AUDIENCE = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
    private WSRTCLiveManager live;
    private MixManager mix;

    @Before
    public void setUp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Camera id 1 is front facing at 270 degrees; the crop expected for the main anchor in the
        // first test depends on this rotation.
        ShadowCamera.addCameraInfo(1, front);
        live = WSRTCLiveManager.create(RuntimeEnvironment.getApplication(), "app-local-1", "meet.local", null);
        WSMixConfig origin = new WSMixConfig();
        origin.resolutionWidth = 1280;
        origin.resolutionHeight = 720;
        mix = new MixManager(origin, 1, RuntimeEnvironment.getApplication());
        mix.setLiveManager(live);
    }

    @After
    public void tearDown() {
        // Each test creates its own live manager in setUp, so it is destroyed after every test.
        WSRTCLiveManager.destroy(live);
    }

    /** The config the live manager holds after MixManager's last setMixConfig. */
    private WSMixConfig handed() throws Exception {
        // Both fields are private, so the test reads the WSRTCManager inside the live manager and
        // then its mWSMixConfig, the object the last setMixConfig left there.
        Field rtc = WSRTCLiveManager.class.getDeclaredField("mWSRTCManager");
        rtc.setAccessible(true);
        Field config = WSRTCManager.class.getDeclaredField("mWSMixConfig");
        config.setAccessible(true);
        return (WSMixConfig) config.get(rtc.get(live));
    }

    /** The main anchor on channel c0, then n co-hosts on c1..cn, then an audience user on c1. */
    private void update(int coHosts) {
        List<WSVChannelUser> users = new ArrayList<>();
        users.add(new WSVChannelUser("v", "c0", "a0", "rtc://a0", ANCHOR));
        // The audience user is added second, before the co-hosts, yet the expected peer list puts
        // it last, so MixManager must reorder the input rather than copy it.
        users.add(new WSVChannelUser("v", "c1", "w1", "rtc://w1", AUDIENCE));
        for (int i = 1; i <= coHosts; i++) {
            users.add(new WSVChannelUser("v", "c" + i, "a" + i, "rtc://a" + i, ANCHOR));
        }
        mix.onVChannelUpdate(users);
    }

    private static void assertLayout(WSMixConfig c, int width, int height, int layouts, int... layers) {
        // Every co-host layout uses layout 0 with an explicit layout list; the single stream
        // checked later uses WSRTC_MIX_LAYOUT_VER_A instead.
        assertEquals(0, c.layout);
        assertEquals(width, c.resolutionWidth);
        assertEquals(height, c.resolutionHeight);
        assertEquals(layouts, c.layoutList.size());
        // The peer count must equal the number of layer arguments, and peer i must sit in slot
        // layers[i].
        assertEquals(layers.length, c.peerList.size());
        for (int i = 0; i < layers.length; i++) {
            assertEquals(layers[i], c.peerList.get(i).layoutIndex);
        }
    }

    @Test
    public void coHostLayoutsForOneToThreeReachSetMixConfig() throws Exception {
        update(1);
        WSMixConfig c = handed();
        // One co-host gives a 1440x960 canvas with 4 slots: a0 in slot 0, a1 in slot 1 and the
        // audience in slot 3.
        assertLayout(c, 1440, 960, 4, 0, 1, 3);
        assertEquals("rtc://w1", c.peerList.get(2).url);
        // front camera at 270 degrees: the 1280x720 output turns to 720x1280, the anchor cropped to 3:4
        assertEquals(0.75f, c.peerList.get(0).cropHeight, 1e-6);
        // The crop is centred: cropY = (1 - 0.75) / 2 = 0.125.
        assertEquals(0.125f, c.peerList.get(0).cropY, 1e-6);

        update(2);
        // With two and then three co-hosts the canvas is 1440x1920 with 6 and then 8 slots, and
        // the audience slot is the co-host count plus 2 (4, then 5).
        assertLayout(handed(), 1440, 1920, 6, 0, 1, 2, 4);
        update(3);
        assertLayout(handed(), 1440, 1920, 8, 0, 1, 2, 3, 5);
        // a fourth co-host is left out of the mix
        update(4);
        assertLayout(handed(), 1440, 1920, 8, 0, 1, 2, 3, 5);
    }

    @Test
    public void firstFrameCropIsKeptAndNoCoHostGoesBackToTheSingleStream() throws Exception {
        update(1);
        // A 640x480 first frame from co-host a1 sets the crop of peer 1, which must survive the
        // next onVChannelUpdate.
        mix.onFirstRemoteVideoFrame("a1", 640, 480);
        assertEquals(0.5625f, handed().peerList.get(1).cropWidth, 1e-6);
        update(2);
        assertEquals(0.5625f, handed().peerList.get(1).cropWidth, 1e-6);

        // With no co-host the config goes back to the single stream: the 1280x720 origin turned to
        // 720x1280, no peers and layout VER_A.
        update(0);
        WSMixConfig single = handed();
        assertEquals(720, single.resolutionWidth);
        assertEquals(1280, single.resolutionHeight);
        assertEquals(0, single.peerList.size());
        assertEquals(WSMixConfig.WSRTC_MIX_LAYOUT_VER_A, single.layout);

        update(3);
        // Quitting channel c1 while three co-hosts are on must leave the single stream, with no
        // layout slots.
        mix.onVChannelQuit("v", "c1");
        assertEquals(0, handed().layoutList.size());
        // a co-host's first frame after the quit finds no anchor in the single stream
        mix.onFirstRemoteVideoFrame("a1", 640, 480);
        assertEquals(0, handed().peerList.size());
    }
}
