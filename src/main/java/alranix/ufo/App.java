package alranix.ufo;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the speech files (assets lm/ and hmm/) to a folder on disk, where the recognizer reads
 * them.
 */
public class App extends Application {

    /**
     * The folder that holds the copied lm/ and hmm/ folders.
     */
    public static String speechDataPath;
    /**
     * The name the commands grammar is registered and searched under.
     */
    public static String commandSearch = "commands";

    @Override
    public void onCreate() {
        super.onCreate();
        File dir = new File(getFilesDir(), "speech");
        speechDataPath = dir.getAbsolutePath();
        try {
            copyAssets("lm", dir);
            copyAssets("hmm", dir);
        } catch (IOException e) {
            Log.e("App", "Speech data not copied", e);
        }
    }

    /**
     * Copies one asset file, or a whole asset folder (list() is empty for a file), keeping its
     * path under dir.
     */
    private void copyAssets(String path, File dir) throws IOException {
        AssetManager assets = getAssets();
        String[] names = assets.list(path);
        if (names.length > 0) {
            for (String name : names) {
                copyAssets(path + "/" + name, dir);
            }
            return;
        }
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        InputStream in = assets.open(path);
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        out.close();
        in.close();
    }
}
