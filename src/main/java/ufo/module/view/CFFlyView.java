/*
 * Base for views that draw one bitmap centred on a moving point and report its motion to a
 * listener. Subclasses create the timer, set bitmap and point, and call notifyFlyPosition, which
 * in the subclasses here runs on the timer thread rather than the UI thread.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;

public abstract class CFFlyView extends View {

    protected Bitmap bitmap;
    protected FlyPoint point;
    protected FlyViewCallback callback;
    protected Timer timer;

    public CFFlyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CFFlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cancels and drops the timer, so repeated calls are harmless and the next flight must create
     * a new Timer.
     */
    protected void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    protected void notifyFlyPosition(int dx, int dy) {
        if (callback != null) {
            callback.onFlyPosition(this, dx, dy);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null point hides the bitmap; the half-size offsets put the point at the bitmap's
        // centre.
        if (point != null) {
            canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2, point.y - bitmap.getHeight() / 2, null);
        }
    }

    public void setFlyViewCallback(FlyViewCallback callback) {
        this.callback = callback;
    }

    public interface FlyViewCallback {
        public void onFlyPosition(CFFlyView view, int x, int y);
    }

    protected static class FlyPoint {
        int x;
        int y;

        FlyPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

    }

}
