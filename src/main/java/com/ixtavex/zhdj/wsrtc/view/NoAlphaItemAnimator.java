package com.ixtavex.zhdj.wsrtc.view;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * DefaultItemAnimator without the fades: added and removed items appear and go at once, changed
 * items are not cross-faded; moves still animate.
 */
public class NoAlphaItemAnimator extends DefaultItemAnimator {

    public NoAlphaItemAnimator() {
        // This stops changed items from going through the cross-fade of animateChange.
        setSupportsChangeAnimations(false);
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        // A reused view can still carry a partial alpha, so make it opaque before it shows.
        holder.itemView.setAlpha(1f);
        dispatchAddFinished(holder);
        // Returning false means nothing was queued, so runPendingAnimations has no work for this
        // holder.
        return false;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        dispatchRemoveFinished(holder);
        return false;
    }
}
