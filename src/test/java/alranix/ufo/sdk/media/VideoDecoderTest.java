/*
 * Feeds a VideoDecoder built for MJPEG with a 32x16 output first eight bytes of junk, then a solid
 * red 64x32 JPEG. The callback must get exactly one frame, at the size given to the constructor,
 * with a red first pixel. The test polls up to five seconds for a frame and releases the decoder
 * before asserting.
 */
package alranix.ufo.sdk.media;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.codec.FFDecoder;

// Robolectric's class loader is the one that loads the native library in this test run.
@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {

    @Test
    public void undecodableFrameIsDroppedAndTheNextShows() throws Exception {
        // Frames are added from the decoder's thread while the test thread reads the list.
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        VideoDecoder decoder = new VideoDecoder(FFDecoder.AV_CODEC_ID_MJPEG, 32, 16);
        decoder.setCallback(new UFOSDK.UFOSDKCallback() {
            @Override
            public void connectStateChange(boolean isConnected) {
            }

            @Override
            public void onVideoData(long pointer, byte[] data, int width, int height) {
                frames.add(data);
            }
        });
        decoder.start();
        // These bytes are not a JPEG, so they must yield no frame, and they must not stop the next
        // buffer from decoding.
        decoder.putData(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        decoder.putData(jpeg(Color.RED));
        long end = System.currentTimeMillis() + 5000;
        while (frames.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Releasing before the asserts fixes the count that the size check sees.
        decoder.release();

        assertEquals(1, frames.size());
        byte[] rgb = frames.get(0);
        assertEquals(32 * 16 * 3, rgb.length);
        // The tolerance of 8 covers JPEG rounding of pure red.
        assertEquals(0xFF, rgb[0] & 0xFF, 8);
        assertEquals(0, rgb[1] & 0xFF, 8);
    }

    /**
     * Encodes a solid colour image at twice the decoder's output size in each direction.
     */
    private static byte[] jpeg(Color color) throws Exception {
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
