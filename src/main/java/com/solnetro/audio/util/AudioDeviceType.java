/*
 * Lists the two audio device directions, Input and Output, each with a fixed index; getValue
 * returns the constant's name.
 */
package com.solnetro.audio.util;

public enum AudioDeviceType {
    Input(0),
    Output(1);

    private final int index;

    AudioDeviceType(int index) {
        this.index = index;
    }

    public String getValue() {
        return this.toString();
    }

    public int getIndex() {
        return index;
    }
}
