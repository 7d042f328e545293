/*
 * Drives each flight screen through Robolectric. open() starts a Drone object on a temporary card
 * folder, takes the screen's intent from the launcher and builds that activity; the tests then
 * click views and poll. Socket work runs off the main thread, so every wait goes through await(),
 * which idles the main looper between checks, while settle() and idleFor() also move the looper
 * clock for timer-driven behaviour. The UFOSDK singleton outlives each test, so tearDown closes
 * every channel, waits for the disconnect and clears the callbacks before the next test.
 */
package alranix.ufo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alranix.ufo.gz.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import alranix.ufo.sdk.UFOSDK;
import drone.Drone;
import ufo.module.view.TimeFormat;

/**
 * The flight screens' jobs, each opened from the launcher against the drone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same process-wide instance the screens use, so tests read record, fly-control and
     * connection state from it directly.
     */
    private final UFOSDK sdk = UFOSDK.shareInstance();
    /**
     * Shadows of every MediaPlayer created after listenToSounds() runs; assertPlaying() searches
     * them.
     */
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    private Drone drone;
    /**
     * Null when a test has already destroyed the activity itself, which tells tearDown to skip the
     * lifecycle calls.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @After
    public void tearDown() throws Exception {
        // The screen is destroyed before the SDK channels are closed underneath it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        sdk.closeRecord();
        sdk.closeFlyCtrl();
        sdk.closeVideo();
        sdk.disconnect();
        // The drone stops only after the SDK is told to disconnect, and await then waits for the
        // SDK to notice, so the next test starts from a disconnected singleton.
        drone.stop();
        await(() -> !sdk.isConnected());
        // Cleared so that callbacks from the shared SDK never reach a finished activity.
        sdk.setSDKCallback(null);
        sdk.setSDKStateEventCallback(null);
        sdk.setSDKTimeAliveCallback(null);
        // The DW screen turns beauty on for the whole process.
        sdk.setCreateBeauty(null, false);
    }

    @Test
    public void videoScreenFlies() throws Exception {
        flies(R.id.btn_video);
    }

    @Test
    public void gzScreenFlies() throws Exception {
        flies(R.id.btn_video_gz);
    }

    @Test
    public void gzzScreenFlies() throws Exception {
        flies(R.id.btn_video_gzz);
    }

    @Test
    public void dwScreenFlies() throws Exception {
        flies(R.id.btn_video_dw);
    }

    @Test
    public void refusedLoginRetriesEvery3sWhileResumed() throws Exception {
        open(R.id.btn_video_dw, "other");
        await(() -> refusals() == 1 && !sdk.isConnected());
        settle();
        idleFor(2900);
        assertEquals(1, refusals());
        idleFor(100);
        await(() -> refusals() == 2 && !sdk.isConnected());
        settle();
        controller.pause();
        idleFor(6000);
        assertEquals(2, refusals());
        // The test finishes the lifecycle itself and nulls the controller so that tearDown does
        // not pause it again.
        controller.stop().destroy();
        controller = null;
    }

    @Test
    public void flipSendsItsCommand() throws Exception {
        open(R.id.btn_video_gzz, null);
        await(sdk::isVideoOpened);
        click(R.id.iv_rev);
        await(() -> drone.log.contains("flip true"));
    }

    @Test
    public void dualScreenHidesAndShowsMenus() throws Exception {
        // Dual-screen mode hides the top menu and the left control and shows iv_menu. Clicks on
        // the video view toggle iv_menu, and iv_menu restores the normal layout, after which a
        // click on the video view leaves it hidden.
        open(R.id.btn_video, null);
        click(R.id.iv_ctrl);
        click(R.id.iv_twoscreen);
        assertEquals(View.GONE, visibility(R.id.ll_top_menu));
        assertEquals(View.GONE, visibility(R.id.rd_left));
        assertEquals(View.VISIBLE, visibility(R.id.iv_menu));
        click(R.id.gl_view);
        assertEquals(View.GONE, visibility(R.id.iv_menu));
        click(R.id.gl_view);
        assertEquals(View.VISIBLE, visibility(R.id.iv_menu));
        click(R.id.iv_menu);
        assertEquals(View.VISIBLE, visibility(R.id.ll_top_menu));
        assertEquals(View.VISIBLE, visibility(R.id.rd_left));
        assertEquals(View.GONE, visibility(R.id.iv_menu));
        click(R.id.gl_view);
        assertEquals(View.GONE, visibility(R.id.iv_menu));
    }

    @Test
    public void photoAndRecordWithSoundsAndClock() throws Exception {
        // Listening must start before the screen opens, so that the shutter and record players it
        // creates are captured.
        listenToSounds();
        open(R.id.btn_video, null);
        awaitFrames();
        click(R.id.iv_snapshot);
        assertPlaying(R.raw.shutter);
        await(() -> sdk.getPictureFiles().size() == 1);
        click(R.id.iv_record);
        assertTrue(sdk.isRecordOpened());
        assertEquals(R.drawable.btn_record_sel, image(R.id.iv_record));
        assertPlaying(R.raw.record);
        TextView clock = (TextView) screen.findViewById(R.id.tv_record_time);
        // While recording, the clock text must reach TimeFormat.formatDuration(2); stopping clears
        // it to an empty string.
        await(() -> clock.getText().toString().equals(TimeFormat.formatDuration(2)));
        click(R.id.iv_record);
        assertFalse(sdk.isRecordOpened());
        assertEquals(R.drawable.btn_record, image(R.id.iv_record));
        assertEquals("", clock.getText().toString());
        await(() -> sdk.getRecordFiles().size() == 1);
    }

    @Test
    public void droneNoticesMoveRecordButton() throws Exception {
        open(R.id.btn_video_dw, null);
        awaitFrames();
        // Record notices from the drone, rather than a click, must switch both the SDK's record
        // state and the button image.
        drone.notice("record 1");
        await(() -> image(R.id.iv_record) == R.drawable.btn_record_sel && sdk.isRecordOpened());
        drone.notice("record 0");
        await(() -> image(R.id.iv_record) == R.drawable.btn_record && !sdk.isRecordOpened());
    }

    @Test
    public void wifiButtonOpensWaveScreen() throws Exception {
        open(R.id.btn_video_gzz, null);
        click(R.id.iv_wifi);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WaveActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void gzLabelShowsWifiLevel() throws Exception {
        // Connection info with RSSI -55 is installed before the screen opens. The expected number
        // uses the same calculateSignalLevel(-55, 100) call, which yields 0 to 99, so the test
        // follows the platform's scale instead of a fixed value.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-55);
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setConnectionInfo(info);
        open(R.id.btn_video_gz, null);
        TextView label = (TextView) screen.findViewById(R.id.tv_wifi);
        String level = String.valueOf(WifiManager.calculateSignalLevel(-55, 100));
        await(() -> label.getText().toString().endsWith(" " + level));
    }

    @Test
    public void backClosesFlyControlAndRecordingAndLogsOut() throws Exception {
        open(R.id.btn_video_gz, null);
        awaitFrames();
        // On and off again: fly control stays open, and the timer no longer reopens it.
        click(R.id.iv_ctrl);
        // At least one fly line proves that the first click opened fly control before the second
        // click.
        await(() -> count(line -> line.startsWith("fly roll=")) > 0);
        click(R.id.iv_ctrl);
        click(R.id.iv_record);
        assertTrue(sdk.isFlyCtrlOpened() && sdk.isRecordOpened());
        click(R.id.iv_back);
        assertFalse(sdk.isFlyCtrlOpened() || sdk.isRecordOpened());
        assertTrue(screen.isFinishing());
        await(() -> drone.log.contains("logout") && !sdk.isConnected());
    }

    /**
     * Opens the screen from the given launcher button, waits for decoded video and turns control
     * on. It then expects a neutral packet: all four channels at 128 and no flag bits.
     */
    private void flies(int button) throws Exception {
        open(button, null);
        awaitFrames();
        click(R.id.iv_ctrl);
        await(() -> drone.log.contains("fly roll=128 pitch=128 throttle=128 yaw=128 flags=0x00"));
    }

    /**
     * The launcher's button starts the screen; a password makes the drone refuse the screen's.
     */
    private void open(int button, String password) throws Exception {
        // Without a password the user is null too, so the drone has no credentials; with one, the
        // user is "pilot". The host comes from the ufo.host property, on port 8888.
        drone = new Drone(System.getProperty("ufo.host"), 8888, password == null ? null : "pilot", password,
                tmp.newFolder("card"));
        drone.start();
        Intent intent = MainActivityTest.launch(button);
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent);
        // setup() runs create, start and resume, so the screen is live and connecting when open()
        // returns.
        screen = controller.setup().get();
    }

    /**
     * Decoded frames reach the video view's renderer.
     */
    private void awaitFrames() throws InterruptedException {
        // Reflection reads the view's private renderer field, then its frame field, which stays
        // null until a frame arrives.
        Object renderer = ReflectionHelpers.getField(screen.findViewById(R.id.gl_view), "renderer");
        await(() -> ReflectionHelpers.getField(renderer, "frame") != null);
    }

    private void listenToSounds() {
        // Every source reports a length of 60 000 ms, so shadow players can be prepared and
        // started without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
    }

    private void assertPlaying(int sound) {
        assertTrue(sounds.stream().anyMatch(player -> player.getSourceResId() == sound
                && player.getState() == ShadowMediaPlayer.State.STARTED));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private int image(int id) {
        // The resource id the ImageView's drawable was created from; it tells btn_record from
        // btn_record_sel.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private long refusals() {
        return count(line -> line.endsWith(" refused"));
    }

    private long count(Predicate<String> which) {
        // Holds the log list's lock while streaming it.
        synchronized (drone.log) {
            return drone.log.stream().filter(which).count();
        }
    }

    /**
     * Lets the socket threads' callbacks reach the main looper.
     */
    private static void settle() throws InterruptedException {
        // Ten rounds of a 30 ms sleep and a looper idle, about 300 ms of wall time, let work
        // posted from other threads arrive and run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idleFor(long millis) throws InterruptedException {
        // Advances the looper clock by millis and runs the delayed tasks that come due, then
        // settles for what they cause on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s of wall time, idling the main looper before each check
        // so posted callbacks run. Past the deadline it fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
