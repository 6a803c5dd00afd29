/*
 * Static helpers that read and write four SharedPreferences files chosen by name. getSP opens each
 * file on first request and stores it in a static field, so later calls reuse it and ignore the
 * context passed in. Any name other than the public, user and theme names goes to the "other"
 * file. put and get choose the typed editor or getter from the runtime type of the value or
 * default. Every write ends in the nested compat class, which calls apply found by reflection and
 * falls back to commit.
 */
package com.tencent.qcloud.uikit;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * SharedPreferences的工具类
 */
public class SPUtils {
    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private SPUtils() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**公共的SharedPreferences*/
    public static final String PSP = "cache_psp";
    /**用户信息的SharedPreferences*/
    public static final String USP = "cache_usp";
    /**主题的SharedPreferences*/
    public static final String TSP = "cache_tsp";
    /**其它的SharedPreferences*/
    public static final String OSP = "cache_osp";

    /**
     * Filled lazily by getSP, one per file, and kept for the life of the class.
     */
    private static SharedPreferences publicSharedPreferences;
    private static SharedPreferences userSharedPreferences;
    private static SharedPreferences themeSharedPreferences;
    private static SharedPreferences otherSharedPreferences;

    /**
     * 保存数据到SharedPreferences中，根据数据结构自动选择保存类型
     *
     * @param context
     * @param spName
     * @param key   键
     * @param value 值
     */
    public static void put(Context context, String spName,String key, Object value) {
        SharedPreferences sp = getSP(context, spName);
        if(sp == null) {
            L.d("errors", "数据保存失败");
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // Branches are checked in order, and types not listed are stored as text: a Double 1.5 is
        // saved as the string "1.5", so a later get with a Double default returns null. A null
        // value reaches value.toString() and throws NullPointerException.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * A null spName throws NullPointerException at equals; an unknown name such as "abc" opens the
     * OSP file.
     */
    public static SharedPreferences getSP(Context context, String spName) {
        /**公共的SharedPreferences*/
        if(spName.equals(PSP)) {
            if(publicSharedPreferences == null) {
                // The context is used only on this first call for each file.
                publicSharedPreferences = context.getSharedPreferences(PSP, Context.MODE_PRIVATE);
            }
            return publicSharedPreferences;
        }
        /**用户信息的SharedPreferences*/
        else if(spName.equals(USP)) {
            if(userSharedPreferences == null) {
                userSharedPreferences = context.getSharedPreferences(USP, Context.MODE_PRIVATE);
            }
            return userSharedPreferences;
        }
        /**主题的SharedPreferences*/
        else if(spName.equals(TSP)) {
            if(themeSharedPreferences == null) {
                themeSharedPreferences = context.getSharedPreferences(TSP, Context.MODE_PRIVATE);
            }
            return themeSharedPreferences;
        }
        /**其它的SharedPreferences*/
        if(otherSharedPreferences == null) {
            otherSharedPreferences = context.getSharedPreferences(OSP, Context.MODE_PRIVATE);
        }
        return otherSharedPreferences;
    }

    /**
     * 从SharedPreferences中读取数据，根据传进去的数据类型，来去对应的数据
     *
     * @param context
     * @param key   键
     * @param defaultObject 默认的值
     * @return Object 读到的数据，需要强转，否则不能对数据使用
     */
    public static Object get(Context context,String spName,String key, Object defaultObject) {
        SharedPreferences sp = getSP(context, spName);
        if(sp == null) {
            L.d("errors", "数据获取失败");
            return null;
        }
        // The default's type picks the getter. Android's getters throw ClassCastException if the
        // stored value has another type, for example getInt on a key saved as a String.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // Reached for a null default or any unlisted type such as Double, without reading the
        // file.
        return null;
    }

    /**
     * 移除某个key值已经对应的值
     *
     * @param context
     * @param key
     */
    public static void remove(Context context,String spName,String key) {
        SharedPreferences sp = getSP(context, spName);
        if(sp == null) {
            L.d("errors", "数据移除失败");
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 清除所有数据
     *
     * @param context
     */
    public static void clear(Context context,String spName) {
        SharedPreferences sp = getSP(context, spName);
        if(sp == null) {
            L.d("errors", "清除所有数据失败");
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 查询某个key是否存在
     *
     * @param context
     * @param key
     * @return
     */
    public static boolean contains(Context context,String spName,String key) {
        SharedPreferences sp = getSP(context, spName);
        if(sp == null) {
            L.d("errors", "查询数据失败");
            return false;
        }
        return sp.contains(key);
    }

    /**
     * 返回所有的键值对
     *
     * @param context
     * @return
     */
    public static Map<String, ?> getAll(Context context,String spName) {
        SharedPreferences sp = getSP(context, spName);
        if(sp == null) {
            L.d("errors", "查询数据失败");
            return null;
        }
        return sp.getAll();
    }

    /**
     * 创建一个解决SharedPreferencesCompat.apply方法的一个兼容类
     */
    private static class SharedPreferencesCompat {
        /**
         * Looked up once, when the nested class is first used.
         */
        private static final Method sApplyMethod = findApplyMethod();

        /**
         * 反射查找apply的方法
         *
         * @return
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Method findApplyMethod() {
            try {
                Class clz = SharedPreferences.Editor.class;
                // getMethod finds only a public apply on Editor; otherwise null is returned, which
                // forces commit.
                return clz.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        /**
         * 如果找到则使用apply执行，否则使用commit
         *
         * @param editor
         */
        public static void apply(SharedPreferences.Editor editor) {
            // apply writes to disk in the background, while commit writes synchronously.
            // Reflection errors are swallowed and fall through to commit, so the edit is still
            // saved.
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            // Reached when apply was not found or its invocation failed.
            editor.commit();
        }
    }
}
