/*
 * JavaFX entry point and holder of process-wide static state for the conference client. main sets
 * rendering properties, creates the logger and locks a file in the user's home to detect a second
 * running instance, then launches JavaFX. start loads configurations, reads the meeting hash into
 * domain_info (from the launch argument, or from a file on macOS) and only then initializes
 * connections. configurationChanged tears down the home page and signaling objects and rebuilds
 * them, while a second lock file limits meetings through acquireMeetingLock and
 * releaseMeetingLock. stop and closeApplication both notify AudioTestManager and then exit the
 * JVM.
 */
package com.solnetro.conference;

import com.solnetro.audio.AudioTestManager;
import com.solnetro.conference.configuration.AppModeConfig;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.InitializeConfigurations;
import com.solnetro.conference.configuration.XmlConstants;
import com.solnetro.conference.connection.InitializeConnections;
import com.solnetro.conference.connection.signaling.SignalingMessageProcessor;
import com.solnetro.network.tcp.WebsocketMessageReceiver;
import com.solnetro.network.util.MediaManager;
import com.solnetro.ui.home.top_panel.HomePageTopBar;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.utils.Functions;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.time.TimeFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application extends javafx.application.Application {

    /**
     * Assigned only in main, so the logging methods here rely on main having run first.
     */
    private static Logger logger;

    public static OSDetector.OsType currentOs;
    public static String homeDirectory;
    public static String audioLogDirectory;
    public static String logDirectory;
    public static TimeFormatter timeFormatter;
    public static MediaManager mediamanager;
    public static WebsocketMessageReceiver signalingMessageReceiver;
    public static SignalingMessageProcessor signalingMessageProcessor;
    public static HomePageTopBar homePage;
    public static String domain_info;
    public static String baseURL;
    /**
     * Set by main when another process already holds the home lock file, except in DEBUG mode.
     */
    public static boolean isDuplicateInstance = false;
    public static File file;
    /**
     * Kept in a static field so the channel stays open, and an open channel keeps the lock from
     * main held for the life of the process.
     */
    public static FileChannel fc;

    /**
     * Channel, file and lock set by acquireMeetingLock and overwritten on each call.
     */
    public static FileChannel meetingFC;
    public static File meetingFile;
    public static FileLock meetingLock;
    public static Stage dummyStage;

    public static boolean isTrayCreated = false;

    public static final boolean LOG_DEBUG = true;
    public static final int TOAST_DURATION = 2;

    /**
     * homePage must be non-null here, but configurationChanged sets it to null until connections
     * rebuild it.
     */
    public static void refreshView() {
        homePage.refreshView();
    }

    /**
     * Each object is started only if it is not already alive, so calling this again while both run
     * does nothing; both fields must be non-null.
     */
    public static void connectWebSocket() {
        if (!signalingMessageReceiver.isAlive()) {
            signalingMessageReceiver.setPingEnabled(true);
            signalingMessageReceiver.start();
        }
        if (!signalingMessageProcessor.isAlive()) {
            signalingMessageProcessor.start();
        }
    }

    @Override
    public void start(Stage stage) throws IOException {

        try {
            logger.debug("Initializing configurations");
            InitializeConfigurations.initConfigurations();

            // On macOS the parameters are read from the params file instead of the URL.
            if (currentOs != OSDetector.OsType.MAC_OS) {
                getParamsFromURL();
            } else {
                getParamsFromFile();
            }

            // Connections are initialized only after domain_info has been filled from the launch
            // parameters or the file.
            InitializeConnections.initConnections();
            logger.debug("Initializing connection finished, returning to Application class");
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrown so that the launch fails and the application ends instead of staying up
            // without a window.
            throw e;
        }
    }

    public static void main(String[] args) {
        // These Prism properties take effect only if set before launch starts the JavaFX toolkit.
        System.setProperty("prism.dirtyopts", "false");
        System.setProperty("prism.vsync", "false");

        logger = LoggerFactory.getLogger(Application.class);


        // args is null only when main is called in code with null; configurations are then loaded
        // here, because start will not run after the early return below.
        if (args == null) {
            InitializeConfigurations.initConfigurations();
        }
        // Single-instance check through a lock file in the user's home
        String userHome = System.getProperty("user.home");
        file = new File(userHome, "kloudtalk_home.lock");
        try {
            fc = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null at once when another process holds the file, and DEBUG mode
            // tolerates that so several instances can run.
            FileLock lock = fc.tryLock();
            if (lock == null && XmlConstants.APPLICATION_MODE != AppModeConfig.DEBUG) {
                isDuplicateInstance = true;
                logger.debug("This is a duplicate instance");
            }
        } catch (IOException e) {
            // Failing to open the lock file aborts startup with an Error.
            throw new Error(e);
        }

        if (args == null) return;
        launch(args);
    }

    private void getParamsFromFile() {
        // Fixed path inside the macOS app container's Documents folder.
        String paramFilePath = System.getProperty("user.home") + "/Library/Containers/com.solnetro.kloudconference/Data/Documents/MeetingHash.txt";
        File file = new File(paramFilePath);

        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            // No params file
            return;
        }

        // Only the last line read is kept, so an empty file sets domain_info to "".
        String output, outputFinal = "";
        try {
            while ((output = br.readLine()) != null) {
                outputFinal = output;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        domain_info = outputFinal;
    }

    private void getParamsFromURL() {
        try {
            logger.debug("Trying to read data from url");
            Parameters params = getParameters();

            // An empty argument list makes args[0] throw; the exception is caught below and
            // domain_info keeps its previous value.
            String[] args = params.getRaw().toArray(new String[0]);

            String argument = args[0];
            logger.debug("Params is {}", argument);

            // Keeps everything after the first '=', so "meeting=abc123" gives "abc123", and an
            // argument with no '=' is kept whole because indexOf returns -1.
            int indexOfEquals = args[0].indexOf('=');
            String hash = args[0].substring(indexOfEquals + 1);
            logger.debug("Hash is {} argument is {}", hash, argument);
            domain_info = hash;
        } catch (Exception e) {
            logger.warn("Could not get parameters ", e);
        }
    }

    /**
     * Built from logDirectory; if that is still null the result starts with "null".
     */
    public static String getCLogFileName() {
        return logDirectory + File.separator + "ConferenceCpp.log";
    }

    public static String getWebrtcLogFileName() {
        return logDirectory + File.separator + "WebrtcLib.log";
    }

    public static String getHomeDirectory() {
        return homeDirectory;
    }

    public static String getLogDirectory() {
        return logDirectory;
    }

    public static String getJavaLogFileName() {
        return logDirectory + File.separator + "AudioTestJava.log";
    }


    /**
     * Order matters: the old home page is closed, preferences are reloaded, and both signaling
     * objects are shut down and dropped before initConnections creates fresh ones.
     */
    public static void configurationChanged() {
        if (homePage != null) {
            UIHelper.closeStage(homePage);
            homePage = null;
        }

        Configurations.getInstance().loadFromPreference();
        if (signalingMessageReceiver != null) {
            signalingMessageReceiver.shutDown();
            signalingMessageReceiver = null;
        }

        if (signalingMessageProcessor != null) {
            signalingMessageProcessor.shutDown();
            signalingMessageProcessor = null;
        }

        InitializeConnections.initConnections();
    }

    /**
     * Accepts only a query made of one "text=value" pair, so "?text=hello" gives "hello"; any
     * other shape, or a URI with no query, yields null.
     */
    private String parseMessageText(String uri) {
        try {
            URI kloudTalkURI = new URI(uri);
            String query = kloudTalkURI.getQuery();
            String[] queryParams = query.split("=");
            if (queryParams.length != 2 || !queryParams[0].equals("text")) {
                return null;
            }

            return URLDecoder.decode(queryParams[1], StandardCharsets.UTF_8);

        } catch (Exception e) {
            logger.warn("Exception during parsing URI message {}", e);
        }
        return null;
    }

    @Override
    public void stop() {
        // Runs when JavaFX exits; System.exit ends the JVM, so no code after this point runs.
        logger.debug("Stop method of application is being called");
        AudioTestManager.getInstance().onClose();
        System.exit(0);
    }

    public static void closeApplication() {
        // Logs the caller's stack so unexpected exits can be traced, then shuts down the same way
        // stop does.
        logger.debug("Application close method is being called from {}", Functions.getStackTrace());
        AudioTestManager.getInstance().onClose();
        System.exit(0);
    }

    public static boolean acquireMeetingLock() {
        // DEBUG mode reports success without touching any file.
        if (XmlConstants.APPLICATION_MODE == AppModeConfig.DEBUG) {
            return true;
        }
        String userHome = System.getProperty("user.home");
        meetingFile = new File(userHome, "kloudtalk_meeting.lock");

        try {
            meetingFC = FileChannel.open(meetingFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            meetingLock = meetingFC.tryLock();
            // Returns false when another process holds the meeting lock, which limits the user to
            // one meeting across instances.
            return meetingLock != null;
        } catch (IOException ex) {
            logger.debug("Could not acquire meeting lock", ex);
            return false;
        }
    }

    /**
     * Does nothing if no lock was taken, as in DEBUG mode; the channel stays open and releasing an
     * already released lock has no effect.
     */
    public static void releaseMeetingLock() {
        if (meetingLock == null) {
            return;
        }
        try {
            meetingLock.release();
        } catch (IOException e) {
            logger.debug("Could not release meeting lock", e);
        }
    }

    /**
     * Creates an invisible utility stage once; later calls do nothing.
     */
    public static void createDummyStage() {
        // The Stage is created on the first call only, and building it needs the JavaFX
        // application thread.
        if (dummyStage != null) return;
        dummyStage = new Stage();
        dummyStage.initStyle(StageStyle.UTILITY);
        dummyStage.setOpacity(0.0);
    }
}
