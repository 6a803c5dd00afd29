/*
 * Creates an instance of the named class through its public constructor matching types; any
 * reflection failure propagates to the caller.
 */
package com.ixtavex.zhdj.wsrtc.utils;

import java.lang.reflect.Constructor;

public class ReflectionUtil {

    public static Object newInstance(String className, Object[] args, Class<?>[] types) throws Exception {
        Constructor<?> constructor = Class.forName(className).getConstructor(types);
        return constructor.newInstance(args);
    }
}
