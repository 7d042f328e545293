/*
 * Draws a fixed guide rectangle and a hand-tracking box over a view, scaling boxes given in a 640
 * by 360 frame space to the view's current size. handTrackUpdateJNICb and handTrackLostJNICb move
 * or collapse the box through postInvalidateRect, then notify an optional UPHandTrackCallback.
 * handSignalJNICb only forwards its five values to an optional UPHandSinalCallback.
 * updateHandFrame runs the native signal and track steps once per frame. mRectF is shared by the
 * callback path and onDraw, and both lock on the view while they use it.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class UPHandView extends View {
    /**
     * These are the divisors of the scaling in invalidateRect and postInvalidateRect, so incoming
     * boxes must be in this frame's pixel units.
     */
    public static final int TRACK_FRAME_WIDTH = 640;
    public static final int TRACK_FRAME_HEIGHT = 360;
    private static final int STROKE_WIDTH = 5;
    private static final int STROKE_COLOR = 0xFF00FF00;
    private static String TAG = "UPHandView：";
    public UPHandView(Context context) {
        this(context, null);
    }
    protected long mContext;

    UPHandTrackCallback mTrackCallback;
    UPHandSinalCallback mSignalCallback;

    /**
     * Passed as the threshold to nativeHandSignalFrame2 on every updateHandFrame call, so a change
     * applies from the next frame.
     */
    private float mThreshold = 0.1f;

    public UPHandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**绘制区域*/
    private RectF mRectF;
    /**提示框区域*/
    private RectF mRectTrack;
    private RectF mRectHand;
    private RectF mRectThumb;

    private Paint mPaint;

    private Paint mTipPaint;

    private int mWidth;
    private int mHeight;

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
        mPaint.setColor(STROKE_COLOR);

        mRectF = new RectF(0, 0, 0, 0);

        mTipPaint = new Paint();
        mTipPaint.setAntiAlias(true);
        mTipPaint.setStyle(Paint.Style.STROKE);
        mTipPaint.setColor(0xFFFFFFFF);
        mTipPaint.setStrokeWidth(1.5f);

        // Runs from every constructor, so each new view calls nativeHandInit once.
        nativeHandInit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;

        mRectHand = new RectF(w/2-h/6, h/6, h*5/6, h*5/6);
        // Integer division insets the box by one sixth on each side; a 1280 by 720 view gives left
        // 213, top 120, right 1066, bottom 600.
        mRectThumb = new RectF(w/6, h/6, w*5/6, h*5/6);
        // mRectTrack refers to the same object as mRectThumb, so this inset box is the guide that
        // onDraw outlines.
        mRectTrack = mRectThumb;
    }

    /**
     * 根据实际窗口来缩放传入的坐标
     * @param left  模块坐标系，左坐标
     * @param top   模块坐标系，上坐标
     * @param width 模块坐标系，宽
     * @param height    模块坐标系，高
     */
    private void invalidateRect(float left, float top, float width, float height){
        // Divides before multiplying in float, so a box with left 0 and width 640 spans the whole
        // view width.
        mRectF.set(left / TRACK_FRAME_WIDTH * mWidth,
                top / TRACK_FRAME_HEIGHT * mHeight,
                (left + width) / TRACK_FRAME_WIDTH * mWidth,
                (top + height) / TRACK_FRAME_HEIGHT * mHeight);
        invalidate(); // 更新了绘制区域，重新绘制一次
    }
    /**
     * Uses postInvalidate, so it may be called off the UI thread; the lock keeps onDraw from
     * reading a half-set box. For example, x=320 in a 1280-wide view maps to 320/640*1280 = 640.
     */
    private synchronized void postInvalidateRect(float left, float top, float width, float height){
        mRectF.set(left / TRACK_FRAME_WIDTH * mWidth,
                top / TRACK_FRAME_HEIGHT * mHeight,
                (left + width) / TRACK_FRAME_WIDTH * mWidth,
                (top + height) / TRACK_FRAME_HEIGHT * mHeight);
        postInvalidate(); // 更新了绘制区域，重新绘制一次
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The guide is drawn first so that the tracking box paints over it. mRectTrack is only set
        // in onSizeChanged.
        canvas.drawRect(mRectTrack, mTipPaint);
        //绘制一个矩形
        canvas.drawRect(mRectF, mPaint);
    }

    /**
     * 设置画笔大小
     * @param size  画笔大小
     */
    public void setSize(int size) {
        mPaint.setStrokeWidth(size);
    }
    /**
     * 设置画笔颜色
     * @param color 画笔颜色
     */
    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setTipSize(int size) {
        mTipPaint.setStrokeWidth(size);
    }
    /**
     * 设置画笔颜色
     * @param color 画笔颜色
     */
    public void setTipColor(int color) {
        mTipPaint.setColor(color);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE)
        {
            // A new empty box replaces any box left from before the view was hidden, so an old
            // position is not redrawn when it is shown again.
            mRectF = new RectF(0, 0, 0, 0);
            invalidate();
        }
    }

    public native void nativeHandCreate(AssetManager mgr, String[] paths, long pt, int inputWidth, int inputHeight);
    public native void nativeHandDestroy();
    public native void nativeHandInit();
    public native void nativeHandTrackFrame(int width);
    public native void nativeHandTrackEnable(boolean enable);
    public native boolean nativeIsHandTrackEnable();
    public native void nativeHandSignalFrame(int width);
    public native void nativeHandSignalFrame2(int width, float threshold);
    public native void nativeHandSignalInterval(int interval);
    public native void nativeHandSignalEnable(boolean enable);
    public native boolean nativeIsHandSignalEnable();
    public native boolean nativeIsHandEnable();

    public void setThreshold(float threshold){
        mThreshold = threshold;
    }
    /**
     * 跟踪结果回调
     * @param x 左上角x坐标。
     * @param y 左上角y坐标。
     * @param w 宽度。
     * @param h 高度。
     */
    public void handTrackUpdateJNICb(float x, float y,float w, float h, float d){
        // x, y, w and h are in 640 by 360 frame units, and d is not used here. The listener runs
        // on the same thread that calls this method.
        postInvalidateRect(x, y, w, h);
        if(mTrackCallback != null)
            mTrackCallback.onTrackUpdate(x, y, w, h);
    }
    public void handTrackLostJNICb(){
        Log.d(TAG, "handTrack_lost_callback");
        // A zero box collapses mRectF to an empty rect at the origin, which hides the tracking
        // box.
        postInvalidateRect(0, 0, 0, 0);
        if(mTrackCallback != null)
            mTrackCallback.onTrackLost(false);
    }
    public void handSignalJNICb(float up, float right, float down, float left, float d){
        if(mSignalCallback != null)
            mSignalCallback.onHandSignal(up, right, down, left, d);
    }
    static {
        // Loads the library when the class is first used, before any native method can run.
        System.loadLibrary("up_handSDK");
    }
    public void updateHandFrame(int width){
        // Within one call the signal step runs before the track step. Each step runs only if its
        // native enable flag is set, and both receive the same width.
        if(nativeIsHandSignalEnable())
            nativeHandSignalFrame2(width, mThreshold);
        if(nativeIsHandTrackEnable())
            nativeHandTrackFrame(width);
    }
    /**
     * 设置回调
     * @param callback 回调
     */
    public void setSignalCallback(UPHandSinalCallback callback) {
        mSignalCallback = callback;
    }
    /**
     * 设置回调
     * @param callback 回调
     */
    public void setTrackCallback(UPHandTrackCallback callback) {
        mTrackCallback = callback;
    }
    /**
     * 回调接口
     */
    public interface UPHandSinalCallback {
        /**
         * 手势信号回调
         */
        void onHandSignal(float x1, float y1,float x2, float y2, float d);
    }
    public interface UPHandTrackCallback{
        /**
         * 回调
         * @param x 四边形左上角x坐标。
         * @param y 四边形左上角y坐标。
         * @param w 宽。
         * @param h 高。
         */
        void onTrackUpdate(float x, float y, float w, float h);
        void onTrackLost(boolean users_lost);
    }
}
