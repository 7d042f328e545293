/*
 * Runs one shared session with a camera device over TCP. connect starts a TcpConnection thread,
 * the connected callback logs in, and bytes read from the socket go through PacketParser back into
 * onData and onVideoInfoChange. Command packets update the state codes and are passed to the
 * state-event callback through a shared Handler; video, audio and record use 0 closed, 1 requested
 * and 2 open, while the connection uses 0 idle, 2 connecting and 4 connected. Video frames feed
 * the decoder chosen for the display view and any active VideoRecorder, and audio frames are
 * ADPCM-decoded and played. The call order is connect, then openVideo, then openRecord, because
 * decoding waits for a video info change to supply the frame size and recording needs that size.
 */
package alranix.ufo.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import alranix.ufo.sdk.net.FlyControl;
import alranix.ufo.sdk.net.TcpConnection;
import alranix.ufo.sdk.net.VideoStreamController;
import alranix.ufo.sdk.media.AudioPlayer;
import alranix.ufo.sdk.media.GLVideoDecoder;
import alranix.ufo.sdk.media.TextureVideoDecoder;
import alranix.ufo.sdk.media.VideoDecoder;
import alranix.ufo.sdk.media.VideoRecorder;
import alranix.ufo.sdk.bk.BKSDK;
import alranix.ufo.sdk.util.MediaFiles;
import alranix.ufo.sdk.util.PacketBuilder;
import alranix.ufo.sdk.util.PacketParser;
import alranix.ufo.sdk.util.Resolutions;
import alranix.ufo.sdk.util.SdkCommandSink;
import alranix.ufo.sdk.codec.AdpcmCodec;
import alranix.ufo.sdk.codec.FFDecoder;
import alranix.ufo.sdk.codec.FFVideoScale;
import alranix.ufo.sdk.view.GLBeautyRGBView;
import alranix.ufo.sdk.view.GLRGBView;
import alranix.ufo.sdk.view.GLYUVView;
import alranix.ufo.sdk.view.VTextureView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives its own socket events and parsed packets through the two interfaces, since it passes
 * itself to both TcpConnection and PacketParser.
 */
public final class UFOSDK implements TcpConnection.SocketListener, PacketParser.PacketListener{

    public static final String SDK_LOG_TAG = "SDK_LOG_TAG: ";
    private Context context;
    private UFOSDKCallback callback;
    private UFOSDKTimeAliveCallback aliveCallback;
    private UFOSDKStateEventCallback stateEventCallback;
    private View view;
    private TcpConnection tcpConnection;
    private PacketParser packetParser;
    private VideoStreamController videoStreamController;
    private VideoDecoder videoDecoder;
    private AudioPlayer audioPlayer;
    private VideoRecorder videoRecorder;
    private FlyControl flyControl;
    private int videoState;
    private int audioState;
    private int recordState;
    private int fileState;
    private int connectState;
    /**
     * Passed to each new TcpConnection and reported to the alive callback on every keep-alive.
     */
    private int keepAliveTimeout = 1;
    /**
     * Base folder for pictures, records and media names; initUserConfig replaces it for
     * USER_CX_STAR.
     */
    private String fileDirectory = "/DCIM/UFO";

    /**
     * Chooses the login defaults in initUserConfig; userType is assigned only at its declaration,
     * so the constructor takes the USER_GD branch.
     */
    private enum UserType {
        USER_HJH,
        USER_GD,
        USER_WL,
        USER_CX,
        USER_CX_STAR,
        USER_CAR
    }

    private String user;
    private String password;
    /**
     * When non-null, connect refuses Wi-Fi networks whose name has no match for this regular
     * expression.
     */
    private String ssidPattern;

    /**
     * Chooses which command didLostVideoData sends; it is set from byte 7 of a connect-state
     * packet.
     */
    private boolean lostVideoFlag;
    /**
     * When true, openVideo also opens a VideoStreamController besides sending the open command.
     */
    private boolean videoFromUdp = true;

    private boolean scale1080p;
    private boolean scale720p;
    private boolean scaleEnabled;
    private boolean beautyEnabled;

    long startTimeMillis;

    private float beautyLevel;
    private float beautySmoothness;

    /**
     * Chosen in onVideoInfoChange; a scaleHeight of 0 means no target size has been picked yet.
     */
    private int scaleHeight, scaleWidth;

    private BKSDK bkSDK;
    int bkState;

    private int videoWidth;
    private int videoHeight;
    private int streamType;
    /**
     * Holds the datatype argument of the latest video data packet.
     */
    private int videoTimestamp;

    private UserType userType = UserType.USER_GD;
    /**
     * Resizes a saved snapshot to scaleWidth by scaleHeight, and does nothing if scaling was
     * turned off after the callback was attached.
     */
    private VideoDecoder.ScaleCallback scaleCallback = new VideoDecoder.ScaleCallback() {
        @Override
        public void onScale(String fileName) {
            if (!scaleEnabled)
                return;

            MediaFiles.scaleImage(fileName, scaleWidth, scaleHeight);
        }
    };

    /**
     * Uses the context and strength values stored by setCreateBeauty; startDecoding attaches it
     * only when beauty is enabled.
     */
    private VideoDecoder.BeautyCallback beautyCallback = new VideoDecoder.BeautyCallback() {

        @Override
        public void onBeauty(String fileName) {
            MediaFiles.beautifyImage(context, fileName, beautyLevel, beautySmoothness);
        }
    };

    /**
     * Scales a finished recording in place. For /DCIM/UFO/a.mp4 the original is renamed to
     * /DCIM/UFO/tempa.mp4 and scaled back into a.mp4; a negative result deletes the partial output
     * and restores the original name, while success deletes the temp copy.
     */
    private VideoRecorder.RecordCallback recordCallback = new VideoRecorder.RecordCallback() {

        @Override
        public void onRecordFinished(String filePath) {
            if (!scaleEnabled) {
                return;
            }
            File srcFile = new File(filePath);
            String tempFilePath = srcFile.getParent() + File.separator + "temp" + srcFile.getName();
            File tempFile = new File(tempFilePath);

            //重命名原始文件
            srcFile.renameTo(tempFile);

            //生成缩放文件
            FFVideoScale scale = new FFVideoScale();
            int ret = scale.videoScale(tempFilePath, filePath, scaleWidth, scaleHeight);
            if (ret < 0) {
                //如果缩放失败，将原始文件重命名回来
                File scaledFile = new File(filePath);
                scaledFile.delete();

                tempFile.renameTo(srcFile);
            }
            else {
                //如果缩放成功，删除原始文件
                new File(tempFilePath).delete();
            }
            Log.e(SDK_LOG_TAG, " file: " + tempFilePath + " ,ret=" + ret);
        }
    };

    static {
        // Loads the native library once, when the class is initialized, before any instance
        // exists.
        System.loadLibrary("UFOSDK");
    }

    /**
     * connectStateChange is delivered through the shared Handler; the whole callback is also
     * handed to each decoder that startDecoding creates.
     */
    public interface UFOSDKCallback {

        void connectStateChange(boolean isConnected);

        void onVideoData(long pointer, byte[] y, int width, int height);
    }

    public interface UFOSDKTimeAliveCallback {
        void onAliveTimeout(int timeout);
    }
    public interface UFOSDKStateEventCallback {
        void onStateEvent(Message msg);
    }

    private UFOSDK() {
        initUserConfig();
    }

    // 根据用户类型设置默认账号、密码及保存目录
    private void initUserConfig() {
        // Runs once from the constructor; only USER_CX_STAR also changes fileDirectory.
        switch (userType) {
            case USER_CAR:
            case USER_WL:
                user = "user_alpha";
                password = "PASSWORD_PLACEHOLDER_1";
                break;
            case USER_GD:
            case USER_HJH:
                user = "user_beta";
                password = "PASSWORD_PLACEHOLDER_2";
                break;
            case USER_CX_STAR:
                fileDirectory = "/DRONE STAR";
                // 继续使用 USER_CX 的账号
            case USER_CX:
                user = "user_beta";
                password = "PASSWORD_PLACEHOLDER_3";
                break;
            default:
                break;
        }
    }

    /**
     * The holder class is initialized on the first shareInstance call, so exactly one instance is
     * built. A no-argument Handler binds to the calling thread's Looper and throws if that thread
     * has none, so the first call must come from a Looper thread.
     */
    private static class SingletonHolder {
        private static UFOSDK instance = new UFOSDK();
        private static Handler handler = new Handler();
    }

    public static UFOSDK shareInstance() {
        return SingletonHolder.instance;
    }

    public static String getSDKVersion() {
        return "V9.1";
    }

    /**
     * Keeps one parser across reconnects, clearing any partial data left from the previous socket.
     */
    void initPacketParser() {
        if (packetParser == null) {
            packetParser = new PacketParser(this);
        } else {
            packetParser.reset();
        }
    }

    /**
     * Stores the view that later picks the decoder type in startDecoding, then opens the native
     * video path.
     */
    public void bkSDKStart(View view, TextView textView) {
        // 初始化视频播放器

        startTimeMillis = System.currentTimeMillis();
        this.view = view;

        if (bkSDK == null) {
            bkSDK = new BKSDK(new BKSDK.BKSDKCallback() {
            });
        }

        bkSDK.nativeVideoOpen();
    }

    /**
     * Decoding is stopped only when a BKSDK exists, but bkState is cleared in every case.
     */
    public void bkSDKStop() {
        if (bkSDK != null) {
            bkSDK.nativeVideoClose();
            bkSDK = null;
            stopDecoding();
        }
        bkState = 0;
    }

    /**
     * Returns whether video is open, not whether a socket was there to take the packet.
     */
    public boolean videoFlip() {
        if (isVideoOpened()) {
            byte[] buf = PacketBuilder.build((short) 3874, 1);
            sendPacket(buf);
            return true;
        }

        return false;
    }

    public boolean videoMirror() {
        if (isVideoOpened()) {
            byte[] buf = PacketBuilder.build((short) 3875, 1);
            sendPacket(buf);
            return true;
        }

        return false;
    }

    /**
     * Returns true without starting a second thread when a connection is already in progress or
     * up, because only state 0 launches one. State 2 blocks repeat calls, and a TcpConnection left
     * over from an earlier attempt is reused on a new thread.
     */
    public boolean connect(Context context) {
        // 如果wifi名称不匹配
        if (ssidPattern != null && isWifiSsidRejected(context)) {
            return false;
        }

        if (connectState == 0) {
            connectState = 2;
            if (tcpConnection == null) {
                tcpConnection = new TcpConnection(this, keepAliveTimeout);
            }

            new Thread(tcpConnection).start();
        }

        return true;
    }

    /**
     * Sends the login command id with arg 1; no local state changes here, since the reset happens
     * in resetConnection once the socket reports it has disconnected.
     */
    public boolean disconnect() {
        if (isConnected()) {
            byte[] buf = PacketBuilder.build((short) 3856, 1);
            sendPacket(buf);
        } else {
            return false;
        }

        return true;
    }

    public boolean openRecord() {
        return openRecord(0);
    }

    /**
     * The file-playback state drives both the video decoder and the audio player, so playback
     * reuses the live pipelines; a state of 2 also makes onData skip ADPCM decoding.
     */
    private void updateState(int state) {
        Log.e(UFOSDK.SDK_LOG_TAG, " state " + state);

        fileState = state;
        onVideoStateChanged(fileState);
        updateAudioState(fileState);
    }

    /**
     * Builds the message on the calling thread and runs the callback on the Handler's thread; with
     * no callback set, no Message is obtained.
     */
    private void postStateEvent(int what, int arg1, int arg2, Object obj) {
        if (stateEventCallback == null) {
            return;
        }

        final Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;

        SingletonHolder.handler.post(new Runnable() {
            @Override
            public void run() {
                stateEventCallback.onStateEvent(msg);
            }
        });
    }

    /**
     * Unlike postStateEvent, this calls the callback on the current thread and leaves arg1 and
     * arg2 at 0.
     */
    private void postDataEvent(int what, byte[] data) {
        final Message msg = Message.obtain();
        msg.what = what;
        msg.obj = data;

        if (stateEventCallback != null) {
            stateEventCallback.onStateEvent(msg);
        }
    }

    public int getVideoTimestamp() {
        return videoTimestamp;
    }

    public boolean isConnected() {
        return connectState == 4;
    }

    public boolean isRecordOpened() {
        return recordState == 2;
    }

    public boolean isVideoOpened() {
        return videoState == 2;
    }

    public boolean isAudioOpened() {
        return audioState == 2;
    }

    public boolean isFlyCtrlOpened() {
        return flyControl != null;
    }

    /**
     * A FlyControl is kept even when open() fails, and isFlyCtrlOpened tests only that the object
     * exists.
     */
    public boolean openFlyCtrl() {
        if (flyControl == null) {
            flyControl = new FlyControl();
        }

        return flyControl.open();
    }

    public boolean closeFlyCtrl() {
        if (flyControl != null) {
            flyControl.close();
            flyControl = null;
        }

        return true;
    }

    public boolean sendFlyCtrlData(byte[] packet) {
        if (flyControl != null && packet != null) {
            return flyControl.send(packet);
        }

        return false;
    }

    public boolean deleteFile(File file) {
        return MediaFiles.delete(file);
    }

    /**
     * Returns true for any non-empty list, whatever the individual deletes return.
     */
    public boolean deleteFilesArray(List<File> filesArray) {
        if (filesArray == null || filesArray.size() <= 0) {
            return false;
        }

        for (File file : filesArray) {
            MediaFiles.delete(file);
        }

        return true;
    }

    public String createMediaFileName(String suffix) {
        return MediaFiles.createMediaFilePath(fileDirectory, MediaFiles.TYPE_MEDIA, suffix);
    }

    /**
     * Files come back newest first; a null listing is returned unsorted.
     */
    public List<File> getPictureFiles() {
        List<File> files = MediaFiles.listPictures(fileDirectory);
        if (files != null) {
            sortByModifiedTime(files);
        }
        return files;
    }

    public List<File> getRecordFiles() {
        List<File> files = MediaFiles.listRecords(fileDirectory);
        if (files != null) {
            sortByModifiedTime(files);
        }
        return files;
    }

    public boolean openVideo(int resolution, View view) {
        this.view = view;
        return openVideo(resolution);
    }

    /**
     * cmd is cut to a short; with extra bytes, arg is also cut to a single byte.
     */
    public boolean otherCmdSend(int cmd, int arg, byte[] args) {
        if (isConnected()) {
            byte[] buf;
            if (args == null) {
                buf = PacketBuilder.build((short) cmd, arg);
            } else {
                buf = PacketBuilder.build((short) cmd, (byte) arg, args);
            }
            sendPacket(buf);
            return true;
        }

        return false;
    }

    public boolean tfOpenRecord() {
        if (isConnected()) {
            byte[] buf = PacketBuilder.build((short) 3860, 0);
            sendPacket(buf);
            return true;
        }

        return false;
    }

    public boolean tfCloseRecord() {
        if (isConnected()) {
            byte[] buf = PacketBuilder.build((short) 3860, 1);
            sendPacket(buf);
            return true;
        }

        return false;
    }

    public void tfFileClose() {
        if (isConnected()) {
            byte[] buf = PacketBuilder.build((short) 3910, 1);
            sendPacket(buf);
        }
    }

    /**
     * State 1 marks a request as pending, so no second open is sent until a file-state packet
     * changes fileState. The path goes out in the platform's default charset.
     */
    public boolean tfFileOpen(String path) {
        if (isConnected() && fileState == 0) {
            fileState = 1;
            byte[] buf = PacketBuilder.build((short) 3910, (byte) 0, path.getBytes());
            sendPacket(buf);
            return true;
        }

        return false;
    }

    public boolean tfSnapshot() {
        if (isConnected()) {
            byte[] buf = PacketBuilder.build((short) 3861);
            sendPacket(buf);
            return true;
        }

        return false;
    }

    public boolean setWIFISSID(String ssid) {
        if (isConnected() && isValidSsid(ssid)) {
            byte[] buf = PacketBuilder.build((short) 3888, (byte) 0, ssid.getBytes());
            sendPacket(buf);
            return true;
        }

        return false;
    }

    /**
     * Accepts 1 to 32 characters, each printable ASCII 0x20 to 0x7E; the ^ and $ anchors make find
     * test the whole string. "My Drone" passes, while "" and a 33-character name fail.
     */
    private boolean isValidSsid(String ssid) {
        int ssidLength = ssid.length();
        if (ssidLength < 1 || ssidLength > 32) {
            return false;
        }
        Pattern ssidChars = Pattern.compile("^[\\x20-\\x7e]*$");
        Matcher matcher = ssidChars.matcher(ssid);
        return matcher.find();
    }

    /**
     * Marks the video as requested (1); it becomes open (2) only when a video info change restarts
     * decoding or a video-state packet sets it. Returns the send result, whatever the stream
     * controller does.
     */
    public boolean openVideo(int resolution) {
        Log.e(SDK_LOG_TAG, "openVideo: video state: " + videoState);
        if (isConnected() && videoState == 0) {

            videoState = 1;
            byte[] buf = PacketBuilder.build((short) 3857, 0, resolution);
            boolean sent = sendPacket(buf);

            if (videoFromUdp) {
                if (videoStreamController == null) {
                    videoStreamController = new VideoStreamController(new SdkCommandSink(this));
                }

                videoStreamController.open();
            }

            return sent;
        } else {
            return false;
        }
    }

    public boolean closeVideo() {
        if (isConnected()) {
            byte[] buf = PacketBuilder.build((short) 3857, 1);
            sendPacket(buf);
        }

        // videoState goes back to 0 only when a stream controller exists.
        if (videoStreamController != null) {
            videoStreamController.close();
            videoState = 0;
        }

        return true;
    }

    /**
     * Needs open video, no active recording and a known frame width. A mediaFormat of 0 or less
     * keeps the recorder's default; the decoder is then pointed at the recorder's frame queue, and
     * the scaling callback is attached only if scaling is on at this moment.
     */
    public boolean openRecord(int mediaFormat) {
        if (!isVideoOpened() || isRecordOpened() || videoWidth <= 0) {
            return false;
        }

        recordState = 2;
        videoRecorder = new VideoRecorder(fileDirectory, streamType, videoWidth, videoHeight, isAudioOpened());
        if (mediaFormat > 0) {
            videoRecorder.setMediaFormat(mediaFormat);
        }

        videoRecorder.start();
        videoDecoder.setFrameQueue(videoRecorder.getFrameQueue());

        if (scaleEnabled) {
            videoRecorder.setRecordCallback(recordCallback);
        }

        return true;
    }

    public boolean closeRecord() {
        if (isRecordOpened()) {
            recordState = 0;
            videoRecorder.finish();
            videoRecorder = null;
        }

        return true;
    }

    /**
     * Marks audio as requested; the player is created only when an audio-state packet reports 2.
     */
    public boolean openAudio() {
        if (isConnected() && audioState == 0) {
            audioState = 1;
            byte[] buf = PacketBuilder.build((short) 3858, 0);
            return sendPacket(buf);
        }

        return false;
    }

    public void closeAudio() {
        if (isConnected()) {
            byte[] buf = PacketBuilder.build((short) 3858, 1);
            sendPacket(buf);
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
            audioState = 0;
        }
    }

    /**
     * Returns true once the decoder has been asked, with the file path built from fileDirectory.
     */
    public boolean snapshot() {
        if (isVideoOpened()) {
            String fileName = MediaFiles.createFilePath(fileDirectory, MediaFiles.TYPE_PHOTO, ".jpg");
            videoDecoder.snapshot(fileName);
            return true;
        }

        return false;
    }

    private void onVideoStateChanged(int state) {
        Log.e(UFOSDK.SDK_LOG_TAG, "doVideoStateChanged : " + state);

        // Decoding waits until the frame size is known. A running decoder, such as live video's,
        // is released first.
        if (state == 2 && videoHeight > 0) {
            if (videoDecoder != null) {
                videoDecoder.release();
            }
            startDecoding();
        } else if (state == 0) {
            stopDecoding();
        }
    }

    /**
     * Picks the decoder from the view's type: GL RGB views get RGB24 output, VTextureView gets a
     * texture decoder, GLYUVView gets YUV420P, and anything else, null included, gets a plain
     * VideoDecoder. videoState is set to 2 before start.
     */
    private void startDecoding() {
        if (view instanceof GLRGBView || view instanceof GLBeautyRGBView) {
            videoDecoder = new GLVideoDecoder(streamType, FFDecoder.AV_OUT_RGB24, videoWidth, videoHeight);
        } else if (view instanceof VTextureView) {
            videoDecoder = new TextureVideoDecoder(streamType, videoWidth, videoHeight);
            if (view instanceof TextureView) {
                ((TextureVideoDecoder) videoDecoder).setTextureView((TextureView) view);
            }
        } else if (view instanceof GLYUVView) {
            videoDecoder = new GLVideoDecoder(streamType, FFDecoder.AV_OUT_YUV420P, videoWidth, videoHeight);
        } else {
            videoDecoder = new VideoDecoder(streamType, videoWidth, videoHeight);
        }

        if (scaleEnabled) {
            videoDecoder.setScaleCallback(scaleCallback);
        }

        if (beautyEnabled) {
            videoDecoder.setBeautyCallback(beautyCallback);
        }

        if (callback != null) {
            videoDecoder.setCallback(callback);
        }

        videoState = 2;
        videoDecoder.start();
        Log.e(UFOSDK.SDK_LOG_TAG, "doStartDecode videoState" + videoState);
    }

    /**
     * Clears videoState even when no decoder was running.
     */
    private void stopDecoding() {
        if (videoDecoder != null) {
            videoDecoder.release();
            videoDecoder = null;
        }

        videoState = 0;
        Log.e(UFOSDK.SDK_LOG_TAG, "doStopDecode");
    }

    /**
     * The state value is stored as given, and a new player is created only for 2.
     */
    private void updateAudioState(int state) {
        audioState = state;
        if (state == 2) {
            // A player already running, such as live audio's, is released first.
            if (audioPlayer != null) {
                audioPlayer.release();
            }
            audioPlayer = new AudioPlayer();
            audioPlayer.prepare();
            audioPlayer.start();
        } else if (state == 0 && audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Returns 0 past the end, so short packets post their events with arg 0.
     */
    private static byte byteAt(byte[] packet, int index) {
        return index < packet.length ? packet[index] : 0;
    }

    /**
     * Packets shorter than 3 bytes are dropped; the command id is read from bytes 1 and 2, and
     * cases with no length check still post their events.
     */
    private void handleCommand(byte[] packet) {
        if (packet == null || packet.length < 3) {
            return;
        }
        short commandId = (short) PacketBuilder.readShort(packet, 1);

        // 默认回调整个数据包
        switch (commandId) {
            // 文件状态
            case -28858:
                if (packet.length > 5) {
                    // Byte 5 is the file-playback state that updateState spreads to video and
                    // audio.
                    updateState(packet[5]);
                }
                break;
            // 视频状态
            case -28911:
                if (packet.length == 10) {
                    Log.e("videoState : ", "state : " + packet[5] + " error = " + packet[6]);
                    // A negative error byte leaves videoState unchanged, but the event is posted
                    // either way.
                    if (packet[6] >= 0) {
                        videoState = packet[5];
                    }
                }
                postStateEvent(commandId, byteAt(packet, 5), byteAt(packet, 6), packet);
                break;
            // 音频状态
            case -28910:
                if (packet.length == 10){
                    updateAudioState(packet[5]);
                }
                break;
            // 连接状态
            case -28912:
                if (packet.length == 10) {
                    setConnectState(packet[5]);
                    // byte is sign-extended to int, so bit 0x100 is set exactly when byte 7 is
                    // negative; the flag is true for 0x80 to 0xFF and false for 0x00 to 0x7F.
                    lostVideoFlag = (packet[7] & 0x100) != 0;
                }
                break;
            // 拍照通知
            case -28847:
                // A device snapshot notice also saves a local snapshot when video is open.
                snapshot();
                postStateEvent(commandId, byteAt(packet, 5), byteAt(packet, 6), packet);
                break;
            // 录像通知
            case -28846:
                if (packet.length > 6) {
                    // 1 starts a local recording and any other value stops it; packets of length 6
                    // or less only post the event.
                    if (packet[5] == 1) {
                        openRecord();
                    } else {
                        closeRecord();
                    }
                }
                postStateEvent(commandId, byteAt(packet, 5), byteAt(packet, 6), packet);
                break;
            default:
                postStateEvent(commandId, byteAt(packet, 5), byteAt(packet, 6), packet);
                break;
        }
    }

    /**
     * Newest first: a later lastModified sorts earlier, and equal times keep their order because
     * Collections.sort is stable.
     */
    private void sortByModifiedTime(List<File> filesArray) {
        Collections.sort(filesArray, new Comparator() {
            public int compare(Object first, Object second) {
                if (((File) first).lastModified() < ((File) second).lastModified()) {
                    return 1;
                } else if (((File) first).lastModified() > ((File) second).lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    public void deInit() {

    }

    /**
     * Requests the video again; lostVideoFlag selects between the two command ids.
     */
    @Override
    public void didLostVideoData() {
        byte[] buf = PacketBuilder.build(lostVideoFlag ? (short) 3954 : (short) 3905, 0);
        sendPacket(buf);
    }

    /**
     * Returns true to refuse the network. An unreadable SSID also schedules
     * connectStateChange(false) 5 seconds later, while a readable one is refused only when the
     * pattern finds no match.
     */
    private boolean isWifiSsidRejected(final Context context) {
        String wifiSsid = readWifiSsid(context);
        if (wifiSsid == null || wifiSsid.contains("0x") || wifiSsid.contains("unknown ssid")) {
            Log.e(SDK_LOG_TAG, "Connect error :WIFI SSID is null !");

            SingletonHolder.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.connectStateChange(false);
                    }
                }
            }, 5000);
            return true;
        }

        // find matches anywhere unless the pattern is anchored, so "UFO" accepts "MyUFO_12".
        Pattern pattern = Pattern.compile(ssidPattern);
        Matcher matcher = pattern.matcher(wifiSsid);
        boolean findFlag = matcher.find();
        if (!findFlag) {
            Log.e(SDK_LOG_TAG, "Connect error :WIFI SSID is not support !");
        }

        return !findFlag;
    }

    private String readWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }

        String wifiSsid = wifiInfo.getSSID();
        if (wifiSsid != null) {
            // 不能含有"
            wifiSsid = wifiSsid.replaceAll("\"", "");
        }

        return wifiSsid;
    }

    /**
     * Closes the socket and nulls it, so sendPacket returns false and the next connect builds a
     * new TcpConnection. The frame size is cleared only when a stream controller exists; the
     * connect state is reset last, so the posted callback sees the other fields already cleared.
     */
    private void resetConnection() {
        tcpConnection.close();
        tcpConnection = null;
        closeFlyCtrl();
        if (videoStreamController != null) {
            videoStreamController.close();
            videoWidth = videoHeight = 0;
        }
        if (packetParser != null) {
            packetParser.reset();
        }
        videoState = fileState = 0;
        setConnectState(0);
    }

    /**
     * Reaching 4 sends a keep-alive at once. The posted runnable reads connectState when it runs,
     * so a change made before then is what gets reported.
     */
    private void setConnectState(int state) {
        connectState = state;

        if (connectState == 4) {
            socketKeepAlive();
        }

        if (callback != null) {
            SingletonHolder.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.connectStateChange(connectState == 4);
                    }
                }
            });
        }
    }

    /**
     * true means the buffer was handed to the connection, not that it arrived.
     */
    private boolean sendPacket(byte[] buf) {
        if (tcpConnection != null) {
            tcpConnection.send(buf);
            return true;
        }

        return false;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPwd(String password) {
        this.password = password;
    }

    /**
     * 设置文件保存目录
     *
     * @param fileDirectory 文件保存的基本目录
     */
    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    public String getFileDirectory() {
        return fileDirectory;
    }

    /**
     * 设置是否进行美颜处理
     */
    public void setCreateBeauty(Context context, boolean enabled) {
        // Uses level 8.0 and smoothness 0.1 as defaults.
        beautyEnabled = enabled;
        setCreateBeauty(context, enabled, 8.0f, 0.1f);
    }

    public void setCreateBeauty(Context context, boolean enabled, float level, float smoothness) {
        this.context = context;
        beautyEnabled = enabled;
        beautyLevel = level;
        beautySmoothness = smoothness;
    }

    public void setSDKCallback(UFOSDKCallback callback) {
        this.callback = callback;
    }

    public void setSDKTimeAliveCallback(UFOSDKTimeAliveCallback callback) {
        this.aliveCallback = callback;
    }

    public void setSDKStateEventCallback(UFOSDKStateEventCallback callback) {
        this.stateEventCallback = callback;
    }

    /**
     * 设置生成文件的缩放尺寸
     */
    public void setScale(boolean scale720p, boolean scale1080p) {
        // Takes effect only for decoders and recordings started later, because the callbacks are
        // attached at start.
        this.scale1080p = scale1080p;
        this.scale720p = scale720p;
        scaleEnabled = scale720p || scale1080p;
    }

    public void setVideoFromUDP(boolean fromUDP) {
        this.videoFromUdp = fromUDP;
    }

    /**
     * Sends the login with arg 0 and the user and password payload; the connected state arrives
     * later in a connect-state command packet.
     */
    @Override
    public void socketDidConnected() {
        Log.e(SDK_LOG_TAG, "socketDidConnected !");

        initPacketParser();
        byte[] buf = PacketBuilder.build((short) 3856, (byte) 0, PacketBuilder.loginPayload(user, password));
        sendPacket(buf);
    }

    @Override
    public void socketDidDisconnected() {
        Log.e(SDK_LOG_TAG, "socketDidDisconnected !");
        resetConnection();
    }

    @Override
    public void socketDidError(int errorCode) {
        Log.e(SDK_LOG_TAG, "Socket did error : " + errorCode);
    }

    /**
     * Relies on the parser that socketDidConnected creates before any data is read.
     */
    @Override
    public void socketDidReadData(byte[] msg, int length) {
        packetParser.parse(msg, length);
    }

    /**
     * Each keep-alive also tells the alive callback the configured timeout.
     */
    @Override
    public void socketKeepAlive() {
        byte[] buf = PacketBuilder.build((short) 3863, (byte) 0, PacketBuilder.keepAlivePayload());
        sendPacket(buf);

        if (aliveCallback != null) {
            aliveCallback.onAliveTimeout(keepAliveTimeout);
        }
    }

    /**
     * Message ids 96 and 101 are video, 0 is audio, and the command id goes to handleCommand; any
     * other id reaches the callback synchronously through postDataEvent.
     */
    @Override
    public void onData(int msgId, int datatype, byte[] data, int offset) {
        switch (msgId) {
            // 命令
            case PacketBuilder.MSG_COMMAND:
                handleCommand(data);
                break;
            // 视频数据
            case 96:
            case 101:
                videoTimestamp = datatype;
                if (videoDecoder != null) {
                    videoDecoder.putData(data);
                }
                if (videoRecorder != null) {
                    videoRecorder.writeVideo(data);
                }
                break;
            // 音频数据
            case 0:
                if (audioPlayer != null) {
                    // Outside file playback the data is ADPCM, decoded into four times as many
                    // bytes (256 in, 1024 out); during playback it is played as received. The
                    // recorder stores the bytes after this decoding.
                    if (fileState != 2) {
                        byte[] pcm = new byte[data.length * 4];
                        AdpcmCodec.decode(data, data.length, pcm);
                        data = pcm;
                    }

                    audioPlayer.play(data);
                    if (videoRecorder != null && videoRecorder.isAudioEnabled()) {
                        videoRecorder.writeAudio(data);
                    }
                }
                break;
            default:
                postDataEvent(msgId, data);
                break;
        }
    }

    /**
     * resolutionIndex is 1-based, so index 1 reads SIZES[0] and 0 or anything past the table is
     * ignored. With scaling on, a 640-wide stream with scale720p targets 1280x720 and a 720-high
     * one with scale1080p targets 1920x1080; otherwise, if no target was picked before, the source
     * size is kept, and a target once picked stays set. Decoding is then restarted at the new
     * size, which sets videoState to 2.
     */
    @Override
    public void onVideoInfoChange(int type, int resolutionIndex) {
        if (resolutionIndex < 1 || resolutionIndex > Resolutions.SIZES.length) {
            Log.e(SDK_LOG_TAG, " unknown resolution: " + resolutionIndex);
            return;
        }
        videoWidth = Resolutions.SIZES[resolutionIndex - 1][0];
        videoHeight = Resolutions.SIZES[resolutionIndex - 1][1];
        streamType = type;

        if (scaleEnabled) {
            if (videoWidth == 640) {
                if (scale720p) {
                    scaleWidth = 1280;
                    scaleHeight = 720;
                }
            } else if (videoHeight == 720) {
                if (scale1080p) {
                    scaleWidth = 1920;
                    scaleHeight = 1080;
                }
            }

            if (scaleHeight == 0) {
                scaleWidth = videoWidth;
                scaleHeight = videoHeight;
            }
        }

        Log.e(SDK_LOG_TAG, " width " + videoWidth + " height: " + videoHeight + " resolution: " + resolutionIndex  +" stream： " + type);

        // 停止解码视频
        stopDecoding();
        // 开始解码视频
        startDecoding();
    }
}
