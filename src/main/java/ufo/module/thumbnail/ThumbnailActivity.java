/*
 * Shows the files passed in the intent as a grid and lets the user open one or delete a selection.
 * onCreate reads the intent, then wires the buttons and grid, in that order so the adapter gets a
 * filled list. The selectMode flag routes grid taps: when off, a tap opens the file in another app
 * with the stored action; when on, it flips that item's selected flag, and delete removes the
 * flagged files from disk and from the shared list.
 */
package ufo.module.thumbnail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Iterator;

import ufo.module.thumbnail.adapter.ThumbnailAdapter;
import ufo.module.thumbnail.model.ThumbnailItem;

public class ThumbnailActivity extends BaseThumbnailActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    boolean selectMode;

    ImageView backButton;
    ImageView deleteButton;
    ImageView selectButton;

    GridView gridView;

    ThumbnailAdapter adapter;

    /**
     * Does nothing outside select mode. Removing through the iterator lets the list shrink while
     * it is walked, and select mode is always left afterwards, even if nothing was flagged.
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
                        // Any path without .jpg is taken as a video and its last four characters
                        // are swapped, so /x/clip.mp4 also deletes /x/clip.jpg. The item leaves
                        // the list whatever either delete call returns.
                        path = path.substring(0, path.length() - 4) + ".jpg";
                        new File(path).delete();
                    }
                    file.delete();
                    it.remove();
                }
            }
            selectMode = false;
            selectButton.setImageResource(R.drawable.btn_select);
            // The grid is only redrawn when at least one item was removed.
            if (deleted) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Leaving select mode clears every item's flag and redraws the grid so no check icons remain;
     * entering it only changes the button image.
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
        // A zero or negative id keeps the layout's own back image.
        if (backImageResId > 0) {
            backButton.setImageResource(backImageResId);
        }

        gridView = (GridView) findViewById(R.id.gl_files);
        gridView.setOnItemClickListener(this);
        // The adapter shares the files list, not a copy.
        adapter = new ThumbnailAdapter(this, files);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Any click that is not select or delete, here only the back button, closes the screen.
        int id = v.getId();
        if (id == R.id.iv_select) {
            toggleSelectMode();
        } else if (id == R.id.iv_delete) {
            deleteSelected();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbnail);
        readIntent();
        initViews();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes files directly, which holds because the adapter serves items in list
        // order.
        ThumbnailItem item = files.get(position);
        if (selectMode) {
            item.setSelected(!item.getSelected());
            // Redraws only the tapped cell by rebinding its existing view, instead of notifying
            // the whole grid.
            adapter.refreshItem(position, view, parent);
        } else {
            Intent intent = new Intent(action);
            if (!Uri.fromFile(item.getFile()).toString().contains(".jpg")) {
                intent.setDataAndType(Uri.fromFile(item.getFile()), "video/*");
            } else {
                intent.setDataAndType(Uri.fromFile(item.getFile()), "image/*");
            }
            startActivity(Intent.createChooser(intent, null));
        }
    }
}
