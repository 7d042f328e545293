/*
 * Drives UFOSDK end to end against a Drone on loopback and checks what it produces: frames,
 * snapshot photos, AVI files and played PCM. setUp waits for the singleton to be disconnected,
 * starts a new drone with a fresh card folder, and installs a callback that counts frames and
 * keeps the last RGB frame. tearDown closes recording and video, stops the drone, waits for the
 * disconnect, and resets the scale and beauty settings that tests change. await idles the main
 * looper while it polls, so work queued there runs while a test waits.
 */
package alranix.ufo.sdk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import alranix.ufo.sdk.UFOSDK;
import drone.Drone;

/**
 * Decoding, snapshots, recording, audio and the BK session through UFOSDK against the drone
 * stand-in on loopback. UFOSDK is a process-wide singleton: each test leaves it disconnected.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final UFOSDK sdk = UFOSDK.shareInstance();
    /**
     * The callback thread increments this and test threads read it, so it is atomic.
     */
    private final AtomicInteger frames = new AtomicInteger();
    /**
     * Written on the callback thread and read by the test, hence volatile.
     */
    private volatile byte[] lastFrame;
    private Drone drone;

    @Before
    public void setUp() throws Exception {
        // A previous test may still be disconnecting the shared singleton.
        await(() -> !sdk.isConnected());
        // The host comes from the ufo.host system property. Each test gets its own temporary card
        // folder.
        drone = new Drone(System.getProperty("ufo.host"), 8888, null, null, tmp.newFolder("card"));
        drone.start();
        sdk.setSDKCallback(new UFOSDK.UFOSDKCallback() {
            @Override
            public void connectStateChange(boolean isConnected) {
            }

            @Override
            public void onVideoData(long pointer, byte[] data, int width, int height) {
                // Every frame must be packed RGB, three bytes per pixel.
                assertEquals(width * height * 3, data.length);
                lastFrame = data;
                frames.incrementAndGet();
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Recording and video are closed before the drone stops, so the wait below ends with the
        // singleton idle.
        sdk.closeRecord();
        sdk.closeVideo();
        drone.stop();
        await(() -> !sdk.isConnected());
        sdk.setSDKCallback(null);
        sdk.setScale(false, false);
        sdk.setCreateBeauty(app, false);
    }

    @Test
    public void snapshotIsScaledAndSmoothed() throws Exception {
        // With scaling on, the 640-wide frame becomes a 1280x720 photo.
        sdk.setScale(true, false);
        sdk.setCreateBeauty(app, true, 8f, 1f);
        openVideo();
        // The decoded frame has the pattern's sharp edge between the white and the yellow bar.
        assertTrue(blue(lastFrame, 640, 78, 50) > 230);
        assertTrue(sdk.snapshot());

        BufferedImage photo = ImageIO.read(sdk.getPictureFiles().get(0));
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
        // getRGB keeps blue in the low byte. Near the edge, a value under 200 where the raw frame
        // had more than 230 shows that the smoothing blurred the edge.
        assertTrue((photo.getRGB(158, 100) & 0xFF) < 200);
    }

    @Test
    public void recordingHoldsFramesAudioAndPicture() throws Exception {
        openVideo();
        assertTrue(sdk.openAudio());
        // Audio must be open before recording starts so that audio chunks reach the file.
        await(sdk::isAudioOpened);
        assertTrue(sdk.openRecord());
        int start = frames.get();
        await(() -> frames.get() > start + 5);
        assertTrue(sdk.closeRecord());
        sdk.closeAudio();

        File avi = sdk.getRecordFiles().get(0);
        // AVI is a RIFF file, so every field is read little-endian.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", text(b, 0));
        // The RIFF size field excludes its own 8-byte header.
        assertEquals(b.capacity() - 8, b.getInt(4));
        // The avih fields start at offset 32, which puts total frames at 48, width at 64 and
        // height at 68.
        assertEquals(640, b.getInt(64));
        int total = b.getInt(48);
        assertTrue(total > 5);
        // Each idx1 entry names a chunk in movi: a JPEG frame or a block of the tone's PCM.
        int movi = 28 + b.getInt(16);
        // The movi LIST size, just before its fourcc, counts from the fourcc, so adding it lands
        // on idx1.
        int idx1 = movi + b.getInt(movi - 4);
        assertEquals("movi", text(b, movi));
        assertEquals("idx1", text(b, idx1));
        int video = 0, audio = 0;
        // Each idx1 entry is 16 bytes: chunk id, flags, offset from the movi fourcc, and size.
        for (int e = idx1 + 8; e < b.capacity(); e += 16) {
            int chunk = movi + b.getInt(e + 8);
            assertEquals(text(b, e), text(b, chunk));
            if (text(b, e).equals("00dc")) {
                video++;
                // chunk+8 skips the chunk id and size. The JPEG start bytes FF D8, read
                // little-endian, give 0xD8FF.
                assertEquals(0xD8FF, b.getShort(chunk + 8) & 0xFFFF);
            } else {
                audio++;
                assertEquals("01wb", text(b, e));
            }
        }
        // Every frame counted in the header must be indexed as a video chunk.
        assertEquals(total, video);
        assertTrue(audio > 0);
        // The still picture sits next to the video under the same name. Without scaling it keeps
        // the frame's 360 rows.
        BufferedImage picture = ImageIO.read(new File(avi.getPath().replace(".avi", ".jpg")));
        assertEquals(360, picture.getHeight());
    }

    @Test
    public void finishedRecordingIsRescaled() throws Exception {
        sdk.setScale(true, false);
        // The finished file must carry the scaled 1280x720 size, and only one .avi may remain in
        // the folder.
        File avi = record(5);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1280, b.getInt(64));
        assertEquals(720, b.getInt(68));
        assertEquals(1, avi.getParentFile().list((dir, name) -> name.endsWith(".avi")).length);
    }

    @Test
    public void failedRescaleKeepsOriginal() throws Exception {
        sdk.setScale(true, false);
        openVideo();
        // No frame reaches the recording: ffmpeg finds nothing to scale.
        drone.lossEvery = 1;
        // Lets frames already in flight arrive before recording starts.
        Thread.sleep(300);
        // record(0) records for 300 ms with no frames, so the file keeps its VID_ name, its 640
        // width and a zero frame count, and nothing else is written beside it.
        File avi = record(0);
        assertTrue(avi.getName().startsWith("VID_"));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(640, b.getInt(64));
        assertEquals(0, b.getInt(48));
        assertEquals(1, avi.getParentFile().list().length);
    }

    @Test
    public void audioPlaysDecodedToneUntilClosed() throws Exception {
        AtomicInteger bytes = new AtomicInteger();
        AtomicInteger peak = new AtomicInteger();
        // Checks that playback runs at 8000 Hz and tracks the largest magnitude among the
        // little-endian 16-bit samples written.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] pcm, AudioFormat format) -> {
            assertEquals(8000, format.getSampleRate());
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                peak.accumulateAndGet(Math.abs((short) (pcm[i] & 0xFF | pcm[i + 1] << 8)), Math::max);
            }
            bytes.addAndGet(pcm.length);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            connect();
            assertTrue(sdk.openAudio());
            // 8192 bytes are 4096 samples, about half a second at 8000 Hz.
            await(() -> bytes.get() > 8192);
            // The drone's tone has an amplitude of 8000.
            assertTrue(peak.get() > 7000 && peak.get() < 9000);
            sdk.closeAudio();
            // Once the drone has logged the close, the byte count must stop growing over the next
            // 300 ms.
            await(() -> drone.log.contains("audio close"));
            int played = bytes.get();
            Thread.sleep(300);
            assertEquals(played, bytes.get());
            assertFalse(sdk.isAudioOpened());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void bkSessionStopEndsDecoding() throws Exception {
        openVideo();
        // Stopping the BK session must also close video, and no frame may arrive in the 300 ms
        // that follow.
        sdk.bkSDKStart(null, null);
        sdk.bkSDKStop();
        assertFalse(sdk.isVideoOpened());
        int count = frames.get();
        Thread.sleep(300);
        assertEquals(count, frames.get());
    }

    private void connect() throws Exception {
        assertTrue(sdk.connect(app));
        await(sdk::isConnected);
    }

    private void openVideo() throws Exception {
        connect();
        assertTrue(sdk.openVideo(1));
        await(() -> frames.get() > 0);
    }

    /**
     * Records while moreFrames decoded frames come (0: for 300 ms), then returns the finished file.
     */
    private File record(int moreFrames) throws Exception {
        if (moreFrames > 0) {
            openVideo();
        }
        assertTrue(sdk.openRecord());
        int start = frames.get();
        // With moreFrames 0 this returns at once, and the 300 ms sleep below sets the recording
        // length instead.
        await(() -> frames.get() >= start + moreFrames);
        Thread.sleep(moreFrames > 0 ? 0 : 300);
        assertTrue(sdk.closeRecord());
        return sdk.getRecordFiles().get(0);
    }

    private static int blue(byte[] rgb, int width, int x, int y) {
        // Pixels are packed RGB triples, so blue is at offset 2.
        return rgb[(y * width + x) * 3 + 2] & 0xFF;
    }

    private static String text(ByteBuffer b, int offset) {
        return new String(b.array(), offset, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /**
     * Polls every 20 ms and fails the test after 10 seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
