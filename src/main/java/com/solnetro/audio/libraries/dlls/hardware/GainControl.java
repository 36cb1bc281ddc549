/*
 * Wraps a native gain library that is loaded with the class and reached through a lazily created
 * synchronized singleton; setGain picks the mic or speaker native call by device type.
 */
package com.solnetro.audio.libraries.dlls.hardware;

import com.solnetro.audio.util.AudioDeviceType;
import com.solnetro.core.util.LibraryLoader;

public class GainControl {
    static {
        LibraryLoader.loadLibrary("lib/hardware/mic_gain_control");
    }

    private static GainControl instance = null;

    public static synchronized GainControl getInstance() {
        if (instance == null) {
            instance = new GainControl();
        }
        return instance;
    }

    private native int addNumbers(int a, int b);

    private native float setVolumeMic(float volume);

    private native float setVolumeSpeaker(float volume);


    public int add(int a, int b) {
        return addNumbers(a, b);
    }

    public float setGain(float level, AudioDeviceType audioDeviceType) {
        if (audioDeviceType == AudioDeviceType.Input) {
            return setVolumeMic(level);
        } else if (audioDeviceType == AudioDeviceType.Output) {
            return setVolumeSpeaker(level);
        }
        // Any other device type, including null, returns -1 without calling native code.
        return -1;
    }
}
