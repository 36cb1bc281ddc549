/*
 * Runs a thread that draws a border for the window whose title it was given, using the native
 * border calls. The title is read inside run, so setWindowInfo must be called before start.
 * shutdown interrupts the thread, clears the flag and erases the border.
 */
package com.solnetro.ui.border;

import com.solnetro.video.streams.screen_share.util.windows.WindowInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BorderPlotter extends Thread {
    private BorderControl borderControl;
    private WindowInfo windowInfo;
    private final Logger logger = LoggerFactory.getLogger(BorderPlotter.class);
    private boolean running;

    public BorderPlotter() {
        borderControl = new BorderControl();
        running = false;
    }

    @Override
    public void run() {
        running = true;
        logger.debug("Window name is {}",windowInfo.getTitle());
        // The native draw is called once on this thread and run then returns; afterwards, only
        // shutdown's erase removes the border.
        borderControl.draw(windowInfo.getTitle());
    }

    public void setWindowInfo(WindowInfo windowInfo) {
        this.windowInfo = windowInfo;
    }

    public void shutdown() {
        interrupt();
        running = false;
        borderControl.erase();
    }
}
