/*
 * Robolectric tests of the meeting screen's members button, stream controls and error paths, with
 * the test playing the owner over MQTT and the local room server. speak() creates the owner's room
 * and makes a user an agreed speaker before the control and destroy tests run. The error tests
 * instead add a site to the backend's data or make the next dispatch request fail, then wait for
 * the matching dialog or log line. ownerLeaves quits the owner's room after each test.
 */
package com.ixtavex.zhdj.wsrtc.activity.advance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.alberio.wsrtcsdk.LocalSdk;
import com.alberio.wsrtcsdk.sdk.Recorder;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.ScreenRule;
import com.ixtavex.zhdj.wsrtc.activity.MemberActivity;
import com.ixtavex.zhdj.wsrtc.manager.ChannelManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubserver.LocalServers;

import static com.ixtavex.zhdj.wsrtc.ScreenRule.APP;
import static com.ixtavex.zhdj.wsrtc.ScreenRule.MEETING;
import static com.ixtavex.zhdj.wsrtc.ScreenRule.OWNER;
import static com.ixtavex.zhdj.wsrtc.ScreenRule.waitFor;
import static com.ixtavex.zhdj.wsrtc.activity.advance.MeetingPanelsTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meeting screen's members button, controls and errors, with the owner played over MQTT and the room server. */
@RunWith(RobolectricTestRunner.class)
public class MeetingOwnerTest {

    @Rule
    public ScreenRule screen = new ScreenRule();
    private AdvanceLiveActivity activity;

    @After
    public void ownerLeaves() throws Exception {
        room("quitRm");
    }

    /**
     * Every command carries the same quitRoomId param whatever the command, and createRm,
     * destroyRm and quitRm all use it; the server's reply is returned.
     */
    private static String room(String command) {
        return Recorder.post("https://127.0.0.1:" + LocalServers.DISPATCH_PORT + "/sls/room", "{\"command\":\"" + command + "\",\"appId\":\""
                + APP + "\",\"userId\":\"" + OWNER + "\",\"roomId\":\"" + MEETING + "\",\"param\":{\"quitRoomId\":\"" + MEETING + "\"}}");
    }

    /** The owner's room exists; user joins, the owner agrees, and user's push reaches the media server. */
    private void speak(String user) throws Exception {
        Recorder.addCameras();
        room("createRm");
        activity = screen.join(ScreenRule.meeting(user));
        screen.ownerSends(user, ChannelManager.WSRTC_AGREE_CONNECTION, "");
        assertTrue(waitFor(() -> screen.servers.publishedOffer(APP + "_" + MEETING + "/" + user) != null));
    }

    private String text(int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void membersButtonAsksTheOwnerAndItsReplyOpensTheMemberList() throws Exception {
        activity = screen.join(ScreenRule.meeting("b9"));
        activity.findViewById(R.id.members_btn).performClick();
        // The button asks the owner for member statuses over MQTT. Only the owner's pusher-users
        // reply, here with an empty users list, opens the member screen.
        assertTrue(waitFor(() -> screen.sent("b9", ChannelManager.WSRTC_MEMBERS_STATUS)));
        screen.ownerSends("b9", ChannelManager.WSRTC_PUSHER_USERS, ",\"data\":{\"type\":1,\"masterUserId\":\"u1\",\"users\":[]}");
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(MemberActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(MEETING, started[0].getStringExtra("recordId"));
        // The member screen's intent must carry the meeting id, the launching user's token and
        // site 1.
        assertEquals("token-b9", started[0].getStringExtra("Token"));
        assertEquals(1, started[0].getIntExtra("SiteId", 0));
    }

    @Test
    public void controlsReachTheSpeakersStream() throws Exception {
        speak("b13");
        // These controls act on the speaker's stream, so they are checked only after speak().
        activity.findViewById(R.id.btn_switch_camera).performClick();
        assertTrue(ScreenRule.log(activity), screen.waitForLog("切换摄像头成功.0"));
        activity.findViewById(R.id.btn_flash).performClick();
        assertTrue(ScreenRule.log(activity), screen.waitForLog("切换闪光灯成功."));

        // Each toggle is clicked once. After the RTC thread is drained, the labels must read off
        // and earpiece, and the SDK's audio and video flags must be false.
        activity.findViewById(R.id.btn_audio).performClick();
        activity.findViewById(R.id.btn_video).performClick();
        activity.findViewById(R.id.btn_speaker).performClick();
        ScreenRule.drainRtcThread();
        assertEquals(activity.getString(R.string.audio_off), text(R.id.btn_audio));
        assertEquals(activity.getString(R.string.video_off), text(R.id.btn_video));
        assertEquals(activity.getString(R.string.play_earpiece), text(R.id.btn_speaker));
        // The SDK manager is read from the join fragment through MeetingPanelsTest.field.
        WSRTCLiveManager sdk = (WSRTCLiveManager) field(activity.getFragmentManager().findFragmentByTag("join_channel"), "mWSRTCLiveManager");
        assertFalse(sdk.getAudioEnable());
        assertFalse(sdk.getVideoEnable());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The earpiece switch turns the speakerphone off, which the test waits for rather than
        // reading at once.
        assertTrue(waitFor(() -> !audio.isSpeakerphoneOn()));

        // A second audio click must restore both the label and the SDK flag.
        activity.findViewById(R.id.btn_audio).performClick();
        ScreenRule.drainRtcThread();
        assertEquals(activity.getString(R.string.audio_on), text(R.id.btn_audio));
        assertTrue(sdk.getAudioEnable());
    }

    @Test
    public void destroyedChannelShowsTheExitDialog() throws Exception {
        speak("b12");
        // The owner destroying the room must show the destroyed dialog, and its positive button
        // finishes the screen.
        room("destroyRm");
        AlertDialog dialog = (AlertDialog) ScreenRule.waitForDialog(activity.getString(R.string.join_channel_channel_destroyed));
        assertNotNull(ScreenRule.log(activity), dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenRule.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void authFailureShowsTheExitDialog() throws Exception {
        // a site whose config hands out a key the auth server does not know for its app
        Object backend = field(screen.servers, "backend");
        JSONArray sites = ((JSONObject) field(backend, "data")).getJSONArray("sites");
        JSONObject site = JSONObject.parseObject("{\"siteId\":8,\"UserAccount\":\"" + APP + "\",\"Linkey\":\"stale-key\",\"LinkDomain\":\"" + LocalSdk.HOST + "\"}");
        // Site 8 goes into the backend's live data and is removed in finally so later tests keep
        // the original list.
        sites.add(site);
        try {
            activity = screen.launch(ScreenRule.meeting("b12a").putExtra("SiteId", 8));
            assertNotNull(ScreenRule.log(activity), ScreenRule.waitForDialog(activity.getString(R.string.auth_fail)));
        } finally {
            sites.remove(site);
        }
        assertTrue(screen.waitForLog("[Auth]auth failed"));
    }

    @Test
    public void dispatchFailureIsLogged() {
        // Makes the next request to the dispatch path fail, so the join must log the dispatch
        // failure and never reach a successful pull.
        screen.servers.failNext("/sls/room/dispatch");
        activity = screen.launch(ScreenRule.meeting("b12d"));
        assertTrue(ScreenRule.log(activity), screen.waitForLog(activity.getString(R.string.dispatch_fail)));
        assertFalse(ScreenRule.log(activity).contains(activity.getString(R.string.join_channel_pull_successfully)));
    }
}
