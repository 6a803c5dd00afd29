/*
 * Reads a whole zip stream into memory as a map from each file entry's name to its uncompressed
 * bytes. One reusable in-memory buffer collects each entry in turn and is copied out into the map.
 * The streams are closed in a finally block whether reading succeeds or fails, and IO errors
 * surface as unchecked exceptions.
 */
package com.alberio.wsrtcsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 主要用来处理zip格式类型文件 解压文件
 */
public final class ZipUtils {

    /**
     * unzip
     * @param inputStream inputStream
     * @return {@link Map}
     */
    public static Map<String, byte[]> unzipToMap(InputStream inputStream) {
        if (inputStream == null) {
            throw new IllegalArgumentException("param must not be null");
        }
        // Names are the keys, so if two entries share a name, the later entry's bytes replace the
        // earlier ones.
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        ZipInputStream lZipInputStream = null;
        ByteArrayOutputStream lOutputStream = null;
        try {
            lZipInputStream = new ZipInputStream(inputStream);
            ZipEntry lZipEntry;
            // One buffer serves every entry; it is reset after each copy so that entries do not
            // run together.
            lOutputStream = new ByteArrayOutputStream();
            while ((lZipEntry = lZipInputStream.getNextEntry()) != null) {
                // directory entries hold no bytes and are skipped
                if (lZipEntry.isDirectory()) {
                    continue;
                }
                int lRead;
                byte[] lByte = new byte[10 * 1024];
                // read returns -1 at the end of the current entry, not of the archive, so this
                // loop copies exactly one entry.
                while ((lRead = lZipInputStream.read(lByte, 0, lByte.length)) != -1) {
                    lOutputStream.write(lByte, 0, lRead);
                }
                lOutputStream.flush();
                // toByteArray returns a copy, so the reset on the next line leaves the stored
                // array intact.
                entries.put(lZipEntry.getName(), lOutputStream.toByteArray());
                lOutputStream.reset();
            }
            lZipInputStream.closeEntry();
        } catch (IOException e) {
            // Callers get a RuntimeException wrapping the IOException instead of a partial map.
            throw new RuntimeException(e);
        } finally {
            closeQuietly(lZipInputStream, lOutputStream);
        }
        return entries;
    }

    /**
     * Closes each argument in order, skipping nulls and swallowing close errors.
     */
    private static void closeQuietly(Closeable... closeables) {
        try {
            if (closeables != null) {
                for (Closeable closeable : closeables) {
                    if (closeable != null)
                        closeable.close();
                }
            }
        } catch (IOException e) {
            // ignore this exception
        }
    }
}
