/*
 * Horizontal SeekBar whose progress follows the touch position directly. A drag sets progress on
 * every move, and a plain tap sets it on release.
 */
package ufo.module.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class CFHSeekBar extends SeekBar {

    boolean dragging;

    public CFHSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CFHSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateProgress(MotionEvent event) {
        float x = event.getX();
        // Maps x linearly onto 0..max: max 100, width 400 and x 100 give 25. setProgress clamps
        // touches past either edge.
        setProgress((int) ((getMax() * x) / getWidth()));
        onSizeChanged(getWidth(), getHeight(), 0, 0);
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
            // Consumes every event while enabled; a disabled bar returns false so touches pass on.
            return true;
        }
        return false;
    }
}
