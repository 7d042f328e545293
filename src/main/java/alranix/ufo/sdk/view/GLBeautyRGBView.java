/*
 * Changes only the fragment shader that GLRGBView's renderer compiles; frames, dual mode and
 * texture upload stay as in GLRGBView.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GLRGBView that draws the frames smoothed: each pixel moves halfway towards the mean of its
 * 3x3 neighbours.
 */
public class GLBeautyRGBView extends GLRGBView {

    /**
     * step is one texel (1/width, 1/height, set on each draw), so the nine samples are the pixel
     * and its neighbours; at the border, clamp-to-edge repeats the edge pixels.
     */
    private static final String BEAUTY_SHADER = "precision mediump float; varying vec2 vTex;"
            + "uniform sampler2D tex0; uniform vec2 step;"
            + "void main() { vec4 sum = vec4(0.0);"
            + "  for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)"
            + "    sum += texture2D(tex0, vTex + vec2(float(x), float(y)) * step);"
            + "  gl_FragColor = mix(texture2D(tex0, vTex), sum / 9.0, 0.5); }";

    public GLBeautyRGBView(Context context) {
        this(context, null);
    }

    public GLBeautyRGBView(Context context, AttributeSet attrs) {
        super(context, attrs, BEAUTY_SHADER);
    }
}
