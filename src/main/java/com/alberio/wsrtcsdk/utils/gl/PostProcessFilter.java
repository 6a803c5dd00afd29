package com.alberio.wsrtcsdk.utils.gl;

/**
 * Runs after smoothing: a light brightness and contrast lift that gives the smoothed skin back
 * some tone. A null fragment shader selects this default one.
 */
public class PostProcessFilter extends ShaderFilter {

    private static final String POST_PROCESS_FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 lifted = (color.rgb - 0.5) * 1.05 + 0.5 + 0.02;\n" +
            "    gl_FragColor = vec4(clamp(lifted, 0.0, 1.0), color.a);\n" +
            "}";

    public PostProcessFilter(String fragmentShader) {
        // Any non-null shader replaces the default entirely.
        super(fragmentShader != null ? fragmentShader : POST_PROCESS_FRAGMENT_SHADER);
    }
}
