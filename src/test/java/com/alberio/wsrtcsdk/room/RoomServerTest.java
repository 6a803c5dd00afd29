/*
 * Plays two users through BaseRoom on the local servers. User ua creates a room and ub joins it,
 * and each sees the other arrive as a member-added event. When ub quits, ua gets a member-deleted
 * event for ub. The room helper sets the process-wide auth user id before BaseRoom.create, so each
 * room is built right after its own user is set.
 */
package com.alberio.wsrtcsdk.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.auth.AuthManager;
import com.alberio.wsrtcsdk.room.command.RoomUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RoomServerTest {
    /** Collects member-added (11) and member-deleted (12) events as "11 userId streamUri". */
    private static BaseRoom room(String userId, final BlockingQueue<String> events) {
        AuthManager.getInstance().setUserId(userId);
        BaseRoom room = BaseRoom.create(new BaseRoom.RoomEventListener() {
            @Override
            public void onRoomEvent(int event, int status, Object object) {
                if (event == 11 || event == 12) {
                    RoomUser u = (RoomUser) object;
                    events.add(event + " " + u.userId + " " + u.streamUri);
                }
            }

            @Override
            public void onRoomEventLog(String content) {
            }
        }, null);
        // Hands the room the local host as its room server.
        room.notifyRoomServerChanged("127.0.0.1");
        return room;
    }

    @Test
    public void twoUsersSeeEachOtherAndAQuitTakesTheUserOut() throws Exception {
        LocalSdk.start();
        // A fresh room id on each run keeps state left on the servers from an earlier run out of
        // the room.
        String roomId = "room" + System.nanoTime();
        String uri = "wsrtc://" + LocalSdk.HOST + "/" + LocalSdk.APP_ID + "/" + roomId + "/";
        BlockingQueue<String> a = new LinkedBlockingQueue<>(), b = new LinkedBlockingQueue<>();
        BaseRoom roomA = room("ua", a);
        assertEquals(0, roomA.createRoom("wsroom://" + roomId + "/ua").result.statusCode);
        BaseRoom roomB = room("ub", b);
        assertEquals(0, roomB.joinRoom("wsroom://" + roomId + "/ub").result.statusCode);

        assertEquals("11 ub " + uri + "ub", a.poll(10, TimeUnit.SECONDS));
        assertEquals("11 ua " + uri + "ua", b.poll(10, TimeUnit.SECONDS));

        // quitRoom must give back a non-null result, and only then is ua expected to see ub leave.
        assertNotNull(roomB.quitRoom("wsroom://" + roomId));
        assertEquals("12 ub " + uri + "ub", a.poll(10, TimeUnit.SECONDS));
        // The owner destroys the room, and both rooms are released so that later tests start
        // clean.
        roomA.destroyRoom("wsroom://" + roomId);
        roomA.release();
        roomB.release();
    }
}
