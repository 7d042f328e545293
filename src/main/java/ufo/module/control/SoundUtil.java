/*
 * Null-tolerant helpers for playing and releasing MediaPlayer sounds.
 */
package ufo.module.control;

import android.media.MediaPlayer;

public final class SoundUtil {

    /**
     * Plays the sound from its start. A null player (the sound could not be loaded) is skipped.
     */
    public static void play(MediaPlayer player) {
        if (player != null) {
            // Seeking to 0 first means a sound played again while still playing starts over.
            player.seekTo(0);
            player.start();
        }
    }

    /**
     * Releases the loaded players; a null one was never loaded.
     */
    public static void release(MediaPlayer... players) {
        for (MediaPlayer player : players) {
            if (player != null) {
                player.release();
            }
        }
    }
}
