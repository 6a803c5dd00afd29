/*
 * Robolectric tests of WSRTCLiveManager's video path. The first starts a preview and passes a
 * WSVideoProcess with a beauty type, a filter type and a counting sticker to startVideoProcess. It
 * waits for frames, reads the push client's drawer by reflection, and checks that the settings
 * arrived and that each filter's GL program drew about once per frame, as counted by the
 * DrawCounter shadow in place of GLES20. The other two tests install a ViewPlayer: one checks
 * where its display lands beside the play view across a restart, the other that a start on a view
 * with no parent fails on the calling thread.
 */
package com.alberio.wsrtcsdk.sdk.scene.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.view.View;
import android.widget.FrameLayout;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.sdk.Recorder;
import com.alberio.wsrtcsdk.sdk.common.WSMediaPlayer;
import com.alberio.wsrtcsdk.sdk.common.WSRTCManager;
import com.alberio.wsrtcsdk.sdk.common.WSSurfaceView;
import com.alberio.wsrtcsdk.sdk.common.WSVideoProcess;
import com.alberio.wsrtcsdk.utils.gl.SmoothFilterGroup;
import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Video process settings of the live manager reach the push client's drawer, whose frames go through the chosen filters;
 * the live manager's RTMP player puts its display next to the play view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoProcessTest.DrawCounter.class)
public class VideoProcessTest {

    /** GLES does nothing here: count glDrawArrays per program in use. */
    @Implements(GLES20.class)
    public static class DrawCounter extends ShadowGLES20 {
        /**
         * Program id mapped to the number of glDrawArrays calls made while it was in use. It is a
         * concurrent map because drawing happens on whatever thread produces frames while the test
         * thread polls and reads. It is static, so counts add up over every test in the run; the
         * assertions only ask for a minimum.
         */
        static final Map<Integer, Integer> draws = new ConcurrentHashMap<>();
        /**
         * Last id passed to glUseProgram, one value for the whole process; each draw is charged to
         * it, so attribution holds only while draws follow their own glUseProgram on one thread.
         */
        static volatile int program;

        @Implementation
        protected static void glUseProgram(int p) {
            // Records the program only; no GL state is touched.
            program = p;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // merge stores 1 for a program's first draw and adds 1 to the stored count after that.
            draws.merge(program, 1, Integer::sum);
        }

        /**
         * Draw count of a program: 0 for program 0 and for a program that never drew, else the
         * stored count, e.g. 6 after six draws.
         */
        static int of(int program) {
            Integer n = draws.get(program);
            return program == 0 || n == null ? 0 : n;
        }
    }

    /**
     * Sticker that records how often and at what video size it was asked to draw; the first test
     * polls these fields from its own thread.
     */
    static class CountingSticker extends WSVideoProcess.StickerController {
        volatile int frames;
        volatile String size;

        @Override
        public boolean onDrawSticker(int videoW, int videoH) {
            // Kept as text such as "640x360" so one assertEquals checks both dimensions of the
            // last frame.
            size = videoW + "x" + videoH;
            frames++;
            return true;
        }

        @Override
        public void onInit() {
            // setSticker is given a 16x16 ARGB_8888 bitmap when the sticker is initialised.
            setSticker(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void onDestroy() {
        }
    }

    /** As the app's PlayManager: a display made at init and dropped at release. */
    static class ViewPlayer extends WSMediaPlayer {
        /**
         * Volatile because init and release may run on a thread other than the test thread that
         * reads the field.
         */
        volatile FrameLayout display;

        @Override
        public void init(Context context) {
            // A fresh FrameLayout on each init, so a restart yields a different display object;
            // the second test relies on this with assertNotSame.
            display = new FrameLayout(context);
        }

        @Override
        public void release() {
            // Dropping the display at release means getDisplay returns null until the next init.
            display = null;
        }

        @Override
        public FrameLayout getDisplay() {
            return display;
        }
    }

    /**
     * getDeclaredField looks only at the runtime class of owner, not its superclasses, so a field
     * declared higher up throws NoSuchFieldException; setAccessible lets private fields be read.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void beautyFilterAndStickerOfStartVideoProcessRunOnEveryCapturedFrame() throws Exception {
        // The last argument, passed as null in all three tests, is given no handler here.
        WSRTCLiveManager live = WSRTCLiveManager.create(RuntimeEnvironment.getApplication(), LocalSdk.APP_ID, LocalSdk.HOST, null);
        try {
            live.startPreview(new WSSurfaceView(RuntimeEnvironment.getApplication()));
            CountingSticker sticker = new CountingSticker();
            WSVideoProcess process = new WSVideoProcess();
            process.setBeautyType(WSVideoProcess.BeautyType.WSRTC_BEAUTY_Effect_1);
            process.setFilterType(WSVideoProcess.FilterType.WSRTC_FILTER_SEPIA);
            process.addSticker(sticker);
            live.startVideoProcess(process);

            // Polls every 20 ms for at most 10 s until the sticker has seen five frames; the
            // assertion below reports the count reached when time ran out.
            long end = System.currentTimeMillis() + 10000;
            while (sticker.frames < 5 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // One snapshot of the count, so every later threshold is computed from the same value
            // even while frames keep arriving.
            int frames = sticker.frames;
            assertTrue("frames " + frames, frames >= 5);
            assertEquals("640x360", sticker.size);

            // The drawer PushClient2 calls for each captured frame
            Object drawer = field(field(field(field(live, "mWSRTCManager"), "mWSStreamManager"), "mPushClient"), "drawer");
            // assertSame, since enum constants are singletons: the drawer must hold exactly the
            // constants that were set.
            assertSame(WSVideoProcess.BeautyType.WSRTC_BEAUTY_Effect_1, field(drawer, "appliedBeautyType"));
            assertSame(WSVideoProcess.FilterType.WSRTC_FILTER_SEPIA, field(drawer, "appliedFilterType"));
            assertEquals(Collections.singletonList(sticker), field(drawer, "activeStickers"));
            // Each frame the sticker saw (but maybe the first) went through the beauty and image filters and the sticker overlay
            SmoothFilterGroup beauty = (SmoothFilterGroup) field(drawer, "beautyFilter");
            GlFilter image = (GlFilter) field(field(drawer, "filterManager"), "filter");
            for (GlFilter filter : beauty.getFilters()) {
                // Each beauty program must have drawn at least frames - 1 times; with frames = 7
                // that is 6 draws.
                assertTrue(filter + " drew " + DrawCounter.of(filter.getProgram()), DrawCounter.of(filter.getProgram()) >= frames - 1);
            }
            assertTrue("image filter drew", DrawCounter.of(image.getProgram()) >= frames - 1);
            // The overlay's program id is read from its private field and boxed as Integer before
            // the lookup.
            assertTrue("sticker overlay drew", DrawCounter.of((Integer) field(field(drawer, "overlayFilter"), "program")) >= frames - 1);
        } finally {
            // Destroy runs in finally, so a failed assertion still releases the manager.
            WSRTCLiveManager.destroy(live);
        }
    }

    @Test
    public void rtmpPlayerStartedAndRestartedOnTheMainThreadShowsItsDisplay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WSRTCLiveManager live = WSRTCLiveManager.create(context, LocalSdk.APP_ID, LocalSdk.HOST, null);
        // A start or stop that waits for the main thread on the main thread never returns: end such a wait after 5 s
        final Thread main = Thread.currentThread();
        // The Timer runs its task on its own thread; interrupting the test thread after 5000 ms
        // only sets its flag or wakes a blocking wait, so a stuck start or stop ends with an
        // exception instead of hanging the run.
        Timer watchdog = new Timer();
        watchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                main.interrupt();
            }
        }, 5000);
        try {
            // The parent starts with one child, so a second child can only come from the player.
            FrameLayout parent = new FrameLayout(context);
            View view = new View(context);
            parent.addView(view, new FrameLayout.LayoutParams(16, 16));
            ViewPlayer player = new ViewPlayer();
            live.setMediaPlayer(player);
            ((WSRTCManager) field(live, "mWSRTCManager")).resetAndStartBasePlayer(view, "rtmp://127.0.0.1/live/a");
            FrameLayout first = player.display;
            // Two children, with the player's display at index 1, i.e. added after the play view.
            assertEquals(2, parent.getChildCount());
            assertSame(first, parent.getChildAt(1));

            live.setRtmpPullUrl("rtmp://127.0.0.1/live/b"); // stops the player and starts it again by the same view
            // Still two children after the restart: the old display has been removed and the new
            // one added at the same index.
            assertEquals(2, parent.getChildCount());
            assertNotSame(first, parent.getChildAt(1));
            assertSame(player.display, parent.getChildAt(1));
        } finally {
            watchdog.cancel();
            // Clears an interrupt the watchdog may already have set, so it does not reach destroy
            // or the tests that follow.
            Thread.interrupted();
            WSRTCLiveManager.destroy(live);
        }
    }

    @Test
    public void rtmpPlayerStartedOnAViewOutsideTheViewTreeFailsTheCallerNotTheMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WSRTCLiveManager live = WSRTCLiveManager.create(context, LocalSdk.APP_ID, LocalSdk.HOST, null);
        try {
            live.setMediaPlayer(new ViewPlayer());
            final WSRTCManager rtc = (WSRTCManager) field(live, "mWSRTCManager");
            final View detached = new View(context);
            // The start runs on a separate thread with a view that was never added to a parent;
            // the FutureTask keeps any exception it throws.
            FutureTask<Void> start = new FutureTask<>(() -> {
                rtc.resetAndStartBasePlayer(detached, "rtmp://127.0.0.1/live/a");
                return null;
            });
            new Thread(start).start();
            Recorder.until("start returns", start::isDone); // runs the main looper
            try {
                // get rethrows the task's failure wrapped in ExecutionException; a normal return
                // means the start was accepted, which fails the test.
                start.get();
                fail("started");
            } catch (ExecutionException e) {
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
            }
        } finally {
            WSRTCLiveManager.destroy(live);
        }
    }
}
