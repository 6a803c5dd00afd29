/*
 * Renders video through the WebRTC SurfaceViewRenderer and turns touches into camera commands on
 * an attached CameraProxy. With a proxy set and automatic control on, lifting a single finger
 * focuses at the touched point when manual focus mode is on, and each two-finger move zooms one
 * step in or out depending on whether the fingers moved apart or together; otherwise touches go to
 * the parent view. The three- and four-argument constructors pass only context and attributes to
 * the parent.
 */
package com.alberio.wsrtcsdk.sdk.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alberio.wsrtcsdk.client.CameraProxy;
import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.CameraHelper;
import com.alberio.wsrtcsdk.utils.render.AudioSink;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class WSSurfaceView extends SurfaceViewRenderer {
    /**
     * Finger spacing from the last pointer-down or move, the baseline that each move is compared
     * against.
     */
    private float oldDist = 1f;

    private CameraProxy mCameraProxy = null;
    private boolean mAutoCameraControl = true; // 自动控制镜头的开关：指双指捏合和单指点击，默认为true
    private boolean mIsCameraManualFocusMode = false; // 是否为手动聚焦模式：指单指点击对焦，默认为false

    public WSSurfaceView(Context context) {
        super(context, null);

        ALog.i("WSView", "WSSurfaceView...");
    }

    public WSSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WSSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WSSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs);
    }

    /**
     * Euclidean distance between the first two pointers, e.g. (0,0) and (3,4) give 5; it is
     * reached only when more than one pointer is down.
     */
    private static float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Uses the plain EGL config and a new AudioSink built from this view's context.
     */
    public void initWithBaseDrawer(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new AudioSink(this.getContext()));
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
                    // Touch position as a fraction of the view size, e.g. x 540 on a
                    // 1080-pixel-wide view gives 0.5.
                    float x = event.getX() / getWidth();
                    float y = event.getY() / getHeight();
                    mCameraProxy.focus(CameraHelper.getTouchFocusRect(getContext(), x, y, 1.0f));
                }
            }
        } else {
            // Masking drops the pointer index bits, so a second or third finger going down both
            // match ACTION_POINTER_DOWN.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = getFingerSpacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float newDist = getFingerSpacing(event);
                    // One zoom step per move event, whatever the size of the change; equal spacing
                    // does nothing.
                    if (newDist > oldDist) {
                        mCameraProxy.zoom(true); // 调节距离
                    } else if (newDist < oldDist) {
                        mCameraProxy.zoom(false); // 调节距离
                    }
                    oldDist = newDist;
                    break;
            }
        }
        // All events are consumed while gesture control is active, including ones that trigger
        // nothing.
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
