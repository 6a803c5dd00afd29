package com.ixtavex.zhdj;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The application. RTC work (joins, role changes, teardown) runs in the order it is posted on one
 * thread that has a Looper.
 */
public class MyApplication extends Application {

    /**
     * Started on first use. This class never stops the thread.
     */
    private HandlerThread mRtcThread;
    private Handler mRtcHandler;

    public void runOnRtcThread(Runnable runnable) {
        Handler handler;
        // The lock makes concurrent first calls create a single thread and handler.
        synchronized (this) {
            if (mRtcHandler == null) {
                mRtcThread = new HandlerThread("rtc");
                mRtcThread.start();
                mRtcHandler = new Handler(mRtcThread.getLooper());
            }
            handler = mRtcHandler;
        }
        // As runOnUiThread: on the RTC thread itself it runs at once, so a task's own steps keep their
        // order (the join fragments send the exit message before they quit the channels).
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            // Posted tasks run one at a time, in posting order.
            handler.post(runnable);
        }
    }
}
