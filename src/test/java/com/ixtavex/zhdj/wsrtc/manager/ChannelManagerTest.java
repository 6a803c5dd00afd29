/*
 * Checks one round trip of a connection request through ChannelManager: the message its private
 * getMessage builds, reached by reflection, is parsed back by receiveCommand. The user it is
 * addressed to gets a ChatMessage carrying the command, sender and channel; any other user gets
 * null.
 */
package com.ixtavex.zhdj.wsrtc.manager;

import com.ixtavex.zhdj.MyApplication;
import com.ixtavex.zhdj.wsrtc.object.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {

    /**
     * Only the channel and user ids are set; the other UserInfo fields keep their defaults.
     */
    private static UserInfo user(String channelId, String userId) {
        UserInfo info = new UserInfo();
        info.channelId = channelId;
        info.userId = userId;
        return info;
    }

    /** The message requestChat hands to the signal manager (built by the private getMessage). */
    private static String requestMessage(ChannelManager manager, String channelId, String toUser, UserInfo from)
            throws Exception {
        // getMessage is private, so it is looked up by its exact parameter types and made
        // accessible; a change to its signature makes this lookup throw NoSuchMethodException.
        Method getMessage = ChannelManager.class.getDeclaredMethod("getMessage",
                String.class, String.class, String.class, UserInfo.class);
        getMessage.setAccessible(true);
        return (String) getMessage.invoke(manager, ChannelManager.WSRTC_REQUEST_FOR_CONNECTION, channelId, toUser, from);
    }

    @Test
    public void requestParsesBackForTheAddressedUserAndIsIgnoredByAnother() throws Exception {
        ChannelManager manager = new ChannelManager((MyApplication) RuntimeEnvironment.getApplication());
        // u2 on channel 1001 asks "host", the target user.
        String message = requestMessage(manager, "1001", "host", user("1001", "u2"));

        ChannelManager.ChatMessage received = manager.receiveCommand("1001", message, user("1001", "host"));
        assertEquals(ChannelManager.WSRTC_REQUEST_FOR_CONNECTION, received.command);
        assertEquals("u2", received.from);
        assertEquals("1001", received.fromChannel);

        // The same message, received by u3 instead of "host", must give null.
        assertNull(manager.receiveCommand("1001", message, user("1001", "u3")));
    }
}
