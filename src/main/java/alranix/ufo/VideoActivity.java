/*
 * Runs a flight-control screen that shows live video from UFOSDK and turns on-screen sticks, trim
 * buttons, phone tilt, a drawn path, spoken commands and hand gestures into one shared
 * ControlPacket, flyData. A java.util.Timer sends flyData.buildPacket() every 50 ms while control
 * is on, so each input only has to write channels or bits into flyData. onCreate must run
 * loadSettings before initViews, because the views read the loaded trims and hand mode. onResume
 * connects or opens video and starts the timer, and onPause undoes this. Momentary commands set a
 * channel bit that a delayed handler callback clears again.
 */
package alranix.ufo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.view.GLRGBView;
import alranix.ufo.sdk.view.UPHandView;

import com.alranix.ufo.gz.R;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ufo.module.control.SoundUtil;
import ufo.module.control.TiltSensor;
import ufo.module.setting.SettingPrefs;
import ufo.module.view.CFFlyView;
import ufo.module.view.CFPathFlyView;
import ufo.module.view.CFRudder;
import ufo.module.view.CFRudderGD;
import ufo.module.view.CFTrim;
import ufo.module.view.CFVoiceFlyView;
import ufo.module.view.TimeFormat;

/**
 * Registers itself as the listener for SDK connection, state and keep-alive events, hand-detector
 * signals and tracks, speech results, tilt readings, fly-view positions and stick moves, so all of
 * those inputs meet in the same fields.
 */
public class VideoActivity extends AppCompatActivity implements View.OnClickListener, UFOSDK.UFOSDKCallback,
        UFOSDK.UFOSDKStateEventCallback, UFOSDK.UFOSDKTimeAliveCallback, UPHandView.UPHandSinalCallback,
        UPHandView.UPHandTrackCallback, RecognitionListener, TiltSensor.TiltCallback, CFFlyView.FlyViewCallback,
        CFRudder.RudderCallback {
    ImageView recordView, speedView, gyroView, rollView, calibrationView, ctrlView, twoScreenView, menuView;
    ImageView headlessView, voiceView, pathButton, limitView;
    ImageView takeoffView, emergencyView, aroundView;
    TextView recordTimeView;
    /**
     * ctrlOn gates the send timer and tilt input, and toggling it also shows or hides the stick
     * controls. limitOn starts true and chooses whether the left stick recenters in the middle or
     * at the bottom.
     */
    boolean dualScreen, ctrlOn = false, limitOn = true;
    /**
     * Flipped on each take-off button press. It only picks which command bit is pulsed and is not
     * read back from the device.
     */
    boolean flying;
    /**
     * Seconds shown beside the record button. It is reset to 0 when recording opens and grows by
     * one per keep-alive callback while recording.
     */
    int recordSeconds;
    /**
     * Path-fly gain, cycled from 1 to 5 by the ratio button and multiplied into path offsets in
     * onFlyPosition.
     */
    int ratioIndex = 1;
    UFOSDK sdk;
    GLRGBView glView;
    LinearLayout topMenu;
    LinearLayout leftTrimLayout, rightTrimLayout, portraitTrimLayout;
    CFTrim leftTrim, rightTrim, portraitTrim;
    CFRudderGD leftRudder;
    CFRudderGD rightRudder;
    View centerView;
    TextView guideView;
    ImageView speechInputView;
    UPHandView handView;
    ImageView thumbView;
    Timer timer;
    ReadyView readyView;
    /**
     * Source code passed to sdk.openVideo. loadSettings sets it to 3 when the saved resolution is
     * 0, and to 0 otherwise.
     */
    int videoSource;
    /**
     * Shared flight state. The UI, tilt, speech and path callbacks write it, and the timer thread
     * reads it on every 50 ms tick.
     */
    ControlPacket flyData;
    /**
     * Static, so posted runnables are not tied to one activity instance. It carries every delayed
     * reset, the gesture cool-down, the connect retry and the record clock.
     */
    static Handler uiHandler = new Handler();
    /**
     * Set while a gesture countdown runs, so new signals are ignored and no frames reach the
     * detector. It is volatile so the value is seen across threads, and it is cleared 2 s after
     * the countdown finishes.
     */
    volatile boolean handBusy;
    /**
     * Counts frames so only one in four reaches the hand detector. It climbs 1, 2, 3, 4, and on 4
     * it resets to 0 and the update fires.
     */
    int handFrameCount;
    private MediaPlayer shutterPlayer, recordPlayer;
    private MediaPlayer centerPlayer, sidePlayer;
    /**
     * rightHand comes from settings and switches both sticks to their MODE2 types. gyroEnabled is
     * flipped before toggleGyroscope runs and is forced back to false on pause.
     */
    boolean resumed, headlessOn, rightHand, gyroEnabled = false;
    TiltSensor gravityController;
    Dialog pathDialog, speechDialog;
    CFPathFlyView pathFlyView;
    CFVoiceFlyView voiceFlyView;
    ImageView speechDialogInputView;
    /**
     * Adds one second per run and reformats the label. onAliveTimeout posts it through uiHandler
     * so the TextView change runs as a handler message.
     */
    private final Runnable recordTimeUpdater = new Runnable() {
        @Override
        public void run() {
            recordSeconds++;
            recordTimeView.setText(TimeFormat.formatDuration(recordSeconds));
        }
    };
    /**
     * Reconnect attempt posted 3 s after a failed connect. It does nothing once the activity is
     * paused, which ends the retry loop until onResume connects again.
     */
    private final Runnable connectRetry = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                sdk.connect(VideoActivity.this);
            }
        }
    };

    /**
     * Each player is created on first use and then reused. onDestroy releases all four and nulls
     * the fields, so a later call would create a new one.
     */
    private void playShutter() {
        if (shutterPlayer == null) {
            shutterPlayer = MediaPlayer.create(this, R.raw.shutter);
        }
        SoundUtil.play(shutterPlayer);
    }

    private void playRecord() {
        if (recordPlayer == null) {
            recordPlayer = MediaPlayer.create(this, R.raw.record);
        }
        SoundUtil.play(recordPlayer);
    }

    private void playCenter() {
        if (centerPlayer == null) {
            centerPlayer = MediaPlayer.create(this, R.raw.center);
        }
        SoundUtil.play(centerPlayer);
    }

    private void playSide() {
        if (sidePlayer == null) {
            sidePlayer = MediaPlayer.create(this, R.raw.side);
        }
        SoundUtil.play(sidePlayer);
    }

    /**
     * Builds the path dialog once and keeps it, so later calls only show it again. Its exit and
     * ratio buttons are routed to onClick, and drawn positions arrive through onFlyPosition.
     */
    private void showPathDialog() {
        if (pathDialog == null) {
            pathDialog = new Dialog(this, R.style.AppDialogTheme);
            pathDialog.setContentView(R.layout.dialog_pathfly);
            pathFlyView = (CFPathFlyView) pathDialog.findViewById(R.id.pathview);
            pathDialog.findViewById(R.id.iv_path_exit).setOnClickListener(this);
            ratioView = (ImageView) pathDialog.findViewById(R.id.iv_path_ratio);
            pathFlyView.setFlyViewCallback(this);
            ratioView.setOnClickListener(this);
        }
        pathDialog.show();
    }

    /**
     * Creates the voice dialog once. Holding its mic button starts listening on the command
     * grammar and releasing it stops, with results delivered to onResult, which needs the commands
     * list loaded here.
     */
    private void showSpeechDialog() {
        if (speechDialog == null) {
            speechDialog = new Dialog(this, R.style.AppDialogTheme);
            speechDialog.setContentView(R.layout.dialog_speechfly);
            speechDialogInputView = (ImageView) speechDialog.findViewById(R.id.iv_speech_input);
            voiceFlyView = (CFVoiceFlyView) speechDialog.findViewById(R.id.speechview);
            speechDialog.findViewById(R.id.iv_speech_exit).setOnClickListener(this);
            voiceFlyView.setFlyViewCallback(this);
            speechDialogInputView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            speechDialogInputView.setImageResource(R.drawable.btn_voice_sel);
                            recognizer.startListening(App.commandSearch);
                            break;
                        case MotionEvent.ACTION_UP:
                            speechDialogInputView.setImageResource(R.drawable.btn_voice);
                            recognizer.stop();
                            break;

                    }
                    return true;
                }
            });

            String[] commandArray = getResources().getStringArray(R.array.commands);
            commands = Arrays.asList(commandArray);
            // The recognizer language follows the commands array: English models when its first
            // entry is "forward", Chinese models for any other first entry.
            boolean isEng = "forward".equals(commandArray[0]);
            initRecognizer(isEng);
        }
        speechDialog.show();
    }

    /**
     * Puts one channel back to SIZE_MEDIUM after delay ms. The voice commands for channels 3 and 4
     * use it, so a spoken nudge lasts 1000 or 500 ms.
     */
    private void resetAxisDelayed(final int axis, int delay) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flyData.channels[axis] = ControlPacket.SIZE_MEDIUM;
            }
        }, delay);
    }

    private void setButtonImage(ImageView button, int drawableId) {
        button.setImageResource(drawableId);
    }

    /**
     * Disables the button for delay ms, then swaps in image and enables it again. A null button
     * turns this into a plain timer. The disabled state also acts as a flag, because onRudderMoved
     * reads rollView.isEnabled() to know that roll is armed.
     */
    private void flashButton(final ImageView button, final int image, int delay) {
        if (button != null) {
            button.setEnabled(false);
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (button != null) {
                    button.setImageResource(image);
                    button.setEnabled(true);
                }
            }
        }, delay);
    }

    /**
     * Holds the command bit set for delay ms while the button is locked, then clears it. At the 50
     * ms send period a 1000 ms pulse is carried by about 20 packets, as long as ctrlOn stays true
     * for that time.
     */
    private void flashButtonAndCommand(final ImageView button, final int image, int delay, final int command) {
        if (button != null) {
            button.setEnabled(false);
        }
        flyData.setChannelBit(command);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (button != null) {
                    button.setImageResource(image);
                    button.setEnabled(true);
                }
                flyData.clearChannelBit(command);
            }
        }, delay);
    }

    /**
     * 64 (0x40) is the default trim that loadSettings sets, so reaching that value plays the
     * center sound and any other value plays the side sound.
     */
    private void playStickSound(int trim) {
        if (trim == 64) {
            playCenter();
        } else {
            playSide();
        }
    }

    /**
     * Changes only visibility and the ctrl button image and leaves ctrlOn to the caller. This lets
     * dual-screen mode hide the controls while sending goes on.
     */
    private void setControlsVisible(boolean visible) {
        int ctrlStatus = visible ? View.VISIBLE : View.GONE;
        int btnImage = visible ? R.drawable.btn_on : R.drawable.btn_off;
        ctrlView.setImageResource(btnImage);
        leftRudder.setVisibility(ctrlStatus);
        rightRudder.setVisibility(ctrlStatus);
        leftTrimLayout.setVisibility(ctrlStatus);
        rightTrimLayout.setVisibility(ctrlStatus);
        portraitTrimLayout.setVisibility(ctrlStatus);
        centerView.setVisibility(ctrlStatus);
        pathButton.setVisibility(ctrlStatus);
        voiceView.setVisibility(ctrlStatus);
    }

    /**
     * Dual mode hides the top menu and, only while recording, the timer label. It shows menuView
     * as the way back and tells glView to render split.
     */
    private void setDualScreen(boolean dual) {
        dualScreen = dual;
        int visible = dual ? View.GONE : View.VISIBLE;
        topMenu.setVisibility(visible);
        if (sdk.isRecordOpened()) {
            recordTimeView.setVisibility(visible);
        }
        glView.setViewDual(dual);
        menuView.setVisibility(dual ? View.VISIBLE : View.GONE);
    }

    /**
     * Opening zeroes the counter so a new recording starts at 0 s, and closing blanks the label.
     */
    private void setRecordState(boolean opened) {
        if (opened) {
            recordSeconds = 0;
            recordView.setImageResource(R.drawable.btn_record_sel);
        } else {
            recordView.setImageResource(R.drawable.btn_record);
            recordTimeView.setText("");
        }
    }

    /**
     * Points pocketsphinx at the acoustic model and dictionary under App.speechDataPath and
     * registers the grammar file as the App.commandSearch search. If reading the files throws an
     * IOException, it is only printed and recognizer is not assigned.
     */
    private void initRecognizer(boolean isEng) {
        SpeechRecognizerSetup configuration = SpeechRecognizerSetup.defaultSetup();
        try {
            String model, dict, gram;
            if (isEng) {
                model = App.speechDataPath + "/hmm/en";
                dict = App.speechDataPath + "/lm/commands_en.dic";
                gram = App.speechDataPath + "/lm/commands_en.gram";
            } else {
                model = App.speechDataPath + "/hmm/zh";
                dict = App.speechDataPath + "/lm/commands_zh.dic";
                gram = App.speechDataPath + "/lm/commands_zh.gram";
            }
            configuration.setString("-hmm", model);
            configuration.setString("-dict", dict);
            configuration.setKeywordThreshold(Float.MIN_VALUE);
            configuration.setBoolean("-allphone_ci", true);
            recognizer = configuration.getRecognizer();
            recognizer.addGrammarSearch(App.commandSearch, new File(gram));

            // Results come back to this activity's RecognitionListener methods, mainly onResult.
            recognizer.addListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int getSpeedScale() {
        // gear 1 scales stick travel to 40, level 2 to 80, and any other level to
        // SIZE_MEDIUM.
        return flyData.gear == 1 ? 40 : (flyData.gear == 2 ? 80
                : ControlPacket.SIZE_MEDIUM);
    }

    /**
     * Acts only once the native detector exists, which onVideoData creates on the first frame
     * while the hand view is visible. Each feature is switched on only if it is currently off.
     */
    private void enableHand() {
        if (handView.nativeIsHandEnable()) {
            if (!handView.nativeIsHandTrackEnable()) {
                handView.nativeHandTrackEnable(true);
            }
            if (!handView.nativeIsHandSignalEnable()) {
                handView.nativeHandSignalEnable(true);
            }
        }
    }

    /**
     * Switches tracking and signals off one by one, each only if it is currently on.
     */
    private void disableHand() {
        if (handView.nativeIsHandTrackEnable()) {
            handView.nativeHandTrackEnable(false);
        }
        if (handView.nativeIsHandSignalEnable()) {
            handView.nativeHandSignalEnable(false);
        }
    }

    /**
     * Stops tilt input and restores the non-gravity stick types so the sticks write channels 1 and
     * 2 again. The left stick is changed only in right-hand mode, the same as in toggleGyroscope.
     */
    private void resetGyroscope() {
        gravityController.stop();
        setButtonImage(gyroView, R.drawable.btn_gyroscope);
        if (rightHand) {
            leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
        } else {
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
    }

    /**
     * Closing always updates the button and sound. Opening does so only when openRecord reports
     * success. The gesture countdown also uses this method.
     */
    private void toggleRecord() {
        if (sdk.isRecordOpened()) {
            sdk.closeRecord();
            setRecordState(false);
            playRecord();
        } else {
            if (sdk.openRecord()) {
                setRecordState(true);
                playRecord();
            }
        }
    }

    /**
     * Expects gear to be incremented already. Levels 2 and 3 are kept, and everything else
     * (4 after 3, or an out-of-range value) becomes 1.
     */
    private void cycleSpeed() {
        // Starting from the default gear 2, one press gives 3 (max), the next gives 4, which falls
        // back to 1 (min), and the next gives 2 again.
        if (flyData.gear == 3) {
            setButtonImage(speedView, R.drawable.speed_max);
        } else if (flyData.gear == 2) {
            setButtonImage(speedView, R.drawable.speed_middle);
        } else {
            flyData.gear = 1;
            setButtonImage(speedView, R.drawable.speed_min);
        }
    }

    /**
     * Runs after gyroEnabled has been flipped. Enabling starts the sensor at game rate and
     * switches the sticks to gravity types. In right-hand mode the left stick then writes only
     * channel 4 and the right stick only channel 3. In the other mode RIGHT_RUDDER_GRAVITY matches
     * no branch in onRudderMoved, so tilt alone drives channels 1 and 2.
     */
    private void toggleGyroscope() {
        if (gyroEnabled) {
            if (gravityController == null) {
                gravityController = new TiltSensor(this, this);
            }
            gravityController.start(SensorManager.SENSOR_DELAY_GAME);
            setButtonImage(gyroView, R.drawable.btn_gyroscope_sel);
            if (rightHand) {
                leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY);
                rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY);
            } else {
                rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_GRAVITY);
            }
        } else {
            resetGyroscope();
        }
    }

    /**
     * A track hit starts the record countdown (value 1). Tracking is switched off at once so one
     * gesture gives one countdown, and onTrackLost(false) schedules it to come back after 5 s.
     */
    @Override
    public void onTrackUpdate(float x, float y, float width, float height) {
        Log.e("onHandTrack: ", " state: " + x);
        if (handView.nativeIsHandTrackEnable()) {
            handBusy = true;
            readyView.startWithValue(1);
            Log.e("onHandTrack: ", " close: ");
            handView.nativeHandTrackEnable(false);
            onTrackLost(false);
        }

    }

    /**
     * A signal starts the snapshot countdown (value 0) unless a countdown is already running.
     * handBusy stays set until 2 s after the countdown finishes.
     */
    @Override
    public void onHandSignal(float x1, float y1, float x2, float y2, float d) {
        Log.e("onHandSignal: ", " state: " + d);

        if (!handBusy) {
            handBusy = true;
            readyView.startWithValue(0);
        }
    }

    private void flipVideo() {
        if (sdk.isVideoOpened()) {
            sdk.videoFlip();
        }
    }

    /**
     * Tears down hand detection, flight control and recording, each only if active, then always
     * disconnects and finishes.
     */
    private void exitVideo() {
        if (handView.getVisibility() == View.VISIBLE) {
            disableHand();
        }
        if (sdk.isFlyCtrlOpened()) {
            sdk.closeFlyCtrl();
        }
        if (sdk.isRecordOpened()) {
            sdk.closeRecord();
        }
        sdk.disconnect();
        finish();
    }

    /**
     * Builds a fresh flyData at gear 2. If trim slot 1 reads 0, nothing is taken as saved and all
     * three trims become 0x40. Otherwise yaw, roll and pitch trims come from slots 1, 2 and 3.
     */
    private void loadSettings() {
        rightHand = SettingPrefs.isRightHand(this);
        flyData = new ControlPacket();
        flyData.initDefaults();
        // When the app name contains a particular marker, the packet also starts with its idle
        // flags.
        boolean isJiejie = getString(R.string.app_name).contains("JIEJIE");
        if (isJiejie) {
            flyData.setIdleFlags();
        }
        flyData.gear = 2;
        videoSource = SettingPrefs.getResolution(this) == 0 ? 3 : 0;
        if (SettingPrefs.getTrim(this, 1) == 0) {
            flyData.rollTrim = flyData.yawTrim = flyData.pitchTrim = 0x40;
        } else {
            flyData.yawTrim = SettingPrefs.getTrim(this, 1);
            flyData.rollTrim = SettingPrefs.getTrim(this, 2);
            flyData.pitchTrim = SettingPrefs.getTrim(this, 3);
        }
    }

    /**
     * Takes the shared SDK instance and wires the three callbacks. Connecting waits until
     * onResume.
     */
    private void initSdk() {
        sdk = UFOSDK.shareInstance();

        sdk.setSDKCallback(this);
        sdk.setSDKStateEventCallback(this);
        sdk.setSDKTimeAliveCallback(this);
        sdk.setUser("device_user");
        sdk.setPwd("YOUR_PASSWORD");
        // Scaling is turned on only when the app name carries a particular marker.
        boolean supportScale = getString(R.string.app_name).contains("HX");
        if (supportScale) {
            sdk.setScale(true, true);
        }
    }

    /**
     * Needs flyData and rightHand from loadSettings. Right-hand mode swaps the stick types and
     * backgrounds and moves the portrait trim column to the left edge at rudder height. The thumb
     * button, and with it hand control, exists only when the thumb setting is on. The wifi button
     * appears only for one app-name marker.
     */
    private void initViews() {
        guideView = (TextView) findViewById(R.id.tv_guide);
        speechInputView = (ImageView) findViewById(R.id.iv_speech_input);
        speechInputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The recognizer is made when the speech dialog first opens.
                if (recognizer == null) {
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        speechInputView.setImageResource(R.drawable.btn_voice_sel);
                        recognizer.startListening(App.commandSearch);
                        break;
                    case MotionEvent.ACTION_UP:
                        speechInputView.setImageResource(R.drawable.btn_voice);
                        recognizer.stop();
                        break;

                }
                return true;
            }
        });
        topMenu = (LinearLayout) findViewById(R.id.ll_top_menu);
        leftTrimLayout = (LinearLayout) findViewById(R.id.ll_left_trim);
        rightTrimLayout = (LinearLayout) findViewById(R.id.ll_right_trim);
        portraitTrimLayout = (LinearLayout) findViewById(R.id.ll_portrait_trim);
        centerView = (LinearLayout) findViewById(R.id.rl_center);
        glView = (GLRGBView) findViewById(R.id.gl_view);
        handView = (UPHandView) findViewById(R.id.track_view);
        handView.setTipColor(Color.GRAY);
        handView.setThreshold(0.05f);
        handView.setSignalCallback(this);
        handView.setTrackCallback(this);
        leftRudder = (CFRudderGD) findViewById(R.id.rd_left);
        leftRudder.setZOrderOnTop(true);
        if (rightHand) {
            leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            leftRudder.setBackgroundResource(R.drawable.rocker_right);
        }
        leftRudder.setVisibility(View.VISIBLE);
        leftRudder.recenter();
        leftRudder.setRudderCallback(this);
        rightRudder = (CFRudderGD) findViewById(R.id.rd_right);
        if (rightHand) {
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
            rightRudder.setBackgroundResource(R.drawable.rocker_left);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(R.dimen.rudder_size));
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            portraitTrimLayout.setLayoutParams(params);
        } else {
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
        rightRudder.setZOrderOnTop(true);
        rightRudder.setVisibility(View.VISIBLE);
        rightRudder.setRudderCallback(this);
        boolean needThumb = SettingPrefs.isThumb(this);
        if (needThumb) {
            thumbView = (ImageView) findViewById(R.id.iv_thumb);
            thumbView.setVisibility(View.VISIBLE);
            thumbView.setOnClickListener(this);
        }
        recordView = (ImageView) findViewById(R.id.iv_record);
        speedView = (ImageView) findViewById(R.id.iv_speed);
        limitView = (ImageView) findViewById(R.id.iv_limit);
        gyroView = (ImageView) findViewById(R.id.iv_gyroscope);
        rollView = (ImageView) findViewById(R.id.iv_roll);
        headlessView = (ImageView) findViewById(R.id.iv_headless);
        calibrationView = (ImageView) findViewById(R.id.iv_calibration);
        ctrlView = (ImageView) findViewById(R.id.iv_ctrl);
        twoScreenView = (ImageView) findViewById(R.id.iv_twoscreen);
        menuView = (ImageView) findViewById(R.id.iv_menu);
        voiceView = (ImageView) findViewById(R.id.iv_voice);
        pathButton = (ImageView) findViewById(R.id.iv_path);
        takeoffView = (ImageView) findViewById(R.id.iv_takeoff);
        emergencyView = (ImageView) findViewById(R.id.iv_emergency);
        aroundView = (ImageView) findViewById(R.id.iv_around);
        recordTimeView = (TextView) findViewById(R.id.tv_record_time);
        leftTrim = (CFTrim) findViewById(R.id.tm_left);
        rightTrim = (CFTrim) findViewById(R.id.tm_right);
        portraitTrim = (CFTrim) findViewById(R.id.tm_portrait);
        leftTrim.setValue(flyData.yawTrim);
        rightTrim.setValue(flyData.rollTrim);
        // The portrait trim is shown inverted because the view holds 0x80 - pitchTrim, so a pitch
        // trim of 0x30 shows as 0x50. onClick converts back the same way.
        portraitTrim.setValue(0x80 - flyData.pitchTrim);
        glView.setOnClickListener(this);
        recordView.setOnClickListener(this);
        speedView.setOnClickListener(this);
        limitView.setOnClickListener(this);
        gyroView.setOnClickListener(this);
        rollView.setOnClickListener(this);
        headlessView.setOnClickListener(this);
        calibrationView.setOnClickListener(this);
        ctrlView.setOnClickListener(this);
        twoScreenView.setOnClickListener(this);
        menuView.setOnClickListener(this);
        takeoffView.setOnClickListener(this);
        emergencyView.setOnClickListener(this);
        aroundView.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_snapshot).setOnClickListener(this);
        findViewById(R.id.iv_rev).setOnClickListener(this);
        boolean supportLightWifi = getString(R.string.app_name).contains("DH");
        if (supportLightWifi) {
            findViewById(R.id.iv_wifi).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_wifi).setOnClickListener(this);
        }
        pathButton.setOnClickListener(this);
        voiceView.setOnClickListener(this);
        findViewById(R.id.iv_left_add).setOnClickListener(this);
        findViewById(R.id.iv_left_minus).setOnClickListener(this);
        findViewById(R.id.iv_right_add).setOnClickListener(this);
        findViewById(R.id.iv_right_minus).setOnClickListener(this);
        findViewById(R.id.iv_portrait_add).setOnClickListener(this);
        findViewById(R.id.iv_portrait_minus).setOnClickListener(this);
        readyView = (ReadyView) findViewById(R.id.readView);
        // Countdown code 0 comes from a hand signal and takes a snapshot. Any other code, from a
        // track hit, toggles recording. handBusy is cleared 2 s later so the next gesture can
        // start.
        readyView.setDelegate(new ReadyView.CountdownDelegate() {
            @Override
            public void onCountdownFinished(int actionCode) {
                if (actionCode == 0) {
                    takeSnapshot();
                } else {
                    toggleRecord();
                }
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handBusy = false;

                    }
                }, 2000);
            }
        });
        // Controls start hidden, which matches ctrlOn starting false.
        setControlsVisible(false);
    }

    /**
     * Runs on the Timer's own thread every 50 ms after a first 50 ms delay, and sends nothing
     * while ctrlOn is false. Fly control is opened on the first tick that needs it, so onPause
     * stops the timer before closing fly control.
     */
    private void startFlyTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (ctrlOn) {
                    if (!sdk.isFlyCtrlOpened()) {
                        sdk.openFlyCtrl();
                    }
                    sdk.sendFlyCtrlData(flyData.buildPacket());
                }
            }
        }, 50, 50);
    }

    /**
     * Nulling the field lets onResume create a new Timer, since a cancelled Timer cannot schedule
     * tasks again.
     */
    private void stopFlyTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * The shutter sound plays only when the SDK reports that the snapshot was taken.
     */
    private void takeSnapshot() {
        if (sdk.snapshot()) {
            playShutter();
        }
    }

    /**
     * Tilt maps like the right stick. At gear 2 with x at +scaleRange, channel 1 becomes
     * SIZE_MEDIUM + 80, and y at +scaleRange gives channel 2 SIZE_MEDIUM - 80. The multiply runs
     * before the integer divide, so small tilts still count, e.g. 80 * 5 / 100 = 4. The right
     * stick is animated only outside right-hand mode.
     */
    @Override
    public void onTilt(int x, int y, int scaleRange) {
        if (ctrlOn) {
            if (!rightHand) {
                rightRudder.moveBallScaled(x, y, scaleRange);
            }
            flyData.channels[1] = ControlPacket.SIZE_MEDIUM + (getSpeedScale() * x / scaleRange);
            flyData.channels[2] = ControlPacket.SIZE_MEDIUM - (getSpeedScale() * y / scaleRange);
        }
    }

    /**
     * Only the last word of the hypothesis is looked up in commands, and an unknown word gives
     * index -1, which no case matches. Indexes 0 to 3 start a 2 s animation and offset channel 2
     * or 1 by 80. 4 and 5 push channel 3 by 40 for 1 s. 6 and 7 pulse bits 1 and 0 for 1 s, the
     * same bits the take-off button uses. 8 and 9 push channel 4 by 80 for 0.5 s.
     */
    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            String speechCommand = hypothesis.getHypstr();
            String[] speechSplit = speechCommand.split(" ");
            if (speechSplit != null) {
                speechCommand = speechSplit[speechSplit.length - 1];
                int index = commands.indexOf(speechCommand);
                Log.e("onResult", "onResult: " + index);
                switch (index) {
                    case 0:
                        voiceFlyView.startFlying(index, 2000);
                        flyData.channels[2] = ControlPacket.SIZE_MEDIUM + 80;
                        break;
                    case 1:
                        voiceFlyView.startFlying(index, 2000);
                        flyData.channels[2] = ControlPacket.SIZE_MEDIUM - 80;
                        break;
                    case 2:
                        voiceFlyView.startFlying(index, 2000);
                        flyData.channels[1] = ControlPacket.SIZE_MEDIUM - 80;
                        break;
                    case 3:
                        voiceFlyView.startFlying(index, 2000);
                        flyData.channels[1] = ControlPacket.SIZE_MEDIUM + 80;
                        break;
                    case 4:
                        flyData.channels[3] = ControlPacket.SIZE_MEDIUM + 40;
                        resetAxisDelayed(3, 1000);
                        break;
                    case 5:
                        flyData.channels[3] = ControlPacket.SIZE_MEDIUM - 40;
                        resetAxisDelayed(3, 1000);
                        break;
                    case 6:
                        flashButtonAndCommand(null, 0, 1000, 1);
                        break;
                    case 7:
                        flashButtonAndCommand(null, 0, 1000, 0);
                        break;
                    case 8:
                        flyData.channels[4] = ControlPacket.SIZE_MEDIUM - 80;
                        resetAxisDelayed(4, 500);
                        break;
                    case 9:
                        flyData.channels[4] = ControlPacket.SIZE_MEDIUM + 80;
                        resetAxisDelayed(4, 500);
                        break;
                }
            }
        }
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onFlyPosition(CFFlyView view, int dx, int dy) {
        if (view == pathFlyView) {
            // The path offset is scaled by 5 times ratioIndex (1 to 5). For example, dx = 10 at
            // ratio 3 gives SIZE_MEDIUM + 150. Positions from other fly views re-center both
            // channels.
            flyData.channels[1] = ControlPacket.SIZE_MEDIUM + dx * 5 * ratioIndex;
            flyData.channels[2] = ControlPacket.SIZE_MEDIUM + dy * 5 * ratioIndex;
        } else {
            flyData.channels[1] = ControlPacket.SIZE_MEDIUM;
            flyData.channels[2] = ControlPacket.SIZE_MEDIUM;
        }
    }

    /**
     * Within each pairing, LEFT_RUDDER with RIGHT_RUDDER or the two MODE2 types, the sticks write
     * separate channels. Channel 3 always spans the full SIZE_MEDIUM whatever the gear, so y =
     * -scaleRange drives it to 2 * SIZE_MEDIUM and y = +scaleRange drives it to 0. The other axes
     * use getSpeedScale, e.g. gear 1 at full deflection gives SIZE_MEDIUM plus or minus 40.
     */
    @Override
    public void onRudderMoved(CFRudder rudder, int x, int y, int scaleRange) {
        if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER) {
            flyData.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM * y / scaleRange;
            flyData.channels[4] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scaleRange;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2) {
            flyData.channels[2] = ControlPacket.SIZE_MEDIUM - getSpeedScale() * y / scaleRange;
            flyData.channels[4] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scaleRange;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY) {
            flyData.channels[4] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scaleRange;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER) {
            flyData.channels[1] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scaleRange;
            flyData.channels[2] = ControlPacket.SIZE_MEDIUM - getSpeedScale() * y / scaleRange;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2) {
            flyData.channels[1] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scaleRange;
            flyData.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM * y / scaleRange;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY) {
            flyData.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM * y / scaleRange;
        }
        // While the roll button is disabled (roll armed), a strong stick deflection sends the roll command
        if (!rollView.isEnabled()) {
            // 0x20 is the distance from center that counts. Channel 1 at SIZE_MEDIUM + 40 passes
            // and + 32 does not. The pulse enables rollView again after 500 ms, which disarms
            // roll.
            if ((Math.abs(flyData.channels[1] - ControlPacket.SIZE_MEDIUM) > 0x20)
                    || (Math.abs(flyData.channels[2] - ControlPacket.SIZE_MEDIUM) > 0x20)) {
                flashButtonAndCommand(rollView, R.drawable.selector_roll, 500, 3);
            }
        }
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
    }

    /**
     * Only close == false schedules a re-enable. After 5 s, tracking is switched back on if the
     * hand view is still visible and tracking is still off.
     */
    @Override
    public void onTrackLost(boolean close) {
        Log.e("onHandState: ", " state: " + close);

        if (!close) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handView.getVisibility() == View.VISIBLE) {
                        Log.e("onHandState: ", " openTrack: ");
                        if (!handView.nativeIsHandTrackEnable()) {
                            handView.nativeHandTrackEnable(true);
                        }
                    }
                }
            }, 5000);
        }
    }

    /**
     * On failure connectRetry is posted for 3 s later, so repeated failures retry every 3 s while
     * resumed. On success video opens into glView, and glView is shown if it was gone.
     */
    @Override
    public void connectStateChange(boolean connectSuccess) {
        if (connectSuccess) {
            sdk.openVideo(videoSource, glView);
            if (glView.getVisibility() == View.GONE) {
                glView.setVisibility(View.VISIBLE);
            }
        } else {
            uiHandler.postDelayed(connectRetry, 3000);
        }
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onTimeout() {
    }

    /**
     * Each keep-alive callback that arrives while recording moves the record clock on by one
     * second.
     */
    @Override
    public void onAliveTimeout(int aliveTime) {
        if (sdk.isRecordOpened()) {
            uiHandler.post(recordTimeUpdater);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first, then exitVideo closes the SDK features and disconnects.
        exitVideo();
    }

    /**
     * Ratio button in the path dialog, assigned when that dialog is first built.
     */
    ImageView ratioView;

    /**
     * Handles clicks for the main screen and both dialogs. Momentary actions go through
     * flashButtonAndCommand, which holds a bit for a fixed time. Headless and around toggle bits
     * that stay set until pressed again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_snapshot:
                takeSnapshot();
                break;
            case R.id.iv_record:
                toggleRecord();
                break;
            case R.id.gl_view:
                if (dualScreen) {
                    if (menuView.getVisibility() == View.VISIBLE) {
                        menuView.setVisibility(View.GONE);
                    } else {
                        menuView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.iv_rev:
                flipVideo();
                break;
            case R.id.iv_back:
                exitVideo();
                break;
            case R.id.iv_speed:
                // The increment comes first, and cycleSpeed then wraps 4 back to 1.
                ++flyData.gear;
                cycleSpeed();
                break;
            case R.id.iv_limit:
                limitOn = !limitOn;
                if (limitOn) {
                    leftRudder.recenter();
                } else {
                    leftRudder.resetPosition();
                    leftRudder.recenterToBottom();
                }
                setButtonImage(limitView, limitOn ? R.drawable.btn_limited_sel : R.drawable.btn_limited);
                break;
            case R.id.iv_gyroscope:
                // Flipped before toggleGyroscope, which reads the new value.
                gyroEnabled = !gyroEnabled;
                toggleGyroscope();
                break;
            case R.id.iv_calibration:
                setButtonImage(calibrationView, R.drawable.btn_calibration_sel);
                // Command bit 7 is held for 2 s while the button shows its selected image.
                flashButtonAndCommand(calibrationView, R.drawable.selector_calibrate, 2000, 7);
                break;
            case R.id.iv_ctrl:
                ctrlOn = !ctrlOn;
                setControlsVisible(ctrlOn);
                break;
            case R.id.iv_twoscreen:
                // Dual screen hides the controls but leaves ctrlOn as it is, so data keeps being
                // sent. The menu button later restores the controls according to ctrlOn.
                setDualScreen(true);
                setControlsVisible(false);
                break;
            case R.id.iv_menu:
                setDualScreen(false);
                setControlsVisible(ctrlOn);
                break;
            case R.id.iv_left_minus:
                // The trim view returns its new value, which is stored straight into flyData and
                // sent from the next tick.
                flyData.yawTrim = leftTrim.decrementValue();
                playStickSound(flyData.yawTrim);
                break;
            case R.id.iv_left_add:
                flyData.yawTrim = leftTrim.incrementValue();
                playStickSound(flyData.yawTrim);
                break;
            case R.id.iv_right_minus:
                flyData.rollTrim = rightTrim.decrementValue();
                playStickSound(flyData.rollTrim);
                break;
            case R.id.iv_right_add:
                flyData.rollTrim = rightTrim.incrementValue();
                playStickSound(flyData.rollTrim);
                break;
            case R.id.iv_portrait_minus:
                // Inverted like the display, so incrementing the portrait view lowers pitchTrim,
                // e.g. view value 0x41 gives 0x80 - 0x41 = 0x3F.
                flyData.pitchTrim = 0x80 - portraitTrim.decrementValue();
                playStickSound(flyData.pitchTrim);
                break;
            case R.id.iv_portrait_add:
                flyData.pitchTrim = 0x80 - portraitTrim.incrementValue();
                playStickSound(flyData.pitchTrim);
                break;
            case R.id.iv_takeoff:
                // Odd presses pulse bit 0 and even presses pulse bit 1, each for 1 s, and the
                // button then shows the other image.
                flying = !flying;
                if (flying) {
                    flashButtonAndCommand(takeoffView, R.drawable.btn_landing, 1000, 0);
                } else {
                    flashButtonAndCommand(takeoffView, R.drawable.btn_takeoff, 1000, 1);
                }
                break;
            case R.id.iv_emergency:
                setButtonImage(emergencyView, R.drawable.btn_emergency_sel);
                flashButtonAndCommand(emergencyView, R.drawable.btn_emergency, 1000, 2);
                break;
            case R.id.iv_roll:
                setButtonImage(rollView, R.drawable.btn_roll_sel);
                // Disables rollView for 5 s, which arms roll in onRudderMoved. A large stick move
                // within that window sends the roll bit.
                flashButton(rollView, R.drawable.selector_roll, 5000);
                break;
            case R.id.iv_thumb:
                // Showing the hand view turns detection on. If the native detector does not exist
                // yet, onVideoData creates it on the next frame.
                if (handView.getVisibility() == View.GONE) {
                    enableHand();
                    thumbView.setImageResource(R.drawable.btn_thumb_sel);
                    handView.setVisibility(View.VISIBLE);
                } else {
                    thumbView.setImageResource(R.drawable.btn_thumb);
                    handView.setVisibility(View.GONE);
                    disableHand();
                }
                break;
            case R.id.iv_wifi:
                startActivity(new Intent(VideoActivity.this, WaveActivity.class));
                break;
            case R.id.iv_headless:
                // The button image follows the bit as read back from flyData after the toggle.
                flyData.toggleChannelBit(4);
                headlessOn = flyData.isChannelSet(4);
                int headlessImage = headlessOn ? R.drawable.btn_headless_sel : R.drawable.btn_headless;
                setButtonImage(headlessView, headlessImage);
                break;
            case R.id.iv_around:
                flyData.toggleChannelBit(5);
                int aroundImage = flyData.isChannelSet(5) ? R.drawable.btn_around_sel : R.drawable.btn_around;
                setButtonImage(aroundView, aroundImage);
                break;
            case R.id.iv_path:
                showPathDialog();
                break;
            case R.id.iv_path_ratio:
                // Cycles 1 to 5 and loads drawable ratio1 to ratio5 by name.
                ratioIndex++;
                if (ratioIndex > 5) {
                    ratioIndex = 1;
                }
                int imageId = getResources().getIdentifier("ratio" + ratioIndex, "drawable", getPackageName());
                setButtonImage(ratioView, imageId);
                break;
            case R.id.iv_path_exit:
                // Exiting clears the drawn path before the dialog closes.
                pathFlyView.resetPath();
                pathDialog.cancel();
                break;
            case R.id.iv_speech_exit:
                voiceFlyView.resetPosition();
                speechDialog.cancel();
                break;
            case R.id.iv_voice:
                showSpeechDialog();
                // showSpeechDialog builds the dialog only the first time. voiceOn flips on each
                // press.
                voiceOn = !voiceOn;
                break;


        }

    }

    boolean voiceOn;

    /**
     * Order matters: the layout comes before any findViewById, the settings come before the views
     * that read flyData and rightHand, and the SDK comes last. Connecting waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);
        loadSettings();
        initViews();
        initSdk();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Trims are saved only when auto-save is on, under the same slots 1 to 3 that loadSettings
        // reads.
        if (SettingPrefs.isAutoSave(this)) {
            SettingPrefs.saveTrim(this, 1, flyData.yawTrim);
            SettingPrefs.saveTrim(this, 2, flyData.rollTrim);
            SettingPrefs.saveTrim(this, 3, flyData.pitchTrim);
        }
        handView.nativeHandDestroy();
        SoundUtil.release(shutterPlayer, recordPlayer, centerPlayer, sidePlayer);
        shutterPlayer = recordPlayer = centerPlayer = sidePlayer = null;
    }

    /**
     * Recording closes before video, and the timer stops before fly control closes so the timer
     * does not reopen it. A media-scan broadcast for the output folder follows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        glView.onPause();
        if (sdk.isRecordOpened()) {
            sdk.closeRecord();
            setRecordState(false);
        }
        sdk.closeVideo();
        if (gyroEnabled) {
            resetGyroscope();
            gyroEnabled = false;
        }
        stopFlyTimer();
        sdk.closeFlyCtrl();
        File mFile = new File("/mnt/sdcard/UFO");
        if (mFile != null) {
            Intent mIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mIntent.setData(Uri.fromFile(mFile));
            sendBroadcast(mIntent);
        }
    }

    /**
     * Opens video directly if the SDK is still connected. Otherwise it connects and leaves opening
     * the video to connectStateChange. The send timer is created again each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        glView.onResume();
        if (sdk.isConnected()) {
            sdk.openVideo(videoSource, glView);
        } else {
            sdk.connect(this);
        }
        if (gyroEnabled) {
            gravityController.start(SensorManager.SENSOR_DELAY_NORMAL);
        }
        startFlyTimer();
    }

    /**
     * One event code plays the shutter sound. The other reports record state in arg1, where 1
     * means open, and brings the button in line with it.
     */
    @Override
    public void onStateEvent(Message msg) {
        if (msg.what == -28847) {
            playShutter();
        } else if (msg.what == -28846) {
            setRecordState(msg.arg1 == 1);
            playRecord();
        }
    }

    /**
     * Every frame is rendered. While the hand view is visible, the first frame creates the native
     * detector from three model files in assets, with signal interval 1 and both tracking and
     * signals on. While no countdown runs, one frame in four is passed on.
     */
    @Override
    public void onVideoData(long pointer, byte[] data, int width, int height) {
        glView.displayVideo(pointer, width, height);
        if (handView.getVisibility() == View.VISIBLE) {
            if (!handView.nativeIsHandEnable()) {
                String[] models = {"yolov3_thumb_400_256.dlc", "yolov3_palm_128.dlc", "yolov3_palm_256.dlc"};
                handView.nativeHandCreate(getAssets(), models, pointer, width, height);
                handView.nativeHandSignalInterval(1);
                handView.nativeHandTrackEnable(true);
                handView.nativeHandSignalEnable(true);
            }

            if (!handBusy) {
                {
                    handFrameCount++;
                    if (handFrameCount > 3) {
                        handFrameCount = 0;

                        handView.updateHandFrame(0);
                    }
                }
            }
        }
    }

    /**
     * Grammar-based recognizer shared by both mic buttons. startListening and stop bracket each
     * press.
     */
    private SpeechRecognizer recognizer;
    /**
     * Command words in the order of R.array.commands, where the list index picks the action in
     * onResult.
     */
    private List<String> commands;

}
