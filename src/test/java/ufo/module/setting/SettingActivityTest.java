/*
 * Exercises SettingActivity through its views and the stored values in SettingPrefs. The first
 * test flips auto-save and the mode toggle, stops the activity, and checks both the stored values
 * and what a new activity shows. The second stores trims for keys 1 to 3 and checks that the reset
 * row clears each one to 0.
 */
package ufo.module.setting;

import static alranix.ufo.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.alranix.ufo.gz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Returns the drawable resource behind the ImageView with that id, which is how each toggle's
     * on or off state is read.
     */
    private static int image(SettingActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void togglesPersistAfterStop() {
        ActivityController<SettingActivity> controller =
                Robolectric.buildActivity(SettingActivity.class, launch(R.id.btn_setting)).setup();
        SettingActivity activity = controller.get();
        // Auto-save starts on.
        assertEquals(R.drawable.btn_on, image(activity, R.id.iv_save));
        activity.findViewById(R.id.iv_save).performClick();
        activity.findViewById(R.id.iv_mode).performClick();
        assertEquals(R.drawable.btn_off, image(activity, R.id.iv_save));
        // The stored values are checked only after pause and stop.
        controller.pause().stop();
        assertFalse(SettingPrefs.isAutoSave(activity));
        assertTrue(SettingPrefs.isRightHand(activity));
        // A new activity must read the stored mode back and show it as on.
        activity = Robolectric.buildActivity(SettingActivity.class, launch(R.id.btn_setting)).setup().get();
        assertEquals(R.drawable.btn_on, image(activity, R.id.iv_mode));
    }

    @Test
    public void resetClearsTrims() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, launch(R.id.btn_setting))
                .setup().get();
        for (int key = 1; key <= 3; key++) {
            // 70 is any nonzero value, so a reset to 0 is visible.
            SettingPrefs.saveTrim(activity, key, 70);
        }
        activity.findViewById(R.id.rl_reset).performClick();
        for (int key = 1; key <= 3; key++) {
            assertEquals(0, SettingPrefs.getTrim(activity, key));
        }
    }
}
