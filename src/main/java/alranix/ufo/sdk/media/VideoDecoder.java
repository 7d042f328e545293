package alranix.ufo.sdk.media;

import android.graphics.Bitmap;
import android.graphics.Color;

import alranix.ufo.sdk.UFOSDK;
import alranix.ufo.sdk.codec.FFDecoder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Decodes the encoded frames queued by putData on its own thread with FFDecoder, at the stream's
 * size. Each decoded frame goes to UFOSDKCallback.onVideoData(pointer of the decoded buffer,
 * decoded bytes, width, height) and, once a frame queue is set, is offered to that queue. A frame
 * that does not decode is dropped.
 */
public class VideoDecoder implements Runnable {

    public interface ScaleCallback {
        void onScale(String fileName);
    }

    public interface BeautyCallback {
        void onBeauty(String fileName);
    }

    protected final int width;
    protected final int height;
    private final int streamType;
    private final int outFormat;
    // Encoded frames waiting for the decoder; when it falls behind, new frames are dropped.
    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>(30);
    private FFDecoder decoder;
    private Thread thread;
    private UFOSDK.UFOSDKCallback callback;
    private ScaleCallback scaleCallback;
    private BeautyCallback beautyCallback;
    private volatile BlockingQueue<byte[]> frameQueue;

    static {
        System.loadLibrary("UFOSDK");
    }

    public VideoDecoder(int streamType, int width, int height) {
        this(streamType, FFDecoder.AV_OUT_RGB24, width, height);
    }

    protected VideoDecoder(int streamType, int outFormat, int width, int height) {
        this.streamType = streamType;
        this.outFormat = outFormat;
        this.width = width;
        this.height = height;
    }

    public synchronized void start() {
        decoder = FFDecoder.getDecoder(streamType, outFormat, width, height);
        thread = new Thread(this, "VideoDecoder");
        thread.start();
    }

    public void putData(byte[] data) {
        packets.offer(data);
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] data = packets.take();
                byte[] frame;
                long pointer;
                synchronized (this) {
                    if (decoder == null || decoder.decode(data, data.length) <= 0) {
                        continue;
                    }
                    frame = decoder.getDecodedData();
                    pointer = decoder.getDecodedDataPtr();
                }
                onFrame(pointer, frame);
            }
        } catch (InterruptedException e) {
            // released
        }
    }

    /**
     * Called on the decoding thread; the buffer at pointer holds the frame until the next decode.
     */
    protected void onFrame(long pointer, byte[] frame) {
        if (callback != null) {
            callback.onVideoData(pointer, frame, width, height);
        }
        BlockingQueue<byte[]> queue = frameQueue;
        if (queue != null) {
            queue.offer(frame);
        }
    }

    /**
     * Writes the current frame as a JPEG, then lets the scale and beauty callbacks rework the file.
     */
    public void snapshot(String fileName) {
        synchronized (this) {
            if (decoder == null || decoder.snapshot(fileName) < 0) {
                return;
            }
        }
        if (scaleCallback != null) {
            scaleCallback.onScale(fileName);
        }
        if (beautyCallback != null) {
            beautyCallback.onBeauty(fileName);
        }
    }

    public void release() {
        Thread running;
        synchronized (this) {
            running = thread;
            thread = null;
        }
        if (running != null) {
            running.interrupt();
            if (running != Thread.currentThread()) {
                try {
                    running.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        synchronized (this) {
            if (decoder != null) {
                decoder.deinitDecoder();
                decoder = null;
            }
        }
    }

    public void setCallback(UFOSDK.UFOSDKCallback callback) {
        this.callback = callback;
    }

    public void setScaleCallback(ScaleCallback callback) {
        scaleCallback = callback;
    }

    public void setBeautyCallback(BeautyCallback callback) {
        beautyCallback = callback;
    }

    public void setFrameQueue(BlockingQueue<byte[]> queue) {
        frameQueue = queue;
    }

    /**
     * A decoded frame as a bitmap: RGB24 when it holds 3 bytes a pixel, else YUV420P (BT.601).
     */
    static Bitmap toBitmap(byte[] frame, int width, int height) {
        int[] pixels = new int[width * height];
        boolean rgb = frame.length >= pixels.length * 3;
        for (int i = 0; i < pixels.length; i++) {
            if (rgb) {
                pixels[i] = Color.rgb(frame[i * 3] & 0xFF, frame[i * 3 + 1] & 0xFF, frame[i * 3 + 2] & 0xFF);
            } else {
                int c = (i / width / 2) * (width / 2) + (i % width) / 2;
                float y = 1.164f * ((frame[i] & 0xFF) - 16);
                float u = (frame[pixels.length + c] & 0xFF) - 128;
                float v = (frame[pixels.length * 5 / 4 + c] & 0xFF) - 128;
                pixels[i] = Color.rgb(clamp(y + 1.596f * v), clamp(y - 0.392f * u - 0.813f * v), clamp(y + 2.017f * u));
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
