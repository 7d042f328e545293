/*
 * Binds the shared ThumbnailItem list to grid cells. Each cell shows a picture, the file name, a
 * check icon when the item is selected, and a video mark for non-.jpg files. Cells are recycled
 * through a ViewHolder stored in the view tag. Pictures are drawn by the ImageLoader singleton,
 * which the activity must have initialised first, and video files are shown through the .jpg
 * stored next to them.
 */
package ufo.module.thumbnail.adapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ufo.module.thumbnail.R;
import ufo.module.thumbnail.model.ThumbnailItem;

public class ThumbnailAdapter extends BaseAdapter {

    Context context;
    /**
     * This is the same list the activity edits; changes appear only after notifyDataSetChanged or
     * refreshItem.
     */
    List<ThumbnailItem> items;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Waits 200 ms before each load and decodes in RGB_565, which drops alpha and uses two bytes
     * per pixel.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().delayBeforeLoading(200).bitmapConfig(Bitmap.Config.RGB_565).build();


    public ThumbnailAdapter(Context context, List<ThumbnailItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Rebinds one cell in place, for instance after a tap toggles its selection, without redrawing
     * the whole grid. The returned view is dropped because the passed view is already on screen.
     */
    public void refreshItem(int position, View convertView, ViewGroup parent) {
        getView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // On first use of a cell, this inflates it and caches its child views in a holder on the
        // tag; later calls reuse both.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_layout_thumbnail,
                    null);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
            holder.videoFlag = (ImageView) convertView.findViewById(R.id.iv_video_flag);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ThumbnailItem item = items.get(position);
        // Must be set on every bind, since a recycled cell may still carry the icon of the item it
        // showed before.
        holder.selectIcon.setVisibility(item.getSelected() ? View.VISIBLE : View.GONE);
        holder.name.setText(item.getFile().getName());
        String imagePath = Uri.fromFile(item.getFile()).toString();
        // a video is shown through the .jpg thumbnail stored next to it
        if (!imagePath.contains(".jpg")) {
            holder.videoFlag.setVisibility(View.VISIBLE);
            imagePath = imagePath.substring(0, imagePath.length() - 4) + ".jpg";
        } else {
            holder.videoFlag.setVisibility(View.GONE);
        }
        // Loads asynchronously, so the picture may appear after the cell is returned.
        imageLoader.displayImage(imagePath, holder.image, displayOptions);
        return convertView;
    }

    private static class ViewHolder {
        public ImageView image;
        public ImageView selectIcon;
        public ImageView videoFlag;
        TextView name;
    }

}
