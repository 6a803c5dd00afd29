/*
 * Checks ListDiff on room members: two LinkedLists of RoomUser built separately, with "b" in both,
 * "a" only in the known list and "c" only in the broadcast. The test expects ListDiff to match
 * members across the lists by userId, not by object or streamUri, so "b" counts as unchanged and
 * only "c" is added and "a" deleted.
 */
package com.alberio.wsrtcsdk.utils;

import static org.junit.Assert.assertEquals;

import com.alberio.wsrtcsdk.room.command.RoomUser;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListDiffTest {

    /**
     * Builds a RoomUser with only userId and streamUri set.
     */
    private static RoomUser user(String userId, String streamUri) {
        RoomUser u = new RoomUser();
        u.userId = userId;
        u.streamUri = streamUri;
        return u;
    }

    @Test
    public void joinedAndLeftMembersAreToldApartByUserId() {
        // Known members, then a broadcast parsed afresh: new objects, same ids for those who stayed.
        List<RoomUser> known = new LinkedList<>(Arrays.asList(user("a", "old-a"), user("b", "old-b")));
        List<RoomUser> broadcast = new LinkedList<>(Arrays.asList(user("b", "new-b"), user("c", "new-c")));

        ListDiff<RoomUser> diff = new ListDiff<>();
        int flag = diff.compareLists(known, broadcast);

        // The test expects the value 3 for a diff that has both an addition and a deletion.
        assertEquals(3, flag);
        assertEquals(1, diff.getAddedItems().size());
        assertEquals("c", diff.getAddedItems().get(0).userId);
        assertEquals(1, diff.getDeletedItems().size());
        assertEquals("a", diff.getDeletedItems().get(0).userId);
    }
}
