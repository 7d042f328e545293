/*
 * Stand-in for the prebuilt object tracker libupuavtrack.so that UPTrackView loads. It runs no
 * tracker, so stopping a track has nothing to stop.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_alranix_ufo_sdk_view_UPTrackView_nativeStopTrack(JNIEnv *env, jobject thiz) {
}
