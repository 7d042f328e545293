package ufo.module.thumbnail;

import com.alranix.ufo.gz.R;

/**
 * The resources the gallery screens and their adapter use.
 */
public final class ThumbnailResources {

    public static final class Drawable2 {
        public static final int btn_select = R.drawable.btn_select;
        public static final int btn_select_sel = R.drawable.btn_select_sel;
    }

    public static final class Id {
        public static final int iv_back = R.id.iv_back;
        public static final int iv_delete = R.id.iv_delete;
        public static final int iv_select = R.id.iv_select;
        public static final int iv_share = R.id.iv_share;
        public static final int gl_files = R.id.gl_files;
        public static final int iv_image = R.id.iv_image;
        public static final int iv_video_flag = R.id.iv_video_flag;
        public static final int tv_name = R.id.tv_name;
    }

    public static final class Layout {
        public static final int activity_thumbnail = R.layout.activity_thumbnail;
        public static final int activity_thumbnail_new = R.layout.activity_thumbnail_new;
        public static final int item_layout_thumbnail = R.layout.item_layout_thumbnail;
    }
}
