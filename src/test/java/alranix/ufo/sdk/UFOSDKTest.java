/*
 * Exercises UFOSDK directly. setUp starts a Drone object with user "pilot", password "secret" and
 * a temporary card folder, gives the SDK the same credentials, and installs callbacks that record
 * connection states, frame sizes, keep-alive totals and state events as "what arg1" strings. Tests
 * call the SDK, then poll with await() until the callbacks or the drone's log show the result.
 * Event ids arrive as (short)(id | 0x8000), so 3860 appears as -28908.
 */
package alranix.ufo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import alranix.ufo.ControlPacket;
import drone.Drone;

/**
 * The SDK's jobs against the drone stand-in on loopback. UFOSDK is a process-wide singleton:
 * each test leaves it disconnected.
 */
@RunWith(RobolectricTestRunner.class)
public class UFOSDKTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UFOSDK sdk;
    /**
     * Thread-safe containers, because the test thread polls them while the SDK callbacks write
     * them.
     */
    private final List<Boolean> states = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger keepAlives = new AtomicInteger();
    /**
     * Holds the last frame's size as "widthxheight", for example "640x360".
     */
    private volatile String frameSize = "";
    private Drone drone;
    private File card;

    @Before
    public void setUp() throws Exception {
        sdk = UFOSDK.shareInstance();
        // A previous test's disconnect may still be finishing on the shared singleton.
        await(() -> !sdk.isConnected());
        card = tmp.newFolder("card");
        drone = new Drone(System.getProperty("ufo.host"), 8888, "pilot", "secret", card);
        drone.start();
        sdk.setUser("pilot");
        sdk.setPwd("secret");
        sdk.setVideoFromUDP(true);
        sdk.setSDKCallback(new UFOSDK.UFOSDKCallback() {
            @Override
            public void connectStateChange(boolean isConnected) {
                states.add(isConnected);
            }

            @Override
            public void onVideoData(long size, byte[] y, int width, int height) {
                frameSize = width + "x" + height;
            }
        });
        // Adds up the timeout values passed to the callback rather than counting the calls.
        sdk.setSDKTimeAliveCallback(timeout -> keepAlives.addAndGet(timeout));
        sdk.setSDKStateEventCallback((Message msg) -> events.add(msg.what + " " + msg.arg1));
    }

    @After
    public void tearDown() throws Exception {
        sdk.closeFlyCtrl();
        sdk.closeVideo();
        drone.stop();
        // Waits until the SDK is disconnected and the last reported state, if any, is false, so
        // that no late callback lands in the next test.
        await(() -> !sdk.isConnected() && (states.isEmpty() || !states.get(states.size() - 1)));
        sdk.setSDKCallback(null);
        sdk.setSDKStateEventCallback(null);
        sdk.setSDKTimeAliveCallback(null);
    }

    @Test
    public void connectKeepAliveAndDisconnect() throws Exception {
        long start = System.currentTimeMillis();
        connect();
        // The keep-alive total must not reach 3 sooner than 1500 ms after the start, and the drone
        // must log at least three keep-alives.
        await(() -> keepAlives.get() >= 3);
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertTrue(count("keep-alive") >= 3);

        assertTrue(sdk.disconnect());
        await(() -> !sdk.isConnected() && !states.get(states.size() - 1));
        assertTrue(drone.log.contains("logout"));
    }

    @Test
    public void refusedLogin() throws Exception {
        sdk.setPwd("wrong");
        // connect() returns true although the login fails; the refusal arrives only through the
        // state callback.
        assertTrue(sdk.connect(RuntimeEnvironment.getApplication()));
        // The refusal, then the drone's close.
        await(() -> states.size() >= 2);
        assertEquals(Arrays.asList(false, false), states);
        assertTrue(drone.log.contains("login pilot refused"));
    }

    @Test
    public void videoOverUdpThenTcp() throws Exception {
        connect();
        assertTrue(sdk.openVideo(1));
        // Mode 1 with UDP on gives 640x360 frames and a "video hello" on the drone. The timestamp
        // must then advance.
        await(() -> frameSize.equals("640x360") && count("video hello") > 0);
        int timestamp = sdk.getVideoTimestamp();
        await(() -> sdk.getVideoTimestamp() > timestamp);
        assertTrue(sdk.closeVideo());
        await(() -> drone.log.contains("video close"));

        sdk.setVideoFromUDP(false);
        assertTrue(sdk.openVideo(0));
        // Without the UDP link open, the frames come over TCP.
        await(() -> frameSize.equals("1280x720"));
    }

    @Test
    public void lostUdpFrameAsksForKeyFrame() throws Exception {
        drone.lossEvery = 3;
        connect();
        assertTrue(sdk.openVideo(1));
        // With lossEvery set, the expected event is (short)(3905 | 0x8000) with arg 0, that is
        // "-28863 0", and the drone must log the key frame request.
        await(() -> events.contains((short) (3905 | 0x8000) + " 0"));
        assertTrue(drone.log.contains("key frame asked"));
    }

    @Test
    public void flyControlReachesDrone() throws Exception {
        // Fly control opens without connect(), so it does not depend on the login.
        assertTrue(sdk.openFlyCtrl());
        ControlPacket packet = new ControlPacket();
        packet.initDefaults();
        // Channel 3 set to 200 shows as throttle=200, and bit 2 shows as flags 0x04 (1 << 2). The
        // other channels keep their initDefaults values, which the drone logs as 64.
        packet.channels[3] = 200;
        packet.setChannelBit(2);
        assertTrue(sdk.sendFlyCtrlData(packet.buildPacket()));
        await(() -> drone.log.contains("fly roll=64 pitch=64 throttle=200 yaw=64 flags=0x04"));
    }

    @Test
    public void droneNoticesTakePhotoAndRecord() throws Exception {
        connect();
        sdk.openVideo(1);
        await(() -> frameSize.equals("640x360"));

        drone.notice("photo");
        // -28847 is (short)(3921 | 0x8000) and -28846 is (short)(3922 | 0x8000); arg1 carries the
        // record state, 1 for on and 0 for off.
        await(() -> events.contains("-28847 0") && sdk.getPictureFiles().size() == 1);
        drone.notice("record 1");
        await(() -> events.contains("-28846 1"));
        assertTrue(sdk.isRecordOpened());
        drone.notice("record 0");
        await(() -> events.contains("-28846 0"));
        assertFalse(sdk.isRecordOpened());
        await(() -> sdk.getRecordFiles().size() == 1);
    }

    @Test
    public void commandsReachDroneAndAcksReachEvents() throws Exception {
        connect();
        sdk.openVideo(1);
        await(sdk::isVideoOpened);
        // Each command must produce its event and a drone log line starting with the given prefix;
        // for example, starting a card recording gives 3860 with arg 0.
        assertTrue(sdk.tfOpenRecord());
        awaitAck(3860, 0, "record REC_");
        assertTrue(sdk.tfCloseRecord());
        awaitAck(3860, 1, "record stop");
        assertTrue(sdk.tfSnapshot());
        awaitAck(3861, 0, "snapshot IMG_");
        assertTrue(sdk.videoFlip());
        awaitAck(3874, 1, "flip true");
        assertTrue(sdk.videoMirror());
        awaitAck(3875, 1, "mirror true");
        assertTrue(sdk.otherCmdSend(3900, 7, null));
        awaitAck(3900, 7, "command 3900 arg 7");
        // The card now holds one recording and one snapshot.
        assertEquals(2, card.list().length);
    }

    @Test
    public void wifiSsidRules() throws Exception {
        connect();
        assertTrue(sdk.setWIFISSID("Drone 42"));
        await(() -> drone.log.contains("ssid Drone 42"));
        // A 33-character name and a non-ASCII name are both refused at the call.
        assertFalse(sdk.setWIFISSID("abcdefghijklmnopqrstuvwxyz0123456"));
        assertFalse(sdk.setWIFISSID("Caf\u00e9"));
    }

    @Test
    public void tfFilePlayback() throws Exception {
        connect();
        sdk.tfOpenRecord();
        // Records on the card until the file passes 200 000 bytes, so that playback has real
        // content.
        await(() -> card.listFiles().length == 1 && card.listFiles()[0].length() > 200_000);
        sdk.tfCloseRecord();
        await(() -> drone.log.contains("record stop"));
        String name = card.list()[0];

        // Live video and audio give way to the playback's own decoder and player.
        assertTrue(sdk.openVideo(1) && sdk.openAudio());
        await(() -> sdk.isAudioOpened() && frameSize.equals("640x360"));
        Object livePlayer = ReflectionHelpers.getField(sdk, "audioPlayer");
        // Opening a card file swaps in a new audio player, keeps a single VideoDecoder thread
        // alive and leaves the live player's track null.
        assertTrue(sdk.tfFileOpen(name));
        await(() -> ReflectionHelpers.getField(sdk, "audioPlayer") != livePlayer);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("VideoDecoder") && thread.isAlive()).count());
        assertNull(ReflectionHelpers.getField(livePlayer, "track"));
        sdk.tfFileClose();
        await(() -> !sdk.isAudioOpened());
        assertTrue(drone.log.contains("play stop"));

        // The open of a missing file still returns true. The next open is refused until the
        // drone's error arrives, so await retries it.
        assertTrue(sdk.tfFileOpen("missing.rec"));
        // The drone's error ends the pending open, so the next one is taken.
        await(() -> sdk.tfFileOpen(name));
        await(() -> sdk.isAudioOpened());
        assertTrue(drone.log.contains("play missing.rec: no such file"));
    }

    @Test
    public void mediaFilesNewestFirst() throws Exception {
        File older = create(".avi");
        // The .jpg beside a recording belongs to it: it is not listed among the pictures, and
        // deleteFile removes it too.
        File picture = new File(older.getPath().replace(".avi", ".jpg"));
        assertTrue(picture.createNewFile());
        File newer = create(".avi");
        File photo = new File(newer.getParent(), "IMG_1.jpg");
        assertTrue(photo.createNewFile());
        older.setLastModified(1_000_000_000_000L);
        newer.setLastModified(1_100_000_000_000L);

        // Both lists run newest first by modification time.
        assertEquals(Arrays.asList(newer, older), sdk.getRecordFiles());
        assertEquals(Arrays.asList(photo), sdk.getPictureFiles());
        assertTrue(sdk.deleteFile(older));
        assertFalse(picture.exists());
        // A null list and an empty list both return false.
        assertFalse(sdk.deleteFilesArray(null));
        assertFalse(sdk.deleteFilesArray(new ArrayList<File>()));
        assertTrue(sdk.deleteFilesArray(Arrays.asList(newer, photo)));
        assertTrue(sdk.getRecordFiles().isEmpty() && sdk.getPictureFiles().isEmpty());
    }

    @Test
    public void resolutionOutOfRangeIsIgnored() {
        // Neither call, with a second argument of 0 or 4, opens video.
        sdk.onVideoInfoChange(0, 0);
        sdk.onVideoInfoChange(0, 4);
        assertFalse(sdk.isVideoOpened());
    }

    private void connect() throws Exception {
        assertTrue(sdk.connect(RuntimeEnvironment.getApplication()));
        // Connected only when a true state has been reported and isConnected agrees.
        await(() -> states.contains(true) && sdk.isConnected());
    }

    private File create(String suffix) throws Exception {
        // createMediaFileName gives a path that the SDK's file lists scan; the file is created
        // empty.
        File file = new File(sdk.createMediaFileName(suffix));
        assertTrue(file.createNewFile());
        return file;
    }

    private void awaitAck(int id, int arg, String droneLine) throws Exception {
        // For example, 3860 with arg 1 is matched as "-28908 1".
        await(() -> events.contains((short) (id | 0x8000) + " " + arg));
        assertTrue(count(droneLine) > 0);
    }

    private long count(String prefix) {
        // Holds the log list's lock while streaming it.
        synchronized (drone.log) {
            return drone.log.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls in 20 ms steps with a 10 s wall-time limit, idling the main looper before each
        // check so posted callbacks run.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
