/*
 * Joystick variant that moves the ball relative to where a touch starts rather than to the touch
 * point itself. For LEFT_RUDDER the vertical position is kept in savedY between drags, so each
 * drag continues from the last released height; other types measure from the centre. The recentre
 * and reset calls overwrite that stored height.
 */
package ufo.module.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class CFRudderGD extends CFRudder {

    public CFRudderGD(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    float touchStartX;
    float touchStartY;

    int savedY;
    boolean recentered;

    @Override
    public void recenter() {
        returning = false;
        recentered = true;
        savedY = centerY;
        drawBall(centerX, centerY);
    }

    @Override
    protected void onDragStart(float x, float y) {
        touchStartX = (int) x;
        touchStartY = (int) y;

        // savedY 0 means no height is stored yet. The first drag then starts from the centre after
        // recenter, or from the bottom otherwise.
        if (savedY == 0)
            savedY = recentered ? centerY : maxY;
    }

    @Override
    public void resetPosition() {
        super.resetPosition();
        recentered = false;
        savedY = centerY;
    }

    @Override
    protected void onDragEnd(float x, float y) {
        int _x = centerX;
        int _y = centerY;
        if (rudderType == RudderType.LEFT_RUDDER) {
            if (returning)
                _y = maxY;
            else if (recentered)
                _y = centerY;
            else
                _y = clampY(savedY + y - touchStartY);
        }
        moveBall(_x, _y);
        // Stored so the next drag resumes from this height.
        savedY = _y;
    }

    @Override
    public void recenterToBottom() {
        super.recenterToBottom();
        savedY = maxY;
    }

    @Override
    protected void moveToTouch(float x, float y) {
        // Horizontal travel always starts from the centre; vertical travel starts from savedY only
        // for LEFT_RUDDER.
        moveBall(clampX(centerX + x - touchStartX), rudderType == RudderType.LEFT_RUDDER ? clampY(savedY + y - touchStartY) : clampY(centerY + y - touchStartY));

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        centerX = width / 2;
        centerY = height / 2;
        maxX = width - ballRadius;
        maxY = height - ballRadius;
        range = centerX - ballRadius;
        // the left rudder is only redrawn, without notifying the callback
        if (rudderType != RudderType.LEFT_RUDDER)
            moveBall(centerX, centerY);
        else
            drawBall(centerX, centerY);
    }

}
