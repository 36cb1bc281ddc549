/*
 * Debug logging that writes tagged text lines to one file per log category without making the
 * caller wait on disk. appendLine does nothing unless the configuration enables the debug log; on
 * its first call it creates the log directory and starts the single background AppensionThread,
 * and every call queues an AppendObject. The thread wakes every 20 ms, drains the queue and passes
 * each entry to appendLineInside, which prefixes the time and sequence number and appends the line
 * to that category's file. The logTypes flags, indexed by LogType value, make each category queue
 * one INIT line on first use. LogType also maps int and string codes to categories.
 */
package com.solnetro.video.util;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.util.FilesHelper;
import com.solnetro.utils.configuration.OSDetector;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileInterface {
    /**
     * Only appendLineInside uses this formatter, and appendLineInside runs on the appender thread.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final Logger logger = LoggerFactory.getLogger(FileInterface.class);
    public static int dcCount = 0;
    /**
     * Slot n turns true once the LogType with value n has queued its INIT line; the 50 slots cover
     * values 0 to 34.
     */
    static public boolean[] logTypes = new boolean[50];

    public static boolean writeFileToTestLocation(String postFix, BufferedImage image, long timeStamp) {
        return false;
    }

    /**
     * Writes the image as PNG to path and logs its size and absolute path; any exception is
     * printed rather than thrown.
     */
    private static void writeImageToFile(String path, BufferedImage image) {
        try {
            FileOutputStream fos = new FileOutputStream(path);
            ImageIO.write(image, "png", fos);
            logger.debug("FILE_WRITE WRITE start");
            logger.debug("FILE_WRITE WRITE start " + image.getHeight() + "X" + image.getWidth());
            File file = new File(path);
            logger.debug("FILE_WRITE path " + path + "\n " + file.getAbsolutePath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the appender thread. The first line of a category sets its flag and then queues an
     * INIT line through appendLine; that line is written after this one, usually in the same
     * drain, and the flag limits it to one INIT per category for the life of the process.
     */
    @Deprecated
    private static void appendLineInside(String path, int seq, LogType logType) {
       String logTypeString = logType.text;
        if(logTypes[logType.value]== false) {
            logTypes[logType.value] = true;
            appendLine(new Date().toString() + " INIT ", seq, logType);
        }
        String filename = logTypeString+"--"+seq+".txt";
        // Only this second name is used, so every line of a category goes to one file, e.g.
        // EncodeTime.txt, whatever seq is.
        filename = logTypeString+".txt";
        // Opens the file in append mode for each line, and try-with-resources closes it, so every
        // line reaches the file before the next entry. A write failure is printed and that line is
        // lost.
        try (BufferedWriter bw = new BufferedWriter(
                     new FileWriter(AppensionThread.directoryPath+filename, true))) {
            long timeStamp = System.currentTimeMillis();
            // The written line has the form "HH:mm:ss : epoch millis : seq : text".
            path = timeFormat.format(new Date()) + " : " + timeStamp +" : "+ seq + " : " + path;
            bw.write(path);
            bw.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * path is the line text, and seq is stored as the entry's frameType. The directory is created
     * before the thread starts, so directoryPath is set before the thread first writes; after the
     * first call, isRunning makes later calls skip both steps.
     */
    public static void appendLine(String path, int seq, LogType logType) {
        if (Configurations.getInstance().isLogSSDebug()  ) {
            if (AppensionThread.isRunning == false) {
                AppensionThread.isRunning = true;
                AppensionThread.createDirectoryForConf();
                AppensionThread.instance.start();
            }

            // offer on this unbounded queue does not block the caller.
            AppensionThread.appendLinePriorityQueue.offer(new AppendObject(path, seq, logType));
        }
    }

    /**
     * One queued log line; frameType carries the seq passed to appendLine.
     */
    public static class AppendObject {
        public String line;
        public int frameType;
        public LogType logType;

        public AppendObject(String line, int frameType, LogType logType) {
            this.line = line;
            this.frameType = frameType;
            this.logType = logType;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AppendObject{");
            sb.append("line='").append(line).append('\'');
            sb.append(", frameType=").append(frameType);
            sb.append(", logType=").append(logType);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * value indexes logTypes and text names the output file; NONE carries -1.
     */
    public enum LogType {
        EncodedSize(0, "EncodedSize"),
        FullSize(1, "FullSize"),
        EncodeTime(2, "EncodeTime"),
        IsComplete(3, "IsComplete"),
        SuccessFrame(4, "SuccessFrame"),
        FailedFrame(5, "FailedFrame"),
        DecodeTime(6, "DecodeTime"),
        Others(7, "Others"),
        ReedSolomonTime(8, "ReedSolomonTime"),
        BandWidth(9, "BandWidth"),
        TimeDiff(10, "TimeDiff"),
        MergeMissing(11, "MergeMissing"),
        ShardInfo(12, "ShardInfo"),
        EncodeDetails(13, "EncodeDetails"),
        DecodeDetails(14, "DecodeDetails"),
        FrameShow(15, "FrameShow"),
        DroppedDetails(16, "DroppedDetails"),
        MergeTimeDetails(17, "MergeTimeDetails"),
        RenderFrame(18, "RenderFrame"),
        ReedSolomon(19, "ReedSolomon"),
        NackDetails(20, "NackDetails"),
        RetransmitMap(21, "RetransmitMap"),
        FrameQuality(22, "FrameQuality"),
        CompleteSkip(23, "CompleteSkip"),
        RecorderThread(24, "RecorderThread"),
        RgbToYuvThread(25,"RgbToYuvThread"),
        DecodeDetails2(26, "DecodeDetails2"),
        QueueDetails(27, "QueueDetails"),
        AudioReceiveMerge(28, "AudioReceiveMerge"),
        AudioSend(29, "AudioSend"),
        ParticipantAudio(30, "ParticipantAudio"),
        AudioNackDetails(31, "AudioNackDetails"),
        AudioPacketDetails(32, "AudioPacketDetails"),
        AudioConfig(33,"AudioConfig"),
        DeviceSwitchLogs(34,"DeviceSwitchLogs"),
        NONE(-1, "NONE");

        static public final ArrayList<LogType> exclusionLog = new ArrayList<>(Arrays.asList(NONE));
        private final int value;
        private final String text;

        LogType(int value, String text) {
            this.value = value;
            this.text = text;
        }

        public int getValue() {
            return value;
        }

        public String getText() {
            return text;
        }

        /**
         * Maps 1 to 12 to their categories; any other number, including 0 and values above 12,
         * gives EncodedSize.
         */
        public static LogType getState(int value) {
            switch (value) {
                case 1:
                    return FullSize;
                case 2:
                    return EncodeTime;
                case 3:
                    return IsComplete;
                case 4:
                    return SuccessFrame;
                case 5:
                    return FailedFrame;
                case 6:
                    return DecodeTime;
                case 7:
                    return Others;
                case 8:
                    return ReedSolomonTime;
                case 9:
                    return BandWidth;
                case 10:
                    return TimeDiff;
                case 11:
                    return MergeMissing;
                case 12:
                    return ShardInfo;
                default:
                    return EncodedSize;
            }
        }

        /**
         * Mostly matches the category text, but "FileFound", "Missing" and "Redeemed" map to
         * IsComplete, MergeMissing and ShardInfo; unknown text gives EncodedSize, and null throws
         * NullPointerException.
         */
        public static LogType getState(String value) {
            switch (value) {
                case "FullSize":
                    return FullSize;
                case "EncodeTime":
                    return EncodeTime;
                case "FileFound":
                    return IsComplete;
                case "SuccessFrame":
                    return SuccessFrame;
                case "FailedFrame":
                    return FailedFrame;
                case "DecodeTime":
                    return DecodeTime;
                case "ReedSolomonTime":
                    return ReedSolomonTime;
                case "Others":
                    return Others;
                case "BandWidth":
                    return BandWidth;
                case "TimeDiff":
                    return TimeDiff;
                case "Missing":
                    return MergeMissing;
                case "Redeemed":
                    return ShardInfo;

                default:
                    return EncodedSize;
            }
        }
    }

    /**
     * One shared appender thread; appendLine checks isRunning and starts instance on first use.
     */
    public static class AppensionThread extends Thread {
        public static boolean isRunning = false;
        public static AppensionThread instance = new AppensionThread();
        /**
         * A plain unbounded FIFO despite its name, so lines are written in the order they were
         * queued.
         */
        public static final LinkedBlockingQueue<AppendObject> appendLinePriorityQueue = new LinkedBlockingQueue<>();
        private static String directoryPath;
        private static long thisTimeStamp = -1;

        public AppensionThread() {
        }

        @Override
        public void run() {
            // Every 20 ms, drains all pending entries while holding the queue's monitor.
            // Exceptions, including an interrupt during sleep, are swallowed so the loop keeps
            // running. super.run() does nothing here because the thread was built without a
            // Runnable.
            while (true) {
                try {
                    sleep(20);
                    synchronized (appendLinePriorityQueue) {
                        while (appendLinePriorityQueue.isEmpty() == false) {
                            AppendObject obj = appendLinePriorityQueue.poll();
                            appendLineInside(obj.line, obj.frameType, obj.logType);
                        }
                    }

                } catch (Exception e) {
                }
                super.run();
            }
        }

        /**
         * thisTimeStamp is fixed on the first call. On macOS and Windows only the second
         * assignment takes effect, giving ~/Documents/Conference//ConferenceCentralLogs/ or
         * FilesHelper.BASE_DIRECTORY followed by a backslash; other OS types leave directoryPath
         * unset. mkdirs also creates missing parent folders, and a failure is only logged.
         */
        private synchronized static void createDirectoryForConf() {
            if (thisTimeStamp <= 0) {
                thisTimeStamp = System.currentTimeMillis();
            }
            if (OSDetector.getOsType() == OSDetector.OsType.MAC_OS) {
                directoryPath = System.getProperty("user.home") + "/Documents/Conference/" + thisTimeStamp + "/FileLog/";
                directoryPath = System.getProperty("user.home") + "/Documents/Conference//ConferenceCentralLogs/";

            }else if(OSDetector.getOsType() == OSDetector.OsType.WINDOWS  ){
                directoryPath = "D:\\"+ "out\\Conference\\"+thisTimeStamp+"\\FileLog\\";
                directoryPath = FilesHelper.BASE_DIRECTORY+"\\";
            }

            File directory = new File(directoryPath);

            if (!directory.exists()) {
                boolean created = directory.mkdirs();
                if (created) {
                    logger.debug("Directory created successfully.");
                } else {
                    logger.error("Failed to create the directory.");
                }
            } else {
                logger.error("Directory already exists.");
            }

        }
        /**
         * Returns the root of the first letter from D to Z that does not exist, e.g. "F:\\" when D
         * and E exist, and "C:\\" otherwise.
         */
        public static String findNextAvailableDrive() {
            for (char driveLetter = 'D'; driveLetter <= 'Z'; driveLetter++) {
                String drivePath = driveLetter + ":\\";
                File drive = new File(drivePath);
                if (!drive.exists()) {
                    return driveLetter + ":\\";
                }
            }
            return "C:\\"; // Default to C drive if all are used
        }



    }


}
