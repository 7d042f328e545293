package ufo.module.control;

import android.media.MediaPlayer;

public final class SoundUtil {

    /**
     * Plays the sound from its start. A null player (the sound could not be loaded) is skipped.
     */
    public static void play(MediaPlayer player) {
        if (player != null) {
            player.seekTo(0);
            player.start();
        }
    }
}
