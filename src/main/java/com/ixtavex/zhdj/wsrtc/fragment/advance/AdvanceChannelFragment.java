/*
 * Base fragment for an advanced live-channel screen that forwards camera, audio, video, beauty,
 * filter, sticker and mirror controls to a live manager and shows the results in the host
 * activity. Each control is posted to the application's RTC thread and skips the manager call
 * while the manager is null. A filter panel sends its choices back through one callback into these
 * same setters, while two arrays hold the sticker slots and mirror flags. showAssistPanel and
 * setMirror read mWSStreamConfig and the preview view, so both must be set before either is
 * called. A separate method posts the user's meeting status to an HTTP endpoint.
 */
package com.ixtavex.zhdj.wsrtc.fragment.advance;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixtavex.zhdj.MyApplication;
import com.ixtavex.zhdj.wsrtc.UrlConstant;
import com.ixtavex.zhdj.wsrtc.activity.advance.AdvanceLiveActivity;
import com.ixtavex.zhdj.wsrtc.fragment.FilterPanelFragment;
import com.ixtavex.zhdj.wsrtc.manager.PushManager;
import com.ixtavex.zhdj.wsrtc.utils.PanelUtils;
import com.tencent.qcloud.uikit.L;
import com.tencent.qcloud.uikit.http.HttpClient;
import com.tencent.qcloud.uikit.http.HttpResponseHandler;
import com.alberio.wsrtcsdk.sdk.common.WSCameraCapture;
import com.alberio.wsrtcsdk.sdk.common.WSRTCConstants;
import com.alberio.wsrtcsdk.sdk.common.WSRTCRemixManager;
import com.alberio.wsrtcsdk.sdk.common.WSRtmpPusher;
import com.alberio.wsrtcsdk.sdk.common.WSStreamConfig;
import com.alberio.wsrtcsdk.sdk.common.WSSurfaceView;
import com.alberio.wsrtcsdk.sdk.common.WSTextureView;
import com.alberio.wsrtcsdk.sdk.common.WSVideoProcess;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

public class AdvanceChannelFragment extends Fragment {
    public static final String TAG = AdvanceChannelFragment.class.getSimpleName();

    /**
     * Set in onCreate by casting getActivity(), so the fragment only works when hosted by
     * AdvanceLiveActivity; any other host throws ClassCastException.
     */
    protected AdvanceLiveActivity mLiveActivity;
    protected MyApplication mLiveApplication;

    /**
     * Starts as null; every RTC-thread action checks it, and onResume treats null as audio and
     * video on with speaker output.
     */
    protected WSRTCLiveManager mWSRTCLiveManager = null;

    protected WSCameraCapture mCustomCapture;
    protected WSRtmpPusher mWSRtmpPusher = new PushManager();
    /**
     * One shared processing config: each beauty, filter or sticker change edits this object and
     * then passes the whole object to startVideoProcess again, so earlier choices carry over into
     * later calls.
     */
    protected WSVideoProcess mVideoProcess = new WSVideoProcess();
    protected WSRTCRemixManager mRemixManager = new WSRTCRemixManager();
    protected WSStreamConfig mWSStreamConfig = null;

    protected View mWSSurfaceView;

    private FilterPanelFragment mFilterPanelFragment;
    /**
     * Sticker slots last reported by the filter panel; the panel callback compares new slots
     * against these to decide whether to add or remove a sticker.
     */
    private WSVideoProcess.StickerController mStickerController[] = new WSVideoProcess.StickerController[4];
    // Mirror flags: [preview, source] for camera 0, then [preview, source] for camera 1
    private boolean mVideoMirrorParams[] = new boolean[] { false, false, true, false };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity and application are cached here because every control method later needs the
        // application's RTC thread and the activity's view updaters.
        mLiveActivity = (AdvanceLiveActivity) getActivity();
        mLiveApplication = (MyApplication) mLiveActivity.getApplication();
        // Default beauty effect; showAssistPanel seeds the panel with the same effect so the panel
        // and the processor agree at start.
        mVideoProcess.setBeautyType(WSVideoProcess.BeautyType.WSRTC_BEAUTY_Effect_1);
    }

    @Override
    public void onResume() {
        // Reads manager state on the RTC thread and pushes it to the activity views, so toggles
        // are refreshed each time the fragment resumes.
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mLiveActivity.updateAudioEnableView(mWSRTCLiveManager == null || mWSRTCLiveManager.getAudioEnable());
                mLiveActivity.updateVideoEnableView(mWSRTCLiveManager == null || mWSRTCLiveManager.getVideoEnable());
                mLiveActivity.updateAudioPlayDevice(mWSRTCLiveManager != null ? mWSRTCLiveManager.getAudioPlayDevice() : WSRTCConstants.AUDIO_MODE_SPEAKER);
            }
        });
        super.onResume();
    }

    public void switchCamera() {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                if (mWSRTCLiveManager != null) {
                    mWSRTCLiveManager.switchCamera();
                }
            }
        });
    }

    public void setAudioEnable(final boolean enable) {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                if (mWSRTCLiveManager != null) {
                    mWSRTCLiveManager.setAudioEnable(enable);
                    // The view changes only when a manager exists, so with no manager the toggle
                    // neither applies nor changes the UI.
                    mLiveActivity.updateAudioEnableView(enable);
                }
            }
        });
    }

    public void setVideoEnable(final boolean enable) {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                if (mWSRTCLiveManager != null) {
                    mWSRTCLiveManager.setVideoEnable(enable);
                    mLiveActivity.updateVideoEnableView(enable);
                }
            }
        });
    }

    public void setAudioPlayDevice(final int device) {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                if (mWSRTCLiveManager != null) {
                    mWSRTCLiveManager.setAudioPlayDevice(device);
                    mLiveActivity.updateAudioPlayDevice(device);
                }
            }
        });
    }

    public void flashCamera() {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                if (mWSRTCLiveManager != null) {
                    mWSRTCLiveManager.switchCameraFlashMode();
                }
            }
        });
    }

    public void setBeautyType(final WSVideoProcess.BeautyType beautyType) {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                // The choice is stored in mVideoProcess even with no manager, but it is sent to
                // startVideoProcess only when a manager exists.
                mVideoProcess.setBeautyType(beautyType);
                if (mWSRTCLiveManager != null) {
                    mWSRTCLiveManager.startVideoProcess(mVideoProcess);
                }
            }
        });
    }

    public void setFilterType(final WSVideoProcess.FilterType filterType) {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mVideoProcess.setFilterType(filterType);
                if (mWSRTCLiveManager != null) {
                    mWSRTCLiveManager.startVideoProcess(mVideoProcess);
                }
            }
        });
    }

    public void addSticker(final WSVideoProcess.StickerController stickerController) {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mVideoProcess.addSticker(stickerController);
                if (mWSRTCLiveManager != null) {
                    mWSRTCLiveManager.startVideoProcess(mVideoProcess);
                }
            }
        });
    }

    public void removeSticker(final WSVideoProcess.StickerController stickerController) {
        mLiveApplication.runOnRtcThread(new Runnable() {
            @Override
            public void run() {
                mVideoProcess.removeSticker(stickerController);
                if (mWSRTCLiveManager != null) {
                    mWSRTCLiveManager.startVideoProcess(mVideoProcess);
                }
            }
        });
    }
    /**
     * Creates the panel once, seeds its initial state, then on each call shows it if hidden or
     * dismisses it if visible.
     */
    public void showAssistPanel() {
        if (mFilterPanelFragment == null) {
            mFilterPanelFragment = FilterPanelFragment.newInstance(new FilterPanelFragment.FilterChangeListener() {
                @Override
                public void onFilterChange(int type, Object param) {
                    // Panel type codes: 0 carries a BeautyType, 1 a FilterType, 2 an array of
                    // sticker controllers by slot, 3 a pair of mirror flags [preview, source].
                    switch (type) {
                        case 0:
                            setBeautyType((WSVideoProcess.BeautyType) param);
                            break;
                        case 1:
                            setFilterType((WSVideoProcess.FilterType) param);
                            break;
                        case 2:
                            WSVideoProcess.StickerController[] stickerControllers = (WSVideoProcess.StickerController[]) param;
                            for (int i = 0; i < stickerControllers.length; i++) {
                                // A slot that goes from empty to set adds the new sticker; one
                                // that goes from set to empty removes the previously recorded
                                // sticker.
                                if (mStickerController[i] == null && stickerControllers[i] != null) {
                                    addSticker(stickerControllers[i]);
                                } else if (mStickerController[i] != null && stickerControllers[i] == null) {
                                    removeSticker(mStickerController[i]);
                                }
                                // The record is updated for every slot so the next callback
                                // compares against this state.
                                mStickerController[i] = stickerControllers[i];
                            }
                            break;
                        case 3:
                            boolean mirror[] = (boolean[]) param;
                            // cameraId 1 selects the second pair of flags; for example, mirror
                            // {true, false} on camera 1 sets index 2 to true and index 3 to false.
                            boolean frontCamera = mWSStreamConfig.cameraId == 1;
                            int offset = frontCamera ? 2 : 0;
                            mVideoMirrorParams[offset] = mirror[0];
                            mVideoMirrorParams[offset+1] = mirror[1];
                            setMirror(frontCamera);
                            break;
                    }
                }
            }, mRemixManager, this instanceof AdvanceCreateChannelFragment);

            mFilterPanelFragment.setInitialFilter(0,
                    WSVideoProcess.BeautyType.WSRTC_BEAUTY_Effect_1);
            // Passes the live sticker array so the panel starts from the slots this fragment
            // already holds.
            mFilterPanelFragment.setInitialFilter(2, mStickerController);
            mFilterPanelFragment.setWSCameraCapture(mCustomCapture);
            boolean mirror[] = new boolean[2];
            // Copies the pair for the current camera; with the defaults, camera 0 gives {false,
            // false} and camera 1 gives {true, false}.
            int offset = mWSStreamConfig.cameraId == 1 ? 2 : 0;
            System.arraycopy(mVideoMirrorParams, offset, mirror, 0, 2);
            if(mFilterPanelFragment!=null){
                mFilterPanelFragment.setInitialFilter(3, mirror);
            }
        }
        if (mFilterPanelFragment.isVisible()) {
            PanelUtils.dismissFragmentPanel(getFragmentManager(), mFilterPanelFragment);
        } else {
            PanelUtils.showFragmentPanel(getFragmentManager(), mFilterPanelFragment);
        }
    }

    boolean enableTextureView = false;

    /**
     * Also writes cameraId from the flag, so later panel callbacks pick the pair for this camera.
     */
    public void setMirror(boolean frontCamera) {
        int offset = frontCamera ? 2 : 0;
        mWSStreamConfig.cameraId = frontCamera ? 1 : 0;
        // The second flag of the pair (source) goes to the manager, and the first (preview) goes
        // to the local view below.
        mWSRTCLiveManager.enableVideoSourceMirror(mVideoMirrorParams[offset + 1]);
        // The preview view is either a WSTextureView or, in any other case, cast to WSSurfaceView.
        if (mWSSurfaceView instanceof WSTextureView) {
            ((WSTextureView) mWSSurfaceView).setMirror(mVideoMirrorParams[offset]);
        } else {
            ((WSSurfaceView) mWSSurfaceView).setMirror(mVideoMirrorParams[offset]);
        }
        boolean mirror[] = new boolean[2];
        System.arraycopy(mVideoMirrorParams, offset, mirror, 0, 2);
        // The panel exists only after showAssistPanel has run once; when it exists, its mirror
        // controls are resynced to the applied pair.
        if(mFilterPanelFragment!=null){
            mFilterPanelFragment.setInitialFilter(3, mirror);
        }
    }

    //设置用户会议状态
    public void setUserMeetingStatus(String user_token,String userId,String meetId,int status){
        String urlStr = UrlConstant.SET_USER_MEETING_STATUS;
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        // The caller's token is sent as a Bearer authorization header.
        headers.put("Authorization", "Bearer " + user_token);
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("recordId",meetId);
        // The status integer is sent as a string, for example 2 becomes "2".
        map.put("action","" + status);
        // The request runs asynchronously, and the caller gets no result; outcomes appear only in
        // the handler below.
        HttpClient.postJson(urlStr, map, headers, new HttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Headers headers, String body) {
                super.onSuccess(statusCode, headers, body);
                // On HTTP 200 the JSON body is parsed and its StateCode field is compared with 200
                // as well.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    JSONObject jsonObject= JSON.parseObject(body);
                    Integer stateCode=jsonObject.getInteger("StateCode");
                    if (stateCode != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                } else {
                    // Any HTTP status other than 200 is only logged.
                    L.d(TAG,"设置会议状态失败");
                }
            }

            @Override
            public void onFailure(Request request, IOException ioe) {
                super.onFailure(request, ioe);
                // A network-level failure logs the exception message and nothing else changes.
                L.d("TAG","设置会议状态失败"+ioe.getMessage());
            }
        });
    }

}
