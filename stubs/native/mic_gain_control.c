/*
 * Stand-in for the native lib/hardware/mic_gain_control library: JNI for audio.libraries.dlls.hardware.GainControl,
 * setting the default PulseAudio source (mic) and sink (speaker) volume through pactl; returns the level set, -1 on failure.
 */
#include <jni.h>
#include "pactl.h"

JNIEXPORT jint JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_GainControl_addNumbers(JNIEnv *env, jobject obj, jint a, jint b) {
    return a + b;
}

JNIEXPORT jfloat JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_GainControl_setVolumeMic(JNIEnv *env, jobject obj, jfloat volume) {
    return pactl_volume("set-source-volume", "@DEFAULT_SOURCE@", volume);
}

JNIEXPORT jfloat JNICALL Java_com_solnetro_audio_libraries_dlls_hardware_GainControl_setVolumeSpeaker(JNIEnv *env, jobject obj, jfloat volume) {
    return pactl_volume("set-sink-volume", "@DEFAULT_SINK@", volume);
}
