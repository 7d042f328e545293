package alranix.ufo.sdk.media;

/**
 * A VideoDecoder whose frames come out in outFormat: FFDecoder.AV_OUT_RGB24 for the RGB GL views,
 * AV_OUT_YUV420P for GLYUVView.
 */
public class GLVideoDecoder extends VideoDecoder {

    public GLVideoDecoder(int streamType, int outFormat, int width, int height) {
        super(streamType, outFormat, width, height);
    }
}
