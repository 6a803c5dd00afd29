/*
 * Lays out video views for users in two RecyclerViews: a main area that fills the screen as a list
 * or a two-column grid, and a horizontal strip of fixed-size small tiles. Each add wraps the given
 * surface view in a black RelativeLayout stored in mUserSurfaceMap, and an adapter moves that
 * wrapper into a row when it binds. Each area keeps two lists. The Default list records who was
 * added, while the displayed list is what the adapter shows, and the two can differ after
 * switchView swaps a main user with a small one. switchToDefaultLayout copies the Default lists
 * back, and the add, remove and switch methods notify the adapters after changing the lists.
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

public class CopyLiveViewManager<User> {

    Context context;
    /**
     * Maps to display names. The small adapter looks a name up using the user object itself as the
     * key.
     */
    private Map<String,String> userMap = new HashMap<>();

    WsConstant appInfo;

    public void setUserMap(Map<String, String> userMap){
        this.userMap = userMap;
    }


    /**
     * Main users as currently displayed. The main adapter reads positions from this list.
     */
    private ArrayList<User> mMainUsersList = new ArrayList<>();
    /**
     * Main users as added. Whether addMainUser and removeMainUser act depends on membership in
     * this list.
     */
    private ArrayList<User> mMainDefaultUsersList = new ArrayList<>();

    private ArrayList<User> mSmallUsersList = new ArrayList<>();
    private ArrayList<User> mSmallDefaultUsersList = new ArrayList<>();


    /**
     * Wrapper view for each user, shared by both adapters. An entry is replaced on each add and
     * dropped on removal of that user.
     */
    private HashMap<User, View> mUserSurfaceMap = new HashMap<>(4);

    private RecyclerView mMainViewContainer;
    private RecyclerView mSmallViewContainer;

    private MainVideoViewAdapter mMainViewAdapter;
    private SmallVideoViewAdapter mSmallViewAdapter;

    private LayoutInflater mInflater;


    /**
     * Each adapter's constructor calls resizeItem, which sets a layout manager on its container
     * field. So each container field must be assigned before its adapter is created, as it is
     * here.
     */
    public CopyLiveViewManager(RecyclerView mainVideoViewContainer, RecyclerView smallVideoViewContainer, Context context) {
        this.context = context;
        mMainViewContainer = mainVideoViewContainer;
        mMainViewAdapter = new MainVideoViewAdapter(context);
        mMainViewAdapter.setHasStableIds(true);
        mMainViewContainer.setItemAnimator(new NoAlphaItemAnimator());
        mMainViewContainer.setAdapter(mMainViewAdapter);


        mSmallViewContainer = smallVideoViewContainer;
        mSmallViewAdapter = new SmallVideoViewAdapter(context);
        mSmallViewAdapter.setHasStableIds(true);
        mSmallViewContainer.setAdapter(mSmallViewAdapter);
        mSmallViewContainer.setHasFixedSize(true);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }





    /**
     * Appends the user to the end of both main lists and notifies an insertion at the old size.
     * For example, with 2 users the new row goes in at position 2, and resizeItem first sees 3
     * users and switches to the two-column grid.
     */
    public void addMainUser(User user, View surfaceView) {

        if (mMainDefaultUsersList.contains(user)) {
            //已是主画面用户则忽略，防止多次调用
            return;
        }

        int position = mMainUsersList.size();

        mMainUsersList.add(user);
        mMainDefaultUsersList.add(user);

        // A view can have only one parent, so surfaceView is detached from any earlier wrapper
        // first, as in addSmallUser.
        RelativeLayout relativeLayoutWrap = new RelativeLayout(surfaceView.getContext());
        relativeLayoutWrap.setBackgroundColor(Color.BLACK);

        final RelativeLayout.LayoutParams lpForSurFaceRoot = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lpForSurFaceRoot.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setId(R.id.view_ws_surface_view);
        removeSurfaceWrapViewFromParent(surfaceView);
        relativeLayoutWrap.addView(surfaceView, lpForSurFaceRoot);
        mUserSurfaceMap.put(user, relativeLayoutWrap);
        mMainViewAdapter.resizeItem();
        mMainViewAdapter.notifyItemInserted(position);
    }

    /**
     * A user that is in the Default list but missing from the displayed main list was swapped into
     * the strip by switchView. In that case both areas are rebuilt from the Default lists instead
     * of removing a single row.
     */
    public void removeMainUser(User user) {
        if (!mMainDefaultUsersList.contains(user)) {
            //不是主画面用户则忽略，防止多次调用
            return;
        }
        int position = mMainUsersList.indexOf(user);

        mMainDefaultUsersList.remove(user);

        mUserSurfaceMap.remove(user);

        if (position < 0) {
            switchToDefaultLayout();
        } else {
            mMainUsersList.remove(position);
            mMainViewAdapter.resizeItem();
            mMainViewAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Same as addMainUser but for the strip, whose visibility follows whether it has any users.
     */
    public void addSmallUser(User user, View surfaceView) {
        if (mSmallDefaultUsersList.contains(user)) {
            //已是小画面用户则忽略，防止多次调用
            return;
        }

        int position = mSmallUsersList.size();

        mSmallUsersList.add(user);
        mSmallDefaultUsersList.add(user);

        RelativeLayout relativeLayoutWrap = new RelativeLayout(surfaceView.getContext());
        relativeLayoutWrap.setBackgroundColor(Color.BLACK);

        final RelativeLayout.LayoutParams lpForSurFaceRoot = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceView.setId(R.id.view_ws_surface_view);
        removeSurfaceWrapViewFromParent(surfaceView);
        relativeLayoutWrap.addView(surfaceView, lpForSurFaceRoot);
        mUserSurfaceMap.put(user, relativeLayoutWrap);

        // The list has just grown, so this makes the strip visible.
        if (mSmallUsersList.isEmpty()) {
            mSmallViewContainer.setVisibility(View.GONE);
        } else {
            mSmallViewContainer.setVisibility(View.VISIBLE);
        }

        mSmallViewAdapter.resizeItem();
        mSmallViewAdapter.notifyItemInserted(position);
    }

    /**
     * Only reassigns sizes and installs a new layout manager, with no notify, so rows already
     * shown keep their old size until they are rebound.
     */
    public void resizeSmall(){
        mSmallViewAdapter.resizeItem();
    }

    /**
     * Like removeMainUser: a user swapped into the main area triggers a full rebuild from the
     * Default lists instead of a single-row removal.
     */
    public void removeSmallUser(User user) {
        if (!mSmallDefaultUsersList.contains(user)) {
            //不是小画面用户则忽略，防止多次调用
            return;
        }
        int position = mSmallUsersList.indexOf(user);

        mSmallDefaultUsersList.remove(user);

        mUserSurfaceMap.remove(user);

        if (position < 0) {
            switchToDefaultLayout();
        } else {
            mSmallUsersList.remove(position);
            if (mSmallUsersList.isEmpty()) {
                mSmallViewContainer.setVisibility(View.GONE);
            } else {
                mSmallViewContainer.setVisibility(View.VISIBLE);
            }

            mSmallViewAdapter.resizeItem();
            mSmallViewAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Empties only the Default small list. switchToDefaultLayout then empties the displayed strip
     * and undoes any swap. The wrappers stay in mUserSurfaceMap.
     */
    public void removeAllSmallUser(){
        mSmallDefaultUsersList.clear();
        switchToDefaultLayout();
    }

    /**
     * Puts both displayed lists back to their Default contents and refreshes both adapters.
     * resizeItem runs after the restore and before notifyDataSetChanged, so that new item sizes
     * use the restored count.
     */
    private void switchToDefaultLayout() {
        mSmallUsersList.clear();
        mSmallUsersList.addAll(mSmallDefaultUsersList);

        // Computed before the main list is overwritten. When the count is unchanged, for example
        // when only a swap is undone, the current item sizes still hold and resizeItem is skipped.
        boolean countChanges = mMainDefaultUsersList.size() != mMainUsersList.size();


        mMainUsersList.clear();
        mMainUsersList.addAll(mMainDefaultUsersList);
        if (countChanges) {
            mMainViewAdapter.resizeItem();
        }
        mMainViewAdapter.notifyDataSetChanged();


        mSmallViewAdapter.resizeItem();
        mSmallViewAdapter.notifyDataSetChanged();

        if (mSmallUsersList.isEmpty()) {
            mSmallViewContainer.setVisibility(View.GONE);
        } else {
            mSmallViewContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Swaps one main user with one small user in the displayed lists only, taking the arguments in
     * either order. Example: main [A] and small [B, C]. switchView(C, A) finds no C in main, so it
     * reverses the roles: main 0 becomes C and small 1 becomes A. The Default lists are left
     * unchanged, which is how removal later detects the swap.
     */
    public void switchView(User user1, User user2) {
        int mainPosition = mMainUsersList.indexOf(user1);
        int smallPosition = mSmallUsersList.indexOf(user2);
        boolean firstIsMain = true;

        if (mainPosition < 0) {
            firstIsMain = false;
            mainPosition = mMainUsersList.indexOf(user2);
            smallPosition = mSmallUsersList.indexOf(user1);
        }

        // Throws unless the pair is exactly one displayed main user and one displayed small user.
        if (mainPosition < 0 || smallPosition < 0) {
            throw new RuntimeException("unkown user to switch, user1 = " + user1 + " ,user2 = " + user2);
        }

        if (firstIsMain) {
            mMainUsersList.set(mainPosition, user2);
            mSmallUsersList.set(smallPosition, user1);
        } else {
            mMainUsersList.set(mainPosition, user1);
            mSmallUsersList.set(smallPosition, user2);
        }

        // Both counts are unchanged, so no resizeItem is needed before these notifications.
        mMainViewAdapter.notifyItemChanged(mainPosition);
        mSmallViewAdapter.notifyItemChanged(smallPosition);
    }


    /**
     * Holder for main rows. The inflated root must be a RelativeLayout, since the constructor
     * casts it and the wrapper is added to it.
     */
    private class VideoViewHold extends RecyclerView.ViewHolder {
        RelativeLayout rootRelativeLayout;
        User user;
        View surfaceViewRoot;

        public VideoViewHold(View itemView) {
            super(itemView);
            rootRelativeLayout = (RelativeLayout) itemView;
        }
    }

    /**
     * Shows mMainUsersList. The view type equals the position, so a holder is only ever reused at
     * the position it was created for.
     */
    private class MainVideoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        protected int mItemWidth;
        protected int mItemHeight;

        public MainVideoViewAdapter(Context context) {
            this.context = context;
            resizeItem();
            setHasStableIds(true);
        }

        /**
         * Picks sizes from the count: 0 or 1 users fill the screen, 2 users stack at half height,
         * and 3 or more use half width and half height. For example, a 1080x1920 screen with 3
         * users gives 540x960 items. One span is a vertical list, two spans a grid.
         */
        private void resizeItem() {
            int itemCount = mMainUsersList.size();

            int spanCount = -1;
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metric = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metric);
            if (itemCount == 2) {
                spanCount = 1;
                mItemWidth = metric.widthPixels / spanCount;
                mItemHeight = metric.heightPixels / 2;
            } else if (itemCount >= 3) {
                spanCount = 2;
                mItemWidth = metric.widthPixels / spanCount;
                mItemHeight = metric.heightPixels / 2;
            } else {
                spanCount = 1;
                mItemWidth = metric.widthPixels / spanCount;
                mItemHeight = metric.heightPixels / spanCount;
            }
            itemCount = mMainUsersList.size();
            if (spanCount < 2) {
                mMainViewContainer.setLayoutManager(new LinearLayoutManager(context));
            } else if (spanCount >= 2 && spanCount <= 4) {
                mMainViewContainer.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.i("MainVideoViewAdapter", "onCreateViewHolder viewType: " + viewType);

            RelativeLayout viewWrap = (RelativeLayout) mInflater
                    .inflate(R.layout.video_view_recycle_item_main, parent, false);
            VideoViewHold holder = new VideoViewHold(viewWrap);
            // viewType equals the position at creation time, so this is the user shown at that
            // position then.
            holder.user = mMainUsersList.get(viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            Log.i("MainVideoViewAdapter", "onBindViewHolder position: " + position);

            VideoViewHold holder = (VideoViewHold) viewHolder;
            // Sized on every bind, as a reused holder keeps the size of an earlier count.
            holder.rootRelativeLayout.getLayoutParams().width = mItemWidth;
            holder.rootRelativeLayout.getLayoutParams().height = mItemHeight;
            User user = mMainUsersList.get(position);
            User userResult = holder.user;
            holder.user = user;
            // The row is emptied first. This makes the child-count check below true on every bind,
            // so the wrapper is moved in again each time.
            holder.rootRelativeLayout.removeAllViews();

            // The map lookup returns null for a user that was never added through addMainUser or
            // addSmallUser, and findViewById on it then throws.
            holder.surfaceViewRoot = mUserSurfaceMap.get(user);
            View surfaceView = holder.surfaceViewRoot.findViewById(R.id.view_ws_surface_view);

            if(holder.rootRelativeLayout.getChildCount() == 0) {
                removeSurfaceWrapViewFromParent(holder.surfaceViewRoot);/*从原来的容器移除surfaceView*/
                // In the main area a SurfaceView is not drawn as a media overlay and automatic
                // camera control is on. The small adapter sets the opposite values.
                if (surfaceView instanceof SurfaceView) {
                    ((SurfaceView) surfaceView).setZOrderMediaOverlay(false);
                    if (surfaceView instanceof WSSurfaceView) {
                        //设置WSSurfaceView自动处理摄像头帧
                        ((WSSurfaceView) surfaceView).setAutoCameraControl(true);
                    }
                } else {
                    if (surfaceView instanceof TextureView) {
                        if (surfaceView instanceof WSTextureView) {
                            ((WSTextureView) surfaceView).setAutoCameraControl(true);
                        }

                    }
                }

                final RelativeLayout.LayoutParams relativeLayoutLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                relativeLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.rootRelativeLayout.addView(holder.surfaceViewRoot, relativeLayoutLP);
            }
            // Clicks on a main row only log the user at the position captured at bind time.
            holder.rootRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("MainVideoViewr","switch view userId = " + mMainUsersList.get(position));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mMainUsersList.size();
        }

        public User getItem(int position) {
            return mMainUsersList.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Id built from the user's toString plus the wrapper's identity hash, so re-adding a
            // user with a new wrapper gives the row a new stable id.
            User user = mMainUsersList.get(position);
            View view = mUserSurfaceMap.get(user);
            String id = user.toString() + System.identityHashCode(view);
            return id.hashCode();
        }


    }

    /**
     * Detaches a view from its current parent so it can be added elsewhere, since a view can have
     * only one parent. The parent is cast to RelativeLayout, so any other parent type throws
     * ClassCastException.
     */
    private final void removeSurfaceWrapViewFromParent(View surfaceView) {
        ViewParent oldVPRoot = surfaceView.getParent();
        if (oldVPRoot != null) {
            RelativeLayout rlParentRoot = ((RelativeLayout) oldVPRoot);
            rlParentRoot.removeView(surfaceView);
        }
    }

    /**
     * Holder for strip tiles. The wrapper goes into the surface_view_container child, and
     * memberName holds the label from userMap.
     */
    public class VideoSmallViewHold extends RecyclerView.ViewHolder{

        TextView memberName;
        RelativeLayout rootRelativeLayout;
        RelativeLayout surfaceViewRelativeLayout;
        View surfaceViewRoot;
        User user;


        public VideoSmallViewHold(View view){
            super(view);
            rootRelativeLayout = (RelativeLayout)view;
            surfaceViewRelativeLayout=(RelativeLayout)view.findViewById(R.id.surface_view_container);
            memberName = (TextView)view.findViewById(R.id.memberName);
        }

    }

    /**
     * Every row has view type 0, so holders are recycled across positions. onBindViewHolder uses
     * holder.user to tell a reused holder from one already showing the same user.
     */
    private class SmallVideoViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        protected int mItemWidth;
        protected int mItemHeight;


        public SmallVideoViewAdapter(Context context) {
            this.context = context;
            resizeItem();
            setHasStableIds(true);
        }

        /**
         * Tile size is fixed at 200 by 100 dp through CommonUtils.dip2px, whatever the count. Each
         * call installs a new horizontal LinearLayoutManager.
         */
        private void resizeItem() {
            int itemCount = mSmallUsersList.size();

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metric = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metric);

            mItemWidth = CommonUtils.dip2px(context, 200);
            mItemHeight = CommonUtils.dip2px(context, 100);
            itemCount = mSmallUsersList.size();

            LinearLayoutManager manager = new LinearLayoutManager(context);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
            mSmallViewContainer.setLayoutManager(manager);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Log.i("SmallVideoViewAdapter", "onCreateViewHolder viewType: " + viewType);

            RelativeLayout viewWrap = (RelativeLayout) mInflater
                    .inflate(R.layout.video_view_recycle_item, parent, false);
            return new VideoSmallViewHold(viewWrap);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            Log.i("SmallVideoViewAdapter", "onBindViewHolder position: " + position);
            VideoSmallViewHold holder = (VideoSmallViewHold) viewHolder;

            holder.rootRelativeLayout.getLayoutParams().width = mItemWidth;
            holder.rootRelativeLayout.getLayoutParams().height = mItemHeight;

            User user = mSmallUsersList.get(position);

            // An identity check. A recycled holder that showed another user has its old wrapper
            // cleared, while a rebind of the same user keeps its child and skips the re-attach
            // below.
            if (holder.user != user){
                holder.user = user;
                holder.surfaceViewRelativeLayout.removeAllViews();
            }

            holder.surfaceViewRoot = mUserSurfaceMap.get(holder.user);


            // The label changes only when userMap holds a name for this user. Otherwise it keeps
            // the text it already had.
            if(userMap.get(user) != null){
                holder.memberName.setText(userMap.get(user));
            }



            View surfaceView = holder.surfaceViewRoot.findViewById(R.id.view_ws_surface_view);

            // True for a fresh holder, or for one whose user just changed.
            if (holder.surfaceViewRelativeLayout.getChildCount() == 0) {
                removeSurfaceWrapViewFromParent(holder.surfaceViewRoot);/*从原来的容器移除surfaceView*/

                // Strip tiles draw a SurfaceView as a media overlay, so it appears above the
                // full-screen main surface, and automatic camera control is switched off.
                if (surfaceView instanceof SurfaceView) {
                    ((SurfaceView) surfaceView).setZOrderMediaOverlay(true);
                    if (surfaceView instanceof WSSurfaceView) {
                        ((WSSurfaceView) surfaceView).setAutoCameraControl(false);
                    }
                } else {
                    if (surfaceView instanceof TextureView) {
                        if (surfaceView instanceof WSTextureView) {
                            ((WSTextureView) surfaceView).setAutoCameraControl(false);
                        }
                    }

                }

                final RelativeLayout.LayoutParams relativeLayoutLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // -1 is RelativeLayout.TRUE, so this has the same effect as the one-argument
                // addRule.
                relativeLayoutLP.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
                holder.surfaceViewRelativeLayout.addView(holder.surfaceViewRoot, relativeLayoutLP);
            }

            holder.rootRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps the tapped tile with the first main user, using the position captured
                    // at bind time. Nothing happens when the main area is empty.
                    User user1 = mSmallUsersList.get(position);
                    User user2 = mMainUsersList.isEmpty() ? null : mMainUsersList.get(0);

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
            // Same id scheme as the main adapter: toString plus the wrapper's identity hash.
            User user = mSmallUsersList.get(position);

            View view = mUserSurfaceMap.get(user);
            String id = user.toString() + System.identityHashCode(view);
            return id.hashCode();
        }
    }


}
