/*
 * Wraps a native decoder that is reached only through native methods. Callers get an instance from
 * getDecoder, which runs initDecoder on a fresh object, then pass frames to decode and read the
 * output through getDecodedData or getDecodedDataPtr.
 */
package alranix.ufo.sdk.codec;

public class FFDecoder {
    //视频编码类型
    public static final int AV_CODEC_ID_MJPEG = 0;
    public static final int AV_CODEC_ID_H264 = 1;
    public static final int AV_CODEC_ID_H265 = 2;

    //视频输出格式
    public static final int AV_OUT_RGB24 = 0;
    public static final int AV_OUT_YUV420P = 1;

    private long mContext;

    private FFDecoder() {}

    public static FFDecoder getDecoder(int codecId, int outFormat, int width, int height) {
        FFDecoder decoder = new FFDecoder();

        // A zero or negative initDecoder result becomes null instead of an object, so callers must
        // check for null before decoding.
        if (decoder.initDecoder(codecId, outFormat, width, height) <= 0)
            return null;

        return decoder;
    }

    //初始化
    public native int   initDecoder(int codecId, int outFormat, int width, int height);
    //去初始化
    public native void  deinitDecoder();
    //解码一个视频帧
    public native int   decode(byte[] data, int length);
    //返回一个解码的视频
    public native byte[] getDecodedData();
    //取解码后的视频帧指针
    public native long  getDecodedDataPtr();

    //保存截图到文件
    public native int   snapshot(String fileName);
}
