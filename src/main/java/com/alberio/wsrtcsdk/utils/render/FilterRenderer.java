/*
 * Holds at most one style filter, which StyleFilterLoader creates from a style name, and routes
 * frames through it. The renderer remembers the latest display size, output size and level so that
 * a filter built later by loadStyle gets the same settings. setSize and setLevel also push changes
 * to the current filter. drawFrame passes the texture through unchanged when no filter exists, and
 * release destroys the filter and drops the buffers and the loader.
 */
package com.alberio.wsrtcsdk.utils.render;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;
import com.alberio.wsrtcsdk.utils.gl.filter.Rotation;
import com.alberio.wsrtcsdk.utils.gl.filter.RotationUtil;
import com.alberio.wsrtcsdk.utils.gl.style.StyleFilterLoader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FilterRenderer {
    private GlFilter filter = null;
    private StyleFilterLoader loader = null;
    private String styleName = null;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    /**
     * The default level is 5 until setLevel is called.
     */
    private int level = 5;

    public FilterRenderer() {
        loader = new StyleFilterLoader("wsfilter");

        vertexBuffer = ByteBuffer.allocateDirect(RotationUtil.CUBE.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        ((Buffer) vertexBuffer.put(RotationUtil.CUBE)).position(0);
        textureBuffer = ByteBuffer.allocateDirect(RotationUtil.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) textureBuffer.put(RotationUtil.getRotation(Rotation.NORMAL, false, true))).position(0);
    }

    public int drawFrame(int textureId) {
        // Returns the filter's output texture id, or the input id itself when no filter is loaded.
        return filter != null ? filter.onDrawFrame(textureId, vertexBuffer, textureBuffer) : textureId;
    }

    public int loadStyle(String style, Context context) {
        // A repeated non-null name returns 0 without rebuilding. A null name never matches, so it
        // always reloads.
        if (style != null && style.equals(styleName)) {
            return 0;
        }

        styleName = style;
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        String modelName = TextUtils.isEmpty(style) ? "" : "assets://style_model/filter_" + style + ".model";
        filter = loader.createStyleFilter(modelName, context);

        // The new filter takes the last sizes passed to setSize and the last level passed to
        // setLevel. Before the first setSize the sizes are 0 by 0.
        if (filter != null) {
            filter.init();
            filter.onDisplaySizeChanged(displayWidth, displayHeight);
            filter.onOutputSizeChanged(outputWidth, outputHeight);
            filter.setLevel(level);
        }

        // A failed style is not kept as current, so loading it again rebuilds it.
        if (filter != null && !filter.isInitialized()) {
            styleName = null;
            return -1;
        }

        // Also reached when the loader returned null: the name is kept and drawFrame passes frames
        // through.
        return 0;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setSize(int displayWidth, int displayHeight, int outputWidth, int outputHeight) {
        // Unchanged sizes return early, so the filter is not reinitialized.
        if (this.displayWidth == displayWidth && this.displayHeight == displayHeight
                && this.outputWidth == outputWidth && this.outputHeight == outputHeight) {
            return;
        }

        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;

        if (filter != null) {
            // init runs again on the existing filter before the new sizes are applied.
            filter.init();
            filter.onDisplaySizeChanged(this.displayWidth, this.displayHeight);
            filter.onOutputSizeChanged(this.outputWidth, this.outputHeight);
        }
    }

    /**
     * A second call finds every field already null and does nothing further. clear only resets
     * each buffer's position and limit; dropping the references lets the direct memory be
     * reclaimed.
     */
    public synchronized void release() {
        if (filter != null) {
            filter.destroy();
            filter = null;
        }

        if (vertexBuffer != null) {
            ((Buffer) vertexBuffer).clear();
            vertexBuffer = null;
        }

        if (textureBuffer != null) {
            ((Buffer) textureBuffer).clear();
            textureBuffer = null;
        }

        loader = null;
    }

    /**
     * The level is also stored when no filter exists. loadStyle applies it to a newly created
     * filter.
     */
    public void setLevel(int level) {
        this.level = level;
        if (filter != null) {
            filter.setLevel(level);
        }
    }

    public int getLevel() {
        return level;
    }
}
