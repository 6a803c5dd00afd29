/*
 * Robolectric tests of the meeting screen as an audience member. They cover joining from the
 * launch intent, failing on an empty pull URL, and opening the assist panel, whose beauty choice
 * must reach the video process of the join_channel fragment. Each test launches through ScreenRule
 * and then waits on its dialogs, its log and the local servers.
 */
package com.ixtavex.zhdj.wsrtc.activity.advance;

import android.app.Dialog;
import android.app.Fragment;
import android.widget.RadioGroup;

import com.alberio.wsrtcsdk.sdk.common.WSVideoProcess;
import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.ScreenRule;
import com.ixtavex.zhdj.wsrtc.fragment.FilterPanelFragment;
import com.ixtavex.zhdj.wsrtc.fragment.advance.AdvanceChannelFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdvanceLiveActivityTest {
    @Rule
    public ScreenRule screen = new ScreenRule();

    @Test
    public void meetingFromItsIntentShowsTheJoinDialogThenPullsTheMeeting() {
        AdvanceLiveActivity activity = screen.launch(ScreenRule.meeting(ScreenRule.MEMBER));
        // The join dialog is found by its text while the pull is still running, so it can be
        // checked as closed afterwards.
        Dialog join = ScreenRule.waitForDialog("正在加入会议...");
        assertNotNull("join dialog", join);
        assertTrue(ScreenRule.log(activity), screen.waitForLog(activity.getString(R.string.join_channel_pull_successfully)));
        assertFalse(join.isShowing());
        // The servers record an action per user for the meeting; 1 is the value expected once the
        // pull has succeeded.
        assertTrue(ScreenRule.waitFor(() -> Integer.valueOf(1).equals(screen.servers.userActions(ScreenRule.MEETING).get(ScreenRule.MEMBER))));
    }

    @Test
    public void emptyPullUrlShowsTheJoinFailureDialog() {
        // An empty PullUrl extra replaces the one ScreenRule.meeting supplies and must end in the
        // failure dialog and its log line.
        AdvanceLiveActivity activity = screen.launch(ScreenRule.meeting(ScreenRule.MEMBER).putExtra("PullUrl", ""));
        assertNotNull(ScreenRule.waitForDialog("加入视频会议失败或视频会议已结束！"));
        assertTrue(ScreenRule.log(activity).contains(activity.getString(R.string.join_channel_pull_unsuccessfully)));
    }

    @Test
    public void assistPanelOpensFromItsButtonAndABeautyChoiceReachesTheVideoProcess() throws Exception {
        AdvanceLiveActivity activity = screen.launch(ScreenRule.meeting(ScreenRule.MEMBER));
        activity.findViewById(R.id.btn_assist).performClick();
        ScreenRule.idle();
        // The assist panel is added over android.R.id.content, so it is found by that container id
        // rather than by a tag.
        Fragment panel = activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(panel instanceof FilterPanelFragment && panel.isVisible());

        RadioGroup beauty = (RadioGroup) panel.getView().findViewById(R.id.beauty_group);
        // The radio children follow BeautyType order, so the ordinal picks the button for effect
        // 3.
        beauty.getChildAt(WSVideoProcess.BeautyType.WSRTC_BEAUTY_Effect_3.ordinal()).performClick();
        ScreenRule.drainRtcThread();
        // The chosen type is read from the join fragment's private mVideoProcess only after the
        // RTC thread has applied it.
        Field process = AdvanceChannelFragment.class.getDeclaredField("mVideoProcess");
        process.setAccessible(true);
        Object join = activity.getFragmentManager().findFragmentByTag("join_channel");
        assertEquals(WSVideoProcess.BeautyType.WSRTC_BEAUTY_Effect_3, ((WSVideoProcess) process.get(join)).getBeautyType());
    }
}
