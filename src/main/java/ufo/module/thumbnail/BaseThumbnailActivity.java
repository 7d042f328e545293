package ufo.module.thumbnail;

import a.a.a.b.a.g;
import a.a.a.b.c_2;
import a.a.a.b.d_2;
import a.a.a.b.e_2;
import a.a.a.c.e;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.c;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ufo.module.thumbnail.model.ThumbnailItem;

public class BaseThumbnailActivity extends c {
    List<ThumbnailItem> files = new ArrayList<ThumbnailItem>();
    int backImageResId;
    String action;

    private void initImageLoader() {
        Context context = getApplicationContext();
        File cacheDir = e.a(context);
        c_2 defaultDisplayImageOptions = new c_2.a_2().a(true).b(true).a();
        e_2 config = new e_2.a_2(context).a(120, 160)
                .a().a(120, 160, null).a(3).a(g.FIFO).a()
                .a(new a.a.a.a.b.a.b(2 * 1024 * 1024)).b(2 * 1024 * 1024).c(13)
                .a(new a.a.a.a.a.a.b(cacheDir)).d(50 * 1024 * 1024).e(100)
                .a(new a.a.a.a.a.b.b()).a(new a.a.a.b.d.a_2(context))
                .a(new a.a.a.b.b.a_2(true)).a(defaultDisplayImageOptions).b().c();
        d_2.a().a(config);
    }

    protected void readIntent() {
        // A missing or zero extra keeps the layout's own back icon, because initViews only applies
        // ids above zero.
        backImageResId = getIntent().getIntExtra("back_image", 0);
        action = getIntent().getStringExtra("intent_action");
        // Without this extra, tapping a tile starts an ACTION_VIEW chooser.
        if (action == null) {
            action = Intent.ACTION_VIEW;
        }
        List<File> filesss = (List<File>) getIntent().getSerializableExtra("files");
        // A missing list leaves files empty, so the grid shows no tiles.
        if (filesss != null) {
            for (File file : filesss) {
                files.add(new ThumbnailItem(file));
            }
        }
        initImageLoader();
    }
}
