/*
 * Robolectric tests of the meeting screen's speaking flow, with the test playing the meeting
 * owner. The owner sends commands over MQTT through ScreenRule and creates or quits rooms on the
 * local room server; results are read back from the servers' recorded actions, room users and
 * published offers. Each test joins under its own user id so the recorded actions stay separate.
 * speak() builds the common setup of an owner's room plus an agreed speaker. Backend site lists
 * and speaker counts are edited in place and restored in finally blocks.
 */
package com.ixtavex.zhdj.wsrtc.activity.advance;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.sdk.Recorder;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.ScreenRule;
import com.ixtavex.zhdj.wsrtc.activity.MemberActivity;
import com.ixtavex.zhdj.wsrtc.manager.ChannelManager;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import stubserver.LocalServers;

import static com.ixtavex.zhdj.wsrtc.ScreenRule.APP;
import static com.ixtavex.zhdj.wsrtc.ScreenRule.MEETING;
import static com.ixtavex.zhdj.wsrtc.ScreenRule.OWNER;
import static com.ixtavex.zhdj.wsrtc.ScreenRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meeting screen's jobs with the owner played over MQTT and the room server: raise hand, the host's commands, speaking, remote speakers, leaving. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceSpeakTest {

    @Rule
    public ScreenRule screen = new ScreenRule();
    /**
     * Set by each test or by speak() so the helpers below read the current screen.
     */
    private AdvanceLiveActivity activity;

    /**
     * Runs after every test so neither the owner's room nor the second speaker u3 carries over
     * into the next test.
     */
    @After
    public void ownerLeaves() throws Exception {
        room("quitRm", OWNER, "\"quitRoomId\":\"" + MEETING + "\"");
        room("quitRm", "u3", "\"quitRoomId\":\"" + MEETING + "\"");
    }

    /** A command of a user played on the room server (an existing room or a missing user is no fault here). */
    private static void room(String command, String user, String param) {
        // The request body is built by concatenation, and param is spliced in raw between braces.
        // Callers therefore pass ready-quoted pairs such as "quitRoomId":"<meeting>"; the reply is
        // ignored.
        Recorder.post("https://127.0.0.1:" + LocalServers.DISPATCH_PORT + "/sls/room", "{\"command\":\"" + command + "\",\"appId\":\"" + APP
                + "\",\"userId\":\"" + user + "\",\"roomId\":\"" + MEETING + "\",\"param\":{" + param + "}}");
    }

    private static String pushUrl(String user) {
        return "\"pushUrl\":\"wsrtc://" + LocalSdk.HOST + "/" + APP + "/" + MEETING + "/" + user + "\"";
    }

    /** The owner's room exists; user joins the meeting, the owner agrees, and user's push reaches the media server. */
    private void speak(String user) throws Exception {
        room("createRm", OWNER, pushUrl(OWNER));
        activity = screen.join(ScreenRule.meeting(user));
        screen.ownerSends(user, ChannelManager.WSRTC_AGREE_CONNECTION, "");
        // The offer keyed <app>_<meeting>/<user> appears only once the screen has pushed to the
        // media server, which proves the agreement took effect.
        assertTrue(waitFor(() -> screen.servers.publishedOffer(APP + "_" + MEETING + "/" + user) != null));
    }

    /**
     * The tests expect 2 while speaking, 3 after speaking ends, 4 after leaving, and null when no
     * join happened.
     */
    private Integer action(String user) {
        return screen.servers.userActions(MEETING).get(user);
    }

    private String button() {
        return ((TextView) activity.findViewById(R.id.join_channel_text)).getText().toString();
    }

    /** The reply of a backend GET for meeting 1001. */
    private static String backend(String path, String more) throws Exception {
        // The \A delimiter makes the whole reply a single token, so next() returns the full body.
        return new Scanner(new URL("https://127.0.0.1:" + LocalServers.BACKEND_PORT + path + "?siteId=1&recordId=" + MEETING + more).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static void linkNum(int n) throws Exception {
        // Sets the backend's speaker count for the meeting, which the screen compares with its
        // Spokers limit.
        backend("/meet/record/setMeetUserNum", "&linkNum=" + n);
    }

    private static void click(Dialog dialog, int which) {
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idling runs the click's listener and any dismissal before the caller checks state.
        ScreenRule.idle();
    }

    /** A private field of the local servers (they give no access to their data or their broker's clients). */
    private static Object field(Object o, String name) throws Exception {
        // Searches only the object's own class, unlike MeetingPanelsTest.field, which climbs
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private boolean connected(String clientId) throws Exception {
        // Reaches the MQTT broker through the servers' private mqtt field and then its server
        // field, and matches the screen's client by the user id.
        for (ClientDescriptor c : ((Server) field(field(screen.servers, "mqtt"), "server")).listConnectedClients()) {
            if (c.getClientID().equals(clientId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void siteConfigWithAnEmptyFieldStopsTheJoinWithItsToast() throws Exception {
        // A site with an empty Linkey is appended to the backend's live site list; the finally
        // block removes it so later tests see the original list.
        JSONArray sites = ((JSONObject) field(field(screen.servers, "backend"), "data")).getJSONArray("sites");
        JSONObject site = JSONObject.parseObject("{\"siteId\":9,\"UserAccount\":\"" + APP + "\",\"Linkey\":\"\",\"LinkDomain\":\"" + LocalSdk.HOST + "\"}");
        sites.add(site);
        try {
            activity = screen.launch(ScreenRule.meeting("a1").putExtra("SiteId", 9));
            assertTrue(waitFor(() -> "获取站点配置信息异常".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            sites.remove(site);
        }
        // Once the RTC thread is drained, the failed join must have shown no dialog and recorded
        // no action.
        ScreenRule.drainRtcThread();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(action("a1"));
        // with no join, raising the hand and the members button have no signalling to use: the RTC thread lives on
        activity.findViewById(R.id.btn_jion_channel).performClick();
        activity.findViewById(R.id.members_btn).performClick();
        assertEquals("频道信息异常", ShadowToast.getTextOfLatestToast());
        assertTrue(ScreenRule.drainRtcThread());
    }

    @Test
    public void raisedHandReachesTheOwnerAndTheButtonWaits() {
        activity = screen.join(ScreenRule.meeting("a3"));
        activity.findViewById(R.id.btn_jion_channel).performClick();
        // The raised hand is an MQTT message the owner must receive. The button then shows the
        // waiting text and stays disabled until the owner answers.
        assertTrue(waitFor(() -> screen.sent("a3", ChannelManager.WSRTC_REQUEST_FOR_CONNECTION)));
        assertTrue(waitFor(() -> activity.getString(R.string.rtc_js_request).equals(button())));
        assertFalse(activity.findViewById(R.id.btn_jion_channel).isEnabled());
    }

    @Test
    public void speakerLimitShowsItsDialogInsteadOfTheRequest() throws Exception {
        // A count of 7 against a Spokers limit of 1 makes the screen refuse before sending a
        // request; the count returns to 0 even if an assertion fails.
        linkNum(7);
        try {
            activity = screen.join(ScreenRule.meeting("a3b").putExtra("Spokers", 1));
            assertNotNull(ScreenRule.waitForDialog(activity.getString(R.string.join_speak_out_num)));
            assertFalse(screen.sent("a3b", ChannelManager.WSRTC_REQUEST_FOR_CONNECTION));
        } finally {
            linkNum(0);
        }
    }

    @Test
    public void ownerInvitesThenCancels() throws Exception {
        activity = screen.join(ScreenRule.meeting("a4"));
        screen.ownerSends("a4", ChannelManager.WSRTC_INVITE_CONNECTION, "");
        // Accepting the invite switches the button to its stop text and records action 2. The
        // owner's cancel then shows its dialog, restores the button and records 3.
        click(ScreenRule.waitForDialog(activity.getString(R.string.invite_speak)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.rtc_js_no), button());
        assertTrue(waitFor(() -> Integer.valueOf(2).equals(action("a4"))));

        screen.ownerSends("a4", ChannelManager.WSRTC_CANCEL_CONNECTION, "");
        assertNotNull(ScreenRule.waitForDialog(activity.getString(R.string.cancel_speak)));
        assertEquals(activity.getString(R.string.rtc_js), button());
        assertTrue(waitFor(() -> Integer.valueOf(3).equals(action("a4"))));
    }

    @Test
    public void ownerRefusesThenItsMemberListOpensTheMemberScreen() throws Exception {
        activity = screen.join(ScreenRule.meeting("a4b"));
        activity.findViewById(R.id.btn_jion_channel).performClick();
        assertTrue(waitFor(() -> screen.sent("a4b", ChannelManager.WSRTC_REQUEST_FOR_CONNECTION)));
        // A refusal re-enables the raise-hand button and restores its text.
        screen.ownerSends("a4b", ChannelManager.WSRTC_REFUSE_CONNECTION, "");
        assertNotNull(ScreenRule.waitForDialog(activity.getString(R.string.refuse_speak)));
        assertTrue(activity.findViewById(R.id.btn_jion_channel).isEnabled());
        assertEquals(activity.getString(R.string.rtc_js), button());

        // The last argument starts with a comma because it is appended to the message JSON. Its
        // data object is expected in the member screen's status extra.
        screen.ownerSends("a4b", ChannelManager.WSRTC_PUSHER_USERS,
                ",\"data\":{\"type\":1,\"masterUserId\":\"u1\",\"users\":[{\"userId\":\"a4b\",\"web_status\":1}]}");
        // A one-element array lets the lambda keep the started intent, since captured locals must
        // be effectively final.
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(MemberActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getStringExtra("status"), started[0].getStringExtra("status").contains("a4b"));
    }

    @Test
    public void agreedSpeakerJoinsTheRoomAndPushes() throws Exception {
        speak("a5");
        assertTrue(waitFor(() -> activity.findViewById(R.id.function_btn).getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.rtc_js_no), button());
        // An agreed speaker joins the owner's room, so the room server lists it.
        assertTrue(screen.servers.roomUsers(APP, MEETING).contains("a5"));
        assertTrue(waitFor(() -> Integer.valueOf(2).equals(action("a5"))));
        assertTrue(ScreenRule.log(activity).contains(activity.getString(R.string.join_channel_anchor_agree)));
    }

    @Test
    public void speakerStopsAndIsAudienceAgain() throws Exception {
        speak("a6");
        // The same button stops speaking: the user leaves the room, action 3 is recorded and the
        // audience layout returns.
        activity.findViewById(R.id.btn_jion_channel).performClick();
        assertTrue(waitFor(() -> !screen.servers.roomUsers(APP, MEETING).contains("a6")));
        assertTrue(waitFor(() -> Integer.valueOf(3).equals(action("a6"))));
        assertEquals(activity.getString(R.string.rtc_js), button());
        assertTrue(waitFor(() -> activity.findViewById(R.id.function_btn).getVisibility() != View.VISIBLE));
    }

    /** u3 publishes (with speaker's offer) and joins the owner's room as a second speaker. */
    private void u3Speaks(String speaker) {
        // Reuses the first speaker's published SDP offer as u3's publish body, so a second stream
        // exists without a second client. The replace turns the pushUrl pair into a pullUrl pair
        // with the same address.
        Recorder.post("https://127.0.0.1:" + LocalServers.MEDIA_PORT + "/" + APP + "_" + MEETING + "/u3?v=2&type=publish",
                new JSONObject().fluentPut("sdp", screen.servers.publishedOffer(APP + "_" + MEETING + "/" + speaker)).toJSONString());
        room("userInRm", "u3", "\"joinRoomId\":\"" + MEETING + "\"," + pushUrl("u3") + "," + pushUrl("u3").replace("push", "pull"));
    }

    @Test
    public void remoteSpeakerShowsAsANamedTileAndGoesWhenItQuits() throws Exception {
        speak("a7");
        u3Speaks("a7");
        RecyclerView tiles = (RecyclerView) activity.findViewById(R.id.small_video_view_container);
        // u3 is "Zhang Min" in the meeting's member list
        assertTrue(waitFor(() -> tiles.getChildCount() == 1 && ((TextView) tiles.getChildAt(0).findViewById(R.id.memberName)).getText().toString().equals("Zhang Min")));

        // Quitting u3 on the room server must remove its tile.
        room("quitRm", "u3", "\"quitRoomId\":\"" + MEETING + "\"");
        assertTrue(waitFor(() -> tiles.getChildCount() == 0));
    }

    @Test
    public void remoteSpeakerWhoCameWhileTheBarWasHiddenShowsWhenTheBarIsShownAgain() throws Exception {
        speak("a7b");
        View area = activity.findViewById(R.id.function_area);
        // The first tap hides the bar, so u3 arrives while tiles are not shown.
        area.performClick();
        u3Speaks("a7b");
        // The fragment's private smallUserMap shows u3 was tracked while hidden; the second tap
        // must then build its tile.
        Map<?, ?> speakers = (Map<?, ?>) field(activity.getFragmentManager().findFragmentByTag("join_channel"), "smallUserMap");
        assertTrue(waitFor(() -> speakers.containsKey("u3")));
        area.performClick();
        RecyclerView tiles = (RecyclerView) activity.findViewById(R.id.small_video_view_container);
        assertTrue(waitFor(() -> tiles.getChildCount() == 1));
    }

    @Test
    public void memberChangeReportsTheSpeakerCount() throws Exception {
        // Starting from 99 shows that the count read back was written by the screen, since it must
        // equal the real number of room users.
        linkNum(99);
        speak("a10");
        assertTrue(waitFor(() -> backend("/meet/record/getMeetUserNum", "").contains("\"LinkUserCount\":" + screen.servers.roomUsers(APP, MEETING).size())));
    }

    @Test
    public void leavingSendsTheExitMessageQuitsAndRecordsStatus4() throws Exception {
        speak("a11");
        assertTrue(connected("a11"));
        Activity left = activity;
        // The activity is destroyed by hand, and the controller is cleared because nothing is left
        // to tear down.
        screen.controller.pause().stop().destroy();
        screen.controller = null;
        ScreenRule.drainRtcThread();
        assertTrue(left.isDestroyed());
        // Leaving must publish the exit message, drop the MQTT connection, remove the user from
        // the room and record action 4.
        assertTrue(waitFor(() -> screen.sent("a11", ChannelManager.WSRTC_EXIT_CONNECTION)));
        // sent before the signal channel was quit: no connection is left behind
        assertTrue(waitFor(() -> !connected("a11")));
        assertFalse(screen.servers.roomUsers(APP, MEETING).contains("a11"));
        assertTrue(waitFor(() -> Integer.valueOf(4).equals(action("a11"))));
    }
}
