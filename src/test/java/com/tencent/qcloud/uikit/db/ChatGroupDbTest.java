/*
 * Tests ChatGroupDb on the Robolectric application. Groups are saved and found by peer, a second
 * save under the same peer replaces the name, and an unknown peer gives null. Members are found by
 * group id and identifier together, and saving a new member list replaces the whole stored list.
 */
package com.tencent.qcloud.uikit.db;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupDbTest {

    private static GroupInfo group(String peer, String name) {
        GroupInfo info = new GroupInfo();
        info.setPeer(peer);
        info.setGroupName(name);
        return info;
    }

    private static DbGroupMemberInfo member(String groupId, String identifier) {
        DbGroupMemberInfo info = new DbGroupMemberInfo();
        info.setGroupId(groupId);
        info.setIdentifier(identifier);
        return info;
    }

    @Test
    public void savedGroupIsFoundByPeerAndRenamedOnSecondSave() {
        ChatGroupDb db = new ChatGroupDb(RuntimeEnvironment.getApplication());
        db.saveGroupInfo(group("g1", "first"));
        db.saveGroupInfo(group("g2", "other"));
        assertEquals("first", db.findGroupInfoById("g1").getGroupName());

        // Saving g1 again updates its name and leaves g2 as it was.
        db.saveGroupInfo(group("g1", "renamed"));
        assertEquals("renamed", db.findGroupInfoById("g1").getGroupName());
        assertEquals("other", db.findGroupInfoById("g2").getGroupName());
        assertNull(db.findGroupInfoById("g3"));
    }

    @Test
    public void memberIsFoundByGroupAndIdentifierAndListIsReplaced() {
        ChatGroupDb db = new ChatGroupDb(RuntimeEnvironment.getApplication());
        db.saveMemberInfoList(Arrays.asList(member("g1", "u1"), member("g2", "u1")));
        // The same identifier u1 in two groups is kept as two members, found by the pair.
        assertEquals("g2", db.findMemberInfoById("g2", "u1").getGroupId());
        assertNull(db.findMemberInfoById("g1", "u2"));

        db.saveMemberInfoList(Arrays.asList(member("g1", "u2")));
        // The second list holds only g1/u2, yet g2/u1 is gone too, so a save replaces every stored
        // member and not just those of the groups in the new list.
        assertNull(db.findMemberInfoById("g2", "u1"));
        assertEquals("u2", db.findMemberInfoById("g1", "u2").getIdentifier());
    }
}
