/*
 * Stand-in for the prebuilt hand-gesture engine libup_handSDK.so that UPHandView loads. It runs no
 * model: it keeps the created, tracking and signal flags that the view reads back, and detects
 * nothing, so no track or signal callback comes from it.
 */
#include <jni.h>

static jboolean created, trackEnabled, signalEnabled;

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandInit(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandCreate(JNIEnv *env, jobject thiz,
        jobject assets, jobjectArray paths, jlong frame, jint width, jint height) {
    created = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandDestroy(JNIEnv *env, jobject thiz) {
    created = trackEnabled = signalEnabled = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandTrackFrame(JNIEnv *env, jobject thiz, jint width) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandTrackEnable(JNIEnv *env, jobject thiz,
        jboolean enable) {
    trackEnabled = enable;
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeIsHandTrackEnable(JNIEnv *env, jobject thiz) {
    return trackEnabled;
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalFrame(JNIEnv *env, jobject thiz, jint width) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalFrame2(JNIEnv *env, jobject thiz,
        jint width, jfloat threshold) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalInterval(JNIEnv *env, jobject thiz,
        jint interval) {
}

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeHandSignalEnable(JNIEnv *env, jobject thiz,
        jboolean enable) {
    signalEnabled = enable;
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeIsHandSignalEnable(JNIEnv *env, jobject thiz) {
    return signalEnabled;
}

JNIEXPORT jboolean JNICALL Java_alranix_ufo_sdk_view_UPHandView_nativeIsHandEnable(JNIEnv *env, jobject thiz) {
    return created;
}
