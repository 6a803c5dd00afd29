package com.alberio.wsrtcsdk;

import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.utils.ConfigLoader;
import com.alberio.wsrtcsdk.utils.FileUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.LocalServers;

/** Starts the local servers and points the SDK at them (site 1 of stubs/server/stubserver/data.json). */
public final class LocalSdk {
    /**
     * The credentials and host of site 1 in the stub data.
     */
    public static final String APP_ID = "app-local-1", APP_KEY = "key-local-1", HOST = "meet.local";

    private LocalSdk() {
    }

    public static LocalServers start() throws Exception {
        LocalServers servers = LocalServers.startShared();
        // The conf has to be written before the reload below, which reads it.
        servers.writeSdkConf(FileUtils.getExternalDirectory(""));
        // ConfigLoader reads its file once per process: read it again from this test's storage
        Method load = ConfigLoader.class.getDeclaredMethod("loadConfigFile");
        load.setAccessible(true);
        // loadConfigFile is private, hence the reflection call on the shared instance.
        load.invoke(ConfigLoader.getInstance());
        SdkConfig.context = RuntimeEnvironment.getApplication();
        SdkConfig.appId = APP_ID;
        SdkConfig.appKey = APP_KEY;
        SdkConfig.host = HOST;
        AuthManager.getInstance().setUserAuthEnabled(false); // a user-auth manager of an earlier test leaves it on
        return servers;
    }

    /** As start(), with signal_mode=amqp and no signal_ip_port: signalling goes to the RabbitMQ the dispatch names. */
    public static LocalServers startAmqp() throws Exception {
        LocalServers servers = start();
        File conf = new File(FileUtils.getExternalDirectory(""), "alberio_rtc.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        // replaceAll drops each whole signal_ip_port line with its newline; such a line at the
        // very end with no newline would stay.
        Files.write(conf.toPath(), text.replace("signal_mode=mqtt", "signal_mode=amqp")
                .replaceAll("signal_ip_port=.*\n", "").getBytes(StandardCharsets.UTF_8));
        // Reload again, because start() loaded the mqtt version of the file.
        Method load = ConfigLoader.class.getDeclaredMethod("loadConfigFile");
        load.setAccessible(true);
        load.invoke(ConfigLoader.getInstance());
        return servers;
    }
}
