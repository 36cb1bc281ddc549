package com.solnetro.core.audio.util;

import java.io.FileOutputStream;

/**
 * Whether and where a processing chain dumps its audio: a level above 0 saves each stage to a file
 * named after the prefix.
 */
public interface AudioFileSaveStateInterface {

    /**
     * A level of 0 or below saves nothing.
     */
    int isSaveAudioFiles();

    String getPrefix();

    /**
     * Returns null when the file can't be created.
     */
    FileOutputStream createAudioFile(String fileName);
}
