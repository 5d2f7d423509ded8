/* The app's native library: the three API keys WebServiceUtils sends in its Authorization headers.
 * The keys are secrets that the sources do not hold, so each returns a placeholder. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_garnelor_breakdownservicedriverapp_WebServiceUtils_breakdownserviceApikeyFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "<BREAKDOWNSERVICE_API_KEY>");
}

JNIEXPORT jstring JNICALL
Java_com_garnelor_breakdownservicedriverapp_WebServiceUtils_tssApikeyFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "<TSS_API_KEY>");
}

JNIEXPORT jstring JNICALL
Java_com_garnelor_breakdownservicedriverapp_WebServiceUtils_fleetApikeyFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "<FLEET_API_KEY>");
}
