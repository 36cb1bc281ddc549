/*
 * Stand-in for the native lib/hardware/audio_device_utils library: JNI for audio.libraries.dlls.hardware.CSwitcher
 * over PulseAudio's pactl. Devices are PulseAudio source (input, type 0) and sink (output, type 1) names;
 * monitor sources are not inputs. Lists are joined with '#'.
 */
#include <jni.h>
#include <string.h>
#include "pactl.h"

#define BUF 16384

static int set_default(JNIEnv *env, const char *command, jstring device) {
    if (!device) return -1;
    const char *name = (*env)->GetStringUTFChars(env, device, NULL);
    int ret = pactl(NULL, 0, command, name, NULL);
    (*env)->ReleaseStringUTFChars(env, device, name);
    return ret;
}

/* Writes the '#'-joined device names of the type into list; returns how many there are. */
static int devices(int type, char *list) {
    char lines[BUF];
    int count = 0;
    *list = 0;
    if (pactl(lines, BUF, "list", "short", type == 0 ? "sources" : "sinks", NULL)) return 0;
    for (char *save, *line = strtok_r(lines, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *name = strchr(line, '\t');
        if (!name) continue;
        name++;
        name[strcspn(name, "\t")] = 0;
        size_t len = strlen(name);
        if (type == 0 && len > 8 && !strcmp(name + len - 8, ".monitor")) continue;
        if (count++) strcat(list, "#");
        strcat(list, name);
    }
    return count;
}

static jstring default_device(JNIEnv *env, const char *command) {
    char name[1024];
    if (pactl(name, sizeof(name), command, NULL)) *name = 0;
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jint JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_CSwitcher_toggleOutputDevice(JNIEnv *env, jobject obj, jstring device) {
    return set_default(env, "set-default-sink", device);
}

JNIEXPORT jint JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_CSwitcher_toggleInputDevice(JNIEnv *env, jobject obj, jstring device) {
    return set_default(env, "set-default-source", device);
}

JNIEXPORT jstring JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_CSwitcher_getDeviceList(JNIEnv *env, jobject obj, jint type) {
    char list[BUF];
    devices(type, list);
    return (*env)->NewStringUTF(env, list);
}

JNIEXPORT jint JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_CSwitcher_getDeviceNum(JNIEnv *env, jobject obj, jint type) {
    char list[BUF];
    return devices(type, list);
}

JNIEXPORT void JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_CSwitcher_setVolumeMic(JNIEnv *env, jobject obj, jfloat volume) {
    pactl_volume("set-source-volume", "@DEFAULT_SOURCE@", volume);
}

JNIEXPORT jstring JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_CSwitcher_getDefaultMic(JNIEnv *env, jobject obj) {
    return default_device(env, "get-default-source");
}

JNIEXPORT jstring JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_CSwitcher_getDefaultDevice(JNIEnv *env, jobject obj) {
    return default_device(env, "get-default-sink");
}

/* PulseAudio asks no permission for the microphone. */
JNIEXPORT void JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_CSwitcher_askMicrophonePermission(JNIEnv *env, jobject obj) {
}
