/*
 * Vertical SeekBar built on the horizontal one. Measurement, size changes and drawing swap width
 * with height and rotate the canvas, so the stock bar runs along the view's height. Progress
 * follows the finger as a drag moves, and a plain tap sets it on release.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class CFVSeekBar extends SeekBar {

    boolean dragging;

    public CFVSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CFVSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateProgress(MotionEvent event) {
        float y = event.getY();
        // The top of the view is the maximum: max 100, height 400 and y 100 give 100 - 25 = 75.
        setProgress(getMax() - (int) ((getMax() * y) / getHeight()));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Turns the bar a quarter turn anticlockwise and shifts it back into view, so its start
        // lies at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the measured size back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps the superclass geometry in the rotated frame, where its width is the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:
                    dragging = true;
                    updateProgress(event);
                    break;

                case MotionEvent.ACTION_UP:
                    // A drag ends with no further update; only a release with no move before it
                    // jumps to the release point.
                    if (dragging) {
                        dragging = false;
                    } else {
                        updateProgress(event);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    break;
            }
            return true;
        }
        return false;
    }
}
