package com.solnetro.video.streams.screen_share.util.windows;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

/**
 * The user32 calls the screen share code makes; user32 is only loaded on the first call.
 */
public class User32DLL {

    public static int GetWindowTextW(WinDef.HWND hWnd, char[] lpString, int nMaxCount) {
        // nMaxCount counts the terminating null, so at most nMaxCount - 1 characters are copied.
        return User32.INSTANCE.GetWindowText(hWnd, lpString, nMaxCount);
    }

    public static boolean SetForegroundWindow(WinDef.HWND hWnd) {
        return User32.INSTANCE.SetForegroundWindow(hWnd);
    }
}
