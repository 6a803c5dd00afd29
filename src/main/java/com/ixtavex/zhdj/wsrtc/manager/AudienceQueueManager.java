/*
 * Shows the audience waiting list inside a given LinearLayout by handing add, remove and clear to
 * an AudienceQueue built in that layout, and turns taps on its items into listener callbacks. A
 * tap becomes onWaitingAgreeAction on the registered OnAudienceActionListener only when the tapped
 * view's direct parent is the waiting layout.
 */
package com.ixtavex.zhdj.wsrtc.manager;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixtavex.zhdj.wsrtc.view.AudienceQueue;

public class AudienceQueueManager implements AudienceQueue.ItemClickListener{
    private AudienceQueue mWaitingQueue = null;
    private LinearLayout mWaitingGroup = null;
    private Context mContext = null;

    public void setAudienceActionListener(OnAudienceActionListener onAudienceActionListener) {
        mOnAudienceActionListener = onAudienceActionListener;
    }

    public interface OnAudienceActionListener {
        void onWaitingAgreeAction(String userId, Object ext);
        void onChattingKickAction(String userId, Object ext);
    }

    /**
     * Optional; while it is null, taps on waiting users are ignored.
     */
    private OnAudienceActionListener mOnAudienceActionListener;

    public AudienceQueueManager(Context context, LinearLayout waitingGroup) {
        mContext = context;
        mWaitingGroup = waitingGroup;

        mWaitingQueue = new AudienceQueue(context, mWaitingGroup, null);
        mWaitingQueue.setItemClickListener(this);
    }

    public void addWaitingUser(String userId, Object ext) {
        mWaitingQueue.addUser(userId, ext);
    }

    public void removeWaitingUser(String userId) {
        mWaitingQueue.removeUser(userId);
    }

    public void moveToChatting(String userId, Object ext) {
        // Only takes the user off the waiting list; nothing is added to any other view here.
        removeWaitingUser(userId);
    }

    public void clearAll() {
        mWaitingQueue.clear();
    }

    @Override
    public void onItemClickListener(View view, String userId, Object ext) {
        // The parent is compared by identity, so a tapped view nested deeper than a direct child
        // of the waiting layout is not reported.
        if (view.getParent() == mWaitingGroup) {
            if (null != mOnAudienceActionListener) {
                mOnAudienceActionListener.onWaitingAgreeAction(userId, ext);
            }
        }
    }
}
