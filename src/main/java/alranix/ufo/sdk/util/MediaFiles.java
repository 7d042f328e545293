/*
 * Names, lists, deletes and rewrites the SDK's media files in one folder under external storage.
 * New names come from a type prefix and the time to the millisecond, numbered on a clash. Listing
 * pairs each .avi with the .jpg of its base name, so that picture is neither listed as a photo nor
 * kept after the recording is deleted. scaleImage and beautifyImage decode a JPEG, change it in
 * memory and overwrite the same path through write.
 */
package alranix.ufo.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's files, under the external storage folder + the SDK's file directory: photos as .jpg,
 * recordings as .avi, each recording with a .jpg of its first frame under the same
 * base name. A .jpg with a recording beside it is that recording's picture, not a photo.
 */
public final class MediaFiles {

    public static final String TYPE_PHOTO = "IMG_";
    public static final String TYPE_MEDIA = "VID_";

    private MediaFiles() {
    }

    /**
     * A new path named by type and time whose file does not exist yet; the folder is made.
     */
    public static String createFilePath(String directory, String type, String suffix) {
        return createPath(directory, type, suffix, false);
    }

    /**
     * As createFilePath, and the .jpg of the same base name is free too.
     */
    public static String createMediaFilePath(String directory, String type, String suffix) {
        return createPath(directory, type, suffix, true);
    }

    private static String createPath(String directory, String type, String suffix, boolean withPicture) {
        File folder = folder(directory);
        folder.mkdirs();
        String base = type + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String name = base;
        // Tries base, then base_1, base_2 and so on until nothing clashes: if IMG_ plus the time
        // plus .jpg exists, the path ends in _1.jpg. && binds tighter than ||, so the .jpg test
        // runs only when withPicture is set.
        for (int i = 1; new File(folder, name + suffix).exists()
                || withPicture && new File(folder, name + ".jpg").exists(); i++) {
            name = base + "_" + i;
        }
        return new File(folder, name + suffix).getPath();
    }

    public static List<File> listPictures(String directory) {
        List<File> files = new ArrayList<>();
        for (File file : list(directory)) {
            // baseOf keeps the full path, so the .avi is looked up in the same folder as the .jpg.
            if (file.getName().endsWith(".jpg") && !new File(baseOf(file) + ".avi").exists()) {
                files.add(file);
            }
        }
        return files;
    }

    public static List<File> listRecords(String directory) {
        List<File> files = new ArrayList<>();
        for (File file : list(directory)) {
            if (isRecord(file)) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Deletes the file; a recording takes its picture with it.
     */
    public static boolean delete(File file) {
        // The picture goes first and its result is ignored; the returned value is only that of the
        // file itself.
        if (isRecord(file)) {
            new File(baseOf(file) + ".jpg").delete();
        }
        return file.delete();
    }

    /**
     * Rewrites the JPEG at width x height.
     */
    public static void scaleImage(String fileName, int width, int height) {
        Bitmap src = BitmapFactory.decodeFile(fileName);
        // Nothing is rewritten when the file cannot be decoded, a size is not positive, or the
        // size already matches, so an unchanged file keeps its JPEG as it was.
        if (src == null || width <= 0 || height <= 0
                || src.getWidth() == width && src.getHeight() == height) {
            return;
        }
        write(Bitmap.createScaledBitmap(src, width, height, true), fileName);
    }

    /**
     * Rewrites the JPEG smoothed: each pixel moves by smoothness (0 to 1) towards the mean of the
     * square of radius level around it.
     */
    public static void beautifyImage(Context context, String fileName, float level, float smoothness) {
        Bitmap src = BitmapFactory.decodeFile(fileName);
        // level rounds to the radius, so 2.4 gives radius 2 and a 5 x 5 box, and anything under
        // 0.5 does nothing; smoothness is clamped to 0..1.
        int radius = Math.round(level);
        float mix = Math.max(0f, Math.min(1f, smoothness));
        if (src == null || radius < 1 || mix == 0f) {
            return;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] blurred = boxBlur(boxBlur(pixels, w, h, radius, 1, w), h, w, radius, w, 1);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int b = blurred[i];
            int color = 0xFF000000;
            // shift 0, 8 and 16 take blue, green and red, and alpha is set to 0xFF. Example: c
            // 100, blurred 200 and mix 0.5 give 150.
            for (int shift = 0; shift < 24; shift += 8) {
                int c = p >> shift & 0xFF;
                color |= Math.round(c + ((b >> shift & 0xFF) - c) * mix) << shift;
            }
            pixels[i] = color;
        }
        write(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), fileName);
    }

    /**
     * Means over 2 * radius + 1 pixels along each line: lines of length n, count of lines, pixel
     * step along a line and step between lines.
     */
    private static int[] boxBlur(int[] in, int n, int count, int radius, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < count; line++) {
            int start = line * lineStep;
            for (int i = 0; i < n; i++) {
                // The window is clipped at the ends of the line and k counts what is left, so at i
                // 0 with radius 2 the mean is over 3 pixels, not 5.
                int lo = Math.max(0, i - radius);
                int hi = Math.min(n - 1, i + radius);
                int r = 0, g = 0, b = 0;
                for (int j = lo; j <= hi; j++) {
                    int p = in[start + j * step];
                    r += p >> 16 & 0xFF;
                    g += p >> 8 & 0xFF;
                    b += p & 0xFF;
                }
                int k = hi - lo + 1;
                // Integer division truncates each mean, and alpha is forced opaque.
                out[start + i * step] = 0xFF000000 | r / k << 16 | g / k << 8 | b / k;
            }
        }
        return out;
    }

    private static void write(Bitmap bitmap, String fileName) {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            // Always JPEG at quality 90, whatever the name; a failed write is printed and not
            // reported to the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File folder(String directory) {
        // The directory is appended as text, so it has to start with a separator.
        return new File(Environment.getExternalStorageDirectory().getPath() + directory);
    }

    private static File[] list(String directory) {
        // listFiles gives null for a missing folder, which becomes an empty array so callers loop
        // over nothing.
        File[] files = folder(directory).listFiles();
        return files != null ? files : new File[0];
    }

    private static boolean isRecord(File file) {
        return file.getName().endsWith(".avi");
    }

    private static String baseOf(File file) {
        String path = file.getPath();
        // Cuts at the last dot of the whole path, so the folder stays and only the extension goes.
        return path.substring(0, path.lastIndexOf('.'));
    }
}
