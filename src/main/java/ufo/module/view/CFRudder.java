/*
 * On-screen joystick drawn on a transparent SurfaceView. A ball bitmap follows the finger within
 * the surface, and each move reports the ball's offset from the centre, plus the travel range, to
 * the callback. Geometry comes from surfaceChanged, so touches and reports before the first
 * surface size see zero values. rudderType picks the touch handling: four types track both axes,
 * the two MODE2 gravity types lock one axis to the centre, and RIGHT_RUDDER_GRAVITY ignores
 * touches. On release only LEFT_RUDDER keeps its vertical position; the other types snap back to
 * the centre.
 */
package ufo.module.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CFRudder extends SurfaceView implements SurfaceHolder.Callback {

    int ballRadius;
    int centerX;
    int centerY;
    boolean returning;
    Bitmap ballBitmap;
    RudderCallback callback;
    int range;
    int maxX;
    int maxY;
    RudderType rudderType = RudderType.LEFT_RUDDER;

    public enum RudderType {
        LEFT_RUDDER,
        RIGHT_RUDDER,
        RIGHT_RUDDER_GRAVITY,
        LEFT_RUDDER_MODE2,
        LEFT_RUDDER_MODE2_GRAVITY,
        RIGHT_RUDDER_MODE2,
        RIGHT_RUDDER_MODE2_GRAVITY
    }

    public CFRudder(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.style_rudder);
        readAttributes(a);
        a.recycle();
    }

    /**
     * Keeps the ball fully inside horizontally by holding x in ballRadius..maxX, in surface
     * pixels.
     */
    protected int clampX(float x) {
        if (x < ballRadius) return ballRadius;
        return x > maxX ? maxX : (int) x;
    }

    public void recenter() {
        returning = false;
        moveBall(centerX, centerY);
    }

    protected void onDragStart(float x, float y) {

    }

    protected void drawBall(int x, int y) {
        if (ballBitmap != null) {
            // lockCanvas returns null while no surface exists, and the frame is then skipped.
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                // The surface is transparent, so each frame is cleared completely before the ball
                // is drawn, leaving no trail.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(ballBitmap, x - ballRadius, y - ballRadius, null);
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Draws the ball for an external offset without notifying the callback. The offset is scaled
     * from maxDistance to range: range 100, maxDistance 200 and x 50 put the ball 25 px right of
     * centre. maxDistance must be non-zero, and the integer division truncates.
     */
    public void moveBallScaled(int x, int y, int maxDistance) {
        final int ballX = range * x / maxDistance + centerX;
        final int ballY = range * y / maxDistance + centerY;
        // Posted so the drawing runs from the UI thread's queue rather than on the caller's
        // thread.
        post(new Runnable() {

            @Override
            public void run() {
                drawBall(ballX, ballY);
            }
        });
    }

    protected void readAttributes(TypedArray a) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

        int ballImage = a.getResourceId(R.styleable.style_rudder_ball_image, 0);
        // getDimension converts the attribute to pixels; when the attribute is absent, the 56
        // default is used as pixels.
        ballRadius = (int) a.getDimension(R.styleable.style_rudder_ball_radius, 56f);

        ballBitmap = BitmapFactory.decodeResource(getResources(), ballImage);
        int ballSize = ballRadius * 2;
        // Scaled to the ball's diameter so drawBall can offset by the radius to centre it. Without
        // the image attribute there is no ball to scale, and drawBall draws nothing.
        if (ballBitmap != null) {
            ballBitmap = Bitmap.createScaledBitmap(ballBitmap, ballSize, ballSize, false);
        }
    }

    protected void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDragStart(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                moveToTouch(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                onDragEnd(event.getX(), event.getY());
                break;
        }
    }

    protected int clampY(float y) {
        if (y < ballRadius) return ballRadius;
        return y > maxY ? maxY : (int) y;
    }

    public void resetPosition() {
        moveBall(centerX, centerY);
    }

    /**
     * LEFT_RUDDER keeps the released height, or goes to the bottom while returning is set, and
     * moves x back to the centre. Every other type returns to the centre on both axes.
     */
    protected void onDragEnd(float x, float y) {
        int _x = centerX;
        int _y = centerY;
        if (rudderType == RudderType.LEFT_RUDDER) {
            _y = returning ? maxY : clampY(y);
        }
        moveBall(_x, _y);
    }

    protected void moveBall(int x, int y) {
        drawBall(x, y);
        notifyCallback(x, y);
    }

    protected void handleTouchMode(MotionEvent event) {
        handleTouch(event);
    }

    /**
     * Moves the ball to bottom-centre, the lowest position clampY allows.
     */
    public void recenterToBottom() {
        returning = false;
        moveBall(centerX, maxY);
    }

    protected void moveToTouch(float x, float y) {
        moveBall(clampX(x), clampY(y));
    }

    /**
     * x and y are passed on as offsets from the centre, with y growing downward.
     */
    protected void notifyCallback(final int x, final int y) {
        if (callback != null) {
            // range not calculated yet
            if (range == 0) {
                // Before the first surfaceChanged, range is 0. The report is retried once on the
                // UI thread and dropped if the size is still unknown.
                post(new Runnable() {

                    @Override
                    public void run() {
                        if (range > 0)
                            callback.onRudderMoved(CFRudder.this, x - centerX, y - centerY, range);
                    }
                });
            } else
                callback.onRudderMoved(this, x - centerX, y - centerY, range);
        }
    }

    protected void handleTouchMode2(MotionEvent event) {
        handleTouch(event);
    }

    protected void handleTouchMode2Right(MotionEvent event) {
        handleTouch(event);
    }

    protected void handleTouchGravity(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The y passed in is pinned to centerY, so this mode moves only along x.
                onDragStart(event.getX(), centerY);
                break;
            case MotionEvent.ACTION_MOVE:
                moveToTouch(event.getX(), centerY);
                break;
            case MotionEvent.ACTION_UP:
                onDragEnd(event.getX(), centerY);
                break;
        }
    }

    protected void handleTouchGravityRight(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // x is pinned to centerX, so only the vertical position follows the finger.
                onDragStart(centerX, event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                moveToTouch(centerX, event.getY());
                break;
            case MotionEvent.ACTION_UP:
                onDragEnd(centerX, event.getY());
                break;
        }
    }

    public RudderType getRudderType() {
        return rudderType;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // LEFT_RUDDER falls through to the default. RIGHT_RUDDER_GRAVITY consumes touches without
        // moving the ball.
        switch (rudderType) {
            case RIGHT_RUDDER:
                handleTouchMode(event);
                break;
            case LEFT_RUDDER_MODE2:
                handleTouchMode2(event);
                break;
            case RIGHT_RUDDER_MODE2:
                handleTouchMode2Right(event);
                break;
            case LEFT_RUDDER_MODE2_GRAVITY:
                handleTouchGravity(event);
                break;
            case RIGHT_RUDDER_GRAVITY:
                break;
            case RIGHT_RUDDER_MODE2_GRAVITY:
                handleTouchGravityRight(event);
                break;
            default:
                handleTouch(event);
        }
        return true;
    }

    public void setRudderCallback(RudderCallback callback) {
        this.callback = callback;
    }

    public void setRudderType(RudderType rudderType) {
        this.rudderType = rudderType;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // For example, a 400 by 300 surface with radius 56 gives centre (200, 150), maxX 344, maxY
        // 244 and range 144. range uses the horizontal half-width for both axes.
        centerX = width / 2;
        centerY = height / 2;
        maxX = width - ballRadius;
        maxY = height - ballRadius;
        range = centerX - ballRadius;

        // Also sends the first centred report, now with range known.
        moveBall(centerX, centerY);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public interface RudderCallback {
        public void onRudderMoved(CFRudder rudder, int x, int y, int range);
    }
}
