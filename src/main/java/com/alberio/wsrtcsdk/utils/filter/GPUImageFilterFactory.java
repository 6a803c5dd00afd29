/*
 * Builds GPU image filters for the WSVideoProcess filter types. createFilter looks up the type by
 * ordinal; a known alias gets a fragment-shader body. filter wraps the body in the shared HEADER
 * and gives it the value range its level uniform spans. ImageFilter then feeds that level, and the
 * output's texel size, to the shader once its program exists.
 */
package com.alberio.wsrtcsdk.utils.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.alberio.wsrtcsdk.sdk.common.WSVideoProcess;
import com.alberio.wsrtcsdk.utils.gl.filter.GlFilter;

/**
 * Image filters by WSVideoProcess.FilterType: the id is the type's ordinal, and the type's alias
 * picks the fragment shader. Id 0 (no filter) gives a pass-through filter; an unknown id or alias
 * gives null.
 */
public class GPUImageFilterFactory {

    /**
     * Every body may use level, texelSize and the luminance weights W declared here; a uniform a
     * body doesn't use is optimised out, its location is -1, and GL ignores writes to it.
     */
    private static final String HEADER = "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform float level;\n" +
            "uniform vec2 texelSize;\n" +
            "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n";

    private final String name;

    public GPUImageFilterFactory(String name) {
        this.name = name;
    }

    /**
     * Creating a filter makes no GL calls; its program is built only when init runs on a thread
     * with a current GL context.
     */
    public GlFilter createFilter(int filterId, Context context) {
        WSVideoProcess.FilterType[] types = WSVideoProcess.FilterType.values();
        if (filterId < 0 || filterId >= types.length) {
            return null;
        }
        String alias = types[filterId].getAlias();
        // A type with a null or empty alias gets the plain pass-through GlFilter, whose setLevel
        // does nothing.
        if (alias == null || alias.isEmpty()) {
            return new GlFilter();
        }
        switch (alias) {
            case "nostalgia":
                // A 0..0 range marks a filter with no adjustable strength: its level uniform is
                // always 0 and the shader doesn't read it.
                return filter(0f, 0f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "float l = dot(c.rgb, W);\n" +
                        "vec3 faded = mix(vec3(l), c.rgb, 0.5) * vec3(1.08, 1.0, 0.82) * 0.9 + 0.06;\n" +
                        "gl_FragColor = vec4(clamp(faded, 0.0, 1.0), c.a);");
            case "exposure":
                // Scales colour by 2^level; the default level 5 gives level 0, leaving the image
                // unchanged, and level 10 doubles it.
                return filter(-1f, 1f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "gl_FragColor = vec4(c.rgb * pow(2.0, level), c.a);");
            case "saturation":
                // A level value of 1 (the default) keeps the colours, 0 gives gray and 2 doubles
                // the distance from gray.
                return filter(0f, 2f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "gl_FragColor = vec4(mix(vec3(dot(c.rgb, W)), c.rgb, level), c.a);");
            case "gamma":
                // The default level 5 gives an exponent of 1.4, which darkens mid-tones.
                return filter(0.4f, 2.4f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "gl_FragColor = vec4(pow(c.rgb, vec3(level)), c.a);");
            case "haze":
                // Removes more haze toward textureCoordinate.y = 0 and stretches the rest back to
                // full range; at the default 0.25 a texel at y=0 maps 0.25 to 0 while 1 stays 1.
                return filter(0f, 0.5f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "float d = level * (1.0 - textureCoordinate.y);\n" +
                        "gl_FragColor = vec4(clamp((c.rgb - d) / (1.0 - d), 0.0, 1.0), c.a);");
            case "invert":
                return filter(0f, 0f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "gl_FragColor = vec4(1.0 - c.rgb, c.a);");
            case "gray":
                return filter(0f, 0f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "gl_FragColor = vec4(vec3(dot(c.rgb, W)), c.a);");
            case "sketch":
                // Edge strength becomes dark lines on white, with alpha forced to 1.
                return filter(0f, 0f, sobel() +
                        "gl_FragColor = vec4(vec3(1.0 - clamp(edge, 0.0, 1.0)), 1.0);");
            case "mosaic":
                // Level is the block size in texture units, and each texel takes the colour at its
                // block's centre; the default 0.026 gives about 38 blocks across, and max keeps
                // the divisor above 0.
                return filter(0.002f, 0.05f, "vec2 block = vec2(max(level, 0.001));\n" +
                        "vec2 p = (floor(textureCoordinate / block) + 0.5) * block;\n" +
                        "gl_FragColor = texture2D(inputImageTexture, p);");
            case "swirl":
                // Rotates texels within radius 0.5 of the centre by an angle that falls off
                // quadratically to 0 at that radius; at the centre it is level*pi, i.e. pi at the
                // default level value 1.
                return filter(0f, 2f, "vec2 d = textureCoordinate - 0.5;\n" +
                        "float r = length(d);\n" +
                        "if (r < 0.5) {\n" +
                        "  float a = level * (0.5 - r) / 0.5 * (0.5 - r) / 0.5 * 3.1416;\n" +
                        "  d = vec2(d.x * cos(a) - d.y * sin(a), d.x * sin(a) + d.y * cos(a));\n" +
                        "}\n" +
                        "gl_FragColor = texture2D(inputImageTexture, d + 0.5);");
            case "vignette":
                // The dark edge starts at radius 0.75 for level 0 and moves in to 0.2 for level 1,
                // reaching black at 0.8.
                return filter(0f, 1f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "float r = distance(textureCoordinate, vec2(0.5));\n" +
                        "float v = 1.0 - smoothstep(mix(0.75, 0.2, level), 0.8, r);\n" +
                        "gl_FragColor = vec4(c.rgb * v, c.a);");
            case "fisheye":
                // Pulls the sampling point toward the centre, which magnifies the middle;
                // distortion below pushes it outward, which shrinks the middle.
                return filter(0f, 1f, "vec2 d = textureCoordinate - 0.5;\n" +
                        "float r = length(d);\n" +
                        "if (r < 0.5) { d *= 1.0 - level * smoothstep(0.0, 0.5, 0.5 - r) * 0.6; }\n" +
                        "gl_FragColor = texture2D(inputImageTexture, d + 0.5);");
            case "distortion":
                return filter(0f, 1f, "vec2 d = textureCoordinate - 0.5;\n" +
                        "float r = length(d);\n" +
                        "if (r < 0.5) { d *= 1.0 + level * smoothstep(0.0, 0.5, 0.5 - r) * 0.6; }\n" +
                        "gl_FragColor = texture2D(inputImageTexture, d + 0.5);");
            case "separate":
                // Samples red and blue level texture units to either side, at most 0.02, to split
                // the colours.
                return filter(0f, 0.02f, "vec2 o = vec2(level, 0.0);\n" +
                        "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "float r = texture2D(inputImageTexture, textureCoordinate + o).r;\n" +
                        "float b = texture2D(inputImageTexture, textureCoordinate - o).b;\n" +
                        "gl_FragColor = vec4(r, c.g, b, c.a);");
            case "emboss":
                // Compares the bottom-right and top-left neighbours, so flat areas come out mid
                // gray (0.5) and level scales the relief; like sharpen and the Sobel filters, it
                // needs texelSize, which is set only once onOutputSizeChanged gets a positive
                // size.
                return filter(0f, 4f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "vec4 tl = texture2D(inputImageTexture, textureCoordinate - texelSize);\n" +
                        "vec4 br = texture2D(inputImageTexture, textureCoordinate + texelSize);\n" +
                        "float e = dot(br.rgb - tl.rgb, W) * level + 0.5;\n" +
                        "gl_FragColor = vec4(vec3(e), c.a);");
            case "sharpen":
                // Adds level/4 of the Laplacian (4 times the centre minus the four neighbours); at
                // the default level 2 that is half.
                return filter(0f, 4f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "vec3 n = texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb\n" +
                        "  + texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb\n" +
                        "  + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb\n" +
                        "  + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb;\n" +
                        "vec3 s = c.rgb + (4.0 * c.rgb - n) * level * 0.25;\n" +
                        "gl_FragColor = vec4(clamp(s, 0.0, 1.0), c.a);");
            case "antique":
                // A warm tint of the luminance, then darkened between radius 0.4 and 0.8 from the
                // centre.
                return filter(0f, 0f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "float l = dot(c.rgb, W);\n" +
                        "vec3 s = vec3(l) * vec3(1.0, 0.85, 0.6) * 0.85 + vec3(0.1, 0.07, 0.03);\n" +
                        "s *= 1.0 - smoothstep(0.4, 0.8, distance(textureCoordinate, vec2(0.5)));\n" +
                        "gl_FragColor = vec4(s, c.a);");
            case "brightness":
                // Adds level to each channel: -0.5 at level 0, nothing at the default and +0.5 at
                // level 10.
                return filter(-0.5f, 0.5f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "gl_FragColor = vec4(clamp(c.rgb + level, 0.0, 1.0), c.a);");
            case "cool":
                // Adds level to blue and takes half of it from red.
                return filter(0f, 0.3f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "gl_FragColor = vec4(clamp(c.rgb + vec3(-0.5 * level, 0.0, level), 0.0, 1.0), c.a);");
            case "crayon":
                // Posterises each channel to about level steps and darkens the edges; the default
                // is 7 steps, and the range starting at 2 keeps the divisor from reaching 0.
                return filter(2f, 12f, sobel() +
                        "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "vec3 q = floor(c.rgb * level + 0.5) / level;\n" +
                        "gl_FragColor = vec4(q * (1.0 - clamp(edge, 0.0, 1.0)), c.a);");
            case "sepia":
                // Blends toward the sepia matrix by level: 0 keeps the image, 1 is full sepia, the
                // default is half.
                return filter(0f, 1f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "vec3 s = vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)), dot(c.rgb, vec3(0.349, 0.686, 0.168)),\n" +
                        "  dot(c.rgb, vec3(0.272, 0.534, 0.131)));\n" +
                        "gl_FragColor = vec4(mix(c.rgb, clamp(s, 0.0, 1.0), level), c.a);");
            case "monochrome":
                // Blends toward a warm-tinted luminance, brightened by 1.2 and clamped.
                return filter(0f, 1f, "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "vec3 m = dot(c.rgb, W) * vec3(1.0, 0.78, 0.5) * 1.2;\n" +
                        "gl_FragColor = vec4(mix(c.rgb, clamp(m, 0.0, 1.0), level), c.a);");
            default:
                // Reached when an alias has no shader here.
                return null;
        }
    }

    /** Declares edge: the Sobel gradient of the luminance around the current texel. */
    private static String sobel() {
        // Before texelSize is set it is zero, every sample lands on the same texel and edge is 0.
        // With left and centre columns at luminance 0 and the right column at 1, gx=4, gy=0 and
        // edge=4, which the callers clamp to 1.
        return "float tl = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(-1.0, -1.0)).rgb, W);\n" +
                "float tr = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(1.0, -1.0)).rgb, W);\n" +
                "float bl = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(-1.0, 1.0)).rgb, W);\n" +
                "float br = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(1.0, 1.0)).rgb, W);\n" +
                "float t = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(0.0, -1.0)).rgb, W);\n" +
                "float b = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(0.0, 1.0)).rgb, W);\n" +
                "float l = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(-1.0, 0.0)).rgb, W);\n" +
                "float r = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(1.0, 0.0)).rgb, W);\n" +
                "float gx = -tl - 2.0 * l - bl + tr + 2.0 * r + br;\n" +
                "float gy = -tl - 2.0 * t - tr + bl + 2.0 * b + br;\n" +
                "float edge = length(vec2(gx, gy));\n";
    }

    private static ImageFilter filter(float minValue, float maxValue, String body) {
        // Wraps the body in main after HEADER; min and max become the range that levels 0..10
        // span.
        return new ImageFilter(HEADER + "void main()\n{\n" + body + "\n}", minValue, maxValue);
    }

    /**
     * An image filter whose strength is the uniform "level": levels 0..10 map linearly onto
     * minValue..maxValue, starting at the middle (level 5). Negative levels leave it unchanged.
     */
    public static class ImageFilter extends GlFilter {
        private final float minValue;
        private final float maxValue;
        private int levelLoc;
        private int texelSizeLoc;
        /**
         * Starts at 5, the middle of the range; setLevel caps it at 10.
         */
        private int level = 5;

        public ImageFilter(String fragmentShader, float minValue, float maxValue) {
            super(NO_FILTER_VERTEX_SHADER, fragmentShader);
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        @Override
        protected void onInit() {
            super.onInit();
            // Looked up only after super.onInit has built the program; a name the body doesn't use
            // gives -1.
            levelLoc = GLES20.glGetUniformLocation(getProgram(), "level");
            texelSizeLoc = GLES20.glGetUniformLocation(getProgram(), "texelSize");
        }

        @Override
        protected void onInitialized() {
            super.onInitialized();
            // Pushes the stored level once the program exists, so a level chosen before init takes
            // effect.
            setFloat(levelLoc, getLevelValue());
        }

        @Override
        public void onOutputSizeChanged(int width, int height) {
            super.onOutputSizeChanged(width, height);
            // A zero or negative size keeps the previous texelSize; 720x1280 gives (1/720,
            // 1/1280).
            if (width > 0 && height > 0) {
                setFloatVec2(texelSizeLoc, new float[]{1.0f / width, 1.0f / height});
            }
        }

        @Override
        public void setLevel(int level) {
            // Levels above 10 are capped: setLevel(15) stores 10, the max value.
            if (level < 0) {
                return;
            }
            this.level = Math.min(level, 10);
            setFloat(levelLoc, getLevelValue());
        }

        public int getLevel() {
            return level;
        }

        public float getLevelValue() {
            // Linear map: for exposure (-1..1), level 3 gives -1 + 2*3/10 = -0.4.
            return minValue + (maxValue - minValue) * level / 10f;
        }
    }
}
