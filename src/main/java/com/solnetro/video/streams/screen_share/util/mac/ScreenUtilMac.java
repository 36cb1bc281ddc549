/*
 * Lists displays and GUI application windows by parsing colon-separated strings from the native
 * MacApplicationIDLoader, and turns native bitmap buffers into BufferedImages. Each capture asks
 * the native side for a byte count, fills a byte buffer and decodes it in getBufferedImage. The
 * byte buffer and the image are static and reused whenever their sizes stay the same. A returned
 * image is therefore the same object as the previous one of equal size, and the next capture
 * overwrites its pixels. When no application list comes back, showRunningApplications treats this
 * as missing Accessibility permission and shows a dialog instead of listing.
 */
package com.solnetro.video.streams.screen_share.util.mac;

import com.solnetro.ui.custom_components.alert.AcceptRejectDialogue;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.video.streams.screen_share.util.mac.WindowInfo.MacApplicationIDLoader;

import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenUtilMac {
    /**
     * Created lazily by getInstance on first use.
     */
    private static ScreenUtilMac shared = null;
    /**
     * getAllDisplays returns this same list object and clears it at the start of each call, so a
     * caller holding an earlier result sees it replaced.
     */
    private final ArrayList<MacDisplayInfo> displayList = new ArrayList<>();
    /**
     * Only ever returned empty, on the permission-failure path of showRunningApplications.
     */
    private final ArrayList<MacWindowInfo> processList = new ArrayList<>();
    private int screenMaxWidth;
    private int screenMaxHeight;
    private Robot robot;
    private final Logger logger = LoggerFactory.getLogger(ScreenUtilMac.class);
    /**
     * Shared by both capture methods; reallocated only when the native size differs from its
     * current length.
     */
    private static byte[] imageBytes = null;
    /**
     * Reused by getBufferedImage while width and height stay unchanged.
     */
    private static BufferedImage img = null;

    public ScreenUtilMac() {
        // Fixed at 1920x1080; no code here changes them or reads the real display size.
        this.screenMaxWidth = 1920;
        this.screenMaxHeight = 1080;
    }

    public static ScreenUtilMac getInstance() {
        if (shared == null) {
            shared = new ScreenUtilMac();
        }
        return shared;
    }

    public int getScreenMaxWidth() {
        return screenMaxWidth;
    }

    public int getScreenMaxHeight() {
        return screenMaxHeight;
    }

    /**
     * Each native entry is split on ':', so "Built-in:1" gives name "Built-in" and ID 1. Only the
     * first two pieces are used: a name containing ':' makes the second piece go to parseInt. An
     * entry without ':' throws ArrayIndexOutOfBoundsException, and a non-numeric ID throws
     * NumberFormatException. A null native result returns the cleared, empty list.
     */
    public ArrayList<MacDisplayInfo> getAllDisplays() {
        displayList.clear();
        ArrayList<MacDisplayInfo> diplayList = new ArrayList<>();

        String[] displayInfoList = MacApplicationIDLoader.getAllDisplays();

        if (displayInfoList == null)
            return displayList;

        for (String displayInfo : displayInfoList) {
            String[] displayParts = displayInfo.split(":");
            String displayName = displayParts[0];
            int displayID = Integer.parseInt(displayParts[1]);

            displayList.add(new MacDisplayInfo(displayName, displayID));
        }

        return displayList;
    }

    /**
     * Goes through the shared instance to a full-screen capture; returns null when the native size
     * is not positive or the data is too short.
     */
    public BufferedImage getThumbnail(int displayID) {
        return getInstance().createBufferedImageOfFullScreen(displayID);
    }

    /**
     * Returns the trimmed text after the first occurrence of key, up to the next delimiter or the
     * end of message, or null if key is absent. For "id=5;name=x" with delimiter ";", key "id="
     * gives index 3 and endIndex 4, so "5". Key "name=" gives index 10 and finds no ';', so "x".
     */
    public static String parseString(String message, String key, String delimiter) {
        int index = message.indexOf(key);

        if (index >= 0) {
            index += key.length();
            int endIndex = message.indexOf(delimiter, index);
            if (endIndex < 0)
                return message.substring(index).trim();
            else
                return message.substring(index, endIndex).trim();
        }
        return null;
    }

    /**
     * Shows the dialog and returns an empty list on a null or empty native result. Otherwise it
     * returns a new list, not processList, parsed from "name:pid:windowID" entries, so
     * "Finder:312:88" gives name Finder, process 312, window 88. Parsing fails with the same
     * exceptions as getAllDisplays on entries that have too few parts or non-numeric IDs.
     */
    public ArrayList<MacWindowInfo> showRunningApplications(Stage stage) {
        this.processList.clear();
        String[] allGUIApplications = MacApplicationIDLoader.getAllGUIApplications();
        if (allGUIApplications == null || allGUIApplications.length == 0) {
            String alertMessage = "Open System Preferences > Security & Privacy > Accessibility\nto grant access.";
            // On ARM64 the message names System Settings and Privacy & Security instead of System
            // Preferences and Security & Privacy.
            if (OSDetector.getOsArchitecture() == OSDetector.OsArchitecture.ARM64) {
                alertMessage = "Open System Settings > Privacy & Security > Accessibility\nto grant access.";
            }
            alertMessage = alertMessage.concat(
                    " If Accessibility permission already given,\nplease remove the app from Accessibility meeting_list and add it from\nApplications again.");

            AcceptRejectDialogue myAlert = new AcceptRejectDialogue(
                    stage,
                    "Give Accessibility permission to KloudTalk",
                    alertMessage,
                    "Go to Accessibility",
                    "Cancel");

            myAlert.show();
            myAlert.setAlwaysOnTop(true);
            // Only the positive button gets a handler here; it closes the dialog before opening
            // the settings pane.
            myAlert.getPositiveButton()
                    .setOnAction(
                            (ActionEvent event) -> {
                                myAlert.onClose();
                                MacApplicationIDLoader.gotoAccessibilitySettings();
                            }

                    );
            return this.processList;
        }
        ArrayList<MacWindowInfo> list = new ArrayList<>();
        for (String applicationInfo : allGUIApplications) {
            String[] parts = applicationInfo.split(":");
            String applicationName = parts[0];
            Integer applicationProcessID = Integer.parseInt(parts[1]);
            Integer applicationWindowID = Integer.parseInt(parts[2]);

            list.add(new MacWindowInfo(applicationName, applicationProcessID, applicationWindowID));
        }
        return list;

    }

    /**
     * Asks the native side for the buffer size of a window, lets it fill the shared buffer, then
     * reads width and height from the first 8 bytes as two little-endian ints. For example, bytes
     * 0x80 0x07 0x00 0x00 give width 1920. Returns null when the size is not positive or either
     * dimension is not positive; a set top bit in the fourth byte makes a dimension negative.
     */
    public BufferedImage createBufferedImage(int windowID) {
        int imageSize = MacApplicationIDLoader.getBitMapImageDataSize(windowID);
        if (imageSize > 0) {
            if (imageBytes == null || imageBytes.length != imageSize) {
                System.out.println("creating new image byte array");
                imageBytes = new byte[imageSize];
            }

            MacApplicationIDLoader.getBitMapImageData(windowID, imageBytes);

            if (imageBytes.length >= 8) { // Check if the byte array can hold width and height
                int width = (imageBytes[0] & 0xFF) << 0 | (imageBytes[1] & 0xFF) << 8 | (imageBytes[2] & 0xFF) << 16 | (imageBytes[3] & 0xFF) << 24;
                int height = (imageBytes[4] & 0xFF) << 0 | (imageBytes[5] & 0xFF) << 8 | (imageBytes[6] & 0xFF) << 16 | (imageBytes[7] & 0xFF) << 24;

                if (width > 0 && height > 0) {
                    return getBufferedImage(width, height, imageBytes);
                }
            }
        }
        return null;
    }

    /**
     * Uses the same layout as createBufferedImage. In addition, the buffer must hold 8 header
     * bytes plus 4 bytes per pixel: 1920x1080 needs 8,294,400 + 8 = 8,294,408 bytes. Otherwise it
     * logs to stderr and returns null.
     */
    public BufferedImage createBufferedImageOfFullScreen(int displayID) {
        int imageSize = MacApplicationIDLoader.getBitMapImageDataSizeOfFullScreen(displayID);
        if (imageSize > 0) {
            if (imageBytes == null || imageBytes.length != imageSize) {
                System.out.println("creating new image byte array");
                imageBytes = new byte[imageSize];
            }

            MacApplicationIDLoader.getBitMapImageDataOfFullScreen(displayID, imageBytes);

            if (imageBytes.length >= 8) { // Check if the byte array can hold width and height
                int width = (imageBytes[0] & 0xFF) | (imageBytes[1] & 0xFF) << 8 | (imageBytes[2] & 0xFF) << 16 | (imageBytes[3] & 0xFF) << 24;
                int height = (imageBytes[4] & 0xFF) | (imageBytes[5] & 0xFF) << 8 | (imageBytes[6] & 0xFF) << 16 | (imageBytes[7] & 0xFF) << 24;

                // Check if there are enough pixel values
                int expectedLength = width * height * 4; // 4 bytes per pixel
                if (imageBytes.length >= expectedLength + 8) {
                    return getBufferedImage(width, height, imageBytes);
                } else {
                    System.err.println("Error: Image byte array does not contain enough data for pixel values.");
                }
            } else {
                System.err.println("Error: Image bytes array is too small to contain width and height information.");
            }
        }
        return null;
    }

    /**
     * Writes straight into the int array backing the image's raster, so no setRGB call is needed
     * and the shared image changes in place. Pixels are read in row-major order, 4 bytes each,
     * from offset 8. For pixel (1,0), byte 12 is skipped and bytes 13, 14 and 15 are red, green
     * and blue, packed as 0xRRGGBB for TYPE_INT_RGB. The caller has checked that the buffer is at
     * least 8 + width*height*4 long only on the full-screen path.
     */
    private static BufferedImage getBufferedImage(int width, int height, byte[] imageBytes) {
        if (img == null || img.getWidth() != width || img.getHeight() != height) {
            System.out.println("Creating new buffer img");
            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        int[] imageData = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

        int index = 8; // Start after width and height bytes
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                index++; //ignore alpha channel

                int red = imageBytes[index++] & 0xFF;
                int green = imageBytes[index++] & 0xFF;
                int blue = imageBytes[index++] & 0xFF;


                int rgb = (red << 16) | (green << 8) | blue;
                imageData[x + y * width] = rgb;
            }
        }
        return img;
    }
}
