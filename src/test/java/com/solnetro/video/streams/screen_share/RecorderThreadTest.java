/*
 * Paints a 64-by-64 window of a known colour in the top-left corner of the default screen. It then
 * captures the screen through RecorderThread, converts the pixels into the frame's bytes, and
 * checks the frame's size and one pixel's colour.
 */
package com.solnetro.video.streams.screen_share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.solnetro.video.VideoConfiguration;
import com.solnetro.video.VideoFrame;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;

import org.junit.jupiter.api.Test;

class RecorderThreadTest {

    @Test
    void capturedScreenLandsInTheFrameAsArgbBytes() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display, e.g. xvfb-run");
        GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        Rectangle bounds = screen.getDefaultConfiguration().getBounds();
        // A Window has no title bar or border, so its background covers the pixel checked below.
        Window window = new Window(null);
        window.setBackground(new Color(10, 200, 30));
        window.setBounds(bounds.x, bounds.y, 64, 64);
        window.setVisible(true);
        // Flushes pending AWT events; the sleep gives the window time to be painted before
        // capture.
        new Robot().waitForIdle();
        Thread.sleep(300);
        try {
            RecorderThread recorder = new RecorderThread(screen, null, null, null, new VideoConfiguration());
            VideoFrame frame = VideoFrame.getInstance();
            int[] pixels = new int[1920 * 1080];

            int length = recorder.captureFullScreen(pixels, frame);
            frame.len = RecorderThread.convertToARGBBytes(pixels, 0, length, frame.data, frame.offset);

            // The screen size is capped at 1920x1080 and rounded down to even: a width of 1367
            // gives 1366.
            assertEquals(Math.min(bounds.width, 1920) & ~1, frame.getWidth());
            assertEquals(Math.min(bounds.height, 1080) & ~1, frame.getHeight());
            assertEquals(frame.getWidth() * frame.getHeight() * 4, frame.len);
            // Pixel (20, 20) at four bytes each: byte 0 is alpha, bytes 1-3 red, green, blue.
            int pixel = frame.offset + (20 * frame.getWidth() + 20) * 4;
            assertEquals(10, frame.data[pixel + 1] & 0xFF);
            assertEquals(200, frame.data[pixel + 2] & 0xFF);
            assertEquals(30, frame.data[pixel + 3] & 0xFF);
        } finally {
            window.dispose();
        }
    }
}
