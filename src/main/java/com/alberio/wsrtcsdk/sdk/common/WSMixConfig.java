/*
 * Holds the settings for the mixed video stream when RTC output is pushed out as RTMP: bitrate,
 * frame rate, output size, a layout code, the list of peers to mix and, for the custom layout
 * only, a parallel list of layout rectangles, plus the fill mode and the SEI switch. The static
 * constants below are the allowed codes for layout, fillType and sei. clone returns a copy with
 * new ArrayList instances, but the MixPeer and MixLayout elements inside them are the same
 * objects, so editing an element's fields through the copy also changes the original. toString
 * builds a log string.
 */
package com.alberio.wsrtcsdk.sdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * RTC转rtmp发流时，混流视频布局设置
 */
public class WSMixConfig implements Cloneable {
    /**
     * 视频码率
     */
    public int bitrate = 500;
    /**
     * 帧率
     */
    public int fps = 15;
    /**
     * 混流后视频分辨率宽
     */
    public int resolutionWidth;
    /**
     * 混流后视频分辨率高
     */
    public int resolutionHeight;
    /**
     * 混流时发流模式布局
     */
    public int layout = WSRTC_MIX_LAYOUT_VER_A;
    //用户自定义布局时有两种元素
    /**
     * 参与混流的流Peer列表，列表里的顺序即为混流时画面显示顺序
     * 自定义布局时，Peer列表里面的顺序 == ModelLayout列表，一个Peer对应一个layout
     */
    public List<MixPeer> peerList;
    /**
     * 参与混流的流布局列表，自定义布局时才有效
     */
    public List<MixLayout> layoutList;
    /**
     * 视频填充或剪切模式
     */
    public int fillType = WSRTC_MIX_FILL_TYPE_FILL_A;
    /**
     * SEI的开关。默认关闭
     */
    public int sei = WSRTC_MIX_SEI_DISABLE;

    @Override
    public WSMixConfig clone() {
        // The copy starts as a field-by-field copy from Object.clone, so primitives are duplicated
        // and the two list references are shared until they are replaced below.
        WSMixConfig config;
        try {
            config = (WSMixConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // This fallback hands back the same instance rather than a copy, so a caller that
            // edits the result would change this object.
            return this;
        }
        // Each list is only copied when present; a null list stays null in the copy because
        // super.clone already copied the null reference.
        if (peerList != null) {
            config.peerList = new ArrayList<>(peerList);
        }
        if (layoutList != null) {
            config.layoutList = new ArrayList<>(layoutList);
        }
        return config;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // The string leaves out resolutionWidth, resolutionHeight and sei; each list prints
        // through List.toString, which calls every element's own toString, giving for example
        // "peerList:[url:...,layoutIndex:0,...]".
        stringBuilder.append("bitrate:").append(bitrate).append(",")
                .append("fps:").append(fps).append(",")
                .append("layout:").append(layout).append(",")
                .append("fillType:").append(fillType).append(",")
                .append("peerList:").append(peerList).append(",")
                .append("layoutList:").append(layoutList);
        return stringBuilder.toString();
    }

    /**
     * 用户自定义布局，需要设置layoutList
     */
    public static final int WSRTC_MIX_LAYOUT_USR_DEF = 0;
    /**
     * 水平铺满布局A
     */
    public static final int WSRTC_MIX_LAYOUT_HOR_A = 1;
    /**
     * 水平铺满布局B
     */
    public static final int WSRTC_MIX_LAYOUT_HOR_B = 2;
    /**
     * 垂直铺满布局A:布局为一大两小，左侧为大画面，右侧为垂直排列的小画面
     */
    public static final int WSRTC_MIX_LAYOUT_VER_A = 11;
    /**
     * 垂直铺满布局B:布局为一大两小，左侧为垂直排列的小画面，右侧为大画面
     */
    public static final int WSRTC_MIX_LAYOUT_VER_B = 12;
    /**
     * 填充黑边模式:在原始视频宽高比的基础上对视频整体进行缩放以填充整个画面，可能会有黑边，保证了视频画面完整性
     */
    public static final int WSRTC_MIX_FILL_TYPE_FILL_A = 0;
    /**
     * 填充黑边模式B:仅作用于用户自定义布局，在目标视频画面小于源视频宽高比的情况下，将视频整体缩小到目标宽高比，保证了视频画面完整性
     */
    public static final int WSRTC_MIX_FILL_TYPE_FILL_B = 1;
    /**
     * 裁剪模式:在原始视频画面宽高比的基础上对视频进行裁剪，使得视频能够完整充满画面
     */
    public static final int WSRTC_MIX_FILL_TYPE_CLIP = 2;

    /**
     * SEI关闭
     */
    public static final int WSRTC_MIX_SEI_DISABLE = 0;
    /**
     * SEI打开
     */
    public static final int WSRTC_MIX_SEI_ENABLE = 1;

    /**
     * One input stream of the mix; with the custom layout its position in peerList must match the
     * MixLayout at the same position in layoutList.
     */
    public static class MixPeer implements Cloneable {
        /**
         * user的流地址
         */
        public String url;
        /**
         * user的画面在最终混流中放置的位置，从上到下，从左到右，依次从0到n-1，其中n是参与混流的user总数
         */
        public int layoutIndex;
        /**
         * user的画面在最终混流中放置的位置，从上到下，从左到右，从0到1
         */
        public float cropX;
        /**
         * Vertical counterpart of cropX, on the same 0 to 1 scale.
         */
        public float cropY;
        /**
         * user的画面在最终混流中占屏幕比例
         */
        public float cropWidth;
        /**
         * Vertical counterpart of cropWidth.
         */
        public float cropHeight;

        public MixPeer(){}

        /**
         * The crop fields keep their default of 0.0f with this constructor.
         */
        public MixPeer(String url, int layoutIndex) {
            this.url = url;
            this.layoutIndex = layoutIndex;
        }

        public MixPeer(String url, int layoutIndex, float cropX, float cropY, float cropWidth, float cropHeight) {
            this.url = url;
            this.layoutIndex = layoutIndex;
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
        }

        /**
         * A plain field copy; the url String is shared, which is harmless since Strings are
         * immutable.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("url:").append(url).append(",")
                    .append("layoutIndex:").append(layoutIndex).append(",")
                    .append("cropX:").append(cropX).append(",")
                    .append("cropY:").append(cropY).append(",")
                    .append("cropWidth:").append(cropWidth).append(",")
                    .append("cropHeight:").append(cropHeight);
            return sb.toString();
        }
    }

    /**
     * One target rectangle of the custom layout, matched by list position to a MixPeer.
     */
    public static class MixLayout implements Cloneable {
        /**
         * 最终混流画面的位置
         */
        public float x;
        /**
         * y, w and h complete the rectangle started by x; their units are not fixed by this class.
         */
        public float y;
        public float w;
        public float h;

        public MixLayout(){}

        /**
         * The values are stored as given, with no range check.
         */
        public MixLayout(float x, float y, float w, float h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("x:").append(x).append(",")
                    .append("y:").append(y).append(",")
                    .append("w:").append(w).append(",")
                    .append("h:").append(h);
            return sb.toString();
        }
    }
}
