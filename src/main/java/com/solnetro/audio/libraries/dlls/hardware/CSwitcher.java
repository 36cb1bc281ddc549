/*
 * Gives Java access to a native audio-device library. The static block loads the library once with
 * the class, and a lazily built synchronized singleton is the single entry point. Each public
 * method forwards to one native call for switching devices, listing or counting them, reading the
 * defaults, setting mic volume or asking for mic permission.
 */
package com.solnetro.audio.libraries.dlls.hardware;

import com.solnetro.core.util.LibraryLoader;

public class CSwitcher {
    static {
        LibraryLoader.loadLibrary("lib/hardware/audio_device_utils");
    }

    private native int toggleOutputDevice(String deviceUid);

    private native int toggleInputDevice(String deviceUid);

    private native String getDeviceList(int deviceType);

    private native void setVolumeMic(float volume);

    private native int getDeviceNum(int deviceType);

    private native String getDefaultMic();

    private native String getDefaultDevice();

    private native void askMicrophonePermission();


    private static CSwitcher switcher = null;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized CSwitcher getInstance() {
        if (switcher == null) {
            switcher = new CSwitcher();
        }
        return switcher;
    }

    private CSwitcher() {
    }


    public int toggleAudio(String deviceUid) {
        return toggleOutputDevice(deviceUid);
    }

    public int toggleMic(String deviceUid) {
        return toggleInputDevice(deviceUid);
    }

    public void setVolume(float level) {
        setVolumeMic(level);
    }

    public String getAvailableDeviceList(int deviceType) {
        return getDeviceList(deviceType);
    }

    public String getCurrentDefaultSpeaker() {
        return getDefaultDevice();
    }

    public String getCurrentDefaultMic() {
        // The native result is split on '#' and only the part before the first '#' is returned; a
        // result without '#' comes back whole.
        String[] defMic = getDefaultMic().split("#");

        return defMic[0];
    }

    public int getDeviceCount(int deviceType) {
        return getDeviceNum(deviceType);
    }

    public void askMicrophoneAccess() {
        askMicrophonePermission();
    }
}
