/*
 * Single-method callback interface whose handleEventChange takes no arguments and returns nothing.
 */
package com.solnetro.audio.util;

public interface AudioEventListener {
    void handleEventChange();
}
