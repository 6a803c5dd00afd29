/*
 * Connects a viewer to a live video channel and runs the request-to-speak workflow. It reads
 * meeting parameters from the host activity's intent and fetches the site configuration over HTTP.
 * On success, joinMeeting creates a signalling manager and a live manager on the RTC thread and
 * joins as audience, pulling the stream. Live-SDK callbacks post view updates to the main thread.
 * Signalling commands from the room owner (invite, agree, refuse, cancel) drive openSpeak and
 * closeSpeak, which switch the role and report status codes 1 to 4 to the server. onDestroyView
 * quits and destroys both managers on the RTC thread.
 */
package com.ixtavex.zhdj.wsrtc.fragment.advance;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.utils.T;
import com.ixtavex.zhdj.wsrtc.UrlConstant;
import com.ixtavex.zhdj.wsrtc.activity.MemberActivity;
import com.ixtavex.zhdj.wsrtc.manager.ChannelManager;
import com.ixtavex.zhdj.wsrtc.manager.MemberStatusObj;
import com.ixtavex.zhdj.wsrtc.manager.PlayManager;
import com.ixtavex.zhdj.wsrtc.manager.TicketManager;
import com.ixtavex.zhdj.wsrtc.object.MediaInfo;
import com.ixtavex.zhdj.wsrtc.object.MemberInfo;
import com.ixtavex.zhdj.wsrtc.object.SiteConfig;
import com.ixtavex.zhdj.wsrtc.object.UserInfo;
import com.ixtavex.zhdj.wsrtc.view.LiveViewManager;
import com.tencent.qcloud.uikit.L;
import com.tencent.qcloud.uikit.http.HttpClient;
import com.tencent.qcloud.uikit.http.HttpResponseHandler;
import com.alberio.wsrtcsdk.sdk.common.WSRTCConstants;
import com.alberio.wsrtcsdk.sdk.common.WSSignalManager;
import com.alberio.wsrtcsdk.sdk.common.WSStreamConfig;
import com.alberio.wsrtcsdk.sdk.common.WSSurfaceView;
import com.alberio.wsrtcsdk.sdk.common.WSTextureView;
import com.alberio.wsrtcsdk.sdk.common.WSUserAuthInfo;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveListener;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveManager;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveRole;
import com.alberio.wsrtcsdk.sdk.scene.live.WSVChannelUser;
import com.alberio.wsrtcsdk.utils.ALog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

// 加入频道
public class Copy2AdvanceJoinChannelFragment extends AdvanceChannelFragment implements View.OnClickListener {

    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Created in onCreateView and handed to the SDK in joinMeeting; the signal listener forwards
     * its errors here as well.
     */
    private WSRTCLiveListener mWSRTCLiveListener = null;
    private WSSignalManager.IWSSignalListener mIWSSignalListener = null;
    /**
     * Stays null until loadRTCConfig succeeds and joinMeeting runs; requestSpeak, the members
     * button and onDestroyView test for null to detect a meeting that was never joined.
     */
    private WSSignalManager mWSSignalManager = null;
    /**
     * Decides what the speak button does (audience requests, anything else closes). openSpeak,
     * closeSpeak and the refuse command set it on the calling thread, before the RTC-thread role
     * change has finished.
     */
    private WSRTCLiveRole mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
    public LiveViewManager<String> mLiveViewManager;
    /**
     * Maps a remote user id to the view from its first frame. Entries are kept while the bottom
     * bar is hidden so functionBarClickEvent can add them when it reappears. An entry is removed
     * when that user becomes audience, and the map is cleared by closeSpeak.
     */
    Map<String, View> smallUserMap = new HashMap<>();
    RecyclerView smallViewContainer;
    /**
     * Set in onCreateView to the local user's render view.
     */
    View mainUserSurfaceView;
    UserInfo userInfo;
    /**
     * Holds the local user id, copied from userInfo in onCreateView.
     */
    String mainUserId;

    private LinearLayout bottomArea; // 底部区域

    private LinearLayout function_area;
    private LinearLayout function_btn; // 介绍/退出按钮
    private Dialog joinDialog; // 加入会议进度框
    private Dialog speakDialog; // 发言进度框
    private Dialog exitSpeakDialog; // 取消发言进度框
    /**
     * Starts from MediaInfo defaults with only rtmpUrl overwritten by PullUrl. Its other fields
     * feed initStreamConfig, the view type and the TCP setting in joinMeeting.
     */
    MediaInfo mediaInfo;
    /**
     * Local user id from the intent; also goes into userInfo and the status requests.
     */
    private String UserId; // 用户ID

    /**
     * Non-null only when userInfo.enableUserAuth is set (see initAuth); every use is null-checked.
     */
    private TicketManager mTicketManager;

    // 举手按钮
    private LinearLayout mJoinChannelBtn;
    private ImageView jushouImg;
    private LinearLayout operate_btn_group;
    TextView joinChannelText;

    private ChannelManager mChannelManager;
    /**
     * Recipient of each ChannelManager message sent here: pull success, exit, chat request and
     * member status.
     */
    private String roomOwnerId = "";  // 房主Id
    /**
     * Ensures the pull-success message goes to the owner only on the first onPullRtmpSuccessed;
     * later successful pulls skip it.
     */
    private boolean firstPull = true;
    /**
     * Counts invites since the last answer, and the dialog opens only while it is 0. Two invites
     * in a row: the first shows the dialog and makes it 1, the second only raises it to 2. Either
     * button resets it to 0.
     */
    private int receivedInvite = 0;
    /**
     * Set by openSpeak; once true, a later successful pull no longer triggers the automatic
     * speaker-count check.
     */
    boolean spoke = false;
    /**
     * Stops a second MemberActivity launch while one is open; onResume clears it when the user
     * comes back.
     */
    boolean atMemberListPage = false;
    private String ChannelName;
    private String PullId;
    private String PullUrl;
    private String PushUrl;
    private String Token;
    private int Record;
    /**
     * From the "Spokers" extra, default 0; only the value 1 makes onPullRtmpSuccessed start the
     * automatic speak request.
     */
    private int Spokers;
    /**
     * Defaults to 2 when the intent has no "SiteId"; sent as the siteId query parameter in every
     * request.
     */
    private int SiteId;
    Context context;

    /**
     * Takes no arguments; all meeting data is read from the host activity's intent in
     * onCreateView.
     */
    public static Copy2AdvanceJoinChannelFragment newInstance() {
        return new Copy2AdvanceJoinChannelFragment();
    }

    /**
     * 获取站点配置信息
     */
    private void loadRTCConfig(String token, String siteId) {
        // Requests the site configuration with the bearer token. joinMeeting runs only when HTTP
        // status and StateCode are both 200 and the account, linkey and link domain are all
        // non-empty. Every other response shows a toast and leaves the managers null.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Authorization", "Bearer " + token);
        Map<String, String> param = new HashMap<>();
        // The site id travels in the query string; the param map is empty.
        HttpClient.getJson(UrlConstant.SITE_CONFIG_URL + "?siteId=" + siteId, param, header, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.i(TAG, response);
                if (statusCode == 200) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    int code = jsonObject.getInteger("StateCode");
                    if (code == 200) {
                        JSONObject data = jsonObject.getJSONObject("Data");
                        // Re-serializes the Data object and binds it to SiteConfig. The field is
                        // then read by joinMeeting on the RTC thread.
                        siteConfig = JSON.parseObject(data.toJSONString(), SiteConfig.class);
                        if (siteConfig == null) {
                            T.showShort(context, "获取站点配置信息异常");
                            return;
                        }
                        // joinMeeting passes the account and domain to both create calls, and the
                        // linkey to the non-auth ones, so all three must be present.
                        if(TextUtils.isEmpty(siteConfig.getUserAccount()) || TextUtils.isEmpty(siteConfig.getLinkey()) || TextUtils.isEmpty(siteConfig.getLinkDomain())) {
                            T.showShort(context, "获取站点配置信息异常");
                            return;
                        }
                        joinMeeting();
                    } else {
                        T.showShort(context, "获取站点配置信息异常");
                    }
                } else {
                    T.showShort(context, "获取站点配置信息异常");
                    L.d(TAG, "获取站点配置信息失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException exception) {
                super.onFailure(request, exception);
                // A transport failure is only logged: no toast is shown and joinMeeting is not
                // reached.
                L.i("TAG", "获取站点配置信息失败" + exception.getMessage());
            }
        });
    }

    private void getIntentExtra() {
        // Values come from the host activity's intent, not from fragment arguments.
        Intent intent = mLiveActivity.getIntent();
        ChannelName = intent.getStringExtra("ChannelName"); // 频道名
        roomOwnerId = intent.getStringExtra("CreateUserId"); // 房主ID
        PullId = intent.getStringExtra("PullId"); // 拉流ID
        PullUrl = intent.getStringExtra("PullUrl"); // 拉流地址
        PushUrl = intent.getStringExtra("PushUrl"); // 推流地址
        Record = intent.getIntExtra("Record", 0); // 是否录制
        Spokers = intent.getIntExtra("Spokers", 0); // 最大连麦人数
        SiteId = intent.getIntExtra("SiteId", 2); // 站点ID
        UserId = intent.getStringExtra("UserId"); // 用户ID
        Token = intent.getStringExtra("Token"); // Token
        // PullId, PushUrl, Record and SiteId are not part of this check. It only shows a toast and
        // does not return, so setup goes on with whatever values were read.
        if (TextUtils.isEmpty(ChannelName) || TextUtils.isEmpty(roomOwnerId) || TextUtils.isEmpty(PullUrl) || TextUtils.isEmpty(UserId) || TextUtils.isEmpty(Token)) {
            T.showLong(context, "获取会议信息失败！");
        }
    }

    private void initDialog() {
        // All three dialogs share one layout and style and differ only in text; touching outside
        // does not close them. joinMeeting shows joinDialog and the pull callbacks cancel it.
        // openSpeak owns speakDialog and closeSpeak owns exitSpeakDialog.
        joinDialog = new Dialog(context, R.style.my_dailog);
        joinDialog.setCanceledOnTouchOutside(false);
        View joinView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        ((TextView) joinView.findViewById(R.id.dialogText)).setText("正在加入会议...");
        joinDialog.setContentView(joinView);

        speakDialog = new Dialog(context, R.style.my_dailog);
        View speakView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        speakDialog.setCanceledOnTouchOutside(false);
        ((TextView) speakView.findViewById(R.id.dialogText)).setText("正在准备发言...");
        speakDialog.setContentView(speakView);

        exitSpeakDialog = new Dialog(context, R.style.my_dailog);
        View exitSpeakView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        exitSpeakDialog.setCanceledOnTouchOutside(false);
        ((TextView) exitSpeakView.findViewById(R.id.dialogText)).setText("正在取消发言...");
        exitSpeakDialog.setContentView(exitSpeakView);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // The activity context is kept for dialogs, toasts and the intent launched from signalling
        // messages.
        context = getActivity();
        // Must run first: loadMemberList, userInfo and loadRTCConfig all read ChannelName, Token,
        // UserId or SiteId.
        getIntentExtra();
        // Fetches id-to-name pairs asynchronously; its callback hands the map to mLiveViewManager,
        // which is created further down.
        loadMemberList();
        initDialog();

        mediaInfo = new MediaInfo();
        userInfo = new UserInfo();
        userInfo.channelId = ChannelName;
        userInfo.userId = UserId;
        // joinMeeting passes this URL to joinChannel as the stream to pull.
        mediaInfo.rtmpUrl = PullUrl;

        // These views are looked up in the activity's layout rather than in a view inflated by
        // this fragment.
        mJoinChannelBtn = mLiveActivity.findViewById(R.id.btn_jion_channel);
        joinChannelText = mLiveActivity.findViewById(R.id.join_channel_text);
        mJoinChannelBtn.setOnClickListener(this);
        joinChannelText.setText(R.string.rtc_js);
        function_area = mLiveActivity.findViewById(R.id.function_area);
        function_area.setOnClickListener(this);
        function_btn = mLiveActivity.findViewById(R.id.function_btn);
        operate_btn_group = mLiveActivity.findViewById(R.id.operate_btn_group);
        jushouImg = mLiveActivity.findViewById(R.id.jushouImg);
        mLiveActivity.findViewById(R.id.members_btn).setOnClickListener(this);
        // Hidden at start because the role starts as audience; onRoleChanged and
        // functionBarClickEvent show it only for the interactive role.
        function_btn.setVisibility(View.INVISIBLE);

        RecyclerView mainViewContainer = mLiveActivity.findViewById(R.id.main_video_view_container);
        smallViewContainer = mLiveActivity.findViewById(R.id.small_video_view_container);
        bottomArea = mLiveActivity.findViewById(R.id.bottomArea);
        // A down event records the time. An up event within 150 ms counts as a tap and toggles the
        // bottom bar: down at t and up at t+120 toggles, up at t+200 does nothing. Returning false
        // leaves the event to the RecyclerView.
        smallViewContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 短按视为点击，切换功能栏
                        if (System.currentTimeMillis() - mLastTouchDownTime < 150) {
                            functionBarClickEvent();
                        }
                        break;
                }
                return false;
            }
        });
        // Owns the main and small video containers; the local user id lets it tell the local view
        // from remote ones.
        mLiveViewManager = new LiveViewManager<>(mainViewContainer, smallViewContainer, context, UserId);

        // enableTextureView picks the render view type. The chosen view becomes the main tile and
        // is later passed to joinChannel for the local stream.
        if (mediaInfo.enableTextureView) {
            mWSSurfaceView = new WSTextureView(mLiveActivity);
        } else {
            mWSSurfaceView = new WSSurfaceView(mLiveActivity);
        }
        mainUserId = userInfo.userId;
        mainUserSurfaceView = mWSSurfaceView;
        mLiveViewManager.addMainUser(userInfo.userId, mWSSurfaceView);


        // Must precede the join so onUserAuthInfo can answer from mTicketManager when auth is
        // enabled.
        initAuth();

        // Fills mWSStreamConfig, which joinMeeting sets on the live manager before joining.
        initStreamConfig();
        smallUserMap.clear();
        // Gets its signal manager in joinMeeting; until then it has nothing to send messages with.
        mChannelManager = new ChannelManager(mLiveApplication);

        // The handlers below post view work to the main looper or runOnUiThread before touching
        // views or smallUserMap.
        mWSRTCLiveListener = new WSRTCLiveListener() {

            @Override
            public void onMembersChange(List<WSVChannelUser> members) {
                super.onMembersChange(members);

                // Each membership change reports the list size to the server through
                // setSpeakUserNum; a null list sends nothing.
                if (members != null) {
                    setSpeakUserNum(members.size());
                }
            }

            @Override
            public void onFirstRemoteVideoFrame(String userId, int width, int height, View view) {
                Log.i(TAG, "onFirstRemoteVideoFrame userId:" + userId + ", view:" + view);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The first remote frame while the map is empty turns on the main view
                        // title.
                        if (smallUserMap.size() == 0) {
                            mLiveViewManager.showMainViewTitle(true);
                        }
                        // Recorded before the visibility check, so a speaker whose frame arrives
                        // while the bar is hidden is still shown when the bar reopens.
                        smallUserMap.put(userId, view);
                        // 底部按钮隐藏后不需要显示
                        if (operate_btn_group.getVisibility() == LinearLayout.GONE) {
                            return;
                        }

                        mLiveViewManager.addSmallUser(userId, view);
                    }
                });
            }

            @Override
            public void onRoleChanged(String channelId, String userId, WSRTCLiveRole newRole) {
                Log.i(TAG, "onRoleChanged channelId:" + channelId + ", userId:" + userId + ", role:" + newRole);
                // Going back to audience: for the local user, all small tiles, the title and every
                // head log are cleared. For anyone else, only that user's tile, map entry and head
                // log go.
                if (newRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.equals(userId, userInfo.userId)) {
                                mLiveViewManager.removeAllSmallUser();
                                mLiveViewManager.showMainViewTitle(false);
                                mLiveActivity.removeHeadLog(null);
                            } else {
                                smallUserMap.remove(userId);
                                mLiveViewManager.removeSmallUser(userId);
                                mLiveActivity.removeHeadLog(userId);
                            }
                        }
                    });
                }

                // The rest concerns only the local user: function_btn is visible only in the
                // interactive role.
                if (!userId.equals(userInfo.userId)) {
                    return;
                }

                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (newRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE) {
                            function_btn.setVisibility(LinearLayout.VISIBLE);
                        } else {
                            function_btn.setVisibility(LinearLayout.INVISIBLE);
                        }
                    }
                });

            }

            @Override
            public void onChannelDestroyed(String channelId) {
                Log.i(TAG, "onChannelDestroyed channelId:" + channelId);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mLiveActivity.showErrorAndExitDialog(mLiveActivity.getString(R.string.join_channel_channel_destroyed));
                    }
                });
            }

            @Override
            public void onPullRtmpFailed(String url) {
                Log.i(TAG, "onPullRtmpFailed");
                // Returns early so that no dialog is built on an activity that is finishing.
                if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                    return;
                }
                joinDialog.cancel();
                mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_pull_unsuccessfully));
                // The exit prompt is shown on the UI thread. Its OK button finishes the
                // activity.
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Pressing OK finishes the activity, ending the meeting screen.
                        new AlertDialog.Builder(context).setMessage("加入视频会议失败或视频会议已结束！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mLiveActivity.finish();
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onPullRtmpSuccessed(String url) {
                Log.i(TAG, "onPullRtmpSuccessed");
                if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                    return;
                }
                joinDialog.cancel();
                // With Spokers set to 1 and no speaking yet, the server's speaker count is
                // fetched. getSpeakUserNum then calls requestSpeak when fewer than 7 are speaking.
                if (Spokers == 1 && !spoke) {
                    getSpeakUserNum();
                }
                mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_pull_successfully));
                if (firstPull) {
                    mChannelManager.sendPullSuccessMsg(userInfo.channelId, roomOwnerId, userInfo);
                }
                firstPull = false;
            }

            @Override
            public void onStatusInfo(String info, Bundle bundle) {
                // Messages without a USER_INFO entry go to the general log; the rest go to the
                // head log of that user id.
                if (bundle == null || TextUtils.isEmpty(bundle.getString("USER_INFO"))) {
                    mLiveActivity.appendContentLog(info);
                } else {
                    String userId = bundle.getString("USER_INFO");
                    mLiveActivity.putHeadLog(userId, info);
                }
            }

            @Override
            public void onError(int error, String info) {
                // Auth refusal shows an exit dialog and logs the reason. A channel error picks a
                // toast by its info string and ignores unknown strings. A dispatch failure is only
                // logged, and other codes are ignored.
                switch (error) {
                    case WSRTCConstants.WSRTC_ERR_AUTH_DECLINED:
                        mLiveActivity.showErrorAndExitDialog(mLiveActivity.getString(R.string.auth_fail));
                        onStatusInfo("[Auth]" + info, null);
                        break;
                    case WSRTCConstants.WSRTC_ERR_CHANNEL_ERROR: {
                        switch (info) {
                            case "channel_not_existed":
                                mLiveActivity.showToast("加入的频道不存在");
                                break;
                            case "1201":
                                mLiveActivity.showToast("你已创建其他频道，不可加入当前频道");
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                    case WSRTCConstants.WSRTC_ERR_DISPATCH_FAILED:
                        onStatusInfo(mLiveActivity.getString(R.string.dispatch_fail), null);
                        break;
                }
            }

            @Override
            public WSUserAuthInfo onUserAuthInfo() {
                // Supplies credentials from the ticket manager; returns null when user auth is
                // disabled.
                return mTicketManager != null ? mTicketManager.onUserAuthInfo() : null;
            }
        };

        // Each signalling message goes through two independent steps. It is first checked for a
        // member-list push, then dispatched as a chat command through ChannelManager.
        mIWSSignalListener = new WSSignalManager.IWSSignalListener() {
            @Override
            public void onMessageReceived(String channel, String message) {

                // Messages that arrive while the activity is finishing are dropped before any
                // dialog or intent is created.
                if (mLiveActivity.isFinishing()) {
                    return;
                }

                try {
                    // Any parse failure or missing field is caught here, so the ChannelManager
                    // dispatch below still runs.
                    MemberStatusObj memberStatusObj = JSON.parseObject(message, MemberStatusObj.class);
                    MemberStatusObj.ContentBean contentBean = memberStatusObj.getContent();
                    if (contentBean.getCommand().equals("WSRTC_PUSHER_USERS")) {
                        MemberStatusObj.ContentBean.DataBean dataBean = contentBean.getData();
                        // Type 1 opens MemberActivity with the status data as JSON, once until
                        // onResume clears atMemberListPage.
                        if (dataBean.getType() == 1) {
                            if (!atMemberListPage) {
                                Intent intent = new Intent(mLiveActivity, MemberActivity.class);
                                intent.putExtra("recordId", "" + ChannelName);
                                intent.putExtra("Token", Token);
                                intent.putExtra("SiteId", SiteId);
                                intent.putExtra("status", JSON.toJSONString(dataBean));
                                context.startActivity(intent);
                                atMemberListPage = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ALog.d(TAG, "onMessageReceived channel:" + channel + ", message:" + message);
                mLiveActivity.appendContentLog("onMessageReceived channel:" + channel + ", message:" + message);
                String dispatcher = "";
                if (channel.startsWith("wssig://")) {
                    String[] ss = channel.substring(8).split("/");
                    if (ss.length >= 3) {
                        dispatcher = ss[2];
                    }
                }

                // A null result means the message carries no command for this user, and handling
                // stops.
                ChannelManager.ChatMessage chatMessage = mChannelManager.receiveCommand(dispatcher, message, userInfo);
                if (chatMessage == null) {
                    return;
                }

                switch (chatMessage.command) {
                    case "WSRTC_INVITE_CONNECTION":
                        if (receivedInvite == 0) {
                            new AlertDialog.Builder(context).setCancelable(false)
                                    .setMessage(getResources().getString(R.string.invite_speak))
                                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            receivedInvite = 0;
                                            openSpeak();
                                        }
                                    }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    receivedInvite = 0;
                                }
                            }).show();
                        }
                        receivedInvite++;
                        break;
                    // Re-enables the button that requestSpeak disabled, restores its background
                    // and starts speaking.
                    case "WSRTC_AGREE_CONNECTION":
                        mJoinChannelBtn.setEnabled(true);
                        jushouImg.setBackground(getResources().getDrawable(R.drawable.white_circle_shape2));
                        T.showLong(context, getResources().getString(R.string.agree_speak));
                        openSpeak();
                        break;
                    // Undoes what requestSpeak changed (button, label, background) and returns the
                    // role to audience without contacting the SDK.
                    case "WSRTC_REFUSE_CONNECTION":
                        mJoinChannelBtn.setEnabled(true);
                        joinChannelText.setText(getResources().getString(R.string.rtc_js));
                        jushouImg.setBackground(getResources().getDrawable(R.drawable.white_circle_shape2));
                        new AlertDialog.Builder(context).setCancelable(false)
                                .setMessage(getResources().getString(R.string.refuse_speak))
                                .setPositiveButton("确定", null).show();
                        mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
                        break;
                    // The owner ended this user's speaking; closeSpeak(false) switches back
                    // without the progress dialog.
                    case "WSRTC_CANCEL_CONNECTION":
                        new AlertDialog.Builder(context).setMessage(getResources().getString(R.string.cancel_speak)).setPositiveButton("确定", null).show();
                        closeSpeak(false);
                        break;
                }

            }

            @Override
            public void onError(int error, String info) {
                ALog.e(TAG, "onError code:" + error + ", info:" + info);
                // Signalling errors reuse the live listener's error and status handling, so both
                // channels report the same way.
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onError(error, info);
                }
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onStatusInfo("[Signal] " + info, null);
                }
            }
        };

        // Called last, because a successful response reaches joinMeeting, which needs both
        // listeners already built.
        loadRTCConfig(Token, "" + SiteId);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void joinMeeting() {
        // Skips joining when the activity is already going away, e.g. when the config response
        // arrives after the user left.
        if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
            return;
        }
        // Stays up until onPullRtmpSuccessed or onPullRtmpFailed cancels it.
        joinDialog.show();

        mLiveApplication.runOnRtcThread(new Runnable() {
            public void run() {
                // With user auth on, the managers are created without the linkey and credentials
                // come through onUserAuthInfo. Otherwise the linkey is passed directly.
                if (userInfo.enableUserAuth) {
                    mWSSignalManager = WSSignalManager.create(context, siteConfig.getUserAccount(), siteConfig.getLinkDomain(), mIWSSignalListener, WSRTCConstants.ENABLE_MQTT_SIGNAL);
                    mWSRTCLiveManager = WSRTCLiveManager.create(context, siteConfig.getUserAccount(), siteConfig.getLinkDomain(), mWSRTCLiveListener);
                } else {
                    mWSSignalManager = WSSignalManager.create(context, siteConfig.getUserAccount(), siteConfig.getLinkey(), siteConfig.getLinkDomain(), mIWSSignalListener, WSRTCConstants.ENABLE_MQTT_SIGNAL);
                    mWSRTCLiveManager = WSRTCLiveManager.create(context, siteConfig.getUserAccount(), siteConfig.getLinkey(), siteConfig.getLinkDomain(), mWSRTCLiveListener);
                }
                // Remix, media player, TCP mode and stream config are applied to the live manager
                // before joinChannel.
                mWSRTCLiveManager.startAudioRemix(mRemixManager);
                L.d(TAG, "appid=" + siteConfig.getUserAccount() + ";host=" + siteConfig.getLinkDomain());
                mWSRTCLiveManager.setMediaPlayer(new PlayManager());
                mWSRTCLiveManager.enforceTCPConnection(mediaInfo.enforceTCPConnection);
                if (mWSStreamConfig != null) {
                    mWSRTCLiveManager.setStreamConfig(mWSStreamConfig);
                }
                // ChannelManager needs the signal manager before any message can be sent,
                // including the pull-success message.
                mChannelManager.setWSSignalManager(mWSSignalManager);
                // Joins in the initial audience role, pulling rtmpUrl and rendering into the local
                // view.
                mWSRTCLiveManager.joinChannel(userInfo.channelId, userInfo.userId, mediaInfo.rtmpUrl, mWSSurfaceView);
                // Status 1 (joined) is sent right after the join call, before the pull outcome is
                // known.
                setUserMeetStatus(1); // 参会状态
                L.d(TAG, "channelId=" + userInfo.channelId + ";userId=" + userInfo.userId + ";rtmpUrl=" + mediaInfo.rtmpUrl);
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from MemberActivity allows the next member-list push to open it again.
        atMemberListPage = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Teardown runs on the RTC thread and is skipped when either manager is null, i.e. no join
        // took place. The exit message goes out over signalling before signalling is quit, then
        // both managers are destroyed and the ticket is released.
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                if (mWSSignalManager == null) {
                    return;
                }
                if (mWSRTCLiveManager == null) {
                    return;
                }
                mChannelManager.sendExitMsg(userInfo.channelId, roomOwnerId, userInfo);
                mWSSignalManager.quitChannel(userInfo.channelId, userInfo.userId);
                mWSRTCLiveManager.quitChannel(userInfo.channelId);
                WSSignalManager.destroy(mWSSignalManager);
                WSRTCLiveManager.destroy(mWSRTCLiveManager);
                if (mTicketManager != null) {
                    mTicketManager.release(userInfo, context);
                }
            }
        });
        // Status 4 (left) is sent from the calling thread whether or not a join ever happened.
        setUserMeetStatus(4);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_jion_channel) {
            // The role set by openSpeak or closeSpeak decides whether a tap asks to speak or stops
            // speaking.
            if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {// 加入频道
                requestSpeak();
            } else {// 退出频道
                closeSpeak(true);
            }
        } else if (id == R.id.function_area) {
            // 功能区域
            functionBarClickEvent();
        } else if (id == R.id.members_btn) {
            // 成员列表
            // Without a join (the site config failed) there is no signalling to ask the owner with.
            if (TextUtils.isEmpty(ChannelName) || TextUtils.isEmpty(Token) || mWSSignalManager == null) {
                T.showShort(mLiveActivity, "频道信息异常");
                return;
            }
            // The owner's reply comes back through onMessageReceived as a WSRTC_PUSHER_USERS
            // command.
            mChannelManager.requestMemberStatus(userInfo.channelId, roomOwnerId, userInfo);
        }
    }

    private void requestSpeak() {
        // 请求加入当前频道
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                // Without a join (the site config failed) there is no signalling to ask with.
                if (mWSSignalManager == null) {
                    return;
                }
                // Sends the request to the room owner. The button stays disabled until an agree or
                // refuse command enables it again.
                mChannelManager.requestChat(userInfo.channelId, roomOwnerId, userInfo);
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The UI update is dropped if the activity finished while the request was
                        // being sent.
                        if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                            return;
                        }
                        mJoinChannelBtn.setEnabled(false);
                        joinChannelText.setText(R.string.rtc_js_request);
                        jushouImg.setBackground(getResources().getDrawable(R.drawable.white_circle_shape4));
                        T.showLong(context, getResources().getString(R.string.request_connecting));
                    }
                });
            }
        });
    }


    /**
     * 打开发言
     */
    private void openSpeak() {
        // Returns when already interactive, so a repeated agree or invite does not rejoin or
        // resend status.
        if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE) {
            Log.e(TAG, "onMessageReceived. current role is audience.");
            return;
        }
        if (mTicketManager != null) {
            // Permission index 1 is used when speaking and -1 when back in audience (see
            // closeSpeak and initAuth).
            mTicketManager.setPermissionIndex(1, userInfo, context);
        }
        speakDialog.show();
        mLiveApplication.runOnRtcThread(new Runnable() {
            public void run() {
                // Joins the signalling channel, then switches the live role to interactive; the
                // progress dialog closes after both calls return.
                mWSSignalManager.joinChannel(userInfo.channelId, userInfo.userId);
                mWSRTCLiveManager.changeRole(userInfo.channelId, userInfo.userId, WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE);
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                            return;
                        }
                        speakDialog.cancel();
                    }
                });
            }
        });
        // Role and labels change right away on the calling thread, so a tap arriving before the
        // RTC work finishes already goes to closeSpeak.
        mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE;
        Log.e(TAG, "onClick. current role is interactive.");
        joinChannelText.setText(R.string.rtc_js_no);
        jushouImg.setSelected(true);
        // Status 2 (speaking) is reported to the server.
        setUserMeetStatus(2);

        spoke = true;

        mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_anchor_agree));
    }

    /**
     * 关闭发言
     */
    private void closeSpeak(boolean show) {
        // show is true for a user tap, which shows the progress dialog, and false for the owner's
        // cancel command.
        if (show) {
            exitSpeakDialog.show();
        }
        mLiveApplication.runOnRtcThread(new Runnable() {
            public void run() {
                mWSRTCLiveManager.changeRole(userInfo.channelId, userInfo.userId, WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE);
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // smallUserMap is cleared on the main thread, where the frame callback
                        // writes to it.
                        smallUserMap.clear();
                        if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                            return;
                        }
                        if (show) {
                            exitSpeakDialog.cancel();
                        }
                    }
                });
            }
        });
        // Role, ticket permission and labels are reset immediately, without waiting for the
        // RTC-thread role change. Status 3 (stopped speaking) is reported.
        mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
        if (mTicketManager != null) {
            mTicketManager.setPermissionIndex(-1, userInfo, context);
        }
        joinChannelText.setText(R.string.rtc_js);
        jushouImg.setSelected(false);
        setUserMeetStatus(3);
    }

    /**
     * 点击功能栏
     */
    private void functionBarClickEvent() {
        // Both slide animations are loaded on each toggle; which one plays depends on the current
        // bar state.
        TranslateAnimation animation_down = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.rtc_small_list_out);
        TranslateAnimation animation_up = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.rtc_small_list_in);
        // showBootom starts true (bar visible), so the first toggle hides the bar.
        if (!showBootom) { // 显示底部按钮
            if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                function_btn.setVisibility(LinearLayout.INVISIBLE);
            } else if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE) {
                function_btn.setVisibility(LinearLayout.VISIBLE);
            }

            bottomArea.setVisibility(LinearLayout.VISIBLE);
            operate_btn_group.setVisibility(View.VISIBLE);
            // Speakers whose first frame came while the bar was hidden are added now.
            for (Map.Entry<String, View> entry : smallUserMap.entrySet()) {
                mLiveViewManager.addSmallUser(entry.getKey(), entry.getValue());
            }
            bottomArea.startAnimation(animation_up);
        } else {
            // Hiding keeps the small tiles already added. New first frames are only recorded in
            // smallUserMap until the bar is shown again.
            function_btn.setVisibility(LinearLayout.INVISIBLE);
            bottomArea.startAnimation(animation_down);
            bottomArea.setVisibility(LinearLayout.GONE);
            operate_btn_group.setVisibility(LinearLayout.GONE);
        }
        // Flipped after the branch so that the next call takes the opposite path.
        showBootom = !showBootom; // change status
    }

    // 是否显示底部区域
    private boolean showBootom = true;
    /**
     * Set on ACTION_DOWN and compared on ACTION_UP to tell a tap from a longer touch.
     */
    private long mLastTouchDownTime;

    /**
     * 获取当前发言人数
     */
    private void getSpeakUserNum() {
        // Reads the number of current speakers for this record id; each failure path shows a retry
        // toast.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Authorization", "Bearer " + Token);
        Map<String, String> param = new HashMap<>();
        HttpClient.getJson(UrlConstant.GET_MEET_USER_NUM + "?siteId=" + SiteId + "&recordId=" + ChannelName, param, header, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.d(TAG, response);
                if (statusCode == 200) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    int code = jsonObject.getInteger("StateCode");
                    if (code == 200) {
                        try {
                            JSONObject data = jsonObject.getJSONObject("Data");
                            int num = data.getInteger("LinkUserCount");
                            Log.e(TAG, "获取到当前发言人数为" + num);
                            // With LinkUserCount at 7 or more a limit dialog appears; at 6, for
                            // example, requestSpeak is sent. A missing Data or count is caught
                            // below.
                            if (num >= 7) {
                                new AlertDialog.Builder(context).setTitle("提示").setMessage(getResources().getString(R.string.join_speak_out_num)).setPositiveButton("确定", null).show();
                            } else {
                                requestSpeak();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        T.showShort(context, "获取参会人员信息失败，请重试");
                    }
                } else {
                    T.showShort(context, "获取参会人员信息失败，请重试");
                    Log.e(TAG, "获取连麦人员总数失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException exception) {
                super.onFailure(request, exception);
                T.showShort(context, "获取参会人员信息失败，请重试");
                L.e("TAG", "获取连麦人员总数失败" + exception.getMessage());
            }
        });
    }

    /**
     * 更新当前发言人数
     */
    private void setSpeakUserNum(int num) {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Authorization", "Bearer " + Token);
        Map<String, String> param = new HashMap<>();
        // Sends the count as linkNum in the query; the outcome is only logged.
        HttpClient.getJson(UrlConstant.SET_MEET_USER_NUM + "?siteId=" + SiteId + "&recordId=" + ChannelName + "&linkNum=" + num, param, header, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.d(TAG, response);
                if (statusCode == 200) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    int code = jsonObject.getInteger("StateCode");
                    if (code == 200) {
                        Log.e(TAG, "设置当前发言人数为" + num);
                    }
                } else {
                    Log.e(TAG, "设置连麦人员总数失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException exception) {
                super.onFailure(request, exception);
                L.e(TAG, "设置连麦人员总数失败" + exception.getMessage());
            }
        });
    }

    /**
     * 设置用户状态
     *
     * @param action 1：参会
     *               2：发言
     *               3：取消发言
     *               4：退会
     */
    private void setUserMeetStatus(int action) {
        // Posts RecordId, UserId and the action code as a string, with siteId in the query;
        // success and failure are only logged.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Authorization", "Bearer " + Token);
        Map<String, String> param = new HashMap<>();
        param.put("RecordId", ChannelName);
        param.put("UserId", UserId);
        param.put("Action", action + "");
        HttpClient.postJson(UrlConstant.SET_MEET_STATUS + "?siteId=" + SiteId, param, header, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.d(TAG, response);
                if (statusCode == 200) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    int code = jsonObject.getInteger("StateCode");
                    if (code != 200) {
                        L.d("TAG", "设置用户会议状态信息失败");
                    }
                } else {
                    L.d(TAG, "设置用户会议状态信息失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException exception) {
                super.onFailure(request, exception);
                L.d("TAG", "设置用户会议状态信息失败" + exception.getMessage());
            }
        });
    }

    /**
     * Maps user id to display name. The instance is passed to mLiveViewManager, and a repeated id
     * keeps the last name read.
     */
    private Map<String, String> userMap = new HashMap<>();

    private void loadMemberList() {
        // Emptied before the request so the map holds only the names from this response.
        userMap.clear();
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        header.put("Authorization", "Bearer " + Token);
        Map<String, String> param = new HashMap<>();
        HttpClient.getJson(UrlConstant.GET_MEET_USER_LIST + "?siteId=" + SiteId + "&recordId=" + ChannelName, param, header, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.d(TAG, response);
                if (statusCode == 200) {
                    JSONObject jsonObject = JSON.parseObject(response);
                    int code = jsonObject.getInteger("StateCode");
                    if (code == 200) {
                        try {
                            // Parses the Data array into MemberInfo entries; a parse error is
                            // caught, and the map is then not handed to the view manager.
                            List<MemberInfo> list = JSON.parseArray(jsonObject.getJSONArray("Data").toJSONString(), MemberInfo.class);
                            for (MemberInfo info : list) {
                                userMap.put(info.getUserId(), info.getUserName());
                            }
                            mLiveViewManager.setUserMap(userMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    L.d(TAG, "获取参会人员信息失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException exception) {
                super.onFailure(request, exception);
                L.d("TAG", "获取参会人员信息失败" + exception.getMessage());
            }
        });
    }


    /**
     * Null until loadRTCConfig binds the response; joinMeeting reads it on the RTC thread.
     */
    private SiteConfig siteConfig;

    // 初始化权限认证信息
    private void initAuth() {
        // 使用权限认证功能
        if (userInfo.enableUserAuth) {
            // Created only with user auth enabled, starting at permission index -1 (audience).
            mTicketManager = new TicketManager();
            mTicketManager.setPermissionIndex(-1, userInfo, context);
        }
    }

    /**
     * 初始化流配置
     */
    private void initStreamConfig() {
        // Reuses an existing config and overwrites its fields, so values not copied from mediaInfo
        // keep what they had.
        if (mWSStreamConfig == null) {
            mWSStreamConfig = new WSStreamConfig();
        }
        mWSStreamConfig.cameraId = mediaInfo.camera;
        mWSStreamConfig.fps = mediaInfo.fps;
        mWSStreamConfig.videoResolution = mediaInfo.videoResolution;
        mWSStreamConfig.maxVideoBitrate = mediaInfo.maxVideoBitrate;
        mWSStreamConfig.minVideoBitrate = mediaInfo.minVideoBitrate;
        mWSStreamConfig.enableAudio = mediaInfo.enableAudio;
        mWSStreamConfig.enableVideo = mediaInfo.enableVideo;
        mWSStreamConfig.enableAudioProcess = mediaInfo.enableAudioProcess;
        mWSStreamConfig.videoEncodeMode = mediaInfo.videoEncodeMode;
        mWSStreamConfig.videoDecodeMode = mediaInfo.videoDecodeMode;
        mWSStreamConfig.enableAac = mediaInfo.enableAac;

        // sei is fixed to 1 instead of taken from mediaInfo.
        mWSStreamConfig.sei = 1;
    }
}
