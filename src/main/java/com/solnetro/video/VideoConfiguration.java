/*
 * Holds video settings: a fixed Resolution.HD1080 with a VPX encoder config sized from it and a
 * decoder config, plus mutable fps, max resolution and bytes per pixel.
 */
package com.solnetro.video;

import com.solnetro.video.libraries.dlls.codec.vpx.VPXDecConfig;
import com.solnetro.video.libraries.dlls.codec.vpx.VPXEncConfig;

public class VideoConfiguration {
    private final Resolution resolution;
    private final VPXEncConfig encConfig;

    private final VPXDecConfig decConfig;
    private int fps;
    private int maxResolution;

    private int bytePerPixel;

    public VideoConfiguration() {
        this.resolution = Resolution.HD1080;
        // The encoder config is sized once from the resolution, and both fields are final, so the
        // encoder size cannot change later.
        this.encConfig = new VPXEncConfig(resolution.getWidth(), resolution.getHeight());
        this.decConfig = new VPXDecConfig();
        // Defaults are 5 fps, maxResolution 2 and 4 bytes per pixel; the setters change only these
        // fields and never encConfig.
        this.fps = 5;
        this.maxResolution = 2;
        this.bytePerPixel = 1 * 4;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public VPXEncConfig getEncConfig() {
        return encConfig;
    }

    public VPXDecConfig getDecConfig() {
        return decConfig;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getMaxResolution() {
        return maxResolution;
    }

    public void setMaxResolution(int maxResolution) {
        this.maxResolution = maxResolution;
    }

    public int getBytePerPixel() {
        return bytePerPixel;
    }

    public void setBytePerPixel(int bytePerPixel) {
        this.bytePerPixel = bytePerPixel;
    }
}
