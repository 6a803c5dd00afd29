/*
 * Holds the latest mix, pull, push and stream configs in static fields, one of each; every setter
 * replaces the earlier value, null included.
 */
package com.alberio.wsrtcsdk.utils.report;

import com.alberio.wsrtcsdk.client.ClientConfig;
import com.alberio.wsrtcsdk.sdk.common.WSMixConfig;
import com.alberio.wsrtcsdk.sdk.common.WSStreamConfig;

/**
 * Keeps the configs currently in use (mix, pull client, push client, stream), the latest of each.
 */
public class ClientRegistry {
    /**
     * volatile, so a config set on one thread is seen by reads on other threads.
     */
    private static volatile WSMixConfig mixConfig;
    private static volatile ClientConfig pullConfig;
    private static volatile ClientConfig pushConfig;
    private static volatile WSStreamConfig streamConfig;

    private ClientRegistry() {}

    public static void register(WSMixConfig config) {
        mixConfig = config;
    }

    public static void setPullConfig(ClientConfig config) {
        pullConfig = config;
    }

    public static void setPushConfig(ClientConfig config) {
        pushConfig = config;
    }

    public static void setStreamConfig(WSStreamConfig config) {
        streamConfig = config;
    }
}
