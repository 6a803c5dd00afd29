package com.alberio.wsrtcsdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Test
    public void filesAfterAFolderEntryAreRead() throws Exception {
        File zip = File.createTempFile("model", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("vertex"));
            out.write("v".getBytes("UTF-8"));
            // A folder entry with no data; the entry after it must still be read.
            out.putNextEntry(new ZipEntry("images/"));
            out.putNextEntry(new ZipEntry("fragment"));
            out.write("f".getBytes("UTF-8"));
        }
        // The second argument is given as null.
        Map<String, byte[]> model = ResourceLoader.loadResourceMap("file://" + zip.getPath(), null,
                RuntimeEnvironment.getApplication());
        assertEquals(new TreeSet<>(Arrays.asList("fragment", "vertex")), new TreeSet<>(model.keySet()));
        assertEquals("f", new String(model.get("fragment"), "UTF-8"));
    }
}
