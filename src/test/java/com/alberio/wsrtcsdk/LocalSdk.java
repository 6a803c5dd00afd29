package com.alberio.wsrtcsdk;

import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.FileUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import stubserver.LocalServers;

/** Starts the local servers and points the SDK at them (site 1 of stubs/server/stubserver/data.json). */
public final class LocalSdk {
    public static final String APP_ID = "app-local-1", APP_KEY = "key-local-1", HOST = "meet.local";

    private LocalSdk() {
    }

    public static LocalServers start() throws Exception {
        LocalServers servers = LocalServers.startShared();
        servers.writeSdkConf(FileUtils.getExternalDirectory(""));
        // ConfigLoader reads its file once per process: read it again from this test's storage
        Method load = ConfigLoader.class.getDeclaredMethod("loadConfigFile");
        load.setAccessible(true);
        load.invoke(ConfigLoader.getInstance());
        SdkConfig.context = RuntimeEnvironment.getApplication();
        SdkConfig.appId = APP_ID;
        SdkConfig.appKey = APP_KEY;
        SdkConfig.host = HOST;
        return servers;
    }
}
