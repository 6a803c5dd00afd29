package com.alberio.wsrtcsdk.mix;

import android.net.Uri;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.config.SdkConfig;
import com.alberio.wsrtcsdk.dispatch.DispatchManager;
import com.alberio.wsrtcsdk.sdk.common.WSMixConfig;
import com.alberio.wsrtcsdk.sdk.common.WSRTCConstants;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.CameraHelper;
import com.alberio.wsrtcsdk.utils.report.ClientRegistry;
import com.alberio.wsrtcsdk.utils.report.EventReporter;
import com.alberio.wsrtcsdk.utils.eventlog.EventLogWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixPeers {
    private WSMixConfig mixConfig;
    private String peerName;
    /**
     * Remote peers keyed by a caller-chosen key; only each value's name, layout index and area are
     * sent to the server.
     */
    private Map<String, PeerInfo> peerNames;
    /**
     * Uses the same host/appId_userId/streamName form that parsePeerUrl produces, so local and
     * URL-derived peers name streams alike.
     */
    private String localPeerName;
    private int cameraId;
    private WSRTCConstants.VideoResolution videoResolution;
    private String rtmpUrl;
    /**
     * Only the first entry is used, as the key for the area lookup.
     */
    private String[] hosts;

    /**
     * Replaced with a new record on each saveMixInfo call.
     */
    private EventLogWrapper mixInfoStore;


    public static class PeerInfo {
        public String name;
        public String area;
        /**
         * -1 is the default layout slot for peers that were not given one.
         */
        public int layoutIndex = -1;
    }

    /**
     * Throws on an empty rtmpUrl. mixConfig must be non-null, since its toString is called in the
     * log line below.
     */
    public MixPeers(WSMixConfig mixConfig, String userId, String streamName, int cameraId, WSRTCConstants.VideoResolution videoResolution, String rtmpUrl) {

        if (TextUtils.isEmpty(rtmpUrl)) {
            throw new IllegalArgumentException("rtmpUrl is empty");
        }

        this.mixConfig = mixConfig;
        this.peerName = userId + "_" + streamName;
        this.localPeerName = SdkConfig.host + "/" + SdkConfig.appId + "_" + userId + "/" + streamName;
        this.cameraId = cameraId;
        this.videoResolution = videoResolution;
        this.rtmpUrl = rtmpUrl;
        this.peerNames = new HashMap<String, PeerInfo>();

        ALog.i("MixPeers", "MixPeers constructor : " + "mMixConfig :" + this.mixConfig.toString() + " , mCurrentPeerName : "
                + localPeerName + " , mVideoResolution : " + this.videoResolution + " , mRtmpUrl : " + this.rtmpUrl);
        ClientRegistry.register(mixConfig);
    }

    /*
    *
    * 根据url生成peer
    * */

    public static JSONArray peersFromUrl(String url) {

        // Empty or non-wsrtc URLs throw from parsePeerUrl, while URLs missing a host or path
        // segments give null here. A valid URL yields an array holding one peer object.
        PeerInfo peerInfo = parsePeerUrl(url);

        if (peerInfo == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", peerInfo.name);//peer的名称也是peerInfo里面查到的
            jsonObject.put("layout_index", peerInfo.layoutIndex);
            if (peerInfo.area != null) {
                jsonObject.put("area", peerInfo.area);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /*
    *
    * 构建单个peer
    * */

    public static JSONArray buildSinglePeer(String userId, String streamName, String area) {

        // Builds the same name form as localPeerName and uses layout index -1; an area is included
        // only when one is given.
        String peerName = SdkConfig.host + "/" + SdkConfig.appId + "_" + userId + "/" + streamName;
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", peerName);
            jsonObject.put("layout_index", -1);
            if (area != null) {
                jsonObject.put("area", area);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /*
    *
    * 拼接裁剪信息
    * */

    private void putCropInfo(JSONObject peerObj, WSMixConfig.MixPeer mixPeer) throws JSONException {
        // Crop fields go out only when width and height are both nonzero; crop_x and crop_y of 0
        // are still sent in that case.
        if (mixPeer.cropWidth != 0 && mixPeer.cropHeight != 0) {
            peerObj.put("crop_x", mixPeer.cropX);
            peerObj.put("crop_y", mixPeer.cropY);
            peerObj.put("crop_width", mixPeer.cropWidth);
            peerObj.put("crop_height", mixPeer.cropHeight);
        }
    }

    public static PeerInfo parsePeerUrl(String sUrl) {

        if (TextUtils.isEmpty(sUrl)) {
            throw new IllegalArgumentException("url is empty");
        }
        //URL的合法性检查，如果不是wsrtc://开头那么非法
        if (!sUrl.startsWith("wsrtc://")) {
            throw new IllegalArgumentException("url should start with wsrtc://");
        }


        Uri uri = Uri.parse(sUrl);
        List<String> pathSegments = uri.getPathSegments();
        String host = uri.getHost();

        if (host == null || pathSegments == null || pathSegments.size() < 3) {
            ALog.e("MixPeers", "getPeerFromUrl error : url invalid");
            return null;
        }

        // 合法URL格式 : wsrtc://host/appId_userId/streamName
        PeerInfo info = new PeerInfo();
        info.name = host + "/" + pathSegments.get(0) + "_" + pathSegments.get(1) + "/" + pathSegments.get(2);
        info.area = uri.getQueryParameter("area");
        info.layoutIndex = -1;
        return info;
    }

    /*
    *
    * 构造布局
    * */

    private JSONArray buildLayoutJson() throws JSONException {

        // Returns null when no layouts are configured, so the caller leaves out layout_content.
        // Otherwise entries are written in list order, with w and h sent as width and height.
        if (mixConfig == null || mixConfig.layoutList == null || mixConfig.layoutList.size() == 0) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (WSMixConfig.MixLayout mixLayout : mixConfig.layoutList) {
            JSONObject layoutObj = new JSONObject();
            layoutObj.put("x", mixLayout.x);
            layoutObj.put("y", mixLayout.y);
            layoutObj.put("width", mixLayout.w);
            layoutObj.put("height", mixLayout.h);
            jsonArray.put(layoutObj);
        }

        return jsonArray;
    }

    /**
     * The +1 counts the local stream. It applies even when an explicit peerList drives the
     * request, and it is the count MixControl compares against server replies.
     */
    public int peerCount() {
        return peerNames.size() + 1;
    }

    public void setMixConfig(WSMixConfig mixConfig) {
        ALog.i("MixPeers", "setMixConfig: " + mixConfig);
        // The old config's peer list is logged before replacement.
        saveMixInfo();
        this.mixConfig = mixConfig;
    }

    /**
     * A null info is ignored, and putting under an existing key replaces the earlier peer.
     */
    public void putPeerName(String peerName, PeerInfo peerInfo) {
        if (peerInfo == null) {
            return;
        }
        ALog.i("MixPeers", "peerNames: put " + peerInfo.name);
        peerNames.put(peerName, peerInfo);
    }

    public void setHosts(String[] hosts_) {

        hosts = hosts_;
        // Only a non-empty host list is reported.
        if (hosts != null && hosts.length > 0) {
            EventReporter.getInstance().track(EventReporter.EventCategory.MIX)
                    .put("rtc_dispatch", Arrays.toString(hosts))
                    .build().report();
        }
    }

    public void removePeerName(String peerName) {
        ALog.i("MixPeers", "peerNames: remove " + peerName);
        peerNames.remove(peerName);
    }

    /**
     * With an explicit peerList, peers with layoutIndex > 0 are inserted at the front, which
     * reverses their relative order, while the rest keep theirs. Example: A(0), B(2), C(1), D(-1)
     * becomes C, B, A, D. Entries whose URL has no host or too few segments are skipped, but an
     * empty or non-wsrtc URL throws.
     */
    public JSONArray buildPeersJson() throws JSONException {
        JSONArray arrayOfPeers = new JSONArray();

        if (this.mixConfig.peerList != null && this.mixConfig.peerList.size() > 0) {

            ArrayList<WSMixConfig.MixPeer> sortedPeerList = new ArrayList<WSMixConfig.MixPeer>();
            for (WSMixConfig.MixPeer peer : this.mixConfig.peerList) {
                if (peer.layoutIndex > 0) {
                    sortedPeerList.add(0, peer);//根据layoutIndex进行一层排序
                } else {
                    sortedPeerList.add(peer);
                }
            }

            for (WSMixConfig.MixPeer peer : sortedPeerList) {
                JSONObject peerObj = new JSONObject();
                //用url生成PeerInfo对象
                PeerInfo peerInfo = parsePeerUrl(peer.url);
                if (peerInfo == null) {
                    ALog.e("MixPeers", "create Peer from url error , url : " + peer.url);
                    continue;
                }
                peerObj.put("name", peerInfo.name);
                peerObj.put("layout_index", peer.layoutIndex);
                if (peerInfo.area != null) {
                    peerObj.put("area", peerInfo.area);
                }

                putCropInfo(peerObj, peer);

                arrayOfPeers.put(peerObj);
            }

        } else {

            // Without an explicit list, the local stream always comes first at layout index 0,
            // followed by the map's peers.
            JSONObject selfObj = new JSONObject();
            selfObj.put("name", this.localPeerName);//自己本地提升的流
            selfObj.put("layout_index", 0);

            if (this.hosts != null && this.hosts.length > 0) {
                String area = DispatchManager.getInstance().requestArea(hosts[0], true);
                if (area != null) {
                    selfObj.put("area", area);
                }
            }

            arrayOfPeers.put(selfObj);

            if (this.peerNames.size() > 0) {
                // The loop runs over a copy of the map. Because it is a HashMap, remote peers
                // appear in no defined order.
                Map<String, PeerInfo> tempList = new HashMap<String, PeerInfo>();
                tempList.putAll(this.peerNames);

                for (Map.Entry<String, PeerInfo> entry : tempList.entrySet()) {

                    JSONObject peer = new JSONObject();
                    PeerInfo peerInfo = entry.getValue();
                    peer.put("name", peerInfo.name);
                    peer.put("layout_index", peerInfo.layoutIndex);
                    if (peerInfo.area != null) {
                        peer.put("area", peerInfo.area);
                    }

                    arrayOfPeers.put(peer);
                }
            }

        }

        return arrayOfPeers;
    }

    public JSONObject buildMixConfigJson() throws JSONException {

        JSONObject mixConfigJson = new JSONObject();

        mixConfigJson.put("room_url", this.rtmpUrl.replace("rtmp://", ""));
        mixConfigJson.put("max_bitrate", this.mixConfig.bitrate);
        mixConfigJson.put("frame_rate", this.mixConfig.fps);

        JSONObject resolutionObj = new JSONObject();
        int rotate = CameraHelper.getCameraDisplayOrientation(SdkConfig.context, cameraId);
        ALog.i("MixPeers", "CameraUtils getRotation " + rotate);

        // videoResolution 横屏时 width > height ；竖屏时 width < height
        // rotate = 0, 90, 180, 270，横屏时 rotate = 0 或者 180；竖屏时 rotate = 90 或者 270
        int width = 0;
        int height = 0;

        if (this.mixConfig.resolutionWidth != 0 && this.mixConfig.resolutionHeight != 0) {//如果配置的合流尺寸，那么直接按合流尺寸
            width = this.mixConfig.resolutionWidth;
            height = this.mixConfig.resolutionHeight;
        } else {  // 未配置合流尺寸时，根据屏幕方向设置合流尺寸
            width = videoResolution.getWidth();
            height = videoResolution.getHeight();

            // Example: a 1280x720 resolution with a display rotation of 90 gives width 720 and
            // height 1280.
            if (rotate == 90 || rotate == 270) {
                //竖屏状态
                width = videoResolution.getHeight();
                height = videoResolution.getWidth();
            }
        }

        resolutionObj.put("width", width);
        resolutionObj.put("height", height);

        mixConfigJson.put("resolution", resolutionObj);//合流的分辨率
        mixConfigJson.put("fill", this.mixConfig.fillType);
        mixConfigJson.put("sei", this.mixConfig.sei);

        mixConfigJson.put("layout", this.mixConfig.layout);

        // Custom layout rectangles are sent only when layout is 0 and at least one is configured.
        if (this.mixConfig.layout == 0) {
            JSONArray layoutArray = buildLayoutJson();
            if (layoutArray != null) {
                mixConfigJson.put("layout_content", layoutArray);
            }
        }

        return mixConfigJson;
    }

    public void clearPeerNames() {
        ALog.i("MixPeers", "peerNames: clear");
        peerNames.clear();
    }

    /**
     * Records the current peer list, or "null" if it has none, stamped with the current time.
     */
    public void saveMixInfo() {
        this.mixInfoStore = new EventLogWrapper("mix_info", null);
        this.mixInfoStore.setTimestamp(new Date());
        this.mixInfoStore.setPeers(String.valueOf(mixConfig.peerList));
        this.mixInfoStore.logEvent();
    }

}
