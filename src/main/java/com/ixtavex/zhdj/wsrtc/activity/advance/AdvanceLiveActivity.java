/*
 * Hosts the meeting UI. The control buttons forward to a join fragment with no view of its own,
 * which reports back through the public methods here. Those methods update a scrolling event log,
 * a per-user head log, the button states, toasts and an exit dialog. The button-state fields are
 * written only by those callbacks, so a click asks the fragment for the opposite of the last
 * reported state, and the button changes only when the fragment reports back. Every public
 * callback runs its work through runOnUiThread, so the fields are read and written on the UI
 * thread only.
 */
package com.ixtavex.zhdj.wsrtc.activity.advance;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.activity.BaseActivity;
import com.ixtavex.zhdj.wsrtc.fragment.advance.Copy2AdvanceJoinChannelFragment;
import com.alberio.wsrtcsdk.sdk.common.WSRTCConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The meeting screen. The host app starts it with the meeting in its extras (ChannelName,
 * CreateUserId, PullId, PullUrl, PushUrl, Record, Spokers, SiteId, UserId, Token), which the join
 * fragment reads. The fragment has no view of its own: it works on this activity's layout.
 * The members the fragment calls may come from the RTC and signalling threads, so they move to the
 * UI thread themselves.
 */
public class AdvanceLiveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Lets onCreate find the fragment that the FragmentManager restored after recreation, instead
     * of adding a second one.
     */
    private static final String TAG_JOIN = "join_channel";

    private Copy2AdvanceJoinChannelFragment mChannelFragment;

    private TextView mHeadLogView;
    private TextView mContentLogView;
    private ScrollView mLogScroll;
    private Button mAudioBtn;
    private Button mVideoBtn;
    private Button mSpeakerBtn;

    /**
     * Holds every content line since creation; the whole text is set again on each append.
     */
    private final StringBuilder mContentLog = new StringBuilder();
    /**
     * Keyed by userId; LinkedHashMap keeps users in the order they were first added, and a new
     * message for a user keeps that user's place.
     */
    private final Map<String, String> mHeadLogs = new LinkedHashMap<>();
    /**
     * These start as on, and as speaker, until the fragment reports otherwise.
     */
    private boolean mAudioEnable = true;
    private boolean mVideoEnable = true;
    private int mAudioPlayDevice = WSRTCConstants.AUDIO_MODE_SPEAKER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_live);

        mHeadLogView = findViewById(R.id.head_log);
        mContentLogView = findViewById(R.id.content_log);
        mLogScroll = findViewById(R.id.log_scroll);
        mAudioBtn = findViewById(R.id.btn_audio);
        mVideoBtn = findViewById(R.id.btn_video);
        mSpeakerBtn = findViewById(R.id.btn_speaker);
        findViewById(R.id.btn_switch_camera).setOnClickListener(this);
        mAudioBtn.setOnClickListener(this);
        mVideoBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        findViewById(R.id.btn_flash).setOnClickListener(this);
        findViewById(R.id.btn_assist).setOnClickListener(this);

        // Not in a container: panels replace android.R.id.content (PanelUtils) and must not
        // remove the meeting.
        mChannelFragment = (Copy2AdvanceJoinChannelFragment) getFragmentManager().findFragmentByTag(TAG_JOIN);
        // A new fragment is made only on a first start; after recreation the restored one is
        // reused.
        if (mChannelFragment == null) {
            mChannelFragment = Copy2AdvanceJoinChannelFragment.newInstance();
            // Added with a tag but no container id, so it takes no place in the layout.
            getFragmentManager().beginTransaction().add(mChannelFragment, TAG_JOIN).commit();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_switch_camera) {
            mChannelFragment.switchCamera();
        } else if (id == R.id.btn_audio) {
            // Asks for the opposite of the last reported state; mAudioEnable changes only when
            // updateAudioEnableView is called back.
            mChannelFragment.setAudioEnable(!mAudioEnable);
        } else if (id == R.id.btn_video) {
            mChannelFragment.setVideoEnable(!mVideoEnable);
        } else if (id == R.id.btn_speaker) {
            // Toggles between speaker and earpiece, starting from the last reported device.
            mChannelFragment.setAudioPlayDevice(mAudioPlayDevice == WSRTCConstants.AUDIO_MODE_SPEAKER ? WSRTCConstants.AUDIO_MODE_EARPIECE : WSRTCConstants.AUDIO_MODE_SPEAKER);
        } else if (id == R.id.btn_flash) {
            mChannelFragment.flashCamera();
        } else if (id == R.id.btn_assist) {
            mChannelFragment.showAssistPanel();
        }
    }

    @Override
    public void appendContentLog(final String log) {
        // Moves to the UI thread, so any thread may append.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContentLog.append(log).append('\n');
                mContentLogView.setText(mContentLog);
                // Scrolling is posted so that it runs after the new text is laid out; scrolling at
                // once could stop short of the last line.
                mLogScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogScroll.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    /**
     * Sets the line of one user in the head log.
     */
    public void putHeadLog(final String userId, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHeadLogs.put(userId, msg);
                showHeadLog();
            }
        });
    }

    /**
     * Removes the line of one user, or all lines when userId is null.
     */
    public void removeHeadLog(final String userId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    mHeadLogs.clear();
                } else {
                    mHeadLogs.remove(userId);
                }
                showHeadLog();
            }
        });
    }

    /**
     * Rebuilds the text from all entries, one "userId: msg" line each: entries u1 → joined and u2
     * → muted give two lines in that order.
     */
    private void showHeadLog() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : mHeadLogs.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        mHeadLogView.setText(sb);
    }

    /**
     * Shows the message in a dialog whose button closes the screen.
     */
    public void showErrorAndExitDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog can't be attached to an activity that is finishing or destroyed, so
                // late errors are dropped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Not cancelable, so back or a tap outside won't dismiss it; the button, which
                // closes the screen, is the only way out.
                new AlertDialog.Builder(AdvanceLiveActivity.this).setCancelable(false).setMessage(msg)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        });
    }

    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AdvanceLiveActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void updateAudioEnableView(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored so that the next click on the button asks for the reverse; selected marks
                // the off state.
                mAudioEnable = enable;
                mAudioBtn.setText(enable ? R.string.audio_on : R.string.audio_off);
                mAudioBtn.setSelected(!enable);
            }
        });
    }

    public void updateVideoEnableView(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVideoEnable = enable;
                mVideoBtn.setText(enable ? R.string.video_on : R.string.video_off);
                mVideoBtn.setSelected(!enable);
            }
        });
    }

    /**
     * @param device 1 speaker, 0 earpiece (WSRTCConstants.AUDIO_MODE_*)
     */
    public void updateAudioPlayDevice(final int device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored so that the next speaker click asks for the other device; selected marks
                // the earpiece.
                mAudioPlayDevice = device;
                mSpeakerBtn.setText(device == WSRTCConstants.AUDIO_MODE_SPEAKER ? R.string.play_speaker : R.string.play_earpiece);
                mSpeakerBtn.setSelected(device != WSRTCConstants.AUDIO_MODE_SPEAKER);
            }
        });
    }
}
