/*
 * Stand-in for the SDK's prebuilt libUFOSDK.so. FFDecoder decodes with Debian's libavcodec and
 * converts with libswscale into one buffer that getDecodedDataPtr points at; snapshot encodes the
 * last frame with libavcodec's MJPEG encoder. FFVideoScale.videoScale runs Debian's ffmpeg
 * program. BKSDK's session natives are plain and do nothing. GLRGBView.copyFrame reads a decoded
 * frame at its pointer for the GL views.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>

extern char **environ;

typedef struct {
    AVCodecContext *dec;
    AVPacket *pkt;
    AVFrame *frame;
    struct SwsContext *sws;
    enum AVPixelFormat fmt;
    int width, height, size, ready;
    uint8_t *buf;
} Decoder;

static jfieldID contextField(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mContext", "J");
}

static Decoder *decoderOf(JNIEnv *env, jobject thiz) {
    return (Decoder *) (intptr_t) (*env)->GetLongField(env, thiz, contextField(env, thiz));
}

static void freeDecoder(Decoder *d) {
    avcodec_free_context(&d->dec);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
    sws_freeContext(d->sws);
    av_free(d->buf);
    free(d);
}

/* codecId is FFDecoder.AV_CODEC_ID_*, outFormat FFDecoder.AV_OUT_*; 1 on success, -1 on failure. */
JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_initDecoder(JNIEnv *env, jobject thiz,
        jint codecId, jint outFormat, jint width, jint height) {
    static const enum AVCodecID ids[] = {AV_CODEC_ID_MJPEG, AV_CODEC_ID_H264, AV_CODEC_ID_HEVC};
    if (codecId < 0 || codecId > 2 || width <= 0 || height <= 0)
        return -1;
    av_log_set_level(AV_LOG_ERROR);
    const AVCodec *codec = avcodec_find_decoder(ids[codecId]);
    Decoder *d = calloc(1, sizeof(Decoder));
    d->dec = avcodec_alloc_context3(codec);
    d->dec->thread_count = 1;
    d->dec->flags |= AV_CODEC_FLAG_LOW_DELAY;
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    d->fmt = outFormat == 1 ? AV_PIX_FMT_YUV420P : AV_PIX_FMT_RGB24;
    d->width = width;
    d->height = height;
    d->size = av_image_get_buffer_size(d->fmt, width, height, 1);
    d->buf = av_malloc(d->size);
    if (avcodec_open2(d->dec, codec, NULL) < 0) {
        freeDecoder(d);
        return -1;
    }
    (*env)->SetLongField(env, thiz, contextField(env, thiz), (jlong) (intptr_t) d);
    return 1;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_deinitDecoder(JNIEnv *env, jobject thiz) {
    Decoder *d = decoderOf(env, thiz);
    if (d) {
        freeDecoder(d);
        (*env)->SetLongField(env, thiz, contextField(env, thiz), 0);
    }
}

/* Decodes one whole frame into the buffer: the decoded size, 0 when no frame came out, or a
 * negative error (the frame is dropped and the buffer keeps the last good one). */
JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_decode(JNIEnv *env, jobject thiz,
        jbyteArray data, jint length) {
    Decoder *d = decoderOf(env, thiz);
    if (!d || length <= 0 || av_new_packet(d->pkt, length) < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) d->pkt->data);
    int ret = avcodec_send_packet(d->dec, d->pkt), got = 0;
    av_packet_unref(d->pkt);
    if (ret < 0)
        return ret;
    while (avcodec_receive_frame(d->dec, d->frame) == 0) {
        AVFrame *f = d->frame;
        if (!(f->flags & AV_FRAME_FLAG_CORRUPT) && !f->decode_error_flags) {
            uint8_t *dst[4];
            int lines[4];
            d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, d->width, d->height,
                    d->fmt, SWS_BILINEAR, NULL, NULL, NULL);
            av_image_fill_arrays(dst, lines, d->buf, d->fmt, d->width, d->height, 1);
            if (d->sws && sws_scale(d->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height,
                    dst, lines) > 0)
                got = 1;
        }
        av_frame_unref(f);
    }
    if (got)
        d->ready = 1;
    return got ? d->size : 0;
}

JNIEXPORT jbyteArray JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_getDecodedData(JNIEnv *env, jobject thiz) {
    Decoder *d = decoderOf(env, thiz);
    if (!d || !d->ready)
        return NULL;
    jbyteArray out = (*env)->NewByteArray(env, d->size);
    if (out)
        (*env)->SetByteArrayRegion(env, out, 0, d->size, (const jbyte *) d->buf);
    return out;
}

JNIEXPORT jlong JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_getDecodedDataPtr(JNIEnv *env, jobject thiz) {
    Decoder *d = decoderOf(env, thiz);
    return d ? (jlong) (intptr_t) d->buf : 0;
}

/* Writes the last decoded frame as a JPEG: 0 on success, negative on failure. */
JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFDecoder_snapshot(JNIEnv *env, jobject thiz, jstring fileName) {
    Decoder *d = decoderOf(env, thiz);
    if (!d || !d->ready)
        return -1;
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
    AVCodecContext *enc = avcodec_alloc_context3(codec);
    AVFrame *frame = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    struct SwsContext *sws = sws_getContext(d->width, d->height, d->fmt, d->width, d->height,
            AV_PIX_FMT_YUVJ420P, SWS_BILINEAR, NULL, NULL, NULL);
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    int ret = -1;
    enc->width = frame->width = d->width;
    enc->height = frame->height = d->height;
    enc->pix_fmt = frame->format = AV_PIX_FMT_YUVJ420P;
    enc->time_base = (AVRational) {1, 25};
    enc->flags |= AV_CODEC_FLAG_QSCALE;
    frame->quality = enc->global_quality = FF_QP2LAMBDA * 3;
    if (sws && avcodec_open2(enc, codec, NULL) >= 0 && av_frame_get_buffer(frame, 0) >= 0) {
        uint8_t *src[4];
        int lines[4];
        av_image_fill_arrays(src, lines, d->buf, d->fmt, d->width, d->height, 1);
        sws_scale(sws, (const uint8_t *const *) src, lines, 0, d->height, frame->data, frame->linesize);
        frame->pts = 0;
        if (avcodec_send_frame(enc, frame) >= 0 && avcodec_receive_packet(enc, pkt) >= 0) {
            FILE *file = fopen(path, "wb");
            if (file) {
                ret = fwrite(pkt->data, 1, pkt->size, file) == (size_t) pkt->size ? 0 : -1;
                if (fclose(file) != 0)
                    ret = -1;
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    sws_freeContext(sws);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    avcodec_free_context(&enc);
    return ret;
}

/* Rescales the recording src into dst at width x height with the ffmpeg program, keeping the
 * video codec (H.264 when src's header names it, else MJPEG) and copying the audio; 0 on
 * success, -1 on failure. */
JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_codec_FFVideoScale_videoScale(JNIEnv *env, jobject thiz,
        jstring src, jstring dst, jint width, jint height) {
    char head[512] = {0}, scale[64];
    const char *in = (*env)->GetStringUTFChars(env, src, NULL);
    const char *out = (*env)->GetStringUTFChars(env, dst, NULL);
    FILE *file = fopen(in, "rb");
    if (file) {
        fread(head, 1, sizeof(head) - 1, file);
        fclose(file);
    }
    int h264 = memmem(head, sizeof(head), "H264", 4) != NULL;
    snprintf(scale, sizeof(scale), "scale=%d:%d", width, height);
    char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-xerror", "-i", (char *) in, "-vf", scale,
            "-c:v", h264 ? "libx264" : "mjpeg", "-pix_fmt", h264 ? "yuv420p" : "yuvj420p", "-q:v", "3",
            "-c:a", "copy", (char *) out, NULL};
    pid_t pid;
    int status = -1;
    if (posix_spawnp(&pid, "ffmpeg", NULL, NULL, argv, environ) != 0 || waitpid(pid, &status, 0) < 0)
        status = -1;
    (*env)->ReleaseStringUTFChars(env, src, in);
    (*env)->ReleaseStringUTFChars(env, dst, out);
    return status == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_bk_BKSDK_nativeVideoOpen(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL Java_alranix_ufo_sdk_bk_BKSDK_nativeVideoClose(JNIEnv *env, jobject thiz) {
    return 0;
}

/* Copies length bytes of the decoded frame at pointer into a direct ByteBuffer. */
JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_GLRGBView_copyFrame(JNIEnv *env, jclass clazz,
        jlong pointer, jobject buffer, jint length) {
    void *dst = (*env)->GetDirectBufferAddress(env, buffer);
    if (dst && pointer && length <= (*env)->GetDirectBufferCapacity(env, buffer))
        memcpy(dst, (void *) (intptr_t) pointer, length);
}
