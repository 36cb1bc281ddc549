/*
 * Holds one top-level window's handle, native WINDOWINFO, rectangle, title and captured image.
 * ScreenUtil.getWindowList fills it in order: it constructs it, writes the rectangle through
 * getRectangle, then sets the title and the image.
 */
package com.solnetro.video.streams.screen_share.util.windows;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowInfo {

    private final WinDef.HWND handle;
    private final WinDef.RECT rectangle;
    private String title;
    private final WinUser.WINDOWINFO nativeInfo;
    private Image image;

    private final Logger logger = LoggerFactory.getLogger(WindowInfo.class);

    public WindowInfo(WinDef.HWND handle, WinUser.WINDOWINFO nativeInfo) {
        this.handle = handle;
        // Starts zeroed and is filled in place by GetWindowRect through getRectangle; the field
        // itself is never reassigned.
        this.rectangle = new WinDef.RECT();
        this.title = null;
        this.nativeInfo = nativeInfo;
    }

    public WinDef.HWND getHandle() {
        return handle;
    }

    public WinDef.RECT getRectangle() {
        return rectangle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public WinUser.WINDOWINFO getNativeInfo() {
        return nativeInfo;
    }

    public Image getImage() {
        return image;
    }

    /**
     * Set only after a successful capture; a window whose capture failed never reaches callers of
     * getWindowList.
     */
    public void setImage(Image image) {
        this.image = image;
    }
}
