package alranix.ufo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import alranix.ufo.sdk.UFOSDK;

import com.alranix.ufo.gz.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ufo.module.help.GDHelpActivity;
import ufo.module.help.HelpActivity;
import ufo.module.setting.SettingActivity;
import ufo.module.thumbnail.ThumbnailActivity;
import ufo.module.thumbnail.ThumbnailNewActivity;

/**
 * The start: one button for each screen.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    static final int[] HELP_IMAGES = {R.drawable.help_1, R.drawable.help_2, R.drawable.help_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewGroup buttons = (ViewGroup) findViewById(R.id.ll_main);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_video:
                startActivity(new Intent(this, VideoActivity.class));
                break;
            case R.id.btn_video_gz:
                startActivity(new Intent(this, GZVideoActivity.class));
                break;
            case R.id.btn_video_gzz:
                startActivity(new Intent(this, GZZVideoActivity.class));
                break;
            case R.id.btn_video_dw:
                startActivity(new Intent(this, DWVideoActivity.class));
                break;
            case R.id.btn_setting:
                startActivity(new Intent(this, SettingActivity.class).putExtra("on", R.drawable.btn_on)
                        .putExtra("off", R.drawable.btn_off).putExtra("back", R.drawable.btn_back));
                break;
            case R.id.btn_help:
                startActivity(new Intent(this, HelpActivity.class).putExtra("images", HELP_IMAGES)
                        .putExtra("back", R.drawable.btn_back));
                break;
            case R.id.btn_help_gd:
                startActivity(new Intent(this, GDHelpActivity.class).putExtra("images", HELP_IMAGES)
                        .putExtra("back", R.drawable.btn_back));
                break;
            case R.id.btn_photos:
                startFiles(ThumbnailNewActivity.class, UFOSDK.shareInstance().getPictureFiles());
                break;
            case R.id.btn_videos:
                startFiles(ThumbnailActivity.class, UFOSDK.shareInstance().getRecordFiles());
                break;
        }
    }

    /**
     * The gallery reads "files" as a serialized list of File.
     */
    private void startFiles(Class<?> activity, List<File> files) {
        startActivity(new Intent(this, activity).putExtra("files", new ArrayList<File>(files)));
    }
}
