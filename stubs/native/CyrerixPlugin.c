/* Stand-in for the Cyrerix plugin library (libCyrerixPlugin), whose native code is not available
   here: CyrerixAR's JNI methods, which convert the Java values and call the engine stand-in. */
#include <jni.h>
#include <stdio.h>
#include "Cyrerix.h"

#define JNI(type, name) JNIEXPORT type JNICALL Java_eu_cyrerix_androidar_CyrerixAR_##name

static int length(JNIEnv *env, jarray array) { return array == NULL ? 0 : (*env)->GetArrayLength(env, array); }

static jfloatArray floats(JNIEnv *env, const float *values, int count)
{
    jfloatArray array = (*env)->NewFloatArray(env, count);
    (*env)->SetFloatArrayRegion(env, array, 0, count, values);
    return array;
}

JNI(jfloat, nGetPluginVersion)(JNIEnv *env, jobject self) { return cy_plugin_version(); }

JNI(jboolean, nInit)(JNIEnv *env, jobject self) { return cy_init(); }

JNI(void, nDeinit)(JNIEnv *env, jobject self) { cy_deinit(); }

JNI(jboolean, nAddTrackableSet)(JNIEnv *env, jobject self, jbyteArray data, jint size)
{
    return cy_add_trackable_set(length(env, data), size);
}

JNI(jboolean, nGetMarkerRecoveryStatus)(JNIEnv *env, jobject self) { return cy_marker_recovery(); }

JNI(void, nSetMarkerRecoveryStatus)(JNIEnv *env, jobject self, jboolean recover) { cy_set_marker_recovery(recover); }

JNI(void, nSetApiKey)(JNIEnv *env, jobject self, jstring key, jstring package)
{
    const char *keyChars = (*env)->GetStringUTFChars(env, key, NULL);
    const char *packageChars = (*env)->GetStringUTFChars(env, package, NULL);
    cy_set_api_key(keyChars, packageChars);
    (*env)->ReleaseStringUTFChars(env, key, keyChars);
    (*env)->ReleaseStringUTFChars(env, package, packageChars);
}

JNI(void, nProcessFrame)(JNIEnv *env, jobject self, jbyteArray gray, jint w, jint h, jint p, jint type)
{
    cy_process_frame(length(env, gray), w, h, p);
}

JNI(jint, nGetNumberOfTrackables)(JNIEnv *env, jobject self) { return cy_trackables(); }

JNI(jint, nGetNumberOfDetectedTrackables)(JNIEnv *env, jobject self) { return cy_detected(); }

JNI(jfloatArray, nGetProjectionMatrix)(JNIEnv *env, jobject self, jfloat nearClip, jfloat farClip)
{
    float matrix[16];
    cy_projection(nearClip, farClip, matrix);
    return floats(env, matrix, 16);
}

JNI(jobject, nGetTrackable)(JNIEnv *env, jobject self, jint index)
{
    char name[32];
    if (index < 0 || index >= cy_detected()) return NULL;
    snprintf(name, sizeof name, "Trackable %d", index);
    return (*env)->NewStringUTF(env, name);
}

JNI(void, nGet)(JNIEnv *env, jobject self, jfloatArray result, jbyteArray id)
{
    char idChars[256] = { 0 };
    int idLength = length(env, id);
    if (idLength > 255) idLength = 255;
    jfloat *values = (*env)->GetFloatArrayElements(env, result, NULL);
    if (idLength > 0) (*env)->GetByteArrayRegion(env, id, 0, idLength, (jbyte *)idChars);
    /* The values are written back only when the engine answered */
    (*env)->ReleaseFloatArrayElements(env, result, values, cy_get(idChars, values, length(env, result)) ? 0 : JNI_ABORT);
}

JNI(jfloatArray, nGetArbi)(JNIEnv *env, jobject self, jfloat qx, jfloat qy, jfloat qz, jfloat qw, jfloat height)
{
    float orientation[4] = { qx, qy, qz, qw }, outputs[10];
    cy_arbi(orientation, height, outputs);
    return floats(env, outputs, 10);
}

JNI(void, nArbiTrackStart)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jfloat qx, jfloat qy, jfloat qz, jfloat qw)
{
    float pose[7] = { x, y, z, qx, qy, qz, qw };
    cy_arbi_start(pose);
}

JNI(jboolean, nArbiTrackIsTracking)(JNIEnv *env, jobject self) { return cy_arbi_tracking(); }
