/*
 * Draws YUV420P frames through a FrameRenderer in YUV mode: the three planes go to tex0, tex1 and
 * tex2 as luminance textures, and the shader turns them into RGB.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Shows the decoder's YUV420P frames with OpenGL ES 2, converting to RGB in the shader.
 */
public class GLYUVView extends GLSurfaceView {

    /**
     * Video-range BT.601: Y is offset by 16/255 (0.0625) and stretched by 1.164, and U and V are
     * centred at 0.5 before the colour weights.
     */
    private static final String YUV_SHADER = "precision mediump float; varying vec2 vTex;"
            + "uniform sampler2D tex0; uniform sampler2D tex1; uniform sampler2D tex2;"
            + "void main() { float y = 1.164 * (texture2D(tex0, vTex).r - 0.0625);"
            + "  float u = texture2D(tex1, vTex).r - 0.5; float v = texture2D(tex2, vTex).r - 0.5;"
            + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0); }";

    private final GLRGBView.FrameRenderer renderer = new GLRGBView.FrameRenderer(true, YUV_SHADER);

    public GLYUVView(Context context) {
        this(context, null);
    }

    public GLYUVView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer.attach(this);
    }

    public void displayVideo(long pointer, int width, int height) {
        if (renderer.put(pointer, width, height)) {
            requestRender();
        }
    }
}
