package com.solnetro.conference.util.date_time;

/**
 * Media timestamps as milliseconds since the meeting start, kept to 32 bits.
 */
public class TimestampUtils {
    private final long reference;

    public TimestampUtils(long reference) {
        this.reference = reference;
    }

    public long referenceEncode(long time) {
        // e.g. with reference 1000, time 1500 gives 500 and time 999 wraps to 4294967295.
        return (time - reference) & 0xFFFFFFFFL;
    }

    // The mask also undoes the sign extension of a 4-byte value read as int.
    public long referenceDecode(long value) {
        return reference + (value & 0xFFFFFFFFL);
    }
}
