/*
 * Builds and sends connection signalling messages between users and channels, and filters the
 * messages received. Each send method serialises a JSON message with getMessage on the calling
 * thread, then queues WSSignalManager.sendMessage on the application's RTC thread, so sends finish
 * asynchronously. receiveCommand parses incoming JSON into a ChatMessage and keeps it only when it
 * is addressed to the local user's channel. setWSSignalManager must have been called before a
 * queued send runs, because the runnable reads the field at that point.
 */
package com.ixtavex.zhdj.wsrtc.manager;

import android.support.annotation.NonNull;
import android.util.Log;

import com.ixtavex.zhdj.MyApplication;
import com.ixtavex.zhdj.wsrtc.object.UserInfo;
import com.alberio.wsrtcsdk.sdk.common.WSSignalManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 通道管理.
 */

public class ChannelManager {

    private static final String TAG = "ChannelManager";

    /**
     * Command names carried in content.command of outgoing messages; a receiver compares
     * ChatMessage.command against these strings.
     */
    public static final String WSRTC_PUSHER_USERS = "WSRTC_PUSHER_USERS";
    public static final String WSRTC_REQUEST_FOR_CONNECTION = "WSRTC_REQUEST_FOR_CONNECTION";
    public static final String WSRTC_AGREE_CONNECTION = "WSRTC_AGREE_CONNECTION";
    public static final String WSRTC_REFUSE_CONNECTION = "WSRTC_REFUSE_CONNECTION";
    public static final String WSRTC_CANCEL_CONNECTION = "WSRTC_CANCEL_CONNECTION";
    public static final String WSRTC_MEMBERS_STATUS = "WSRTC_MEMBERS_STATUS";
    public static final String WSRTC_INVITE_CONNECTION = "WSRTC_INVITE_CONNECTION";
    public static final String WSRTC_PULL_STREAM_SUCCESS = "WSRTC_PULL_STREAM_SUCCESS";
    public static final String WSRTC_EXIT_CONNECTION = "WSRTC_EXIT_CONNECTION";

    /**
     * Null until setWSSignalManager is called; it is read on the RTC thread when a queued send
     * runs, not when the send method is called.
     */
    protected WSSignalManager mWSSignalManager = null;
    private MyApplication mMyApplication;

    public void setWSSignalManager(WSSignalManager signalManager) {
        mWSSignalManager = signalManager;
    }

    public ChannelManager(MyApplication myApplication) {
        mMyApplication = myApplication;
    }

    public void requestChat(final String channelId, final String userId, final UserInfo userInfo) {
        // The text is built before posting, so userInfo is read now and only the network send
        // itself runs on the RTC thread.
        final String message = getMessage(WSRTC_REQUEST_FOR_CONNECTION, channelId, userId, userInfo);
        mMyApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                // channelId and userId name the receiver; the same pair also fills the message's
                // toChannel and to fields.
                mWSSignalManager.sendMessage(channelId, userId, message);
            }
        });
    }

    public void sendPullSuccessMsg(final String channelId, final String userId, UserInfo userInfo) {
        final String message = getMessage(WSRTC_PULL_STREAM_SUCCESS, channelId, userId, userInfo);
        mMyApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mWSSignalManager.sendMessage(channelId, userId, message);
            }
        });
    }

    public void sendExitMsg(final String channelId, final String userId, UserInfo userInfo) {
        final String message = getMessage(WSRTC_EXIT_CONNECTION, channelId, userId, userInfo);
        mMyApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mWSSignalManager.sendMessage(channelId, userId, message);
            }
        });
    }

    public void agreeChatRequest(final String channelId, final String userId, UserInfo userInfo) {
        final String message = getMessage(WSRTC_AGREE_CONNECTION, channelId, userId, userInfo);
        mMyApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mWSSignalManager.sendMessage(channelId, userId, message);
            }
        });
    }

    public void requestMemberStatus(final String channelId, final String userId, UserInfo userInfo) {
        final String message = getMessage(WSRTC_MEMBERS_STATUS, channelId, userId, userInfo);
        mMyApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mWSSignalManager.sendMessage(channelId, userId, message);
            }
        });
    }

    /**
     * Parsed form of a received message; type, command and ext keep these defaults when the key or
     * the content object is absent, and the four address fields stay null when parsing fails.
     */
    public class ChatMessage{
        public String from;
        public String fromChannel;
        public String to;
        public String toChannel;
        public int type = 0;
        public String command = "";
        public Object ext = null;
    }

    /**
     * message is the raw JSON text. Returns null when toChannel is not this user's channel,
     * or when type is 2 and the message is addressed to another user. Malformed JSON is only
     * printed, so toChannel stays null and the channel check rejects the message.
     */
    public ChatMessage receiveCommand(String channelId, String message, UserInfo userInfo){
        ChatMessage chatMessage = new ChatMessage();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(message);
            chatMessage.from = jsonObject.optString("from");
            chatMessage.fromChannel = jsonObject.optString("fromChannel");
            chatMessage.to = jsonObject.optString("to");
            chatMessage.toChannel = jsonObject.optString("toChannel");
            // optInt yields 0 for a missing or non-numeric type, and any type other than 2 skips
            // the per-user check below.
            chatMessage.type = jsonObject.optInt("type");
            final JSONObject content = jsonObject.optJSONObject("content");
            if (content != null) {
                chatMessage.command = content.optString("command");
                // Can be any JSON value; messages built by getMessage carry an empty string here.
                chatMessage.ext = content.opt("ext");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // userInfo.channelId must be non-null, since equals is called on it.
        if (!userInfo.channelId.equals(chatMessage.toChannel)) {
            Log.e(TAG, "channelId not equal");
            return null;
        }
        // Only type 2 messages are also checked against the local userId; any other type is
        // accepted once the channel matches.
        if (2 == chatMessage.type && !userInfo.userId.equals(chatMessage.to)) {
            Log.e(TAG, "userId not equal");
            return null;
        }
        return chatMessage;
    }

    @NonNull
    private String getMessage(String command, String channelId, String userId, UserInfo userInfo) {
        // Example: sender userId "a" in channel "c1" sending command X to user "b" in channel "c2"
        // yields
        // {"from":"a","fromChannel":"c1","to":"b","toChannel":"c2","type":2,"content":{"command":X,"ext":""}}.
        JSONStringer msg = new JSONStringer();
        try {
            // type is fixed at 2, the value for which receiveCommand on the other side also checks
            // the to field against its own user.
            msg.object();
            // 消息发送方 id
            msg.key("from").value(userInfo.userId);
            // 消息发送方接收群组 id
            msg.key("fromChannel").value(userInfo.channelId);
            // 消息接收方 id
            msg.key("to").value(userId);
            // 消息接收方发送群组 id
            msg.key("toChannel").value(channelId);
            // 消息类型
            msg.key("type").value(2);
            // 消息内容
            msg.key("content");
            // Opens the nested content object; the two endObject calls below close it first and
            // then the outer object, and that order is required for valid JSON.
            msg.object();
            {
                msg.key("command").value(command);
                // ext is always sent as an empty string, whatever the command.
                msg.key("ext").value("");
            }
            msg.endObject();
            msg.endObject();
            msg.toString();
        } catch (JSONException e) {
            // The error is only logged, so no exception reaches the caller.
            Log.e(TAG, "JSONException ", e);
        }
        return msg.toString();
    }
}
