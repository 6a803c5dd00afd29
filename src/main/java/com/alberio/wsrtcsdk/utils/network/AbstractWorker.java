/*
 * Base class for workers that expose a running flag and a body string.
 */
package com.alberio.wsrtcsdk.utils.network;

public abstract class AbstractWorker{
    protected boolean running = false;

    protected int count = 0;

    public boolean isRunning() {
        return running;
    }

    public abstract String getBody();
}
