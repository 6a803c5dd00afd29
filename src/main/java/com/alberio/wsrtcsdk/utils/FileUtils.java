/*
 * File-system helpers used by the logger and config loader: free space on the data partition, the
 * app's files directory, a named folder under external storage, recursive folder size, and a
 * listing ordered by modification time.
 */
package com.alberio.wsrtcsdk.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {

    /**
     * Free bytes on the data partition, computed as available blocks times block size, both held
     * as long before multiplying.
     */
    public static long getAvailableDataBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks*blockSize;
    }

    public static File getAppFilesDir(Context systemContext) {
        if (null == systemContext) return null;
        File pathStorage;
        String ret=null, pathStr = null;
        String dataDir = null;
        // External app storage is preferred when it is mounted or built in. Otherwise, or when
        // getExternalFilesDir returns null, the app's private data directory is used; null comes
        // back only when neither path is available.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            if (null != (pathStorage = systemContext.getExternalFilesDir(null))) {
                pathStr = pathStorage.getPath();
            }
        }
        if (null==pathStr && null!=(dataDir = systemContext.getApplicationInfo().dataDir)) {
            pathStr = dataDir;
        }
        if (null!=pathStr) {
            ret = pathStr;
        } else if (null == pathStr) {
            return null;
        }
        return new File(ret);
    }

    @SuppressWarnings("deprecation")
    public static File getExternalDirectory(String dirName) {
        // Gives up only when storage is both unmounted and removable, the same test getAppFilesDir
        // uses.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Environment.isExternalStorageRemovable()) {
            ALog.e("FileUtils", "the external storage not available");
            return null;
        }

        File rootDir = Environment.getExternalStorageDirectory();
        File wantedDir = new File(rootDir, dirName);
        if (wantedDir.exists()) {
            if (!wantedDir.isDirectory()) {
                ALog.e("FileUtils", "the dirName : "+dirName+"has already exit,  can't use this name");
                return null;
            }
        } else if (!wantedDir.mkdir()){
            ALog.e("FileUtils", "the dirName : "+dirName+" create failure");
            return null;
        }

        return wantedDir;
    }
    //static unit: Bytes
    public static long getDirectorySize(String dirPath) {
        File dir = new File(dirPath);
        long size = 0;
        if (dir.isDirectory()) {
            File[] files =  dir.listFiles();
            // Subfolders are summed recursively; a null listing, as for an unreadable folder, adds
            // nothing.
            for (int i = 0; files != null && i < files.length; i++){
                if(files[i].isDirectory()){
                    size += getDirectorySize(files[i].getPath());
                }else{
                    size += files[i].length();
                }
            }
        }
        return size;
    }

    /**
     * Returns files sorted oldest first by modification time, or null when the path is not a
     * directory or cannot be listed.
     */
    public static File[] listSortedFiles(String dirPath) {
        File file = new File(dirPath);
        if (!file.isDirectory())
            return null;

        File [] fileList = file.listFiles();
        if (fileList != null)
            Arrays.sort(fileList, new ModifiedTimeComparator());
        return fileList;
    }

    static class ModifiedTimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareLastModified((File)o1, (File)o2);
        }
        public int compareLastModified(File o1, File o2) {
            // Compares the sign of the long difference instead of casting it to int, since a cast
            // could flip the sign for timestamps far apart.
            long diff = o1.lastModified() - o2.lastModified();
            if (diff > 0) {
                return 1;
            } else if (diff == 0) {
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        public boolean equals(Object obj){
            return true;
        }
    }
}
