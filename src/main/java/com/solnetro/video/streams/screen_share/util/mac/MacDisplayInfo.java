/*
 * Holds one display's name and numeric ID, as split by ScreenUtilMac from a native "name:id"
 * string.
 */
package com.solnetro.video.streams.screen_share.util.mac;

public class MacDisplayInfo {
    public String displayName;
    public int displayID;

    public MacDisplayInfo(String displayName, int displayID) {
        this.displayName = displayName;
        this.displayID = displayID;
    }
}
