/*
 * Stand-in for libcore, the native library that com.melrerex.core.CoreConstants loads for its hidden
 * values. It holds no value and decodes nothing: _getValue(i) returns the URL-safe Base64 text of
 * the system property "core.value.<i>" (set by the test and start runs; the API stand-in checks
 * X-Token and X-Auth against the same setting), or an empty string when it is not set.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_melrerex_core_CoreConstants__1getValue(JNIEnv *env, jclass cls, jint index) {
    char name[32];
    snprintf(name, sizeof name, "core.value.%d", (int) index);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
}
