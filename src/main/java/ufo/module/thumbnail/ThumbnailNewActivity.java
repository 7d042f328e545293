/*
 * Works like the simpler grid screen, but can also share the selection and builds content URIs
 * instead of file URIs on Android N and later. getUri makes every URI: below N it wraps the path
 * directly; from N it looks the path up in the MediaStore image or video table and, if no row
 * matches, inserts one. Both opening and sharing go through getUri and grant read permission on
 * the outgoing intent. Selection state lives in each item plus selectMode, and both delete and the
 * select toggle reset it.
 */
package ufo.module.thumbnail;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import ufo.module.thumbnail.adapter.ThumbnailAdapter;
import ufo.module.thumbnail.model.ThumbnailItem;

public class ThumbnailNewActivity extends BaseThumbnailActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    boolean selectMode;

    ImageView backButton;
    ImageView deleteButton;
    ImageView selectButton;

    GridView gridView;

    ThumbnailAdapter adapter;

    private Uri queryImageUri(Context context, File file) {
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);
        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
        if (null == uri) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return uri;
    }

    private Uri getUri(File file, boolean isImage) {
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            if (isImage)
                uri = queryImageUri(getApplicationContext(), file);
            else
                uri = queryVideoUri(getApplicationContext(), file);
        }

        // Logs every URI built, at error level.
        Log.e("ThumbnailNewActivity", "getUri: " + uri.toString());
        return uri;
    }

    /**
     * A single URI goes out as ACTION_SEND with one stream extra; two or more go out as
     * ACTION_SEND_MULTIPLE with the whole list. The only caller passes a non-empty list, because
     * size 0 would take the multiple branch.
     */
    private void shareUris(boolean isImage, ArrayList<Uri> imageUri) {
        Intent shareIntent;
        if (imageUri.size() == 1) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri.get(0));
        } else {
            shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        if (isImage)
            shareIntent.setType("image/*");
        else
            shareIntent.setType("video/*");
        // Lets the receiving app read the content URIs without holding its own storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, null));
    }

    private Uri queryVideoUri(Context context, File file) {
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);
        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/video/media");
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }
        if (null == uri) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, path);
            uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        return uri;
    }

    /**
     * Matches the simpler screen: only in select mode, deletes each flagged file and, for a
     * non-.jpg path, the .jpg beside it, then leaves select mode even when nothing was flagged.
     */
    private void deleteSelected() {
        if (selectMode) {
            boolean deleted = false;
            for (Iterator<ThumbnailItem> it = files.iterator(); it.hasNext(); ) {
                ThumbnailItem item = it.next();
                if (item.getSelected()) {
                    deleted = true;
                    File file = item.getFile();
                    String path = file.getAbsolutePath();
                    // a video also has a .jpg thumbnail next to it
                    if (!path.contains(".jpg")) {
                        // The last four characters are replaced, so /x/v.mp4 also removes
                        // /x/v.jpg.
                        path = path.substring(0, path.length() - 4) + ".jpg";
                        new File(path).delete();
                    }
                    file.delete();
                    it.remove();
                }
            }
            selectMode = false;
            selectButton.setImageResource(R.drawable.btn_select);
            // The grid is only redrawn when something was removed.
            if (deleted) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Works from the item flags alone. Those flags are set only while select mode is on, so share
     * outside select mode finds nothing and does nothing.
     */
    private void share() {
        ArrayList<Uri> imageUri = new ArrayList<>();
        boolean isImage = false;
        for (ThumbnailItem item : files) {
            if (item.getSelected()) {
                File file = item.getFile();
                if (imageUri.isEmpty()) {
                    // Set once, from the first selected file's name; later items never change it.
                    isImage = file.getName().contains(".jpg");
                }
                // Each URI is built from its own path, so a video in a mixed selection still gets
                // a video-table URI.
                imageUri.add(getUri(file, file.getPath().contains(".jpg")));
            }
        }
        if (!imageUri.isEmpty()) {
            // The MIME type for the whole share follows the first selected item. A mixed selection
            // is sent under a single type.
            shareUris(isImage, imageUri);
        }
    }

    /**
     * Leaving select mode clears all flags and redraws; entering it only swaps the button image.
     */
    private void toggleSelectMode() {
        selectMode = !selectMode;
        if (!selectMode) {
            for (ThumbnailItem item : files) {
                item.setSelected(false);
            }
            adapter.notifyDataSetChanged();
        }
        selectButton.setImageResource(selectMode ? R.drawable.btn_select_sel : R.drawable.btn_select);
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        selectButton = (ImageView) findViewById(R.id.iv_select);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        // The share button is looked up only to attach the listener, so this layout must contain
        // iv_share.
        findViewById(R.id.iv_share).setOnClickListener(this);

        // Zero or below keeps the layout's back image.
        if (backImageResId > 0) {
            backButton.setImageResource(backImageResId);
        }

        gridView = (GridView) findViewById(R.id.gl_files);
        gridView.setOnItemClickListener(this);
        adapter = new ThumbnailAdapter(this, files);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view, here the back button, finishes the activity.
        int id = v.getId();
        if (id == R.id.iv_select) {
            toggleSelectMode();
        } else if (id == R.id.iv_delete) {
            deleteSelected();
        } else if (id == R.id.iv_share) {
            share();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail_new);
        // readIntent must run before initViews, which hands the filled files list to the adapter.
        readIntent();
        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position matches the files index because the adapter serves items in list order.
        ThumbnailItem item = files.get(position);
        Log.e("ThumbnailNewActivity", "onItemClick: " + action + files.size());
        if (selectMode) {
            item.setSelected(!item.getSelected());
            // Rebinds only the tapped cell to show or hide its check icon.
            adapter.refreshItem(position, view, parent);
        } else {
            Intent intent = new Intent(action);
            String name = item.getFile().getName();
            Log.e("ThumbnailNewActivity", "onItemClick: " + name);
            if (!name.contains(".jpg")) {
                intent.setDataAndType(getUri(item.getFile(), false), "video/*");
            } else {
                intent.setDataAndType(getUri(item.getFile(), true), "image/*");
            }
            // setFlags replaces any existing flags with just the read grant, so the chosen app can
            // open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, null));
        }
    }
}
