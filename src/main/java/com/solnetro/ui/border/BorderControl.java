/*
 * Forwards each public call to its native counterpart in the library that the static initializer
 * loads by path, so the library must load before any method runs.
 */
package com.solnetro.ui.border;

import com.solnetro.core.util.LibraryLoader;

public class BorderControl {

    static {
        LibraryLoader.loadLibrary("lib/ui/window_border");
    }

    private native int addNumbers(int a, int b);

    private native void drawBorder(String windowTitle);

    private native void destroyBorder();

    public int addResult(int a, int b) {
        return addNumbers(a, b);
    }

    public void draw(String windowTitle) {
        drawBorder(windowTitle);
    }

    public void erase() {
        destroyBorder();
    }
}
