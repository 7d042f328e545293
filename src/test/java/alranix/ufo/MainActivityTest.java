/*
 * Checks that each launcher button starts the right screen with the right extras. Its launch() and
 * mediaFiles() helpers also serve the flight-screen tests. launch() builds a fresh launcher on
 * every call, so each returned intent comes only from that one click.
 */
package alranix.ufo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.alranix.ufo.gz.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ufo.module.help.GDHelpActivity;
import ufo.module.help.HelpActivity;
import ufo.module.setting.SettingActivity;
import ufo.module.thumbnail.ThumbnailActivity;
import ufo.module.thumbnail.ThumbnailNewActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The intent the launcher starts when its button is tapped.
     */
    public static Intent launch(int button) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Files in the SDK's folder, as the drone's photos and recordings land there.
     */
    public static File[] mediaFiles(String... names) throws Exception {
        // Created under DCIM/UFO in external storage, the folder from which the test expects the
        // launcher's photo and video lists to come.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/UFO");
        dir.mkdirs();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(dir, names[i]);
            files[i].createNewFile();
            // Modification times fall with position, so the first name is the newest: for three
            // names they are 3 000 000, 2 000 000 and 1 000 000 ms.
            files[i].setLastModified(1000000L * (names.length - i));
        }
        return files;
    }

    @Test
    public void opensEachScreen() throws Exception {
        int[] buttons = {R.id.btn_video, R.id.btn_video_gz, R.id.btn_video_gzz, R.id.btn_video_dw,
                R.id.btn_setting, R.id.btn_help, R.id.btn_help_gd, R.id.btn_photos, R.id.btn_videos};
        Class<?>[] screens = {VideoActivity.class, GZVideoActivity.class, GZZVideoActivity.class,
                DWVideoActivity.class, SettingActivity.class, HelpActivity.class, GDHelpActivity.class,
                ThumbnailNewActivity.class, ThumbnailActivity.class};
        // Created before the clicks, so the photo and video screens receive them in their extras.
        File[] files = mediaFiles("IMG_1.jpg", "VID_2.avi", "VID_2.jpg");
        Intent[] intents = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            intents[i] = launch(buttons[i]);
            assertEquals(screens[i].getName(), intents[i].getComponent().getClassName());
        }
        // Index 4 is the settings button, 5 is help, 7 is photos and 8 is videos.
        assertEquals(R.drawable.btn_on, intents[4].getIntExtra("on", 0));
        assertEquals(R.drawable.btn_off, intents[4].getIntExtra("off", 0));
        assertEquals(R.drawable.btn_back, intents[4].getIntExtra("back", 0));
        assertArrayEquals(MainActivity.HELP_IMAGES, intents[5].getIntArrayExtra("images"));
        // The photos screen gets only IMG_1.jpg and the videos screen only VID_2.avi; VID_2.jpg is
        // in neither list.
        assertEquals(Arrays.asList(files[0]), intents[7].getSerializableExtra("files"));
        assertEquals(Arrays.asList(files[1]), intents[8].getSerializableExtra("files"));
    }
}
