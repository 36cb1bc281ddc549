/*
 * Holds decoder options that Decoder.setParam(VPXDecConfig) sends as three native parameter codes.
 */
package com.solnetro.video.libraries.dlls.codec.vpx;

public class VPXDecConfig {
    
    /**
     * Codes 10 to 12 do not overlap the encoder's codes 1 to 9.
     */
    public static final int PARAM_DECODER_THREAD = 10;
    public static final int PARAM_DECODER_POST_PROCESS = 11;
    public static final int PARAM_DECODER_ERROR_CONCEALMENT = 12;
    
    /**
     * By default post-processing and error concealment are off and one thread is used.
     */
    private boolean postProcess = false;
    private boolean errorConcealment = false;
    private int threadCount = 1;

    public boolean isPostProcess() {
        return postProcess;
    }

    public void setPostProcess(boolean postProcess) {
        this.postProcess = postProcess;
    }

    public boolean isErrorConcealment() {
        return errorConcealment;
    }

    public void setErrorConcealment(boolean errorConcealment) {
        this.errorConcealment = errorConcealment;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
    
}
