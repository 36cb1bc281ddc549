package com.solnetro.conference;

import com.solnetro.core.util.LibraryLoader;
import com.solnetro.core.util.logUtils.LoggerConfigurationBuilder;
import com.solnetro.util.FilesHelper;
import com.solnetro.utils.configuration.OSDetector;

import java.io.File;
import java.io.IOException;

public class Launcher {

    private static void configureLoggerLibraries() throws IOException {
        // On macOS logs go to the user's Documents folder; elsewhere D drive is used if it exists,
        // otherwise the default directory is kept.
        if(OSDetector.getOsType() == OSDetector.OsType.MAC_OS) {
            String userHome = System.getProperty("user.home");
            Application.logDirectory = userHome + "/Documents/ReveConferenceLog";
        } else {
            // try to write on D drive
            File dDrive = new File("D:\\");
            if (dDrive.exists() && dDrive.isDirectory()) {
                Application.logDirectory = "D:\\ReveConference";
            }
        }

        LoggerConfigurationBuilder.generateAndInitializeConfiguration(Application.logDirectory, "ReveConference");
    }

    public static void main(String[] args) throws IOException {
        // Logging is configured before anything else so every later component logs to the chosen
        // directory.
        configureLoggerLibraries(); // first configure logger libraries (So that all other components can use it)

        // set the OS type to library loader
        LibraryLoader.setCurrentOS(OSDetector.getOsType());

        if (args != null) {
            FilesHelper.checkLogForDirectories();
        }
        Application.main(args);
    }
}
