/*
 * Captures the shared screen or window on a dedicated thread, turns each new image into ARGB bytes
 * in a pooled VideoFrame, and queues it for an RGBToYuvConverter that receives the same queue at
 * construction. The run loop picks a capture path from whichever source field is set and the
 * detected OS. Captures alternate between two int arrays so each image can be compared with the
 * last one that differed, and unchanged images are dropped. Windows captures go through GDI into a
 * native Memory buffer, while macOS and Linux copy from a BufferedImage. After each pass the loop
 * sleeps to hold the configured FPS, or the encoder's slower average time when the converter queue
 * backs up.
 */
package com.solnetro.video.streams.screen_share;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.core.util.ArraysUtil;
import com.solnetro.core.util.logUtils.LoggerInterface;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.video.VideoConfiguration;
import com.solnetro.video.VideoFrame;
import com.solnetro.video.streams.screen_share.util.mac.MacDisplayInfo;
import com.solnetro.video.streams.screen_share.util.mac.MacWindowInfo;
import com.solnetro.video.streams.screen_share.util.mac.ScreenUtilMac;
import com.solnetro.video.streams.screen_share.util.windows.ScreenUtil;
import com.solnetro.video.streams.screen_share.util.windows.WindowInfo;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.GDI32Util;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;

import java.awt.AWTException;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs until shutdown clears the running flag, then exits after the current pass and its sleep
 * finish.
 */
public class RecorderThread extends Thread {

    private final Logger logger = LoggerFactory.getLogger(getName());
    public static final int one_sec_in_millis = 1000;
    public static final int one_sec_in_micros = 1000_000;
    private Robot robot;
    /**
     * Volatile because shutdown writes it from another thread while run polls it once per pass.
     */
    private volatile boolean running = true;
    /**
     * Producer side of the frame queue: run offers only frames that changed and converted to a
     * non-zero length, and the converter built in the constructor holds the same queue.
     */
    private final LinkedBlockingQueue<VideoFrame> capturedFrames = new LinkedBlockingQueue<>();

    //Only one not null within 4 params
    private final GraphicsDevice sharedScreen;
    private final MacDisplayInfo sharedScreenMac;
    private final WindowInfo sharedWindow;
    private final MacWindowInfo sharedWindowMac;

    /**
     * Native staging area for GDI32.GetDIBits on Windows, sized once to the largest screen width
     * times height times bytes per pixel, so both Windows capture paths can reuse it.
     */
    private final Memory buffer;
    private final VideoConfiguration configuration;
    private RGBToYuvConverter rgbToYuvConverter;

    /**
     * Reused between full-screen Windows captures, with its header fields rewritten on each call.
     */
    private WinGDI.BITMAPINFO bmi;
    private double scalingFactor_x;
    private double scalingFactor_y;
    private Rectangle captureRect;
    /**
     * Looked up from sharedScreen only while a scaling factor is still zero, in practice on the
     * first full-screen Windows capture, and reused after that.
     */
    private GraphicsConfiguration graphicsConfiguration;
    private WinDef.HDC hdcWindow;
    private WinDef.HDC hdcMemDC;
    private WinDef.HBITMAP hBitmap;
    /**
     * Milliseconds to wait between captures; run recomputes it on every pass, so a value set
     * through setInterval lasts only until the next pass.
     */
    private int interval;

    /**
     * Exactly one of the four source arguments is expected to be non-null, and run chooses the
     * capture path from that. Starting the thread does not start the converter; run does that
     * after its own setup succeeds.
     */
    public RecorderThread(GraphicsDevice sharedScreen, MacDisplayInfo sharedScreenMac, WindowInfo sharedWindow, MacWindowInfo sharedWindowMac, VideoConfiguration configuration) {
        super("ScreenRecorder");
        this.sharedScreen = sharedScreen;
        this.sharedScreenMac = sharedScreenMac;
        this.sharedWindow = sharedWindow;
        this.sharedWindowMac = sharedWindowMac;
        // Only macOS uses ScreenUtilMac for the buffer size; Windows, Linux and any other OS size
        // it from ScreenUtil.
        if (OSDetector.getOsType() == OSDetector.OsType.MAC_OS)
            this.buffer = new Memory((long) ScreenUtilMac.getInstance().getScreenMaxWidth() * ScreenUtilMac.getInstance().getScreenMaxHeight() * configuration.getBytePerPixel());
        else
            this.buffer = new Memory((long) ScreenUtil.getInstance().getScreenMaxWidth() * ScreenUtil.getInstance().getScreenMaxHeight() * configuration.getBytePerPixel());
        this.configuration = configuration;
        rgbToYuvConverter = new RGBToYuvConverter(configuration, capturedFrames);
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Allocates both pixel arrays at the largest screen size, starts the converter, and then loops
     * through capture, compare, convert and sleep until running turns false.
     */
    @Override
    public void run() {
        // Fallback of one frame per second, replaced below when the configured FPS is positive; it
        // is also the retry delay if an early pass fails.
        interval = one_sec_in_millis;
        Rectangle rectangle = null;
        int frame_count = 0;
        boolean counter = false;
        boolean match = false;
        int match_count = 0;
        // The two arrays swap roles as current and previous capture. counter chooses which one
        // receives the next capture.
        int[] reusablePixelsArray, reusablePixelsArray2;
        try {
            if (OSDetector.getOsType() == OSDetector.OsType.MAC_OS) {
                reusablePixelsArray = new int[ScreenUtilMac.getInstance().getScreenMaxWidth() * ScreenUtilMac.getInstance().getScreenMaxHeight()];
                reusablePixelsArray2 = new int[ScreenUtilMac.getInstance().getScreenMaxWidth() * ScreenUtilMac.getInstance().getScreenMaxHeight()];
            } else {
                reusablePixelsArray = new int[ScreenUtil.getInstance().getScreenMaxWidth() * ScreenUtil.getInstance().getScreenMaxHeight()];
                reusablePixelsArray2 = new int[ScreenUtil.getInstance().getScreenMaxWidth() * ScreenUtil.getInstance().getScreenMaxHeight()];
            }

            logger.debug("{} started successfully", getName());
            if (configuration.getFps() > 0)
                interval = 1000 / configuration.getFps();
        } catch (Exception e) {
            logger.error("Exception while starting: {}", getName(), e);
            return;
        }

        long matchCheckStart = 0L, matchCheckEnd = 0L, rgbConvertionStart = 0L, rgbConvertionEnd = 0L;
        rgbToYuvConverter.start();
        while (running) {
            try {
                long start = System.nanoTime();
                // Every path below either offers this pooled frame to the queue or hands it back
                // with VideoFrame.freeFrame.
                VideoFrame videoFrame = VideoFrame.getInstance();
                int length = 0;
                match = false;
                // Capture alternates between the two arrays so the new frame can be compared with the previous one
                if (sharedScreen == null && sharedScreenMac == null) {
                    // Window capture on macOS or Windows; on any other OS length stays 0 and the
                    // frame is freed below.
                    if (OSDetector.getOsType() == OSDetector.OsType.MAC_OS)
                        length = captureWindowMac(counter ? reusablePixelsArray : reusablePixelsArray2, 0, sharedWindowMac, videoFrame);
                    else if (OSDetector.getOsType() == OSDetector.OsType.WINDOWS)
                        length = captureWindow(counter ? reusablePixelsArray : reusablePixelsArray2, 0, sharedWindow, videoFrame);
                    matchCheckStart = System.nanoTime();
                    // Compares the first length pixels of both arrays. The first capture is
                    // compared against a zero-filled array, so it counts as a change unless the
                    // image is all zero.
                    match = ArraysUtil.isEqual(reusablePixelsArray, reusablePixelsArray2, length);
                    matchCheckEnd = System.nanoTime();
                } else {
                    length = captureFullScreen(counter ? reusablePixelsArray : reusablePixelsArray2, videoFrame);
                    matchCheckStart = System.nanoTime();
                    match = ArraysUtil.isEqual(reusablePixelsArray, reusablePixelsArray2, length);
                    matchCheckEnd = System.nanoTime();
                }
                // A zero length covers debug mirror mode, a minimized window and a failed capture;
                // a zero dimension also means there is nothing to send.
                if (length == 0)
                    VideoFrame.freeFrame(videoFrame);
                else if (videoFrame.getHeight() == 0 || videoFrame.getWidth() == 0) {
                    VideoFrame.freeFrame(videoFrame);
                } else if (!match) {
                    rgbConvertionStart = System.nanoTime();
                    // Four bytes per pixel, so a 1920x1080 capture of 2,073,600 pixels fills
                    // 8,294,400 bytes of videoFrame.data from its offset.
                    videoFrame.len = convertToARGBBytes(counter ? reusablePixelsArray : reusablePixelsArray2, 0, length, videoFrame.data, videoFrame.offset);
                    rgbConvertionEnd = System.nanoTime();
                    if (videoFrame.len == 0)
                        VideoFrame.freeFrame(videoFrame);
                    else {
                        videoFrame.timestamp = System.currentTimeMillis();
                        capturedFrames.offer(videoFrame);
                    }
                } else {
                    VideoFrame.freeFrame(videoFrame);
                }
                // The arrays are swapped only after a change. On a match the next capture
                // overwrites the same array, and the other one keeps the last frame that was sent
                // for comparison.
                if (!match)
                    counter = !counter;
                frame_count++;
                String type = "FULL_SCREEN";
                // Used only in log messages; a Mac display share also has a null sharedScreen, so
                // it is labelled as a window here.
                if (sharedScreen == null) {
                    type = "APP__WINDOW";
                }

                long end = System.nanoTime();
                long timeTaken = (end - start) / 1000000;

                //If the pre-encoded queue grows and encoding is slower than the configured FPS, use the encoder's average time as interval
                if (rgbToYuvConverter.getPreEncoded_queueSize() >= configuration.getFps() && EncoderThread.getAverageTime() > 1000 / configuration.getFps()) {
                    interval = EncoderThread.getAverageTime();
                } else
                    interval = 1000 / configuration.getFps();
                // Example: at 25 fps the interval is 40 ms, and a pass that took 15 ms sleeps 25
                // ms. At 20 fps, with 20 or more frames waiting before encoding and an encoder
                // average of 70 ms, the interval becomes 70 ms instead of 50.
                long sleepTime = interval - timeTaken;
                if (sleepTime < 0)
                    sleepTime = 0;

                if (length > 0 && Configurations.getInstance().isLogSSDebug())
                    logger.debug("Recorded screen type {} length: {} date_time required: {} ms. sleep date_time: {}", type, length, timeTaken, sleepTime);
                LoggerInterface.RecorderThread.debug("t {}{} type {} captureTime {}ms match {} match_time {}ms conversion {}ms sleep {}ms interval {}ms length {}->{} res {}x{} frameCount {}",
                        videoFrame.timestamp, match ? "  (skipping)" : "", type, timeTaken, match, (matchCheckEnd - matchCheckStart) / 1000000, (rgbConvertionEnd - rgbConvertionStart) / 1000000, sleepTime, interval,
                        length, videoFrame.len, videoFrame.getWidth(), videoFrame.getHeight(), frame_count);
                // Sleep time is clamped to zero, so a pass slower than the interval starts the
                // next capture at once.
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                // A failed pass is logged and retried after one interval, and an interrupt during
                // that wait is ignored, so only shutdown ends the loop.
                logger.error("Exception while recording screen.", e);
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Captures a window using {@link GDI32Util#getScreenshot(WinDef.HWND)}
     *
     * @param array      the array to capture the window in
     * @param offset     offset in the array
     * @param hWnd       the window to capture
     * @param videoFrame the frame receiving the captured dimensions
     * @return the number of pixels captured.
     */
    private int captureWindow(int[] array, int offset, WinDef.HWND hWnd, VideoFrame videoFrame) {
        BufferedImage bufferedImage = GDI32Util.getScreenshot(hWnd);
        // In debug mirror mode the image goes to PlayerThread instead of the encoder, and
        // returning 0 makes run free the frame.
        if (Configurations.debugScreenMode == MirrorMode.Record) {
            bufferedImage.setRGB(0, 0, videoFrame.getWidth(), videoFrame.getHeight(), array, 0, videoFrame.getWidth());
            PlayerThread.offerFrame(bufferedImage);
            return 0;
        }

        // The cast requires an int-backed raster, and the whole pixel array is copied, so the
        // target array must have room for width times height ints after offset.
        int[] data = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
        System.arraycopy(data, 0, array, offset, data.length);
        videoFrame.setWidth(bufferedImage.getWidth());
        videoFrame.setHeight(bufferedImage.getHeight());
        return data.length;
    }

    /**
     * Writes the image as PNG under the Desktop folder in the user's home directory; a write
     * failure only prints its stack trace.
     */
    private void saveBufferedImage(BufferedImage bufferedImage, String name) {
        // Specify the file path where the image will be saved
        File outputFile = new File(System.getProperty("user.home") + "/Desktop/" + name);

        try {
            // Use ImageIO to write the BufferedImage to the specified file
            ImageIO.write(bufferedImage, "png", outputFile);
            System.out.println("Image saved successfully.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures a full screen
     *
     * @param pixels     the raw argb int array to capture the image into
     * @param videoFrame the frame receiving the captured dimensions
     * @return number of pixels captured
     */
    public int captureFullScreen(int[] pixels, VideoFrame videoFrame) throws AWTException {
        // macOS captures the chosen display by its ID, Linux goes through an AWT Robot, and both
        // share the copy-out code below.
        if (OSDetector.getOsType() == OSDetector.OsType.MAC_OS || OSDetector.getOsType() == OSDetector.OsType.LINUX) {
            BufferedImage bufferedImage = OSDetector.getOsType() == OSDetector.OsType.LINUX ? captureScreenLinux()
                    : ScreenUtilMac.getInstance().createBufferedImageOfFullScreen(sharedScreenMac.displayID);
            if (Configurations.debugScreenMode == MirrorMode.Record) {
                PlayerThread.offerFrame(bufferedImage);
                return 0;
            }

            int[] data = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
            System.arraycopy(data, 0, pixels, 0, data.length);
            videoFrame.setWidth(bufferedImage.getWidth());
            videoFrame.setHeight(bufferedImage.getHeight());
            return data.length;
        } else {
            // Windows path: the display's default transform supplies the scale that turns logical
            // bounds into physical pixels.
            if (scalingFactor_x == 0 || scalingFactor_y == 0) {
                graphicsConfiguration = sharedScreen.getDefaultConfiguration();
            }
            scalingFactor_x = graphicsConfiguration.getDefaultTransform().getScaleX();
            scalingFactor_y = graphicsConfiguration.getDefaultTransform().getScaleY();
            captureRect = graphicsConfiguration.getBounds();
            if (captureRect == null) {
                LoggerInterface.RecorderThread.error("captureRect is null");
                return 0;
            }
            // Example: logical bounds of 1920x1080 at a scale of 1.25 become ceil(2400) by
            // ceil(1350), so 2400x1350 pixels are copied from the display's top-left corner.
            captureRect.setBounds((int) captureRect.getX(), (int) captureRect.getY(), (int) Math.ceil(captureRect.getWidth() * scalingFactor_x), (int) Math.ceil(captureRect.getHeight() * scalingFactor_y));

            // Gets the DC of the whole screen; it is released at the end of this method, after the
            // memory DC and bitmap are deleted.
            hdcWindow = User32.INSTANCE.GetDC(null);
            int screenWidth = captureRect.width;
            int screenHeight = captureRect.height;

            hdcMemDC = GDI32.INSTANCE.CreateCompatibleDC(hdcWindow);
            hBitmap = GDI32.INSTANCE.CreateCompatibleBitmap(hdcWindow, screenWidth, screenHeight);
            // Select the bitmap into the compatible device context
            WinNT.HANDLE hOld = GDI32.INSTANCE.SelectObject(hdcMemDC, hBitmap);
            // Perform the bit-block transfer (BitBlt) from the screen to the bitmap
            GDI32.INSTANCE.BitBlt(hdcMemDC, 0, 0, screenWidth, screenHeight, hdcWindow, captureRect.x, captureRect.y,
                    0x00CC0020); // SRCCOPY

            int pixelsLen = screenWidth * screenHeight;

            if (bmi == null)
                bmi = new WinGDI.BITMAPINFO();
            bmi.bmiHeader.biWidth = screenWidth;
            // A negative height asks GetDIBits for top-down rows, so row 0 in the buffer is the
            // top of the screen, matching the array order.
            bmi.bmiHeader.biHeight = -screenHeight;
            bmi.bmiHeader.biPlanes = 1;
            bmi.bmiHeader.biBitCount = 32;
            bmi.bmiHeader.biCompression = WinGDI.BI_RGB;
            bmi.bmiHeader.biSizeImage = pixelsLen * 4;

            GDI32.INSTANCE.GetDIBits(
                    hdcMemDC,
                    hBitmap,
                    0,
                    screenHeight,
                    buffer,
                    bmi,
                    WinGDI.DIB_RGB_COLORS
            );

            // Reads pixelsLen 32-bit values; each int holds one pixel in the layout that
            // convertToARGBBytes later splits into four bytes.
            buffer.read(0, pixels, 0, pixelsLen);
            // Clean up resources
            GDI32.INSTANCE.SelectObject(hdcMemDC, hOld);
            // Freed only after the original object is selected back into the memory DC, since a
            // bitmap cannot be deleted while it is selected.
            GDI32.INSTANCE.DeleteObject(hBitmap);
            GDI32.INSTANCE.DeleteDC(hdcMemDC);
            User32.INSTANCE.ReleaseDC(null, hdcWindow);
            videoFrame.setWidth(screenWidth);
            videoFrame.setHeight(screenHeight);
            // The count is capped at the array length, so the pixel comparison and conversion
            // never index past the array.
            return Math.min(screenWidth * screenHeight, pixels.length);
        }

    }

    /**
     * The Robot is created once for sharedScreen and reused for later captures.
     */
    private BufferedImage captureScreenLinux() throws AWTException {
        if (robot == null)
            robot = new Robot(sharedScreen);
        // A larger screen is cropped to the frame buffer; even sizes suit the YUV conversion.
        Rectangle bounds = sharedScreen.getDefaultConfiguration().getBounds();
        // Example: a 1921x1081 screen with larger maximums becomes 1920x1080, because clearing the
        // lowest bit rounds each side down to an even number.
        bounds.setSize(Math.min(bounds.width, ScreenUtil.getInstance().getScreenMaxWidth()) & ~1,
                Math.min(bounds.height, ScreenUtil.getInstance().getScreenMaxHeight()) & ~1);
        return robot.createScreenCapture(bounds);
    }

    /**
     * Returns 0 without touching the array or frame size when the Mac helper gives no image for
     * the window ID.
     */
    private int captureWindowMac(int[] array, int offset, MacWindowInfo sharedWindow, VideoFrame videoFrame) {
        int bufferSize = 0;
        BufferedImage bufferedImage = ScreenUtilMac.getInstance().createBufferedImage(sharedWindow.windowID);
        if (bufferedImage == null) {
            return 0;
        }
        if (Configurations.debugScreenMode == MirrorMode.Record) {
            PlayerThread.offerFrame(bufferedImage);
            return 0;
        }

        // Copies the full window image; the window must fit inside the array, which is sized to
        // the largest screen.
        int[] data = ((DataBufferInt) bufferedImage.getRaster().getDataBuffer()).getData();
        System.arraycopy(data, 0, array, offset, data.length);
        videoFrame.setWidth(bufferedImage.getWidth());
        videoFrame.setHeight(bufferedImage.getHeight());
        return data.length;
    }

    /**
     * Clamps the window size to the largest screen and to even sides, sets that size on the frame,
     * and copies the window's pixels into the array through a temporary memory DC and bitmap. Any
     * GDI failure is raised as a Win32Exception only after every handle is released.
     */
    private int captureWindow(int[] array, int offset, WindowInfo sharedWindow, VideoFrame videoFrame) {
        int bufferSize = 0;
        WinDef.RECT rect = sharedWindow.getRectangle();
        if (!User32.INSTANCE.GetWindowRect(sharedWindow.getHandle(), rect)) {
            LoggerInterface.RecorderThread.error("unable to get the shared window rect");
            throw new Win32Exception(Native.getLastError());
        }
        // Example: a 1367x769 window within the maximums becomes 1366x768 after the odd-size steps
        // below.
        int width = rect.right - rect.left, height = rect.bottom - rect.top;
        if (width > ScreenUtil.getInstance().getScreenMaxWidth())
        {
            LoggerInterface.RecorderThread.debug("Exceeded max width :" + width + " new width * height => " + ScreenUtil.getInstance().getScreenMaxWidth() + " * " + height);
            width = ScreenUtil.getInstance().getScreenMaxWidth();
        }
        if (height > ScreenUtil.getInstance().getScreenMaxHeight()) {
            LoggerInterface.RecorderThread.debug("Exceeded max height :" + height + " new width * height => " + width + " * " + ScreenUtil.getInstance().getScreenMaxHeight());
            height = ScreenUtil.getInstance().getScreenMaxHeight();
        }
        if(width % 2 != 0) {
            LoggerInterface.RecorderThread.debug("odd width :" + width + " new width * height => " + (width-1) + " * " + height);
            width--;
        }
        if(height % 2 != 0){
            LoggerInterface.RecorderThread.debug("odd height :" + height + " new width * height => " + width + " * " + (height-1));
            height--;
        }
        // Checks the size the frame held before this call and only logs; the new size is set right
        // after.
        if(videoFrame.getWidth()<=0||videoFrame.getHeight()<=0) {
            LoggerInterface.RecorderThread.debug("height/width <= 0 ! width * height => " + width + " * " + height);
        }
        videoFrame.setWidth(width);
        videoFrame.setHeight(height);

        WinDef.HDC hdcTarget = User32.INSTANCE.GetDC(sharedWindow.getHandle());
        if (hdcTarget == null) {
            LoggerInterface.RecorderThread.error("unable to get shared window DC");
            throw new Win32Exception(Native.getLastError());
        }

        // A minimized window releases its DC and returns 0, so run frees the frame and keeps the
        // current and previous arrays unchanged.
        WinUser.WINDOWINFO info = sharedWindow.getNativeInfo();
        User32.INSTANCE.GetWindowInfo(sharedWindow.getHandle(), info);
        if ((info.dwStyle & WinUser.WS_MINIMIZE) == WinUser.WS_MINIMIZE) {
            LoggerInterface.RecorderThread.debug("shared window minimized, returning 0");
            User32.INSTANCE.ReleaseDC(sharedWindow.getHandle(), hdcTarget);
            return 0;
        }

        // Capture the shared window into the hdcTarget device context.
        User32.INSTANCE.PrintWindow(sharedWindow.getHandle(), hdcTarget, 3);

        // HDC to hold bitmap during capture
        WinDef.HDC hdcTargetMem = null;
        WinDef.HBITMAP hBitmap = null;
        WinNT.HANDLE hOriginal = null;
        Win32Exception we = null;

        // Each handle stays null until it is created, so the finally block frees only what was
        // acquired.
        try {
            // Create a compatible DC which is used in a BitBlt from the window DC
            hdcTargetMem = GDI32.INSTANCE.CreateCompatibleDC(hdcTarget);

            if (hdcTargetMem == null) {
                throw new Win32Exception(Native.getLastError());
            }

            // Create a compatible bitmap from hdcTarget device context.
            hBitmap = GDI32.INSTANCE.CreateCompatibleBitmap(hdcTarget, videoFrame.getWidth(), videoFrame.getHeight());

            if (hBitmap == null) {
                throw new Win32Exception(Native.getLastError());
            }

            // Select the compatible bitmap into the compatible memory DC.
            hOriginal = GDI32.INSTANCE.SelectObject(hdcTargetMem, hBitmap);
            if (hOriginal == null) {
                throw new Win32Exception(Native.getLastError());
            }

            // Bit-block transfer from our target device context to the memory device context
            if (!GDI32.INSTANCE.BitBlt(hdcTargetMem, 0, 0, videoFrame.getWidth(), videoFrame.getHeight(), hdcTarget, 0, 0,
                    0x00CC0020)) { // SRCCOPY
                throw new Win32Exception(Native.getLastError());
            }

            WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
            bmi.bmiHeader.biWidth = videoFrame.getWidth();
            bmi.bmiHeader.biHeight = -videoFrame.getHeight(); // negative height for a top-down bitmap
            bmi.bmiHeader.biPlanes = 1;
            bmi.bmiHeader.biBitCount = 32;
            bmi.bmiHeader.biCompression = WinGDI.BI_RGB;

            // The copy size comes from the frame, so it matches the bitmap made above.
            int resultOfDrawing = GDI32.INSTANCE.GetDIBits(hdcTarget, hBitmap, 0, videoFrame.getHeight(), buffer, bmi, WinGDI.DIB_RGB_COLORS);

            // Either value is treated as a failed copy, and the last native error becomes the
            // exception.
            if (resultOfDrawing == 0 || resultOfDrawing == W32Errors.ERROR_INVALID_PARAMETER) {
                throw new Win32Exception(Native.getLastError());
            }
            // Width times height pixels are read, already clamped to the screen maximums, so the
            // read fits within the native buffer.
            bufferSize = videoFrame.getWidth() * videoFrame.getHeight();
            buffer.read(0, array, offset, bufferSize);

        } catch (Win32Exception ex) {
            // Held rather than rethrown so the cleanup below always runs. A cleanup failure
            // replaces this exception, and the last failure wins.
            we = ex;
        } finally {
            // The original object goes back into the memory DC first, so the bitmap below is no
            // longer selected when it is deleted.
            if (hOriginal != null) {
                WinNT.HANDLE result = GDI32.INSTANCE.SelectObject(hdcTargetMem, hOriginal);
                if (result == null || WinGDI.HGDI_ERROR.equals(result)) {
                    we = new Win32Exception(Native.getLastError());
                }
            }

            if (hBitmap != null) {
                if (!GDI32.INSTANCE.DeleteObject(hBitmap)) {
                    we = new Win32Exception(Native.getLastError());
                }
            }

            if (hdcTargetMem != null) {
                if (!GDI32.INSTANCE.DeleteDC(hdcTargetMem)) {
                    we = new Win32Exception(Native.getLastError());
                }
            }

            // A failed release throws from inside finally, which replaces any exception held in
            // we.
            if (0 == User32.INSTANCE.ReleaseDC(sharedWindow.getHandle(), hdcTarget)) {
                throw new IllegalStateException("Device context did not release properly.");
            }
        }

        // Raised only after all handles have been released.
        if (we != null) {
            throw we;
        }

        //debug mirror mode: show the captured frame instead of sending it
        if (Configurations.debugScreenMode == MirrorMode.Record) {
            // Builds a viewable copy of the captured pixels for PlayerThread; returning 0 keeps
            // the frame out of the encoder queue.
            BufferedImage image = new BufferedImage(videoFrame.getWidth(), videoFrame.getHeight(), BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, videoFrame.getWidth(), videoFrame.getHeight(), array, 0, videoFrame.getWidth());
            PlayerThread.offerFrame(image);
            return 0;
        }
        // Capped at the array length so callers never read past the array.
        return Math.min(bufferSize, array.length);
    }

    /**
     * Splits each packed int into four bytes in alpha, red, green, blue order, for example
     * 0xFF102030 into FF 10 20 30. The output needs 4 times inputLen bytes from outOffset, and the
     * return value is that byte count, so an empty input returns 0.
     */
    public static int convertToARGBBytes(int[] input, int offset, int inputLen, byte[] output, int outOffset) {
        int alphaBitShift = 24;
        int redBitShift = 16;
        int greenBitShift = 8;
        int blueBitShift = 0;

        int outIdx = outOffset;
        // The shift and mask keep each byte independent of the sign, so an opaque alpha of FF
        // stays FF and is not spread into other bytes.
        for (int i = 0; i < inputLen; i++) {
            output[outIdx++] = (byte) ((input[offset + i] >> alphaBitShift) & 0xFF);
            output[outIdx++] = (byte) ((input[offset + i] >> redBitShift) & 0xFF);
            output[outIdx++] = (byte) ((input[offset + i] >> greenBitShift) & 0xFF);
            output[outIdx++] = (byte) ((input[offset + i] >> blueBitShift) & 0xFF);
        }

        return outIdx - outOffset;
    }

    /**
     * Stops both threads. The recorder finishes its current pass and sleep before it exits, while
     * the converter is told to stop at once.
     */
    public void shutdown() {
        // The loop sees this at its next check, since running is volatile.
        running = false;
        logger.warn("{} stopped successfully.", getName());
        // The converter reference is cleared after shutdown, so a second call skips it instead of
        // stopping it twice.
        if (rgbToYuvConverter != null) {
            rgbToYuvConverter.shutdown();
            rgbToYuvConverter = null;
        }
    }
}
