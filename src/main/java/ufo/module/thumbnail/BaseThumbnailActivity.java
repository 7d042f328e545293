/*
 * Reads the launching intent into fields that the thumbnail screens share, and sets up the global
 * image loader that the grid adapter draws from. Subclasses call readIntent during creation,
 * before building their views, so the files list and back image id are filled when the adapter is
 * made. The same files list object is later handed to the adapter and edited in place.
 */
package ufo.module.thumbnail;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ufo.module.thumbnail.model.ThumbnailItem;

public class BaseThumbnailActivity extends AppCompatActivity {
    /**
     * Filled by readIntent and passed by reference to the adapter, so adding or removing items
     * here changes what the grid shows once it is notified.
     */
    List<ThumbnailItem> files = new ArrayList<ThumbnailItem>();
    /**
     * Drawable resource id for the back button; 0 when the extra is absent, which the subclasses
     * treat as keeping the layout's own icon.
     */
    int backImageResId;
    /**
     * Intent action used when an item is opened; it is never null once readIntent has run.
     */
    String action;

    /**
     * Configures the process-wide ImageLoader singleton: memory and disk caching on by default,
     * three worker threads taking tasks in FIFO order, a 2 MB LRU memory cache, and a disk cache
     * in the app's cache directory set with 50 MB and 100-file limits.
     */
    private void initImageLoader() {
        Context context = getApplicationContext();
        File cacheDir = StorageUtils.getCacheDirectory(context);
        DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(120, 160)
                .denyCacheImageMultipleSizesInMemory().diskCacheExtraOptions(120, 160, null).threadPoolSize(3).tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(cacheDir)).diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).imageDownloader(new BaseImageDownloader(context))
                .imageDecoder(new BaseImageDecoder(true)).defaultDisplayImageOptions(defaultDisplayImageOptions).writeDebugLogs().build();
        // This has to happen before the adapter calls displayImage, which is why readIntent ends
        // with it.
        ImageLoader.getInstance().init(config);
    }

    protected void readIntent() {
        backImageResId = getIntent().getIntExtra("back_image", 0);
        action = getIntent().getStringExtra("intent_action");
        // Defaults to ACTION_VIEW so opening an item always has an action.
        if (action == null) {
            action = Intent.ACTION_VIEW;
        }
        // The extra is cast unchecked to a list of File; a missing extra leaves files empty rather
        // than failing.
        List<File> fileList = (List<File>) getIntent().getSerializableExtra("files");
        if (fileList != null) {
            for (File file : fileList) {
                files.add(new ThumbnailItem(file));
            }
        }
        initImageLoader();
    }
}
