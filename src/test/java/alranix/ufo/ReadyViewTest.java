package alranix.ufo;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadyViewTest {

    @Test
    public void countdownEndsInDelegateWithValue() {
        final List<Integer> finished = new ArrayList<>();
        ReadyView view = new ReadyView(RuntimeEnvironment.getApplication(), null);
        view.setDelegate(new ReadyView.CountdownDelegate() {
            @Override
            public void onCountdownFinished(int value) {
                finished.add(value);
            }
        });
        view.startWithValue(1);
        assertEquals("3", view.getText().toString());
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals("2", view.getText().toString());
        ShadowLooper.idleMainLooper(1999, MILLISECONDS);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(0, finished.size());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(1, (int) finished.get(0));
    }
}
