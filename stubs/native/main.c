/*
 * Stand-in for the native game library libmain. It implements the two JNI entry points that
 * MainActivity declares and prints each call it receives through Java's System.out, so a run
 * shows what reached native code. There is no game here.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys,
            (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
            "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_hr_calvario_smartcubepet_MainActivity_nativeOnStatus(
        JNIEnv *env, jclass cls, jint code, jint value) {
    char line[64];
    snprintf(line, sizeof line, "native: status %d %d", (int) code, (int) value);
    say(env, line);
}

JNIEXPORT void JNICALL Java_hr_calvario_smartcubepet_MainActivity_nativeOnPacket(
        JNIEnv *env, jclass cls, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    char line[32 + 3 * 1024];
    int pos = snprintf(line, sizeof line, "native: packet %d:", (int) n);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    for (jsize i = 0; i < n && i < 1024; i++)
        pos += snprintf(line + pos, sizeof line - pos, " %02x", (unsigned char) b[i]);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    say(env, line);
}
