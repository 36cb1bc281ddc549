/*
 * Carries the encoder settings that Encoder.setParam(VPXEncConfig) sends to native code, one field
 * per parameter code. The constructor takes the frame size and fills every other field with a
 * default. Setters can change any field afterwards, and none of them validates its value. toString
 * lists all nine fields.
 */
package com.solnetro.video.libraries.dlls.codec.vpx;

public class VPXEncConfig {
    
    /**
     * Codes 1 to 9 each pair with one field below. They are sent as bare ints, so changing a
     * number here changes which native setting that call targets.
     */
    public static final int PARAM_TIMEBASE_NUMERATOR = 1;
    public static final int PARAM_TIMEBASE_DENOMINATOR = 2;
    public static final int PARAM_FRAME_WIDTH = 3;
    public static final int PARAM_FRAME_HEIGHT = 4;
    public static final int PARAM_TARGET_BITRATE = 5;
    public static final int PARAM_MINIMUM_KEYFRAME_DIST = 6;
    public static final int PARAM_MAXIMUM_KEYFRAME_DIST = 7;
    public static final int PARAM_VPX_IMAGE_FORMAT = 8;
    public static final int PARAM_DURATION = 9;
    
    public static final int VPX_IMG_FMT_I420 = 0x102;
    
    public static final long VPX_DL_REALTIME            = 1;
    public static final long VPX_DL_GOOD_QUALITY         = 1000000;
    public static final long VPX_DL_BEST_QUALITY          = 0;
    
    
    private int frameWidth;
    private int frameHeight;
    private int timebaseNumerator;
    private int timebaseDenominator;
    private int targetBitrate;
    private int minKeyFrameDist;
    private int maxKeyFrameDist;
    private int imageFormat;
    private int frameDuration;

    
    
    /**
     * Only width and height come from the caller, and nothing checks that they are positive.
     */
    public VPXEncConfig(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    
        // A 1/5 timebase with the frameDuration of 1 set below means each frame spans one tick of
        // 1/5, so five frames make up one timebase unit.
        this.timebaseNumerator = 1;
        this.timebaseDenominator = 5;
        
        this.targetBitrate = 1500;
        
        // With the minimum equal to the maximum, the keyframe distance is held at a single value
        // of 5 frames unless a setter changes one of them.
        this.minKeyFrameDist = 5;// min interval keyframe
        this.maxKeyFrameDist = 5;// max interval keyframe

        // The format code is passed to native code as an int, unchanged.
        this.imageFormat = VPX_IMG_FMT_I420;
        this.frameDuration = 1;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public int getTimebaseNumerator() {
        return timebaseNumerator;
    }

    public void setTimebaseNumerator(int timebaseNumerator) {
        this.timebaseNumerator = timebaseNumerator;
    }

    public int getTimebaseDenominator() {
        return timebaseDenominator;
    }

    public void setTimebaseDenominator(int timebaseDenominator) {
        this.timebaseDenominator = timebaseDenominator;
    }

    public int getTargetBitrate() {
        return targetBitrate;
    }

    public void setTargetBitrate(int targetBitrate) {
        this.targetBitrate = targetBitrate;
    }

    public int getMinKeyFrameDist() {
        return minKeyFrameDist;
    }

    public void setMinKeyFrameDist(int minKeyFrameDist) {
        this.minKeyFrameDist = minKeyFrameDist;
    }

    public int getMaxKeyFrameDist() {
        return maxKeyFrameDist;
    }

    public void setMaxKeyFrameDist(int maxKeyFrameDist) {
        this.maxKeyFrameDist = maxKeyFrameDist;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }

    public int getFrameDuration() {
        return frameDuration;
    }

    public void setFrameDuration(int frameDuration) {
        this.frameDuration = frameDuration;
    }

    
    /**
     * Puts each field on its own tab-indented line inside braces. The order matches
     * Encoder.setParam, except that width and height come first here.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VPXEncConfig{");
        sb.append("\n\tframeWidth=").append(frameWidth);
        sb.append("\n\tframeHeight=").append(frameHeight);
        sb.append("\n\ttimebaseNumerator=").append(timebaseNumerator);
        sb.append("\n\ttimebaseDenominator=").append(timebaseDenominator);
        sb.append("\n\ttargetBitrate=").append(targetBitrate);
        sb.append("\n\tminKeyFrameDist=").append(minKeyFrameDist);
        sb.append("\n\tmaxKeyFrameDist=").append(maxKeyFrameDist);
        sb.append("\n\timageFormat=").append(imageFormat);
        sb.append("\n\tframeDuration=").append(frameDuration);
        sb.append("\n}");
        return sb.toString();
    }
    
}
