/*
 * Joins a video meeting channel and manages who is shown as the main view and who sits in the
 * strip of small views. onCreateView reads the intent extras and builds the views, dialogs and
 * both SDK listeners, then asks the server for the site config. Only when that config checks out
 * does joinMeeting create the signal and live managers on the RTC thread and join with the pull
 * URL. The raise-hand button moves the local user between the audience and interactive roles after
 * the server's speaker count allows it. smallUserMap, mainUserId and mainUserSurfaceView are
 * shared by the callbacks, which are posted to the UI thread. Server-side meeting status is
 * reported with action codes 1 to 4.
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
 * The fields mLiveActivity, mLiveApplication, mWSRTCLiveManager, mWSSurfaceView, mWSStreamConfig
 * and mRemixManager are not declared here, so they come from AdvanceChannelFragment. This class is
 * also the click target for its own buttons and for taps on small views in LiveViewManager2.
 */
public class CopyAdvanceJoinChannelFragment extends AdvanceChannelFragment implements View.OnClickListener ,LiveViewManager2.SmallItemClickListener{

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Wraps the main container and the small strip, with users keyed by their String id.
     */
    public LiveViewManager2<String> mLiveViewManager;
    private ChannelManager mChannelManager;

    private LinearLayout mJoinChannelBtn;
    private LinearLayout function_area;
    private LinearLayout function_btn;
    private LinearLayout operate_btn_group;
    private ImageView jushouImg;

    private WSRTCLiveListener mWSRTCLiveListener = null;
    private WSSignalManager.IWSSignalListener mIWSSignalListener = null;
    private WSSignalManager mWSSignalManager = null;
    private TicketManager mTicketManager;
    /**
     * Changed only by openSpeak and closeSpeak, and on the UI thread before the RTC thread has
     * actually switched roles. The join button, functionBarClickEvent and the
     * WSRTC_AGREE_CONNECTION handler all branch on it.
     */
    private WSRTCLiveRole mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
    TextView joinChannelText;

    public static CopyAdvanceJoinChannelFragment newInstance() {
        return new CopyAdvanceJoinChannelFragment();
    }

    Context context;

    /**
     * Filled by getIntentExtra. Token, ChannelName and SiteId go into every HTTP request below,
     * and ChannelName is also the SDK channel id.
     */
    private String ChannelName;
    private String PullId;
    private String PullUrl;
    private String PushUrl;
    private int Record;
    private int Spokers;
    private int SiteId;
    private String UserId;
    private String Token;
    /**
     * Set to the first remote user whose first frame arrives while smallUserMap is empty.
     * onRoleChanged falls back to it when the main-view user leaves.
     */
    private String roomOwner;

    private SiteConfig siteConfig;

    LinearLayout smallViewContainer;
    HorizontalScrollView smallScrollView;

    //点击显示按钮
    private LinearLayout bottomArea;
    /**
     * Holds every user view that is not in the main view, including the local view once a remote
     * user has been swapped into main. It is read and written only on the UI thread.
     */
    Map<String,View> smallUserMap = new HashMap<>();

    /**
     * mainUserId and mainUserSurfaceView are a pair describing the main view. smallItemClick and
     * closeSpeak always update both together.
     */
    String mainUserId;
    View mainUserSurfaceView;

    /**
     * Time of the last ACTION_DOWN on the small strip, used to tell a tap from a scroll.
     */
    private long mLastTouchDownTime;

    MediaInfo mediaInfo;
    UserInfo userInfo;

    /**
     * The three dialogs are built once in initDialog. Each is shown before an async step and
     * cancelled from a callback when that step ends.
     */
    private Dialog joinDialog;
    private Dialog speakDialog;
    private Dialog exitSpeakDialog;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: getIntentExtra must run first because loadMemberList, userInfo and
        // mediaInfo all read the extras. initDialog must run before any listener can reach
        // joinDialog.
        super.onCreate(savedInstanceState);
        context = getActivity();
        getIntentExtra();
        // The request is async. Its callback calls mLiveViewManager.setUserMap, and
        // mLiveViewManager is only assigned further down this method.
        loadMemberList();
        initDialog();
        mediaInfo = new MediaInfo();
        userInfo = new UserInfo();
        userInfo.channelId = ChannelName;
        userInfo.userId = UserId;
        // This pull URL is what joinMeeting passes to joinChannel. onPullRtmpSuccessed and
        // onPullRtmpFailed report its result.
        mediaInfo.rtmpUrl = PullUrl;//设置媒体拉流
        mJoinChannelBtn = mLiveActivity.findViewById(R.id.btn_jion_channel);
        joinChannelText = mLiveActivity.findViewById(R.id.join_channel_text);
        mJoinChannelBtn.setOnClickListener(this);
        // The button starts with the audience text because mCurrentRole starts as audience.
        // openSpeak switches it to rtc_js_no and closeSpeak switches it back.
        joinChannelText.setText(R.string.rtc_js);
        function_area = mLiveActivity.findViewById(R.id.function_area);
        function_area.setOnClickListener(this);
        function_btn = mLiveActivity.findViewById(R.id.function_btn);
        operate_btn_group = mLiveActivity.findViewById(R.id.operate_btn_group);
        jushouImg = mLiveActivity.findViewById(R.id.jushouImg);
        // 打开用户列表
        mLiveActivity.findViewById(R.id.members_btn).setOnClickListener(this);
        // Kept invisible until the local user is interactive. onRoleChanged and
        // functionBarClickEvent flip it by role.
        function_btn.setVisibility(View.INVISIBLE);

        RelativeLayout mainViewContainer = mLiveActivity.findViewById(R.id.main_video_view_container);
        smallViewContainer = mLiveActivity.findViewById(R.id.small_video_view_container);
        smallScrollView= mLiveActivity.findViewById(R.id.smallScrollView);
        //点击显示按钮
        bottomArea = mLiveActivity.findViewById(R.id.bottomArea);
        // Returns false so the scroll view still scrolls. A press is treated as a tap, and toggles
        // the bottom bar, only when up follows down within 150 ms. For example, down at 1000 ms
        // and up at 1120 ms gives 120, which toggles; up at 1200 ms gives 200, which does nothing.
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

        mLiveViewManager = new LiveViewManager2<String>(mainViewContainer, smallViewContainer,context);
        mLiveViewManager.setSmallItemClickListener(this);

        // mediaInfo was just constructed, so the view type follows MediaInfo's default for
        // enableTextureView.
        if (mediaInfo.enableTextureView) {
            mWSSurfaceView = new WSTextureView(mLiveActivity);
        } else {
            mWSSurfaceView = new WSSurfaceView(mLiveActivity);
        }
        // The local user starts in the main view. This same surface is later handed to joinChannel
        // as the local render target.
        mainUserId= userInfo.userId;
        mainUserSurfaceView=mWSSurfaceView;
        mLiveViewManager.addMainUser(userInfo.userId, mWSSurfaceView);

        // Both must run after userInfo and mediaInfo exist: initAuth reads enableUserAuth, and
        // initStreamConfig copies the mediaInfo fields.
        initAuth();
        initStreamConfig();
        smallUserMap.clear();
        mChannelManager = new ChannelManager(mLiveApplication);
        // SDK callbacks may arrive off the UI thread, so any view work below is posted to the main
        // looper or run with runOnUiThread.
        mWSRTCLiveListener = new WSRTCLiveListener() {
            @Override
            public void onMembersChange(List<WSVChannelUser> users) {
                super.onMembersChange(users);
                if(users!=null) {
                    setSpeakUserNum(users.size());
                }
            }

            @Override
            public void onFirstRemoteVideoFrame(final String userId, int width, int height, final View view) {
                Log.i(TAG, "onFirstRemoteVideoFrame userId:" + userId + ", view:" + view);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // An empty map means no remote user has been recorded yet, so this user
                        // becomes roomOwner. The map is also empty right after closeSpeak clears
                        // it.
                        if (smallUserMap.size() == 0) {
                            roomOwner = userId;
                        }
                        smallUserMap.put(userId,view);
                        // The view is only added to the small strip while the operate group is not
                        // GONE. A user who arrives while the bar is hidden stays in smallUserMap
                        // and appears when the bar is shown again or the strip is rebuilt.
                        if(operate_btn_group.getVisibility()!=View.GONE) {
                            mLiveViewManager.addSmallUser(userId, view);
                        }
                    }
                });
            }


            @Override
            public void onRoleChanged(String channelId, final String userId, final WSRTCLiveRole role) {
                Log.i(TAG, "onRoleChanged channelId:" + channelId + ", userId:" + userId + ", role:" + role);
                if (role == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(userId.equals(userInfo.userId)){//退出重置状态
                                mLiveViewManager.removeAllSmallUser();
                                mLiveActivity.removeHeadLog(null);
                            }else {
                                // If the departing user is the one in the main view, swap
                                // roomOwner (or this user, when roomOwner is the one leaving) back
                                // into the main view first. Otherwise the main container would
                                // keep showing a stream that has stopped.
                                if(userId.equals(mainUserId)){
                                    // Example: main shows B, roomOwner is A, and B leaves.
                                    // smallItemClick(A) puts A in main and B into the map, and the
                                    // next lines then drop B. If B is also roomOwner, the local
                                    // UserId is brought back to main instead.
                                    smallItemClick(userId.equals(roomOwner) ? UserId : roomOwner);
                                }
                                smallUserMap.remove(userId);
                                mLiveViewManager.removeSmallUser(userId);
                                mLiveActivity.removeHeadLog(userId);
                            }
                        }
                    });
                }

                // Changes for other users stop here; only the local user's role controls
                // function_btn.
                if (!userId.equals(userInfo.userId)) {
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
            public void onPullRtmpFailed(String url) {
                Log.i(TAG, "onPullRtmpFailed");
                if (mLiveActivity.isDestroyed() || mLiveActivity.isFinishing()) {
                    return;
                }
                joinDialog.cancel();
                T.showShort(context,"加入视频会议失败");
                mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_pull_unsuccessfully));
                // The failure dialog is shown on the UI thread. Tapping confirm finishes the whole
                // activity.
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(context)
                                .setMessage("加入视频会议失败！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mLiveActivity.finish();
                                    }
                                })
                                .show();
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
                if (Spokers == 1 && spoke == false) {
                    getSpeakUserNum();
                }
                mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_pull_successfully));
            }

            @Override
            public void onStatusInfo(String msg, Bundle bundle) {
                if (bundle != null && !TextUtils.isEmpty(bundle.getString("USER_INFO"))) {
                    String userId = bundle.getString("USER_INFO");
                    mLiveActivity.putHeadLog(userId, msg);
                } else {
                    mLiveActivity.appendContentLog(msg);
                }
            }

            @Override
            public void onError(int errorCode, String errInfo) {
                if (errorCode == WSRTCConstants.WSRTC_ERR_AUTH_DECLINED) {
                    mLiveActivity.showErrorAndExitDialog(mLiveActivity.getString(R.string.auth_fail));
                    onStatusInfo("[Auth]" + errInfo, null);
                } else if (errorCode == WSRTCConstants.WSRTC_ERR_CHANNEL_ERROR) {
                    if ("channel_not_existed".equals(errInfo)) {
                        mLiveActivity.showToast("加入的频道不存在");
                    } else if ("1201".equals(errInfo)) {
                        mLiveActivity.showToast("你已创建其他频道，不可加入当前频道");
                    }
                } else if (errorCode == WSRTCConstants.WSRTC_ERR_DISPATCH_FAILED) {
                    onStatusInfo(mLiveActivity.getString(R.string.dispatch_fail), null);
                }
            }

            @Override
            public WSUserAuthInfo onUserAuthInfo() {
                if (mTicketManager != null) {
                    return mTicketManager.onUserAuthInfo();
                } else {
                    return null;
                }
            }
        };

        mIWSSignalListener = new WSSignalManager.IWSSignalListener() {
            @Override
            public void onMessageReceived(String from, String message) {
                ALog.d(TAG, "onMessageReceived channel:" + from + ", message:" + message);
                String userId = "";
                if (from.startsWith("wssig://")) {
                    String[] strs = from.substring("wssig://".length()).split("/");
                    if (strs.length >= 3) {
                        userId = strs[2];
                    }
                }
                // receiveCommand returns null for messages it does not turn into a command, and
                // those are dropped.
                ChannelManager.ChatMessage msg = mChannelManager.receiveCommand(userId, message, userInfo);
                if (msg == null) {
                    return;
                }
                switch (msg.command) {
                    case "WSRTC_AGREE_CONNECTION":
                        // An agree message only matters once the local user has already switched
                        // to interactive. It raises the ticket permission index to 1, then rejoins
                        // the signal channel and re-issues the role change on the RTC thread.
                        if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                            Log.e(TAG, "onMessageReceived. current role is audience.");
                        } else {
                            if (mTicketManager != null) {
                                mTicketManager.setPermissionIndex(1, userInfo, context);
                            }
                            mLiveApplication.runOnRtcThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWSSignalManager.joinChannel(userInfo.channelId, userInfo.userId);
                                    mWSRTCLiveManager.changeRole(userInfo.channelId, userInfo.userId, WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE);
                                }
                            });
                            mLiveActivity.appendContentLog(mLiveActivity.getString(R.string.join_channel_anchor_agree));
                        }
                        break;
                    case "WSRTC_REFUSE_CONNECTION":
                        break;
                }
            }

            @Override
            public void onError(int code, String info) {
                ALog.e(TAG, "onError code:" + code + ", info:" + info);
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onError(code, info);
                }
                if (mWSRTCLiveListener != null) {
                    mWSRTCLiveListener.onStatusInfo("[Signal] " + info, null);
                }
            }
        };

        // 通过接口拿到站点配置信息
        loadRTCConfig(Token, "" + SiteId);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void smallItemClick(String userId) {
        // Both containers are emptied before re-adding, so a view is never attached twice.
        mLiveViewManager.removeAllSmallUser();
        mLiveViewManager.removeMainUser();
        smallUserMap.put(mainUserId,mainUserSurfaceView);
        mainUserSurfaceView=smallUserMap.get(userId);
        mainUserId = userId;
        smallUserMap.remove(userId);
        for (Map.Entry<String, View> entry : smallUserMap.entrySet()) {
            mLiveViewManager.addSmallUser(entry.getKey(),entry.getValue());
        }

        mLiveViewManager.addMainUser(mainUserId, mainUserSurfaceView);

    }

    /**
     * 加入会议
     */
    private void joinMeeting() {
        if(mLiveActivity.isDestroyed()||mLiveActivity.isFinishing()){
            return;
        }
        joinDialog.show();
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                if (userInfo.enableUserAuth) {
                    mWSSignalManager = WSSignalManager.create(context, siteConfig.getUserAccount(),
                            siteConfig.getLinkDomain(),
                            mIWSSignalListener, WSRTCConstants.ENABLE_MQTT_SIGNAL);
                    mWSRTCLiveManager = WSRTCLiveManager.create(context, siteConfig.getUserAccount(),
                            siteConfig.getLinkDomain(),
                            mWSRTCLiveListener);
                } else {
                    mWSSignalManager = WSSignalManager.create(context, siteConfig.getUserAccount(),
                            siteConfig.getLinkey(), siteConfig.getLinkDomain(), mIWSSignalListener,
                            WSRTCConstants.ENABLE_MQTT_SIGNAL);
                    mWSRTCLiveManager = WSRTCLiveManager.create(context, siteConfig.getUserAccount(), siteConfig.getLinkey(),
                            siteConfig.getLinkDomain(), mWSRTCLiveListener);
                }
                // The audio remix, media player, TCP option and stream config are set before
                // joinChannel so that they apply to the joined session.
                mWSRTCLiveManager.startAudioRemix(mRemixManager);
                L.d(TAG, "appid=" + siteConfig.getUserAccount() + ";host=" + siteConfig.getLinkDomain());
                mWSRTCLiveManager.setMediaPlayer(new PlayManager());
                mWSRTCLiveManager.enforceTCPConnection(mediaInfo.enforceTCPConnection);
                if (mWSStreamConfig != null) {
                    mWSRTCLiveManager.setStreamConfig(mWSStreamConfig);
                }
                // mChannelManager needs the signal manager before any command arrives through
                // onMessageReceived.
                mChannelManager.setWSSignalManager(mWSSignalManager);
                mWSRTCLiveManager.joinChannel(userInfo.channelId, userInfo.userId, mediaInfo.rtmpUrl,mWSSurfaceView);
                // Status 1 is sent from the RTC thread right after the join call, before the pull
                // result is known.
                setUserMeetStatus(1);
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
                // Both managers quit the channel before either is destroyed. The ticket manager is
                // released last.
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
            case R.id.members_btn:
                if(TextUtils.isEmpty(ChannelName)||TextUtils.isEmpty(Token)){
                    T.showShort(mLiveActivity,"频道信息异常");
                }else {
                    Intent intent=new Intent(mLiveActivity, MemberActivity.class);
                    intent.putExtra("recordId",ChannelName+"");
                    intent.putExtra("Token",Token);
                    intent.putExtra("SiteId",SiteId);
                    startActivity(intent);
                }
                break;
            case R.id.btn_jion_channel:
                if (mCurrentRole == WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE) {
                    getSpeakUserNum();
                } else {
                    closeSpeak();
                }
                break;
            case R.id.function_area:
                functionBarClickEvent();
                break;
            default:
                break;
        }
    }

    /**
     * Set to true by openSpeak; nothing here sets it back. The auto-speak in onPullRtmpSuccessed
     * therefore runs at most until the first successful speak.
     */
    boolean spoke = false;

    /**
     * The UI and mCurrentRole are switched right after the RTC work is queued, not when it
     * finishes. Status 2 is sent at the same moment.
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
                // Joining the signal channel comes before the role change, and both happen on the
                // RTC thread, which owns the managers.
                mWSSignalManager.joinChannel(userInfo.channelId, userInfo.userId);
                mWSRTCLiveManager.changeRole(userInfo.channelId, userInfo.userId, WSRTCLiveRole.WSRTC_LIVE_ROLE_INTERACTIVE);
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is cancelled only while the activity is alive.
                        if(mLiveActivity.isDestroyed()||mLiveActivity.isFinishing()){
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
        setUserMeetStatus(2);
        spoke = true;
    }

    /**
     * Reached from the button only while mCurrentRole is interactive, and only openSpeak sets
     * that, after its null check. So mWSRTCLiveManager exists here. If a remote user holds the
     * main view, the local view is swapped back first, so the local surface is in main after
     * leaving.
     */
    private void closeSpeak() {
        if(!mainUserId.equals(UserId)){
            smallItemClick(UserId);
        }
        mainUserId= userInfo.userId;
        mainUserSurfaceView=mWSSurfaceView;
        exitSpeakDialog.show();
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                // Dropping to audience fires onRoleChanged for the local user, which empties the
                // strip and hides function_btn.
                mWSRTCLiveManager.changeRole(userInfo.channelId, userInfo.userId, WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE);
                mLiveActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // smallUserMap is cleared on the UI thread, which also uses it. Remote
                        // views that arrive later are recorded again through
                        // onFirstRemoteVideoFrame.
                        smallUserMap.clear();
                        if(mLiveActivity.isDestroyed()||mLiveActivity.isFinishing()){
                            return;
                        }
                        exitSpeakDialog.cancel();
                    }
                });
            }
        });
        mCurrentRole = WSRTCLiveRole.WSRTC_LIVE_ROLE_AUDIENCE;
        // Permission index -1 matches the value initAuth starts with, undoing the 1 set when a
        // connection is agreed.
        if (mTicketManager != null) {
            mTicketManager.setPermissionIndex(-1, userInfo, context);
        }
        joinChannelText.setText(R.string.rtc_js);
        jushouImg.setSelected(false);
        setUserMeetStatus(3);
    }


    /**
     * showBootom starts true because the bar is shown at start, so the first call hides it. When
     * showing, function_btn follows the role, and views collected while hidden are re-added to the
     * strip. When hiding, the out animation starts, then the bar and operate_btn_group become
     * GONE.
     */
    private void functionBarClickEvent() {
        TranslateAnimation out_animation = (TranslateAnimation) AnimationUtils.loadAnimation(context,
                R.anim.rtc_small_list_out);
        TranslateAnimation in_animation = (TranslateAnimation) AnimationUtils.loadAnimation(context,
                R.anim.rtc_small_list_in);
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
            bottomArea.startAnimation(in_animation);
        } else {
            function_btn.setVisibility(View.INVISIBLE);
            bottomArea.startAnimation(out_animation);
            bottomArea.setVisibility(View.GONE);
            operate_btn_group.setVisibility(View.GONE);
        }
        showBootom = !showBootom;
    }

    /**
     * True while the bottom bar is visible; flipped at the end of each functionBarClickEvent.
     */
    private boolean showBootom = true;

    /**
     * 通过接口拿到站点配置信息
     */
    private void loadRTCConfig(final String accessToken, final String siteId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "Bearer " + accessToken);

        Map<String, String> params = new HashMap<>();
        HttpClient.getJson(UrlConstant.SITE_CONFIG_URL + "?siteId=" + siteId, params, headers, new HttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                L.i(TAG, responseString);
                if (statusCode == 200) {
                    JSONObject obj = JSON.parseObject(responseString);
                    int code = obj.getInteger("StateCode");
                    if (code != 200) {
                        T.showShort(context, "获取站点配置信息异常");
                        return;
                    }
                    siteConfig = JSON.parseObject(obj.getJSONObject("Data").toJSONString(), SiteConfig.class);
                    if (siteConfig == null) {
                        T.showShort(context, "获取站点配置信息异常");
                        return;
                    }
                    if (TextUtils.isEmpty(siteConfig.getUserAccount()) || TextUtils.isEmpty(siteConfig.getLinkey())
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
            public void onFailure(Request request, IOException throwable) {
                super.onFailure(request, throwable);
                L.i("TAG", "获取站点配置信息失败" + throwable.getMessage());
            }
        });
    }

    /**
     * 获取当前发言数
     */
    private void getSpeakUserNum() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "Bearer " + Token);

        Map<String, String> params = new HashMap<>();
        HttpClient.getJson(UrlConstant.GET_MEET_USER_NUM + "?siteId=" + SiteId + "&recordId=" + ChannelName, params, headers, new HttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                L.d(TAG, responseString);
                if (statusCode == 200) {
                    JSONObject obj = JSON.parseObject(responseString);
                    int code = obj.getInteger("StateCode");
                    if (code != 200) {
                        T.showShort(context, "获取参会人员信息失败，请重试");
                        return;
                    }
                    try {
                        int num=obj.getJSONObject("Data").getInteger("LinkUserCount");
                        Log.e(TAG, "获取到当前发言人数为" + num);
                        if(num>=7){
                            new AlertDialog.Builder(context).setTitle("提示")
                                    .setMessage(getResources().getString(R.string.join_speak_out_num)).setPositiveButton("确定", null) .show();
                            return;
                        }
                        openSpeak();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    T.showShort(context, "获取参会人员信息失败，请重试");
                    Log.e(TAG, "获取连麦人员总数失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException throwable) {
                super.onFailure(request, throwable);
                T.showShort(context, "获取参会人员信息失败，请重试");
                L.e("TAG", "获取连麦人员总数失败" + throwable.getMessage());
            }
        });
    }

    /**
     * 设置当前发言数
     */
    private void setSpeakUserNum(final int num) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "Bearer " + Token);

        Map<String, String> params = new HashMap<>();
        HttpClient.getJson(UrlConstant.SET_MEET_USER_NUM + "?siteId=" + SiteId + "&recordId=" + ChannelName + "&linkNum=" + num, params, headers, new HttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                L.d(TAG, responseString);
                if (statusCode == 200) {
                    JSONObject obj = JSON.parseObject(responseString);
                    int code = obj.getInteger("StateCode");
                    if (code != 200) {
                        return;
                    }
                    Log.e(TAG, "设置当前发言人数为" + num);
                } else {
                    Log.e(TAG, "设置连麦人员总数失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException throwable) {
                super.onFailure(request, throwable);
                L.e(TAG, "设置连麦人员总数失败" + throwable.getMessage());
            }
        });
    }


    /**
     * A ticket manager exists only with user auth. Its permission index starts at -1, is raised to
     * 1 on an agree message and set back to -1 by closeSpeak.
     */
    private void initAuth() {
        if (userInfo.enableUserAuth) {
            mTicketManager = new TicketManager();
            mTicketManager.setPermissionIndex(-1, userInfo, context);
        }
    }

    /**
     * Reuses a config that is already present, overwrites it from mediaInfo, and fixes sei at 1.
     * joinMeeting applies it through setStreamConfig before joining.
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
     * Posts RecordId, UserId and the action code. This class sends 1 after joinChannel, 2 from
     * openSpeak, 3 from closeSpeak and 4 from onDestroyView. Failures are only logged and never
     * retried.
     */
    private void setUserMeetStatus(int action) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "Bearer " + Token);

        Map<String, String> params = new HashMap<>();
        params.put("RecordId", ChannelName);
        params.put("UserId", UserId);
        params.put("Action", action + "");
        HttpClient.postJson(UrlConstant.SET_MEET_STATUS + "?siteId=" + SiteId, params, headers, new HttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                L.d(TAG, responseString);
                if (statusCode == 200) {
                    JSONObject obj = JSON.parseObject(responseString);
                    int code = obj.getInteger("StateCode");
                    if (code != 200) {
                        L.d("TAG", "设置用户会议状态信息失败");
                        return;
                    }
                } else {
                    L.d(TAG, "设置用户会议状态信息失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException throwable) {
                super.onFailure(request, throwable);
                L.d("TAG", "设置用户会议状态信息失败" + throwable.getMessage());
            }
        });
    }

    /**
     * Maps user id to user name, filled from the member list and handed to mLiveViewManager.
     */
    private Map<String, String> userMap = new HashMap<String, String>();

    /**
     * 加载用户列表数据
     */
    private void loadMemberList() {
        userMap.clear();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Authorization", "Bearer " + Token);

        Map<String, String> params = new HashMap<>();
        HttpClient.getJson(UrlConstant.GET_MEET_USER_LIST + "?siteId=" + SiteId + "&recordId=" + ChannelName, params, headers, new HttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Headers headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                L.d(TAG, responseString);
                if (statusCode == 200) {
                    JSONObject obj = JSON.parseObject(responseString);
                    int code = obj.getInteger("StateCode");
                    if (code != 200) {
                        return;
                    }
                    try {
                        List<MemberInfo> memberInfo = JSON.parseArray(obj.getJSONArray("Data").toJSONString(), MemberInfo.class);
                        for (MemberInfo item : memberInfo) {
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
            public void onFailure(Request request, IOException throwable) {
                super.onFailure(request, throwable);
                L.d("TAG", "获取参会人员信息失败" + throwable.getMessage());
            }
        });
    }

    /**
     * Reads the extras from the host activity's intent. Missing strings stay null, Record and
     * Spokers default to 0, and SiteId defaults to 2. Spokers equal to 1 enables the automatic
     * speak request after a successful pull.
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
     * Builds three progress dialogs from the same layout that differ only in their text. Touches
     * outside do not close them, so each stays until its async step cancels it.
     */
    private void initDialog() {
        joinDialog = new Dialog(context, R.style.my_dailog);
        joinDialog.setCanceledOnTouchOutside(false);
        View joinDialogView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        TextView joinDialogText = joinDialogView.findViewById(R.id.dialogText);
        joinDialogText.setText("正在加入会议...");
        joinDialog.setContentView(joinDialogView);

        speakDialog = new Dialog(context, R.style.my_dailog);
        View speakDialogView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        speakDialog.setCanceledOnTouchOutside(false);
        TextView speakDialogText = speakDialogView.findViewById(R.id.dialogText);
        speakDialogText.setText("正在连麦...");
        speakDialog.setContentView(speakDialogView);

        exitSpeakDialog = new Dialog(context, R.style.my_dailog);
        View exitSpeakDialogView = LayoutInflater.from(context).inflate(R.layout.simple_progress_dialog, null, false);
        exitSpeakDialog.setCanceledOnTouchOutside(false);
        TextView exitSpeakDialogText = exitSpeakDialogView.findViewById(R.id.dialogText);
        exitSpeakDialogText.setText("正在断开连麦...");
        exitSpeakDialog.setContentView(exitSpeakDialogView);
    }
}
