package alranix.ufo.sdk.codec;

/**
 * Rescales a recorded video file natively.
 */
public class FFVideoScale {

    static {
        System.loadLibrary("UFOSDK");
    }

    /**
     * Writes src rescaled to width x height into dst; a negative result on failure.
     */
    public native int videoScale(String src, String dst, int width, int height);
}
