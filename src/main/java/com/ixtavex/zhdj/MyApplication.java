package com.ixtavex.zhdj;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The application. RTC work (joins, role changes, teardown) runs in the order it is posted on one
 * thread that has a Looper.
 */
public class MyApplication extends Application {

    private HandlerThread mRtcThread;
    private Handler mRtcHandler;

    public synchronized void runOnRtcThread(Runnable runnable) {
        if (mRtcHandler == null) {
            mRtcThread = new HandlerThread("rtc");
            mRtcThread.start();
            mRtcHandler = new Handler(mRtcThread.getLooper());
        }
        mRtcHandler.post(runnable);
    }
}
