/*
 * Runs the flight screen for a camera drone reached through UFOSDK, showing its video in a GL view
 * and turning touch, tilt, voice, path-drawing and hand-gesture input into one shared
 * ControlPacket, flyParams. The input handlers write stick values into flyParams.channels or pulse
 * single bits for timed actions. A Timer thread reads flyParams every 50 ms and sends a built
 * packet whenever controlEnabled is set. onCreate must run loadSettings before bindViews, because
 * binding reads the trims and the hand setting. onResume connects or opens video and starts the
 * timer, and onPause closes recording, video, tilt input, the timer and flight control.
 */
package alranix.ufo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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

import com.alranix.ufo.gz.R;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.view.GLRGBView;
import alranix.ufo.sdk.view.UPHandView;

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

public class GZVideoActivity extends AppCompatActivity implements
        View.OnClickListener,
        UFOSDK.UFOSDKCallback,
        UFOSDK.UFOSDKStateEventCallback,
        UFOSDK.UFOSDKTimeAliveCallback,
        UPHandView.UPHandSinalCallback,
        UPHandView.UPHandTrackCallback,
        RecognitionListener,
        TiltSensor.TiltCallback,
        CFFlyView.FlyViewCallback,
        CFRudder.RudderCallback {
    /**
     * Gates the 50 ms send loop and tilt input, and sets whether the stick controls are shown; it
     * is flipped by the iv_ctrl button and starts off, so nothing is sent until the user turns
     * control on.
     */
    boolean controlEnabled = false; // 摇杆控制
    /**
     * Picks how the left stick rests: recentred when true, reset and pulled to the bottom when
     * false, as switched by the iv_limit button.
     */
    boolean limitEnabled = true; // 进尺模式
    /**
     * Flipped on each takeoff-button press and picks which of bits 0 and 1 that press pulses.
     */
    boolean landing;
    boolean headlessEnabled;
    boolean gyroscopeEnabled;
    boolean resumed;
    /**
     * Read once from settings in loadSettings, it picks between the MODE2 stick layouts and the
     * default layout.
     */
    boolean rightHand; //摇杆位置
    boolean dualScreen; // 分屏模式
    /**
     * Path-flight multiplier, cycled 1 to 5 by the ratio button and used in onFlyPosition.
     */
    int ratioIndex = 1;

    /**
     * Written by the UI-thread input handlers and read by the Timer thread in startFlyTimer, so
     * every change reaches the next packet within about 50 ms.
     */
    ControlPacket flyParams;

    /**
     * 3 when the saved resolution setting is 0, otherwise 0, and passed to every sdk.openVideo
     * call.
     */
    int videoSource;
    /**
     * Counts alive callbacks while recording and is reset to 0 whenever recording starts.
     */
    int recordSeconds;
    int sessionCount = 0;

    /**
     * True from the moment a gesture countdown starts until 2 s after it ends, and blocks both new
     * hand signals and the frame feed in onVideoData; it is volatile because it is written from
     * gesture callbacks as well as from posted runnables.
     */
    volatile boolean handBusy;
    /**
     * Counts video frames so that only one in four goes to hand detection.
     */
    int handFrameCount; // 帧数控制

    /**
     * Shared by every delayed action in this class: trim and bit resets, connection retries,
     * gesture re-enabling and the per-tick UI updates.
     */
    static Handler uiHandler = new Handler();
    /**
     * Built from the commands string array, whose position in the list is the command number that
     * onResult switches on.
     */
    List<String> commands;

    UFOSDK sdk;
    /**
     * Created lazily on the first gyroscope switch-on, so it stays null until then.
     */
    TiltSensor gravitySensor; //重力感应
    Dialog speechDialog; //语音
    Dialog pathDialog; //航线


    /**
     * Set up the first time the speech dialog opens.
     */
    SpeechRecognizer recognizer; //语音识别
    /**
     * A new Timer is made in each onResume and cancelled in each onPause.
     */
    Timer timer;

    // Button && TextView
    ImageView recordButton;
    ImageView speedButton;
    ImageView limitButton;
    ImageView gyroButton;
    ImageView rollButton;
    ImageView headlessButton;
    ImageView calibrationButton;
    ImageView ctrlButton;
    ImageView twoScreenButton;
    ImageView menuButton;
    ImageView takeoffButton;
    ImageView emergencyButton;
    ImageView aroundButton;
    ImageView speechInputButton;
    ImageView thumbButton;
    ImageView ratioButton;
    ImageView voiceButton;
    ImageView pathButton;

    TextView recordTimeView;
    TextView wifiView;

    CFTrim leftTrim;
    CFTrim rightTrim;
    CFTrim portraitTrim;

    CFRudderGD leftRudder;
    CFRudderGD rightRudder;

    GLRGBView videoView;
    UPHandView handView;
    CFVoiceFlyView speechView; //语音飞行
    CFPathFlyView pathView;


    ReadyView readyView;
    LinearLayout topMenuLayout;
    LinearLayout leftTrimLayout;
    LinearLayout rightTrimLayout;
    LinearLayout portraitTrimLayout;
    View centerLayout;


    private MediaPlayer shutterPlayer;
    private MediaPlayer recordPlayer;

    private MediaPlayer centerPlayer;

    private MediaPlayer sidePlayer;

    /**
     * Posted once per alive callback while recording, so the shown time advances by one each
     * callback.
     */
    private final Runnable recordTimeTick = new Runnable() {
        @Override
        public void run() {
            recordSeconds++;
            recordTimeView.setText(TimeFormat.formatDuration(recordSeconds));
        }
    };
    /**
     * Posted 3 s after a disconnect; it reconnects only while the activity is resumed, and each
     * failed connect posts it again, so retries repeat until connected or paused.
     */
    private final Runnable connectRetry = new Runnable() {
        @Override
        public void run() {
            if (resumed)
                sdk.connect(GZVideoActivity.this);
        }
    };

    /**
     * Shows the level from getWifiSignalLevel, skipping the update once the activity is paused.
     */
    private final Runnable wifiUpdate = new Runnable() {
        @Override
        public void run() {
            if (!resumed)
                return;
            int strength = getWifiSignalLevel(GZVideoActivity.this);
            wifiView.setText(String.format("WIFI 信号强度: %d", strength));
        }
    };

    /**
     * Maps the current RSSI into 100 buckets with WifiManager.calculateSignalLevel, which gives 0
     * to 99, and returns -1 when there is no connection info.
     */
    public int getWifiSignalLevel(Context ctx) {
        WifiManager wm = (WifiManager) ctx.getSystemService(WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        if (info == null)
            return -1;
        return WifiManager.calculateSignalLevel(info.getRssi(), 100);
    }

    /**
     * Each of the four sound helpers creates its MediaPlayer on first use and reuses it; onDestroy
     * releases all four and nulls them, so a later call would create a new player.
     */
    private void playShutterSound() {
        if (shutterPlayer == null)
            shutterPlayer = MediaPlayer.create(this, R.raw.shutter);
        SoundUtil.play(shutterPlayer);
    }

    private void playRecordSound() {
        if (recordPlayer == null)
            recordPlayer = MediaPlayer.create(this, R.raw.record);
        SoundUtil.play(recordPlayer);
    }

    private void playCenterSound() {
        if (centerPlayer == null)
            centerPlayer = MediaPlayer.create(this, R.raw.center);
        SoundUtil.play(centerPlayer);
    }

    private void playSideSound() {
        if (sidePlayer == null) {
            sidePlayer = MediaPlayer.create(this, R.raw.side);
        }
        SoundUtil.play(sidePlayer);
    }

    /**
     * Builds the path dialog once and only shows it on later calls; ratioButton is bound here, so
     * ratio clicks can only arrive after the first opening.
     */
    private void showPathDialog() {
        if (pathDialog == null) {
            pathDialog = new Dialog(GZVideoActivity.this, R.style.AppDialogTheme);
            pathDialog.setContentView(R.layout.dialog_pathfly);
            pathView = (CFPathFlyView) pathDialog.findViewById(R.id.pathview);
            pathDialog.findViewById(R.id.iv_path_exit).setOnClickListener(GZVideoActivity.this);
            ratioButton = (ImageView) pathDialog.findViewById(R.id.iv_path_ratio);
            pathView.setFlyViewCallback(GZVideoActivity.this);
            ratioButton.setOnClickListener(GZVideoActivity.this);
        }
        pathDialog.show();
    }

    /**
     * Builds the speech dialog once, wires push-to-talk and loads the recognizer in the language
     * that matches the command list.
     */
    private void showSpeechDialog() {
        if (speechDialog == null) {
            speechDialog = new Dialog(GZVideoActivity.this, R.style.AppDialogTheme);
            speechDialog.setContentView(R.layout.dialog_speechfly);
            speechInputButton = (ImageView) speechDialog.findViewById(R.id.iv_speech_input);
            speechView = (CFVoiceFlyView) speechDialog.findViewById(R.id.speechview);
            speechDialog.findViewById(R.id.iv_speech_exit).setOnClickListener(GZVideoActivity.this);
            speechView.setFlyViewCallback(GZVideoActivity.this);
            // Holding the button runs the grammar search and letting go stops it; recognized
            // phrases arrive in onResult. Returning true consumes the press, which is what lets
            // ACTION_UP reach this listener.
            speechInputButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            speechInputButton.setImageResource(R.drawable.btn_voice_sel);
                            recognizer.startListening(App.commandSearch);
                            break;
                        case MotionEvent.ACTION_UP:
                            speechInputButton.setImageResource(R.drawable.btn_voice);
                            recognizer.stop();
                            break;
                    }
                    return true;
                }
            });
            String[] command = getResources().getStringArray(R.array.commands);
            commands = Arrays.asList(command);
            // Loads the English model when the first command word is "forward", otherwise the
            // Chinese one, so the grammar matches the command array.
            initSpeechRecognizer("forward".equals(command[0]));
        }
        speechDialog.show();
    }

    /**
     * After delay ms, puts one channel back to SIZE_MEDIUM, the centre, whatever was written to it
     * in the meantime; voice commands use it to make short nudges.
     */
    private void resetAxis(final int axis, int delay) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flyParams.channels[axis] = ControlPacket.SIZE_MEDIUM;
            }
        }, delay);
    }

    private void setButtonImage(ImageView button, int resid) {
        button.setImageResource(resid);
    }

    /**
     * Disables the button now and, after delay ms, sets its image and enables it again; a null
     * button is allowed so that only the delay runs. The roll button's disabled state is also read
     * in onRudderMoved as the armed flag.
     */
    private void flashButton(final ImageView button, final int resid, int delay) {
        if (button != null) {
            button.setEnabled(false);
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (button != null) {
                    button.setImageResource(resid);
                    button.setEnabled(true);
                }
            }
        }, delay);
    }

    // 改变按钮样式，并在延时内置位控制位
    private void flashButtonAndSetState(final ImageView button, final int resid, int delay, final int bit) {
        if (button != null) {
            button.setEnabled(false);
        }
        // The bit stays set for the whole delay, so the send loop carries it in about delay / 50
        // packets, for example about 20 packets for 1000 ms, before the posted runnable clears it.
        flyParams.setChannelBit(bit);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (button != null) {
                    button.setImageResource(resid);
                    button.setEnabled(true);
                }
                flyParams.clearChannelBit(bit);
            }
        }, delay);
    }

    /**
     * 64 is the centre trim that loadSettings uses as the default, so the centre sound marks the
     * neutral point and any other value plays the side sound.
     */
    private void playAxisSound(int value) {
        if (value == 64) {
            playCenterSound();
        } else {
            playSideSound();
        }
    }

    /**
     * Shows or hides the sticks, all three trim rows, the centre block, path and takeoff buttons
     * together, and sets the on/off icon.
     */
    private void setControlVisibility(boolean show) { //操作界面显示控制
        int visibility = show ? View.VISIBLE : View.GONE;
        int imageID = show ? R.drawable.btn_on : R.drawable.btn_off;
        ctrlButton.setImageResource(imageID);
        leftRudder.setVisibility(visibility);
        rightRudder.setVisibility(visibility);
        leftTrimLayout.setVisibility(visibility);
        rightTrimLayout.setVisibility(visibility);
        portraitTrimLayout.setVisibility(visibility);
        centerLayout.setVisibility(visibility);
        pathButton.setVisibility(visibility);
        takeoffButton.setVisibility(visibility);
    }

    /**
     * Dual mode hides the top menu, and the record timer only while recording, then shows
     * menuButton as the only way back through iv_menu.
     */
    private void setDualMode(boolean value) {

        dualScreen = value;
        final int visibility = value ? View.GONE : View.VISIBLE;

        topMenuLayout.setVisibility(visibility);
        if (sdk.isRecordOpened())
            recordTimeView.setVisibility(visibility);
        videoView.setViewDual(value);

        menuButton.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Starting resets the counter so the first tick shows one; stopping clears the time text.
     */
    private void setRecordingState(boolean value) {
        if (value) {
            recordSeconds = 0;
            recordButton.setImageResource(R.drawable.btn_record_sel);
        } else {
            recordButton.setImageResource(R.drawable.btn_record);
            recordTimeView.setText("");
        }
    }

    /**
     * Selects acoustic model, dictionary and grammar files under App.speechDataPath, then
     * registers the grammar under App.commandSearch, the same search name the push-to-talk button
     * starts. An IOException is only printed, leaving recognizer unset.
     */
    private void initSpeechRecognizer(boolean loadEnglish) {
        SpeechRecognizerSetup config = SpeechRecognizerSetup.defaultSetup();
        try {
            String hmm, dict, gram;
            if (loadEnglish) {
                hmm = App.speechDataPath + "/hmm/en";
                dict = App.speechDataPath + "/lm/commands_en.dic";
                gram = App.speechDataPath + "/lm/commands_en.gram";
            } else {
                hmm = App.speechDataPath + "/hmm/zh";
                dict = App.speechDataPath + "/lm/commands_zh.dic";
                gram = App.speechDataPath + "/lm/commands_zh.gram";
            }
            config.setString("-hmm", hmm);
            config.setString("-dict", dict);
            config.setKeywordThreshold(Float.MIN_VALUE);
            config.setBoolean("-allphone_ci", true);
            recognizer = config.getRecognizer();
            recognizer.addGrammarSearch(App.commandSearch, new File(gram));
            recognizer.addListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int getSpeedScale() {
        // Half-range per gear: 1 gives ±40, 2 gives ±80, 3 gives ±SIZE_MEDIUM around the centre.
        // Gear 2 is the default set in loadSettings.
        return flyParams.gear == 1 ? 40 : (flyParams.gear == 2 ? 80 : ControlPacket.SIZE_MEDIUM);
    }

    /**
     * Does nothing until the native hand engine exists, because onVideoData creates it on the
     * first frame seen while the hand view is visible and turns both features on itself.
     */
    private void enableHandTracking() {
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
     * Turns off tracking and signals separately, each only if it is on.
     */
    private void disableHandTracking() {
        if (handView.nativeIsHandTrackEnable()) {
            handView.nativeHandTrackEnable(false);
        }
        if (handView.nativeIsHandSignalEnable()) {
            handView.nativeHandSignalEnable(false);
        }
    }

    /**
     * Stops the sensor and puts the sticks back to the non-gravity types that match the layout; in
     * the left-handed layout only the right stick was switched, so only it is restored.
     */
    private void resetGyroscope() {
        gravitySensor.stop();
        setButtonImage(gyroButton, R.drawable.btn_gyroscope);
        if (rightHand) {
            leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
        } else {
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
    }

    // 点击操作
    private void toggleRecord() {
        // A failed openRecord changes neither the icon nor the sound, so the button state keeps
        // following the SDK.
        if (sdk.isRecordOpened()) {
            sdk.closeRecord();
            setRecordingState(false);
            playRecordSound();
        } else {
            if (sdk.openRecord()) {
                setRecordingState(true);
                playRecordSound();
            }
        }
    }

    /**
     * Called after gear was incremented: 1 to 2 shows middle, 2 to 3 shows max, and 3 becomes 4,
     * which falls through and wraps to 1. So gear cycles 1, 2, 3, 1 from its default of 2.
     */
    private void cycleSpeed() {
        if (flyParams.gear == 3) {
            setButtonImage(speedButton, R.drawable.speed_max);
        } else if (flyParams.gear == 2) {
            setButtonImage(speedButton, R.drawable.speed_middle);
        } else {
            flyParams.gear = 1;
            setButtonImage(speedButton, R.drawable.speed_min);
        }
    }

    /**
     * Reads gyroscopeEnabled after onClick has flipped it. Switching on moves the sticks to
     * gravity types, whose branches in onRudderMoved no longer write channels 1 and 2, so onTilt
     * owns those two channels.
     */
    private void toggleGyroscope() {
        if (gyroscopeEnabled) {
            if (gravitySensor == null)
                gravitySensor = new TiltSensor(GZVideoActivity.this, this);
            gravitySensor.start(SensorManager.SENSOR_DELAY_GAME);
            setButtonImage(gyroButton, R.drawable.btn_gyroscope_sel);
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
     * Flips only while video is open; at other times the tap is ignored.
     */
    private void flipVideo() {
        if (sdk.isVideoOpened()) {
            sdk.videoFlip();
        }
    }

    /**
     * Stops hand tracking, flight control and recording before disconnecting, so nothing keeps
     * sending or writing once the activity finishes.
     */
    private void exitActivity() {
        if (handView.getVisibility() == View.VISIBLE)
            disableHandTracking();
        if (sdk.isFlyCtrlOpened())
            sdk.closeFlyCtrl();
        if (sdk.isRecordOpened())
            sdk.closeRecord();
        sdk.disconnect();
        finish();
    }

    /**
     * Must run before bindViews, which reads rightHand and the trims. Trim slots 1, 2 and 3 hold
     * yaw, roll and pitch; a stored yaw of 0 is taken as no saved trims and all three get the
     * centre value 64.
     */
    private void loadSettings() {
        rightHand = SettingPrefs.isRightHand(this);
        flyParams = new ControlPacket();
        flyParams.initDefaults();
        // Extra idle flags are set only when the app name resource contains this marker.
        if (getString(R.string.app_name).contains("JIEJIE"))
            flyParams.setIdleFlags();
        flyParams.gear = 2;
        videoSource = SettingPrefs.getResolution(this) == 0 ? 3 : 0;
        if (SettingPrefs.getTrim(this, 1) == 0) {
            flyParams.pitchTrim = flyParams.rollTrim = flyParams.yawTrim = 64;
        } else {
            flyParams.yawTrim = SettingPrefs.getTrim(this, 1);
            flyParams.rollTrim = SettingPrefs.getTrim(this, 2);
            flyParams.pitchTrim = SettingPrefs.getTrim(this, 3);
        }
    }

    /**
     * Registers this activity for the SDK's data, state-event and alive callbacks before onResume
     * first connects.
     */
    private void initSdk() {
        sdk = UFOSDK.shareInstance();
        sdk.setSDKCallback(this);
        sdk.setSDKStateEventCallback(this);
        sdk.setSDKTimeAliveCallback(this);
        sdk.setUser("pilot");
        sdk.setPwd("YOUR_PASSWORD");
    }

    private void bindViews() {
        topMenuLayout = (LinearLayout) findViewById(R.id.ll_top_menu);
        leftTrimLayout = (LinearLayout) findViewById(R.id.ll_left_trim);
        rightTrimLayout = (LinearLayout) findViewById(R.id.ll_right_trim);
        portraitTrimLayout = (LinearLayout) findViewById(R.id.ll_portrait_trim);
        centerLayout = (LinearLayout) findViewById(R.id.rl_center);

        videoView = (GLRGBView) findViewById(R.id.gl_view);

        handView = (UPHandView) findViewById(R.id.track_view);
        handView.setTipColor(Color.GRAY);
        handView.setThreshold(0.05f);
        handView.setSignalCallback(this);
        handView.setTrackCallback(this);
        //左摇杆!
        leftRudder = (CFRudderGD) findViewById(R.id.rd_left);
        leftRudder.setZOrderOnTop(true);
        // The right-hand layout swaps both sticks to MODE2 types and swapped backgrounds and moves
        // the portrait trim to the left edge, centred vertically; otherwise the left stick keeps
        // the type given in the layout.
        if (rightHand) {
            leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            leftRudder.setBackgroundResource(R.drawable.rocker_right);
        }
        leftRudder.setVisibility(View.VISIBLE);
        leftRudder.recenter();
        leftRudder.setRudderCallback(this);
        //右摇杆!
        rightRudder = (CFRudderGD) findViewById(R.id.rd_right);
        if (rightHand) {
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
            rightRudder.setBackgroundResource(R.drawable.rocker_left);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.rudder_size));
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            portraitTrimLayout.setLayoutParams(params);
        } else {
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
        rightRudder.setZOrderOnTop(true);
        rightRudder.setVisibility(View.VISIBLE);
        rightRudder.setRudderCallback(this);
        // The thumb button is bound only when the setting is on, so iv_thumb clicks, and the
        // thumbButton field, exist only in that case.
        if (SettingPrefs.isThumb(this)) {
            thumbButton = (ImageView) findViewById(R.id.iv_thumb);
            thumbButton.setVisibility(View.VISIBLE);
            thumbButton.setOnClickListener(this);
        }
        recordButton = (ImageView) findViewById(R.id.iv_record); //录像
        speedButton = (ImageView) findViewById(R.id.iv_speed); //速度
        limitButton = (ImageView) findViewById(R.id.iv_limit); //进尺模式
        gyroButton = (ImageView) findViewById(R.id.iv_gyroscope); //重力感应
        rollButton = (ImageView) findViewById(R.id.iv_roll); //翻滚
        headlessButton = (ImageView) findViewById(R.id.iv_headless); //无头模式
        calibrationButton = (ImageView) findViewById(R.id.iv_calibration); //校准
        ctrlButton = (ImageView) findViewById(R.id.iv_ctrl); //控制界面显示、隐藏
        twoScreenButton = (ImageView) findViewById(R.id.iv_twoscreen); //两个分屏
        menuButton = (ImageView) findViewById(R.id.iv_menu); //菜单
        voiceButton = (ImageView) findViewById(R.id.iv_voice); // 语音控制
        pathButton = (ImageView) findViewById(R.id.iv_path); //航线模式
        takeoffButton = (ImageView) findViewById(R.id.iv_takeoff); //起飞、降落
        emergencyButton = (ImageView) findViewById(R.id.iv_emergency); //紧急
        aroundButton = (ImageView) findViewById(R.id.iv_around); //环绕
        recordTimeView = (TextView) findViewById(R.id.tv_record_time); //录像时间
        wifiView = (TextView) findViewById(R.id.tv_wifi); //WiFi信号

        leftTrim = (CFTrim) findViewById(R.id.tm_left);
        rightTrim = (CFTrim) findViewById(R.id.tm_right);
        portraitTrim = (CFTrim) findViewById(R.id.tm_portrait);

        leftTrim.setValue(flyParams.yawTrim);
        rightTrim.setValue(flyParams.rollTrim);
        // The portrait trim shows the pitch trim inverted: pitchTrim 60 displays as 68, and the
        // pitch trim clicks convert back with the same 128 minus value.
        portraitTrim.setValue(128 - flyParams.pitchTrim);

        videoView.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        limitButton.setOnClickListener(this);
        gyroButton.setOnClickListener(this);
        rollButton.setOnClickListener(this);
        headlessButton.setOnClickListener(this);
        calibrationButton.setOnClickListener(this);
        ctrlButton.setOnClickListener(this);
        twoScreenButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        takeoffButton.setOnClickListener(this);
        emergencyButton.setOnClickListener(this);
        aroundButton.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_snapshot).setOnClickListener(this);
        findViewById(R.id.iv_rev).setOnClickListener(this);
        pathButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        findViewById(R.id.iv_left_add).setOnClickListener(this);
        findViewById(R.id.iv_left_minus).setOnClickListener(this);
        findViewById(R.id.iv_right_add).setOnClickListener(this);
        findViewById(R.id.iv_right_minus).setOnClickListener(this);
        findViewById(R.id.iv_portrait_add).setOnClickListener(this);
        findViewById(R.id.iv_portrait_minus).setOnClickListener(this);

        readyView = (ReadyView) findViewById(R.id.readView);
        // A countdown started from a hand gesture ends here: mode 0 takes a photo and any other
        // mode toggles recording. handBusy is cleared 2 s later, so gestures cannot restart the
        // countdown right away.
        readyView.setDelegate(new ReadyView.CountdownDelegate() {
            @Override
            public void onCountdownFinished(int mode) {
                if (mode == 0) {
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

        // Starts hidden to match controlEnabled, which starts false.
        setControlVisibility(false);

    }

    /**
     * Runs on the Timer's own thread, first after 50 ms and then every 50 ms, opening flight
     * control lazily on the first tick with control enabled.
     */
    private void startFlyTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (controlEnabled) {
                    if (!sdk.isFlyCtrlOpened()) {
                        sdk.openFlyCtrl();
                    }
                    sdk.sendFlyCtrlData(flyParams.buildPacket());
                }
            }
        }, 50, 50);
    }

    /**
     * A cancelled Timer cannot be rescheduled, which is why onResume makes a fresh one through
     * startFlyTimer.
     */
    private void stopFlyTimer() {
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    /**
     * The shutter sound plays only when the SDK reports the snapshot taken.
     */
    private void takeSnapshot() {
        if (sdk.snapshot()) {
            playShutterSound();
        }
    }

    @Override
    public void onTrackUpdate(float x, float y, float w, float h) {
        Log.e("onHandTrack: ", " state: " + x);
        if (handView.nativeIsHandTrackEnable()) {
            handBusy = true;
            readyView.startWithValue(1);
            Log.e("onHandTrack: ", " close: ");
            handView.nativeHandTrackEnable(false);
            onTrackLost(false);
        }
    }

    @Override
    public void onHandSignal(float x, float y, float w, float h, float state) {
        Log.e("onHandSignal: ", " state: " + state);
        if (!handBusy) {
            handBusy = true;
            readyView.startWithValue(0);
        }
    }

    @Override
    public void onTilt(int x, int y, int scale) { // 角度
        if (controlEnabled) {
            // In the left-handed layout the right stick's ball is moved to mirror the tilt; in the
            // right-hand layout only the channels change.
            if (!rightHand) {
                rightRudder.moveBallScaled(x, y, scale);
            }
            // Tilt is scaled by gear: with gear 2, x = 3 and scale = 10 the channel gets
            // SIZE_MEDIUM + 80 * 3 / 10 = SIZE_MEDIUM + 24. The multiply runs before the integer
            // divide, so small tilts are not truncated to zero.
            flyParams.channels[1] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scale;
            flyParams.channels[2] = ControlPacket.SIZE_MEDIUM - getSpeedScale() * y / scale;
        }
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            String text = hypothesis.getHypstr();
            String[] words = text.split(" ");
            if (words != null) {
                String commandString = words[words.length - 1];
                int command = commands.indexOf(commandString);
                Log.e("GZVac", "onResult: " + command);
                switch (command) {
                    case 0: // forward
                        speechView.startFlying(command, 2000);
                        flyParams.channels[2] = ControlPacket.SIZE_MEDIUM + 80;
                        break;
                    case 1:
                        speechView.startFlying(command, 2000);
                        flyParams.channels[2] = ControlPacket.SIZE_MEDIUM - 80;
                        break;
                    case 2:
                        speechView.startFlying(command, 2000);
                        flyParams.channels[1] = ControlPacket.SIZE_MEDIUM - 80;
                        break;
                    case 3:
                        speechView.startFlying(command, 2000);
                        flyParams.channels[1] = ControlPacket.SIZE_MEDIUM + 80;
                        break;
                    case 4:
                        flyParams.channels[3] = ControlPacket.SIZE_MEDIUM + 40;
                        resetAxis(3, 1000);
                        break;
                    case 5:
                        flyParams.channels[3] = ControlPacket.SIZE_MEDIUM - 40;
                        resetAxis(3, 1000);
                        break;
                    case 6:
                        // Cases 6 and 7 pulse bits 1 and 0 for 1 s without a button, the same bits
                        // the takeoff button pulses for landing and takeoff.
                        flashButtonAndSetState(null, 0, 1000, 1);
                        break;
                    case 7:
                        flashButtonAndSetState(null, 0, 1000, 0);
                        break;
                    case 8:
                        flyParams.channels[4] = ControlPacket.SIZE_MEDIUM - 80;
                        resetAxis(4, 500);
                        break;
                    case 9:
                        flyParams.channels[4] = ControlPacket.SIZE_MEDIUM + 80;
                        resetAxis(4, 500);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    public void onPartialResult(Hypothesis hypothesis) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onFlyPosition(CFFlyView flyView, int x, int y) {
        if (flyView == pathView) {
            // Offsets are scaled by 5 times the ratio setting: x = 4 with ratioIndex 3 gives
            // SIZE_MEDIUM + 60. Any other fly view recentres both channels.
            flyParams.channels[1] = ControlPacket.SIZE_MEDIUM + x * 5 * ratioIndex;
            flyParams.channels[2] = ControlPacket.SIZE_MEDIUM + y * 5 * ratioIndex;
        } else {
            flyParams.channels[1] = ControlPacket.SIZE_MEDIUM;
            flyParams.channels[2] = ControlPacket.SIZE_MEDIUM;
        }
    }

    @Override // 摇杆
    public void onRudderMoved(CFRudder rudder, int x, int y, int scale) {
        if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER) {
            // Channel 3 always swings the full SIZE_MEDIUM half-range regardless of gear: y =
            // -scale gives 2 * SIZE_MEDIUM, y = scale gives 0. The other channels are limited by
            // getSpeedScale.
            flyParams.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM * y / scale;
            flyParams.channels[4] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scale;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2) {
            flyParams.channels[2] = ControlPacket.SIZE_MEDIUM - getSpeedScale() * y / scale;
            flyParams.channels[4] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scale;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY) {
            flyParams.channels[4] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scale;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER) {
            flyParams.channels[1] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scale;
            flyParams.channels[2] = ControlPacket.SIZE_MEDIUM - getSpeedScale() * y / scale;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2) {
            flyParams.channels[1] = ControlPacket.SIZE_MEDIUM + getSpeedScale() * x / scale;
            flyParams.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM * y / scale;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY) {
            flyParams.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM * y / scale;
        }
        // 翻滚按钮按下后，摇杆偏离中心即触发翻滚
        if (!rollButton.isEnabled() &&
                (Math.abs(flyParams.channels[1] - ControlPacket.SIZE_MEDIUM) > 32 ||
                        Math.abs(flyParams.channels[2] - ControlPacket.SIZE_MEDIUM) > 32)) {
            // Pulses bit 3 for 500 ms and re-enables the roll button afterwards, which disarms it
            // for later stick moves.
            flashButtonAndSetState(rollButton, R.drawable.selector_roll, 500, 3);
        }
    }

    @Override
    public void onTrackLost(boolean state) { //手势
        Log.e("onHandState: ", " state: " + state);
        if (!state) {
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

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void connectStateChange(boolean connected) {
        if (connected) {
            sdk.openVideo(videoSource, videoView);
            if (videoView.getVisibility() == View.GONE) {
                videoView.setVisibility(View.VISIBLE);
            }
        } else {
            uiHandler.postDelayed(connectRetry, 3000);
        }
    }

    @Override
    public void onAliveTimeout(int timeout) {
        if (sdk.isRecordOpened())
            uiHandler.post(recordTimeTick);
        uiHandler.post(wifiUpdate);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; exitActivity still closes the SDK state, and
        // its own finish call only repeats that.
        super.onBackPressed();
        exitActivity();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back: //返回
                exitActivity();
                break;
            case R.id.gl_view: //显示、隐藏菜单栏
                // A tap on the video only matters in dual mode, where it shows or hides the menu
                // button.
                if (dualScreen) {
                    if (menuButton.getVisibility() == View.VISIBLE) {
                        menuButton.setVisibility(View.GONE);
                    } else {
                        menuButton.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.iv_menu: //显示Menu
                // Leaves dual mode and restores the controls only if control is enabled.
                setDualMode(false);
                setControlVisibility(controlEnabled);
                break;
            case R.id.iv_left_minus:
                // The trim views hold the value; flyParams takes what each increment or decrement
                // returns.
                flyParams.yawTrim = leftTrim.decrementValue();
                playAxisSound(flyParams.yawTrim);
                break;
            case R.id.iv_left_add:
                flyParams.yawTrim = leftTrim.incrementValue();
                playAxisSound(flyParams.yawTrim);
                break;
            case R.id.iv_right_minus:
                flyParams.rollTrim = rightTrim.decrementValue();
                playAxisSound(flyParams.rollTrim);
                break;
            case R.id.iv_right_add:
                flyParams.rollTrim = rightTrim.incrementValue();
                playAxisSound(flyParams.rollTrim);
                break;
            case R.id.iv_portrait_minus:
                flyParams.pitchTrim = (128 - portraitTrim.decrementValue());
                playAxisSound(flyParams.pitchTrim);
                break;
            case R.id.iv_portrait_add:
                flyParams.pitchTrim = (128 - portraitTrim.incrementValue());
                playAxisSound(flyParams.pitchTrim);
                break;
            case R.id.iv_emergency: //紧急
                // The selected image shows at once, and bit 2 is set for 1 s before the normal
                // image comes back.
                setButtonImage(emergencyButton, R.drawable.btn_emergency_sel);
                flashButtonAndSetState(emergencyButton, R.drawable.btn_emergency, 1000, 2);
                break;
            case R.id.iv_takeoff: //起飞/降落
                // The first press pulses bit 0 and then shows the landing icon; the next press
                // pulses bit 1 and shows the takeoff icon again.
                landing = !landing;
                if (landing) {
                    flashButtonAndSetState(takeoffButton, R.drawable.btn_landing, 1000, 0);
                } else {
                    flashButtonAndSetState(takeoffButton, R.drawable.btn_takeoff, 1000, 1);
                }
                break;
            case R.id.iv_roll: //翻滚
                // Arms roll for up to 5 s by keeping the button disabled; onRudderMoved fires the
                // roll on the next stick move that is far enough, within that time.
                setButtonImage(rollButton, R.drawable.btn_roll_sel);
                flashButton(rollButton, R.drawable.selector_roll, 5000);
                break;
            case R.id.iv_headless: //无头模式
                // Headless and around are held bits toggled on each tap; the icon is set from the
                // bit itself, not from a separate flag.
                flyParams.toggleChannelBit(4);
                headlessEnabled = flyParams.isChannelSet(4);
                setButtonImage(headlessButton, headlessEnabled ? R.drawable.btn_headless_sel : R.drawable.btn_headless);
                break;
            case R.id.iv_around: //环绕
                flyParams.toggleChannelBit(5);
                setButtonImage(aroundButton, flyParams.isChannelSet(5) ? R.drawable.btn_around_sel : R.drawable.btn_around);
                break;
            case R.id.iv_thumb: //手势控制
                // Showing the view before the engine exists leaves enableHandTracking with nothing
                // to do; onVideoData then creates the engine and enables it.
                if (handView.getVisibility() == View.GONE) {

                    enableHandTracking();
                    thumbButton.setImageResource(R.drawable.btn_thumb_sel);
                    handView.setVisibility(View.VISIBLE);
                } else {
                    thumbButton.setImageResource(R.drawable.btn_thumb);
                    handView.setVisibility(View.GONE);
                    disableHandTracking();
                }
                break;
            case R.id.iv_path://航线
                showPathDialog();
                break;
            case R.id.iv_voice: //语音
                showSpeechDialog();
                break;
            case R.id.iv_path_exit: //退出航线模式
                // The dialog is cancelled, not discarded, so the next iv_path click reuses it.
                pathView.resetPath();
                pathDialog.cancel();
                break;
            case R.id.iv_path_ratio:
                // Wraps 5 back to 1 and loads the matching drawable by name, ratio1 to ratio5.
                ratioIndex++;
                if (ratioIndex > 5) ratioIndex = 1;
                int id = getResources().getIdentifier("ratio" + ratioIndex, "drawable", getPackageName());
                setButtonImage(ratioButton, id);
                break;
            case R.id.iv_speech_exit:
                speechView.resetPosition();
                speechDialog.cancel(); // 退出语音控制
                break;
            case R.id.iv_snapshot: //拍照
                takeSnapshot();
                break;
            case R.id.iv_record: //录像
                toggleRecord();
                break;
            case R.id.iv_rev:
                flipVideo(); // 翻转图像
                break;
            case R.id.iv_speed: //调节速度
                // gear may briefly reach 4 here; cycleSpeed wraps it back to 1.
                flyParams.gear++;
                cycleSpeed();
                break;
            case R.id.iv_limit: //进尺
                limitEnabled = !limitEnabled;
                if (limitEnabled) {
                    leftRudder.recenter();
                } else {
                    leftRudder.resetPosition();
                    leftRudder.recenterToBottom();
                }
                setButtonImage(limitButton, limitEnabled ? R.drawable.btn_limited_sel : R.drawable.btn_limited);
                break;
            case R.id.iv_gyroscope: //重力感应
                gyroscopeEnabled = !gyroscopeEnabled;
                toggleGyroscope();
                break;
            case R.id.iv_calibration: //校准
                setButtonImage(calibrationButton, R.drawable.btn_calibration_sel);
                // Calibration holds bit 7 for 2 s, twice as long as the other timed actions.
                flashButtonAndSetState(calibrationButton, R.drawable.selector_calibrate, 2000, 7);
                break;
            case R.id.iv_ctrl: //显示隐藏操作界面
                // Turning control off also stops packets, since the send loop skips ticks while
                // controlEnabled is false.
                controlEnabled = !controlEnabled;
                setControlVisibility(controlEnabled);
                break;
            case R.id.iv_twoscreen: //分屏切换
                // Hides controls without changing controlEnabled, so packets keep flowing in dual
                // mode if control was on.
                setDualMode(true);
                setControlVisibility(false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while flying.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_gz);
        loadSettings();
        bindViews();
        initSdk();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves into the same trim slots 1 to 3 that loadSettings reads, only when auto-save is
        // set.
        if (SettingPrefs.isAutoSave(this)) {
            SettingPrefs.saveTrim(this, 1, flyParams.yawTrim);
            SettingPrefs.saveTrim(this, 2, flyParams.rollTrim);
            SettingPrefs.saveTrim(this, 3, flyParams.pitchTrim);
        }
        handView.nativeHandDestroy();
        SoundUtil.release(shutterPlayer, recordPlayer, centerPlayer, sidePlayer);
        shutterPlayer = recordPlayer = centerPlayer = sidePlayer = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so that pending connectRetry and wifiUpdate runnables do nothing after
        // pause.
        resumed = false;
        videoView.onPause();
        if (sdk.isRecordOpened()) {
            sdk.closeRecord();
            setRecordingState(false);
        }
        sdk.closeVideo();
        // Tilt input is stopped and switched off, so after a resume the user has to enable it
        // again.
        if (gyroscopeEnabled) {
            resetGyroscope();
            gyroscopeEnabled = false;
        }
        stopFlyTimer();
        sdk.closeFlyCtrl();
        // Asks the media scanner to index the folder where snapshots and recordings are expected,
        // so they show up in other apps.
        File file = new File("/mnt/sdcard/UFO");
        if (file != null) {
            Intent media_scanner_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri file_uri = Uri.fromFile(file);
            media_scanner_intent.setData(file_uri);
            sendBroadcast(media_scanner_intent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        videoView.onResume();
        // Opens video directly if the link survived the pause; otherwise the connect callback
        // opens it.
        if (sdk.isConnected()) {
            sdk.openVideo(videoSource, videoView);
        } else {
            sdk.connect(this);
        }
        if (gyroscopeEnabled) {
            gravitySensor.start(SensorManager.SENSOR_DELAY_NORMAL);
        }
        startFlyTimer();
    }

    @Override
    public void onStateEvent(Message message) {
        // One state code plays the shutter sound; the other sets the record icon from arg1, where
        // 1 means recording, and plays the record sound.
        if (message.what == -28847) {
            playShutterSound();
        } else if (message.what == -28846) {
            setRecordingState(message.arg1 == 1);
            playRecordSound();
        }
    }

    @Override
    public void onVideoData(long pointer, byte[] data, final int width, final int height) {
        // Every frame is drawn; hand detection only runs while the hand view is visible.
        videoView.displayVideo(pointer, width, height);
        if (handView.getVisibility() == View.VISIBLE) {
            // The native engine is created on the first frame after the view is shown, with this
            // frame's pointer and size and three model files from the assets, and with both
            // tracking and signals turned on.
            if (!handView.nativeIsHandEnable()) {
                String[] models = {"yolov3_thumb_400_256.dlc", "yolov3_palm_128.dlc", "yolov3_palm_256.dlc"};
                handView.nativeHandCreate(getAssets(), models, pointer, width, height);
                handView.nativeHandSignalInterval(1);
                handView.nativeHandTrackEnable(true);
                handView.nativeHandSignalEnable(true); //手势信号
            }
            // handFrameCount goes 1, 2, 3, then 4, which is over 3, so it is reset and that frame
            // is passed on: one frame in four while no countdown is running.
            if (!handBusy) {
                handFrameCount++;
                if (handFrameCount > 3) {
                    handFrameCount = 0;
                    handView.updateHandFrame(0);
                }
            }
        }
    }
}
