/*
 * Holds one application window's name, process ID and window ID, built by ScreenUtilMac from a
 * native "name:pid:windowID" string.
 */
package com.solnetro.video.streams.screen_share.util.mac;

public class MacWindowInfo {
    public String applicationName;
    public int windowID;
    public int processId;

    /**
     * The process ID comes before the window ID here, the order ScreenUtilMac passes its parsed
     * parts.
     */
    public MacWindowInfo(String applicationName, int processId, int windowID) {
        this.applicationName = applicationName;
        this.processId = processId;
        this.windowID = windowID;
    }

    @Override
    public String toString() {
        return String.format("%s : %d", applicationName, windowID);
    }
}
