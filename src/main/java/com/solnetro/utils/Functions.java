package com.solnetro.utils;

import com.solnetro.util.FilesHelper;

import java.io.IOException;
import java.io.InputStream;

public class Functions {

    public static String getStackTrace() {
        return FilesHelper.getPrintableStackTrace(Thread.currentThread().getStackTrace());
    }

    /** Reads until len bytes have arrived or the stream ends; returns the count read. */
    public static int readByte(InputStream in, byte[] buf, int off, int len) throws IOException {
        // Unlike read, this never returns a short count before end of stream.
        return in.readNBytes(buf, off, len);
    }
}
