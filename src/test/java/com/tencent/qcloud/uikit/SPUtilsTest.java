/*
 * Checks SPUtils against preference files chosen by name (USP, PSP, OSP and an unknown name).
 * Values of several types are stored and read back with a default whose type picks how they are
 * read. remove, contains, clear and getAll are then checked on the USP file.
 */
package com.tencent.qcloud.uikit;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SPUtilsTest {

    @Test
    public void valuesReadBackByTheirTypeInTheirOwnFileAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        SPUtils.put(context, SPUtils.USP, "name", "li");
        SPUtils.put(context, SPUtils.USP, "age", 30);
        SPUtils.put(context, SPUtils.USP, "on", true);
        SPUtils.put(context, SPUtils.USP, "vol", 0.5f);
        SPUtils.put(context, SPUtils.USP, "ts", 7L);
        SPUtils.put(context, SPUtils.USP, "d", 1.5d);
        SPUtils.put(context, "elsewhere", "k", "other");

        assertEquals("li", SPUtils.get(context, SPUtils.USP, "name", ""));
        assertEquals(30, SPUtils.get(context, SPUtils.USP, "age", 0));
        assertEquals(true, SPUtils.get(context, SPUtils.USP, "on", false));
        assertEquals(0.5f, SPUtils.get(context, SPUtils.USP, "vol", 0f));
        assertEquals(7L, SPUtils.get(context, SPUtils.USP, "ts", 0L));
        // A double stored at 1.5 is read back as the string "1.5" when the default is a String.
        assertEquals("1.5", SPUtils.get(context, SPUtils.USP, "d", ""));
        // With a double as the default the same key gives null.
        assertNull(SPUtils.get(context, SPUtils.USP, "d", 0d));
        // PSP is a different file from USP, so "name" is missing there and the default comes back.
        assertEquals("none", SPUtils.get(context, SPUtils.PSP, "name", "none"));
        // any unknown name is the "other" file, on disk as cache_osp
        assertEquals("other", SPUtils.get(context, SPUtils.OSP, "k", ""));
        // Reads the file through SharedPreferences directly, bypassing SPUtils, to check the name
        // used on disk.
        assertEquals("other", context.getSharedPreferences("cache_osp", Context.MODE_PRIVATE).getString("k", ""));

        SPUtils.remove(context, SPUtils.USP, "name");
        assertFalse(SPUtils.contains(context, SPUtils.USP, "name"));
        assertTrue(SPUtils.contains(context, SPUtils.USP, "age"));
        SPUtils.clear(context, SPUtils.USP);
        // After clear, getAll on USP must give an empty map.
        assertTrue(SPUtils.getAll(context, SPUtils.USP).isEmpty());
    }
}
