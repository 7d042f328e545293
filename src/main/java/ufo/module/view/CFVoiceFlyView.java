/*
 * Moves the plane bitmap in steps on command. startFlying runs a 50 ms timer that shifts the point
 * 2 px per tick in one direction, for millis / 50 ticks or until it comes within margin of an
 * edge. Each stop, whether by count, edge or a new command, cancels the timer and reports a zero
 * offset through the fly callback. The point is set to the centre whenever the view's size
 * changes.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import java.util.Timer;
import java.util.TimerTask;

public class CFVoiceFlyView extends CFFlyView {

    int width;
    int height;
    int margin;
    Bitmap planeBitmap;

    public CFVoiceFlyView(Context context) {
        this(context, null);
    }

    public CFVoiceFlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmap();
    }

    private void initBitmap() {
        planeBitmap = BitmapFactory.decodeResource(getResources(), alranix.ufo.R.drawable.plane_nor);
        bitmap = planeBitmap;
    }

    @Override
    protected void stopTimer() {
        super.stopTimer();
        notifyFlyPosition(0, 0);
    }

    /**
     * Recentres using the size from the last onSizeChanged, so the view must already have been
     * sized. It does not trigger a redraw.
     */
    public void resetPosition() {
        stopTimer();
        point.x = width / 2;
        point.y = height / 2;
        bitmap = planeBitmap;
    }

    public void startFlying(final int direction, int millis) {
        if (timer != null) stopTimer();
        // For example, 1000 ms gives 20 ticks and 40 px of travel; under 50 ms gives 0 ticks, and
        // the first tick just stops.
        final int steps = millis / 50;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            int step = 0;

            @Override
            public void run() {
                if (step == steps) {
                    stopTimer();
                } else {
                    // Direction 0 moves up, 1 down, 2 left and 3 right in screen coordinates; any
                    // other value stops on the first tick.
                    switch (direction) {

                        case 0:
                            point.y -= 2;
                            // At an edge the point is clamped, and the task returns before
                            // counting the step or redrawing.
                            if (point.y < margin) {
                                point.y = margin;
                                stopTimer();
                                return;
                            }
                            break;
                        case 1:
                            point.y += 2;
                            if (point.y + margin > height) {
                                point.y = height - margin;
                                stopTimer();
                                return;
                            }
                            break;
                        case 2:
                            point.x -= 2;
                            if (point.x < margin) {
                                point.x = margin;
                                stopTimer();
                                return;
                            }
                            break;
                        case 3:
                            point.x += 2;
                            if (point.x + margin > width) {
                                point.x = width - margin;
                                stopTimer();
                                return;
                            }
                            break;
                        default:
                            stopTimer();
                            break;
                    }
                    step++;
                    postInvalidate();
                }
            }
        }, 50, 50);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
        // A new FlyPoint is made on every size change, which also recentres the plane.
        point = new FlyPoint(w / 2, h / 2);
    }
}
