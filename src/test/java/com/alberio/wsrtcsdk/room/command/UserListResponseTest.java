/*
 * Parses a broadcast user-list message with UserListResponse and checks how each user's JSON
 * fields land on RoomUser: the sequence number, the stream URLs, the role, the owner as anchorId
 * and the room as channelId.
 */
package com.alberio.wsrtcsdk.room.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserListResponseTest {

    @Test
    public void broadcastUsersCarryStreamUriRoleAndChannel() throws Exception {
        String msg = "{\"command\":\"broadcast\",\"msgSeq\":7,\"param\":{\"users\":["
                + "{\"userId\":\"u1\",\"appId\":\"app\",\"roomId\":\"r1\",\"roomOwner\":\"u1\","
                + "\"pushUrl\":\"wsrtc://h/app/r1/u1\",\"pullUrl\":\"wsrtc://h/app/r1/u1\",\"userRole\":0},"
                + "{\"userId\":\"u2\",\"appId\":\"app\",\"roomId\":\"r1\",\"roomOwner\":\"u1\","
                + "\"pushUrl\":\"wsrtc://h/app/r1/u2\",\"pullUrl\":\"wsrtc://h/app/r1/u2\",\"userRole\":1}]}}";

        UserListResponse response = new UserListResponse(msg);

        assertEquals(7, response.msgSeq);
        RoomUser guest = response.users.get(1);
        assertEquals("wsrtc://h/app/r1/u2", guest.streamUri);
        assertEquals("wsrtc://h/app/r1/u2", guest.url);
        assertEquals(1, guest.role);
        // roomOwner u1 becomes the guest's anchorId, and roomId r1 becomes its channelId.
        assertEquals("u1", guest.anchorId);
        assertEquals("r1", guest.channelId);
        // The owner's userRole 0 stays 0, so the two roles are not swapped or defaulted.
        assertEquals(0, response.users.get(0).role);
    }
}
