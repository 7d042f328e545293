/*
 * Stand-in for the prebuilt object tracker libupuavtrack.so that UPTrackView loads. It runs no
 * tracker: stopping a track only clears the running flag.
 */
#include <jni.h>

static int tracking;

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeStopTrack(JNIEnv *env, jobject thiz) {
    tracking = 0;
}
