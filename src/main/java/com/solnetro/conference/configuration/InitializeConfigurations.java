/*
 * Sets up process-wide static state before the client runs: the application name by mode, the OS
 * type, a time formatter, and home, log and audio log directories on Application. Each launch gets
 * its own home directory named by the current time, and its logs folder is created if missing. The
 * home path is also published as a system property for code that reads it that way.
 */
package com.solnetro.conference.configuration;

import com.solnetro.audio.AudioManager;
import com.solnetro.conference.Application;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.time.TimeFormatter;

import java.io.File;

public class InitializeConfigurations {
    public static void initConfigurations() {

        if (XmlConstants.APPLICATION_MODE == AppModeConfig.SQA) {
            XmlConstants.APPLICATION_NAME = "QAKloudTalk";
        } else {
            XmlConstants.APPLICATION_NAME = "KloudTalk";
        }

        Application.currentOs = OSDetector.getOsType();
        // Must be set before getUserAppDirectory, which formats the current time with this
        // formatter.
        Application.timeFormatter = new TimeFormatter();
        Application.homeDirectory = getUserAppDirectory();
        Application.logDirectory = Application.homeDirectory + File.separator + "logs";
        Application.audioLogDirectory = AudioManager.getAudioLogDirectory();

        // The directory tree is created up front so log writers find it in place.
        File file = new File(Application.logDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }

        System.out.println("homeDirectory : " + Application.homeDirectory);
        System.out.println("logDirectory : " + Application.logDirectory);

        System.setProperty("ReveConferenceHome", Application.homeDirectory);
    }

    private static String getUserAppDirectory() {
        String homeDirectory = System.getProperty("user.home");
        // The pattern uses dots instead of colons because colons are not allowed in Windows file
        // names.
        homeDirectory = homeDirectory + File.separator + "AppData" + File.separator + "Roaming" + File.separator + "KloudTalk" + File.separator + "logs" + File.separator + Application.timeFormatter.getFormattedTime(System.currentTimeMillis(), "yyyy-MM-dd HH.mm.ss");
        return homeDirectory;
    }

}
