package ufo.module.help;

import com.alranix.ufo.gz.R;

/**
 * The resources the help screens and their indicator use.
 */
public final class HelpRes {

    public static final class HelpLayoutIds {
        public static final int activity_help = R.layout.activity_help;
        public static final int activity_help_gd = R.layout.activity_help_gd;
    }

    public static final class HelpViewIds {
        public static final int back = R.id.back;
        public static final int iv_help = R.id.iv_help;
        public static final int viewpage = R.id.viewpage;
        public static final int indicator = R.id.indicator;
    }

    public static final class DrawableIds {
        public static final int recc_banner_indicator_normal = R.drawable.recc_banner_indicator_normal;
        public static final int recc_banner_indicator_selected = R.drawable.recc_banner_indicator_selected;
    }

    public static final class DimenIds {
        public static final int recc_banner_indicator_span = R.dimen.recc_banner_indicator_span;
    }
}
