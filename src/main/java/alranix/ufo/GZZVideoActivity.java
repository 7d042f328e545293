/*
 * Shows the live video from the SDK connection and turns sticks, phone tilt, trim buttons, path
 * drawing, voice commands and hand gestures into one shared ControlPacket, flightState. Inputs
 * only write channels, trims, gear and bits into that packet. A Timer started in onResume builds
 * and sends the packet every 50 ms while the on-screen controls are enabled, and onPause stops it
 * before closing flight control. Momentary commands set a packet bit that a handler callback
 * clears after a delay, while sticks and voice moves set channels as offsets from SIZE_MEDIUM.
 * onCreate must run loadSettings before initViews, which reads the trims; connection, video,
 * recording and hand detection then go through the SDK and hand-view callbacks.
 */
package alranix.ufo;

import android.app.Dialog;
import android.content.Intent;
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
 * The activity itself implements every listener. One onClick and one onTouch switch on view ids,
 * and the SDK, hand, speech, tilt, path and stick callbacks all land in this object and write the
 * same fields.
 */
public class GZZVideoActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener, UFOSDK.UFOSDKCallback, UFOSDK.UFOSDKStateEventCallback, UFOSDK.UFOSDKTimeAliveCallback, UPHandView.UPHandSinalCallback, UPHandView.UPHandTrackCallback, RecognitionListener, TiltSensor.TiltCallback,
        CFFlyView.FlyViewCallback, CFRudder.RudderCallback {

    ImageView aroundView;
    ImageView calibrationView;
    View centerLayout;
    ImageView ctrlView;

    Dialog pathDialog;
    CFVoiceFlyView speechFlyView;
    /**
     * The only control packet. All inputs write it and the fly timer reads it every 50 ms. It is
     * written from UI callbacks and handler runnables and read on the Timer's own thread.
     */
    ControlPacket flightState;
    Timer flyTimer;
    UFOSDK sdk;
    CFPathFlyView pathFlyView;
    Dialog speechDialog;
    ImageView limitView;
    SpeechRecognizer recognizer;
    ImageView headlessView;
    ImageView recordView;
    ImageView speedView;
    ImageView ratioView;
    TiltSensor gyroModule;
    ImageView gyroView;
    CFRudderGD leftRudder;
    ImageView rollView;
    CFRudderGD rightRudder;
    LinearLayout topMenuLayout;
    LinearLayout leftTrimLayout;
    TextView recordTimeView;
    /**
     * The path scale, from 1 to 5. The ratio button wraps 5 back to 1, and onFlyPosition
     * multiplies path offsets by it.
     */
    int ratioIndex;
    /**
     * A word's index in this list is its case number in onResult, so the order of R.array.commands
     * decides which spoken word triggers which action.
     */
    List<String> commands;
    ImageView speechView;
    private final Runnable reconnectTask;
    CFTrim rightTrim;
    ImageView menuView;
    CFTrim leftTrim;
    GLRGBView videoView;
    ImageView landingView;
    LinearLayout portraitTrimLayout;
    ImageView takeoffView;
    /**
     * Set when a gesture starts a countdown and cleared 2000 ms after the countdown finishes.
     * While it is set, hand signals are ignored and onVideoData stops feeding frames to the
     * detector. volatile makes a write on one thread visible to reads on another.
     */
    volatile boolean handDetected;
    /**
     * Counts video frames between hand-detector updates, as used in onVideoData.
     */
    int frameCounter;
    ImageView takeOffView;
    ImageView pathView;
    ImageView voiceView;
    LinearLayout rightTrimLayout;
    CFTrim portraitTrim;
    ImageView thumbView;
    ImageView twoScreenView;
    ImageView emergencyView;
    ReadyView readyView;
    TextView guideView;
    UPHandView handView;
    /**
     * Chosen in loadSettings from the resolution setting and passed to every openVideo call.
     */
    int videoChannel;



    private MediaPlayer shutterSound;
    private MediaPlayer recordSound;
    private MediaPlayer centerSound;
    private MediaPlayer sideSound;

    /**
     * Flips on each press of the combined take-off button and decides which bit that press pulses.
     */
    boolean takingOff;
    boolean speechOn;
    boolean dualScreen;
    boolean gyroEnabled;
    boolean ctrlEnabled;
    boolean mode2Enabled;
    boolean limitEnabled;
    boolean resumed;
    boolean headlessEnabled;
    /**
     * True from ACTION_DOWN to ACTION_UP on that stick. onTilt drives channels only while one of
     * the two sticks is held.
     */
    boolean leftRudderTouched;
    boolean rightRudderTouched;

    /**
     * Reset to 0 when recording starts, then raised by one for each alive tick posted through
     * updateTimeTask.
     */
    int recordSeconds;


    private final Runnable updateTimeTask;

    /**
     * Shared by all delayed work here: bit clears, axis restores, icon restores and reconnects. It
     * is static, so it is created when the class loads. Nothing here removes queued runnables, so
     * they still run after the activity finishes.
     */
    static Handler handler = new Handler();

    /**
     * Only sets defaults and builds the two reusable runnables; views and the SDK are not touched
     * until onCreate. The controls start off, the limit starts on, and the path ratio starts at 1.
     */
    public GZZVideoActivity() {
        this.ctrlEnabled = false;
        this.limitEnabled = true;
        this.ratioIndex = 1;
        this.updateTimeTask = new Runnable() {

            // Runs once per posting from onAliveTimeout, so the text shows the number of alive
            // ticks since setRecordIcon(true) set the counter to 0. After three posts it shows
            // formatDuration(3).
            public void run() {
                GZZVideoActivity.this.recordSeconds++;
                String timeText = TimeFormat.formatDuration(GZZVideoActivity.this.recordSeconds);
                GZZVideoActivity.this.recordTimeView.setText(timeText);

            }
        };

        this.reconnectTask = new Runnable() {
            // resumed is true only between onResume and onPause. A failed connect is retried
            // every 3 s while the screen is in the foreground, and a retry still queued after
            // onPause does nothing.
            public void run() {
                if (GZZVideoActivity.this.resumed) {
                    GZZVideoActivity.this.sdk.connect(GZZVideoActivity.this);
                }
            }
        };

    }

    /**
     * Each sound player is created on first use and reused afterwards. onDestroy releases all four
     * and sets them to null, so a later call would create a new one.
     */
    private void playShutterSound() {
        if (shutterSound == null) {
            shutterSound = MediaPlayer.create(this, R.raw.shutter);
        }
        SoundUtil.play(shutterSound);
    }

    private void playRecordSound() {
        if (recordSound == null) {
            recordSound = MediaPlayer.create(this, R.raw.record);
        }
        SoundUtil.play(recordSound);
    }

    private void playCenterSound() {
        if (centerSound == null) {
            centerSound = MediaPlayer.create(this, R.raw.center);
        }
        SoundUtil.play(centerSound);
    }

    private void playSideSound() {
        if (sideSound == null) {
            sideSound = MediaPlayer.create(this, R.raw.side);
        }
        SoundUtil.play(sideSound);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flag keeps the screen on during flight.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_gzz);
        // This order matters: initViews reads flightState trims and mode2Enabled, which
        // loadSettings sets, and sdk must exist before onResume calls it.
        loadSettings();
        initViews();
        initSdk();
    }

    /**
     * Registers this activity for all three SDK callback kinds on the shared instance. The
     * connection itself starts in onResume.
     */
    private void initSdk() {
        this.sdk = UFOSDK.shareInstance();
        this.sdk.setSDKCallback(this);
        this.sdk.setSDKStateEventCallback(this);
        this.sdk.setSDKTimeAliveCallback(this);
        this.sdk.setUser("pilot");
        this.sdk.setPwd("YOUR_PASSWORD");

        // Builds whose app name contains HX turn on both scale flags.
        if (getString(R.string.app_name).contains("HX")) {
            this.sdk.setScale(true, true);
        }
    }

    /**
     * The dialog and its views are built once and reused. ratioView exists only after the first
     * call, and the exit and ratio buttons send their clicks to onClick.
     */
    private void showPathDialog() {
        if (this.pathDialog == null) {
            this.pathDialog = new Dialog(this, R.style.AppDialogTheme);
            this.pathDialog.setContentView(R.layout.dialog_pathfly);
            this.pathFlyView = (CFPathFlyView) this.pathDialog.findViewById(R.id.pathview);
            this.pathDialog.findViewById(R.id.iv_path_exit).setOnClickListener(this);
            this.ratioView = (ImageView) this.pathDialog.findViewById(R.id.iv_path_ratio);
            this.pathFlyView.setFlyViewCallback(this);
            this.ratioView.setOnClickListener(this);
        }

        this.pathDialog.show();
    }

    private void initViews() {
        this.guideView = (TextView) findViewById(R.id.tv_guide);
        this.speechView = (ImageView) findViewById(R.id.iv_speech_input);
        // Holding the speech button listens with the grammar search, and releasing it stops
        // listening; results arrive in onResult. Returning true consumes the whole gesture, so the
        // button gets no click.
        this.speechView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        GZZVideoActivity.this.speechView.setImageResource(R.drawable.btn_voice_sel);
                        GZZVideoActivity.this.recognizer.startListening(App.commandSearch);
                        break;
                    case MotionEvent.ACTION_UP:
                        GZZVideoActivity.this.speechView.setImageResource(R.drawable.btn_voice);
                        GZZVideoActivity.this.recognizer.stop();
                }

                return true;
            }
        });
        String[] array = this.getResources().getStringArray(R.array.commands);
        this.commands = Arrays.asList(array);
        // The English model and grammar are loaded when the first command word is forward; any
        // other first word loads the zh files.
        initRecognizer("forward".equals(array[0]));
        this.topMenuLayout = (LinearLayout) findViewById(R.id.ll_top_menu);
        this.leftTrimLayout = (LinearLayout) findViewById(R.id.ll_left_trim);
        this.rightTrimLayout = (LinearLayout) findViewById(R.id.ll_right_trim);
        this.portraitTrimLayout = (LinearLayout) findViewById(R.id.ll_portrait_trim);

        this.centerLayout = (LinearLayout) findViewById(R.id.rl_center);

        this.videoView = (GLRGBView) findViewById(R.id.gl_view);



        this.handView = (UPHandView) findViewById(R.id.track_view);

        this.handView.setTipColor(0xff888888);
        this.handView.setThreshold(0.05f);
        this.handView.setSignalCallback(this);
        this.handView.setTrackCallback(this);
        this.leftRudder = (CFRudderGD) findViewById(R.id.rd_left);
        this.leftRudder.setZOrderOnTop(true);
        // In mode 2 the left stick takes the mode-2 type and the background of the right stick,
        // and the right stick does the reverse. The portrait trim moves to the vertical middle of
        // the left edge. In mode 1 the left stick keeps its layout type.
        if (this.mode2Enabled) {
            this.leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            this.leftRudder.setBackgroundResource(R.drawable.rocker_right);
        }

        this.leftRudder.setVisibility(View.VISIBLE);
        this.leftRudder.recenter();
        this.leftRudder.setRudderCallback(this);
        this.rightRudder = (CFRudderGD) findViewById(R.id.rd_right);
        if (this.mode2Enabled) {
            this.rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
            this.rightRudder.setBackgroundResource(R.drawable.rocker_left);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.getResources().getDimensionPixelSize(R.dimen.rudder_size));
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            this.portraitTrimLayout.setLayoutParams(params);
        } else {
            this.rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }

        this.rightRudder.setZOrderOnTop(true);

        this.rightRudder.setVisibility(View.VISIBLE);
        this.rightRudder.setRudderCallback(this);
        this.leftRudder.setOnTouchListener(this);
        this.rightRudder.setOnTouchListener(this);
        // The thumb button exists only when the thumb setting is on. Otherwise thumbView stays
        // null and iv_thumb never clicks.
        if (SettingPrefs.isThumb(this)) {
            this.thumbView = (ImageView) findViewById(R.id.iv_thumb);
            this.thumbView.setVisibility(View.VISIBLE);
            this.thumbView.setOnClickListener(this);
        }

        this.recordView = (ImageView) findViewById(R.id.iv_record);
        this.speedView = (ImageView) findViewById(R.id.iv_speed);
        this.limitView = (ImageView) findViewById(R.id.iv_limit);
        this.gyroView = (ImageView) findViewById(R.id.iv_gyroscope);
        this.rollView = (ImageView) findViewById(R.id.iv_roll);
        this.headlessView = (ImageView) findViewById(R.id.iv_headless);
        this.calibrationView = (ImageView) findViewById(R.id.iv_calibration);
        this.ctrlView = (ImageView) findViewById(R.id.iv_ctrl);
        this.twoScreenView = (ImageView) findViewById(R.id.iv_twoscreen);
        this.menuView = (ImageView) findViewById(R.id.iv_menu);
        this.voiceView = (ImageView) findViewById(R.id.iv_voice);
        this.pathView = (ImageView) findViewById(R.id.iv_path);
        this.takeoffView = (ImageView) findViewById(R.id.iv_takeoff);
        this.emergencyView = (ImageView) findViewById(R.id.iv_emergency);
        this.aroundView = (ImageView) findViewById(R.id.iv_around);
        this.takeOffView = (ImageView) findViewById(R.id.iv_take_off);
        this.landingView = (ImageView) findViewById(R.id.iv_landing);
        this.recordTimeView = (TextView) findViewById(R.id.tv_record_time);
        this.leftTrim = (CFTrim) findViewById(R.id.tm_left);
        this.rightTrim = (CFTrim) findViewById(R.id.tm_right);
        this.portraitTrim = (CFTrim) findViewById(R.id.tm_portrait);
        // The trim views start from the loaded trims. The portrait view shows 128 minus pitchTrim,
        // so with pitchTrim 64 both values read 64.
        this.leftTrim.setValue(this.flightState.yawTrim);
        this.rightTrim.setValue(this.flightState.rollTrim);
        this.portraitTrim.setValue(128 - this.flightState.pitchTrim);
        this.videoView.setOnClickListener(this);
        this.recordView.setOnClickListener(this);
        this.speedView.setOnClickListener(this);
        this.limitView.setOnClickListener(this);
        this.gyroView.setOnClickListener(this);
        this.rollView.setOnClickListener(this);
        this.headlessView.setOnClickListener(this);
        this.calibrationView.setOnClickListener(this);
        this.ctrlView.setOnClickListener(this);
        this.twoScreenView.setOnClickListener(this);
        this.menuView.setOnClickListener(this);
        this.takeoffView.setOnClickListener(this);
        this.emergencyView.setOnClickListener(this);
        this.aroundView.setOnClickListener(this);
        this.takeOffView.setOnClickListener(this);
        this.landingView.setOnClickListener(this);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        this.findViewById(R.id.iv_snapshot).setOnClickListener(this);
        this.findViewById(R.id.iv_rev).setOnClickListener(this);
        // The wifi button is shown and wired only in builds whose app name contains DH.
        if (this.getString(R.string.app_name).contains("DH")) {
            this.findViewById(R.id.iv_wifi).setVisibility(View.VISIBLE);
            this.findViewById(R.id.iv_wifi).setOnClickListener(this);
        }

        this.pathView.setOnClickListener(this);
        this.voiceView.setOnClickListener(this);
        this.findViewById(R.id.iv_left_add).setOnClickListener(this);
        this.findViewById(R.id.iv_left_minus).setOnClickListener(this);
        this.findViewById(R.id.iv_right_add).setOnClickListener(this);
        this.findViewById(R.id.iv_right_minus).setOnClickListener(this);
        this.findViewById(R.id.iv_portrait_add).setOnClickListener(this);
        this.findViewById(R.id.iv_portrait_minus).setOnClickListener(this);

        readyView = (ReadyView) findViewById(R.id.readView);
        readyView.setDelegate(new ReadyView.CountdownDelegate() {
            @Override
            public void onCountdownFinished(int type) {
                // 0: snapshot, otherwise toggle recording
                if (type == 0) {
                    takeSnapshot();
                } else {
                    toggleRecord();
                }
                // handDetected stays set for 2000 ms after the action, so a hand still in view
                // does not start a second countdown straight away.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handDetected = false;
                    }
                }, 2000);
            }
        });

        // Hides the sticks and trims to match ctrlEnabled, which starts false.
        setControlsVisible(false);
    }

    /**
     * Builds a fresh packet with its defaults, sets gear 2 and takes the trims from settings.
     */
    private void loadSettings() {
        this.mode2Enabled = SettingPrefs.isRightHand(this);
        this.flightState = new ControlPacket();
        this.flightState.initDefaults();
        // Builds whose app name contains JIEJIE also set the idle flags.
        if (this.getString(R.string.app_name).contains("JIEJIE")) {
            this.flightState.setIdleFlags();
        }

        this.flightState.gear = 2;
        // A resolution setting of 0 selects channel 3; any other value selects channel 0.
        this.videoChannel = SettingPrefs.getResolution(this) == 0 ? 3 : 0;
        // A stored yaw trim of 0 is taken to mean nothing was saved, so all three trims fall back
        // to 64, the value playCommandSound treats as centre.
        if (SettingPrefs.getTrim(this, 1) == 0) {
            this.flightState.pitchTrim = this.flightState.rollTrim = this.flightState.yawTrim = 64;
        } else {
            this.flightState.yawTrim = SettingPrefs.getTrim(this, 1);
            this.flightState.rollTrim = SettingPrefs.getTrim(this, 2);
            this.flightState.pitchTrim = SettingPrefs.getTrim(this, 3);
        }

    }

    private void initRecognizer(boolean enVersion) {
        SpeechRecognizerSetup setup = SpeechRecognizerSetup.defaultSetup();

        try {
            String recognizerModelPath;
            String dictFile;
            String langFile;
            if (enVersion) {
                recognizerModelPath = App.speechDataPath + "/hmm/en";
                dictFile = App.speechDataPath + "/lm/commands_en.dic";
                langFile = App.speechDataPath + "/lm/commands_en.gram";
            } else {
                recognizerModelPath = App.speechDataPath + "/hmm/zh";
                dictFile = App.speechDataPath + "/lm/commands_zh.dic";
                langFile = App.speechDataPath + "/lm/commands_zh.gram";
            }

            setup.setString("-hmm", recognizerModelPath);
            setup.setString("-dict", dictFile);
            setup.setKeywordThreshold(Float.MIN_VALUE);
            setup.setBoolean("-allphone_ci", true);
            this.recognizer = setup.getRecognizer();
            // The grammar file is registered under App.commandSearch, the same name the speech button
            // uses to start listening.
            this.recognizer.addGrammarSearch(App.commandSearch, new File(langFile));
            this.recognizer.addListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            String text = hypothesis.getHypstr();
            String[] words = text.split(" ");
            if (words != null) {
                String key = words[words.length - 1];
                Log.e("GZZVideoActivity", "onResult: " + key);
                int idx = this.commands.indexOf(key);
                Log.e("onResult", "onResult: " + idx);
                switch (idx) {
                    // Cases 0 to 3 leave the channel deflected until another input overwrites it.
                    // Cases 4, 5, 8 and 9 put their channel back to SIZE_MEDIUM after a delay. Cases 6
                    // and 7 pulse bits 1 and 0 for 1000 ms, the same bits as the landing and
                    // take-off buttons.
                    case 0:
                        // Case 0 sets channel 2 to SIZE_MEDIUM + 80, the same value the right
                        // stick gives when held fully up in gear 2 in mode 1.
                        this.flightState.channels[2] = ControlPacket.SIZE_MEDIUM + 80;

                        break;
                    case 1:
                        this.flightState.channels[2] = ControlPacket.SIZE_MEDIUM - 80;
                        break;
                    case 2:
                        this.flightState.channels[1] = ControlPacket.SIZE_MEDIUM - 80;
                        break;
                    case 3:
                        this.flightState.channels[1] = ControlPacket.SIZE_MEDIUM + 80;

                        break;
                    case 4:
                        this.flightState.channels[3] = ControlPacket.SIZE_MEDIUM + 40;
                        this.restoreAxis(3, 1000);
                        break;
                    case 5:
                        this.flightState.channels[3] = ControlPacket.SIZE_MEDIUM - 40;
                        this.restoreAxis(3, 1000);
                        break;
                    case 6:
                        this.pressButton(null, 0, 1000, 1);
                        break;
                    case 7:
                        this.pressButton(null, 0, 1000, 0);
                        break;
                    case 8:
                        this.flightState.channels[4] = ControlPacket.SIZE_MEDIUM - 80;
                        this.restoreAxis(4, 500);
                        break;
                    case 9:
                        this.flightState.channels[4] = ControlPacket.SIZE_MEDIUM + 80;
                        this.restoreAxis(4, 500);
                        break;
                }
            }
        }

    }

    /**
     * Partial results and errors are ignored; only full results in onResult act on the packet.
     */
    @Override
    public void onPartialResult(Hypothesis hypothesis) {
    }

    @Override
    public void onError(Exception exception) {
    }

    /**
     * Gear 1 gives a step of 40, gear 2 gives 80, and any other gear gives the full SIZE_MEDIUM span.
     */
    private int getStepSize() {
        return this.flightState.gear == 1 ? 40 : (this.flightState.gear == 2 ? 80 : ControlPacket.SIZE_MEDIUM);
    }

    /**
     * Does nothing until onVideoData has created the hand detector. After that it turns tracking
     * and signals back on, each only if it is off.
     */
    private void enableHandTracking() {
        if (this.handView.nativeIsHandEnable()) {
            if (!this.handView.nativeIsHandTrackEnable()) {
                this.handView.nativeHandTrackEnable(true);
            }

            if (!this.handView.nativeIsHandSignalEnable()) {
                this.handView.nativeHandSignalEnable(true);
            }
        }

    }

    /**
     * Turns tracking and signals off, each only if it is currently on.
     */
    private void disableHandTracking() {
        if (this.handView.nativeIsHandTrackEnable()) {
            this.handView.nativeHandTrackEnable(false);
        }

        if (this.handView.nativeIsHandSignalEnable()) {
            this.handView.nativeHandSignalEnable(false);
        }

    }

    /**
     * A trim of exactly 64 plays the centre sound and any other value plays the side sound, so a
     * press that brings a trim back to the middle sounds different.
     */
    private void playCommandSound(int value) {
        if (value == 64) {
            this.playCenterSound();
        } else {
            this.playSideSound();
        }

    }

    /**
     * Posts a reset of one channel to SIZE_MEDIUM after delay ms. The reset is unconditional, so
     * any value another input writes to that channel in the meantime is overwritten as well.
     */
    private void restoreAxis(final int axis, int delay) {
        handler.postDelayed(new Runnable() {
            public void run() {
                GZZVideoActivity.this.flightState.channels[axis] = ControlPacket.SIZE_MEDIUM;
            }
        }, delay);
    }

    private void setButtonImage(ImageView button, int resId) {
        button.setImageResource(resId);
    }

    /**
     * Disables the button now, then after delay ms sets resId and enables it again. Unlike
     * pressButton it changes no packet bit, and a null button only schedules a no-op.
     */
    private void flashButton(final ImageView button, final int resId, int delay) {
        if (button != null) {
            button.setEnabled(false);
        }

        handler.postDelayed(new Runnable() {
            public void run() {
                if (button != null) {
                    button.setImageResource(resId);
                    button.setEnabled(true);
                }

            }
        }, delay);
    }

    /**
     * Pulses one packet bit: it is set now and cleared after delay ms, and the button stays
     * disabled for that time so it cannot be pressed again. Voice commands pass a null button and
     * pulse only the bit. If two pulses of the same bit overlap, the bit is cleared by the first
     * one's clear.
     */
    private void pressButton(final ImageView btn, final int resId, int delay, final int bit) {
        if (btn != null) {
            btn.setEnabled(false);
        }

        this.flightState.setChannelBit(bit);
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (btn != null) {
                    btn.setImageResource(resId);
                    btn.setEnabled(true);
                }

                GZZVideoActivity.this.flightState.clearChannelBit(bit);
            }
        }, delay);
    }

    /**
     * Changes only visibility and the ctrl icon. Whether packets are sent depends on ctrlEnabled
     * in the fly timer.
     */
    private void setControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        this.ctrlView.setImageResource(visible ? R.drawable.btn_on : R.drawable.btn_off);
        this.leftRudder.setVisibility(visibility);
        this.rightRudder.setVisibility(visibility);
        this.leftTrimLayout.setVisibility(visibility);
        this.rightTrimLayout.setVisibility(visibility);
        this.portraitTrimLayout.setVisibility(visibility);
        this.centerLayout.setVisibility(visibility);
        this.pathView.setVisibility(visibility);
        this.voiceView.setVisibility(visibility);
        this.takeOffView.setVisibility(visibility);
        this.landingView.setVisibility(visibility);
    }

    /**
     * If the SDK is already connected, only the video is reopened. Otherwise connect reports back
     * through connectStateChange, which opens the video on success or schedules a retry.
     */
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        this.videoView.onResume();
        if (this.sdk.isConnected()) {
            this.sdk.openVideo(this.videoChannel, this.videoView);
        } else {
            this.sdk.connect(this);
        }

        if (this.gyroEnabled) {
            this.gyroModule.start(SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Each onResume starts a new Timer and onPause cancels it. The two must stay paired,
        // because startFlyTimer replaces flyTimer without cancelling the old one.
        this.startFlyTimer();
    }

    protected void onPause() {
        super.onPause();
        this.resumed = false;
        this.videoView.onPause();
        // A recording still open is closed here, and its icon and time text are reset.
        if (this.sdk.isRecordOpened()) {
            this.sdk.closeRecord();
            this.setRecordIcon(false);
        }

        this.sdk.closeVideo();
        // Tilt control is stopped and switched off, so on return the sticks are back in their
        // normal types and tilt must be turned on again from the button.
        if (this.gyroEnabled) {
            this.resetGyroscope();
            this.gyroEnabled = false;
        }

        // The timer stops before closeFlyCtrl. A tick after the close would find flight control
        // closed and reopen it while ctrlEnabled is true.
        this.stopFlyTimer();
        this.sdk.closeFlyCtrl();
        // Asks the media scanner to index the UFO folder, so that snapshots and recordings made
        // here show up in other apps.
        File topDir = new File("/mnt/sdcard/UFO");
        if (topDir != null) {
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(Uri.fromFile(topDir));
            sendBroadcast(intent);
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        // With auto-save on, trims are stored under keys 1 to 3, the same keys loadSettings reads
        // back.
        if (SettingPrefs.isAutoSave(this)) {
            SettingPrefs.saveTrim(this, 1, this.flightState.yawTrim);
            SettingPrefs.saveTrim(this, 2, this.flightState.rollTrim);
            SettingPrefs.saveTrim(this, 3, this.flightState.pitchTrim);
        }

        this.handView.nativeHandDestroy();
        SoundUtil.release(this.shutterSound, this.recordSound, this.centerSound, this.sideSound);
        this.shutterSound = this.recordSound = this.centerSound = this.sideSound = null;
    }

    public void onBackPressed() {
        // super.onBackPressed runs first, then quit releases the SDK resources and finishes.
        super.onBackPressed();
        this.quit();
    }

    /**
     * In dual view the top menu is hidden, and the record time too while recording; only the menu
     * button is left, to leave the view. Leaving dual view shows them again.
     */
    private void setDualMode(boolean enabled) {
        this.dualScreen = enabled;
        int visibility = enabled ? View.GONE: View.VISIBLE;
        this.topMenuLayout.setVisibility(visibility);
        if (this.sdk.isRecordOpened()) {
            this.recordTimeView.setVisibility(visibility);
        }

        this.videoView.setViewDual(enabled);
        this.menuView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the sensor and puts the stick types back to their non-tilt values. In mode 1 only the
     * right stick changed type when tilt was enabled, so only it is reset.
     */
    private void resetGyroscope() {
        this.gyroModule.stop();
        this.setButtonImage(this.gyroView, R.drawable.btn_gyroscope);
        if (this.mode2Enabled) {
            this.leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            this.rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
        } else {
            this.rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }

    }

    /**
     * Starts after 50 ms and repeats every 50 ms. While ctrlEnabled is true, each tick opens
     * flight control if needed and sends a packet built from the current flightState. While
     * controls are off, the ticks still run but send nothing.
     */
    private void startFlyTimer() {
        this.flyTimer = new Timer();
        this.flyTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (GZZVideoActivity.this.ctrlEnabled) {
                    if (!GZZVideoActivity.this.sdk.isFlyCtrlOpened()) {
                        GZZVideoActivity.this.sdk.openFlyCtrl();
                    }

                    GZZVideoActivity.this.sdk.sendFlyCtrlData(GZZVideoActivity.this.flightState.buildPacket());
                }

            }
        }, 50L, 50L);
    }

    private void stopFlyTimer() {
        // Safe to call when no timer is running; flyTimer ends up null either way.
        if (this.flyTimer != null) {
            this.flyTimer.cancel();
        }

        this.flyTimer = null;
    }

    /**
     * true resets the elapsed counter to 0 and shows the active icon; false shows the idle icon
     * and clears the time text.
     */
    private void setRecordIcon(boolean toRecord) {
        if (toRecord) {
            this.recordSeconds = 0;
            this.recordView.setImageResource(R.drawable.btn_record_sel);
        } else {
            this.recordView.setImageResource(R.drawable.btn_record);
            this.recordTimeView.setText("");
        }

    }

    /**
     * Closes a running recording or opens a new one. When opening, the icon and sound change only
     * if openRecord reports success.
     */
    private void toggleRecord() {
        if (this.sdk.isRecordOpened()) {
            this.sdk.closeRecord();
            this.setRecordIcon(false);
            this.playRecordSound();
        } else if (this.sdk.openRecord()) {
            this.setRecordIcon(true);
            this.playRecordSound();
        }

    }

    private void takeSnapshot() {
        // The shutter sound plays only when the SDK reports that the snapshot succeeded.
        if (this.sdk.snapshot()) {
            this.playShutterSound();
        }
    }

    /**
     * Called after gear has been incremented. Gears 2 and 3 keep their value and anything else,
     * such as 4 after 3, becomes 1. Starting from gear 2, presses give 3, then 1, then 2, and so
     * on.
     */
    private void cycleSpeed() {
        if (this.flightState.gear == 3) {
            this.setButtonImage(this.speedView, R.drawable.speed_max);
        } else if (this.flightState.gear == 2) {
            this.setButtonImage(this.speedView, R.drawable.speed_middle);
        } else {
            this.flightState.gear = 1;
            this.setButtonImage(this.speedView, R.drawable.speed_min);
        }

    }

    /**
     * Reads gyroEnabled, which the caller has already flipped. When on, it creates the tilt sensor
     * if needed, starts it, and switches the sticks to gravity types so that onRudderMoved leaves
     * channels 1 and 2 to onTilt. When off, it recentres the right stick and restores the types.
     */
    private void toggleGyroscope() {
        if (this.gyroEnabled) {
            if (this.gyroModule == null) {
                this.gyroModule = new TiltSensor(this, this);
            }

            this.gyroModule.start(SensorManager.SENSOR_DELAY_GAME);
            this.setButtonImage(this.gyroView, R.drawable.btn_gyroscope_sel);
            if (this.mode2Enabled) {
                this.leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY);
                this.rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY);
            } else {
                this.rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_GRAVITY);
            }
        } else {
            this.rightRudder.recenter();
            this.resetGyroscope();
        }

    }

    private void flipVideo() {
        // Flipping is skipped while no video is open.
        if (this.sdk.isVideoOpened()) {
            this.sdk.videoFlip();
        }

    }

    /**
     * Turns off hand tracking if the hand view is shown, closes flight control and any recording,
     * disconnects and finishes. It runs from the back button and from iv_back.
     */
    private void quit() {
        if (this.handView.getVisibility() == View.VISIBLE) {
            this.disableHandTracking();
        }

        if (this.sdk.isFlyCtrlOpened()) {
            this.sdk.closeFlyCtrl();
        }

        if (this.sdk.isRecordOpened()) {
            this.sdk.closeRecord();
        }

        this.sdk.disconnect();
        this.finish();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gl_view:
                // A tap on the video does something only in dual view, where it shows or hides the
                // menu button.
                if (this.dualScreen) {
                    if (this.menuView.getVisibility() == View.VISIBLE) {
                        this.menuView.setVisibility(View.GONE);
                    } else {
                        this.menuView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.iv_around:
                // Around and headless are latched: the bit stays as toggled until the button is
                // pressed again, and the icon follows the bit.
                this.flightState.toggleChannelBit(5);
                this.setButtonImage(this.aroundView, this.flightState.isChannelSet(5) ? R.drawable.btn_around_sel : R.drawable.btn_around);
                break;
            case R.id.iv_back:
                this.quit();
                break;
            case R.id.iv_calibration:
                this.setButtonImage(this.calibrationView, R.drawable.btn_calibration_sel);
                // Calibration pulses bit 7 for 2000 ms; emergency below pulses bit 2 for 1000 ms.
                this.pressButton(this.calibrationView, R.drawable.selector_calibrate, 2000, 7);
                break;
            case R.id.iv_ctrl:
                // Turning controls off stops packet sending from the next timer tick on. Channel
                // values stay as they were.
                this.ctrlEnabled = !this.ctrlEnabled;
                this.setControlsVisible(this.ctrlEnabled);
                break;
            case R.id.iv_emergency:
                this.setButtonImage(this.emergencyView, R.drawable.btn_emergency_sel);
                this.pressButton(this.emergencyView, R.drawable.btn_emergency, 1000, 2);
                break;
            case R.id.iv_gyroscope:
                this.gyroEnabled = !this.gyroEnabled;
                this.toggleGyroscope();
                break;
            case R.id.iv_headless:
                this.flightState.toggleChannelBit(4);
                this.headlessEnabled = this.flightState.isChannelSet(4);
                this.setButtonImage(this.headlessView, this.headlessEnabled ? R.drawable.btn_headless_sel : R.drawable.btn_headless);
                break;
            case R.id.iv_left_add:
                // The trim views hold the values; each button writes the view's new value back to
                // the packet and plays a sound for it.
                this.flightState.yawTrim = this.leftTrim.incrementValue();
                this.playCommandSound(this.flightState.yawTrim);
                break;
            case R.id.iv_left_minus:
                this.flightState.yawTrim = this.leftTrim.decrementValue();
                this.playCommandSound(this.flightState.yawTrim);
                break;
            case R.id.iv_limit:
                this.limitEnabled = !this.limitEnabled;
                if (this.limitEnabled) {
                    this.leftRudder.recenter();
                } else {
                    this.leftRudder.resetPosition();
                    this.leftRudder.recenterToBottom();
                }

                this.setButtonImage(this.limitView, this.limitEnabled ? R.drawable.btn_limited_sel : R.drawable.btn_limited);
                break;
            case R.id.iv_landing:
                this.pressButton(this.landingView, R.drawable.btn_landing, 1000, 1);
                break;
            case R.id.iv_menu:
                this.setDualMode(false);
                this.setControlsVisible(this.ctrlEnabled);
                break;
            case R.id.iv_path:
                this.showPathDialog();
                break;
            case R.id.iv_path_exit:
                this.pathFlyView.resetPath();
                this.pathDialog.cancel();
                break;
            case R.id.iv_path_ratio:
                // Cycles from 1 to 5. The drawables ratio1 to ratio5 are looked up by name, and
                // getIdentifier returns 0 for a name that does not exist.
                ++this.ratioIndex;
                if (this.ratioIndex > 5) {
                    this.ratioIndex = 1;
                }

                int resId = this.getResources().getIdentifier("ratio" + this.ratioIndex, "drawable", this.getPackageName());
                this.setButtonImage(this.ratioView, resId);
                break;
            case R.id.iv_portrait_add:
                // The portrait trim is stored inverted: when the view goes from 64 to 65,
                // pitchTrim goes from 64 to 63.
                this.flightState.pitchTrim = 128 - this.portraitTrim.incrementValue();
                this.playCommandSound(this.flightState.pitchTrim);
                break;
            case R.id.iv_portrait_minus:
                this.flightState.pitchTrim = 128 - this.portraitTrim.decrementValue();
                this.playCommandSound(this.flightState.pitchTrim);
                break;
            case R.id.iv_record:
                this.toggleRecord();
                break;
            case R.id.iv_rev:
                this.flipVideo();
                break;
            case R.id.iv_right_add:
                this.flightState.rollTrim = this.rightTrim.incrementValue();
                this.playCommandSound(this.flightState.rollTrim);
                break;
            case R.id.iv_right_minus:
                this.flightState.rollTrim = this.rightTrim.decrementValue();
                this.playCommandSound(this.flightState.rollTrim);
                break;
            case R.id.iv_roll:
                this.setButtonImage(this.rollView, R.drawable.btn_roll_sel);
                // Roll shows its selected icon for 5000 ms. While the button is disabled, a stick
                // move of more than 32 from centre on channel 1 or 2 in onRudderMoved pulses bit
                // 3.
                this.flashButton(this.rollView, R.drawable.selector_roll, 5000);
                break;
            case R.id.iv_snapshot:
                this.takeSnapshot();
                break;
            case R.id.iv_speech_exit:
                this.speechFlyView.resetPosition();
                this.speechDialog.cancel();
                break;
            case R.id.iv_speed:
                // gear is incremented before cycleSpeed, which wraps it.
                ++this.flightState.gear;
                this.cycleSpeed();
                break;
            case R.id.iv_take_off:
                // The separate take-off and landing buttons pulse bits 0 and 1 for 1000 ms.
                this.pressButton(this.takeOffView, R.drawable.btn_takeoff, 1000, 0);
                break;
            case R.id.iv_takeoff:
                // One button alternates between two actions. The first press pulses bit 0 and,
                // after 1000 ms, shows the landing icon; the next press pulses bit 1 and shows the
                // take-off icon again.
                this.takingOff = !this.takingOff;
                if (this.takingOff) {
                    this.pressButton(this.takeoffView, R.drawable.btn_landing, 1000, 0);
                } else {
                    this.pressButton(this.takeoffView, R.drawable.btn_takeoff, 1000, 1);
                }
                break;
            case R.id.iv_thumb:
                // Showing the hand view lets onVideoData create the detector on the next frame.
                // Hiding it turns tracking and signals off.
                if (this.handView.getVisibility() == View.GONE) {
                    this.enableHandTracking();
                    this.thumbView.setImageResource(R.drawable.btn_thumb_sel);
                    this.handView.setVisibility(View.VISIBLE);
                } else {
                    this.thumbView.setImageResource(R.drawable.btn_thumb);
                    this.handView.setVisibility(View.GONE);
                    this.disableHandTracking();
                }
                break;
            case R.id.iv_twoscreen:
                // Dual view hides the controls without changing ctrlEnabled, so packets keep being
                // sent if the controls were on.
                this.setDualMode(true);
                this.setControlsVisible(false);
                break;
            case R.id.iv_voice:
                // Voice mode only shows or hides the guide text and the speech button; listening
                // happens while the button is held.
                this.speechOn = !this.speechOn;
                if (this.speechOn) {
                    this.guideView.setVisibility(View.VISIBLE);
                    this.speechView.setVisibility(View.VISIBLE);
                } else {
                    this.guideView.setVisibility(View.GONE);
                    this.speechView.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_wifi:
                Intent intent = new Intent(this, WaveActivity.class);
                this.startActivity(intent);
                break;
        }

    }

    /**
     * Called with the result of each connect. On failure, reconnectTask retries after 3000 ms, so
     * retries repeat until one succeeds.
     */
    public void connectStateChange(boolean success) {
        if (success) {
            this.sdk.openVideo(this.videoChannel, this.videoView);
            if (this.videoView.getVisibility() == View.GONE)
                this.videoView.setVisibility(View.VISIBLE);
        } else {
            this.handler.postDelayed(this.reconnectTask, 3000L);
        }

    }

    /**
     * The task is posted rather than run here, so the text view is updated on the handler's
     * thread. seconds is not used; the counter counts calls instead.
     */
    public void onAliveTimeout(int seconds) {
        if (this.sdk.isRecordOpened()) {
            this.handler.post(this.updateTimeTask);
        }

    }

    /**
     * Only the first signal starts a snapshot countdown. Later signals are dropped until
     * handDetected is cleared 2000 ms after the countdown ends.
     */
    public void onHandSignal(float left, float top, float right, float bottom, float state) {
        Log.e("onHandSignal: ", " state: " + state);
        if (!handDetected) {
            handDetected = true;
            readyView.startWithValue(0);
        }
    }

    public void onTrackUpdate(float x, float y, float width, float height) {
        Log.e("onHandTrack: ", " state: " + x);

        // Track mode fires the countdown once: tracking is turned off here, and onTrackLost(false)
        // turns it back on 5000 ms later if the hand view is still visible.
        if (this.handView.nativeIsHandTrackEnable()) {
            handDetected = true;
            readyView.startWithValue(1);
            Log.e("onHandTrack: ", " close: ");
            this.handView.nativeHandTrackEnable(false);
            onTrackLost(false);
        }

    }

    @Override
    public void onVideoData(long pointer, byte[] data, int width, int height) {
        // Every frame is drawn first; hand detection runs only while the hand view is visible.
        this.videoView.displayVideo(pointer, width, height);
        if (this.handView.getVisibility() == View.VISIBLE) {
            if (!this.handView.nativeIsHandEnable()) {
                // The detector is created once, from the pointer and size of the first frame seen
                // while the hand view is visible, with signal interval 1 and both tracking and
                // signals on.
                String[] handModelPaths = new String[]{
                        "yolov3_thumb_400_256.dlc",
                        "yolov3_palm_128.dlc",
                        "yolov3_palm_256.dlc"
                };

                this.handView.nativeHandCreate(this.getAssets(), handModelPaths, pointer, width, height);
                this.handView.nativeHandSignalInterval(1);
                this.handView.nativeHandTrackEnable(true);
                this.handView.nativeHandSignalEnable(true);
            }

            if (!handDetected) {
                // While no hand is detected, one frame in four reaches the detector. The counter
                // runs 1 to 4, and at 4 it resets to 0 and updates.
                ++this.frameCounter;
                if (this.frameCounter > 3) {
                    this.frameCounter = 0;
                    this.handView.updateHandFrame(0);
                }
            }
        }


    }

    public void onStateEvent(Message msg) {
        // -28847: snapshot event, -28846: record state event (arg1 == 1 while recording)
        if (msg.what == -28847) {
            this.playShutterSound();
        } else if (msg.what == -28846) {
            // A record event with arg1 == 1 also resets the elapsed counter through setRecordIcon.
            this.setRecordIcon(msg.arg1 == 1);
            this.playRecordSound();
        }

    }

    public void onFlyPosition(CFFlyView flyView, int x, int y) {
        if (flyView == this.pathFlyView) {
            // Path offsets are scaled by 5 times ratioIndex. For example, x = 10 at ratio 3 gives
            // SIZE_MEDIUM + 150.
            this.flightState.channels[1] = ControlPacket.SIZE_MEDIUM + x * 5 * this.ratioIndex;
            this.flightState.channels[2] = ControlPacket.SIZE_MEDIUM + y * 5 * this.ratioIndex;
        } else {
            // Any other fly view only recentres channels 1 and 2.
            this.flightState.channels[1] = ControlPacket.SIZE_MEDIUM;
            this.flightState.channels[2] = ControlPacket.SIZE_MEDIUM;
        }

    }

    /**
     * Maps a stick offset in -maxRadius..maxRadius to SIZE_MEDIUM plus or minus the gear step. For
     * example, with gear 2 (step 80) and x = maxRadius / 2, the channel becomes SIZE_MEDIUM + 40.
     * Screen y grows downward, so y is subtracted. Channel 3 uses the full SIZE_MEDIUM span instead of
     * the gear step.
     */
    public void onRudderMoved(CFRudder rudder, int x, int y, int maxRadius) {
        if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER) {
            // The arithmetic is integer and runs left to right, so small offsets truncate: with
            // step 80, maxRadius 100 and x = 1, 80 * 1 / 100 is 0. Channel 3 spans 0 to twice
            // SIZE_MEDIUM, and y = -maxRadius gives 2 * SIZE_MEDIUM.
            this.flightState.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM * y / maxRadius;
            this.flightState.channels[4] = ControlPacket.SIZE_MEDIUM + this.getStepSize() * x / maxRadius;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2) {
            this.flightState.channels[2] = ControlPacket.SIZE_MEDIUM - this.getStepSize() * y / maxRadius;
            this.flightState.channels[4] = ControlPacket.SIZE_MEDIUM + this.getStepSize() * x / maxRadius;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY) {
            // Each gravity type writes only one axis, leaving channels 1 and 2 to onTilt.
            // RIGHT_RUDDER_GRAVITY matches no branch and writes nothing.
            this.flightState.channels[4] = ControlPacket.SIZE_MEDIUM + this.getStepSize() * x / maxRadius;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER) {
            this.flightState.channels[1] = ControlPacket.SIZE_MEDIUM + this.getStepSize() * x / maxRadius;
            this.flightState.channels[2] = ControlPacket.SIZE_MEDIUM - this.getStepSize() * y / maxRadius;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2) {
            this.flightState.channels[1] = ControlPacket.SIZE_MEDIUM + this.getStepSize() * x / maxRadius;
            this.flightState.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM * y / maxRadius;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY) {
            this.flightState.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM * y / maxRadius;
        }

        // rollView is disabled only during the roll flash or a bit-3 pulse. For example, gear 2
        // with x at half the radius gives an offset of 40, which is past 32, so bit 3 pulses for
        // 500 ms. The button is then re-enabled, which stops further pulses.
        if(!this.rollView.isEnabled() && (Math.abs(this.flightState.channels[1]-ControlPacket.SIZE_MEDIUM) > 32 || Math.abs(this.flightState.channels[2]-ControlPacket.SIZE_MEDIUM) > 32)){
            pressButton(this.rollView,R.drawable.selector_roll,500,3);
        }

    }

    /**
     * Records which stick is held, for onTilt. Returning false leaves the event unconsumed, so
     * each stick view still handles its own touch.
     */
    public boolean onTouch(View v, MotionEvent e) {
        switch (v.getId()) {
            case R.id.rd_left:
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    this.leftRudderTouched = true;
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    this.leftRudderTouched = false;
                }
                break;
            case R.id.rd_right:
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    this.rightRudderTouched = true;
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    this.rightRudderTouched = false;
                }
        }
        // Let go in tilt mode, roll and pitch recentre: no rudder type of that mode sets them.
        if (this.gyroEnabled && !this.leftRudderTouched && !this.rightRudderTouched) {
            this.flightState.channels[1] = this.flightState.channels[2] = ControlPacket.SIZE_MEDIUM;
        }

        return false;
    }

    /**
     * Example: gear 2 and x = maxAngle / 4 gives channel 1 = SIZE_MEDIUM + 20. In mode 1 the right
     * stick's ball is also moved to mirror the tilt.
     */
    public void onTilt(int x, int y, int maxAngle) {
        if (this.ctrlEnabled && (this.leftRudderTouched || this.rightRudderTouched)) {
            if (!this.mode2Enabled) {
                this.rightRudder.moveBallScaled(x, y, maxAngle);
            }

            this.flightState.channels[1] = ControlPacket.SIZE_MEDIUM + this.getStepSize() * x / maxAngle;
            this.flightState.channels[2] = ControlPacket.SIZE_MEDIUM - this.getStepSize() * y / maxAngle;
        }

    }

    @Override
    public void onTrackLost(boolean state) {
        Log.e("onHandState: ", " state: " + state);
        if (!state) {
            this.handler.postDelayed(new Runnable() {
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
     * The start of speech, the end of speech and timeouts need no action; commands are handled
     * only on full results.
     */
    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onTimeout() {

    }
}
