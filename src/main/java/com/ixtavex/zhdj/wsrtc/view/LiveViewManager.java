/*
 * Lays out live video views in two RecyclerViews: a main area whose items fill the screen or split
 * it into halves or quarters, and a small strip of fixed-size tiles. Callers pass a user and its
 * video View to addMainUser or addSmallUser. The view is wrapped in a black RelativeLayout stored
 * in mUserSurfaceMap, and each adapter moves that wrapper into its item when binding. Each area
 * keeps a displayed list, whose entries switchView can exchange, and a default list that records
 * membership and from which switchToDefaultLayout rebuilds both displayed lists. Every list change
 * first recomputes the item size, then notifies the matching adapter.
 */
package com.ixtavex.zhdj.wsrtc.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.utils.CommonUtils;
import com.ixtavex.zhdj.wsrtc.object.WsConstant;
import com.alberio.wsrtcsdk.sdk.common.WSSurfaceView;
import com.alberio.wsrtcsdk.sdk.common.WSTextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * User is compared with equals and used as a HashMap key, so its equals and hashCode decide
 * duplicates and lookups, and its toString is part of each item's stable id.
 */
public class LiveViewManager<User>{

    /**
     * 副屏
     */
    private RecyclerView mSmallViewContainer;
    /**
     * 主屏
     */
    private RecyclerView mMainViewContainer;
    private Context context;
    /**
     * Compared with a user when binding, so that the local user's tile and title read "我" instead
     * of a name from userMap.
     */
    private String myUserId;
    /**
     * 副屏Adapter
     */
    private SmallVideoViewAdapter mSmallViewAdapter;
    /**
     * 主屏Adapter
     */
    private MainVideoViewAdapter mMainViewAdapter;
    /**
     * Set in the constructor; both adapters inflate their item layouts through it.
     */
    private LayoutInflater mInflater;
    WsConstant appInfo;
    /**
     * 是否显示用户名称
     */
    private boolean showMainTitle;
    /**
     * 用户ID与姓名对应表
     */
    private Map<String, String> userMap = new HashMap<>();
    /**
     * 主屏用户信息集合
     */
    private ArrayList<User> mMainUsersList = new ArrayList<>();
    /**
     * 主屏用户默认信息集合
     */
    private ArrayList<User> mMainDefaultUsersList = new ArrayList<>();
    /**
     * 副屏头像用户信息集合
     */
    private ArrayList<User> mSmallUsersList = new ArrayList<>();
    /**
     * 副屏头像用户默认信息集合
     */
    private ArrayList<User> mSmallDefaultUsersList = new ArrayList<>();
    /**
     * 每个用户id 对应用户的SurfaceView
     */
    private HashMap<User, View> mUserSurfaceMap = new HashMap<>(6);


    /***
     * 设置传入的构造函数
     * @param mainContainer
     * @param smallContainer
     * @param ctx
     * @param myUserId_
     */
    public LiveViewManager(RecyclerView mainContainer, RecyclerView smallContainer, Context ctx, String myUserId_) {
        context = ctx;
        myUserId = myUserId_;

        // Each container is assigned before its adapter is created, because the adapter
        // constructor calls resizeItem, which sets a layout manager on that same container.
        mMainViewContainer = mainContainer;
        mMainViewAdapter = new MainVideoViewAdapter(ctx);
        // Stable ids must be set before setAdapter registers an observer, because
        // RecyclerView.Adapter refuses to change this flag while observers are attached.
        mMainViewAdapter.setHasStableIds(true);
        mMainViewContainer.setItemAnimator(new NoAlphaItemAnimator());
        mMainViewContainer.setAdapter(mMainViewAdapter);
        // Up to 10 off-screen main items keep their views in the cache, so scrolling back to them
        // reattaches them without a new bind.
        mMainViewContainer.setItemViewCacheSize(10);

        mSmallViewContainer = smallContainer;
        mSmallViewAdapter = new SmallVideoViewAdapter(ctx);
        mSmallViewAdapter.setHasStableIds(true);
        mSmallViewContainer.setAdapter(mSmallViewAdapter);
        mSmallViewContainer.setHasFixedSize(true);
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /***
     * 设置用户姓名
     * @param users_
     */
    public void setUserMap(Map<String, String> users_){
        // The map is kept by reference, so names the caller adds later show up on the next bind.
        userMap = users_;
    }

    /***
     * 显示用户名称
     * @param display
     */
    public void showMainViewTitle(boolean display) {
        showMainTitle = display;
        // Only position 0 is rebound here; other main items pick up the new flag at their next
        // bind.
        mMainViewAdapter.notifyItemChanged(0);
    }


    /**
     * 主屏上添加一个User
     */
    public void addMainUser(User user, View surface){
        // The default list is checked, not the displayed one, because a main member that
        // switchView has moved into the small strip is still a member and must not be added twice.
        if (mMainDefaultUsersList.contains(user)){
            return;
        }
        // The new last position, captured before the add so notifyItemInserted reports it; with
        // two users shown, a third is inserted at 2.
        final int index = mMainUsersList.size();
        mMainUsersList.add(user);
        mMainDefaultUsersList.add(user);

        RelativeLayout videoSurfaceWrap = new RelativeLayout(surface.getContext());
        videoSurfaceWrap.setBackgroundColor(0xFF000000);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The fixed id lets both adapters find the surface inside its wrapper with findViewById.
        surface.setId(R.id.view_ws_surface_view);
        // The surface may still be in the wrapper of an earlier add, so it is detached first.
        removeSurfaceWrapViewFromParent(surface);
        videoSurfaceWrap.addView(surface, layoutParams);
        // The map holds the wrapper, and the adapters attach the wrapper, not the bare surface, to
        // their items.
        mUserSurfaceMap.put(user, videoSurfaceWrap);
        // The size is recomputed before the notify, so the inserted item is bound with the size
        // for the new count.
        mMainViewAdapter.resizeItem();
        mMainViewAdapter.notifyItemInserted(index);
    }

    /**
     * 主屏上移除一个User
     */
    public void removeMainUser(User user){
        // Membership is decided by the default list, as in addMainUser.
        if (!mMainDefaultUsersList.contains(user)){
            return;
        }
        // -1 when the user is a main member that switchView has moved into the small strip.
        int index = mMainUsersList.indexOf(user);
        mMainDefaultUsersList.remove(user);
        mUserSurfaceMap.remove(user);

        // In that case the user cannot be removed by position, so both areas are rebuilt from the
        // default lists, which no longer hold the user; this also undoes any earlier switches.
        if (index < 0){
            switchToDefaultLayout();
            return;
        }
        // Removed by index so that the list and notifyItemRemoved agree on the position.
        mMainUsersList.remove(index);
        mMainViewAdapter.resizeItem();
        mMainViewAdapter.notifyItemRemoved(index);
    }


    /***
     * 添加副屏用户
     * @param user
     * @param surface
     */
    public void addSmallUser(User user, View surface){
        // A user already in the small defaults is ignored, even if it is currently shown in the
        // main area.
        if (mSmallDefaultUsersList.contains(user)){
            return;
        }
        // Captured before the add; it becomes the inserted position.
        final int index = mSmallUsersList.size();
        mSmallUsersList.add(user);
        mSmallDefaultUsersList.add(user);

        RelativeLayout videoSurfaceWrap = new RelativeLayout(surface.getContext());
        videoSurfaceWrap.setBackgroundColor(0xFF000000);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        surface.setId(R.id.view_ws_surface_view);
        removeSurfaceWrapViewFromParent(surface);
        videoSurfaceWrap.addView(surface, layoutParams);
        mUserSurfaceMap.put(user, videoSurfaceWrap);
        // The strip is hidden while it has no tiles and shown otherwise; the same rule follows
        // every change to the small list.
        if (mSmallUsersList.isEmpty()){
            mSmallViewContainer.setVisibility(View.GONE);
        }else{
            mSmallViewContainer.setVisibility(View.VISIBLE);
        }
        mSmallViewAdapter.resizeItem();
        mSmallViewAdapter.notifyItemInserted(index);
    }

    /**
     * Reapplies the tile size and a fresh horizontal layout manager without notifying the adapter.
     */
    public void resizeSmall(){
        mSmallViewAdapter.resizeItem();
    }

    /***
     * 副屏移除指定用户
     * @param user
     */
    public void removeSmallUser(User user){
        if (!mSmallDefaultUsersList.contains(user)){
            return;
        }
        // -1 when this small member currently sits in the main area after a switch.
        int index = mSmallUsersList.indexOf(user);
        mSmallDefaultUsersList.remove(user);
        mUserSurfaceMap.remove(user);

        // As in removeMainUser, both areas are reset to their defaults, which already exclude this
        // user.
        if (index < 0){
            switchToDefaultLayout();
            return;
        }
        mSmallUsersList.remove(index);

        if (mSmallUsersList.isEmpty()){
            mSmallViewContainer.setVisibility(View.GONE);
        }else{
            mSmallViewContainer.setVisibility(View.VISIBLE);
        }
        mSmallViewAdapter.resizeItem();
        mSmallViewAdapter.notifyItemRemoved(index);
    }

    /**
     * Only the small defaults are cleared; switchToDefaultLayout then empties the strip and
     * restores the main defaults in the main area.
     */
    public void removeAllSmallUser(){
        mSmallDefaultUsersList.clear();
        switchToDefaultLayout();
    }

    /**
     * 切换至初始布局: 主屏和副屏恢复为默认用户集合.
     */
    private void switchToDefaultLayout(){
        // Both displayed lists are replaced by their defaults, which undoes every exchange made by
        // switchView.
        mSmallUsersList.clear();
        mSmallUsersList.addAll(mSmallDefaultUsersList);

        // The main item size depends on the count, so it is only recomputed when the count is
        // about to change, and then from the restored list.
        boolean countChanges = mMainDefaultUsersList.size() != mMainUsersList.size();

        mMainUsersList.clear();
        mMainUsersList.addAll(mMainDefaultUsersList);
        if (countChanges){
            mMainViewAdapter.resizeItem();
        }
        // A full data set change rebinds every item, because any user's position may have changed.
        mMainViewAdapter.notifyDataSetChanged();

        mSmallViewAdapter.resizeItem();
        mSmallViewAdapter.notifyDataSetChanged();

        // The visibility is decided after the reset, from the restored small list.
        if (mSmallUsersList.isEmpty()){
            mSmallViewContainer.setVisibility(View.GONE);
        }else{
            mSmallViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 切换两个用户的位置
     */
    public void switchView(User user1, User user2){
        // First assume that user1 is in the main area and user2 is in the strip.
        int index1 = mMainUsersList.indexOf(user1);
        int index2 = mSmallUsersList.indexOf(user2);
        boolean isBig = true;

        // Otherwise the roles are reversed; isBig records which of the two users was in the main
        // area.
        if (index1 < 0){
            index1 = mMainUsersList.indexOf(user2);
            index2 = mSmallUsersList.indexOf(user1);
            isBig = false;
        }

        // Throws unless the pair is split across the two areas, for example when both users are in
        // the strip.
        if (index1 < 0 || index2 < 0){
            throw new RuntimeException("unkown user to switch, user1 = " + user1 + " ,user2 = " + user2);
        }

        // Both branches exchange the two users: with main [A, B] and strip [C], switchView(B, C)
        // gives main [A, C] and strip [B].
        if (isBig){
            mMainUsersList.set(index1, user2);
            mSmallUsersList.set(index2, user1);
        }else{
            mMainUsersList.set(index1, user1);
            mSmallUsersList.set(index2, user2);
        }
        // Only the two changed positions rebind, and each bind moves the swapped wrapper into its
        // new item.
        mMainViewAdapter.notifyItemChanged(index1);
        mSmallViewAdapter.notifyItemChanged(index2);
    }


    /***
     *
     *  副屏的SmallVideoViewAdapter 适配器
     *
     */
    private class SmallVideoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public SmallVideoViewAdapter(Context ctx){
            // This sets the adapter's own context field, which hides the outer one; resizeItem
            // uses it for display metrics and the layout manager.
            context = ctx;
            resizeItem();
            setHasStableIds(true);
        }

        private Context context;
        protected int mItemWidth;
        protected int mItemHeight;

        /**
         * Every tile gets the same width and height, CommonUtils.dip2px of 100, whatever the
         * count, and the strip gets a new horizontal LinearLayoutManager.
         */
        private void resizeItem(){
            final int count = mSmallUsersList.size();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            mItemWidth = CommonUtils.dip2px(context, 100);
            mItemHeight = CommonUtils.dip2px(context, 100);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mSmallViewContainer.setLayoutManager(linearLayoutManager);
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.i("SmallVideoViewAdapter", "onCreateViewHolder viewType: "+viewType);

            // attachToRoot is false because RecyclerView attaches item views itself.
            RelativeLayout root = (RelativeLayout) mInflater.inflate(R.layout.video_view_recycle_item1, parent, false);
            return new VideoSmallViewHold(root);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Log.i("SmallVideoViewAdapter", "onBindViewHolder position: "+position);

            VideoSmallViewHold videoItemViewHolder = (VideoSmallViewHold) holder;
            // The tile size is written into the inflated layout params on every bind, so a reused
            // holder takes the current size.
            videoItemViewHolder.rootRelativeLayout.getLayoutParams().width = mItemWidth;
            videoItemViewHolder.rootRelativeLayout.getLayoutParams().height = mItemHeight;
            User nUser = mSmallUsersList.get(position);
            if(userMap.get(nUser)!=null){
                videoItemViewHolder.memberName.setText(userMap.get(nUser));
            }
            if(nUser.equals(myUserId)){
                videoItemViewHolder.memberName.setText("我");
            }
            videoItemViewHolder.user = nUser;
            // The user must still have an entry in mUserSurfaceMap; the wrapper found here is what
            // the tile displays.
            videoItemViewHolder.surfaceViewRoot = mUserSurfaceMap.get(videoItemViewHolder.user);
            View surface = videoItemViewHolder.surfaceViewRoot.findViewById(R.id.view_ws_surface_view);
            int childCount = videoItemViewHolder.rootRelativeLayout.getChildCount();
            // Small tiles turn media overlay on and main items turn it off, so a small SurfaceView
            // draws above the main one; auto camera control is off here and on in the main
            // adapter.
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

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // -1 is RelativeLayout.TRUE, the same as the one-argument addRule used elsewhere.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            // A View can have only one parent, so the wrapper is first taken out of whichever main
            // or small item held it.
            removeSurfaceWrapViewFromParent(videoItemViewHolder.surfaceViewRoot);
            videoItemViewHolder.surface_view_container.addView(videoItemViewHolder.surfaceViewRoot, layoutParams);
            videoItemViewHolder.rootRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user1 = mSmallUsersList.get(position);
                    User user2 = null;
                    // Clicking a tile swaps it with the first main user; if the main list is
                    // empty, the click does nothing.
                    if (!mMainUsersList.isEmpty()){
                        user2 = mMainUsersList.get(0);
                    }
                    Log.i("SmallVideoView", "switch view user1 = " + user1 + " , user2 = " + user2);
                    if (user2 != null) {
                        switchView(user1, user2);
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            return mSmallUsersList.size();
        }

        @Override
        public long getItemId(int position) {
            // The id joins the user's toString with the identity hash of its wrapper and hashes
            // the result, so a user who is re-added with a new wrapper gets a new id.
            User obj = mSmallUsersList.get(position);
            View sur = mUserSurfaceMap.get(obj);
            String key = obj.toString() + System.identityHashCode(sur);
            return key.hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // All tiles share one view type, so any holder can be reused for any position.
            return 0;
        }
    }


    /**
     * Holds a tile's root, its name label and the inner container that receives the video wrapper;
     * user and surfaceViewRoot are replaced on each bind.
     */
    public class VideoSmallViewHold extends RecyclerView.ViewHolder {
        User user;
        View surfaceViewRoot;

        /**
         * 最外层view
         */
        RelativeLayout rootRelativeLayout;

        TextView memberName;

        RelativeLayout surface_view_container;

        public VideoSmallViewHold(View itemView) {
            super(itemView);
            rootRelativeLayout = (RelativeLayout) itemView;
            memberName = (TextView) itemView.findViewById(R.id.memberName);
            surface_view_container = (RelativeLayout)rootRelativeLayout.findViewById(R.id.surface_view_container);
        }
    }

    /***
     *
     *  主屏的adapter
     *
     */
    private class MainVideoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public MainVideoViewAdapter(Context ctx) {
            // As in the small adapter, this fills the adapter's own context field before
            // resizeItem reads it.
            context = ctx;
            resizeItem();
            setHasStableIds(true);
        }

        private Context context;
        protected int mItemWidth;
        protected int mItemHeight;

        /**
         * Picks a grid from the user count and divides the display by it: 0 or 1 user fills the
         * screen, 2 users stack as full-width halves, and 3 or more share quarters, so a 1080x1920
         * display with three users gives each item 540x960.
         */
        private void resizeItem() {
            final int itemCount = mMainUsersList.size();
            int colNum, rowNum;
            // The count of 2 is tested first because the next test, count below 3, would also
            // match it.
            if(itemCount == 2){
                colNum = 1;
                rowNum = 2;
            }else if(itemCount < 3){
                colNum = 1;
                rowNum = 1;
            }else {
                colNum = 2;
                rowNum = 2;
            }

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            // Integer division of the full display size, not of the container's size.
            mItemWidth = outMetrics.widthPixels / colNum;
            mItemHeight = outMetrics.heightPixels / rowNum;

            int count = mMainUsersList.size();

            // One column is a vertical list; two columns are a grid of two spans.
            if(colNum<2){
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                mMainViewContainer.setLayoutManager(linearLayoutManager);
            }else if(colNum>=2&&colNum<=4){
                // With five or more users the grid keeps the quarter size and simply adds rows.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(context,2,GridLayoutManager.VERTICAL,false);
                mMainViewContainer.setLayoutManager(gridLayoutManager);
            }

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.i("MainVideoViewAdapter", "onCreateViewHolder viewType: "+viewType);

            RelativeLayout root = (RelativeLayout) mInflater.inflate(R.layout.video_view_recycle_item_main, parent, false);
            VideoViewHold videoViewHold = new VideoViewHold(root);
            // viewType equals the position (see getItemViewType), so this indexes the user at that
            // position; onBindViewHolder replaces it on every bind.
            videoViewHold.user = mMainUsersList.get(viewType);
            return videoViewHold;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Log.i("MainVideoViewAdapter", "onBindViewHolder position: "+position);

            VideoViewHold videoItemViewHolder = (VideoViewHold) holder;
            // The size is set on every bind: a holder reused from the pool keeps the size of the
            // count it was last bound for.
            videoItemViewHolder.rootRelativeLayout.getLayoutParams().width = mItemWidth;
            videoItemViewHolder.rootRelativeLayout.getLayoutParams().height = mItemHeight;
            User user = mMainUsersList.get(position);

            User oldUser = videoItemViewHolder.user;
            videoItemViewHolder.user = user;
            // Clearing the item first drops the previous wrapper and any title, so the item ends
            // up with one wrapper and at most one title.
            videoItemViewHolder.rootRelativeLayout.removeAllViews();
            videoItemViewHolder.surfaceViewRoot = mUserSurfaceMap.get(videoItemViewHolder.user);
            View surface = videoItemViewHolder.surfaceViewRoot.findViewById(R.id.view_ws_surface_view);
            int childCount = videoItemViewHolder.rootRelativeLayout.getChildCount();
            if (childCount == 0){
                // The wrapper may still sit in a small tile or in another main item, and it has to
                // be detached before it is added here.
                removeSurfaceWrapViewFromParent(videoItemViewHolder.surfaceViewRoot);
                if (surface instanceof SurfaceView) {
                    ((SurfaceView) surface).setZOrderMediaOverlay(false);
                    if (surface instanceof WSSurfaceView) {
                        ((WSSurfaceView) surface).setAutoCameraControl(true);
                    }
                } else if (surface instanceof TextureView) {
                    if (surface instanceof WSTextureView) {
                        ((WSTextureView) surface).setAutoCameraControl(true);
                    }
                }

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoItemViewHolder.rootRelativeLayout.addView(videoItemViewHolder.surfaceViewRoot, layoutParams);

                // The title is added after the wrapper, so it draws over the video; its margins
                // are in pixels, 200 down and 20 across.
                if( showMainTitle){
                    TextView title = new TextView(context);
                    title.setTextColor(Color.WHITE);
                    title.setBackgroundColor(Color.parseColor("#66000000"));
                    title.setText(userMap.get(user));
                    title.setPadding(8,2,8,2);

                    if(user.equals(myUserId)){
                        title.setText("我");
                    }

                    RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT) ;
                    titleLayout.topMargin = 200;
                    titleLayout.leftMargin = 20;
                    videoItemViewHolder.rootRelativeLayout.addView(title,titleLayout);
                }
            }
            // The main item click only logs the user at the bound position and does not switch
            // anything.
            videoItemViewHolder.rootRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User user1 = mMainUsersList.get(position);
                    Log.i("MainVideoViewr", "switch view userId = "+user1);
                }
            });
        }


        @Override
        public int getItemCount() {
            return mMainUsersList.size();
        }

        public User getItem(int pos){
            return mMainUsersList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            User obj = mMainUsersList.get(position);
            View sur = mUserSurfaceMap.get(obj);
            String key = obj.toString() + System.identityHashCode(sur);
            return key.hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position has its own view type, so a holder is reused only for the same
            // position.
            return position;
        }
    }


    /**
     * Holds a main item's root; user and surfaceViewRoot are set on each bind.
     */
    private class VideoViewHold extends RecyclerView.ViewHolder {
        User user;
        View surfaceViewRoot;

        /**
         * 最外层view
         */
        RelativeLayout rootRelativeLayout;

        public VideoViewHold(View itemView) {
            super(itemView);
            rootRelativeLayout = (RelativeLayout) itemView;
        }
    }

    /**
     * The parent is cast to RelativeLayout, so callers must pass a view whose parent, if it has
     * one, is a RelativeLayout; the wrappers and both kinds of item container are.
     */
    private final void removeSurfaceWrapViewFromParent(View surface) {
        ViewParent parent = surface.getParent();
        if (parent != null) {
            ((RelativeLayout) parent).removeView(surface);
        }
    }

    /**
     * The same detach step, for a view whose parent is a FrameLayout.
     */
    private final void removeTextViewFromParent(View textView) {
        ViewParent parent = textView.getParent();
        if (parent != null) {
            ((FrameLayout) parent).removeView(textView);
        }
    }
}
