/*
 * Lays out live-video views in two areas: a main RelativeLayout that shows one video at full
 * display size, and a LinearLayout strip of 100dp tiles, one per user. addMainUser wraps a video
 * view in a black RelativeLayout. addSmallUser inflates an item layout, places the video view in
 * it, labels it from the user-name map, and registers a click handler that reports the user to
 * SmallItemClickListener. Both paths detach the incoming view from any earlier parent first, so
 * the same video view can be moved between areas. mUserSurfaceMap, mSmallSurfaceMap and
 * smallUserList hold the shared bookkeeping, and setUserMap and setMyUserId must run before
 * addSmallUser for labels to appear.
 */
package com.ixtavex.zhdj.wsrtc.view;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.utils.CommonUtils;
import com.alberio.wsrtcsdk.sdk.common.WSSurfaceView;
import com.alberio.wsrtcsdk.sdk.common.WSTextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CopyLiveViewManager2<user> {
    /*
    在整体的布局中，分成主view和小view两个区域，在主区域中，显示的视频往往是大屏幕的视频。
     */

    private RelativeLayout mMainContainer;// 该区域用于显示整个界面的主要view
    private LinearLayout mSmallViewContainer;// 该区域用于显示小界面的动态view
    private LayoutInflater mInflater;
    /**
     * Maps each user to the view that directly holds their video: the black wrap for the main
     * user, or the surface_view_container inside the tile for a small user.
     */
    private HashMap<user, View> mUserSurfaceMap = new HashMap<>(4);// 用于识别及管理所有user的wrap对象
    /**
     * Maps each small user to the root of their inflated tile; containsKey on this map is what
     * stops a user from being added twice, and it is what removeSmallUser checks.
     */
    private HashMap<user, View> mSmallSurfaceMap = new HashMap<>(4);// 小屏幕widget对象

    /**
     * Both main-user fields are set together by addMainUser; nowMainUser is read only by the tile
     * click handler for its log line.
     */
    private user defaultMainUser;// 默认大屏幕显示的user
    private user nowMainUser;// 当前显示在大屏幕的user
    /**
     * Users in the order their tiles were added; each tile's tag holds its position here, e.g. the
     * first tile gets tag 0 and the second tag 1.
     */
    private List<user> smallUserList = new ArrayList<>();// 小屏view列表
    /**
     * Looked up with the generic user key, so a label is found only when that key equals one of
     * the String userIDs in this map.
     */
    private Map<String, String> userMap = new HashMap<>();// userID对应的userName信息
    /**
     * Compared with the user key in addSmallUser; the matching tile is labelled "我" instead of a
     * mapped name.
     */
    private String myUserId = "";// 我本人的userId

    /**
     * Used for the inflater, for the window metrics in resizeMain and for the dp conversion in
     * resizeSmall.
     */
    Context context;

    public void setSmallItemClickListener(SmallItemClickListener smallItemClickListener) {
        this.smallItemClickListener = smallItemClickListener;
    }

    private SmallItemClickListener smallItemClickListener;
    public CopyLiveViewManager2(RelativeLayout container, LinearLayout smallContainer, Context context) {
        this.context = context;
        this.mSmallViewContainer = smallContainer;
        this.mMainContainer = container;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setUserMap(Map<String, String> userMap){
        this.userMap = userMap;
    }

    public void setMyUserId(String myId){
        this.myUserId = myId;
    }

    // 初始化布局
    public void initLayout() { // 移除所有画布
        // This step only clears the main container's children; removeAllSmallUser also drops the
        // small users from both maps.
        removeMainUser();
        removeAllSmallUser();
    }

    // 向主区域中放置一个视频stream的view对象，这是一个封装后的view wrap对象
    public void addMainUser(user uID, View widget) {
        defaultMainUser = uID;
        nowMainUser = uID;
        // A main surface is not a media overlay, while small tiles set it to true, so small
        // SurfaceViews draw above the main one.
        if (widget instanceof SurfaceView) {
            ((SurfaceView)widget).setZOrderMediaOverlay(false);
        }

        // 这里用相对布局包裹，主要作用是用于在其中设置背景和居中效果
        RelativeLayout wrap = new RelativeLayout(widget.getContext());
        wrap.setBackgroundColor(Color.BLACK);

        widget.setId(R.id.view_ws_surface_view);
        // Android rejects adding a view that still has a parent, so a view reused from a tile or
        // from an earlier main wrap is detached first.
        removeSurfaceWrapViewFromParent(widget);
        // resizeMain is called once for the widget and again for the wrap because each view needs
        // its own LayoutParams object; both get the full display size, centred.
        wrap.addView(widget, resizeMain());
        mUserSurfaceMap.put(uID, wrap);
        mMainContainer.addView(wrap, resizeMain());
    }

    // 移除主屏幕上所有的板块列表
    public void removeMainUser() {
        mMainContainer.removeAllViews();
    }

    private LinearLayout.LayoutParams resizeSmall() {
        // 动态调整小屏幕整体容器的大小
        int size = CommonUtils.dip2px(context, 100);
        // The tile is a square of 100 dp converted to pixels, while rightMargin is given in raw
        // pixels with no conversion.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = 20;
        return lp;
    }

    private RelativeLayout.LayoutParams resizeMain() {
        // 动态调整主容器的大小
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        // Takes the whole display size in pixels, so the main video is sized to the screen rather
        // than to the container it sits in.
        wm.getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                metrics.widthPixels, metrics.heightPixels);

        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        return relativeParams;
    }

    // 向小屏区域放置一个小view对象，一个user对应一个小板块。
    public void addSmallUser(final user uId, View widget) {
        // 如果当前用户已上麦，则不再重复添加widget
        if (mSmallSurfaceMap.containsKey(uId)) {
            return;
        }

        // 将surfaceView放置到小布局中，并绑定一个点击事件

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        widget.setId(R.id.view_ws_surface_view);
        if (widget instanceof SurfaceView) {
            ((SurfaceView)widget).setZOrderMediaOverlay(true);
            if (widget instanceof WSSurfaceView) { // 如果是SDK的View，关闭自动相机控制
                ((WSSurfaceView)widget).setAutoCameraControl(false);
            }
        } else if (widget instanceof TextureView) {
            if (widget instanceof WSTextureView) { // 如果是SDK的View，关闭自动相机控制
                ((WSTextureView)widget).setAutoCameraControl(false);
            }
        }
        // Detached before inflating so that surfaceContainer.addView below does not fail when the
        // widget was last in the main wrap or another tile.
        removeSurfaceWrapViewFromParent(widget);


        // 绑定的布局文件
        // layout --> video_view_recycle_item.xml
        RelativeLayout wrap = (RelativeLayout)mInflater.
                inflate(R.layout.video_view_recycle_item, null, false);
        // The item was inflated with a null parent and attachToRoot false, so it is a detached
        // root whose size comes from resizeSmall when it joins the strip.
        RelativeLayout surfaceContainer = (RelativeLayout) wrap.findViewById(R.id.surface_view_container);
        surfaceContainer.addView(widget, lp);
        mUserSurfaceMap.put(uId, surfaceContainer);
        TextView memberName = (TextView) wrap.findViewById(R.id.memberName);

        // The name lookup runs first and the own-user check second, so for your own id "我"
        // overrides any mapped name; with neither, the layout's default text stays.
        if(userMap.get(uId) != null){
            memberName.setText(userMap.get(uId));
        }

        if(uId.equals(myUserId)){
            memberName.setText("我");
        }

        mSmallSurfaceMap.put(uId, wrap);
        smallUserList.add(uId);
        // The tag is the list position at add time and is read back by the click handler; with two
        // tiles at index 0 and 1, tapping the second looks up smallUserList.get(1).
        wrap.setTag(smallUserList.indexOf(uId));
        // 绑定点击事件
        wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the key is cast to String here, so this callback
                // expects String user keys.
                if(smallItemClickListener != null){
                    smallItemClickListener.smallItemClick((String)uId);
                }

                // user1 is the tapped tile's user and user2 is the current main user; the handler
                // only logs them.
                int index = (Integer)v.getTag();
                user user1 = smallUserList.get(index);
                user user2 = nowMainUser;
                Log.i("SmallVideoView", "switch view user1 = " + user1 + " , user2 = " + user2);
            }
        });

        // Tiles are appended, so the strip shows users left to right in the order they were added.
        mSmallViewContainer.addView(wrap, resizeSmall());
    }

    // 移除某一个小view板块
    public void removeSmallUser(user uId) {
        // Unknown users are ignored, so calling this twice for the same user is a no-op the second
        // time.
        if (!mSmallSurfaceMap.containsKey(uId)) {
            return;
        }
        mSmallViewContainer.removeView(mSmallSurfaceMap.get(uId));

        // 移除对象和对应的板块信息
        mUserSurfaceMap.remove(uId);
        mSmallSurfaceMap.remove(uId);
    }

    // 移除全部小view
    public void removeAllSmallUser() {
        // Views are removed without touching mSmallSurfaceMap and the map is cleared after the
        // loop, because removing entries from the map while iterating its entrySet would throw
        // ConcurrentModificationException.
        Iterator<Map.Entry<user, View>> iter = mSmallSurfaceMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<user, View> entry = iter.next();
            user uId = entry.getKey();
            View cView = mSmallSurfaceMap.get(uId);
            if (cView == null) {
                continue;
            }
            mSmallViewContainer.removeView(cView);
            // Drops the user's surface-container entry too; a main user that is not in the small
            // map keeps its entry.
            mUserSurfaceMap.remove(uId);
        }
        mSmallSurfaceMap.clear();
    }

    /**
     * Assumes the current parent is a RelativeLayout, which holds for the wraps and surface
     * containers this class creates.
     */
    private final void removeSurfaceWrapViewFromParent(View target) {
        ViewParent parent = target.getParent();
        if (null != parent) {
            RelativeLayout p = (RelativeLayout)parent;
            p.removeView(target);
        }
    }

    private final void removeSmallItemFromParent(View target) {
        ViewParent parent = target.getParent();
        if (null != parent) {
            LinearLayout p = (LinearLayout) parent;
            p.removeView(target);
        }
    }

    // 单击事件回调
    public interface SmallItemClickListener {
        /**
         * Receives the tapped tile's user key as a String; it is called before the handler's own
         * logging.
         */
        public void smallItemClick(String userID);
    }
}
