/*
 * Bundles a save setting number and a file-name prefix for an audio processor chain, and hands
 * file creation to the shared AudioManager, which deletes and recreates the named file in the
 * audio log directory.
 */
package com.solnetro.audio;

import com.solnetro.core.audio.util.AudioFileSaveStateInterface;

import java.io.FileOutputStream;

public class AudioFileSaveState implements AudioFileSaveStateInterface {

    private int isSaveAudioFiles;
    private String prefix;

    public AudioFileSaveState(int isSaveAudioFiles, String prefix) {
        this.isSaveAudioFiles = isSaveAudioFiles;
        this.prefix = prefix;
    }

    public int isSaveAudioFiles() {
        return isSaveAudioFiles;
    }

    public String getPrefix() {
        return prefix;
    }

    public FileOutputStream createAudioFile(String fileName) {
        return AudioManager.getInstance().createAudioFile(fileName);
    }

}
