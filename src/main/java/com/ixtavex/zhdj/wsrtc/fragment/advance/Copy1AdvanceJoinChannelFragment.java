/*
 * Joins a live RTC channel as a viewer and lets the user switch to speaking with other
 * participants. onCreateView reads the launch intent, builds the views, dialogs, auth and stream
 * settings and the SDK listeners, then requests the site configuration over HTTP. A valid
 * configuration triggers joinMeeting, which creates the signal and live managers on the RTC thread
 * and joins the channel. SDK callbacks arrive off the UI thread and post view work to the main
 * looper, where smallUserMap, mainUserId and mainUserSurfaceView record which video view sits in
 * the main container and which sit in the small strip. Separate HTTP helpers report meeting
 * status, speaker counts and the member list to a backend.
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
 * Handles its own button clicks and small-video taps from LiveViewManager2. It reads every widget
 * from mLiveActivity rather than from its own layout, so the host activity's views must exist
 * before onCreateView runs.
 */
public class Copy1AdvanceJoinChannelFragment extends AdvanceChannelFragment implements View.OnClickListener, LiveViewManager2.SmallItemClickListener {
    Context context;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Set by the loadRTCConfig callback and read later on the RTC thread by joinMeeting, so it
     * must be non-null before joinMeeting is called.
     */
    private SiteConfig siteConfig;
    private Dialog joinDialog;
    public LiveViewManager2<String> mLiveViewManager;
    MediaInfo mediaInfo;
    UserInfo userInfo;
    private WSRTCLiveListener mWSRTCLiveListener = null;
    private WSSignalManager.IWSSignalListener mIWSSignalListener = null;
    private WSSignalManager mWSSignalManager = null;
    private TicketManager mTicketManager;
    private ChannelManager mChannelManager;

    /**
     * Changed only by openSpeak and closeSpeak, not by SDK role callbacks. The join button, the
     * agree-command check and the function bar all branch on it.
     */
    private WSRTCLiveRole mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;

    private Dialog speakDialog;
    private Dialog exitSpeakDialog;

    private LinearLayout mJoinChannelBtn;
    private LinearLayout function_area;
    private LinearLayout function_btn;
    private LinearLayout operate_btn_group;
    private ImageView jushouImg;
    /**
     * Values from the launch intent. ChannelName also serves as the record id in every backend
     * request.
     */
    private String ChannelName, PullId, PullUrl, PushUrl, UserId, Token;
    /**
     * Spokers equal to 1 asks to start speaking automatically once the pull succeeds. SiteId falls
     * back to 2 when the intent has no value.
     */
    private int Record, Spokers, SiteId;
    TextView joinChannelText;
    /**
     * Maps user id to video view for every view not in the main container. After a swap, this
     * includes the local user's own view. It is read and written only inside UI-thread runnables
     * and UI callbacks.
     */
    Map<String, View> smallUserMap = new HashMap<>();
    /**
     * Together with mainUserSurfaceView, names the user whose view fills the main container. Both
     * start as the local user and change in smallItemClick.
     */
    String mainUserId;
    View mainUserSurfaceView;
    /**
     * Set true by openSpeak. It stops onPullRtmpSuccessed from asking to speak again.
     */
    boolean spoke = false;
    LinearLayout smallViewContainer;
    private LinearLayout bottomArea;
    HorizontalScrollView smallScrollView;

    /**
     * True while the bottom bar is shown. functionBarClickEvent flips it after each show or hide.
     */
    private boolean showBootom = true;

    /**
     * The first user whose remote frame arrived while smallUserMap was empty. onRoleChanged falls
     * back to this user when the main-view user stops speaking.
     */
    private String roomOwner;
    /**
     * Time of the last ACTION_DOWN on the small strip. It is used to tell a short tap from a
     * scroll.
     */
    private long mLastTouchDownTime;

    /**
     * GETs the site configuration with a bearer token and an empty parameter map. Only an HTTP 200
     * with StateCode 200 and a non-empty user account, link key and link domain leads to
     * joinMeeting. Every other outcome ends here without joining, which leaves both SDK managers
     * null.
     */
    private void loadRTCConfig(String token, String siteId) {
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json; charset=utf-8");
        headMap.put("Authorization", "Bearer " + token);
        Map<String, String> postMap = new HashMap<String, String>();
        HttpClient.getJson(UrlConstant.SITE_CONFIG_URL + "?siteId=" + siteId, postMap, headMap, new HttpResponseHandler() {

            @Override
            public void onSuccess(int code, Headers headers, String result) {
                super.onSuccess(code, headers, result);
                L.i(TAG, result);
                if (code == 200) {
                    JSONObject responseJo = JSON.parseObject(result);
                    if (responseJo.getInteger("StateCode") == 200) {
                        // Data is re-serialised and parsed again as SiteConfig so that fastjson
                        // maps the fields by name.
                        siteConfig = JSON.parseObject(responseJo.getJSONObject("Data").toJSONString(), SiteConfig.class);
                        if (siteConfig == null) {
                            T.showShort(context, "获取站点配置信息异常");
                        } else {
                            if (TextUtils.isEmpty(siteConfig.getUserAccount())
                                    || TextUtils.isEmpty(siteConfig.getLinkey())
                                    || TextUtils.isEmpty(siteConfig.getLinkDomain())) {
                                T.showShort(context, "获取站点配置信息异常");
                            } else {
                                joinMeeting();
                            }
                        }
                    } else {
                        T.showShort(context, "获取站点配置信息异常");
                    }
                } else {
                    T.showShort(context, "获取站点配置信息异常");
                    L.d(TAG, "获取站点配置信息失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                super.onFailure(request, e);
                // A transport failure is only logged: no dialog is shown and no retry is made.
                L.i("TAG", "获取站点配置信息失败" + e.getMessage());
            }
        });
    }

    public static Copy1AdvanceJoinChannelFragment newInstance() {
        return new Copy1AdvanceJoinChannelFragment();
    }

    /**
     * Must run before userInfo and mediaInfo are filled, because they copy these values. A missing
     * string extra becomes null and a missing int extra becomes 0, except SiteId.
     */
    private void getIntentExtra() {

        Intent intent = mLiveActivity.getIntent();
        ChannelName = intent.getStringExtra("ChannelName");
        PullId = intent.getStringExtra("PullId");
        PullUrl = intent.getStringExtra("PullUrl");
        PushUrl = intent.getStringExtra("PushUrl");
        Record = intent.getIntExtra("Record", 0);
        Spokers = intent.getIntExtra("Spokers", 0);
        SiteId = intent.getIntExtra("SiteId", 2);
        UserId = intent.getStringExtra("UserId");
        Token = intent.getStringExtra("Token");
    }

    /**
     * Builds three progress dialogs from the same layout, differing only in their text: joining,
     * starting to speak, and stopping speaking. None of them closes on an outside touch, so each
     * stays up until code cancels it.
     */
    private void initDialog() {
        joinDialog = new Dialog(context, R.style.my_dailog);
        joinDialog.setCanceledOnTouchOutside(false);
        View joinView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        TextView joinTextView = joinView.findViewById(R.id.dialogText);
        joinTextView.setText("正在加入会议...");
        joinDialog.setContentView(joinView);

        speakDialog = new Dialog(context, R.style.my_dailog);
        View speakView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        speakDialog.setCanceledOnTouchOutside(false);
        TextView speakTextView = speakView.findViewById(R.id.dialogText);
        speakTextView.setText("正在连麦...");
        speakDialog.setContentView(speakView);

        exitSpeakDialog = new Dialog(context, R.style.my_dailog);
        View exitSpeakView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        exitSpeakDialog.setCanceledOnTouchOutside(false);
        TextView exitSpeakTextView = exitSpeakView.findViewById(R.id.dialogText);
        exitSpeakTextView.setText("正在断开连麦...");
        exitSpeakDialog.setContentView(exitSpeakView);
    }

    /**
     * Setup order matters here. The intent extras come first, the view manager must exist before
     * addMainUser, auth and stream config must be ready before joinMeeting reads them, and both
     * listeners are built before loadRTCConfig, because its callback starts the join that
     * registers them.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        getIntentExtra();
        // Asynchronous. Its callback later passes the member names to mLiveViewManager.
        loadMemberList();
        initDialog();
        mediaInfo = new MediaInfo();
        userInfo = new UserInfo();
        userInfo.channelId = ChannelName;
        userInfo.userId = UserId;
        mediaInfo.rtmpUrl = PullUrl;
        mJoinChannelBtn = mLiveActivity.findViewById(R.id.btn_jion_channel);
        joinChannelText = mLiveActivity.findViewById(R.id.join_channel_text);
        mJoinChannelBtn.setOnClickListener(this);
        joinChannelText.setText(R.string.rtc_js);

        function_area = mLiveActivity.findViewById(R.id.function_area);
        function_area.setOnClickListener(this);
        function_btn = mLiveActivity.findViewById(R.id.function_btn);
        operate_btn_group = mLiveActivity.findViewById(R.id.operate_btn_group);
        jushouImg = mLiveActivity.findViewById(R.id.jushouImg);
        //查看参会人员
        mLiveActivity.findViewById(R.id.members_btn).setOnClickListener(this);

        // Hidden until this user's role becomes interactive, as onRoleChanged or the bar toggle
        // decides.
        function_btn.setVisibility(View.INVISIBLE);

        RelativeLayout mainVideoContainer = mLiveActivity.findViewById(R.id.main_video_view_container);
        smallViewContainer = mLiveActivity.findViewById(R.id.small_video_view_container);
        smallScrollView = mLiveActivity.findViewById(R.id.smallScrollView);
        bottomArea = mLiveActivity.findViewById(R.id.bottomArea);
        //给空白区域加上触摸事件
        smallScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (System.currentTimeMillis() - mLastTouchDownTime < 150) {
                            functionBarClickEvent();
                        }
                        break;
                }
                return false;
            }
        });
        mLiveViewManager = new LiveViewManager2<>(mainVideoContainer, smallViewContainer, context);
        mLiveViewManager.setSmallItemClickListener(this);

        // mediaInfo is freshly constructed, so its own default decides which view type renders the
        // local video.
        if (mediaInfo.enableTextureView) {
            mWSSurfaceView = new WSTextureView(mLiveActivity);
        } else {
            mWSSurfaceView = new WSSurfaceView(mLiveActivity);
        }

        mainUserId = userInfo.userId;
        mainUserSurfaceView = mWSSurfaceView;
        // The local user starts in the main container, matching the initial mainUserId and
        // mainUserSurfaceView.
        mLiveViewManager.addMainUser(userInfo.userId, mWSSurfaceView);//给自定义的自己的布局，绑定视频控件
        initAuth();
        initStreamConfig();
        //清空仓库
        smallUserMap.clear();
        // ChannelManager decodes signal messages and later receives the signal manager in
        // joinMeeting.
        mChannelManager = new ChannelManager(mLiveApplication);
        mWSRTCLiveListener = new WSRTCLiveListener() {
            @Override
            public void onMembersChange(List<WSVChannelUser> list) {
                super.onMembersChange(list);
                if (list != null) {
                    setSpeakUserNum(list.size());
                }
            }

            @Override
            public void onFirstRemoteVideoFrame(final String userId, int width, int height, final View view) {
                Log.i(TAG, "onFirstRemoteVideoFrame userId:" + userId + ", view:" + view);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //存储加入连麦的人的信息  存储在仓库里面
                        if (smallUserMap.size() == 0) {
                            roomOwner = userId;//房主就是加入连麦的第一个人
                        }
                        smallUserMap.put(userId, view);
                        //确保连麦人能看到连麦的画面
                        //如果可以看到连麦
                        if (operate_btn_group.getVisibility() != View.GONE) {
                            mLiveViewManager.addSmallUser(userId, view);
                        }
                    }
                });
            }

            @Override
            public void onRoleChanged(String channelId, final String userId, final WSRTCLiveRole role) {
                Log.i(TAG, "onRoleChanged channelId:" + channelId + ", userId:" + userId + ", role:" + role);
                //断开连麦
                if (role == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.equals(userId, userInfo.userId)) {//断开连麦的是不是我自己
                                mLiveViewManager.removeAllSmallUser();//如果是我自己断开连麦，把仓库里面所有连麦的都删除
                                mLiveActivity.removeHeadLog(null);//清空log
                            } else {//不是我自己而是连麦 退出的人
                                //别人退出连麦，那么我端口的画面需要变成房主的画面 ，因为我的画面没有退出连麦 是一直存在的
                                //需要做的是把房主的画面放在我的画面上面
                                if (userId.equals(mainUserId)) {//判断的是退出的人是不是我的主界面的人
                                    //触发点击事件 点击的是房主，就把房主画面显示出来
                                    // When the room owner is the one leaving, this user's own view goes back instead.
                                    smallItemClick(userId.equals(roomOwner) ? UserId : roomOwner);
                                }
                                smallUserMap.remove(userId);//仓库里面删除退出连麦的那个人
                                mLiveViewManager.removeSmallUser(userId);
                                mLiveActivity.removeHeadLog(userId);
                            }
                        }
                    });
                }
                //可能回来的是我本人
                if (!userId.equals(userInfo.userId)) {
                    //不是我本人就不用后续的操作了
                    return;
                }
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The function button is visible only while this user is interactive.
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
                //频道销毁
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //显示错误信息
                        mLiveActivity.showErrorAndExitDialog(mLiveActivity.getString(R.string.join_channel_channel_destroyed));
                    }
                });
            }

            //拉流失败
            @Override
            public void onPullRtmpFailed(String rtmpUrl) {
                // The guard avoids touching dialogs of an activity that is closing.
                Log.i(TAG, "onPullRtmpFailed");
                if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                    return;
                }
                joinDialog.cancel();
                T.showShort(context, "加入视频会议失败");
                mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_pull_unsuccessfully));
                // The alert is shown on the UI thread, and its button closes the activity.
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context)
                                .setMessage("加入视频会议失败！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
                // Pull success closes the join dialog. With Spokers equal to 1 and no speaking
                // yet, it requests speaking through the speaker-count check rather than calling
                // openSpeak directly.
                Log.i(TAG, "onPullRtmpSuccessed");
                if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                    return;
                }
                joinDialog.cancel();
                if (Spokers == 1 && !spoke) {
                    getSpeakUserNum();
                }
                mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_pull_successfully));
            }

            @Override
            public void onStatusInfo(String info, Bundle values) {
                // Messages tagged with a USER_INFO value go to that user's head log. Untagged ones
                // go to the shared content log.
                if (values != null && !TextUtils.isEmpty(values.getString("USER_INFO"))) {
                    String userId = values.getString("USER_INFO");
                    //悬浮窗进行打印log
                    mLiveActivity.putHeadLog(userId, info);
                } else {
                    mLiveActivity.appendContentLog(info);
                }
            }

            @Override
            public void onError(int code, String info) {
                // Only auth declined, dispatch failure and channel error are handled. A channel
                // error shows a message only for the two info values checked, and any other code
                // is ignored.
                switch (code) {
                    case WSRTCConstants.WSRTC_ERR_AUTH_DECLINED: {
                        mLiveActivity.showErrorAndExitDialog(mLiveActivity.getString(R.string.auth_fail));
                        onStatusInfo("[Auth]" + info, null);
                    }
                    break;
                    case WSRTCConstants.WSRTC_ERR_DISPATCH_FAILED: {
                        onStatusInfo(mLiveActivity.getString(R.string.dispatch_fail), null);
                    }
                    break;
                    case WSRTCConstants.WSRTC_ERR_CHANNEL_ERROR: {
                        if ("channel_not_existed".equals(info)) {
                            //入会失败，当前频道不存在
                            mLiveActivity.showToast("加入的频道不存在");
                        } else if ("1201".equals(info)) {
                            //入会失败，用户已在其他房间
                            mLiveActivity.showToast("你已创建其他频道，不可加入当前频道");
                        }
                        break;
                    }
                }
            }

            @Override
            public WSUserAuthInfo onUserAuthInfo() {
                // A null result is returned when user auth is off, because mTicketManager is then
                // never created.
                if (mTicketManager != null) {
                    return mTicketManager.onUserAuthInfo();
                }
                return null;
            }
        };
        mIWSSignalListener = new WSSignalManager.IWSSignalListener() {
            @Override
            public void onMessageReceived(final String channel, final String message) {
                ALog.d(TAG, "onMessageReceived channel:" + channel + ", message:" + message);
                String speaker = "";
                if (channel.startsWith("wssig://")) {
                    String[] array = channel.substring("wssig://".length()).split("/");
                    if (array.length >= 3) {
                        speaker = array[2];
                    }
                }
                ChannelManager.ChatMessage chatMessage = mChannelManager.receiveCommand(speaker, message, userInfo);
                // ChannelManager returns null for messages it does not turn into a command, and
                // those are dropped.
                if (chatMessage == null) {
                    return;
                }
                switch (chatMessage.command) {
                    case "WSRTC_AGREE_CONNECTION": {//REFUSE表示拒绝连麦，AGREE表示允许连麦
                        // An agree command is acted on only after this user has asked to speak,
                        // since openSpeak sets the role to interactive. Permission index 1 is set
                        // before the role change.
                        if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                            Log.e(TAG, "onMessageReceived. current role is audience.");
                            return;
                        }
                        if (mTicketManager != null) {
                            mTicketManager.setPermissionIndex(1, userInfo, context);
                        }
                        mLiveApplication.runOnRtcThread(new Runnable() {
                            @Override
                            public void run() {
                                //同意连麦
                                mWSSignalManager.joinChannel(userInfo.channelId, userInfo.userId);
                                //切换直播角色
                                mWSRTCLiveManager.changeRole(userInfo.channelId, userInfo.userId, WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE);
                            }
                        });
                        mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_anchor_agree));
                    }
                    break;
                }
            }

            @Override
            public void onError(int code, String info) {
                // Signal errors are routed through the live listener, so they get the same
                // handling as SDK errors, plus a status line prefixed with [Signal].
                ALog.e(TAG, "onError code:" + code + ", info:" + info);
                //抛给上一层级，显示错误信息
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onError(code, info);
                }
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onStatusInfo("[Signal] " + info, null);
                }
            }
        };
        //请求加入会议
        //站点配置信息是 加入会议的必要条件
        loadRTCConfig(Token, SiteId + "");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void smallItemClick(String userId) {
        //把当前的主界面，和当前人的视频窗口，存入仓库
        mLiveViewManager.removeAllSmallUser();
        mLiveViewManager.removeMainUser();
        smallUserMap.put(mainUserId, mainUserSurfaceView);
        //把当前人的视频取出来
        mainUserSurfaceView = smallUserMap.get(userId);
        mainUserId = userId;
        smallUserMap.remove(userId);
        for (Map.Entry<String, View> entry : smallUserMap.entrySet()) {
            mLiveViewManager.addSmallUser(entry.getKey(), entry.getValue());
        }
        mLiveViewManager.addMainUser(mainUserId, mainUserSurfaceView);
    }

    private void joinMeeting() {

        // The host activity may close while the config request is running, so joining is skipped
        // then.
        if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
            return;
        }//显示正在加入会议
        joinDialog.show();
        //在子线程里执行这条代码
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                // With user auth on, the managers are created without the link key, and
                // credentials come from onUserAuthInfo instead.
                if (userInfo.enableUserAuth) {
                    //开启鉴权
                    mWSSignalManager = WSSignalManager.create(context,
                            siteConfig.getUserAccount(),
                            siteConfig.getLinkDomain(),
                            mIWSSignalListener,//监听频道变化
                            WSRTCConstants.ENABLE_MQTT_SIGNAL);
                    mWSRTCLiveManager = WSRTCLiveManager.create(context, siteConfig.getUserAccount(),
                            siteConfig.getLinkDomain(), mWSRTCLiveListener);//监听频道变化
                } else {
                    mWSSignalManager = WSSignalManager.create(context,
                            siteConfig.getUserAccount(),
                            siteConfig.getLinkey(),
                            siteConfig.getLinkDomain(),
                            mIWSSignalListener,//监听频道变化
                            WSRTCConstants.ENABLE_MQTT_SIGNAL);
                    mWSRTCLiveManager = WSRTCLiveManager.create(context, siteConfig.getUserAccount(),
                            siteConfig.getLinkey(),
                            siteConfig.getLinkDomain(),
                            mWSRTCLiveListener);//监听频道变化
                }
                // mRemixManager and mWSSurfaceView come from the superclass.
                mWSRTCLiveManager.startAudioRemix(mRemixManager);
                L.d(TAG, "appid=" + siteConfig.getUserAccount()
                        + ";host=" + siteConfig.getLinkDomain());

                mWSRTCLiveManager.setMediaPlayer(new PlayManager());//配置拉流控件

                mWSRTCLiveManager.enforceTCPConnection(mediaInfo.enforceTCPConnection);//判断用tcp拉流的方式还是udp的方式

                // initStreamConfig always fills this config, so the check matters only if it is
                // cleared later.
                if (mWSStreamConfig != null) {//判断流配置信息，包括各种规则
                    mWSRTCLiveManager.setStreamConfig(mWSStreamConfig);
                }

                //设置sdk信令
                mChannelManager.setWSSignalManager(mWSSignalManager);//建立会话
                //加入直播频道
                mWSRTCLiveManager.joinChannel(userInfo.channelId, userInfo.userId, mediaInfo.rtmpUrl, mWSSurfaceView);
                //请求接口说明角色已经进入会议
                setUserMeetStatus(1);
                L.d(TAG, "channelId=" + userInfo.channelId
                        + ";userId=" + userInfo.userId
                        + ";rtmpUrl=" + mediaInfo.rtmpUrl);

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
                mWSSignalManager.quitChannel(userInfo.channelId, userInfo.userId);
                mWSRTCLiveManager.quitChannel(userInfo.channelId);
                WSSignalManager.destroy(mWSSignalManager);
                WSRTCLiveManager.destroy(mWSRTCLiveManager);

                if (mTicketManager != null) {
                    mTicketManager.release(userInfo, context);
                }
            }
        });
        setUserMeetStatus(4);

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.function_area: {
                functionBarClickEvent();
            }
            break;
            case R.id.btn_jion_channel: {
                // The join button toggles speaking based on mCurrentRole, which is set at once by
                // openSpeak and closeSpeak.
                if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                    //打开连麦
                    getSpeakUserNum();
                } else {
                    closeSpeak();
                }
            }
            break;
            case R.id.members_btn: {
                // The member screen needs both the record id and the token, so it is not opened
                // without them.
                if (TextUtils.isEmpty(ChannelName) || TextUtils.isEmpty(Token)) {
                    T.showShort(mLiveActivity, "频道信息异常");
                    return;
                }
                Intent intent = new Intent(mLiveActivity, MemberActivity.class);
                intent.putExtra("recordId", ChannelName + "");
                intent.putExtra("Token", Token);
                intent.putExtra("SiteId", SiteId);
                startActivity(intent);
            }
            break;
        }
    }

    /**
     * The role, button text and status 2 are updated immediately, without waiting for the SDK role
     * callback. The progress dialog closes once changeRole returns on the RTC thread.
     */
    private void openSpeak() {
        // Without a join (the site config failed) there are no managers to speak with.
        if (mWSRTCLiveManager == null) {
            return;
        }
        speakDialog.show();
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mWSSignalManager.joinChannel(userInfo.channelId, userInfo.userId);
                mWSRTCLiveManager.changeRole(userInfo.channelId, userInfo.userId, WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE);//请求连麦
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

        mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE;
        Log.e(TAG, "onClick. current role is interactive.");
        joinChannelText.setText(R.string.rtc_js_no);
        jushouImg.setSelected(true);
        //请求接口说明角色开始发言
        setUserMeetStatus(2);
        spoke = true;
    }

    private void closeSpeak() {
        //回到主界面
        if (!mainUserId.equals(UserId)) {//判断当前的主界面是不是自己
            smallItemClick(UserId);
        }
        exitSpeakDialog.show();
        // Resets the main-view fields even when no swap was needed, so that they always point at
        // the local user afterwards.
        mainUserId = userInfo.userId;
        mainUserSurfaceView = mWSSurfaceView;
        //进行断开连麦，切换观众角色
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                //切换角色，从互动角色到观众角色
                mWSRTCLiveManager.changeRole(userInfo.channelId, userInfo.userId, WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE);
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The map is cleared on the UI thread, which also uses it, after the role
                        // change. The next remote frame therefore starts a new owner selection.
                        smallUserMap.clear();
                        if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                            return;
                        }
                        exitSpeakDialog.cancel();
                    }
                });
            }
        });

        // The permission index goes back to -1, the same value initAuth starts with.
        mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
        if (mTicketManager != null) {
            mTicketManager.setPermissionIndex(-1, userInfo, context);
        }
        joinChannelText.setText(R.string.rtc_js);
        jushouImg.setSelected(false);
        //请求接口说明角色取消发言
        setUserMeetStatus(3);


    }

    /**
     * Hides or shows the bottom bar with an animation. Hiding also hides the function button and
     * makes operate_btn_group GONE, which stops onFirstRemoteVideoFrame from adding views. Showing
     * restores the function button by role and re-adds every view in smallUserMap.
     */
    private void functionBarClickEvent() {
        TranslateAnimation out = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.rtc_small_list_out);
        TranslateAnimation in = (TranslateAnimation) AnimationUtils.loadAnimation(context, R.anim.rtc_small_list_in);
        if (showBootom) {
            function_btn.setVisibility(View.INVISIBLE);
            bottomArea.startAnimation(out);
            bottomArea.setVisibility(View.GONE);
            operate_btn_group.setVisibility(View.GONE);
        } else {
            if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                //是观众
                function_btn.setVisibility(View.INVISIBLE);
            } else if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE) {
                //已经是连麦状态
                function_btn.setVisibility(View.VISIBLE);
            }
            bottomArea.setVisibility(View.VISIBLE);
            operate_btn_group.setVisibility(View.VISIBLE);
            // Speakers whose first frame came while the bar was hidden are added now.
            for (Map.Entry<String, View> entry : smallUserMap.entrySet()) {
                mLiveViewManager.addSmallUser(entry.getKey(), entry.getValue());
            }
            bottomArea.startAnimation(in);
        }
        showBootom = !showBootom;
    }

    /**
     * 发言
     */
    private void getSpeakUserNum() {
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json; charset=utf-8");
        headMap.put("Authorization", "Bearer " + Token);
        Map<String, String> postMap = new HashMap<String, String>();
        HttpClient.getJson(UrlConstant.GET_MEET_USER_NUM + "?siteId=" + SiteId + "&recordId=" + ChannelName, postMap,
                headMap, new HttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Headers headers, String result) {
                        super.onSuccess(code, headers, result);
                        L.d(TAG, result);
                        if (code == 200) {
                            JSONObject responseJo = JSON.parseObject(result);
                            if (responseJo.getInteger("StateCode") == 200) {
                                try {
                                    int num = responseJo.getJSONObject("Data").getInteger("LinkUserCount");
                                    Log.e(TAG, "获取到当前发言人数为" + num);
                                    if (num >= 7) {
                                        new AlertDialog.Builder(context)
                                                .setTitle("提示")
                                                .setMessage(getResources().getString(R.string.join_speak_out_num))
                                                .setPositiveButton("确定",null).show();
                                    } else {
                                        //打开连麦
                                        openSpeak();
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
                    public void onFailure(Request request, IOException e) {
                        super.onFailure(request, e);
                        T.showShort(context, "获取参会人员信息失败，请重试");
                        L.e("TAG", "获取连麦人员总数失败" + e.getMessage());
                    }
                });
    }

    /**
     * 发言人数
     */
    private void setSpeakUserNum(int num) {
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json; charset=utf-8");
        headMap.put("Authorization", "Bearer " + Token);
        Map<String, String> postMap = new HashMap<String, String>();
        HttpClient.getJson(UrlConstant.SET_MEET_USER_NUM + "?siteId=" + SiteId + "&recordId=" + ChannelName +
                "&linkNum=" + num, postMap,
                headMap, new HttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Headers headers, String result) {
                        super.onSuccess(code, headers, result);
                        L.d(TAG, result);
                        if (code == 200) {
                            JSONObject responseJo = JSON.parseObject(result);
                            if (responseJo.getInteger("StateCode") == 200) {
                                Log.e(TAG, "设置当前发言人数为" + num);
                            }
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
     * 加载当前鉴权用户的信息
     */
    private void initAuth() {
        if (userInfo.enableUserAuth) {
            mTicketManager = new TicketManager();
            mTicketManager.setPermissionIndex(-1, userInfo, context);
        }
    }

    /**
     * 初始化媒体配置信息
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
        mWSStreamConfig.sei = 0x01;
    }

    /**
     * @param Action 1进入会议，2开始发言，3取消发言，4退出会议
     */
    private void setUserMeetStatus(int Action) {
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json; charset=utf-8");
        headMap.put("Authorization", "Bearer " + Token);
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("RecordId", ChannelName);
        postMap.put("UserId", UserId);
        postMap.put("Action", Action + "");

        HttpClient.postJson(UrlConstant.SET_MEET_STATUS + "?siteId=" + SiteId, postMap,
                headMap, new HttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Headers headers, String result) {
                        super.onSuccess(code, headers, result);
                        L.d(TAG, result);
                        if (code == 200) {
                            JSONObject responseJo = JSON.parseObject(result);
                            if (responseJo.getInteger("StateCode") != 200) {
                                L.d("TAG", "设置用户会议状态信息失败");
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
     * Maps user id to display name for the view manager. Filled by loadMemberList.
     */
    private Map<String, String> userMap = new HashMap<>();

    /**
     * 获取当前参会人员
     */
    private void loadMemberList() {
        userMap.clear();
        Map<String, String> headMap = new HashMap<String, String>();
        headMap.put("Content-Type", "application/json; charset=utf-8");
        headMap.put("Authorization", "Bearer " + Token);
        Map<String, String> postMap = new HashMap<String, String>();
        HttpClient.getJson(UrlConstant.GET_MEET_USER_LIST + "?siteId=" + SiteId + "&recordId=" + ChannelName,
                postMap, headMap, new HttpResponseHandler() {

                    @Override
                    public void onSuccess(int code, Headers headers, String result) {
                        super.onSuccess(code, headers, result);
                        L.d(TAG, result);
                        if (code == 200) {
                            JSONObject responseJo = JSON.parseObject(result);
                            if (responseJo.getInteger("StateCode") == 200) {
                                try {
                                    List<MemberInfo> memberInfos = JSON.parseArray(responseJo.getJSONArray("Data").toJSONString(), MemberInfo.class);
                                    for (MemberInfo memberInfo : memberInfos) {
                                        userMap.put(memberInfo.getUserId(), memberInfo.getUserName());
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
                    public void onFailure(Request request, IOException e) {
                        super.onFailure(request, e);
                        L.d("TAG", "获取参会人员信息失败" + e.getMessage());
                    }
                });
    }

}
