/*
 * Robolectric test of AudienceQueueManager on a LinearLayout set as an activity's content view. It
 * adds waiting users, reads which user ids the layout's children carry, and clicks children to
 * fire the agree callback of the listener. It then moves one user to chatting, removes an unknown
 * user and clears all, checking the rows after each step.
 */
package com.ixtavex.zhdj.wsrtc.manager;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.ixtavex.zhdj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudienceQueueManagerTest {

    private static List<Object> shown(LinearLayout group) {
        // Runs any tasks posted to the main looper first, so view changes the manager posts to the
        // main thread are in the layout before its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Each child carries its user id as a tag under R.id.id_view_tag_user_id, so the list
            // follows the children's order.
            ids.add(group.getChildAt(i).getTag(R.id.id_view_tag_user_id));
        }
        return ids;
    }

    @Test
    public void waitingUsersShownOnceEachAndATapAsksToAgree() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout group = new LinearLayout(activity);
        activity.setContentView(group);
        AudienceQueueManager manager = new AudienceQueueManager(activity, group);
        final List<Object> agreed = new ArrayList<>();
        manager.setAudienceActionListener(new AudienceQueueManager.OnAudienceActionListener() {
            @Override
            public void onWaitingAgreeAction(String userId, Object ext) {
                agreed.add(userId);
                agreed.add(ext);
            }

            @Override
            public void onChattingKickAction(String userId, Object ext) {
                agreed.add("kick");
            }
        });

        manager.addWaitingUser("u1", "x1");
        manager.addWaitingUser("u2", "x2");
        // A second "u1" and an empty id must add no row, while "u3" with a null ext is still
        // shown; the next assertion expects u1, u2, u3 in the order they were added.
        manager.addWaitingUser("u1", "again");
        manager.addWaitingUser("", "none");
        manager.addWaitingUser("u3", null);
        assertEquals(Arrays.<Object>asList("u1", "u2", "u3"), shown(group));

        // Child 1 is u2, so the click must hand u2 and the ext given when it was added ("x2") to
        // onWaitingAgreeAction.
        group.getChildAt(1).performClick();
        assertEquals(Arrays.<Object>asList("u2", "x2"), agreed);

        // Moving u2 to chatting takes it out of the waiting rows; removing u9, which was never
        // added, changes nothing.
        manager.moveToChatting("u2", "x2");
        manager.removeWaitingUser("u9");
        assertEquals(Arrays.<Object>asList("u1", "u3"), shown(group));
        // Index 1 is now u3, whose ext was null, so null is appended after its id.
        group.getChildAt(1).performClick();
        assertEquals(Arrays.<Object>asList("u2", "x2", "u3", null), agreed);

        manager.clearAll();
        assertEquals(0, shown(group).size());
    }
}
