/*
 * Moves objects between memory and disk in two ways. The first is Gson JSON files in the app's
 * private files directory, one per class name. The second is a properties file at a fixed path,
 * whose keys are matched to fields by their Gson SerializedName annotation. persistObject and
 * restoreObject form a pair: the file written for an object is the one read back for its class.
 * Errors are printed, and both readers report failure as a null result instead of throwing.
 */
package com.ixtavex.zhdj.wsrtc.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

public class FileUtils {

    /**
     * Read only by loadObjectFromConfigFile; a missing file, or a directory at this path, makes it
     * return null.
     */
    private static final String DEFAULT_CONFIG_FILE_PATH = "/sdcard/alberio_rtc.conf";

    // 保存对象
    public static void persistObject(Context context, Object obj) {
        FileWriter writer = null;
        try {
            // Naming the file after the fully qualified class name keeps one saved instance per
            // class, and the false flag overwrites the file instead of appending.
            File file = new File(context.getFilesDir(), obj.getClass().getName());
            writer = new FileWriter(file, false);
            // Only fields marked with Gson's @Expose are written, and restoreObject builds Gson
            // the same way so the same set of fields is read back.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            writer.write(gson.toJson(obj));
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Returns null when no file exists yet for this class, or when reading fails.
     */
    public static <T> T restoreObject(Context context, Class<T> clazz) {
        JsonReader reader = null;
        T restored = null;
        try {
            File file = new File(context.getFilesDir(), clazz.getName());
            reader = new JsonReader(new FileReader(file));
            // Lenient mode lets Gson accept slightly malformed JSON instead of failing.
            reader.setLenient(true);
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            restored =  gson.fromJson(reader, clazz);
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return restored;
    }


    /**
     * Builds the object with clazz.newInstance(), so it needs an accessible no-arg constructor.
     * Any exception, including one from a field set, ends in a null return.
     */
    public static <T> T loadObjectFromConfigFile(Class<T> clazz) {
        FileInputStream fis = null;
        try {
            File file = new File(DEFAULT_CONFIG_FILE_PATH);
            if (!file.exists() || file.isDirectory()) {
                return null;
            }
            fis = new FileInputStream(file);
            Properties properties = new Properties();
            properties.load(fis);
            T t = clazz.newInstance();
            // Only fields declared directly in clazz are visited, not inherited ones, and each one
            // is looked up by its SerializedName value rather than its Java field name.
            for (Field field : clazz.getDeclaredFields()) {
                SerializedName serializedName = field.getAnnotation(SerializedName.class);
                if (serializedName == null)
                    continue;
                String value = properties.getProperty(serializedName.value(), null);
                if (value != null) {
                    Log.i("FileUtils", "class : " + clazz.getSimpleName() + ", field : " + field.getName() + " load success, value : " + value);
                    // Only String and primitive boolean fields are assigned; a value for any other
                    // type is logged as loaded but ignored. parseBoolean yields true only for
                    // "true" in any case, so "yes" gives false. setAccessible allows writing
                    // private fields.
                    if (field.getType() == String.class) {
                        field.setAccessible(true);
                        field.set(t, value);
                    } else if (field.getType() == Boolean.TYPE) {
                        field.setAccessible(true);
                        field.set(t, Boolean.parseBoolean(value));
                    }
                } else {
                    Log.i("FileUtils", "class : " + clazz.getSimpleName() + ", field : " + field.getName() + " load failed.");
                }
            }
            return t;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
