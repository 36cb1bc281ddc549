/*
 * Wraps a native VPX encoder the same way the decoder wrapper does: a per-class counter gives each
 * instance an id, and every native call carries it. Settings go in through setParam, either one
 * code at a time or all nine fields of a VPXEncConfig. Then initiate, encode and destroy forward
 * their arguments with the same id.
 */
package com.solnetro.video.libraries.dlls.codec.vpx;

import com.solnetro.core.util.LibraryLoader;

public class Encoder {
    static {
        LibraryLoader.loadLibrary("lib/video/vpx");
    }
    
    private static int ID = 0;
    
    // identifies this instance's encoder on the native side
    private final int classID = nextId();
    
    /**
     * Being static and synchronized, this locks Encoder.class, so concurrent constructions get
     * distinct ids. This counter is separate from the decoder's, so both classes start at 0.
     */
    private static synchronized int nextId() {
        return ID++;
    }
    
    
    public Encoder() {

        create(classID);
    }
    
    
    private native void create(int id);
    
    private native void setParameter(int id, int param, int value);
    
    private native int initiate(int id);
    
    private native int encode(int id, byte[] data, int length, int pts, long duration, int[] frm_index);
    
    private native int destroy(int id);
    
    
    
    
    public void setParam(int param, int value) {
        setParameter(classID, param, value);
    }
    
    
    public void setParam(VPXEncConfig config) {
        setParam(VPXEncConfig.PARAM_TIMEBASE_NUMERATOR, config.getTimebaseNumerator());
        setParam(VPXEncConfig.PARAM_TIMEBASE_DENOMINATOR, config.getTimebaseDenominator());
        setParam(VPXEncConfig.PARAM_FRAME_WIDTH, config.getFrameWidth());
        setParam(VPXEncConfig.PARAM_FRAME_HEIGHT, config.getFrameHeight());
        setParam(VPXEncConfig.PARAM_TARGET_BITRATE, config.getTargetBitrate());
        setParam(VPXEncConfig.PARAM_MINIMUM_KEYFRAME_DIST, config.getMinKeyFrameDist());
        setParam(VPXEncConfig.PARAM_MAXIMUM_KEYFRAME_DIST, config.getMaxKeyFrameDist());
        setParam(VPXEncConfig.PARAM_VPX_IMAGE_FORMAT, config.getImageFormat());
        setParam(VPXEncConfig.PARAM_DURATION, config.getFrameDuration());
    }
    
    
    /**
     * Any nonzero native result becomes an exception, so a normal return is always 0.
     */
    public int initiate() throws InstantiationException {
        int ret = initiate(classID);
        if(ret!= 0) {
            throw new InstantiationException("Encoder initiation failed with error code: " + ret);
        }
        
        return ret;
    }
    
    
    public int encode(byte[] data, int length, int pts, long duration, int[] output) {
        return encode(classID, data, length, pts, duration, output);
    }
    
    
    public int destroy() {
        return destroy(classID);
    }
    
}
