/*
 * Shows a row of round avatar views in a given container, one for each distinct user id, and
 * reports clicks on them. addUser and removeUser change the in-memory id list at once and then
 * post the matching view change to the container. The position of an id in mUserList is used as
 * the child index, so the list and the container's children must stay in the same order. Each
 * avatar carries its user id and an extra object as view tags, which onClick reads back and hands
 * to the listener set by setItemClickListener.
 */
package com.ixtavex.zhdj.wsrtc.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.ixtavex.zhdj.R;

import java.util.LinkedList;

public class AudienceQueue implements View.OnClickListener{

    private ViewGroup mContainer = null;
    private int VIEW_TAG_KEY_USER_ID = 1;
    private int VIEW_TAG_KEY_EXTRA = 2;
    /**
     * Ids in display order. addUser rejects empty and repeated ids, so the list holds neither.
     */
    private LinkedList<String> mUserList = new LinkedList<>();
    private Context mContext = null;
    private ItemClickListener mItemClickListener = null;

    public interface ItemClickListener {
        /**
         * AudienceView 点击监听
         * @param audienceView 控件
         * @param userId 用户Id
         * @param extro 附加的参数
         */
        void onItemClickListener(View audienceView, String userId, Object extro);
    }

    /**
     * Its length is the modulus that addUser uses when it picks an icon.
     */
    private final int[] mUserIcon = {R.mipmap.person_icon_0, R.mipmap.person_icon_1, R.mipmap.person_icon_2,
                                     R.mipmap.person_icon_3, R.mipmap.person_icon_4, R.mipmap.person_icon_5, R.mipmap.person_icon_6};

    /**
     * Each id goes through addUser, so empty and repeated ids are dropped, and a null container
     * makes every add do nothing.
     */
    public AudienceQueue(Context context, ViewGroup container, String[] userId) {
        mContext = context;
        mContainer = container;
        if (userId != null && userId.length > 0) {
            for (int i = 0; i < userId.length; i++) {
                addUser(userId[i]);
            }
        }
    }

    /**
     * 加入队列的动画
     */
    private LayoutAnimationController getLayoutAnimationController() {
        // Builds a two-second fade from 0.1 to full opacity, joined with a slide. The slide starts
        // at the container's X when the container has no children, or at the right edge of the
        // last child otherwise. Returns null when there is no container.
        if (mContainer == null) {
            return null;
        }
        float y = mContainer.getY();
        float containerX = mContainer.getX();
        float containerWidth = mContainer.getWidth();
        int viewcount = mContainer.getChildCount();
        float startX = 0;
        if (viewcount == 0) {
            startX = mContainer.getX();
        } else {
            View lastView = mContainer.getChildAt(viewcount - 1);
            startX = lastView.getX()+lastView.getWidth();
        }

        AnimationSet set = new AnimationSet(true);

        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
        // A duration set on an AnimationSet is passed on to each child animation, so both the fade
        // and the slide last 2000 ms.
        set.setDuration(2000);

        // Deltas go from startX to 0 on X, and Y stays at the constant offset y, so the only
        // motion is horizontal.
        TranslateAnimation translateAnimation = new TranslateAnimation(startX, 0, y, y);

        set.addAnimation(animation);
        set.addAnimation(translateAnimation);

        return new LayoutAnimationController(set);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void addUser(String userId, Object extro) {
        if (mContainer == null) {
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // A linear scan makes a second add of the same id return before any view is created.
        for (int i = 0 ; i < mUserList.size(); i++) {
            String beforeId = mUserList.get(i);
            if (userId.equals(beforeId)) {
                return;
            }
        }

        // The same user id always maps to the same one of the seven icons. Example: a hash of -15
        // gives abs 15, and 15 % 7 = 1, so person_icon_1 is used. Math.abs(Integer.MIN_VALUE)
        // stays negative, so the remainder is made non-negative as well.
        int hashCode = Math.abs(userId.hashCode());
        int index = Math.abs(hashCode%mUserIcon.length);
        final int resId = mUserIcon[index];
        // The id is recorded before the view task is posted. Tasks posted to one view run in
        // order, so a remove queued after this add acts on the added view.
        mUserList.add(userId);

        addView(userId, resId, extro);
    }

    public void addUser(String userId) {
        addUser(userId, null);
    }

    /**
     * Runs on the container's queue. It creates the avatar, tags it with the id and extra under
     * the keys that onClick reads, makes this object its click listener, and appends it as the
     * last child as a square sized from audience_icon_hight.
     */
    private void addView(final String userId, final int resId, final Object extro) {
        mContainer.post(new Runnable() {
            @Override
            public void run() {
                CircleImageView circleImageView = new CircleImageView(mContext);
                circleImageView.setImageResource(resId);
                int id = Math.abs(userId.hashCode());
                circleImageView.setId(id);
                circleImageView.setTag(R.id.id_view_tag_user_id, userId);
                circleImageView.setTag(R.id.id_view_tag_extra, extro);
                circleImageView.setBackground(null);
                circleImageView.setOnClickListener(AudienceQueue.this);
                circleImageView.setPadding(0,0,0,0);
                Resources resources = mContext.getResources();
                int size = resources.getDimensionPixelSize(R.dimen.audience_icon_hight);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size,size);
                mContainer.addView(circleImageView, params);
            }
        });
    }

    /**
     * Removes by position. This index came from mUserList before the id was dropped, and it
     * matches the child index only while children are added solely by addView, in list order.
     */
    private void removeView(final int index) {
        mContainer.post(new Runnable() {
            @Override
            public void run() {
                mContainer.removeViewAt(index);
            }
        });
    }



    public void removeUser(String userId) {
        if (mContainer == null) {
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        int indexOf = -1;
        for (int i = 0; i < mUserList.size(); i++) {
            String temp = mUserList.get(i);
            if (userId.equals(temp)) {
                indexOf = i;
                mUserList.remove(i);
                break;
            }
        }
        // -1 means the id was not found, and then no view is touched.
        if (indexOf > -1) {
            removeView(indexOf);
        }

    }

    public void clear() {
        if (mContainer == null) {
            return;
        }

        // The list empties at once. The views go when the posted task runs, after any add or
        // remove tasks that were queued earlier.
        mUserList.clear();
        mContainer.post(new Runnable() {
            @Override
            public void run() {
                mContainer.removeAllViews();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Reads back the tags set in addView. The extra is null when the user was added with
        // addUser(String).
        String userId = (String) view.getTag(R.id.id_view_tag_user_id);
        Object extro = view.getTag(R.id.id_view_tag_extra);
        Log.i("AudienceQueue", "userId : " + userId);
        if (mItemClickListener != null) {
            mItemClickListener.onItemClickListener(view, userId, extro);
        }
    }



}
