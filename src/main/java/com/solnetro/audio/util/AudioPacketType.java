/*
 * Labels an audio packet as either Mic or Speaker, with no further data.
 */
package com.solnetro.audio.util;

public enum AudioPacketType {
    Mic, Speaker
}
