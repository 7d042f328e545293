package ufo.module.setting;

import com.alranix.ufo.gz.R;

/**
 * The resources SettingActivity uses.
 */
public final class SettingRes {

    public static final class SettingViewIds {
        public static final int iv_save = R.id.iv_save;
        public static final int iv_mode = R.id.iv_mode;
        public static final int iv_resolution = R.id.iv_resolution;
        public static final int iv_setting_thumb = R.id.iv_setting_thumb;
        public static final int rl_reset = R.id.rl_reset;
        public static final int iv_back = R.id.iv_back;
    }

    public static final class SettingLayoutIds {
        public static final int activity_setting = R.layout.activity_setting;
    }
}
