/*
 * Shows one main video full screen in a RelativeLayout and adds small video tiles to a
 * LinearLayout, without RecyclerViews. addMainUser wraps the surface in a black RelativeLayout
 * sized to the display. addSmallUser inflates a tile, places the surface in the tile's inner
 * container and records the tile in mSmallSurfaceMap, which the removal methods use to find the
 * view to take out.
 */
package com.ixtavex.zhdj.wsrtc.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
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
import java.util.List;
import java.util.Map;

public class LiveViewManager2<User>{

    private LinearLayout mSmallViewContainer;
    private RelativeLayout mMainContainer;
    /**
     * addMainUser sets both to the same user; the tile click log prints nowMainUser.
     */
    private User defaultMainUser,nowMainUser;
    private SmallItemClickListener smallItemClickListener;
    public void setSmallItemClickListener(SmallItemClickListener smallItemClickListener_) {
        this.smallItemClickListener = smallItemClickListener_;
    }

    Context context;

    /**
     * Per user, the view that directly holds the surface: the black wrapper for the main user, or
     * the tile's inner container for a small user.
     */
    private HashMap<User, View> mUserSurfaceMap = new HashMap<>(4);
    /**
     * Per small user, the inflated tile root added to mSmallViewContainer; its keys decide
     * duplicates and removal.
     */
    private HashMap<User, View> mSmallSurfaceMap = new HashMap<>(4);
    /**
     * Small users in add order; each tile's tag is its user's index in this list.
     */
    private List<User> smallUserList = new ArrayList<User>();

    /**
     * id 集合
     */
    private Map<String,String> userMap=new HashMap<>();

    private LayoutInflater mInflater;



    /**
     * Callback type for tile clicks; the setter stores it, while the click handler in addSmallUser
     * only logs.
     */
    public interface SmallItemClickListener{
        void smallItemClick(String user);
    }


    public LiveViewManager2(RelativeLayout mainContainer, LinearLayout smallContainer, Context ctx) {
        context = ctx;
        mSmallViewContainer = smallContainer;
        mMainContainer = mainContainer;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setUserMap(Map<String,String> uMap_){
        userMap = uMap_;
    }


    /***
     *
     * @param defaultUser
     * @param defaultSurface
     */
    public void addMainUser(User defaultUser, View defaultSurface){
        this.defaultMainUser = defaultUser;
        this.nowMainUser = defaultUser;
        // The main surface turns media overlay off, so small tiles, which turn it on, draw above
        // it.
        if (defaultSurface instanceof SurfaceView) {
            ((SurfaceView) defaultSurface).setZOrderMediaOverlay(false);
        }
        RelativeLayout videoSurfaceWrap = new RelativeLayout(defaultSurface.getContext());
        videoSurfaceWrap.setBackgroundColor(0xFF000000);
        defaultSurface.setId(R.id.view_ws_surface_view);
        removeSurfaceWrapViewFromParent(defaultSurface);
        // resizeMain is called once for each view, so the surface and its wrapper each get their
        // own screen-sized LayoutParams.
        videoSurfaceWrap.addView(defaultSurface,resizeMain());
        mUserSurfaceMap.put(defaultUser,videoSurfaceWrap);
        mMainContainer.addView(videoSurfaceWrap, resizeMain());
    }

    /***
     * 移除主屏用户
     */
    public void removeMainUser(){
        // Removes every child of the main container; the user fields and mUserSurfaceMap keep
        // their values.
        mMainContainer.removeAllViews();
    }

    /**
     * 副屏头像
     */
    private LinearLayout.LayoutParams resizeSmall(){
        // Both sides are CommonUtils.dip2px of 100, with a 20 pixel gap on the right of each tile.
        final int width = CommonUtils.dip2px(context,100);
        final int height = CommonUtils.dip2px(context,100);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,height);
        layoutParams.rightMargin = 20;
        return layoutParams;
    }

    /**
     * 主屏
     */
    private RelativeLayout.LayoutParams resizeMain(){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        // Uses the full display pixels, for example 1080x1920, not the container's measured size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                outMetrics.widthPixels,outMetrics.heightPixels);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        return layoutParams;
    }


    /***
     * 添加副屏用户
     * @param user
     * @param surface
     */
    public void addSmallUser(User user, View surface){
        // A user that already has a tile is ignored.
        if(this.mSmallSurfaceMap.containsKey(user)){
            return;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        surface.setId(R.id.view_ws_surface_view);
        if (surface instanceof SurfaceView) {
            ((SurfaceView) surface).setZOrderMediaOverlay(true);
            if (surface instanceof WSSurfaceView) {
                ((WSSurfaceView) surface).setAutoCameraControl(false);
            }
        } else if (surface instanceof TextureView) {
            if (surface instanceof WSTextureView) {
                ((WSTextureView) surface).setAutoCameraControl(false);
            }
        }
        // A View can have only one parent, so the surface is detached from any RelativeLayout
        // first.
        removeSurfaceWrapViewFromParent(surface);


        // Inflated with a null root, so the layout's root params are dropped and resizeSmall
        // supplies them at addView.
        RelativeLayout videoSurfaceWrap = (RelativeLayout) mInflater.inflate(R.layout.video_view_recycle_item,null,false);
        RelativeLayout surface_view_container =  (RelativeLayout) videoSurfaceWrap.findViewById(R.id.surface_view_container);
        surface_view_container.addView(surface,layoutParams);


        mUserSurfaceMap.put(user,surface_view_container);
        TextView memberName = (TextView) videoSurfaceWrap.findViewById(R.id.memberName);
        if(userMap.get(user)!=null){
            memberName.setText(userMap.get(user));
        }

        mSmallSurfaceMap.put(user,videoSurfaceWrap);
        smallUserList.add(user);
        // The tag is the index the user has just received in smallUserList; the click listener
        // maps it back to the user.
        videoSurfaceWrap.setTag(smallUserList.indexOf(user));
        videoSurfaceWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User clickedUser = smallUserList.get((Integer) v.getTag());
                Log.i("SmallVideoView", "switch view user1 = " + clickedUser + " , user2 = " + nowMainUser);

            }
        });
        mSmallViewContainer.addView(videoSurfaceWrap, resizeSmall());
    }

    /***
     * 副屏移除用户
     * @param user
     */
    public void removeSmallUser(User user){
        if(!mSmallSurfaceMap.containsKey(user)){
            return;
        }

        mSmallViewContainer.removeView(mSmallSurfaceMap.get(user));
        mUserSurfaceMap.remove(user);
        mSmallSurfaceMap.remove(user);

    }

    /***
     * 清空副屏用户列表
     */
    public void removeAllSmallUser(){
            for(Map.Entry<User,View> entry : mSmallSurfaceMap.entrySet()){
                String user = (String) entry.getKey();
                if(mSmallSurfaceMap.get(user)!=null){
                    mSmallViewContainer.removeView(mSmallSurfaceMap.get(user));
                    mUserSurfaceMap.remove(user);
                }
            }

        // The map is cleared after the loop, because removing from a HashMap while iterating its
        // entrySet throws ConcurrentModificationException.
        mSmallSurfaceMap.clear();
    }


    /**
     * Callers must pass a view whose parent, if it has one, is a RelativeLayout.
     */
    private final void removeSurfaceWrapViewFromParent(View surface) {
        ViewParent parent = surface.getParent();
        if (parent != null) {
            ((RelativeLayout) parent).removeView(surface);
        }
    }

    /**
     * The same detach step, for a tile whose parent is a LinearLayout.
     */
    private final void removeSmallItemFromParent(View surface)
    {
        ViewParent parent = surface.getParent();

        if (parent != null) {
            ((LinearLayout) parent).removeView(surface);
        }
    }


}
