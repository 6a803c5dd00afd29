/*
 * Runs the viewer side of a live video meeting inside the host activity's layout. It reads the
 * meeting parameters from the launching intent and fetches the site's RTC configuration over HTTP.
 * Only when that configuration has an account, a key and a domain does it create the signalling
 * and live managers on the RTC thread and join the channel by pulling the meeting stream. From
 * then on, SDK callbacks and signalling commands drive the UI and move the user between the
 * audience and interactive roles through openSpeak and closeSpeak. Each lifecycle step is reported
 * to the backend with setUserMeetStatus, and onDestroyView quits and destroys both managers.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.utils.T;
import com.ixtavex.zhdj.wsrtc.UrlConstant;
import com.ixtavex.zhdj.wsrtc.activity.MemberActivity;
import com.ixtavex.zhdj.wsrtc.manager.ChannelManager;
import com.ixtavex.zhdj.wsrtc.manager.PlayManager;
import com.ixtavex.zhdj.wsrtc.manager.TicketManager;
import com.ixtavex.zhdj.wsrtc.object.MediaInfo;
import com.ixtavex.zhdj.wsrtc.object.MemberInfo;
import com.ixtavex.zhdj.wsrtc.object.SiteConfig;
import com.ixtavex.zhdj.wsrtc.object.UserInfo;
import com.ixtavex.zhdj.wsrtc.view.LiveViewManager2;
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

/**
 * Handles clicks on the join button, the function area and the member button, plus taps on
 * small-strip items. mWSRTCLiveManager, mWSSurfaceView, mWSStreamConfig, mRemixManager,
 * mLiveActivity and mLiveApplication are not declared here and come from AdvanceChannelFragment.
 */
public class AdvanceJoinChannelFragment extends AdvanceChannelFragment implements View.OnClickListener, LiveViewManager2.SmallItemClickListener {
    Context context;
    TextView joinChannelText;
    private final String TAG = getClass().getSimpleName();

    private WSRTCLiveListener mWSRTCLiveListener = null;
    private WSSignalManager.IWSSignalListener mIWSSignalListener = null;
    private WSSignalManager mWSSignalManager = null;
    private LinearLayout mJoinChannelBtn;
    /**
     * Starts as audience. onClick reads it to choose between requestSpeak and closeSpeak.
     * openSpeak sets it to interactive right away, without waiting for the RTC-thread role change
     * to finish.
     */
    private WSRTCLiveRole mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
    /**
     * Maps remote user id to that user's video view. It holds every remote video known to this
     * screen, including ones not shown while the bottom bar is hidden. smallItemClick swaps the
     * main view in and out of this map.
     */
    Map<String, View> smallUserMap = new HashMap<>();

    HorizontalScrollView smallScrollView;
    LinearLayout smallViewContainer;

    MediaInfo mediaInfo;
    UserInfo userInfo;

    /**
     * Passed as the recipient to ChannelManager for the pull-success, chat-request and exit
     * messages.
     */
    private String roomOwnerId = "797243837183819776";
    public LiveViewManager2<String> mLiveViewManager;
    private LinearLayout function_area, bottomArea, operate_btn_group;
    /**
     * Makes sure sendPullSuccessMsg is sent only for the first onPullRtmpSuccessed, even if that
     * callback fires more than once.
     */
    private boolean firstPull = true;
    private Dialog joinDialog, speakDialog, exitSpeakDialog;
    /**
     * Set to true by openSpeak. onPullRtmpSuccessed reads it to skip the speaker-count query once
     * the user has spoken.
     */
    boolean spoke = false;//当前是否在连麦
    private ImageView jushouImg;
    private LinearLayout function_btn;
    /**
     * True while the bottom bar is shown; functionBarClickEvent flips it on every toggle.
     */
    private boolean showBootom = true;
    private ChannelManager mChannelManager;
    /**
     * Holds the time of the last touch-down on the small-video strip, so a short tap can be told
     * apart from a scroll.
     */
    private long mLastTouchDownTime;
    /**
     * Created only by initAuth when userInfo.enableUserAuth is set, so it stays null otherwise and
     * every use is null-checked.
     */
    private TicketManager mTicketManager;

    public static AdvanceJoinChannelFragment newInstance() {
        return new AdvanceJoinChannelFragment();
    }

    /**
     * Filled by loadRTCConfig before it calls joinMeeting, which reads the account, key and domain
     * from it.
     */
    private SiteConfig siteConfig;

    /**
     * Requests the site configuration with the bearer token and siteId. Three checks must pass:
     * the HTTP status, the body's StateCode, and a non-empty UserAccount, Linkey and LinkDomain in
     * Data. Any failed check shows the same toast and stops. Only full success calls joinMeeting,
     * so no join dialog ever appears otherwise. A network failure is only logged, with no toast.
     */
    private void loadRTCConfig(String token, String siteId) {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Authorization", "Bearer " + token);

        Map<String, String> parameterMap = new HashMap<String, String>();

        HttpClient.getJson(UrlConstant.SITE_CONFIG_URL + "?siteId=" + siteId, parameterMap, headerMap, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.i(TAG, response);
                // Both levels must equal 200. For example, HTTP 200 with StateCode 500 still ends
                // in the error toast.
                if (statusCode == 200) {
                    JSONObject responseBean = JSON.parseObject(response);
                    int stateCode = responseBean.getInteger("StateCode"); // 响应编码
                    if (stateCode != 200) {
                        T.showShort(context, "获取站点配置信息异常");
                        return;
                    }

                    siteConfig = JSON.parseObject(responseBean.getJSONObject("Data").toJSONString(), SiteConfig.class);
                    if (siteConfig == null) {
                        T.showShort(context, "获取站点配置信息异常");
                        return;
                    }
                    // All three are needed by the manager factories in joinMeeting. Linkey is
                    // required here even though the user-auth branch there does not pass it.
                    if (TextUtils.isEmpty(siteConfig.getUserAccount())
                            || TextUtils.isEmpty(siteConfig.getLinkey())
                            || TextUtils.isEmpty(siteConfig.getLinkDomain())) {
                        T.showShort(context, "获取站点配置信息异常");
                        return;
                    }
                    joinMeeting();
                } else {
                    T.showShort(context, "获取站点配置信息异常");
                    L.d(TAG, "获取站点配置信息失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                L.i("TAG", "获取站点配置信息失败" + e.getMessage());
            }
        });
    }

    private String ChannelName;// 会议室Id，录制文件名（推流地址）

    private String PullId;// 拉流Id

    private String PullUrl;// 拉流地址

    private String PushUrl; // 推流地址

    private int Record;// 是否录制

    /**
     * Only the value 1 turns on the speaker-count check that runs after the stream is pulled.
     */
    private int Spokers;// 是否限定连麦人数

    private int SiteId; // 站点Id

    private String UserId;// 用户Id

    private String Token;// 用户Token

    /**
     * Copies the meeting parameters from the host activity's intent into fields. It must run
     * before any HTTP call, because every URL and header embeds SiteId, ChannelName and Token.
     * Missing string extras become null, Record and Spokers default to 0, and SiteId defaults to
     * 2.
     */
    private void getIntentExtra() {
        Intent intent = mLiveActivity.getIntent();
        ChannelName = intent.getStringExtra("ChannelName");
        PullId = intent.getStringExtra("PullId");
        PullUrl = intent.getStringExtra("PullUrl");
        PushUrl = intent.getStringExtra("PushUrl");
        Record = intent.getIntExtra("Record", 0);
        Spokers = intent.getIntExtra("Spokers", 0);
        // The default 2 applies when the launcher passes no SiteId extra.
        SiteId = intent.getIntExtra("SiteId", 2);
        UserId = intent.getStringExtra("UserId");
        Token = intent.getStringExtra("Token");
    }

    /**
     * Builds the join, speak and stop-speaking progress dialogs once, each with its own text.
     * Touching outside them does not close them. joinMeeting, the pull callbacks, openSpeak and
     * closeSpeak show and cancel them. It needs context to be set first.
     */
    private void initDialog() {
        joinDialog = new Dialog(context, R.style.my_dailog);
        joinDialog.setCanceledOnTouchOutside(false);
        View viewDialog = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        ((TextView) viewDialog.findViewById(R.id.dialogText)).setText("正在加入会议...");
        joinDialog.setContentView(viewDialog);

        speakDialog = new Dialog(context, R.style.my_dailog);
        viewDialog = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        speakDialog.setCanceledOnTouchOutside(false);
        ((TextView) viewDialog.findViewById(R.id.dialogText)).setText("正在准备发言...");
        speakDialog.setContentView(viewDialog);

        exitSpeakDialog = new Dialog(context, R.style.my_dailog);
        viewDialog = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        exitSpeakDialog.setCanceledOnTouchOutside(false);
        ((TextView) viewDialog.findViewById(R.id.dialogText)).setText("正在取消发言...");
        exitSpeakDialog.setContentView(viewDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        this.getIntentExtra();
        // Starts the asynchronous member-name request as soon as SiteId, ChannelName and Token are
        // known.
        loadMemberList();
        this.initDialog();

        mediaInfo = new MediaInfo();
        userInfo = new UserInfo();
        userInfo.channelId = ChannelName;// 频道号
        userInfo.userId = UserId;// 用户id
        mediaInfo.rtmpUrl = PullUrl;// rtmp 地址(拉流地址)

        mJoinChannelBtn = mLiveActivity.findViewById(R.id.btn_jion_channel);
        joinChannelText = mLiveActivity.findViewById(R.id.join_channel_text);
        mJoinChannelBtn.setOnClickListener(this);
        joinChannelText.setText(R.string.rtc_js);
        function_area = mLiveActivity.findViewById(R.id.function_area);
        function_area.setOnClickListener(this);
        function_btn = mLiveActivity.findViewById(R.id.function_btn);
        operate_btn_group = mLiveActivity.findViewById(R.id.operate_btn_group);

        jushouImg = mLiveActivity.findViewById(R.id.jushouImg);// 举手按钮

        mLiveActivity.findViewById(R.id.members_btn).setOnClickListener(this);// 参会成员

        // The function buttons stay hidden until the user becomes interactive; onRoleChanged and
        // functionBarClickEvent show them again.
        function_btn.setVisibility(View.INVISIBLE);

        RelativeLayout mainViewContainer = mLiveActivity.findViewById(R.id.main_video_view_container);
        smallViewContainer = mLiveActivity.findViewById(R.id.small_video_view_container);
        smallScrollView = mLiveActivity.findViewById(R.id.smallScrollView);
        bottomArea = mLiveActivity.findViewById(R.id.bottomArea);
        // Returns false so the scroll view still scrolls. A down/up pair shorter than 150 ms
        // counts as a tap and toggles the bottom bar. For example, down at 1000 ms and up at 1100
        // ms gives 100 < 150, so the bar toggles. Up at 1200 ms gives 200, which is treated as a
        // scroll.
        smallScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - mLastTouchDownTime < 150) {
                            functionBarClickEvent();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        mLiveViewManager = new LiveViewManager2<>(mainViewContainer, smallViewContainer, context);
        mLiveViewManager.setSmallItemClickListener(this);

        // The local preview starts as the main view. Its id and view are stored in mainUserId and
        // mainUserSurfaceView so smallItemClick can later swap it into the strip.
        if (mediaInfo.enableTextureView) {
            mWSSurfaceView = new WSTextureView(mLiveActivity);
        } else {
            mWSSurfaceView = new WSSurfaceView(mLiveActivity);
        }
        mainUserId = userInfo.userId;
        mainUserSurfaceView = mWSSurfaceView;
        mLiveViewManager.addMainUser(userInfo.userId, mWSSurfaceView);

        // Both calls must come before joinMeeting. The live manager may ask onUserAuthInfo for the
        // ticket manager, and setStreamConfig uses the config built from mediaInfo.
        initAuth();
        initStreamConfig();

        smallUserMap.clear();
        // The ChannelManager cannot send anything until joinMeeting gives it the signal manager.
        mChannelManager = new ChannelManager(mLiveApplication);

        // Callbacks from the live SDK. Those that touch views post to the main looper or use
        // runOnUiThread, since they may arrive off the UI thread.
        mWSRTCLiveListener = new WSRTCLiveListener() {
            @Override
            public void onMembersChange(List<WSVChannelUser> wsmMembers) {
                super.onMembersChange(wsmMembers);
                // Every change in membership reports the new count to the backend through
                // setSpeakUserNum.
                if (wsmMembers != null) {
                    setSpeakUserNum(wsmMembers.size());
                }
            }

            @Override
            public void onFirstRemoteVideoFrame(final String userId, int width, int height, final View surfaceView) {
                Log.i(TAG, "onFirstRemoteVideoFrame userId:" + userId + ", view:" + surfaceView);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The view is always recorded, but it goes into the strip only while
                        // operate_btn_group is not GONE. If the bar is hidden,
                        // functionBarClickEvent adds it when the bar comes back.
                        smallUserMap.put(userId, surfaceView);
                        if (operate_btn_group.getVisibility() != View.GONE) {
                            mLiveViewManager.addSmallUser(userId, surfaceView);
                        }
                    }
                });
            }

            @Override
            public void onRoleChanged(String channelId, final String userId, final WSRTCLiveRole role) {
                Log.i(TAG, "onRoleChanged channelId:" + channelId + ", userId:" + userId + ", role:" + role);

                // When someone drops back to audience, the result depends on who it is. If it is
                // this user, the whole strip and the whole head log are cleared. If it is another
                // user, only that user's view and log entry are removed.
                if (role == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.equals(userId, AdvanceJoinChannelFragment.this.userInfo.userId)) {
                                mLiveViewManager.removeAllSmallUser();
                                mLiveActivity.removeHeadLog(null);
                            } else {
                                smallUserMap.remove(userId);
                                mLiveViewManager.removeSmallUser(userId);
                                mLiveActivity.removeHeadLog(userId);
                            }
                        }
                    });
                }

                // Only this user's own role change affects the function buttons, which show only
                // in the interactive role.
                if (!userId.equals(AdvanceJoinChannelFragment.this.userInfo.userId)) {
                    return;
                }
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (role == WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE) {
                            function_btn.setVisibility(View.VISIBLE);
                        } else {
                            function_btn.setVisibility(View.INVISIBLE);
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
            public void onPullRtmpFailed(String rtmpUrl) {
                Log.i(TAG, "onPullRtmpFailed");
                // Stops if the activity is closing, so no dialog is shown on a window that is
                // going away.
                if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                    return;
                }
                // A failed pull ends the meeting for this user. The join dialog closes, a toast
                // and a log line appear, and then a dialog whose confirm button finishes the
                // activity.
                joinDialog.cancel();
                T.showShort(context, "加入视频会议失败");
                mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_pull_unsuccessfully));
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context).setMessage("加入视频会议失败！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mLiveActivity.finish();
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onPullRtmpSuccessed(String rtmpUrl) {
                Log.i(TAG, "onPullRtmpSuccessed");
                if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                    return;
                }
                // A successful pull ends the join wait that joinMeeting started.
                joinDialog.cancel();
                // In a limited meeting this is also where the speaking request starts:
                // getSpeakUserNum calls requestSpeak itself when fewer than seven people are
                // speaking.
                if (Spokers == 1 && !spoke) {// 限定连麦人数的会议，要向后台获取用户连麦信息
                    getSpeakUserNum();
                }
                mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_pull_successfully));
                if (firstPull) {
                    mChannelManager.sendPullSuccessMsg(userInfo.channelId, roomOwnerId, userInfo);
                }
                firstPull = false;
            }

            @Override
            public void onStatusInfo(String statusInfo, Bundle bundle) {
                // Status carrying a USER_INFO value goes to that user's head log; all other status
                // goes to the general content log.
                if(bundle != null && !TextUtils.isEmpty(bundle.getString("USER_INFO"))){
                    String who = bundle.getString("USER_INFO");
                    mLiveActivity.putHeadLog(who, statusInfo);
                }else{
                    mLiveActivity.appendContentLog(statusInfo);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Auth rejection shows the exit dialog and logs the reason. A dispatch failure is
                // only logged. A channel error shows a toast only for the two errorMsg values
                // checked below. Any other code is ignored.
                switch (errorCode) {
                    case WSRTCConstants.WSRTC_ERR_AUTH_DECLINED:
                        mLiveActivity.showErrorAndExitDialog(mLiveActivity.getString(R.string.auth_fail));
                        onStatusInfo("[Auth]" + errorMsg, null);
                        break;

                    case WSRTCConstants.WSRTC_ERR_DISPATCH_FAILED:
                        onStatusInfo(mLiveActivity.getString(R.string.dispatch_fail), null);
                        break;

                    case WSRTCConstants.WSRTC_ERR_CHANNEL_ERROR:
                        if ("channel_not_existed".equals(errorMsg)) {
                            mLiveActivity.showToast("加入的频道不存在");
                        } else if ("1201".equals(errorMsg)) {
                            mLiveActivity.showToast("你已创建其他频道，不可加入当前频道");
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public WSUserAuthInfo onUserAuthInfo() {
                if (mTicketManager != null) {
                    return mTicketManager.onUserAuthInfo();
                }
                return null;
            }
        };

        // Listens to the signalling channel and turns chat commands into role changes.
        mIWSSignalListener = new WSSignalManager.IWSSignalListener() {
            @Override
            public void onMessageReceived(String topic, final String message) {
                ALog.d(TAG, "onMessageReceived channel:" + topic + ", message:" + message);
                mLiveActivity.appendContentLog("onMessageReceived channel:" + topic + ", message:" + message);
                String userId = "";
                if (topic.startsWith("wssig://")) {
                    String channel = topic.substring(8);
                    String[] topicElement = channel.split("/");
                    if (topicElement.length >= 3) {
                        userId = topicElement[2];
                    }
                }
                // A null result means there is no command to act on, so handling stops here.
                ChannelManager.ChatMessage chatMessage = mChannelManager.receiveCommand(userId, message, userInfo);
                if (chatMessage == null) {
                    return;
                }
                // The four commands are handled as follows. An invite asks the user, and accepting
                // calls openSpeak. An agreement calls openSpeak at once. A refusal only informs
                // the user. A cancel calls closeSpeak. Any other command is ignored.
                switch (chatMessage.command) {
                    case "WSRTC_INVITE_CONNECTION":
                        new AlertDialog.Builder(context).setCancelable(false).setMessage(getResources().getString(R.string.invite_speak)).setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openSpeak();
                            }
                        }).setNegativeButton("拒绝", null).show();
                        break;
                    case "WSRTC_AGREE_CONNECTION":
                        T.showShort(context, getResources().getString(R.string.agree_speak));
                        openSpeak();
                        break;
                    case "WSRTC_REFUSE_CONNECTION":
                        new AlertDialog.Builder(context).setCancelable(false).setMessage(getResources().getString(R.string.refuse_speak)).setPositiveButton("确定", null).show();
                        // requestSpeak never changes the role, so after a refusal only the flag is
                        // set and no RTC role change is needed.
                        mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
                        break;
                    case "WSRTC_CANCEL_CONNECTION":
                        new AlertDialog.Builder(context).setMessage(getResources().getString(R.string.cancel_speak)).setPositiveButton("确定", null).show();
                        closeSpeak();
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                ALog.e(TAG, "onError code:" + errorCode + ", info:" + errorMsg);
                // Signalling errors go through the live listener's onError, so they get the same
                // handling. They are then logged with a [Signal] prefix.
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onError(errorCode, errorMsg);
                }
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onStatusInfo("[Signal] " + errorMsg, null);
                }

            }
        };

        // This runs last, after both listeners exist, because joinMeeting passes them to the
        // managers it creates.
        loadRTCConfig(Token, "" + SiteId);


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void smallItemClick(String userId) {
        mLiveViewManager.removeAllSmallUser();
        mLiveViewManager.removeMainUser();

        smallUserMap.put(mainUserId, mainUserSurfaceView);
        mainUserSurfaceView = smallUserMap.get(userId);
        mainUserId = userId;
        smallUserMap.remove(userId);

        for (Map.Entry<String, View> item : smallUserMap.entrySet()) {
            mLiveViewManager.addSmallUser(item.getKey(), item.getValue());
        }
        mLiveViewManager.addMainUser(mainUserId, mainUserSurfaceView);
    }

    /**
     * Shows the join dialog and does all SDK work on the RTC thread. With user auth on, the
     * managers are created without Linkey and rely on onUserAuthInfo; otherwise Linkey is passed.
     * Remix, the media player, the TCP setting and the stream config are applied before
     * joinChannel, which pulls rtmpUrl into the local view. The join dialog is closed by
     * onPullRtmpSuccessed or onPullRtmpFailed.
     */
    private void joinMeeting() {
        if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
            return;
        }
        joinDialog.show();
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                if (userInfo.enableUserAuth) {
                    mWSSignalManager = WSSignalManager.create(context,
                            siteConfig.getUserAccount(),
                            siteConfig.getLinkDomain(), mIWSSignalListener,
                            WSRTCConstants.ENABLE_MQTT_SIGNAL);
                    mWSRTCLiveManager = WSRTCLiveManager.create(context,
                            siteConfig.getUserAccount(),
                            siteConfig.getLinkDomain(), mWSRTCLiveListener);

                } else {
                    mWSSignalManager = WSSignalManager.create(context,
                            siteConfig.getUserAccount(), siteConfig.getLinkey(),
                            siteConfig.getLinkDomain(), mIWSSignalListener,
                            WSRTCConstants.ENABLE_MQTT_SIGNAL);
                    mWSRTCLiveManager = WSRTCLiveManager.create(context,
                            siteConfig.getUserAccount(),
                            siteConfig.getLinkey(),
                            siteConfig.getLinkDomain(), mWSRTCLiveListener);
                }
                mWSRTCLiveManager.startAudioRemix(mRemixManager);

                L.d(TAG, "appid=" + siteConfig.getUserAccount() + ";host=" + siteConfig.getLinkDomain());

                mWSRTCLiveManager.setMediaPlayer(new PlayManager());
                mWSRTCLiveManager.enforceTCPConnection(mediaInfo.enforceTCPConnection);

                if (mWSStreamConfig != null) {
                    mWSRTCLiveManager.setStreamConfig(mWSStreamConfig);
                }

                // The ChannelManager needs the signal manager before any pull-success message or
                // chat request can be sent.
                mChannelManager.setWSSignalManager(mWSSignalManager);

                mWSRTCLiveManager.joinChannel(userInfo.channelId, userInfo.userId, mediaInfo.rtmpUrl, mWSSurfaceView);

                // Reported right after joinChannel returns, without waiting for the pull result.
                setUserMeetStatus(1);// 上报用户状态为听众(1进入)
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
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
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
        setUserMeetStatus(4);// 上报用户状态为退出(4退出)
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_jion_channel:// 点击举手按钮
                if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                    requestSpeak();
                } else {
                    closeSpeak();
                }
                break;
            case R.id.function_area:
                functionBarClickEvent();
                break;

            case R.id.members_btn:// 参会成员 
                if (TextUtils.isEmpty(ChannelName)
                        || TextUtils.isEmpty(Token)) {
                    T.showShort(mLiveActivity, "频道信息异常");
                    return;
                }
                Intent intent = new Intent(mLiveActivity, MemberActivity.class);
                intent.putExtra("recordId", ChannelName + "");
                intent.putExtra("Token", Token);
                intent.putExtra("SiteId", SiteId);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 用户连麦交互:请求发言
     */
    private void requestSpeak() {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                // Without a join (the site config failed) there is no signalling to ask with.
                if (mWSSignalManager == null) {
                    return;
                }
                // The request goes to roomOwnerId. The role stays audience until an agree or
                // invite command arrives in onMessageReceived.
                mChannelManager.requestChat(userInfo.channelId, roomOwnerId, userInfo);
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                            return;
                        }
                        T.showShort(context, getResources().getString(R.string.request_connecting));
                    }
                });
            }
        });
    }

    /**
     * 开始发言
     */
    private void openSpeak() {
        // Returns early if the user is already interactive, so a second agree or invite does not
        // repeat the role change or the status report.
        if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE) {
            Log.e(TAG, "onMessageReceived. current role is audience.");
            return;
        }

        // The speaking permission index 1 is set before the RTC-thread role change is queued.
        // closeSpeak sets it back to -1.
        if (mTicketManager != null) {
            mTicketManager.setPermissionIndex(1, userInfo, context);
        }

        speakDialog.show();
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                // Joins the signalling channel under this user's id, then asks the live manager to
                // switch to the interactive role.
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
        // The flag, button text, icon, status report 2 and spoke are all updated on the calling
        // thread. They do not wait for the RTC thread to finish.
        mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE;
        Log.e(TAG, "onClick. current role is interactive.");
        joinChannelText.setText(R.string.rtc_js_no);
        jushouImg.setSelected(true);
        setUserMeetStatus(2);// 我的连麦状态为连麦(2连麦)
        spoke = true;
        mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_anchor_agree));
    }

    /**
     * 结束发言
     */
    private void closeSpeak() {
        // Mirrors openSpeak. The role change to audience runs on the RTC thread. The role flag,
        // ticket index -1, button text, icon and status report 3 are updated immediately. The
        // onRoleChanged callback for this user then clears the strip.
        exitSpeakDialog.show();
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mWSRTCLiveManager.changeRole(userInfo.channelId, userInfo.userId, WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE);
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Remote views are forgotten, on the UI thread that also uses the map, once
                        // this user is back to audience. onRoleChanged then detaches them from the strip.
                        smallUserMap.clear();
                        if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                            return;
                        }
                        exitSpeakDialog.cancel();
                    }
                });
            }
        });
        mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
        if (mTicketManager != null) {
            mTicketManager.setPermissionIndex(-1, userInfo, context);
        }
        joinChannelText.setText(R.string.rtc_js);
        jushouImg.setSelected(false);
        setUserMeetStatus(3);// 我的连麦状态为退出连麦(3退出连麦)
    }

    /**
     * Toggles the bottom bar. Showing it sets function_btn visibility from the current role, makes
     * the bars visible, adds every view in smallUserMap to the strip and slides the bar in. Hiding
     * it slides the bar out and then sets it GONE. That GONE state is what onFirstRemoteVideoFrame
     * checks before adding views.
     */
    private void functionBarClickEvent() {
        TranslateAnimation animOut = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.rtc_small_list_out);
        TranslateAnimation animIn = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.rtc_small_list_in);
        if (!showBootom) {
            if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                function_btn.setVisibility(View.INVISIBLE);
            } else if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE) {
                function_btn.setVisibility(View.VISIBLE);
            }
            bottomArea.setVisibility(View.VISIBLE);
            operate_btn_group.setVisibility(View.VISIBLE);
            // Speakers whose first frame came while the bar was hidden are added now.
            for (Map.Entry<String, View> entry : smallUserMap.entrySet()) {
                mLiveViewManager.addSmallUser(entry.getKey(), entry.getValue());
            }
            bottomArea.startAnimation(animIn);
        } else {
            function_btn.setVisibility(View.INVISIBLE);
            bottomArea.startAnimation(animOut);
            bottomArea.setVisibility(View.GONE);
            operate_btn_group.setVisibility(View.GONE);
        }
        showBootom = !showBootom;
    }

    /**
     * 获取连麦人员总数
     */
    private void getSpeakUserNum() {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Authorization", "Bearer " + Token);
        Map<String, String> parameterMap = new HashMap<String, String>();
        HttpClient.getJson(UrlConstant.GET_MEET_USER_NUM + "?siteId=" + SiteId + "&recordId=" + ChannelName, parameterMap, headerMap, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.d(TAG, response);
                if (statusCode == 200) {
                    JSONObject responseBean = JSON.parseObject(response);
                    int stateCode = responseBean.getInteger("StateCode"); // 响应编码
                    if (stateCode != 200) {
                        T.showShort(context, "获取参会人员信息失败，请重试");
                        return;
                    }
                    try {
                        JSONObject data = responseBean.getJSONObject("Data");
                        int count = data.getInteger("LinkUserCount");
                        Log.e(TAG, "获取到当前发言人数为" + count);
                        if (count >= 7) {
                            new AlertDialog.Builder(context).setTitle("提示").setMessage(getResources().getString(R.string.join_speak_out_num)).setPositiveButton("确定", null).show();
                        } else {
                            requestSpeak();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    T.showShort(context, "获取参会人员信息失败，请重试");
                    Log.e(TAG, "获取连麦人员总数失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                T.showShort(context, "获取参会人员信息失败，请重试");
                L.e("TAG", "获取连麦人员总数失败" + e.getMessage());
            }
        });
    }

    /**
     * 设置发言人数接口
     */
    private void setSpeakUserNum(int num) {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Authorization", "Bearer " + Token);
        Map<String, String> parameterMap = new HashMap<String, String>();
        final int lastNum = num;
        HttpClient.getJson(UrlConstant.SET_MEET_USER_NUM + "?siteId=" + SiteId + "&recordId=" + ChannelName + "&linkNum=" + lastNum, parameterMap, headerMap, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.d(TAG, response);
                if (statusCode == 200) {
                    JSONObject responseBean = JSON.parseObject(response);
                    int stateCode = responseBean.getInteger("StateCode"); // 响应编码
                    if (stateCode != 200) {
                        return;
                    }
                    Log.e(TAG, "设置当前发言人数为" + lastNum);
                } else {
                    Log.e(TAG, "设置连麦人员总数失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                L.e(TAG, "设置连麦人员总数失败" + e.getMessage());
            }
        });
    }

    /**
     * Creates a ticket manager only when user auth is on. Its permission index starts at -1, the
     * same value closeSpeak uses for the audience role.
     */
    private void initAuth() {
        if (userInfo.enableUserAuth) {
            mTicketManager = new TicketManager();
            //initial status.
            mTicketManager.setPermissionIndex(-1, userInfo, context);
        }
    }

    /**
     * Copies the media settings into the stream config, reusing an existing config object if the
     * superclass already has one. sei is always set to 1.
     */
    private void initStreamConfig() {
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
        mWSStreamConfig.sei = 1;
    }

    /**
     * 上报用户会议信息
     * RecordId：会议Id，UserId：用户Id，
     * Action：1进入、2连麦、3退出连麦、4退出
     */
    private void setUserMeetStatus(int action) {
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Authorization", "Bearer " + Token);
        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("RecordId", ChannelName);
        parameterMap.put("UserId", UserId);
        parameterMap.put("Action", action + "");
        HttpClient.postJson(UrlConstant.SET_MEET_STATUS + "?siteId=" + SiteId, parameterMap, headerMap, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.d(TAG, response);
                if (statusCode == 200) {
                    JSONObject responseBean = JSON.parseObject(response);
                    int stateCode = responseBean.getInteger("StateCode"); // 响应编码
                    if (stateCode != 200) {
                        L.d("TAG", "设置用户会议状态信息失败");
                        return;
                    }
                } else {
                    L.d(TAG, "设置用户会议状态信息失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                L.d("TAG", "设置用户会议状态信息失败" + e.getMessage());
            }
        });
    }

    /**
     * 根据会议Id加载人员名单
     */
    private void loadMemberList() {
        userMap.clear();
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "application/json; charset=utf-8");
        headerMap.put("Authorization", "Bearer " + Token);
        Map<String, String> parameterMap = new HashMap<String, String>();
        HttpClient.getJson(UrlConstant.GET_MEET_USER_LIST + "?siteId=" + SiteId + "&recordId=" + ChannelName, parameterMap, headerMap, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                super.onSuccess(statusCode, headers, response);
                L.d(TAG, response);
                if (statusCode == 200) {
                    JSONObject responseBean = JSON.parseObject(response);
                    int stateCode = responseBean.getInteger("StateCode"); // 响应编码
                    if (stateCode != 200) {
                        return;
                    }
                    try {
                        JSONArray data = responseBean.getJSONArray("Data");
                        List<MemberInfo> memberInfos = JSON.parseArray(data.toJSONString(), MemberInfo.class);
                        for (MemberInfo item : memberInfos) {
                            userMap.put(item.getUserId(), item.getUserName());
                        }
                        mLiveViewManager.setUserMap(userMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    L.d(TAG, "获取参会人员信息失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                L.d("TAG", "获取参会人员信息失败" + e.getMessage());
            }
        });
    }

    /**
     * Together with mainUserSurfaceView, records who is shown in the main view. It starts as the
     * local user and changes in smallItemClick.
     */
    String mainUserId;
    View mainUserSurfaceView;
    /**
     * Maps user id to user name. It is filled by loadMemberList and shared with mLiveViewManager.
     */
    private Map<String, String> userMap = new HashMap<>();
}
