/*
 * Lets the user draw a path with a finger and then flies a plane bitmap along it. A press starts a
 * fresh path and moves extend it. Release samples the path every 4 pixels and starts a 50 ms timer
 * that steps through the samples, moves the drawn plane and reports each step's offset through the
 * fly callback. resetPath stops the timer, clears the path and reports a zero offset. The view's
 * lock serialises touches, drawing and timer steps, which all read or change path, point and
 * pointIndex.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CFPathFlyView extends CFFlyView {

    private Paint paint;
    private Path path;
    private int pointIndex;
    private List<FlyPoint> points = null;

    public CFPathFlyView(Context context) {
        this(context, null);
    }

    public CFPathFlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void moveFlyView(int fromX, int fromY, int toX, int toY) {
        // Reports the step as dx and dy with y flipped so that upward is positive: from (10, 100)
        // to (14, 97) gives (4, 3).
        notifyFlyPosition(toX - fromX, fromY - toY);
    }

    private void startPath(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Stops any flight in progress before the new path begins.
        resetPath();
        path.moveTo(x, y);
        points.add(new FlyPoint(x, y));
    }

    private void extendPath(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        path.lineTo(x, y);
        points.add(new FlyPoint(x, y));
    }

    private void startFlying() {
        scheduleFly();
    }

    private void scheduleFly() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            // Sampled once when the task is built, so the flight follows the path as it was at
            // release.
            FlyPoint[] pts = getPoints();

            @Override
            public void run() {
                // One step every 50 ms; the last two indices only advance, then resetPath stops
                // the timer and clears the path. The lock keeps drawing and touches off the
                // path and point while a step changes them.
                synchronized (CFPathFlyView.this) {
                    if (pointIndex < pts.length - 2) {
                        FlyPoint from = pts[pointIndex];
                        FlyPoint newPoint = pts[pointIndex + 1];
                        moveFlyView(from.x, from.y, newPoint.x, newPoint.y);
                        // The plane is drawn at the step's starting sample, not at its end.
                        point = pts[pointIndex];
                        pointIndex++;
                    } else if (pointIndex < pts.length - 1) {
                        pointIndex++;
                    } else {
                        resetPath();
                    }
                }
                // Outside the lock because it only queues a redraw; onDraw takes the lock on the
                // UI thread.
                postInvalidate();
            }
        }, 50, 50);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(10f);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        path = new Path();
        points = new ArrayList<>();
        bitmap = BitmapFactory.decodeResource(getResources(), alranix.ufo.R.drawable.plane_nor);
    }

    /**
     * Samples the path at 0, 4, 8, ... pixels along its length, giving floor(length / 4) points. A
     * 10 px path yields samples at 0 and 4; a path under 4 px yields none, so the first timer tick
     * resets it.
     */
    private FlyPoint[] getPoints() {
        int length = 0;
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float len = pathMeasure.getLength();
        float distance = 0;
        int speed = 4;
        FlyPoint[] result = new FlyPoint[(int) len / speed];
        float[] aCoordinates = new float[2];
        while (distance < len && length < (int) len / speed) {
            pathMeasure.getPosTan(distance, aCoordinates, null);
            result[length] = new FlyPoint((int) aCoordinates[0], (int) aCoordinates[1]);
            length++;
            distance += speed;
        }
        return result;
    }

    public synchronized void resetPath() {
        stopTimer();
        pointIndex = 0;
        path.reset();
        points.clear();
        point = null;
        // A zero offset tells the listener that no movement is in progress.
        notifyFlyPosition(0, 0);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The path is drawn first so the plane bitmap sits on top of it.
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startPath(event);
                break;
            case MotionEvent.ACTION_UP:
                startFlying();
                break;
            case MotionEvent.ACTION_MOVE:
                extendPath(event);
                break;
        }
        invalidate();
        return true;
    }

    public void setPathColor(int color) {
        paint.setColor(color);
    }

}
