/*
 * Runs the app inside Robolectric as a program rather than a check. It builds the launcher,
 * optionally clicks a button found by its text, keeps the opened screen running against a live
 * drone connection, and then renders the window into a PNG. The fixed landscape qualifiers set the
 * window's size and so the image's size.
 */
package alranix.ufo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric is the app's host. Opens the launcher, optionally presses the
 * button whose text is -Dlaunch.button and runs the screen it opens for -Dlaunch.seconds against the
 * drone at -Dufo.host, then saves what the screen shows as the PNG -Dlaunch.png. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Launch {

    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String button = System.getProperty("launch.button", "");
        // With an empty or unset launch.button, the launcher itself is captured.
        if (!button.isEmpty()) {
            findButton(activity.getWindow().getDecorView(), button).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            Class<?> next = Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(next.asSubclass(Activity.class), intent).setup().get();
            // The duration defaults to 5 s; for example, -Dlaunch.seconds=10 keeps the loop going
            // for 10 000 ms.
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 5);
            while (System.currentTimeMillis() < end) {
                // Each round advances looper time by 50 ms and sleeps 50 ms, so timers on the main
                // looper keep pace with real network traffic.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                Thread.sleep(50);
            }
        }
        View root = activity.getWindow().getDecorView();
        // setup() has already laid out the decor view, so its width and height give the bitmap's
        // size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("launch.png", "screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static View findButton(View view, String text) {
        // Depth-first search that returns the first TextView, buttons included, whose text equals
        // the given string exactly, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
