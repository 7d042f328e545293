/*
 * Checks the video list screen. In select mode, tapping an item and then delete removes the video
 * together with the picture of the same name. Outside select mode, a tap opens a chooser around a
 * view intent for the file. The files come from MainActivityTest.mediaFiles, and the grid counts
 * only the videos.
 */
package ufo.module.thumbnail;

import static alranix.ufo.MainActivityTest.launch;
import static alranix.ufo.MainActivityTest.mediaFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.alranix.ufo.gz.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailActivityTest {

    /**
     * Builds the item's view from the adapter and clicks it, passing the position as the row id
     * too.
     */
    static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void deletesSelectedVideoWithItsPicture() throws Exception {
        File[] files = mediaFiles("VID_1.avi", "VID_1.jpg", "VID_2.avi", "VID_2.jpg");
        ThumbnailActivity activity = Robolectric.buildActivity(ThumbnailActivity.class, launch(R.id.btn_videos))
                .setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gl_files);
        activity.findViewById(R.id.iv_select).performClick();
        // In select mode the tap marks the item instead of opening it.
        tap(grid, 0);
        activity.findViewById(R.id.iv_delete).performClick();
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists() && files[3].exists());
        // Four files hold two videos, so one item remains.
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void opensChooserWithMimeType() throws Exception {
        File[] files = mediaFiles("VID_1.avi", "VID_1.jpg");
        ThumbnailActivity activity = Robolectric.buildActivity(ThumbnailActivity.class, launch(R.id.btn_videos))
                .setup().get();
        // Without select mode, the tap opens the file.
        tap((GridView) activity.findViewById(R.id.gl_files), 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent points at the file itself, typed as any video.
        assertEquals(Uri.fromFile(files[0]), view.getData());
        assertEquals("video/*", view.getType());
    }
}
