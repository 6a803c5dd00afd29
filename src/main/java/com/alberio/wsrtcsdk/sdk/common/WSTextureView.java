/*
 * Adds camera touch control to TextureRenderer: with a CameraProxy set and automatic control on,
 * lifting a single finger focuses at the touched point in manual focus mode, and each two-finger
 * move zooms one step in or out by comparing finger spacing with the previous event. Without a
 * proxy, or with automatic control off, touches go to the parent class. Constructors with style
 * arguments pass only context and attributes on.
 */
package com.alberio.wsrtcsdk.sdk.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alberio.wsrtcsdk.client.CameraProxy;
import com.alberio.wsrtcsdk.core.client.TextureRenderer;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.CameraHelper;

public class WSTextureView extends TextureRenderer {
    /**
     * Baseline spacing, reset on each pointer-down and updated after each move.
     */
    private float oldDist = 1f;

    private CameraProxy mCameraProxy = null;
    private boolean mAutoCameraControl = true; // 自动控制镜头的开关：指双指捏合和单指点击，默认为true
    private boolean mIsCameraManualFocusMode = false; // 是否为手动聚焦模式：指单指点击对焦，默认为false

    public WSTextureView(Context context) {
        super(context, null);
        ALog.i("WSView", "WSTextureView...");
    }

    public WSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WSTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WSTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
    }

    /**
     * Distance between pointers 0 and 1, e.g. 3 and 4 apart on the axes gives 5; only called with
     * two or more pointers down.
     */
    private static float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public boolean isAutoCameraControl() {
        return mAutoCameraControl;
    }

    public boolean isCameraManualFocusMode() {
        return mIsCameraManualFocusMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 未设置 cameraProxy 或关闭自动控制时，交由父类处理
        if (mCameraProxy == null || !mAutoCameraControl) {
            return super.onTouchEvent(event);
        }
        if (event.getPointerCount() == 1) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (mIsCameraManualFocusMode) {
                    // Normalised to the view size, e.g. y 480 on a 960-pixel-high view gives 0.5.
                    float x = event.getX() / getWidth();
                    float y = event.getY() / getHeight();
                    mCameraProxy.focus(CameraHelper.getTouchFocusRect(getContext(), x, y, 1.0f));
                }
            }
        } else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Resets the baseline so zooming starts from the spacing when the extra finger
                    // lands, not a stale value.
                    oldDist = getFingerSpacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newDist = getFingerSpacing(event);
                    // A single step per move event; unchanged spacing makes no call.
                    if (newDist > oldDist) {
                        mCameraProxy.zoom(true); // 调节距离
                    } else if (newDist < oldDist) {
                        mCameraProxy.zoom(false); // 调节距离
                    }
                    oldDist = newDist;
                    break;
            }
        }
        // Returning true keeps the gesture's events coming to this view even when none of them
        // acts.
        return true;
    }

    public void setAutoCameraControl(boolean autoCameraControl) {
        mAutoCameraControl = autoCameraControl;
    }

    public void setCameraManualFocusMode(boolean isMFMode) {
        mIsCameraManualFocusMode = isMFMode;
    }

    public void setCameraProxy(CameraProxy cameraProxy) {
        mCameraProxy = cameraProxy;
    }
}
