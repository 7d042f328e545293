/*
 * Checks AdpcmCodec.decode against an encoder written into the test, which follows the IMA ADPCM
 * scheme with the standard step table and index changes. A 440 Hz tone sampled at 8000 Hz is
 * encoded to 4-bit codes. The encoder's own reconstructed samples, stored as little-endian 16-bit
 * PCM, are the exact bytes the decoder must produce. Decoding the same input twice checks that no
 * predictor or step index carries over between calls.
 */
package alranix.ufo.sdk.codec;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class AdpcmCodecTest {

    @Test
    public void followsTheEncoderOverTheWholeStepTable() {
        short[] tone = new short[512];
        for (int i = 0; i < tone.length; i++) {
            // An amplitude of 32000 is close to the 16-bit limit, so the differences grow large
            // enough to drive the step index high into STEPS.
            tone[i] = (short) (32000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
        }
        // Two 4-bit codes fit in each input byte and each decoded sample takes two bytes: 512
        // samples give 256 input bytes and 1024 output bytes.
        byte[] in = new byte[tone.length / 2];
        byte[] expected = new byte[tone.length * 2];
        int predicted = 0, index = 0;
        for (int i = 0; i < tone.length; i++) {
            // Bit 3 holds the sign. delta starts at step/8, and each code bit that is set adds
            // step, step/2 or step/4.
            int step = STEPS[index], diff = tone[i] - predicted, code = diff < 0 ? 8 : 0, delta = step >> 3;
            diff = Math.abs(diff);
            // For example, with step 7 and diff 10: bit 4 is set (diff 3, delta 7), then bit 2
            // (step 3, diff 0, delta 10), and bit 1 stays clear, so the code is 6 and the delta is
            // 10.
            for (int bit = 4; bit > 0; bit >>= 1, step >>= 1) {
                if (diff >= step) {
                    code |= bit;
                    diff -= step;
                    delta += step;
                }
            }
            // The prediction is clamped to the range a 16-bit sample can hold.
            predicted = Math.max(-32768, Math.min(32767, predicted + ((code & 8) != 0 ? -delta : delta)));
            // Codes 0 to 3 lower the index by one and codes 4 to 7 raise it by 2 to 8, clamped to
            // 0..88, the bounds of STEPS.
            index = Math.max(0, Math.min(88, index + new int[]{-1, -1, -1, -1, 2, 4, 6, 8}[code & 7]));
            // Even samples go in the low nibble and odd samples in the high nibble.
            in[i / 2] |= (byte) (code << (i % 2 * 4));
            // Each sample is written low byte first.
            expected[2 * i] = (byte) predicted;
            expected[2 * i + 1] = (byte) (predicted >> 8);
        }
        assertArrayEquals(expected, decode(in));
        // Each call starts again from rest.
        assertArrayEquals(expected, decode(in));
    }

    private static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
            41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
            307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
            1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
            7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086,
            29794, 32767};

    /**
     * Sizes the output at four bytes per input byte and passes the whole input length as the count
     * to decode.
     */
    private static byte[] decode(byte[] in) {
        byte[] out = new byte[in.length * 4];
        AdpcmCodec.decode(in, in.length, out);
        return out;
    }
}
