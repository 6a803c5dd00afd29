/*
 * Robolectric test that starts the member list screen with a meeting id, token, site and a status
 * JSON in its intent. It waits for the list to fill, then checks each row's name and status text
 * against the expected host, joined and waiting members.
 */
package com.ixtavex.zhdj.wsrtc.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.ScreenRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MemberActivityTest {
    @Rule
    public ScreenRule screen = new ScreenRule();

    @Test
    public void listsTheMeetingsMembersWithTheirStatusesAndTheHost() {
        // The status extra names u1 as masterUserId and gives u2 web_status 1, so the list should
        // show one host row and one joined row.
        Intent intent = new Intent().putExtra("recordId", ScreenRule.MEETING).putExtra("Token", "t").putExtra("SiteId", 1)
                .putExtra("status", "{\"type\":1,\"masterUserId\":\"u1\",\"users\":[{\"userId\":\"u2\",\"web_status\":1}]}");
        ActivityController<MemberActivity> controller = Robolectric.buildActivity(MemberActivity.class, intent).setup();
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.member_list);
        // Rows are bound asynchronously, so the test polls until all three members are on screen.
        assertTrue(ScreenRule.waitFor(() -> list.getChildCount() == 3));
        // data.json's members of meeting 1001; u3 has no status in the JSON: waiting
        String[][] rows = {{"Wang Fang", "主持人"}, {"Li Wei", "已加入"}, {"Zhang Min", "待加入"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.name)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.status)).getText().toString());
        }
        controller.pause().stop().destroy();
    }
}
