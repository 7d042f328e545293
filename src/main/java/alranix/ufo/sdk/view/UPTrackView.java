/*
 * A touch-driven view for picking a tracking target. A press clears the box and stops native
 * tracking if the tracking flag is set. A drag stretches a box between the press point and the
 * finger, except in click mode. A release either stores a point normalised to the view size (click
 * mode) or keeps the box only if it is larger than 50 pixels in both directions. onDraw outlines a
 * grey centre frame, the green selection box and a red box.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class UPTrackView extends View implements View.OnTouchListener{
    public UPTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }
    private Paint redPaint;
    private Paint boxPaint;
    private Paint framePaint;
    private RectF boxRect;
    private RectF redRect;
    private RectF frameRect;
    /**
     * These flags are package-private, so other classes in the package can read them. trackReady
     * becomes true when a box is accepted, and pointSet when a click-mode release stores a point.
     */
    boolean trackReady;
    boolean touching;
    boolean tracking;
    boolean pointSet;
    /**
     * While dragging, these hold the press position in pixels. After a click-mode release they
     * hold fractions of the view size instead.
     */
    float startX;
    float startY;
    private int viewWidth;
    private int viewHeight;
    boolean clickTrack;

    private void initPaints()
    {
        boxPaint = new Paint();
        boxPaint.setAntiAlias(true);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(5);
        boxPaint.setColor(0xFF00FF00);

        boxRect = new RectF(0,0,0,0);
        redRect = new RectF(boxRect);

        // The copy takes boxPaint's anti-aliasing, stroke style and width at construction time, so
        // later setSize calls change only boxPaint.
        redPaint = new Paint(boxPaint);
        redPaint.setColor(0xFFFF0000);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFF888888);
        framePaint.setStrokeWidth(1);

        setOnTouchListener(this);
    }

    private void startTrack(float x, float y)
    {
        // touching is false while a finger is down and becomes true again on release.
        touching = false;
        if(tracking)
            nativeStopTrack();

        updateBox(0, 0,0,0);
        startX = x;
        startY = y;
    }

    private void updateBox(float bx1, float by1, float bx2, float by2)
    {
        // Takes fractions of the view size: bx1 of 0.25 in an 800-pixel-wide view puts the left
        // edge at 200.
        boxRect.set(viewWidth*bx1, viewHeight *by1, viewWidth *bx2, viewHeight *by2);
        invalidate();
    }
    private void dragBox(float x, float y)
    {
        // In click mode no box follows the finger; only the release point is used.
        if(clickTrack)
            return;
        // Orders the edges so that left is never right of right, whichever way the user drags. A
        // press at x 300 dragged to 100 gives left 100 and right 300.
        if (x > startX) {
            boxRect.left = startX;
            boxRect.right = x;
        } else {
            boxRect.left = x;
            boxRect.right = startX;
        }

        if (y > startY) {
            boxRect.top = startY;
            boxRect.bottom = y;
        } else {
            boxRect.top = y;
            boxRect.bottom = startY;
        }

        invalidate();
    }

    private void endTouch(float x, float y)
    {
        if(clickTrack){
            // Normalises the point by the view size; x 400 in an 800-wide view stores 0.5.
            startX = x / viewWidth;
            startY = y / viewHeight;
            pointSet = true;
        }
        else{
            // A box must be more than 50 pixels wide and tall to be accepted; a smaller box is
            // cleared.
            if (boxRect.right - boxRect.left > 50
                    && boxRect.bottom - boxRect.top > 50) {
                trackReady = true;
            } else {
                updateBox(0, 0, 0, 0);
            }
        }

        touching = true;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(frameRect, framePaint);
        canvas.drawRect(boxRect, boxPaint);
        canvas.drawRect(redRect, redPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // Integer division centres a frame that is half the view each way; a 1280 by 720 view
        // gives 320, 180, 960, 540.
        frameRect = new RectF(w/4,h/4,w*3/4,h*3/4);
    }

    /**
     * 设置画笔大小
     * @param size  画笔大小
     */
    public void setSize(int size) {
        boxPaint.setStrokeWidth(size);
    }
    /**
     * 设置画笔颜色
     * @param color 画笔颜色
     */
    public void setColor(int color) {
        boxPaint.setColor(color);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Compares the raw action, so pointer events, whose value carries index bits, match none
        // of these branches. Returning true consumes every event, so the view keeps receiving the
        // moves and the release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startTrack(event.getX(), event.getY());
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            dragBox(event.getX(), event.getY());
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            endTouch(event.getX(), event.getY());
        }

        return true;
    }

    public void setStateCallback(UPTrackCallback callback)
    {
        stateCallback = callback;
    }

    /**
     * 设置点选跟踪
     * @param click 是否点选跟踪
     */
    public void setClickTrack(boolean click)
    {
        // The new mode applies from the next drag or release event.
        clickTrack = click;
    }

    public interface UPTrackCallback
    {
        public void onStateChanged(boolean ready, boolean touching, boolean tracking);
    }

    UPTrackCallback stateCallback;

    public native void nativeStopTrack();

    static{
        System.loadLibrary("upuavtrack");
    }
}
