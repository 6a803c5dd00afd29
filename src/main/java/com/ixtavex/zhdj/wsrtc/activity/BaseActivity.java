package com.ixtavex.zhdj.wsrtc.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * The activity that the panel fragments (MusicPickFragment) report to: they write their lines into
 * the screen's log and read its strings (getString(int, Object...) is the Context one).
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Adds a line to the on-screen log. May be called from any thread.
     */
    public abstract void appendContentLog(String log);
}
