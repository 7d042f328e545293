// Stand-in for the drone's camera and microphone: a drawn test pattern and a tone.
package drone;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Stand-in for the drone's camera and microphone: a drawn test pattern with the frame number on
 * it, as JPEG, which flip turns upside down and mirror left to right; and a 440 Hz tone, as
 * 16-bit PCM or as IMA ADPCM (4 bits a sample, low nibble first, each block coded from rest).
 */
class Camera {

    private static final Color[] BARS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
            Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
    private static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28,
            31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190,
            209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
            1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660,
            4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
            13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    private static final int[] INDEX_STEP = {-1, -1, -1, -1, 2, 4, 6, 8};

    volatile boolean flip, mirror;
    private double phase;

    byte[] frame(int w, int h, int number) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (flip) {
            g.translate(0, h);
            g.scale(1, -1);
        }
        if (mirror) {
            g.translate(w, 0);
            g.scale(-1, 1);
        }
        int barsHeight = h * 2 / 3;
        for (int i = 0; i < BARS.length; i++) {
            g.setColor(BARS[i]);
            g.fillRect(i * w / BARS.length, 0, w / BARS.length + 1, barsHeight);
        }
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, barsHeight, w, h - barsHeight);
        g.setColor(Color.ORANGE);
        g.fillRect(number * 8 % w, barsHeight + h / 40, h / 12, h / 12);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h / 8));
        g.drawString("UFO " + number, w / 20, h - h / 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The sound is generated, not picked up from a microphone: it is a sine at a fixed amplitude
     * of 8000, and the phase step of 2π·440/8000 per sample gives 8000 samples a second. The phase
     * carries over between calls, so consecutive blocks join without a jump.
     */
    short[] tone(int count) {
        short[] pcm = new short[count];
        for (int i = 0; i < count; i++) {
            pcm[i] = (short) (8000 * Math.sin(phase));
            phase += 2 * Math.PI * 440 / 8000;
        }
        return pcm;
    }

    static byte[] pcmBytes(short[] pcm) {
        byte[] out = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            out[2 * i] = (byte) pcm[i];
            out[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return out;
    }

    static byte[] adpcm(short[] pcm) {
        byte[] out = new byte[pcm.length / 2];
        int predicted = 0, index = 0;
        for (int i = 0; i < pcm.length; i++) {
            int step = STEPS[index];
            int diff = pcm[i] - predicted;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            int delta = step >> 3;
            for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    code |= bit;
                    diff -= step;
                    delta += step;
                }
            }
            predicted = Math.max(-32768, Math.min(32767, predicted + ((code & 8) != 0 ? -delta : delta)));
            index = Math.max(0, Math.min(88, index + INDEX_STEP[code & 7]));
            out[i / 2] |= (byte) (i % 2 == 0 ? code : code << 4);
        }
        return out;
    }
}
