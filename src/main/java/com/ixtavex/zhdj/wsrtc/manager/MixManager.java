/*
 * Maintains the stream-mixing configuration given to WSRTCLiveManager for a live session in which
 * several anchors share one mixed picture. The constructor prepares an original config, adjusted
 * for display rotation, and a working clone of it. onVChannelUpdate rebuilds the working peer list
 * from the current channel users and, when more than one anchor is mixed, picks one of three fixed
 * layouts by anchor count; onFirstRemoteVideoFrame refines one anchor's crop and caches it for
 * later rebuilds; onVChannelQuit and a drop back to one anchor restore the original. Each change
 * is pushed with setMixConfig only once setLiveManager has supplied a manager.
 */
package com.ixtavex.zhdj.wsrtc.manager;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.alberio.wsrtcsdk.sdk.common.WSMixConfig;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveManager;
import com.alberio.wsrtcsdk.sdk.scene.live.WSRTCLiveRole;
import com.alberio.wsrtcsdk.sdk.scene.live.WSVChannelUser;
import com.alberio.wsrtcsdk.utils.ALog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 画面合屏管理.
 */

public class MixManager {
    private static final String TAG = "MixManager";

    /**
     * Null until setLiveManager; every setMixConfig call is skipped while it is null.
     */
    private WSRTCLiveManager mWSRTCLiveManager;
    /**
     * Working config; replaced by a fresh clone of mOriginMixConfig whenever the multi-anchor
     * layout is left.
     */
    private WSMixConfig mMixConfig;
    /**
     * The caller's config object itself, changed in the constructor: its peer and layout lists are
     * replaced by empty ones and its width and height may be swapped.
     */
    private WSMixConfig mOriginMixConfig;
    /**
     * User ids of the mixed anchors in the same order as the first entries of mMixConfig.peerList,
     * so an index here is also a peer index.
     */
    private List<String> mAnchorList;
    /**
     * True while a multi-anchor layout has been applied; tells a later single-anchor update to
     * restore the original config.
     */
    private boolean mNeedUpdate;
    private int mCameraId;
    /**
     * Crop values per anchor userId from onFirstRemoteVideoFrame, copied into newly built peers on
     * every rebuild so a crop survives layout changes.
     */
    private Map<String, WSMixConfig.MixPeer> mCropMixPeer;

    public MixManager(WSMixConfig mixConfig, int cameraId, Context context) {
        mOriginMixConfig = mixConfig;
        mCameraId = cameraId;

        mOriginMixConfig.peerList = new LinkedList<>();
        mOriginMixConfig.layoutList = new LinkedList<>();
        //根据手机方向旋转scale
        int rotateDegree = getRotation(context, mCameraId);
        ALog.i(TAG, "CameraUtils getRotation " + rotateDegree);
        // Example: a back camera with sensor orientation 90 on an unrotated display gives 90, so a
        // 640x480 config becomes 480x640.
        if (90 == rotateDegree || 270 == rotateDegree) {
            final int resolutionWidth = mOriginMixConfig.resolutionWidth;
            mOriginMixConfig.resolutionWidth = mOriginMixConfig.resolutionHeight;
            mOriginMixConfig.resolutionHeight = resolutionWidth;
        }

        // The working copy starts equal to the adjusted original; exitMulMixLayout clones from
        // this same original again.
        mMixConfig = mOriginMixConfig.clone();
        mAnchorList = new LinkedList<>();
        mCropMixPeer = new HashMap<>();
    }

    public void onVChannelUpdate(List<WSVChannelUser> vChannelUsers) {
        Log.i(TAG, "onVChannelUpdate vChannelUsers:"+vChannelUsers.toString());

        // The first element of vChannelUsers is taken as the main anchor and removed from the
        // caller's list, so the list must not be empty and the caller sees it one element shorter
        // afterwards.
        mMixConfig.peerList.clear();

        // Channel of each mixed anchor, main anchor first; its size is the anchor count that the
        // switch below uses.
        List<String> channelIds = new LinkedList<>();

        mAnchorList.clear();

        //主播(主播必须放在层数的最底部的画面)
        WSVChannelUser anchorUser = vChannelUsers.remove(0);
        channelIds.add(anchorUser.channelId);
        mAnchorList.add(anchorUser.userId);
        // The main anchor always gets slot 0, and its crop comes from the original output
        // resolution rather than from the crop cache.
        WSMixConfig.MixPeer mixPeer = new WSMixConfig.MixPeer(anchorUser.streamUri, 0);
        mixPeer = parseMixPeerByResolution(mixPeer,
                mOriginMixConfig.resolutionWidth, mOriginMixConfig.resolutionHeight);
        mMixConfig.peerList.add(mixPeer);

        List<WSVChannelUser> audienceUsers = new LinkedList<>();
        for (int i = 0; i < vChannelUsers.size(); i++) {
            WSVChannelUser user = vChannelUsers.get(i);
            // Users with the anchor role join the mix in list order until MAX_SIZE (4) anchors,
            // main anchor included, are mixed; later anchors are skipped, and so is their audience
            // below because their channel never enters channelIds.
            if ((user.role == WSRTCLiveRole.WSRTC_LIVE_ROLE_ANCHOR)) {
                //连麦的主播
                if (channelIds.size() < MAX_SIZE) {
                    // The slot equals this anchor's position in channelIds, so co-anchors get 1, 2
                    // and 3 in turn.
                    mixPeer = new WSMixConfig.MixPeer(user.streamUri, channelIds.size());
                    WSMixConfig.MixPeer cropMixPeer = mCropMixPeer.get(user.userId);
                    // Without a cached crop, the peer keeps the MixPeer defaults until that
                    // anchor's first frame arrives.
                    if (null != cropMixPeer) {
                        mixPeer.cropX = cropMixPeer.cropX;
                        mixPeer.cropY = cropMixPeer.cropY;
                        mixPeer.cropWidth = cropMixPeer.cropWidth;
                        mixPeer.cropHeight = cropMixPeer.cropHeight;
                    }
                    mMixConfig.peerList.add(mixPeer);
                    channelIds.add(user.channelId);
                    mAnchorList.add(user.userId);
                }
            } else {
                //一般观众
                audienceUsers.add(user);
            }
        }

        //一般观众(不在连麦主播里的)
        for (int i = 0; i < audienceUsers.size(); i++) {
            WSVChannelUser user = audienceUsers.get(i);
            // Only a non-anchor whose channelId matches a mixed anchor's channel is mixed.
            int index = channelIds.indexOf(user.channelId);
            if (-1 < index) {
                // The slot is the anchor count plus that anchor's position; with two anchors, an
                // audience user from the main anchor's channel gets 2 and one from the co-anchor's
                // channel gets 3, lining up with the four layout entries of that case.
                mixPeer = new WSMixConfig.MixPeer(user.streamUri, channelIds.size() + index);
                mMixConfig.peerList.add(mixPeer);
                // Blanking the entry keeps the list size, so the anchor count is unchanged, and a
                // later audience user of the same channel no longer matches, leaving only the
                // first one per channel in the mix.
                channelIds.set(index, "");
            }
        }

        switch (channelIds.size()) {
            case 1:
                //无连麦业务
                if (mNeedUpdate) {
                    // Either way the peers built above are not sent: a previous multi-anchor
                    // layout is replaced by the original config, and otherwise nothing is pushed
                    // at all.
                    exitMulMixLayout();
                }
                return;
            case 2:
                //一连麦业务
                mNeedUpdate = true;
                mMixConfig.layout = 0;
                // Two anchors: a 1440x960 output with four layout entries, slots 0 and 1 for the
                // anchors and 2 and 3 for their audience users.
                mMixConfig.resolutionWidth = 1440;
                mMixConfig.resolutionHeight = 960;
                mMixConfig.layoutList.clear();
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.0f, 0.0f, 0.5f, 1.0f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.5f, 0.0f, 0.5f, 1.0f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.0f, 0.6f, 0.2f, 0.4f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.8f, 0.6f, 0.2f, 0.4f));
                break;
            case 3:
                //二连麦业务
                mNeedUpdate = true;
                mMixConfig.layout = 0;
                // Three anchors: a 1440x1920 output with three anchor entries followed by three
                // audience entries, slots 3 to 5.
                mMixConfig.resolutionWidth = 1440;
                mMixConfig.resolutionHeight = 1920;
                mMixConfig.layoutList.clear();
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.0f, 0.0f, 0.5f, 0.5f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.5f, 0.0f, 0.5f, 0.5f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.25f, 0.5f, 0.5f, 0.5f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.0f, 0.3f, 0.2f, 0.2f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.8f, 0.3f, 0.2f, 0.2f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.25f, 0.8f, 0.2f, 0.2f));
                break;
            case MAX_SIZE:
                //三连麦业务
                mNeedUpdate = true;
                mMixConfig.layout = 0;
                // Four anchors: a 1440x1920 output with four anchor entries followed by four
                // audience entries, slots 4 to 7.
                mMixConfig.resolutionWidth = 1440;
                mMixConfig.resolutionHeight = 1920;
                mMixConfig.layoutList.clear();
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.0f, 0.0f, 0.5f, 0.5f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.5f, 0.0f, 0.5f, 0.5f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.0f, 0.5f, 0.5f, 0.5f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.5f, 0.5f, 0.5f, 0.5f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.0f, 0.3f, 0.2f, 0.2f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.8f, 0.3f, 0.2f, 0.2f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.0f, 0.8f, 0.2f, 0.2f));
                mMixConfig.layoutList.add(new WSMixConfig.MixLayout(0.8f, 0.8f, 0.2f, 0.2f));
                break;
            default:
                break;
        }

        if (null != mWSRTCLiveManager) {
            // While no live manager is set, the computed config is only kept; setLiveManager does
            // not push it, so it takes effect on the next change.
            mWSRTCLiveManager.setMixConfig(mMixConfig);
        }
    }

    /**
     * Crops the frame to a centred region with a 3:4 width-to-height ratio, changing the given
     * peer in place and returning that same instance.
     */
    private WSMixConfig.MixPeer parseMixPeerByResolution(WSMixConfig.MixPeer mixPeer,
                                                       float width, float height) {
        ALog.i(TAG, "parseMixPeerByResolution:"+width+"*"+height);
        // ratio is the height that a 3:4 frame of this width would have; for example, 720x1280
        // gives 960 < 1280, so cropHeight is 0.75 and cropY is 0.125.
        float ratio = 1.0f*width*4/3;
        if (ratio < height) {
            mixPeer.cropWidth = 1.0f;
            mixPeer.cropHeight = ratio / height;
            mixPeer.cropX = 0.0f;
            mixPeer.cropY = (1 - mixPeer.cropHeight)/2;
        } else if (ratio > height) {
            mixPeer.cropHeight = 1.0f;
            // Example: 1280x720 gives a ratio of about 1706.7 > 720, so cropWidth = 540/1280 =
            // 0.421875 and cropX is about 0.289.
            mixPeer.cropWidth = (height*3)/4/width;
            mixPeer.cropY = 0.0f;
            mixPeer.cropX = (1 - mixPeer.cropWidth)/2;
        } else {
            // A frame that is exactly 3:4 gets all four crop fields set to 0.
            mixPeer.cropHeight = 0.0f;
            mixPeer.cropWidth = 0.0f;
            mixPeer.cropY = 0.0f;
            mixPeer.cropX = 0.0f;
        }
        return mixPeer;
    }

    public void onFirstRemoteVideoFrame(String userId, int width, int height) {
        ALog.e(TAG, "onFirstRemoteVideoFrame, userId: " + userId
                + ", width: " + width + ", height: " + height);
        // The index is valid for peerList because both lists share their order; it is -1 for
        // non-anchors and after exitMulMixLayout has cleared the list.
        int index = mAnchorList.indexOf(userId);

        if (index == -1) {
            ALog.e(TAG, "onFirstRemoteVideoFrame, userId: " + userId
                    + " not found.");
            return;
        }
        WSMixConfig.MixPeer peer = mMixConfig.peerList.get(index);
        // The cached object is the same instance that stays in peerList, so later edits to that
        // peer are visible in the cache too.
        peer = parseMixPeerByResolution(peer, width, height);
        // 缓存裁剪信息
        mCropMixPeer.put(userId, peer);
        mMixConfig.peerList.set(index, peer);
        // 应用裁剪信息
        if (null != mWSRTCLiveManager) {
            mWSRTCLiveManager.setMixConfig(mMixConfig);
        }
    }

    public void onVChannelQuit(String vChannelId, String channelId) {
        Log.i(TAG, "onVChannelQuit vChannelId:" + vChannelId + ", channelId:" + channelId);
        // Both ids are only logged; any quit restores the original config.
        exitMulMixLayout();
    }

    private void exitMulMixLayout() {
        Log.i(TAG, "mOriginMixConfig:" + mOriginMixConfig.toString() + ",\n mMixConfig:" + mMixConfig.toString());
        mNeedUpdate = false;
        // Cloning the original drops every peer and layout built so far.
        mMixConfig = mOriginMixConfig.clone();
        // The restored config has no peers, so no anchor index points into it any more.
        mAnchorList.clear();
        if (null != mWSRTCLiveManager) {
            mWSRTCLiveManager.setMixConfig(mMixConfig);
        }
    }

    public void setLiveManager(WSRTCLiveManager wsrtcLiveManager) {
        mWSRTCLiveManager = wsrtcLiveManager;
    }

    /**
     * description: 获取手机图像旋转角度
     */
    public static int getRotation(Context context, int encodeCameraId) {
        android.hardware.Camera.CameraInfo info
                = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(encodeCameraId, info);
        // Display rotation mapped to degrees; a rotation value not listed below leaves 0.
        int degree = 0;
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rot = windowManager.getDefaultDisplay().getRotation();
        switch (rot) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        // compensate the mirror
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera with orientation 270 on a display rotated 90 gives (270 +
            // 90) % 360 = 0.
            degree = (info.orientation + degree) % 360;
        } else { // back-facing
            // Example: a back camera with orientation 90 on a display rotated 90 gives (90 - 90 +
            // 360) % 360 = 0; adding 360 keeps the result non-negative.
            degree = (info.orientation - degree + 360) % 360;
        }

        return degree;
    }

    /*连麦业务主播个数*/
    private static final int MAX_SIZE = 4;
}
