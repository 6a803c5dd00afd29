/*
 * Shows each user's video surface as a tile in a RecyclerView and can park all tiles in a cache
 * and bring them back. The adapter keeps two lists: smallList holds what is on screen, and
 * smallCacheList holds users waiting to be shown. addSmallUser and removeSmallUser only change the
 * cache. hideRecycleView moves every visible user into the cache, and showRecycleView appends the
 * cache to the visible list. When a tile is bound, its surface view is taken from its current
 * parent and put into the holder's container.
 */
package com.ixtavex.zhdj.wsrtc.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.ixtavex.zhdj.R;
import com.ixtavex.zhdj.wsrtc.object.UserSurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmallViewAdapter extends RecyclerView.Adapter<SmallViewAdapter.SmallViewHolder> {

    protected int mItemWidth;
    protected int mItemHeight;

    /**
     * The constructor replaces this with the caller's list itself, not a copy, so changes made
     * here are also seen by the caller.
     */
    private List<UserSurfaceView> smallList = new ArrayList<>();
    /**
     * Users held off screen; they appear only after the next showRecycleView.
     */
    private List<UserSurfaceView> smallCacheList = new ArrayList<>();
    private Map<Integer, SmallViewHolder> viewHolderMap;
    private Context context;

    public SmallViewAdapter(Context context, List<UserSurfaceView> list) {
        this.context = context;
        this.smallList = list;
        viewHolderMap = new HashMap<>();
    }

    @Override
    @NonNull
    public SmallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.video_view_recycle_item, parent, false);
        return new SmallViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SmallViewHolder holder, int position) {
        viewHolderMap.put(position, holder);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        View view = this.smallList.get(position).getSurfaceView();
        view.setId(R.id.view_ws_surface_view);
        // A surface view may still sit in an earlier holder's container, and Android's addView
        // throws IllegalStateException for a child that already has a parent, so it must be
        // detached first.
        removeSurfaceWrapViewFromParent(view);
        holder.relativeLayout.addView(view, layoutParams);

    }
    /**
     * Touches only the cache and sends no notification, so nothing changes on screen until
     * showRecycleView.
     */
    public void addSmallUser(UserSurfaceView view) {
        this.smallCacheList.add(view);
        return;
    }
    /**
     * A user that is already visible is not affected, because only the cache is searched.
     */
    public void removeSmallUser(UserSurfaceView view) {
        this.smallCacheList.remove(view);
        return;
    }
    /**
     * Moves every visible user into the cache, ahead of any user added since the last show, one
     * removal notification per item.
     */
    public void hideRecycleView() {
        int parked = 0;
        // always take the first item, the list shrinks on every removal
        while (this.getItemCount() > 0) {
            UserSurfaceView view = this.smallList.get(0);
            // The counter keeps the visible order at the front of the cache: visible [A,B] with
            // cache [C] becomes cache [A,B,C].
            this.smallCacheList.add(parked++, view);
            this.smallList.remove(view);
            // The removed item was always at index 0, so each notification uses index 0.
            notifyItemRemoved(0);
        }
    }
    /**
     * The cache is emptied once merged, so calling this twice without a hide in between adds no
     * user twice.
     */
    public void showRecycleView() {
        // Cached users go after the ones already visible: visible [D] with cache [A,B] gives
        // [D,A,B].
        smallList.addAll(smallCacheList);
        this.smallCacheList.clear();
        notifyDataSetChanged();
    }

    /**
     * Assumes that any parent is a RelativeLayout; a parent of another type throws
     * ClassCastException on the cast.
     */
    private final void removeSurfaceWrapViewFromParent(View surfaceSmallView) {
        ViewParent parent = surfaceSmallView.getParent();
        if (null != parent) {
            RelativeLayout parentContainer = (RelativeLayout) parent;
            parentContainer.removeView(surfaceSmallView);
        }
    }

    @Override
    public int getItemCount() {
        return this.smallList.size();
    }


    public class SmallViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout relativeLayout;

        public SmallViewHolder(View view) {
            super(view);
            relativeLayout = view.findViewById(R.id.surface_view_container);
        }

    }
}
