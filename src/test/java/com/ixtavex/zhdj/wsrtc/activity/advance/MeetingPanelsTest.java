/*
 * Robolectric tests of the meeting screen's own panels as an audience member. The function area
 * toggles the bottom bar, and the assist panel's filter, sticker and mirror choices must land in
 * the SDK's drawer and surface view. The panel's music picker drives the remix manager. SDK state
 * is read through field(), which follows a chain of private fields. Music comes from the Music
 * provider, which serves one generated silent WAV file, and every test first goes through
 * joined().
 */
package com.ixtavex.zhdj.wsrtc.activity.advance;

import android.Manifest;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.alberio.wsrtcsdk.sdk.common.WSRTCRemixManager;
import com.alberio.wsrtcsdk.sdk.common.WSVideoProcess;
import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.ScreenRule;
import com.ixtavex.zhdj.wsrtc.fragment.MusicPickFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meeting screen's own panels, as an audience member: the bottom bar, the assist panel and its music. */
@RunWith(RobolectricTestRunner.class)
public class MeetingPanelsTest {
    @Rule
    public ScreenRule screen = new ScreenRule();
    /**
     * Holds the generated WAV file, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AdvanceLiveActivity joined() {
        AdvanceLiveActivity activity = screen.launch(ScreenRule.meeting(ScreenRule.MEMBER));
        // Waiting for the pull success and draining the RTC thread ensures later clicks act on a
        // joined channel.
        assertTrue(ScreenRule.log(activity), screen.waitForLog(activity.getString(R.string.join_channel_pull_successfully)));
        ScreenRule.drainRtcThread();
        return activity;
    }

    /** The field named last of the chain from o, each looked up along the class hierarchy. */
    static Object field(Object o, String... names) throws Exception {
        // Each name is looked up on the current object's runtime class, then on its superclasses,
        // and the value found becomes the object for the next name. For example, field(join,
        // "mWSRTCLiveManager", "mWSRTCManager") reads the live manager, then the manager inside
        // it. A name missing from the whole hierarchy ends in a NullPointerException once
        // getSuperclass returns null.
        for (String name : names) {
            Class<?> c = o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    o = f.get(o);
                    break;
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        }
        return o;
    }

    @Test
    public void tapOnTheFunctionAreaHidesThenShowsTheBottomBar() {
        AdvanceLiveActivity activity = joined();
        View area = activity.findViewById(R.id.function_area);
        // The first tap hides both the bottom area and the button group; the second shows them
        // again.
        area.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.bottomArea).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.operate_btn_group).getVisibility());
        area.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomArea).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.operate_btn_group).getVisibility());
    }

    @Test
    public void filterStickerAndMirrorChoicesReachTheSdksDrawer() throws Exception {
        AdvanceLiveActivity activity = joined();
        activity.findViewById(R.id.btn_assist).performClick();
        ScreenRule.idle();
        View panel = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        ((RadioGroup) panel.findViewById(R.id.filter_group)).getChildAt(WSVideoProcess.FilterType.values().length - 1).performClick();
        ((CheckBox) ((ViewGroup) panel.findViewById(R.id.sticker_group)).getChildAt(1)).setChecked(true);
        ((CheckBox) panel.findViewById(R.id.mirror_source)).setChecked(true);
        // The preview mirror is flipped rather than set, so it changes whatever its starting
        // state; the check compares against its new state.
        CheckBox preview = (CheckBox) panel.findViewById(R.id.mirror_preview);
        preview.setChecked(!preview.isChecked());
        // Choices are applied on the RTC thread, so it is drained before the drawer is read.
        ScreenRule.drainRtcThread();

        Object join = activity.getFragmentManager().findFragmentByTag("join_channel");
        // The drawer sits four private fields deep inside the join fragment's SDK objects.
        Object drawer = field(join, "mWSRTCLiveManager", "mWSRTCManager", "mWSStreamManager", "mBaseDrawer");
        WSVideoProcess.FilterType[] filters = WSVideoProcess.FilterType.values();
        assertEquals(filters[filters.length - 1], field(drawer, "filterType"));
        List<?> stickers = (List<?>) field(drawer, "stickerList");
        // Checking sticker child 1 must add exactly one sticker, placed at x 0.80 and y 0.05.
        assertEquals(1, stickers.size());
        assertEquals(0.05f, ((WSVideoProcess.StickerController) stickers.get(0)).y, 0f);
        assertEquals(0.80f, ((WSVideoProcess.StickerController) stickers.get(0)).x, 0f);
        assertEquals(true, field(drawer, "mirror"));
        assertEquals(preview.isChecked(), field(join, "mWSSurfaceView", "mirror"));
    }

    /** The device's music as MediaStore lists it: one title at one path. */
    public static class Music extends ContentProvider {
        /**
         * Set by the test before the provider is registered; query reads it on every call.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets the same one-row cursor whatever its URI, projection or selection.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE});
            c.addRow(new Object[]{path, "tone"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A WAV header of one second of 8 kHz mono silence. */
    private File wav() throws Exception {
        // RandomAccessFile writes big-endian ints, so each value is byte-reversed into the
        // little-endian order WAV uses.
        File f = tmp.newFile("tone.wav");
        try (RandomAccessFile w = new RandomAccessFile(f, "rw")) {
            w.writeBytes("RIFF");
            // The RIFF size covers the 36 header bytes after this field plus 16000 data bytes.
            w.writeInt(Integer.reverseBytes(36 + 16000));
            w.writeBytes("WAVEfmt ");
            // These are the fmt chunk's fields in order. Chunk size is 16, then PCM format 1 and
            // one channel packed as two 16-bit halves. Then come 8000 samples per second and 16000
            // bytes per second (8000 x 2). Last, block align 2 and 16 bits per sample are packed
            // the same way.
            for (int v : new int[]{16, 1 | 1 << 16, 8000, 16000, 2 | 16 << 16}) {
                w.writeInt(Integer.reverseBytes(v));
            }
            w.writeBytes("data");
            w.writeInt(Integer.reverseBytes(16000));
            // Extending the file to the 44-byte header plus 16000 bytes zero-fills the samples,
            // giving one second of silence.
            w.setLength(44 + 16000);
        }
        return f;
    }

    @Test
    public void musicIsLoadedPlayedPausedResumedAndStoppedThroughTheRemixManager() throws Exception {
        Music.path = wav().getAbsolutePath();
        // Registers Music under MediaStore's authority so the picker's query returns the generated
        // file.
        Robolectric.setupContentProvider(Music.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final AdvanceLiveActivity activity = joined();
        activity.findViewById(R.id.btn_assist).performClick();
        ScreenRule.idle();
        Fragment panel = activity.getFragmentManager().findFragmentById(android.R.id.content);
        final View music = ((MusicPickFragment) panel.getChildFragmentManager().findFragmentById(R.id.music_container)).getView();
        // The load button becomes enabled only once the picker has found music.
        assertTrue(ScreenRule.waitFor(() -> music.findViewById(R.id.load).isEnabled()));
        final WSRTCRemixManager remix = (WSRTCRemixManager) field(activity.getFragmentManager().findFragmentByTag("join_channel"), "mRemixManager");

        music.findViewById(R.id.load).performClick();
        assertTrue(ScreenRule.log(activity), screen.waitForLog("tone" + activity.getString(R.string.remix_loaded)));
        music.findViewById(R.id.play).performClick();
        assertTrue(screen.waitForLog("tone" + activity.getString(R.string.remix_start_playing)));
        // Playing must move the remix position past 100.
        assertTrue(ScreenRule.waitFor(() -> remix.getRemixPos(0) > 100));
        music.findViewById(R.id.play).performClick();
        assertTrue(screen.waitForLog("tone" + activity.getString(R.string.remix_pause_the_music)));
        // While paused, the position must not change across 200 ms. Resuming moves it beyond that
        // point, and stop resets it to 0.
        int paused = remix.getRemixPos(0);
        Thread.sleep(200);
        assertEquals(paused, remix.getRemixPos(0));
        music.findViewById(R.id.play).performClick();
        assertTrue(ScreenRule.waitFor(() -> remix.getRemixPos(0) > paused));
        music.findViewById(R.id.stop).performClick();
        assertEquals(0, remix.getRemixPos(0));
        String loaded = "tone" + activity.getString(R.string.remix_loaded);
        // split with limit -1 keeps trailing empty parts, so n occurrences give n + 1 parts. For
        // example, "A loaded B loaded" splits into three parts, counting two loaded messages.
        assertEquals(2, ScreenRule.log(activity).split(loaded, -1).length - 1);
    }
}
