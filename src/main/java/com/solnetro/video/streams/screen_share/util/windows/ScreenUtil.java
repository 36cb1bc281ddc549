/*
 * Lists screens through AWT and top-level windows through a native handle list plus JNA User32 and
 * GDI32 calls, capturing a JavaFX image of each listed window, and takes screen thumbnails. A
 * single instance comes from the synchronized getInstance. The native library and the AWT Robot
 * are set up only on Windows, and getThumbnail uses the JavaFX robot on Linux. getScreenList and
 * getWindowList each clear and refill one list owned by the instance and return that same object,
 * so every call replaces the previous result.
 */
package com.solnetro.video.streams.screen_share.util.windows;

import com.solnetro.conference.Application;
import com.solnetro.core.util.LibraryLoader;
import com.solnetro.utils.configuration.OSDetector;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.platform.win32.GDI32Util;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinGDI;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinUser;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenUtil {
    public static final int STOCK_FILTER_BELL = 0x0;
    public static final int STOCK_FILTER_BOX = 0x1;
    public static final int STOCK_FILTER_CATMULLROM = 0x2;
    public static final int STOCK_FILTER_COSINE = 0x3;
    public static final int STOCK_FILTER_CUBICCONVOLUTION = 0x4;
    public static final int STOCK_FILTER_CUBICSPLINE = 0x5;
    public static final int STOCK_FILTER_HERMITE = 0x6;
    public static final int STOCK_FILTER_LANCZOS3 = 0x7;
    public static final int STOCK_FILTER_LANCZOS8 = 0x8;
    public static final int STOCK_FILTER_MITCHELL = 0x9;
    public static final int STOCK_FILTER_QUADRATIC = 0xa;
    public static final int STOCK_FILTER_QUADRATICBSPLINE = 0xb;
    public static final int STOCK_FILTER_TRIANGLE = 0xc;
    public static final int STOCK_FILTERS = 0xd;

    // SRCCOPY combined with the CAPTUREBLT flag
    public static final int CAPTUREBLT = 0x40CC0020;

    private static ScreenUtil instance;
    private final ArrayList<GraphicsDevice> screenList = new ArrayList<>();
    private final ArrayList<WindowInfo> windowList = new ArrayList<>();

    /**
     * Fixed at 1920x1080 in the constructor.
     */
    private final int screenMaxWidth;
    private final int screenMaxHeight;

    private Robot robot;

    private final Logger logger = LoggerFactory.getLogger(ScreenUtil.class);

    static {
        // Loaded only on Windows, so getApplicationList is callable only there; getWindowList
        // returns before calling it elsewhere.
        if (Application.currentOs == OSDetector.OsType.WINDOWS)
            LibraryLoader.loadLibrary("lib/ui/screen_utils");
        instance = null;
    }

    /**
     * Returns raw window handles as longs; getWindowList wraps each one in a Pointer to get an
     * HWND.
     */
    private native long[] getApplicationList();

    private ScreenUtil() {
        this.screenMaxWidth = 1920;
        this.screenMaxHeight = 1080;

        // On other systems robot stays null; the Linux branch of getThumbnail does not touch it.
        if (Application.currentOs == OSDetector.OsType.WINDOWS) {
            try {
                this.robot = new Robot();
            } catch (AWTException e) {
                logger.error("ReveRobot can't be initialized", e);
            }
        }
    }

    public static synchronized ScreenUtil getInstance() {
        if (instance == null)
            instance = new ScreenUtil();
        return instance;
    }

    public int getScreenMaxWidth() {
        return screenMaxWidth;
    }

    public int getScreenMaxHeight() {
        return screenMaxHeight;
    }

    /**
     * Keeps only raster screens, dropping printer and image-buffer devices, and logs every device
     * it sees at debug level.
     */
    public ArrayList<GraphicsDevice> getScreenList() {
        this.screenList.clear();

        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            logger.debug("Device name: {} type: {}", device.getIDstring(), device.getType());
            if (device.getType() == GraphicsDevice.TYPE_RASTER_SCREEN)
                this.screenList.add(device);
        }

        return this.screenList;
    }

    public ArrayList<WindowInfo> getWindowList() {
        this.windowList.clear();
        // the native window list exists on Windows only
        if (Application.currentOs != OSDetector.OsType.WINDOWS)
            return this.windowList;
        // One buffer reused for every title; GetWindowTextW truncates longer titles to fit and
        // terminates them with NUL, and Native.toString stops at that NUL.
        char[] buffer = new char[1024];

        for (long handle : getApplicationList()) {
            WinDef.HWND hnd = new WinDef.HWND(new Pointer(handle));
            WinUser.WINDOWINFO info = new WinUser.WINDOWINFO();

            User32.INSTANCE.GetWindowInfo(hnd, info);

            // Keep windows that have a border (0x00800000) and are not minimized (0x20000000)
            if ((info.dwStyle & 0x00800000) == 0x00800000 &&
                    ((info.dwStyle & 0x20000000) != 0x20000000)) {
                WindowInfo windowInfo = new WindowInfo(hnd, info);
                // GetWindowRect writes into the object returned by getRectangle, filling the
                // WindowInfo's rectangle in place.
                User32.INSTANCE.GetWindowRect(hnd, windowInfo.getRectangle());
                User32DLL.GetWindowTextW(hnd, buffer, buffer.length);
                windowInfo.setTitle(Native.toString(buffer));

                // A window whose capture throws is left out of the list, and its style bits are
                // logged instead.
                try {
                    windowInfo.setImage(capture(windowInfo.getHandle()));
                    logger.debug("Found window is {}", windowInfo.getTitle());
                    this.windowList.add(windowInfo);
                } catch (Exception e) {
                    checkStyle(windowInfo, info);
                    logger.error("Exception", e);
                }
            }
        }
        return this.windowList;
    }

    /**
     * Logs each tested style mask whose bits are all set in dwStyle. Repeated masks log repeated
     * lines, and mask 0 always logs because x & 0 equals 0.
     */
    private void checkStyle(WindowInfo windowInfo, WinUser.WINDOWINFO info) {
        logger.debug("found window: " + windowInfo.getTitle() + "\n");
        //Checking with styles
        checkStyle(info, 8388608);
        checkStyle(info, 12582912);

        checkStyle(info, 1073741824);

        checkStyle(info, 1073741824);
        checkStyle(info, 33554432);
        checkStyle(info, 67108864);
        checkStyle(info, 134217728);

        checkStyle(info, 4194304);

        checkStyle(info, 131072);
        checkStyle(info, 1048576);
        checkStyle(info, 536870912);
        checkStyle(info, 16777216);
        checkStyle(info, 65536);
        checkStyle(info, 536870912);
        checkStyle(info, 131072);
        checkStyle(info, 0);
        checkStyle(info, Integer.MIN_VALUE);
        checkStyle(info, 524288);
        checkStyle(info, 262144);
        checkStyle(info, -2138570752);
        checkStyle(info, 13565952);
        checkStyle(info, 262144);
        checkStyle(info, 65536);
        checkStyle(info, 0);
        checkStyle(info, 13565952);
        checkStyle(info, 268435456);
        checkStyle(info, 2097152);
        checkStyle(info, 536870912);
        checkStyle(info, 524288);
        checkStyle(info, 32);

        logger.debug("\n\n");
    }

    private void checkStyle(WinUser.WINDOWINFO info, int _enum) {
        if ((info.dwStyle & _enum) == _enum)
            logger.debug("It is {}", _enum);
    }

    /**
     * Relies on GDI32Util.getScreenshot; the empty AtomicReference yields null, so toFXImage
     * allocates a new WritableImage.
     */
    public Image capture1(WinDef.HWND hWnd) {
        BufferedImage bufferedImage = GDI32Util.getScreenshot(hWnd);
        return SwingFXUtils.toFXImage(bufferedImage, new AtomicReference<WritableImage>().get());
    }

    /**
     * Copies the window's client area into a memory bitmap and reads it back as 32-bit top-down
     * pixels. extraGap is the window width minus the client width, so width comes out as the
     * client width. For bounds 100..900 and client right 780, extraGap is 20 and width is 780. The
     * source x works out as left + clientRight - right + (right - left - clientRight), which is
     * always 0.
     */
    public Image capture(WinDef.HWND hWnd) {
        WinDef.HDC hdcWindow = User32.INSTANCE.GetDC(hWnd);
        WinDef.HDC hdcMemDC = GDI32.INSTANCE.CreateCompatibleDC(hdcWindow);

        WinDef.RECT bounds = new WinDef.RECT();
        WinDef.RECT clientBounds = new WinDef.RECT();
        User32.INSTANCE.GetWindowRect(hWnd, bounds);
        User32.INSTANCE.GetClientRect(hWnd, clientBounds);
        User32.INSTANCE.PrintWindow(hWnd, hdcWindow, 0x00000002 | 0x00000001);

        int extraGap = bounds.right - bounds.left - clientBounds.right;

        int width = (bounds.right - bounds.left) - (extraGap);
        // Height is the client height, matching the client-area DC.
        int height = clientBounds.bottom - clientBounds.top;

        WinDef.HBITMAP hBitmap = GDI32.INSTANCE.CreateCompatibleBitmap(hdcWindow, width, height);

        WinNT.HANDLE hOld = GDI32.INSTANCE.SelectObject(hdcMemDC, hBitmap);
        GDI32.INSTANCE.BitBlt(
                hdcMemDC, 0, 0, width, height, hdcWindow,
                bounds.left + (clientBounds.right - bounds.right + extraGap), 0,
                CAPTUREBLT);

        // The bitmap is deselected before GetDIBits, as Win32 requires that it not be selected
        // into a DC during that call.
        GDI32.INSTANCE.SelectObject(hdcMemDC, hOld);

        WinGDI.BITMAPINFO bmi = new WinGDI.BITMAPINFO();
        bmi.bmiHeader.biWidth = width;
        // A negative height requests top-down rows, so row 0 is the top line, matching the
        // BufferedImage layout.
        bmi.bmiHeader.biHeight = -height;
        bmi.bmiHeader.biPlanes = 1;
        bmi.bmiHeader.biBitCount = 32;
        bmi.bmiHeader.biCompression = WinGDI.BI_RGB;

        // Sized 4 bytes per pixel, so 780x500 needs 1,560,000 bytes.
        Memory buffer = new Memory((long) width * height * 4L); // 4 byte per pixel
        GDI32.INSTANCE.GetDIBits(hdcWindow, hBitmap, 0, height, buffer, bmi, WinGDI.DIB_RGB_COLORS);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Each 32-bit BI_RGB pixel is stored as blue, green, red, unused; read as a little-endian
        // int it becomes 0x??RRGGBB, and TYPE_INT_RGB ignores the top byte.
        image.setRGB(0, 0, width, height, buffer.getIntArray(0, width * height), 0, width);

        // Releases the bitmap, memory DC and window DC that were created above, in reverse order.
        GDI32.INSTANCE.DeleteObject(hBitmap);
        GDI32.INSTANCE.DeleteDC(hdcMemDC);
        User32.INSTANCE.ReleaseDC(hWnd, hdcWindow);

        return SwingFXUtils.toFXImage(image, new AtomicReference<WritableImage>().get());
    }

    public Image getThumbnail(GraphicsDevice screen) {
        // On Linux the AWT robot reads the screen through GTK, which hangs on the JavaFX thread; JavaFX's robot does not.
        if (Application.currentOs == OSDetector.OsType.LINUX) {
            Rectangle bounds = screen.getDefaultConfiguration().getBounds();
            // Captures the screen's bounds in desktop coordinates; passing null makes the JavaFX
            // robot allocate a new image.
            return new javafx.scene.robot.Robot().getScreenCapture(null, bounds.x, bounds.y, bounds.width, bounds.height);
        }
        // The AWT path used on all systems other than Linux.
        BufferedImage bufferedImage = this.robot.createScreenCapture(screen.getDefaultConfiguration().getBounds());
        return SwingFXUtils.toFXImage(bufferedImage, new AtomicReference<WritableImage>().get());
    }

}
