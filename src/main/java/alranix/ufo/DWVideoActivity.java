/*
 * Shows live video from a connected aircraft through UFOSDK and turns on-screen sticks, phone
 * tilt, spoken commands, a drawn path and hand gestures into one shared ControlPacket, flyConfig.
 * onCreate loads settings into the packet, builds the views that read it, then sets up the SDK;
 * onResume connects or opens video and starts a 50 ms timer that sends flyConfig.buildPacket()
 * while control is enabled. Buttons and voice commands pulse channel bits or offset channels and
 * undo them through delayed runnables on the static handler. flyConfig is written on the UI thread
 * and by handler runnables, and read on the timer thread. onPause closes recording, video and fly
 * control, stops the timer, and asks the media scanner to index everything under /UFO.
 */
package alranix.ufo;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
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
import java.lang.reflect.Method;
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
 * Implements every listener itself, so SDK, hand-view, pocketsphinx, tilt, path-view and rudder
 * callbacks all arrive on this one instance and edit the same flyConfig.
 */
public class DWVideoActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnTouchListener, UFOSDK.UFOSDKCallback,
        UFOSDK.UFOSDKStateEventCallback, UFOSDK.UFOSDKTimeAliveCallback,
        UPHandView.UPHandSinalCallback, UPHandView.UPHandTrackCallback,
        RecognitionListener, TiltSensor.TiltCallback, CFFlyView.FlyViewCallback,
        CFRudder.RudderCallback {
    // 支持语音控制喔！
    static Handler handler = new Handler();
    ImageView emergencyButton; // 紧急着陆
    ImageView takeoffToggleButton; // 起飞／降落按钮
    ImageView takeOffButton; // 起飞按钮
    ImageView landingButton; // 降落按钮
    CFRudderGD leftRudder; // 左遥感
    CFRudderGD rightRudder; // 右遥感
    LinearLayout topMenuLayout; // 顶部菜单按钮
    LinearLayout leftTrimLayout, rightTrimLayout, portraitTrimLayout; // 微调
    View centerLayout; // 中心按钮组
    GLRGBView videoView; // 视频解码显示界面
    CFTrim leftTrim, rightTrim, portraitTrim; // 微调

    /**
     * Obtained from UFOSDK.shareInstance() in initSdk, which onCreate runs before any lifecycle or
     * click code touches it.
     */
    UFOSDK sdk;

    /**
     * While true the top menu is hidden, and tapping the video toggles only the menu button that
     * leads back out of dual view.
     */
    boolean dualView; // 是否启用上下平分的双视图模式
    /**
     * Read once in loadSettings. It selects the MODE2 rudder types and swapped rocker backgrounds,
     * and it stops onTilt from moving the right rudder's ball.
     */
    boolean isMode2; // 是否是美国手
    /**
     * connectTask checks this so that a retry still pending after onPause does not reconnect.
     */
    boolean isActive; // 应用是否处于激活状态
    boolean headlessEnabled; // 无头模式
    /**
     * Flipped by iv_takeoff and decides which of bits 0 and 1 that button pulses.
     */
    boolean takeoffState; // 起飞状态

    TextView recordTimeText; // 录像时间显示
    /**
     * Zeroed by setRecordingUi(true). Each alive-timeout callback received during recording adds
     * one.
     */
    int recordSeconds; // 录像时长计数

    /**
     * All four players are created on first use by the play methods and released and nulled in
     * onDestroy.
     */
    private MediaPlayer shutterPlayer;
    private MediaPlayer recordPlayer;
    private MediaPlayer centerPlayer;
    private MediaPlayer sidePlayer;

    // 拍照和录像
    ImageView recordButton; // 录像按钮
    /**
     * Creates the player only on the first call and reuses it afterwards. SoundUtil.play does the
     * playing.
     */
    private void playShutter(){
        if (shutterPlayer == null) shutterPlayer = MediaPlayer.create(this, R.raw.shutter);
        SoundUtil.play(shutterPlayer);
    }
    private void playRecord(){
        if (recordPlayer == null) recordPlayer = MediaPlayer.create(this, R.raw.record);
        SoundUtil.play(recordPlayer);
    }

    // 控制
    ControlPacket flyConfig; // 控制数据包
    /**
     * Flipped in onClick before toggleGyroscope reads it. onPause forces it back to false, so tilt
     * mode never survives a pause.
     */
    boolean gyroEnabled; // 是否启用重力感应
    /**
     * Created the first time tilt is switched on and reused after that. Stopping it only happens
     * on paths where gyroEnabled was true, so it already exists by then.
     */
    TiltSensor gyroController; // 重力感应
    /**
     * A new Timer per onResume, cancelled and nulled in onPause. Its task runs on the Timer's own
     * thread.
     */
    Timer flyCtrlTimer; // 控制计时器，用于每50ms发送一次控制包
    /**
     * Starts false, so no control packet is sent and tilt has no effect until iv_ctrl is tapped.
     */
    boolean ctrlEnabled = false; // 是否启用控制
    ImageView speedButton; // 速度按钮
    ImageView gyroscopeButton; // 重力感应（陀螺）按钮
    ImageView rollButton; // 翻转按钮
    ImageView calibrationButton; // 校准按钮
    ImageView ctrlButton; // 控制器按钮
    ImageView twoScreenButton; // 平分视图按钮
    ImageView menuButton; // 菜单
    ImageView headlessButton; // 无头模式
    /**
     * Starts true to match initViews, which recentres the left rudder in limited mode.
     */
    boolean limitEnabled = true; // 是否启用限位
    ImageView limitButton; // 限位按钮

    // 语音控制
    ImageView voiceButton; // 语音控制按钮
    ImageView pathButton; // 描述路线按钮
    ImageView speechInputButton; // 录音输入
    CFVoiceFlyView voiceFlyView; // 语音控制视图
    Dialog speechDialog; // 语音控制窗口
    /**
     * Built from R.array.commands. The index of the last spoken word in this list picks the case
     * in onResult, so reordering the array changes which action each word triggers.
     */
    List<String> commands; // 关键词
    /**
     * Set by initRecognizer. It stays null if the setup there throws IOException.
     */
    SpeechRecognizer recognizer; // 语音识别器
    /**
     * Only shows or hides the guide text and push-to-talk button. Recognition runs only while that
     * button is held.
     */
    boolean voiceEnabled; // 是否启用语音控制
    TextView guideText; // 语音控制提示文本

    // 描述线路
    private void playCenter(){
        if (centerPlayer == null) centerPlayer = MediaPlayer.create(this, R.raw.center);
        SoundUtil.play(centerPlayer);
    }
    private void playSide(){
        if (sidePlayer == null) sidePlayer = MediaPlayer.create(this, R.raw.side);
        SoundUtil.play(sidePlayer);
    }
    /**
     * Built on the first showPathDialog and reused for every later one.
     */
    Dialog pathDialog; // 描述线路
    CFPathFlyView pathFlyView; // 描述线路视图
    ImageView pathRatioButton; // 缩放按钮
    /**
     * Cycles 1 to 5 by taps on the ratio button and multiplies path offsets in onFlyPosition.
     */
    int pathRatio = 1; // 缩放比例

    // 手势控制
    UPHandView handView; // 手势控制
    /**
     * Set in loadSettings to 0x03 when the resolution setting is 0 and to 0x00 otherwise, then
     * passed to every openVideo call.
     */
    int videoMode;
    ImageView thumbButton; // 手势控制按钮

    ReadyView readyView; // 准备视图
    /**
     * Counts frames between hand-detector updates and is reset after each fourth frame.
     */
    int handFrameCount; // 手势帧计数
    /**
     * Set by both hand callbacks and cleared 2 s after the countdown ends. While true no frames go
     * to the detector and a new signal cannot restart the countdown.
     */
    volatile boolean handControlActive; // 如果检测到手势，为真

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP in onTouch. Tilt only steers while at least one
     * rudder is held.
     */
    boolean leftRudderTouched; // 左遥感被触摸
    boolean rightRudderTouched; // 右遥感被触摸

    /**
     * Only acts while tracking is on. It starts the countdown with 1, which toggles recording when
     * it ends, and turns tracking off so the same hand cannot trigger again at once. Calling
     * onTrackLost(false) then turns tracking back on 5 s later if the hand view is still shown.
     */
    @Override
    public void onTrackUpdate(float x, float y, float w, float h)
    {
        Log.e("onHandTrack: ", " state: " + x);
        if (handView.nativeIsHandTrackEnable()) {
            handControlActive = true;
            readyView.startWithValue(1);
            Log.e("onHandTrack: ", " close: ");
            handView.nativeHandTrackEnable(false);
            onTrackLost(false);
        }
    }

    /**
     * Starts the countdown with 0, which takes a snapshot when it ends. A signal arriving while
     * handControlActive is set is ignored, so one gesture gives one countdown.
     */
    @Override
    public void onHandSignal(float x1, float y1, float x2, float y2,
                             float d)
    {
        Log.e("onHandSignal: ", " state: " + d);
        if (!handControlActive) {
            handControlActive = true;
            readyView.startWithValue(0);
        }
    }

    /**
     * Maps tilt in the range -xyMax..xyMax onto channels 1 and 2, scaled by the current gear. With
     * gear 2 and x = xyMax / 2, channel 1 becomes SIZE_MEDIUM + 80 * (xyMax / 2) / xyMax, which is
     * SIZE_MEDIUM + 40. Positive y lowers channel 2. In mode 1 the right rudder ball is moved to
     * mirror the tilt.
     */
    @Override
    public void onTilt(int x, int y, int xyMax)
    {
        if (ctrlEnabled && (leftRudderTouched || rightRudderTouched)) {
            if (!isMode2) {
                rightRudder.moveBallScaled(x, y, xyMax);
            }
            flyConfig.channels[1] = ControlPacket.SIZE_MEDIUM + getSpeedStep() * x
                    / xyMax;
            flyConfig.channels[2] = ControlPacket.SIZE_MEDIUM - getSpeedStep() * y
                    / xyMax;
        }
    }

    /**
     * onAliveTimeout posts this through the handler, so the count and the text change run on the
     * handler's thread and not in the SDK callback.
     */
    private final Runnable updateTimeTask = new Runnable()
    {
        public void run()
        {
            recordSeconds++;
            recordTimeText.setText(TimeFormat.formatDuration(recordSeconds));
        }
    };
    /**
     * Posted 3 s after a disconnect. If the new attempt again reports a disconnect,
     * connectStateChange posts it once more, so retries repeat every 3 s while the activity is
     * active.
     */
    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            if (isActive)
                sdk.connect(DWVideoActivity.this);
        }
    };

    /**
     * Takes the last space-separated word of the final hypothesis, so "go forward" is looked up as
     * "forward". A word not in the list gives index -1 and falls to default, changing nothing.
     */
    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null) {
            String speech = hypothesis.getHypstr();
            String[] array = speech.split(" ");
            if (array != null) {
                String key = array[array.length - 1];
                Log.e("GZZVideoActivity", "onResult: " + key);
                int idx = commands.indexOf(key);
                Log.e("onResult", "onResult: " + idx);
                // Indices follow the order of R.array.commands. Axis commands offset one channel
                // by 80 from SIZE_MEDIUM and centre it again after 1000 ms, or 500 ms for channel
                // 4. A repeated command on the same axis within that time is cut short by the
                // earlier reset. 6 and 7 pulse the landing and take-off bits for 1 s.
                switch (idx) {
                    case 0:
                        flyConfig.channels[2] = ControlPacket.SIZE_MEDIUM + 80;
                        resetAxisDelayed(2, 1000);
                        break;
                    case 1:
                        flyConfig.channels[2] = ControlPacket.SIZE_MEDIUM - 80;
                        resetAxisDelayed(2, 1000);
                        break;
                    case 2:
                        flyConfig.channels[1] = ControlPacket.SIZE_MEDIUM - 80;
                        resetAxisDelayed(1, 1000);
                        break;
                    case 3:
                        flyConfig.channels[1] = ControlPacket.SIZE_MEDIUM + 80;
                        resetAxisDelayed(1, 1000);
                        break;
                    case 4:
                        flyConfig.channels[3] = ControlPacket.SIZE_MEDIUM + 80;
                        resetAxisDelayed(3, 1000);
                        break;
                    case 5:
                        flyConfig.channels[3] = ControlPacket.SIZE_MEDIUM - 80;
                        resetAxisDelayed(3, 1000);
                        break;
                    case 6:
                        flashButton(null, 0, 1000, 1);
                        break;
                    case 7:
                        flashButton(null, 0, 1000, 0);
                        break;
                    case 8:
                        flyConfig.channels[4] = ControlPacket.SIZE_MEDIUM - 80;
                        resetAxisDelayed(4, 500);
                        break;
                    case 9:
                        flyConfig.channels[4] = ControlPacket.SIZE_MEDIUM + 80;
                        resetAxisDelayed(4, 500);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Recognizer errors are ignored, and the channels keep whatever the last command set.
     */
    @Override
    public void onError(Exception e) {
    }

    /**
     * Path offsets are scaled by 5 * pathRatio. At x = 10 with ratio 3, channel 1 becomes
     * SIZE_MEDIUM + 150. Unlike the sticks, y is added without inverting. A callback from any
     * other fly view recentres both axes.
     */
    @Override
    public void onFlyPosition(CFFlyView view, int x, int y) {
        if (view == pathFlyView) {
            flyConfig.channels[1] = ControlPacket.SIZE_MEDIUM + x * 5 * pathRatio;
            flyConfig.channels[2] = ControlPacket.SIZE_MEDIUM + y * 5 * pathRatio;
        } else {
            flyConfig.channels[1] = ControlPacket.SIZE_MEDIUM;
            flyConfig.channels[2] = ControlPacket.SIZE_MEDIUM;
        }
    }

    /**
     * Each rudder type writes only its own axes. Channel 3 always spans the full SIZE_MEDIUM
     * whatever the gear: y = -range gives 2 * SIZE_MEDIUM and y = range gives 0. The other axes
     * are scaled by getSpeedStep. The GRAVITY types leave channels 1 and 2 to onTilt and write
     * only the remaining axis.
     */
    @Override
    public void onRudderMoved(CFRudder rudder, int x, int y, int range) {
        if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER) {
            flyConfig.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM
                    * y / range;
            flyConfig.channels[4] = ControlPacket.SIZE_MEDIUM + getSpeedStep() * x
                    / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2) {
            flyConfig.channels[2] = ControlPacket.SIZE_MEDIUM - getSpeedStep() * y
                    / range;
            flyConfig.channels[4] = ControlPacket.SIZE_MEDIUM + getSpeedStep() * x
                    / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY) {
            flyConfig.channels[4] = ControlPacket.SIZE_MEDIUM + getSpeedStep() * x
                    / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER) {
            flyConfig.channels[1] = ControlPacket.SIZE_MEDIUM + getSpeedStep() * x
                    / range;
            flyConfig.channels[2] = ControlPacket.SIZE_MEDIUM - getSpeedStep() * y
                    / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2) {
            flyConfig.channels[1] = ControlPacket.SIZE_MEDIUM + getSpeedStep() * x
                    / range;
            flyConfig.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM
                    * y / range;
        } else if (rudder.getRudderType() == CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY) {
            flyConfig.channels[3] = ControlPacket.SIZE_MEDIUM - ControlPacket.SIZE_MEDIUM
                    * y / range;
        }

        // A roll tap disables rollButton for 5 s. A stick push more than 32 from centre on channel
        // 1 or 2 in that time sets bit 3 for 500 ms and re-enables the button when the 500 ms end.
        // Once the button is enabled again, later pushes do nothing. For example, channel 1 at
        // SIZE_MEDIUM + 40 gives 40 > 32, which triggers.
        if (!rollButton.isEnabled()
                && (Math.abs(flyConfig.channels[1] - ControlPacket.SIZE_MEDIUM) > 32 || Math
                .abs(flyConfig.channels[2] - ControlPacket.SIZE_MEDIUM) > 32)) {
            flashButton(rollButton, R.drawable.selector_roll, 500, 3);
        }
    }

    /**
     * Only final results in onResult act, so partial hypotheses cannot fire a command twice.
     */
    @Override
    public void onPartialResult(Hypothesis hypothesis)
    {
    }

    /**
     * With usersLost true nothing happens. Otherwise tracking is reopened after 5 s, but only if
     * the hand view is still visible and tracking is still off.
     */
    @Override
    public void onTrackLost(boolean usersLost)
    {
        Log.e("onHandState: ", " state: " + usersLost);
        if (!usersLost) {
            handler.postDelayed(new Runnable() {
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
     * On connect, video opens with the saved videoMode and the view is revealed if it was GONE. On
     * disconnect, a retry is scheduled.
     */
    @Override
    public void connectStateChange(boolean isConnected)
    {
        if (isConnected) {
            sdk.openVideo(videoMode, videoView);
            if (videoView.getVisibility() == View.GONE) {
                videoView.setVisibility(View.VISIBLE);
            }
        } else {
            handler.postDelayed(connectTask, 3000);
        }
    }

    /**
     * Speech start, end and timeout need no handling, because the push-to-talk button bounds each
     * listening session.
     */
    @Override
    public void onBeginningOfSpeech()
    {
    }

    @Override
    public void onEndOfSpeech()
    {
    }

    @Override
    public void onTimeout()
    {
    }

    /**
     * Each call received while recording adds one to recordSeconds through updateTimeTask. The
     * timeSec argument plays no part.
     */
    @Override
    public void onAliveTimeout(int timeSec)
    {
        if (sdk.isRecordOpened()) {
            handler.post(updateTimeTask);
        }
    }

    /**
     * After the default back handling, shutdown closes fly control, recording and the connection.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        shutdown();
    }

    /**
     * Dispatches on view id. Trim, take-off and other flight taps change flyConfig, which the
     * timer thread sends on its next tick.
     */
    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.iv_back: // 返回键
                shutdown();
                break;
            // The menu button is only toggled in dual view. Outside it, taps on the video do
            // nothing.
            case R.id.gl_view: // 点击视频视图，切换菜单的显示状态
                if (dualView) {
                    if (menuButton.getVisibility() == View.VISIBLE) {
                        menuButton.setVisibility(View.GONE);
                    } else {
                        menuButton.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Leaving dual view brings the controls back only if control was enabled before.
            case R.id.iv_menu: // 返回到关闭上下平分双视图状态
                setDualView(false);
                setControlsVisible(ctrlEnabled);
                break;

            // Left strip drives yaw trim and right strip roll trim. Each change plays the centre
            // sound at 64 and the side sound otherwise.
            case R.id.iv_left_minus:
                flyConfig.yawTrim = leftTrim.decrementValue();
                playCenterOrSide(flyConfig.yawTrim);
                break;
            case R.id.iv_left_add:
                flyConfig.yawTrim = leftTrim.incrementValue();
                playCenterOrSide(flyConfig.yawTrim);
                break;
            case R.id.iv_right_minus:
                flyConfig.rollTrim = rightTrim.decrementValue();
                playCenterOrSide(flyConfig.rollTrim);
                break;
            case R.id.iv_right_add:
                flyConfig.rollTrim = rightTrim.incrementValue();
                playCenterOrSide(flyConfig.rollTrim);
                break;
            // Pitch trim is stored as 128 minus the strip value, so raising the strip lowers
            // pitchTrim. A strip value of 60 stores 68.
            case R.id.iv_portrait_minus:
                flyConfig.pitchTrim = 128 - portraitTrim.decrementValue();
                playCenterOrSide(flyConfig.pitchTrim);
                break;
            case R.id.iv_portrait_add:
                flyConfig.pitchTrim = 128 - portraitTrim.incrementValue();
                playCenterOrSide(flyConfig.pitchTrim);
                break;
            // Shows the selected image, then pulses bit 2 for 1 s with the button disabled, and
            // restores the normal image when the pulse ends.
            case R.id.iv_emergency: // 紧急着陆
            {
                setButtonImage(emergencyButton, R.drawable.btn_emergency_sel);
                flashButton(emergencyButton, R.drawable.btn_emergency, 1000, 2);
            }
            break;
            // Pulses bit 0 when the state becomes true and bit 1 when it becomes false. These are
            // the same bits the separate take-off and landing buttons pulse, and the icon shows
            // the opposite action.
            case R.id.iv_takeoff: {
                takeoffState = !takeoffState;
                if (takeoffState) {
                    flashButton(takeoffToggleButton, R.drawable.btn_landing, 1000,
                            0);
                } else {
                    flashButton(takeoffToggleButton, R.drawable.btn_takeoff,
                            1000, 1);
                }
                break;
            }
            // Only arms a flip: the button is disabled for 5 s with no bit set, and the flip bit
            // itself is pulsed from onRudderMoved.
            case R.id.iv_roll: // 翻转
            {
                setButtonImage(rollButton, R.drawable.btn_roll_sel);
                flashButton(rollButton, R.drawable.selector_roll, 5000);// 5s后恢复按钮
            }
            break;
            // Unlike the pulsed bits, bit 4 stays toggled until the next tap. The flag is read
            // back from the packet so it matches what is sent.
            case R.id.iv_headless: // 无头模式
            {
                flyConfig.toggleChannelBit(4);
                headlessEnabled = flyConfig.isChannelSet(4);
                setButtonImage(headlessButton, headlessEnabled ? R.drawable.btn_headless_sel : R.drawable.btn_headless);
            }
            break;
            // Bit 5 is toggled and kept the same way as headless, and the icon follows the packet
            // state.
            case R.id.iv_around: // 环绕
            {
                flyConfig.toggleChannelBit(5);
                setButtonImage(aroundButton, flyConfig.isChannelSet(5) ? R.drawable.btn_around_sel : R.drawable.btn_around);
            }
            break;
            // enableHandControl does nothing until the detector exists. In that case the first
            // frame after the view is shown creates it in onVideoData and turns on tracking and
            // signals there.
            case R.id.iv_thumb: // 手势控制
            {
                if (handView.getVisibility() == View.GONE) {
                    enableHandControl();
                    thumbButton.setImageResource(R.drawable.btn_thumb_sel);
                    handView.setVisibility(View.VISIBLE);
                } else {
                    thumbButton.setImageResource(R.drawable.btn_thumb);
                    handView.setVisibility(View.GONE);
                    disableHandControl();
                }
            }
            break;
            // Only reachable when initViews showed the button, which it does for one app-name
            // marker.
            case R.id.iv_wifi:
                startActivity(new Intent(this, WaveActivity.class));
                break;
            case R.id.iv_path: // 描线路
            {
                showPathDialog();
            }
            break;
            case R.id.iv_voice: // 语音控制
            {
                voiceEnabled = !voiceEnabled;
                if (voiceEnabled) {
                    guideText.setVisibility(View.VISIBLE);
                    speechInputButton.setVisibility(View.VISIBLE);
                } else {
                    guideText.setVisibility(View.GONE);
                    speechInputButton.setVisibility(View.GONE);
                }
            }
            break;
            case R.id.iv_take_off:
                flashButton(takeOffButton, R.drawable.btn_takeoff, 1000, 0);
                break;
            case R.id.iv_landing:
                flashButton(landingButton, R.drawable.btn_landing, 1000, 1);
                break;
            // Clears the drawn path, then closes the dialog, which stays built for the next
            // showPathDialog.
            case R.id.iv_path_exit: {
                pathFlyView.resetPath();
                pathDialog.cancel();
            }
            break;
            // Cycles 1 to 5 and back to 1, then loads the drawable named "ratio" plus the number,
            // for example ratio3.
            case R.id.iv_path_ratio: {
                pathRatio++;
                if (pathRatio > 5) {
                    pathRatio = 1;
                }
                int id = getResources().getIdentifier("ratio" + pathRatio, "drawable", getPackageName());
                setButtonImage(pathRatioButton, id);
            }
            break;
            case R.id.iv_speech_exit: {
                voiceFlyView.resetPosition();
                speechDialog.cancel();
            }
            break;
            case R.id.iv_snapshot: // 快照
            {
                takeSnapshot();
            }
            break;
            case R.id.iv_record: // 录像
            {
                toggleRecord();
            }
            break;
            case R.id.iv_rev: // 翻转
            {
                flipVideo();
            }
            break;
            // gear is raised first and cycleSpeed then wraps it: 1 goes to 2 (middle), 2 goes to 3
            // (max), and 3 goes to 4, which is reset to 1 (min).
            case R.id.iv_speed: // 速度按钮几档
                flyConfig.gear++;
                cycleSpeed();
                break;
            // Limited mode recentres the left stick. Unlimited mode resets it and parks it at the
            // bottom.
            case R.id.iv_limit: // 控球范围的局部和全局
                limitEnabled = !limitEnabled;
                if (limitEnabled) {
                    leftRudder.recenter();
                } else {
                    leftRudder.resetPosition();
                    leftRudder.recenterToBottom();
                }
                setButtonImage(limitButton, limitEnabled ? R.drawable.btn_limited_sel : R.drawable.btn_limited);
                break;
            case R.id.iv_gyroscope: // 陀螺重力感应按钮
                gyroEnabled = !gyroEnabled;
                toggleGyroscope();
                break;
            // Shows the selected image and pulses bit 7 for 2 s before restoring the calibrate
            // selector.
            case R.id.iv_calibration:
                setButtonImage(calibrationButton, R.drawable.btn_calibration_sel); // 校准
                flashButton(calibrationButton, R.drawable.selector_calibrate, 2000, 7);
                break;
            // Also gates the send timer and onTilt, so hiding the controls stops packets being
            // sent.
            case R.id.iv_ctrl: // 控球
                ctrlEnabled = !ctrlEnabled;
                setControlsVisible(ctrlEnabled);
                break;
            // Hides the controls without changing ctrlEnabled, so the timer keeps sending if
            // control was on.
            case R.id.iv_twoscreen: // 平分为上下两个图像
                setDualView(true);
                setControlsVisible(false);
                break;
        }
    }

    /**
     * The order matters: loadSettings fills isMode2 and the trims that initViews reads, and
     * initSdk must run before onResume uses sdk.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 保持屏幕常亮
        setContentView(R.layout.activity_video_dw);
        // 显示控制，并初始化控制包
        loadSettings();
        // 用户界面
        initViews();
        // 视频解码
        initSdk();
    }

    // 加载设置，初始化控制包
    private void loadSettings() {
        // Read here, before initViews, because rudder types and layout depend on it.
        isMode2 = SettingPrefs.isRightHand(this);
        flyConfig = new ControlPacket(); // 控制数据包
        flyConfig.initDefaults();
        String appName = getString(R.string.app_name);
        // Builds whose app name contains a given marker apply setIdleFlags on top of the defaults.
        if (appName.contains("JIEJIE")) {
            flyConfig.setIdleFlags();
        }
        // Gear 2 means getSpeedStep starts at 80.
        flyConfig.gear = 2; // 当前档位
        videoMode = SettingPrefs.getResolution(this) == 0 ? 0x03 : 0x00;
        // A zero in slot 1 is taken to mean nothing is saved, so all three trims start at 0x40
        // (64), the value playCenterOrSide treats as centre. Only slot 1 is checked.
        if (SettingPrefs.getTrim(this, 1) == 0) {
            flyConfig.pitchTrim = flyConfig.rollTrim = flyConfig.yawTrim = 0x40;
        } else {
            flyConfig.yawTrim = SettingPrefs.getTrim(this, 1);
            flyConfig.rollTrim = SettingPrefs.getTrim(this, 2);
            flyConfig.pitchTrim = SettingPrefs.getTrim(this, 3);
        }
    }

    /**
     * Saves trims when auto-save is on, destroys the hand detector, and releases the players.
     * Nulling them makes the play methods create fresh ones if called again.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (SettingPrefs.isAutoSave(this)) {
            SettingPrefs.saveTrim(this, 1, flyConfig.yawTrim);
            SettingPrefs.saveTrim(this, 2, flyConfig.rollTrim);
            SettingPrefs.saveTrim(this, 3, flyConfig.pitchTrim);
        }
        handView.nativeHandDestroy();
        SoundUtil.release(shutterPlayer, recordPlayer, centerPlayer, sidePlayer);
        shutterPlayer = recordPlayer = centerPlayer = sidePlayer = null;
    }

    /**
     * Registers this instance for all three callback kinds before any connect. The connect itself
     * is left to onResume.
     */
    private void initSdk() {
        sdk = UFOSDK.shareInstance();
        sdk.setSDKCallback(this);
        sdk.setSDKStateEventCallback(this);
        sdk.setSDKTimeAliveCallback(this);
        sdk.setUser("pilot");
        sdk.setPwd("PASSWORD_PLACEHOLDER");
        sdk.setCreateBeauty(getApplicationContext(), true, 0.3f, 10.0f);
        String appName = getString(R.string.app_name);
        // Builds whose app name contains a given marker turn on both setScale flags.
        if (appName.contains("HX")) {
            sdk.setScale(true, true);
        }
    }

    // 初始化用户交互界面
    private void initViews() {
        guideText = (TextView) findViewById(R.id.tv_guide);
        speechInputButton = (ImageView) findViewById(R.id.iv_speech_input);
        // Pressing starts the grammar search and releasing stops it, which delivers the final
        // hypothesis to onResult. The listener returns true to consume the whole gesture.
        speechInputButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        speechInputButton
                                .setImageResource(R.drawable.btn_voice_sel);
                        recognizer.startListening(App.commandSearch);
                        break;
                    case MotionEvent.ACTION_UP:
                        speechInputButton
                                .setImageResource(R.drawable.btn_voice);
                        recognizer.stop();
                        break;
                }
                return true;
            }
        });
        String[] array = getResources().getStringArray(R.array.commands);
        commands = Arrays.asList(array);
        // The language is chosen by whether the first command is "forward", which selects the
        // English or the Chinese model files.
        boolean english = "forward".equals(array[0]);
        initRecognizer(english);
        topMenuLayout = (LinearLayout) findViewById(R.id.ll_top_menu);
        leftTrimLayout = (LinearLayout) findViewById(R.id.ll_left_trim);
        rightTrimLayout = (LinearLayout) findViewById(R.id.ll_right_trim);
        portraitTrimLayout = (LinearLayout) findViewById(R.id.ll_portrait_trim);
        centerLayout = findViewById(R.id.rl_center);
        videoView = (GLRGBView) findViewById(R.id.gl_view);

        handView = (UPHandView) findViewById(R.id.track_view);
        handView.setTipColor(0xFF888888);
        handView.setThreshold(0.05f);
        handView.setSignalCallback(this);
        handView.setTrackCallback(this);
        leftRudder = (CFRudderGD) findViewById(R.id.rd_left);
        leftRudder.setZOrderOnTop(true);
        // In mode 2 both rudders take the MODE2 types and their rocker backgrounds are swapped.
        if (isMode2) {
            leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            leftRudder.setBackgroundResource(R.drawable.rocker_right);
        }
        leftRudder.setVisibility(View.VISIBLE);
        leftRudder.recenter();
        leftRudder.setRudderCallback(this);
        rightRudder = (CFRudderGD) findViewById(R.id.rd_right);
        // In mode 2 the portrait trim strip moves to the left edge, vertically centred, with the
        // rudder_size height.
        if (isMode2) {
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
            rightRudder.setBackgroundResource(R.drawable.rocker_left);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(
                            R.dimen.rudder_size)
            );
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            portraitTrimLayout.setLayoutParams(params);
        } else {
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
        rightRudder.setZOrderOnTop(true);
        rightRudder.setVisibility(View.VISIBLE);
        rightRudder.setRudderCallback(this);
        leftRudder.setOnTouchListener(this);
        rightRudder.setOnTouchListener(this);

        // The thumb button is only found and shown when the setting is on.
        if (SettingPrefs.isThumb(this)) {
            thumbButton = (ImageView) findViewById(R.id.iv_thumb);
            thumbButton.setVisibility(View.VISIBLE);
            thumbButton.setOnClickListener(this);
        }

        recordButton = (ImageView) findViewById(R.id.iv_record);
        speedButton = (ImageView) findViewById(R.id.iv_speed);
        limitButton = (ImageView) findViewById(R.id.iv_limit);
        gyroscopeButton = (ImageView) findViewById(R.id.iv_gyroscope);
        rollButton = (ImageView) findViewById(R.id.iv_roll);
        headlessButton = (ImageView) findViewById(R.id.iv_headless);
        calibrationButton = (ImageView) findViewById(R.id.iv_calibration);
        ctrlButton = (ImageView) findViewById(R.id.iv_ctrl);
        twoScreenButton = (ImageView) findViewById(R.id.iv_twoscreen);
        menuButton = (ImageView) findViewById(R.id.iv_menu);

        voiceButton = (ImageView) findViewById(R.id.iv_voice);
        pathButton = (ImageView) findViewById(R.id.iv_path);

        takeoffToggleButton = (ImageView) findViewById(R.id.iv_takeoff);
        emergencyButton = (ImageView) findViewById(R.id.iv_emergency);
        aroundButton = (ImageView) findViewById(R.id.iv_around);
        takeOffButton = (ImageView) findViewById(R.id.iv_take_off);
        landingButton = (ImageView) findViewById(R.id.iv_landing);

        recordTimeText = (TextView) findViewById(R.id.tv_record_time);
        leftTrim = (CFTrim) findViewById(R.id.tm_left);
        rightTrim = (CFTrim) findViewById(R.id.tm_right);
        portraitTrim = (CFTrim) findViewById(R.id.tm_portrait);
        // Trim strips start from the values loadSettings put into the packet, the portrait one
        // mirrored back around 128 as its clicks store it.
        leftTrim.setValue(flyConfig.yawTrim);
        rightTrim.setValue(flyConfig.rollTrim);
        portraitTrim.setValue(128 - flyConfig.pitchTrim);

        videoView.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        limitButton.setOnClickListener(this);
        gyroscopeButton.setOnClickListener(this);
        rollButton.setOnClickListener(this);
        headlessButton.setOnClickListener(this);
        calibrationButton.setOnClickListener(this);
        ctrlButton.setOnClickListener(this);
        twoScreenButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        takeoffToggleButton.setOnClickListener(this);
        emergencyButton.setOnClickListener(this);
        aroundButton.setOnClickListener(this);
        takeOffButton.setOnClickListener(this);
        landingButton.setOnClickListener(this);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_snapshot).setOnClickListener(this);
        findViewById(R.id.iv_rev).setOnClickListener(this);
        String appName = getString(R.string.app_name);
        if (appName.contains("DH")) {
            findViewById(R.id.iv_wifi).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_wifi).setOnClickListener(this);
        }
        pathButton.setOnClickListener(this);
        voiceButton.setOnClickListener(this);
        findViewById(R.id.iv_left_add).setOnClickListener(this);
        findViewById(R.id.iv_left_minus).setOnClickListener(this);
        findViewById(R.id.iv_right_add).setOnClickListener(this);
        findViewById(R.id.iv_right_minus).setOnClickListener(this);
        findViewById(R.id.iv_portrait_add).setOnClickListener(this);
        findViewById(R.id.iv_portrait_minus).setOnClickListener(this);

        // A countdown of 0 takes a snapshot and any other value toggles recording. Clearing
        // handControlActive 2 s later keeps gestures ignored until then.
        readyView = (ReadyView) findViewById(R.id.readView);
        readyView.setDelegate(new ReadyView.CountdownDelegate() {
            @Override
            public void onCountdownFinished(int value) {
                if (value == 0) {
                    // 拍照
                    takeSnapshot();
                } else {
                    // 录像
                    toggleRecord();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handControlActive = false;
                    }
                }, 2000);
            }
        });

        // Controls start hidden to match ctrlEnabled being false.
        setControlsVisible(false);
    }

    // 初始化语音控制
    private void initRecognizer(boolean english) {
        // Loads the acoustic model and dictionary for the chosen language and registers the
        // grammar under App.commandSearch. An IOException is only printed, and recognizer is left
        // unset.
        SpeechRecognizerSetup setup = SpeechRecognizerSetup.defaultSetup();
        try {
            String hmm_path, dic_path, gram_path;
            if (english) {
                hmm_path = App.speechDataPath + "/hmm/en";
                dic_path = App.speechDataPath + "/lm/commands_en.dic";
                gram_path = App.speechDataPath + "/lm/commands_en.gram";
            } else {
                hmm_path = App.speechDataPath + "/hmm/zh";
                dic_path = App.speechDataPath + "/lm/commands_zh.dic";
                gram_path = App.speechDataPath + "/lm/commands_zh.gram";
            }
            setup.setString("-hmm", hmm_path);
            setup.setString("-dict", dic_path);
            setup.setKeywordThreshold(Float.MIN_VALUE);
            setup.setBoolean("-allphone_ci", true);
            recognizer = setup.getRecognizer();
            recognizer.addGrammarSearch(App.commandSearch, new File(gram_path));
            recognizer.addListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 显示描述线路
    private void showPathDialog() {
        // The dialog, its path view and its buttons are built and wired once, and later calls only
        // show it again.
        if (pathDialog == null) {
            pathDialog = new Dialog(this, R.style.AppDialogTheme);
            pathDialog.setContentView(R.layout.dialog_pathfly);
            pathFlyView = (CFPathFlyView) pathDialog.findViewById(R.id.pathview);
            pathDialog.findViewById(R.id.iv_path_exit).setOnClickListener(this);
            pathRatioButton = (ImageView) pathDialog
                    .findViewById(R.id.iv_path_ratio);
            pathFlyView.setFlyViewCallback(this);
            pathRatioButton.setOnClickListener(this);
        }
        pathDialog.show();
    }

    // 重置某个通道，延时
    private void resetAxisDelayed(final int idx, int delay) {
        // Each call posts its own reset and cancels none of the earlier ones. The write happens on
        // the handler's thread while the timer thread may be reading the packet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flyConfig.channels[idx] = ControlPacket.SIZE_MEDIUM;
            }
        }, delay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        videoView.onPause();
        if (sdk.isRecordOpened()) {
            sdk.closeRecord();
            setRecordingUi(false);
        }
        sdk.closeVideo();
        if (gyroEnabled) {
            resetGyroscope();
            gyroEnabled = false;
        }
        stopFlyCtrlTimer();
        sdk.closeFlyCtrl();
        scanDirectory(Environment.getExternalStorageDirectory().getPath()
                + "/UFO");
    }

    @Override
    protected void onResume() { // 回到本界面时开启OpenGL渲染
        super.onResume();
        isActive = true;
        videoView.onResume();
        if (sdk.isConnected()) {
            sdk.openVideo(videoMode, videoView);
        } else {
            sdk.connect(this);
        }
        if (gyroEnabled) {
            gyroController.start(SensorManager.SENSOR_DELAY_NORMAL);
        }
        startFlyCtrlTimer();
    }

    /**
     * Fixed-rate ticks every 50 ms after a 50 ms delay. Fly control is opened on the first tick
     * with control enabled, and each tick sends a packet built from the current flyConfig.
     */
    private void startFlyCtrlTimer() {
        flyCtrlTimer = new Timer();
        flyCtrlTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (ctrlEnabled) {
                    if (!sdk.isFlyCtrlOpened()) {
                        sdk.openFlyCtrl();
                    }
                    sdk.sendFlyCtrlData(flyConfig.buildPacket());
                }
            }
        }, 50, 50);
    }

    /**
     * Safe to call when no timer is running. Nulling lets onResume create a new one.
     */
    private void stopFlyCtrlTimer() {
        if (flyCtrlTimer != null)
            flyCtrlTimer.cancel();
        flyCtrlTimer = null;
    }

    /**
     * The shutter sound plays only when the SDK reports the snapshot was taken.
     */
    private void takeSnapshot() {
        if (sdk.snapshot()) {
            playShutter();
        }
    }

    /**
     * Reacts to two SDK event codes. One plays the shutter sound. The other sets the record button
     * from arg1, where 1 means recording, and plays the record sound.
     */
    @Override
    public void onStateEvent(Message msg) { // 根据状态事件更新界面并播放提示音
        if (msg.what == -28847) {
            playShutter();
        } else if (msg.what == -28846) {
            setRecordingUi(msg.arg1 == 1);
            playRecord();
        }
    }

    /**
     * Tracks whether each rudder is held, which gates onTilt.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.rd_left:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    leftRudderTouched = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    leftRudderTouched = false;
                }
                break;
            case R.id.rd_right:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rightRudderTouched = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    rightRudderTouched = false;
                }
                break;
        }
        // Let go in tilt mode, roll and pitch recentre: no rudder type of that mode sets them.
        if (gyroEnabled && !leftRudderTouched && !rightRudderTouched) {
            flyConfig.channels[1] = flyConfig.channels[2] = ControlPacket.SIZE_MEDIUM;
        }
        // Returns false so the rudder view still handles the event for its own dragging. This
        // listener records whether each rudder is held.
        return false;
    }

    /**
     * Draws every frame first. Hand processing follows only while the hand view is shown.
     */
    @Override
    public void onVideoData(long pointer, byte[] data, int w, int h) { // 显示视频帧
        videoView.displayVideo(pointer, w, h);
        // The hand detector is created lazily on the first frame while the hand view is shown,
        // using that frame's size and pointer. While no gesture is active, every fourth frame is
        // passed on, since the counter resets on reaching 4.
        if (handView.getVisibility() == View.VISIBLE) {
            if (!handView.nativeIsHandEnable()) {
                String[] dlc = new String[]{"yolov3_thumb_400_256.dlc",
                        "yolov3_palm_128.dlc", "yolov3_palm_256.dlc"};
                handView.nativeHandCreate(getAssets(), dlc, pointer, w, h);
                handView.nativeHandSignalInterval(1);
                handView.nativeHandTrackEnable(true);
                handView.nativeHandSignalEnable(true);
            }
            if (!handControlActive) {
                handFrameCount++;
                if (handFrameCount > 3) {
                    handFrameCount = 0;
                    handView.updateHandFrame(0);
                }
            }
        }
    }

    ImageView aroundButton;

    /**
     * 64 counts as centre for every trim. A yaw trim of 64 plays the centre sound and 63 plays the
     * side sound.
     */
    private void playCenterOrSide(int position){
        if (position == 64){
            playCenter();
        } else {
            playSide();
        }
    }

    /**
     * The same visibility applies to the sticks, trims, centre group and flight buttons, and the
     * control icon shows the on or off state.
     */
    private void setControlsVisible(boolean enabled) {
        int vis = enabled ? View.VISIBLE : View.GONE;
        ctrlButton.setImageResource(enabled ? R.drawable.btn_on : R.drawable.btn_off);
        leftRudder.setVisibility(vis);
        rightRudder.setVisibility(vis);
        leftTrimLayout.setVisibility(vis);
        rightTrimLayout.setVisibility(vis);
        portraitTrimLayout.setVisibility(vis);
        centerLayout.setVisibility(vis);
        pathButton.setVisibility(vis);
        voiceButton.setVisibility(vis);
        takeOffButton.setVisibility(vis);
        landingButton.setVisibility(vis);
    }

    /**
     * The record time text is hidden or shown only while a recording is open. The video view
     * splits its image when dual view is enabled.
     */
    private void setDualView(boolean enabled) {
        dualView = enabled;
        int viewVis = enabled ? View.GONE : View.VISIBLE;
        topMenuLayout.setVisibility(viewVis);
        if (sdk.isRecordOpened()) {
            recordTimeText.setVisibility(viewVis);
        }
        videoView.setViewDual(enabled);
        menuButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Starting resets the counter to 0 so the display restarts from zero. Stopping clears the
     * text.
     */
    private void setRecordingUi(boolean enabled){
        if (enabled) {
            recordSeconds = 0;
            recordButton.setImageResource(R.drawable.btn_record_sel);
        } else {
            recordButton.setImageResource(R.drawable.btn_record);
            recordTimeText.setText("");
        }
    }

    /**
     * Stick step per gear: gear 1 gives 40, gear 2 gives 80, any other gear the full SIZE_MEDIUM.
     * Callers multiply before dividing so small deflections survive integer division. With gear 2,
     * x = 50 and range = 100, 80 * 50 / 100 adds 40; dividing first would add 0.
     */
    private int getSpeedStep(){
        return (flyConfig.gear == 1) ? 40 : (flyConfig.gear == 2) ? 80 : ControlPacket.SIZE_MEDIUM;
    }

    /**
     * Acts only once the detector exists, and switches on only the parts that are off.
     */
    private void enableHandControl() {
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
     * Turns off tracking and signals but keeps the detector, so enableHandControl can resume
     * without recreating it.
     */
    private void disableHandControl(){
        if (handView.nativeIsHandTrackEnable()){
            handView.nativeHandTrackEnable(false);
        }
        if (handView.nativeIsHandSignalEnable()){
            handView.nativeHandSignalEnable(false);
        }
    }

    /**
     * Stops the sensor and restores the non-gravity rudder types. In mode 1 the left rudder type
     * is never changed by tilt, so only the right one is restored.
     */
    private void resetGyroscope(){
        gyroController.stop();
        setButtonImage(gyroscopeButton, R.drawable.btn_gyroscope);
        if (isMode2) {
            leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2);
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2);
        } else {
            rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER);
        }
    }

    /**
     * Starting only counts if openRecord returns true. Each real change updates the button and
     * plays the record sound.
     */
    private void toggleRecord(){
        if (sdk.isRecordOpened()) {
            sdk.closeRecord();
            setRecordingUi(false);
            playRecord();
        } else if (sdk.openRecord()) {
            setRecordingUi(true);
            playRecord();
        }
    }

    /**
     * Any gear other than 2 or 3 is forced to 1, which is how the cycle wraps.
     */
    private void cycleSpeed(){
        if (flyConfig.gear == 3) {
            setButtonImage(speedButton, R.drawable.speed_max);
        } else if (flyConfig.gear == 2) {
            setButtonImage(speedButton, R.drawable.speed_middle);
        } else {
            flyConfig.gear = 1;
            setButtonImage(speedButton, R.drawable.speed_min);
        }
    }

    /**
     * Turning tilt on starts the sensor at game rate and switches to the GRAVITY rudder types.
     * Turning it off recentres the right stick before resetGyroscope restores the types.
     */
    private void toggleGyroscope(){
        if (gyroEnabled) {
            if (gyroController == null)
                gyroController = new TiltSensor(this, this);
            gyroController.start(SensorManager.SENSOR_DELAY_GAME);
            setButtonImage(gyroscopeButton, R.drawable.btn_gyroscope_sel);
            if (isMode2) {
                leftRudder.setRudderType(CFRudder.RudderType.LEFT_RUDDER_MODE2_GRAVITY);
                rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_MODE2_GRAVITY);
            } else {
                rightRudder.setRudderType(CFRudder.RudderType.RIGHT_RUDDER_GRAVITY);
            }
        } else {
            rightRudder.recenter();
            resetGyroscope();
        }
    }

    /**
     * Flipping is only asked for while video is open.
     */
    private void flipVideo(){
        if (sdk.isVideoOpened()) {
            sdk.videoFlip();
        }
    }

    /**
     * Turns off hand control, closes fly control and recording if open, then disconnects before
     * finishing.
     */
    private void shutdown(){
        if (handView.getVisibility() == View.VISIBLE) {
            disableHandControl();
        }
        if (sdk.isFlyCtrlOpened()){
            sdk.closeFlyCtrl();
        }
        if (sdk.isRecordOpened()){
            sdk.closeRecord();
        }
        sdk.disconnect();
        finish();
    }

    private void setButtonImage(ImageView view, int imgResId){
        view.setImageResource(imgResId);
    }

    /**
     * Disables the button until the delay ends, then restores its normal image and enables it. A
     * null button only waits.
     */
    private void flashButton(final ImageView btn, final int normalId, int delay) {
        if (btn != null) {
            btn.setEnabled(false);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (btn != null) {
                    btn.setImageResource(normalId);
                    btn.setEnabled(true);
                }
            }
        }, delay);
    }

    /**
     * Also holds the given channel bit set for the delay. If a second pulse of the same bit starts
     * inside that delay, the first clear ends it early.
     */
    private void flashButton(final ImageView btn, final int normalId, int delay, final int bit) {
        if (btn != null) {
            btn.setEnabled(false);
        }
        flyConfig.setChannelBit(bit);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (btn != null) {
                    btn.setImageResource(normalId);
                    btn.setEnabled(true);
                }
                flyConfig.clearChannelBit(bit);
            }
        }, delay);
    }

    /**
     * Asks the media scanner to index a single file by its file URI.
     */
    private void scanFile(File f) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(toFileUri(f));
        sendBroadcast(intent);
    }

    /**
     * Walks the tree recursively and scans each file. A path that does not exist is skipped, and a
     * plain file is scanned directly.
     */
    private void scanDirectory(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                // listFiles() liefert null, wenn das Verzeichnis nicht lesbar ist
                if (files != null && files.length > 0) {
                    for (File sub : files) {
                        if (sub.isDirectory()) {
                            scanDirectory(sub.getPath());
                        } else {
                            scanFile(sub);
                        }
                    }
                }
            } else {
                scanFile(file);
            }
        }
    }

    private static Uri toFileUri(File f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method method = StrictMode.class.getDeclaredMethod("disableDeathOnFileUriExposure", new Class[0]);
                method.invoke(null, new Object[0]);
            } catch (Exception e) {
                Log.e("GZZVideoActivity", Log.getStackTraceString(e));
            }
        }
        return Uri.parse("file://" + f.getAbsolutePath());
    }
}
