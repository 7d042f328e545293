/*
 * Checks photo sharing from ThumbnailNewActivity. Both photos are first indexed in the media
 * store, because the share intent must carry their media store URIs. Selecting one photo must
 * share it with ACTION_SEND. Selecting a second must share both, in grid order, with
 * ACTION_SEND_MULTIPLE.
 */
package ufo.module.thumbnail;

import static alranix.ufo.MainActivityTest.launch;
import static alranix.ufo.MainActivityTest.mediaFiles;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.alranix.ufo.gz.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailNewActivityTest {

    /**
     * Indexes the photo in the media store, as the media scanner does.
     */
    private static Uri index(File file) {
        // The row is inserted with only a display name. Its file path is set by a separate update,
        // and the new URI is returned for comparison.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        resolver.update(uri, values, null, null);
        return uri;
    }

    private static Intent shared(ThumbnailNewActivity activity) {
        activity.findViewById(R.id.iv_share).performClick();
        // The share button starts a chooser, and the share intent is unwrapped from it.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesOneOrSeveralPhotos() throws Exception {
        File[] files = mediaFiles("IMG_1.jpg", "IMG_2.jpg");
        Uri[] uris = {index(files[0]), index(files[1])};
        ThumbnailNewActivity activity = Robolectric.buildActivity(ThumbnailNewActivity.class,
                launch(R.id.btn_photos)).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.gl_files);
        activity.findViewById(R.id.iv_select).performClick();
        ThumbnailActivityTest.tap(grid, 0);
        Intent one = shared(activity);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/*", one.getType());
        // The stream is the media store URI from index, not a file URI.
        assertEquals(uris[0], one.getParcelableExtra(Intent.EXTRA_STREAM));
        // The second tap adds to the selection, so both photos are shared.
        ThumbnailActivityTest.tap(grid, 1);
        Intent several = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(Arrays.asList(uris), several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
