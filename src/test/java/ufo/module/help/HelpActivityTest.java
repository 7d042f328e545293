/*
 * Opens the help screens from the intents MainActivityTest.launch gives for their buttons. The
 * first test checks that the pager holds three pages and that the indicator follows the selected
 * page. The second checks that the other help screen first shows help_1.
 */
package ufo.module.help;

import static alranix.ufo.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.alranix.ufo.gz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void pagerHoldsEachImageAndIndicatorFollows() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, launch(R.id.btn_help)).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpage);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // The indicator's position is a private field, so it is read by reflection.
        assertEquals(2, (int) ReflectionHelpers.getField(activity.findViewById(R.id.indicator), "currentPosition"));
    }

    @Test
    public void gdHelpShowsFirstImage() {
        GDHelpActivity activity = Robolectric.buildActivity(GDHelpActivity.class, launch(R.id.btn_help_gd))
                .setup().get();
        ImageView help = (ImageView) activity.findViewById(R.id.iv_help);
        // The Robolectric shadow reports which resource the drawable came from.
        assertEquals(R.drawable.help_1, shadowOf(help.getDrawable()).getCreatedFromResId());
    }
}
