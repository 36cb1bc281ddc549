package com.solnetro.ui.border;

public class WindowBorderMac {
    private String windowTitle;

    public WindowBorderMac(String windowTitle) {
        this.windowTitle = windowTitle;
    }

    /**
     * Not called anywhere in this class and has no body.
     */
    private void drawBorder() {
        //TODO: implement draw window border for mac os
    }
}
