/*
 * Declares one SLF4J logger for each trace category as a constant of an interface. Interface
 * fields are implicitly public static final, so each logger is created once, when the interface is
 * initialized, and is reached as LoggerInterface.DroppedDetails and so on. The loggers are named
 * by plain strings instead of classes, so a logging configuration can set the level of each
 * category by that exact name.
 */
package com.solnetro.core.util.logUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named loggers for the media pipeline traces.
 */
public interface LoggerInterface {
    Logger AudioConfig = LoggerFactory.getLogger("AudioConfig");
    Logger AudioNackDetails = LoggerFactory.getLogger("AudioNackDetails");
    Logger AudioPacketDetails = LoggerFactory.getLogger("AudioPacketDetails");
    Logger AudioSend = LoggerFactory.getLogger("AudioSend");
    Logger BandWidth = LoggerFactory.getLogger("BandWidth");
    Logger DecodeDetails = LoggerFactory.getLogger("DecodeDetails");
    /**
     * A separate name, so its level is set independently of DecodeDetails.
     */
    Logger DecodeDetails2 = LoggerFactory.getLogger("DecodeDetails2");
    Logger DecodeTime = LoggerFactory.getLogger("DecodeTime");
    Logger DeviceSwitchLogs = LoggerFactory.getLogger("DeviceSwitchLogs");
    Logger DroppedDetails = LoggerFactory.getLogger("DroppedDetails");
    Logger EncodeDetails = LoggerFactory.getLogger("EncodeDetails");
    Logger EncodeTime = LoggerFactory.getLogger("EncodeTime");
    Logger EncodedSize = LoggerFactory.getLogger("EncodedSize");
    Logger FrameShow = LoggerFactory.getLogger("FrameShow");
    Logger IsComplete = LoggerFactory.getLogger("IsComplete");
    Logger MergeMissing = LoggerFactory.getLogger("MergeMissing");
    Logger MergeTimeDetails = LoggerFactory.getLogger("MergeTimeDetails");
    Logger NackDetails = LoggerFactory.getLogger("NackDetails");
    /**
     * Other trace categories use this logger when no named logger fits.
     */
    Logger Others = LoggerFactory.getLogger("Others");
    Logger QueueDetails = LoggerFactory.getLogger("QueueDetails");
    Logger RecorderThread = LoggerFactory.getLogger("RecorderThread");
    Logger ReedSolomon = LoggerFactory.getLogger("ReedSolomon");
    Logger RenderFrame = LoggerFactory.getLogger("RenderFrame");
    Logger RgbToYuvThread = LoggerFactory.getLogger("RgbToYuvThread");
    Logger ShardInfo = LoggerFactory.getLogger("ShardInfo");
    /**
     * Configured by its name like every other logger here.
     */
    Logger Test = LoggerFactory.getLogger("Test");
    Logger TimeDiff = LoggerFactory.getLogger("TimeDiff");
}
