/*
 * Declares the entry points into the native screen_utils library, which the static initializer
 * loads when the class is first used. Bitmap reads come in pairs: the caller asks for the byte
 * count, allocates an array of that size, and passes it in to be filled.
 */
package com.solnetro.video.streams.screen_share.util.mac.WindowInfo;

import com.solnetro.core.util.LibraryLoader;

public class MacApplicationIDLoader {
    // Load the native library
    static {
        LibraryLoader.loadLibrary("lib/ui/screen_utils");
    }

    // Declare native methods
    public static native String[] getAllDisplays();

    public static native String[] getAllGUIApplications();

    /**
     * Fills the caller's array; ScreenUtilMac first sizes it with getBitMapImageDataSize for the
     * same window.
     */
    public static native void getBitMapImageData(int windowID, byte[] imageBytes);

    public static native int getBitMapImageDataSize(int windowID);

    public static native void startShowingBorderView(int windowID);

    public static native void startShowingBorderViewFullScreen(int displayID);

    public static native void destroyScreenBorder();

    public static native void getBitMapImageDataOfFullScreen(int displayID, byte[] imageBytes);

    public static native int getBitMapImageDataSizeOfFullScreen(int displayID);

    public static native String gotoAccessibilitySettings();
}
