/*
 * Runs a thread that takes decoded YUV frames from an input queue and converts each one with the
 * native YUV_converter into a buffer of four bytes per pixel. It packs those bytes into the int
 * pixels of a pooled BufferedImage and offers that image to the output queue. In YUVConversion
 * debug mode, the last instance constructed is also kept in a static field so that offerFrame can
 * feed it from anywhere. shutdown stops the loop and returns queued images and frames to their
 * pools.
 */
package com.solnetro.video.streams.screen_share;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.video.BufferedImageQueue;
import com.solnetro.video.Resolution;
import com.solnetro.video.VideoFrame;
import com.solnetro.video.libraries.dlls.yuv.YUV_converter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YuvToRGBConverter extends Thread {

    private final Logger logger;
    private volatile boolean running;
    private final Resolution resolution;
    private LinkedBlockingQueue<VideoFrame> inputFrames;
    private LinkedBlockingQueue<BufferedImage> outputFrames;
    private final YUV_converter yuvConverterConverter;

    /**
     * Set only in YUVConversion mode; when it is null, offerFrame drops the frame.
     */
    private static YuvToRGBConverter currentInstance=null;

    public YuvToRGBConverter(LinkedBlockingQueue<VideoFrame> inputFrames, LinkedBlockingQueue<BufferedImage> outputFrames, Resolution resolution) {
        super("ResizeThreadDecoder[" + resolution.getWidth() + "x" + resolution.getHeight() + "]");
        this.inputFrames = inputFrames;
        this.outputFrames = outputFrames;
        this.resolution = resolution;
        logger = LoggerFactory.getLogger(getName());
        yuvConverterConverter = new YUV_converter();

        if(Configurations.debugScreenMode== MirrorMode.YUVConversion) {
            currentInstance=this;
        }
    }

    public static void offerFrame(VideoFrame eFrame){
        if(currentInstance!=null) {
            currentInstance.inputFrames.offer(eFrame);
        }

    }

    @Override
    public void run() {
        running = true;
        // Sized from the constructor's resolution, so 1280x720 gives 3,686,400 bytes. It grows
        // when a larger frame arrives and never shrinks.
        byte [] tempData = new byte[resolution.getWidth() * resolution.getHeight() * 4];
        logger.debug("{} started successfully", getName());
        while (running) {
            try {
                VideoFrame queueObject = inputFrames.take();

                if(tempData.length < queueObject.getWidth() * queueObject.getHeight() * 4)
                    tempData = new byte[queueObject.getWidth() * queueObject.getHeight() * 4];

                long start = System.currentTimeMillis();


                // The converter's returned byte count becomes the frame length and sets how many
                // bytes get packed into pixels.
                queueObject.len =    yuvConverterConverter.yuvToRgb(queueObject.data, queueObject.offset, tempData, 0, queueObject.getWidth(), queueObject.getHeight());

                BufferedImage image= BufferedImageQueue.getImage(queueObject.getWidth(), queueObject.getHeight());
                int [] imageData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

                // Four bytes make one pixel, so a length of 3,686,400 fills 921,600 ints.
                convertByteToPixelInt(tempData,0,queueObject.len,imageData,0);

                long end = System.currentTimeMillis();

                if(Configurations.getInstance().isLogSSDebug())
                    logger.debug("Converted YUV to RGB. Time taken: {} ms. queue size: {}", (end-start), inputFrames.size());

                long t = System.currentTimeMillis();
                // Only frames taller than 1000 pixels log their latency, measured as the current
                // time minus the frame timestamp.
                if (queueObject.getHeight() > 1000)
                    LoggerInterface.TimeDiff.debug("{}: {},{},{}", queueObject.frameType, t, queueObject.timestamp, (t - queueObject.timestamp));
                // The frame goes back to its pool before the image is offered; the consumer then
                // owns the image.
                VideoFrame.freeFrame(queueObject);
                outputFrames.offer(image);

            } catch (Exception e) {
                if (running) {
                    logger.error("Exception while resizing image", e);
                }
            }
        }
    }

    /**
     * Packs each group of four bytes into one int in A, R, G, B order, high byte first. The length
     * is expected to be a multiple of four, and the method returns the number of ints written; for
     * example, a length of 8 writes 2.
     */
    public static int convertByteToPixelInt(byte[] pixels,int offset ,int length,int[] intpixels,int intOffset){
        // Starts one below intOffset so that the first increment lands on intOffset.
        int outIndex=intOffset-1;
        for(int i=0;i<length;) {
            outIndex=outIndex+1;
            intpixels[outIndex] = 0;
            intpixels[outIndex] |= (0xff & pixels[offset+i++]) << 24;     // A
            intpixels[outIndex] |= (0xff & pixels[offset+i++]) << 16;     // R
            intpixels[outIndex] |= (0xff & pixels[offset+i++]) << 8;     // G
            intpixels[outIndex] |= (0xff & pixels[offset+i++]) << 0;     // B
        }
        return outIndex-intOffset+1;
    }

    public void shutdown() {
        // The interrupt wakes run() from take(), and the queues are set to null after draining,
        // so run() fails on its next use of them; that exception is swallowed because running is
        // false.
        running = false;
        interrupt();
        for (BufferedImage image : outputFrames) {
            BufferedImageQueue.freeImage(image);
        }
        outputFrames.clear();
        outputFrames = null;

        for(VideoFrame queueObject: inputFrames){
            VideoFrame.freeFrame(queueObject);
        }
        inputFrames.clear();
        inputFrames = null;

        logger.warn("{} stopped successfully.", getName());
    }

}
