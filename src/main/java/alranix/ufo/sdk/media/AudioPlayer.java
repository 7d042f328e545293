package alranix.ufo.sdk.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays 16-bit PCM, 8000 Hz mono, through an AudioTrack.
 */
public class AudioPlayer {

    private static final int SAMPLE_RATE = 8000;
    private AudioTrack track;

    public synchronized void prepare() {
        int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
    }

    public synchronized void start() {
        if (track != null) {
            track.play();
        }
    }

    public synchronized void play(byte[] pcm) {
        if (track != null) {
            track.write(pcm, 0, pcm.length);
        }
    }

    public synchronized void release() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }
}
