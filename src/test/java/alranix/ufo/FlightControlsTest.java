/*
 * Robolectric tests that open each flight screen through MainActivityTest.launch and drive it with
 * clicks, touch events, sensor events, speech input and native callbacks. They then check the
 * channels and flags of the screen's control packet, the sounds played and the drawables shown.
 * Timed behaviour is stepped with the main looper's fake clock through idleFor, and work on other
 * threads is waited for with await against the real clock. The shared UFOSDK instance and any
 * drone or socket a test starts are torn down after each test, so tests do not see one another's
 * links.
 */
package alranix.ufo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.alranix.ufo.gz.R;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import alranix.ufo.sdk.UFOSDK;
import drone.Drone;
import ufo.module.setting.SettingPrefs;
import ufo.module.view.CFRudder;

/**
 * The flight screens' control jobs, each on one screen: sticks and the fly timer, the flag and
 * mode buttons, trims, tilt, path and voice flight, hand gestures. Fly frames go to -Dufo.host.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightControlsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the create listener with every MediaPlayer a screen makes; copy-on-write, so
     * iterating it in played never fails when a player is added.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * UFOSDK.shareInstance gives one instance for all tests, which is why tearDown closes each of
     * its links.
     */
    private final UFOSDK sdk = UFOSDK.shareInstance();
    private ActivityController<? extends Activity> controller;
    private DatagramSocket flySocket;
    private Drone drone;

    @Before
    public void setUp() {
        // Every sound source reports a 100 ms length, so screens can load and start any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() throws Exception {
        // The screen goes first, then the SDK's record, fly, video and control links. When a drone
        // was started, the test waits until the SDK reports it disconnected before the next test
        // runs.
        close();
        sdk.closeRecord();
        sdk.closeFlyCtrl();
        sdk.closeVideo();
        sdk.disconnect();
        if (drone != null) {
            drone.stop();
            await(() -> !sdk.isConnected());
        }
        if (flySocket != null) {
            flySocket.close();
        }
        // The speech file path is cleared so a later test starts with nothing heard.
        System.clearProperty("pocketsphinx.heard");
    }

    @Test
    public void sticksSetTheirChannelsAndTheTimerSendsThemWhileCtrlIsOn() throws Exception {
        // The test binds the fly port itself to read what the screen sends; the 300 ms timeout
        // makes receive return null when nothing comes.
        flySocket = new DatagramSocket(8890, InetAddress.getByName(System.getProperty("ufo.host")));
        flySocket.setSoTimeout(300);
        VideoActivity a = open(VideoActivity.class, R.id.btn_video);
        // No fly frames are sent before ctrl is switched on.
        assertNull(receive());
        a.ctrlView.performClick();
        layOut(a.leftRudder, a.rightRudder);
        int w = a.leftRudder.getWidth();
        // Left stick: throttle and yaw; right stick: roll and pitch, at gear 2's 80.
        drag(a.leftRudder, -w, w, false);
        drag(a.rightRudder, w, -w, false);
        assertArrayEquals(new int[]{0, 208, 208, 0, 48}, a.flyData.channels);
        // The trims are centred at 64, so the frame carries the channels.
        byte[] expected = {0x66, (byte) 208, (byte) 208, 0, 48, 0, (byte) (208 ^ 208 ^ 48), (byte) 0x99};
        byte[] frame = null;
        // Frames sent before the drag may still be queued, so up to 40 are read until one matches.
        for (int i = 0; i < 40 && !Arrays.equals(expected, frame); i++) {
            frame = receive();
        }
        assertArrayEquals(expected, frame);
        // At gear 3 the stick reaches 0: a trim below centre keeps roll at 0, not past 255.
        a.speedView.performClick();
        a.findViewById(R.id.iv_right_minus).performClick();
        drag(a.rightRudder, -w, 0, false);
        // The checksum here is 0 ^ 128 ^ 0 ^ 48 ^ 0 = 176, written as 128 ^ 48.
        byte[] low = {0x66, 0, (byte) 128, 0, 48, 0, (byte) (128 ^ 48), (byte) 0x99};
        for (int i = 0; i < 40 && !Arrays.equals(low, frame); i++) {
            frame = receive();
        }
        assertArrayEquals(low, frame);
        a.ctrlView.performClick();
        for (int i = 0; i < 10 && receive() != null; i++) {
            // frames sent before the switch
        }
        // After the drain, a 300 ms wait with nothing received shows the timer has stopped.
        assertNull(receive());
    }

    @Test
    public void flagButtonsSetTheirBitForTheirTime() {
        // Each pulse checks one flag bit: 0 for both takeoff buttons, 1 for landing, 2 for
        // emergency and 7 for calibration, which holds for 2000 ms instead of 1000.
        GZZVideoActivity a = open(GZZVideoActivity.class, R.id.btn_video_gzz);
        // The takeoff button takes off, then lands; the separate buttons do one each.
        pulse(a.flightState, a.takeoffView, 0, 1000);
        assertEquals(R.drawable.btn_landing, image(a.takeoffView));
        pulse(a.flightState, a.takeoffView, 1, 1000);
        pulse(a.flightState, a.takeOffView, 0, 1000);
        pulse(a.flightState, a.landingView, 1, 1000);
        pulse(a.flightState, a.emergencyView, 2, 1000);
        pulse(a.flightState, a.calibrationView, 7, 2000);
    }

    @Test
    public void rollArmsForFiveSecondsAndAStrongStickSendsTheRollBit() {
        GZZVideoActivity a = open(GZZVideoActivity.class, R.id.btn_video_gzz);
        a.ctrlView.performClick();
        layOut(a.leftRudder, a.rightRudder);
        int w = a.rightRudder.getWidth();
        // Without roll armed, a full stick to the right does not set bit 3.
        drag(a.rightRudder, w, 0, true);
        assertFalse(a.flightState.isChannelSet(3));

        a.rollView.performClick();
        // Once armed, a 5-pixel move is too weak to set the bit, while a full move down sets it
        // for less than 500 ms.
        drag(a.rightRudder, 5, 0, true);
        assertFalse(a.flightState.isChannelSet(3));
        drag(a.rightRudder, 0, w, true);
        assertTrue(a.flightState.isChannelSet(3));
        idleFor(500);
        assertFalse(a.flightState.isChannelSet(3));

        a.rollView.performClick();
        // Armed and then left idle for 5000 ms, the arm has lapsed and a full move sets nothing.
        idleFor(5000);
        drag(a.rightRudder, w, 0, true);
        assertFalse(a.flightState.isChannelSet(3));
    }

    @Test
    public void limitRecentresTheLeftStick() {
        GZZVideoActivity a = open(GZZVideoActivity.class, R.id.btn_video_gzz);
        a.ctrlView.performClick();
        layOut(a.leftRudder, a.rightRudder);
        // Off: the stick drops to the bottom and stays where it is let go.
        a.limitView.performClick();
        // Channel 3 drops to 0 as soon as limit is turned off, and a small drag up then holds a
        // value between 0 and 128.
        assertEquals(0, a.flightState.channels[3]);
        assertEquals(R.drawable.btn_limited, image(a.limitView));
        drag(a.leftRudder, 0, -10, false);
        int held = a.flightState.channels[3];
        assertTrue(held > 0 && held < 128);
        lift(a.leftRudder, 0, -10);
        assertEquals(held, a.flightState.channels[3]);
        // On: let go, it springs back to the centre.
        a.limitView.performClick();
        drag(a.leftRudder, 0, -10, false);
        // With limit on, the stick starts from the centre, so the same drag gives more than 128.
        assertTrue(a.flightState.channels[3] > 128);
        lift(a.leftRudder, 0, -10);
        assertEquals(128, a.flightState.channels[3]);
    }

    @Test
    public void trimsStepWithTheirSoundsAndAreSavedOnExitWhenAutoSaveIsOn() {
        GZVideoActivity a = open(GZVideoActivity.class, R.id.btn_video_gz);
        // Trims start at 64, the centre; moving off it plays the side sound and returning plays
        // the center sound.
        a.findViewById(R.id.iv_left_add).performClick();
        assertEquals(65, a.flyParams.yawTrim);
        assertTrue(played(R.raw.side) && !played(R.raw.center));
        a.findViewById(R.id.iv_left_minus).performClick();
        assertEquals(64, a.flyParams.yawTrim);
        assertTrue(played(R.raw.center));
        // Right minus takes roll to 63, and portrait add then takes pitch to 63, the opposite way.
        a.findViewById(R.id.iv_right_minus).performClick();
        // The portrait trim runs opposite to pitch.
        a.findViewById(R.id.iv_portrait_add).performClick();
        // Back, then closing the screen with auto-save still on, saves the trims that the reopened
        // screen reads.
        a.findViewById(R.id.iv_back).performClick();
        close();

        a = open(GZVideoActivity.class, R.id.btn_video_gz);
        assertEquals(Arrays.asList(64, 63, 63), trims(a.flyParams));
        // The portrait trim goes on the way it went, and nothing is saved with auto-save off.
        SettingPrefs.saveAutoSave(a, false);
        a.findViewById(R.id.iv_portrait_add).performClick();
        assertEquals(62, a.flyParams.pitchTrim);
        close();
        a = open(GZVideoActivity.class, R.id.btn_video_gz);
        assertEquals(Arrays.asList(64, 63, 63), trims(a.flyParams));
    }

    @Test
    public void speedCyclesAndHeadlessAndAroundToggleTheirBits() {
        GZVideoActivity a = open(GZVideoActivity.class, R.id.btn_video_gz);
        // Clicks cycle the gear 3, 1, 2, so the screen opens at gear 2.
        int[] gears = {3, 1, 2};
        int[] images = {R.drawable.speed_max, R.drawable.speed_min, R.drawable.speed_middle};
        for (int i = 0; i < gears.length; i++) {
            a.speedButton.performClick();
            assertEquals(gears[i], a.flyParams.gear);
            assertEquals(images[i], image(a.speedButton));
        }
        a.headlessButton.performClick();
        a.aroundButton.performClick();
        // Headless and around are bits of channel 0: both on gives 0x30 and around alone 0x20, so
        // headless is 0x10.
        assertEquals(0x30, a.flyParams.channels[0]);
        assertEquals(R.drawable.btn_headless_sel, image(a.headlessButton));
        a.headlessButton.performClick();
        assertEquals(0x20, a.flyParams.channels[0]);
        a.aroundButton.performClick();
        assertEquals(0, a.flyParams.channels[0]);
        assertEquals(R.drawable.btn_around, image(a.aroundButton));
    }

    @Test
    public void gyroscopeTiltSetsRollAndPitchWhileAStickIsHeld() {
        DWVideoActivity a = open(DWVideoActivity.class, R.id.btn_video_dw);
        SensorManager sensors = (SensorManager) a.getSystemService(Activity.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        a.ctrlButton.performClick();
        a.gyroscopeButton.performClick();
        assertEquals(CFRudder.RudderType.RIGHT_RUDDER_GRAVITY, a.rightRudder.getRudderType());
        // values[1] is x and values[0] is y, times 10, less a dead zone of 10: x 35, y -25 of 64.
        SensorEvent tilt = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{-3.5f, 4.5f, 9.8f}).build();
        shadowOf(sensors).sendSensorEventToListeners(tilt);
        // The tilt is ignored until the right stick is touched.
        assertEquals(128, a.flyConfig.channels[1]);
        a.rightRudder.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        shadowOf(sensors).sendSensorEventToListeners(tilt);
        // Integer division: 80 * 35 / 64 = 43 gives 171, and 80 * 25 / 64 = 31 gives 159.
        assertEquals(128 + 80 * 35 / 64, a.flyConfig.channels[1]);
        assertEquals(128 + 80 * 25 / 64, a.flyConfig.channels[2]);
        // Let go, roll and pitch recentre.
        a.rightRudder.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(Arrays.asList(128, 128), Arrays.asList(a.flyConfig.channels[1], a.flyConfig.channels[2]));
        // Off: the sensor stops and reports level.
        a.gyroscopeButton.performClick();
        assertEquals(CFRudder.RudderType.RIGHT_RUDDER, a.rightRudder.getRudderType());
        // Turning the gyroscope off unregisters every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(128, a.flyConfig.channels[1]);
        assertEquals(128, a.flyConfig.channels[2]);
    }

    @Test
    public void rightHandModeFromSettingsSwapsTheRudderTypes() {
        SettingPrefs.saveRightHand(RuntimeEnvironment.getApplication(), true);
        DWVideoActivity a = open(DWVideoActivity.class, R.id.btn_video_dw);
        assertEquals(CFRudder.RudderType.LEFT_RUDDER_MODE2, a.leftRudder.getRudderType());
        assertEquals(CFRudder.RudderType.RIGHT_RUDDER_MODE2, a.rightRudder.getRudderType());
        a.ctrlButton.performClick();
        layOut(a.leftRudder, a.rightRudder);
        int w = a.leftRudder.getWidth();
        // Left stick: pitch and yaw; right stick: roll and throttle.
        drag(a.leftRudder, w, -w, false);
        drag(a.rightRudder, -w, w, false);
        // The mirror of the first test's drags lands on the gear-2 extremes 128 ± 80, with 48 and
        // 208 on other channels.
        assertArrayEquals(new int[]{0, 48, 208, 0, 208}, a.flyConfig.channels);
    }

    @Test
    public void drawnPathMovesThePlaneWithRollAndPitchScaledByTheRatio() throws Exception {
        DWVideoActivity a = open(DWVideoActivity.class, R.id.btn_video_dw);
        a.pathButton.performClick();
        // pathRatioButton is clicked once before drawing, giving the ratio of 2 that the pitch
        // check uses.
        a.pathRatioButton.performClick();
        idle();
        View path = a.pathFlyView;
        path.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
        // Ten moves of 20 pixels draw a straight line up from y 300 to y 100.
        for (int y = 280; y >= 100; y -= 20) {
            path.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, y));
        }
        // The snapshot taken before lifting the finger is compared later to show that the plane
        // has moved.
        Bitmap drawn = snap(path);
        path.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        // Straight up, 4 px a step, at ratio 2: pitch 128 + 4 * 5 * 2.
        await(() -> a.flyConfig.channels[2] == 168);
        assertEquals(128, a.flyConfig.channels[1]);
        assertFalse(drawn.sameAs(snap(path)));
        // Exit stops the flight midway and recentres.
        a.pathDialog.findViewById(R.id.iv_path_exit).performClick();
        // After the exit click, 150 ms of real time pass before pitch is checked to be back at
        // 128.
        Thread.sleep(150);
        assertEquals(128, a.flyConfig.channels[2]);
        assertFalse(a.pathDialog.isShowing());
    }

    @Test
    public void heardCommandWordMovesThePlaneAndSetsItsChannelOrFlag() throws Exception {
        VideoActivity a = open(VideoActivity.class, R.id.btn_video);
        // Before the dialog has made the recognizer, the screen's own speech button does nothing.
        say(a.speechInputView, "forward");
        assertEquals(128, a.flyData.channels[2]);
        a.voiceView.performClick();
        idle();
        View plane = a.voiceFlyView;
        Bitmap before = snap(plane);
        // Forward sets pitch channel 2 to 208 at once, and the plane view changes while it flies.
        say(a.speechDialogInputView, "forward");
        assertEquals(208, a.flyData.channels[2]);
        await(() -> !before.sameAs(snap(plane)));
        // The plane flies for 2 s; its stop recentres the channel.
        await(() -> a.flyData.channels[2] == 128);

        say(a.speechDialogInputView, "takeoff");
        // Takeoff sets flag bit 0; a second later, landing leaves channel 0 at 2, which is bit 1.
        assertTrue(a.flyData.isChannelSet(0));
        idleFor(1000);
        say(a.speechDialogInputView, "landing");
        assertEquals(2, a.flyData.channels[0]);
        idleFor(1000);
        // An unknown word resets nothing and sets nothing, so every channel reads its neutral
        // value.
        say(a.speechDialogInputView, "hello");
        assertArrayEquals(new int[]{0, 128, 128, 128, 128}, a.flyData.channels);
    }

    @Test
    public void handSignalCountsDownToAPhotoAndTrackUpdateToARecording() throws Exception {
        // A Drone on ufo.host port 8888, with a temporary folder as its card, gives the SDK a link
        // to connect to.
        drone = new Drone(System.getProperty("ufo.host"), 8888, null, null, tmp.newFolder("card"));
        drone.start();
        GZVideoActivity a = open(GZVideoActivity.class, R.id.btn_video_gz);
        a.thumbButton.performClick();
        // The detector is made on the first frame while the hand view shows.
        await(() -> sdk.isVideoOpened() && a.handView.nativeIsHandEnable());
        int photos = sdk.getPictureFiles().size();
        // A hand signal of type 1 starts a 3-second countdown shown in readyView; at its end one
        // picture file is added and the shutter sound plays.
        a.handView.handSignalJNICb(1, 0, 0, 0, 0.9f);
        assertEquals("3", a.readyView.getText().toString());
        countDown();
        assertEquals(View.GONE, a.readyView.getVisibility());
        assertEquals(photos + 1, sdk.getPictureFiles().size());
        assertTrue(played(R.raw.shutter));

        // A track update turns hand tracking off and starts the countdown again, which ends in a
        // recording.
        a.handView.handTrackUpdateJNICb(100, 100, 50, 50, 0.9f);
        assertFalse(a.handView.nativeIsHandTrackEnable());
        countDown();
        assertTrue(sdk.isRecordOpened());
        assertEquals(R.drawable.btn_record_sel, image(a.recordButton));
    }

    private <T extends Activity> T open(Class<T> screen, int button) {
        // setup runs the screen through create, start and resume, with the intent that
        // MainActivityTest.launch makes for the button.
        controller = Robolectric.buildActivity(screen, MainActivityTest.launch(button)).setup();
        return screen.cast(controller.get());
    }

    private void close() {
        if (controller != null) {
            // The controller is cleared, so a second close, as in tearDown, does nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private byte[] receive() throws Exception {
        // 64 bytes hold one fly frame; the copy is trimmed to the datagram's length, and null
        // means 300 ms passed with nothing received.
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        try {
            flySocket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private boolean played(int sound) {
        for (ShadowMediaPlayer player : players) {
            // A sound counts only while its player is in STARTED, not merely created.
            if (player.getSourceResId() == sound && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    private void say(View input, String words) throws Exception {
        File heard = tmp.newFile();
        // The words go into a new file named by the pocketsphinx.heard property; a tap on the
        // input and a looper run then let the screen hear them.
        Files.write(heard.toPath(), words.getBytes("UTF-8"));
        System.setProperty("pocketsphinx.heard", heard.getPath());
        input.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        input.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        idle();
    }

    private static List<Integer> trims(ControlPacket packet) {
        return Arrays.asList(packet.yawTrim, packet.rollTrim, packet.pitchTrim);
    }

    /**
     * Clicks the button: the bit is set, and stays set, with the button off, for the given time.
     */
    private static void pulse(ControlPacket packet, View button, int bit, int millis) {
        button.performClick();
        assertTrue(packet.isChannelSet(bit) && !button.isEnabled());
        // Idling millis - 1 and then 1 pins the boundary: the bit is still set one millisecond
        // before the end and cleared at it.
        idleFor(millis - 1);
        assertTrue(packet.isChannelSet(bit));
        idleFor(1);
        assertTrue(!packet.isChannelSet(bit) && button.isEnabled());
    }

    /**
     * The window lays out the shown sticks and their surfaces report their size.
     */
    private static void layOut(CFRudder... rudders) {
        idle();
        for (CFRudder rudder : rudders) {
            // Reports the laid-out size through the fake surface holder, so each stick gets its
            // size.
            shadowOf(rudder).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888,
                    rudder.getWidth(), rudder.getHeight());
        }
    }

    /**
     * A finger down on the stick's centre, moved by (dx, dy) pixels, and lifted there if release.
     */
    private static void drag(CFRudder rudder, int dx, int dy, boolean release) {
        float x = rudder.getWidth() / 2f;
        float y = rudder.getHeight() / 2f;
        // A touch down at the centre and one move; without release the finger stays down and the
        // stick holds its place.
        rudder.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        rudder.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        if (release) {
            lift(rudder, dx, dy);
        }
    }

    private static void lift(CFRudder rudder, int dx, int dy) {
        rudder.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, rudder.getWidth() / 2f + dx,
                rudder.getHeight() / 2f + dy));
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static int image(ImageView view) {
        // The resource id the shown drawable was made from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static Bitmap snap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view into a new bitmap, for comparing what it shows before and after.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The ready view's three seconds, one tick at a time.
     */
    private static void countDown() {
        for (int i = 0; i < 3; i++) {
            idleFor(1000);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The main looper runs before each check, so work posted to it from other threads is
            // done; after 10 s of real time the test fails.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
