/*
 * Writes mono 16-bit 48 kHz PCM audio to a WAV file. The constructor fills in the fmt fields, and
 * SaveFile sets the two size fields from the data length and then writes the RIFF header followed
 * by the samples. DataOutputStream writes big-endian, so each numeric header field goes through
 * BigToLittle first and lands on disk in the little-endian order WAV uses. The header values are
 * public instance fields, and every SaveFile call overwrites chunkSize and subChunk2Size.
 */
package com.solnetro.audio.util;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataConverterEngine {

    static Logger logger = LogManager.getLogger("DataConverterEngine.class");

    /**
     * Each chunk tag is four ASCII bytes, written raw ahead of its size field.
     */
    public byte[] chunkID = "RIFF".getBytes();
    public int chunkSize;
    public byte[] format = "WAVE".getBytes();
    public byte[] subChunk1ID = "fmt ".getBytes();
    public int subChunk1Size;
    public short audioFormat;
    public short channels;
    public int sampleRate;
    public int byteRate;
    public short blockAlign;
    public short bitsPerSample;
    public byte[] subChunk2ID = "data".getBytes();
    public int subChunk2Size;

    public DataConverterEngine() {
        // The fmt chunk of PCM is 16 bytes.
        subChunk1Size = 16;
        audioFormat = 1;
        channels = 1;
        sampleRate = 48000;
        bitsPerSample = 16;
        // With the defaults, byteRate is 48000 * 1 * 16 / 8 = 96000 bytes per second, and
        // blockAlign is 1 * 16 / 8 = 2 bytes per sample frame.
        byteRate = sampleRate * channels * bitsPerSample / 8;
        blockAlign = (short) (channels * bitsPerSample / 8);
    }


    public void SaveFile(byte[] data, int offset, int length, String filePath) {
        // chunkSize counts everything after its own 8-byte header: 4 for "WAVE", 24 for the fmt
        // chunk (8 header plus 16 body) and 8 for the data header. That makes 36 plus the data, so
        // a length of 960 gives 996.
        chunkSize = length + 36;
        subChunk2Size = length;
        logger.debug("Saving " + filePath + " length: " + length + " offset: " + offset);
        try {
            DataOutputStream output = new DataOutputStream(new FileOutputStream(filePath));

            output.write(chunkID);
            output.writeInt(BigToLittle(chunkSize));
            output.write(format);
            output.write(subChunk1ID);
            output.writeInt(BigToLittle(subChunk1Size));
            output.writeShort(BigToLittle(audioFormat));
            output.writeShort(BigToLittle(channels));
            output.writeInt(BigToLittle(sampleRate));
            output.writeInt(BigToLittle(byteRate));
            output.writeShort(BigToLittle(blockAlign));
            output.writeShort(BigToLittle(bitsPerSample));
            output.write(subChunk2ID);
            // A zero or negative length ignores data and offset and writes silence instead; at 2
            // bytes per sample, 480 bytes is 240 samples, or 5 ms at 48 kHz.
            if (subChunk2Size > 0) {
                output.writeInt(BigToLittle(subChunk2Size));
                // offset plus length must fit inside data, otherwise the write throws and the
                // exception is caught below.
                output.write(data, offset, length);
            } else {
                // No audio: write a block of 480 silent bytes
                output.writeInt(BigToLittle(480));
                output.write(new byte[480]);
            }

            output.flush();
            output.close();
            logger.debug(filePath + " saved successfully");
        } catch (Exception ex) {
            // Any failure, such as a missing directory or a bad range, is only logged, and the
            // caller gets no signal that the file was not written.
            logger.fatal(ex);
            //todo: handle errors
        }
    }

    /**
     * Reverses the four bytes, so 36 (0x00000024) becomes 0x24000000, which writeInt then emits as
     * 24 00 00 00.
     */
    public int BigToLittle(int value) {
        int newValue = 0;
        newValue |= ((value >> 24) & 0xFF);
        newValue |= (((value >> 16) & 0xFF) << 8) & 0xFF00;
        newValue |= (((value >> 8) & 0xFF) << 16) & 0xFF0000;
        newValue |= ((value & 0xFF) << 24) & 0xFF000000;
        return newValue;
    }

    /**
     * 16-bit form of the same swap: 1 (0x0001) becomes 0x0100 and is written as 01 00.
     */
    public short BigToLittle(short value) {
        short newValue = 0;
        newValue |= ((value >> 8) & 0xFF);
        newValue |= ((value & 0xFF) << 8) & 0xFF00;
        return newValue;
    }

    /**
     * Swaps each adjacent byte pair in place, converting 16-bit samples between byte orders; an
     * odd trailing byte is left as it is, and SaveFile does not call this.
     */
    public void BigToLittle(byte[] data) {
        for (int i = 0; i + 1 < data.length; i += 2) {
            byte tmp = data[i];
            data[i] = data[i + 1];
            data[i + 1] = tmp;
        }
    }
}
