/*
 * Displays decoded frames held in native memory on a GLSurfaceView. displayVideo can be called
 * from any thread; it copies the frame into a direct buffer through the native copyFrame and
 * requests a redraw. The GL thread then uploads that buffer as textures and draws a full-view
 * quad, once or in two halves. FrameRenderer is shared with GLYUVView: its yuv flag picks the
 * buffer size and texture layout, and its monitor guards the buffer between the two threads.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the decoder's RGB24 frames with OpenGL ES 2, filling the view, or twice side by side in
 * dual mode. displayVideo copies the frame at the decoder's pointer and asks for a redraw.
 */
public class GLRGBView extends GLSurfaceView {

    static final String RGB_SHADER = "precision mediump float; varying vec2 vTex; uniform sampler2D tex0;"
            + "void main() { gl_FragColor = texture2D(tex0, vTex); }";

    private final FrameRenderer renderer;

    static {
        System.loadLibrary("UFOSDK");
    }

    public GLRGBView(Context context) {
        this(context, null);
    }

    public GLRGBView(Context context, AttributeSet attrs) {
        this(context, attrs, RGB_SHADER);
    }

    /**
     * Package-private so a subclass can pass its own fragment shader; the renderer always uses the
     * RGB layout here.
     */
    GLRGBView(Context context, AttributeSet attrs, String fragmentShader) {
        super(context, attrs);
        renderer = new FrameRenderer(false, fragmentShader);
        renderer.attach(this);
    }

    public void setViewDual(boolean dual) {
        // dual is volatile and read on each draw on the GL thread; in render-when-dirty mode
        // nothing is redrawn until requestRender.
        renderer.dual = dual;
        requestRender();
    }

    public void displayVideo(long pointer, int width, int height) {
        // put copies the bytes before it returns, and no redraw is asked for when the frame is
        // rejected.
        if (renderer.put(pointer, width, height)) {
            requestRender();
        }
    }

    /**
     * Copies length bytes of the decoded frame at pointer into the direct buffer dst.
     */
    static native void copyFrame(long pointer, ByteBuffer dst, int length);

    /**
     * Draws the last frame put into it: RGB24 in one texture, or YUV420P in three.
     */
    static class FrameRenderer implements GLSurfaceView.Renderer {

        private static final String VERTEX_SHADER = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
                + "void main() { gl_Position = aPos; vTex = aTex; }";
        // x, y, s, t of a quad strip over the view; t = 0 is the frame's top row.
        private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

        volatile boolean dual;
        private final boolean yuv;
        private final String fragmentShader;
        private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
        private final int[] textures = new int[3];
        /**
         * Written by put on the caller's thread and read by onDrawFrame on the GL thread, both
         * under this renderer's lock.
         */
        private ByteBuffer frame;
        private int width, height, viewWidth, viewHeight, program;

        FrameRenderer(boolean yuv, String fragmentShader) {
            this.yuv = yuv;
            this.fragmentShader = fragmentShader;
        }

        void attach(GLSurfaceView view) {
            // GLSurfaceView needs the client version set before setRenderer and the render mode
            // after it.
            view.setEGLContextClientVersion(2);
            view.setRenderer(this);
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        synchronized boolean put(long pointer, int width, int height) {
            // YUV420P is a full Y plane and two quarter planes, 1.5 bytes a pixel; RGB24 is 3
            // bytes a pixel. For 640 x 360 that is 345600 or 691200 bytes.
            int length = yuv ? width * height * 3 / 2 : width * height * 3;
            if (pointer == 0 || length <= 0) {
                return false;
            }
            // The buffer is kept while the frame size stays the same and replaced when it changes.
            if (frame == null || frame.capacity() != length) {
                frame = ByteBuffer.allocateDirect(length);
            }
            copyFrame(pointer, frame, length);
            this.width = width;
            this.height = height;
            return true;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs on the GL thread whenever a context is made, so the program and textures are
            // rebuilt after a context loss.
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
            GLES20.glLinkProgram(program);
            GLES20.glGenTextures(3, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                // Linear filtering smooths scaling to the view, and clamp-to-edge keeps the blur's
                // border samples from wrapping to the far side.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewWidth = width;
            viewHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            synchronized (this) {
                if (frame == null) {
                    return;
                }
                // Rows are packed without padding: an RGB row is width * 3 bytes, so width 641
                // gives 1923 bytes, which the default alignment of 4 would misread.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                if (yuv) {
                    int size = width * height;
                    upload(0, GLES20.GL_LUMINANCE, width, height, 0);
                    // U starts after the Y plane at width * height and V a quarter later at width
                    // * height * 5 / 4; for 640 x 360 these are 230400 and 288000.
                    upload(1, GLES20.GL_LUMINANCE, width / 2, height / 2, size);
                    upload(2, GLES20.GL_LUMINANCE, width / 2, height / 2, size * 5 / 4);
                } else {
                    upload(0, GLES20.GL_RGB, width, height, 0);
                }
            }
            // Shaders without a step uniform get location -1, and GL ignores a uniform set at -1.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "step"), 1f / width, 1f / height);
            int pos = GLES20.glGetAttribLocation(program, "aPos");
            int tex = GLES20.glGetAttribLocation(program, "aTex");
            quad.position(0);
            // Each vertex is 4 floats, 16 bytes, with the position at float 0 and the texture
            // coordinate at float 2, so the same buffer serves both attributes.
            GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
            quad.position(2);
            GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(pos);
            GLES20.glEnableVertexAttribArray(tex);
            int parts = dual ? 2 : 1;
            for (int i = 0; i < parts; i++) {
                // In dual mode each copy gets half the width: a 1080-pixel view draws at x 0 and x
                // 540, each 540 wide, and the frame is squeezed to fit.
                GLES20.glViewport(i * viewWidth / parts, 0, viewWidth / parts, viewHeight);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            }
        }

        private void upload(int unit, int format, int w, int h, int offset) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex" + unit), unit);
            frame.position(offset);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, w, h, 0, format, GLES20.GL_UNSIGNED_BYTE, frame);
            // glTexImage2D reads from the buffer's position, so the position is moved to the
            // plane's offset and then put back to 0.
            frame.position(0);
        }

        private static int shader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }
}
