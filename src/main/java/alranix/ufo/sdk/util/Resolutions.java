/*
 * Holds the three frame sizes as {width, height}, smallest first, so index 1 is 640 x 360.
 */
package alranix.ufo.sdk.util;

/**
 * Frame sizes as {width, height}; a video frame's resolution index is 1-based into SIZES.
 */
public final class Resolutions {

    public static final int[][] SIZES = {{640, 360}, {1280, 720}, {1920, 1080}};

    private Resolutions() {
    }
}
