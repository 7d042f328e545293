package alranix.ufo;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The countdown over the video: shows 3, 2 and 1 for a second each, hides, then hands the value
 * it was started with to the delegate.
 */
public class ReadyView extends TextView {

    public interface CountdownDelegate {
        void onCountdownFinished(int value);
    }

    private final Handler handler = new Handler();
    private CountdownDelegate delegate;
    private int value;
    private int count;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            count--;
            if (count > 0) {
                setText(String.valueOf(count));
                handler.postDelayed(this, 1000);
            } else {
                setVisibility(GONE);
                delegate.onCountdownFinished(value);
            }
        }
    };

    public ReadyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(CountdownDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * A new start replaces a countdown still running.
     */
    public void startWithValue(int value) {
        this.value = value;
        count = 3;
        handler.removeCallbacks(tick);
        setText(String.valueOf(count));
        setVisibility(VISIBLE);
        handler.postDelayed(tick, 1000);
    }
}
