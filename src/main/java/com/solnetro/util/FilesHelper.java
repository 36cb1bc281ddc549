/*
 * Archives the log folder at startup. checkLogForDirectories picks the base log directory, moving
 * it to the first file-system root when there is no D:\ root. If that folder exists, it is renamed
 * with its creation time appended and then recreated empty. renameDirectory does the move and,
 * when the target name is taken, retries with a numbered suffix. getPrintableStackTrace is a
 * separate formatter for stack traces.
 */
package com.solnetro.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesHelper {
    private static final Logger logger = LoggerFactory.getLogger(FilesHelper.class);

    /**
     * Mutable: checkLogForDirectories may rewrite its drive prefix, and every retry in
     * renameDirectory reads it again.
     */
    public static String BASE_DIRECTORY = "D:\\ConferenceCentralLogs\\CurrentLogs";

    public static boolean renameDirectory(String source, String destination, int tryCount, String dateTime) {

        // Limits recursion: the first call passes 0, so the plain name and suffixes (1) to (5) are
        // tried, and the call that receives 6 gives up.
        if (tryCount > 5) {
            return false;
        }
        logger.debug("PrintedDAteTime Renaming {} to {}", source, destination);

        // Creating Paths
        Path sourceFilePath = Paths.get(source);
        Path targetFilePath = Paths.get(destination);

        try {
            // Moving file using move() from source to target path
            Files.move(sourceFilePath, targetFilePath);
            logger.debug("Done");
            return true;
        } catch (FileAlreadyExistsException ex) {
            logger.debug("Target directory already exists");
            // The retry moves BASE_DIRECTORY rather than the given source, to a name ending in "
            // (1)\", then " (2)\" and so on; the pre-increment makes the suffix equal to the next
            // tryCount.
            return renameDirectory(BASE_DIRECTORY, BASE_DIRECTORY + " " + dateTime + " (" + (++tryCount) + ")\\", tryCount, dateTime);
        } catch (IOException ex) {
            // Any other I/O failure ends the attempt without a retry.
            System.out.format("I/O error: %s%n", ex);
            return false;
        }
    }

    public static void checkLogForDirectories() {
        try {
            ArrayList<File> roots = new ArrayList<>(Arrays.asList(File.listRoots()));
            // Without a D:\ root, the prefix becomes the first root's path, so a first root of
            // "C:\" gives "C:\ConferenceCentralLogs\CurrentLogs".
            if (!roots.contains(new File("D:\\"))) {
                BASE_DIRECTORY = BASE_DIRECTORY.replace("D:\\", roots.get(0).getAbsolutePath());
            }
            String current = BASE_DIRECTORY;

            File directory = new File(current);
            if (directory.exists()) {

                FileTime creationTime = (FileTime) Files.getAttribute(Path.of(current), "creationTime");
                logger.debug("PrintedDAteTime creation Time:" + creationTime.to(TimeUnit.MILLISECONDS));

                // The pattern gives the full month name, a two-digit day, the year and a 12-hour
                // time with a dot and an AM/PM marker, so the folder name has no colons.
                String dateTime = new SimpleDateFormat("MMMMM dd yyyy h.mm a").format(creationTime.to(TimeUnit.MILLISECONDS));
                logger.debug("PrintedDAteTime" + dateTime);

                boolean renamed = renameDirectory(BASE_DIRECTORY, BASE_DIRECTORY + " " + dateTime + "\\", 0, dateTime);

                // Logger arguments are evaluated left to right even when debug is off: exists() is
                // read after the move, then mkdirs() recreates the empty base directory, so this
                // line does more than log.
                logger.debug("PrintedDAteTime directory renamed : {} exists : {} MakeDir : {}", renamed, directory.exists(), directory.mkdirs());
            }
        } catch (Exception e) {
            logger.error("PrintedDAteTime {}", e.toString());
            logger.error(Arrays.toString(e.getStackTrace()));

        }
    }

    public static String getPrintableStackTrace(StackTraceElement[] stackTraceElements) {
        // Output starts with a dashed separator line and then has one frame per line, each ending
        // in a newline.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("------------------------------------------------");
        stringBuilder.append("\n");
        for (StackTraceElement element : stackTraceElements) {
            stringBuilder.append(element.toString());
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

}
