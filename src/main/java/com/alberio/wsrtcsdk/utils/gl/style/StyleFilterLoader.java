package com.alberio.wsrtcsdk.utils.gl.style;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.wsrtcsdk.utils.ResourceLoader;
import com.alberio.wsrtcsdk.utils.gl.cipher.ModelCipher;
import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Builds a style filter from a style model (a zip read through ResourceLoader). A model gives the
 * filter its shaders as the entries "fragment" and, optionally, "vertex". Without a model (none
 * shipped, unreadable, or without a fragment shader) there is no filter, and the caller passes
 * frames through.
 */
public class StyleFilterLoader {
    private final ModelCipher modelCipher;

    /**
     * The name is handed to the ModelCipher that reads every model this loader opens.
     */
    public StyleFilterLoader(String name) {
        modelCipher = new ModelCipher(name);
    }

    public GlFilter createStyleFilter(String uri, Context context) {
        // A null or empty uri means there is no style, so the caller passes frames through.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        Map<String, byte[]> model = ResourceLoader.loadResourceMap(uri, modelCipher, context);
        if (model == null || model.get("fragment") == null) {
            return null;
        }
        // Shader sources are decoded as UTF-8, whatever the platform's default charset is.
        Charset utf8 = Charset.forName("UTF-8");
        String fragment = new String(model.get("fragment"), utf8);
        // Without a "vertex" entry, the stock pass-through vertex shader is paired with the
        // model's fragment shader.
        String vertex = model.get("vertex") != null ? new String(model.get("vertex"), utf8)
                : GlFilter.NO_FILTER_VERTEX_SHADER;
        return new GlFilter(vertex, fragment);
    }
}
