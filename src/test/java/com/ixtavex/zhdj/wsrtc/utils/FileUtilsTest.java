/*
 * Checks that FileUtils.persistObject and restoreObject round-trip an object by its class.
 * Restoring before any save returns null, a later save replaces the earlier one, and only fields
 * marked @Expose come back.
 */
package com.ixtavex.zhdj.wsrtc.utils;

import android.content.Context;

import com.google.gson.annotations.Expose;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    public static class Settings {
        @Expose
        String channel;
        @Expose
        int bitrate;
        String notStored;
    }

    @Test
    public void exposedFieldsPersistedAndRestoredAndMissingFileGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(FileUtils.restoreObject(context, Settings.class));

        Settings s = new Settings();
        s.channel = "ch1";
        s.bitrate = 800;
        s.notStored = "secret";
        FileUtils.persistObject(context, s);
        s.channel = "ch2";
        // The second save replaces the first, so restore must give "ch2".
        FileUtils.persistObject(context, s);

        Settings back = FileUtils.restoreObject(context, Settings.class);
        assertEquals("ch2", back.channel);
        assertEquals(800, back.bitrate);
        assertNull(back.notStored);
    }
}
