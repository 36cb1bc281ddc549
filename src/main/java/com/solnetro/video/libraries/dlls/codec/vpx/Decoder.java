/*
 * Wraps a native VPX decoder: each instance takes a unique integer id and passes it with every
 * native call, so the native side can keep one decoder per id. The Java side does not check call
 * order; it only forwards calls to setParam, initiate, decode and destroy.
 */
package com.solnetro.video.libraries.dlls.codec.vpx;

import com.solnetro.core.util.LibraryLoader;

public class Decoder {
    static {
        // Runs once, at class initialization, before any instance can reach a native method.
        LibraryLoader.loadLibrary("lib/video/vpx");
    }
    
    private static int ID = 0;
    // identifies this instance's decoder on the native side
    private final int classID;
    
    
    public Decoder() {
        // The lock on Decoder.class stops two threads from taking the same id. The counter wraps
        // to negative values after Integer.MAX_VALUE instances.
        synchronized (Decoder.class) { this.classID = ID++; }
        create(this.classID);
    }

    
    
    private native void create(int id);
    private native void setParameter(int id, int param, int value);
    private native int initiate(int id);
    private native int decode(int id, byte[] data, int offset, int length, int[] output);
    private native int destroy(int id);
    
    
    
    
    
    public void setParam(int param, int value) {
        setParameter(classID, param, value);
    }
    
    public void setParam(VPXDecConfig config) {
        setParam(VPXDecConfig.PARAM_DECODER_THREAD, config.getThreadCount());
        // Native parameters are plain ints, so each boolean is sent as 1 or 0.
        setParam(VPXDecConfig.PARAM_DECODER_ERROR_CONCEALMENT, config.isErrorConcealment() ? 1 : 0);
        setParam(VPXDecConfig.PARAM_DECODER_POST_PROCESS, config.isPostProcess() ? 1 : 0);
    }
    
    
    public void initiate() throws InstantiationException {
        int ret = initiate(classID);
        if(ret!= 0) {
            throw new InstantiationException("Decoder initiation failed with error code: " + ret);
        }
    }
    
    
    public int decode(byte[] data, int offset, int dataSize, int[] output) {
        return decode(classID, data, offset, dataSize, output);
    }
    
    
    public int destroy() {
        return destroy(classID);
    }

}
