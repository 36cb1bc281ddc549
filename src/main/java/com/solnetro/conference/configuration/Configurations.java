/*
 * Holds the conference client's settings in one lazily created shared instance, backed by
 * PreferenceManager for values that must survive restarts. The private constructor builds the
 * address and listener list, then loadFromPreference fills every field from saved keys, defaults
 * or fixed values. Setters that persist write the same keys the loader reads, so a change survives
 * the next load; setters that only assign last until the process ends. Mute changes fan out to
 * registered AudioConfigListener objects, and a block of static constants at the end tunes media
 * transport and debug behaviour.
 */
package com.solnetro.conference.configuration;

import com.solnetro.audio.configs.AudioConfigurations;
import com.solnetro.conference.configuration.video_debug_modes.MirrorMode;
import com.solnetro.utils.ip.NetworkAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configurations {

    /**
     * Written under APP_VERSION by saveAppVersion and compared with the saved value in
     * versionCheckAndUpdate.
     */
    public static final String APP_VERSION = "1.0.22";
    /**
     * Fallback used by both loaders when ECHO_CANCELLATION_DELAY has never been saved.
     */
    private static final int DEFAULT_ECHO_CANCELLATION_DELAY = 490;
    public static final int MAX_NACK_SEND_RANGE = 256;
    public static final int AUDIO_RETRANSMISSION_TIMEOUT_MILLIS = 500;
    private static final Logger logger = LoggerFactory.getLogger(Configurations.class);
    /**
     * Static and mutable, so unlike the other settings it is shared by every caller without going
     * through getInstance.
     */
    public static boolean onlyShowMaxExpectedResolution = true;

    /**
     * Not loaded or persisted: every start begins unmuted until setAudioMuted is called.
     */
    private boolean audioMuted;

    /**
     * Rebuilds in-memory state from preferences; called by the constructor and callable again to
     * pick up values written meanwhile.
     */
    public void loadFromPreference() {
        String ipPort = "";
        try {
            // In DEV mode a fixed default address is used when none is saved, so no name lookup
            // happens.
            if (XmlConstants.APPLICATION_DOMAIN == ServerConfig.DEV) {
                ipPort = PreferenceManager.getInstance().get("DEST_ADDRESS", "203.0.113.10:4141");
            } else if (XmlConstants.APPLICATION_DOMAIN == ServerConfig.SQA) {
                // The host lookup runs only when no DEST_ADDRESS is saved.
                ipPort = PreferenceManager.getInstance().get("DEST_ADDRESS", null);
                if (ipPort == null) {
                    ipPort = InetAddress.getByName("conference.signaling.sqa.example").getHostAddress() + ":4141";
                }
            } else {
                // Any domain other than DEV and SQA resolves the production host, again only when
                // nothing is saved.
                ipPort = PreferenceManager.getInstance().get("DEST_ADDRESS", null);
                if (ipPort == null) {
                    ipPort = InetAddress.getByName("conference.signaling.prod.example").getHostAddress() + ":4141";
                }
            }
            logger.debug("Ip port is {}", ipPort);
            // The address object is updated in place, so callers holding the result of
            // getSignalingServerAddress see the new value.
            signalingServerAddress.update(ipPort);
        } catch (UnknownHostException e) {
            // A failed lookup escapes as an unchecked exception, so construction through
            // getInstance fails too and no partial instance is stored.
            throw new RuntimeException(e);
        }
        rememberMe = PreferenceManager.getInstance().getBoolean("REMEMBER_ME", false);
        accountDisplayName = PreferenceManager.getInstance().get("ACCOUNT_DISPLAY_NAME", null);
        accountPassword = PreferenceManager.getInstance().get("ACCOUNT_PASSWORD", null);
        // The email is reset on every load because it is never read from preferences.
        accountEmail = "";
        accountUid = PreferenceManager.getInstance().get("ACCOUNT_UID", null);
        accountPropicLink = PreferenceManager.getInstance().get("ACCOUNT_PRO_PIC", null);
        meetingLinkBaseUrl = PreferenceManager.getInstance().get("mMeetingLinkBaseURL", null);
        accountThumbnailLink = PreferenceManager.getInstance().get("ACCOUNT_THUMBNAIL", null);
        echoCancelDelay = PreferenceManager.getInstance().getInt("ECHO_CANCELLATION_DELAY", DEFAULT_ECHO_CANCELLATION_DELAY);
        javaRecording = PreferenceManager.getInstance().getBoolean("JAVA_RECORDING", false);
        imeiNumber = PreferenceManager.getInstance().get("IMEI_NUMBER", null);

        // A missing identifier is generated once as a random UUID and saved, so later loads reuse
        // it.
        if (imeiNumber == null) {
            logger.debug("Found IMEI is null");
            imeiNumber = UUID.randomUUID().toString();
            PreferenceManager.getInstance().put("IMEI_NUMBER", imeiNumber);
        }

        // In DEBUG mode the identifier is replaced and saved on every load, even when one was just
        // read or generated above.
        if (XmlConstants.APPLICATION_MODE == AppModeConfig.DEBUG) {
            imeiNumber = UUID.randomUUID().toString();
            PreferenceManager.getInstance().put("IMEI_NUMBER", imeiNumber);
        }

        useOpus = PreferenceManager.getInstance().getBoolean("USE_OPUS", true);
        debug = PreferenceManager.getInstance().getBoolean("DEBUG", true);
        // These flags ignore any saved value; setters such as setSaveAudioFiles persist keys this
        // loader never reads back.
        audioDebug = true;
        logSSDebug = true;
        saveAudioFiles = true;
        fileWriteAfterDsp = true;
        fileWriteForIndividual = true;
        webRTCNoiseCancel= false;
        rnnoiseCancel=true;
        webRTCEchoCancel = PreferenceManager.getInstance().getBoolean("WEBRTC_ECHO_CANCEL", true);
        gainControl = PreferenceManager.getInstance().getBoolean("GAIN_CONTROL", true);
        fftNoiseCancellation = PreferenceManager.getInstance().getBoolean("FFT_NOISE_CANCEL", false);
        appImageBaseUrl = PreferenceManager.getInstance().get("REMOTE_IMG_BASE_URL", "");
        lastJoinedMeetingID = PreferenceManager.getInstance().get("LAST_JOINED_MEETING_ID", null);
        lastJoinedMeetingPass = PreferenceManager.getInstance().get("LAST_JOINED_MEETING_PASS", null);

        logger.debug("initializing configurations ...");
        logger.debug(toString());
    }

    /**
     * The address and listener list must exist before loadFromPreference, which calls update on
     * the address.
     */
    private Configurations() {
        signalingServerAddress = new NetworkAddress();
        listenerList = new LinkedList<>();
        loadFromPreference();
    }

    /**
     * Keeps selected preferences across a version change: it reads them, clears all preferences,
     * then writes a subset back.
     */
    private void versionCheckAndUpdate() {
        final String installedVersion = PreferenceManager.getInstance().get("APP_VERSION", null);
        if (installedVersion == null) {
            logger.debug("Installed for the first date_time. Current version : " + APP_VERSION);
        } else {
            // Versions compare as integers after removing the dots, e.g. "1.0.22" becomes 1022; an
            // equal saved version returns without clearing anything.
            if (formattedAppVersion(installedVersion) == formattedAppVersion(APP_VERSION)) {
                logger.debug("upgrading within same version. Current version : " + APP_VERSION);
                return;
            } else if (formattedAppVersion(installedVersion) != formattedAppVersion(APP_VERSION)) {
                logger.debug("version update alert.. !! Previous installed version : " + installedVersion);
                logger.debug("currently installed version : " + APP_VERSION);
            }
        }

        // The values are read before the clear below, because clear removes every key, these
        // included.
        logger.debug("saving ipPort, email, uId, password, displayName, imeiNumber before clearing cache");
        final String ipPort = PreferenceManager.getInstance().get("DEST_ADDRESS", null);
        accountUid = PreferenceManager.getInstance().get("ACCOUNT_UID", null);
        accountPassword = PreferenceManager.getInstance().get("ACCOUNT_PASSWORD", null);
        accountDisplayName = PreferenceManager.getInstance().get("ACCOUNT_DISPLAY_NAME", null);
        accountPropicLink = PreferenceManager.getInstance().get("ACCOUNT_PRO_PIC", null);
        accountThumbnailLink = PreferenceManager.getInstance().get("ACCOUNT_THUMBNAIL", null);
        echoCancelDelay = PreferenceManager.getInstance().getInt("ECHO_CANCELLATION_DELAY", DEFAULT_ECHO_CANCELLATION_DELAY);
        javaRecording = PreferenceManager.getInstance().getBoolean("JAVA_RECORDING", true);
        appImageBaseUrl = PreferenceManager.getInstance().get("REMOTE_IMG_BASE_URL", "");
        imeiNumber = PreferenceManager.getInstance().get("IMEI_NUMBER", null);
        lastJoinedMeetingID = PreferenceManager.getInstance().get("LAST_JOINED_MEETING_ID", null);
        lastJoinedMeetingPass = PreferenceManager.getInstance().get("LAST_JOINED_MEETING_PASS", null);

        PreferenceManager.getInstance().clear();
        // Only the address, uid, password, display name, echo delay and recording flag are
        // rewritten; the other values read above stay in memory only.
        setIpPort(ipPort);
        // setAccountEmail does not persist, so this only reassigns the in-memory email.
        setAccountEmail(accountEmail);
        setAccountUid(accountUid);
        setAccountPassword(accountPassword);
        setAccountDisplayName(accountDisplayName);
        setEchoCancelDelay(echoCancelDelay);
        setJavaRecording(javaRecording);
        // Saving the current version last makes the next run take the equal-version early return.
        saveAppVersion();
    }

    /**
     * Throws NumberFormatException if any part other than the dots is not a digit.
     */
    int formattedAppVersion(final String version) {
        return Integer.parseInt(version.replace(".", ""));
    }

    private boolean audioDebug, logSSDebug, saveAudioFiles, useOpus, fftNoiseCancellation, gainControl, webRTCNoiseCancel,rnnoiseCancel, webRTCEchoCancel;
    private boolean fileWriteAfterDsp, fileWriteForIndividual, rememberMe;

    private static Configurations config = null;

    /**
     * Synchronized so that two threads on first use cannot both run the constructor and its
     * preference loading.
     */
    public static synchronized Configurations getInstance() {
        if (config == null) {
            config = new Configurations();
        }
        return config;
    }

    private String accountDisplayName;
    private NetworkAddress signalingServerAddress;
    private String accountPassword;
    private String accountEmail;
    private String accountUid;
    private String accountName;
    private String accountThumbnailLink;
    private String accountPropicLink;
    private String meetingLinkBaseUrl;

    private boolean javaRecording;
    private int mediaID;
    private int echoCancelDelay;


    private boolean debug;
    private String lastJoinedMeetingID, lastJoinedMeetingPass;
    private AudioConfigurations audioConfigurations;
    private String appImageBaseUrl;

    public String getAccountDisplayName() {
        return accountDisplayName;
    }

    public NetworkAddress getSignalingServerAddress() {
        return signalingServerAddress;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public String getAccountEmail() {
        return accountEmail;
    }

    public String getAccountUid() {
        return accountUid;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * The display name falls back to the account name only when unset or empty, and that fallback
     * is persisted through setAccountDisplayName.
     */
    public void setAccountName(String accountName) {
        this.accountName = accountName;
        if (accountDisplayName == null || accountDisplayName.isEmpty()) {
            setAccountDisplayName(accountName);
        }
    }

    public void saveAppVersion() {
        PreferenceManager.getInstance().put("APP_VERSION", APP_VERSION);
    }

    public void setAccountUid(String accountUid) {
        this.accountUid = accountUid;
        PreferenceManager.getInstance().put("ACCOUNT_UID", accountUid);
    }

    public void setAccountDisplayName(String accountDisplayName) {
        this.accountDisplayName = accountDisplayName;
        PreferenceManager.getInstance().put("ACCOUNT_DISPLAY_NAME", accountDisplayName);
    }

    /**
     * Saves the whole address in string form under DEST_ADDRESS, the key loadFromPreference reads
     * and passes to update.
     */
    public void setSignalingServerIp(String ip) {
        signalingServerAddress.setHostIp(ip);
        PreferenceManager.getInstance().put("DEST_ADDRESS", signalingServerAddress.toString());
    }

    public void setSignalingServerPort(int port) {
        signalingServerAddress.setPort(port);
        PreferenceManager.getInstance().put("DEST_ADDRESS", signalingServerAddress.toString());
    }

    public void setAccountPassword(final String accountPassword) {
        this.accountPassword = accountPassword;
        PreferenceManager.getInstance().put("ACCOUNT_PASSWORD", accountPassword);
    }

    /**
     * Only writes the preference; the in-memory signaling address changes on the next
     * loadFromPreference or updateIpPort.
     */
    public void setIpPort(String ipPort) {
        PreferenceManager.getInstance().put("DEST_ADDRESS", ipPort);
    }

    public String getMeetingLinkBaseUrl() {
        return meetingLinkBaseUrl;
    }

    /**
     * Kept in memory only; the next load restores the value saved under the mMeetingLinkBaseURL
     * key.
     */
    public void setMeetingLinkBaseUrl(String meetingLinkBaseUrl) {
        this.meetingLinkBaseUrl = meetingLinkBaseUrl;
    }

    public void setAccountEmail(String accountEmail) {
        this.accountEmail = accountEmail;
    }

    public void setImeiNumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
        PreferenceManager.getInstance().put("IMEI_NUMBER", imeiNumber);
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        PreferenceManager.getInstance().put("REMEMBER_ME", rememberMe);
        this.rememberMe = rememberMe;
    }

    public void setJavaRecording(boolean javaRecording) {
        this.javaRecording = javaRecording;
        PreferenceManager.getInstance().put("JAVA_RECORDING", javaRecording);
    }

    public boolean isJavaRecording() {
        return javaRecording;
    }

    public int getEchoCancelDelay() {
        return echoCancelDelay;
    }

    public void setEchoCancelDelay(int echoCancelDelay) {
        this.echoCancelDelay = echoCancelDelay;
        PreferenceManager.getInstance().put("ECHO_CANCELLATION_DELAY", echoCancelDelay);
    }

    public boolean isWebRTCNoiseCancel() {
        return webRTCNoiseCancel;
    }

    public void setWebRTCNoiseCancel(boolean webRTCNoiseCancel) {
        this.webRTCNoiseCancel = webRTCNoiseCancel;
    }

    public boolean isRnnoiseCancel() {
        return rnnoiseCancel;
    }

    /**
     * In memory only; every load sets this back to true.
     */
    public void setRNNoiseCancel(boolean rnnoiseCancel) {
        this.rnnoiseCancel = rnnoiseCancel;
    }

    public boolean isWebRTCEchoCancel() {
        return webRTCEchoCancel;
    }

    public void setWebRTCEchoCancel(boolean webRTCEchoCancel) {
        this.webRTCEchoCancel = webRTCEchoCancel;
        PreferenceManager.getInstance().put("WEBRTC_ECHO_CANCEL", webRTCEchoCancel);
    }

    public boolean isGainControl() {
        return gainControl;
    }

    public void setGainControl(boolean gainControl) {
        this.gainControl = gainControl;
        PreferenceManager.getInstance().put("GAIN_CONTROL", gainControl);
    }

    public boolean isFftNoiseCancellation() {
        return fftNoiseCancellation;
    }

    public void setFftNoiseCancellation(boolean fftNoiseCancellation) {
        this.fftNoiseCancellation = fftNoiseCancellation;
        PreferenceManager.getInstance().put("FFT_NOISE_CANCEL", fftNoiseCancellation);
    }

    public int getMediaID() {
        return mediaID;
    }

    public void setMediaID(int mediaID) {
        this.mediaID = mediaID;
    }

    public String getLastJoinedMeetingID() {
        return lastJoinedMeetingID;
    }

    /**
     * A non-null id updates both memory and preferences.
     */
    public void saveLastJoinedMeetingID(final String meetingId) {
        if (meetingId != null) {
            lastJoinedMeetingID = meetingId;
            PreferenceManager.getInstance().put("LAST_JOINED_MEETING_ID", meetingId);
        } else {
            // For null, only the saved key is removed; the field keeps its previous value until
            // the next load.
            PreferenceManager.getInstance().remove("LAST_JOINED_MEETING_ID");
        }
    }

    public String getLastJoinedMeetingPass() {
        return lastJoinedMeetingPass;
    }

    public void saveLastJoinedMeetingPass(final String pass) {
        if (pass != null) {
            lastJoinedMeetingPass = pass;
            PreferenceManager.getInstance().put("LAST_JOINED_MEETING_PASS", pass);
        } else {
            PreferenceManager.getInstance().remove("LAST_JOINED_MEETING_PASS");
        }
    }

    public boolean isFileWriteAfterDsp() {
        return fileWriteAfterDsp;
    }

    /**
     * The saved key is not read by loadFromPreference, which always sets this flag to true.
     */
    public void setFileWriteAfterDsp(boolean fileWriteAfterDsp) {
        this.fileWriteAfterDsp = fileWriteAfterDsp;
        PreferenceManager.getInstance().put("FILE_WRITE_AFTER_ECHO_CANCEL", fileWriteAfterDsp);
    }

    public boolean isFileWriteForIndividual() {
        return fileWriteForIndividual;
    }

    public void setFileWriteForIndividual(boolean fileWriteForIndividual) {
        this.fileWriteForIndividual = fileWriteForIndividual;
        PreferenceManager.getInstance().put("FILE_WRITE_FOR_INDIVIDUAL", fileWriteForIndividual);
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        PreferenceManager.getInstance().put("DEBUG", debug);
    }

    public boolean isAudioDebug() {
        return audioDebug;
    }

    public boolean isLogSSDebug() {
        return logSSDebug;
    }

    public void setLogSSDebug(boolean ssDebugValue) {
        logSSDebug = ssDebugValue;
    }

    public boolean isSaveAudioFiles() {
        return saveAudioFiles;
    }

    public void setSaveAudioFiles(boolean saveAudioFiles) {
        this.saveAudioFiles = saveAudioFiles;
        PreferenceManager.getInstance().put("SAVE_AUDIO_FILES", saveAudioFiles);
    }

    /**
     * Persisted under USE_OPUS, which the loader reads with a default of true.
     */
    public void setOpusCodec(boolean useOpusCodec) {
        useOpus = useOpusCodec;
        PreferenceManager.getInstance().put("USE_OPUS", useOpus);
    }

    public boolean isOpusEnabled() {
        return useOpus;
    }


    /**
     * The first call constructs the audio settings; every later call reloads them from preferences
     * before returning the same object.
     */
    public AudioConfigurations getAudioConfigurations() {
        if (audioConfigurations == null) {
            audioConfigurations = new AudioConfigurations();
        } else {
            audioConfigurations.loadFromPreference();
        }
        return audioConfigurations;
    }

    private final List<AudioConfigListener> listenerList;

    /**
     * Synchronized with unRegister so that changes to the list do not interleave; null is ignored
     * and the same listener can be added twice.
     */
    public synchronized void register(AudioConfigListener listener) {
        if (listener == null) {
            return;
        }
        listenerList.add(listener);
    }

    /**
     * Removes one occurrence, so a listener added twice must be unregistered twice.
     */
    public synchronized void unRegister(AudioConfigListener listener) {
        logger.debug("Unregistering audio config listener");
        if (listener == null) {
            return;
        }
        listenerList.remove(listener);
    }

    private String imeiNumber;

    public String getImeiNumber() {
        return imeiNumber;
    }

    public String getParticipantID() {
        return participantID;
    }

    public void setParticipantID(String participantID) {
        this.participantID = participantID;
    }

    private String participantID;

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public String getAccountThumbnailLink() {
        return accountThumbnailLink;
    }

    public void setAccountThumbnailLink(String accountThumbnailLink) {
        this.accountThumbnailLink = accountThumbnailLink;
    }

    public String getAccountPropicLink() {
        return accountPropicLink;
    }

    public void setAccountPropicLink(String accountPropicLink) {
        // The link is stored with appImageBaseUrl prepended, e.g. base "B/" and "p.png" give
        // "B/p.png".
        this.accountPropicLink = appImageBaseUrl + accountPropicLink;
    }

    /**
     * Listeners are notified in registration order, with onAudioStop when muting and onAudioStart
     * otherwise, even when the state did not change.
     */
    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
        if (audioMuted) {
            for (final AudioConfigListener listener : listenerList) {
                listener.onAudioStop();
            }
        } else {
            for (final AudioConfigListener listener : listenerList) {
                listener.onAudioStart();
            }
        }
    }

    /**
     * Points the signaling address at a domain, or at a literal address:port string when the
     * domain does not contain "conference".
     */
    public void updateIpPort(final String domain) {
        try {
            String ipPort = "";
            if (domain.contains("conference")) {
                // The default argument is evaluated first, so the domain is resolved (and may
                // throw) even when a saved DEST_ADDRESS is returned instead.
                ipPort = PreferenceManager.getInstance().get("DEST_ADDRESS", InetAddress.getByName(domain).getHostAddress() + ":4141");
            } else {
                // Used as is, so the value must already be in the form update accepts.
                ipPort = domain;
            }
            logger.debug("Ip port is {}", ipPort);
            signalingServerAddress.update(ipPort);
        } catch (UnknownHostException e) {
            // As in loadFromPreference, a failed lookup becomes an unchecked exception and the
            // address keeps its previous value.
            throw new RuntimeException(e);
        }
    }


    /**
     * Public mutable instance fields: callers read and change them directly on the shared
     * instance.
     */
    public int rtpDatagramPacketMaxLength = 2048;
    public int rtcpDatagramPacketMaxLength = 100;
    public int rtpKeepAliveIntervalInSeconds = 5;
    public int rtcpKeepAliveIntervalInSeconds = 5;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Configurations{");
        sb.append("\n\taccountDisplayName='").append(accountDisplayName).append('\'');
        sb.append("\n\tsignalingServerAddress=").append(signalingServerAddress);
        sb.append("\n\taccountEmail='").append(accountEmail).append('\'');
        sb.append("\n\taccountUid='").append(accountUid).append('\'');
        sb.append("\n\tjavaRecording=").append(javaRecording);
        sb.append("\n\tmediaID=").append(mediaID);
        sb.append("\n\techoCancelDelay=").append(echoCancelDelay);
        sb.append("\n\tfileWriteAfterDsp=").append(fileWriteAfterDsp);
        sb.append("\n\tfileWriteForIndividual=").append(fileWriteForIndividual);
        sb.append("\n\tdebug=").append(debug);
        sb.append("\n\tsaveAudioFiles=").append(saveAudioFiles);
        sb.append("\n\tuseOpus=").append(useOpus);
        sb.append("\n\tfftNoiseCancellation=").append(fftNoiseCancellation);
        sb.append("\n\tgainControl=").append(gainControl);
        sb.append("\n\twebRTCEchoCancel=").append(webRTCEchoCancel);
        sb.append("\n\tlastJoinedMeetingID='").append(lastJoinedMeetingID).append('\'');
        // the meeting password is masked since this text is logged
        sb.append("\n\tlastJoinedMeetingPass='").append(lastJoinedMeetingPass == null ? null : "****").append('\'');
        sb.append("\n\taudioConfigurations=").append(audioConfigurations);
        sb.append("\n\timeiNumber='").append(imeiNumber).append('\'');
        sb.append("\n\tparticipantID='").append(participantID).append('\'');
        sb.append("\n}");
        return sb.toString();
    }


    public static final boolean isMacFullScreenSharedFromDylib = true;
    public static final boolean debugScreenShare = true;
    public static final boolean disableSlicingFeature = false;
    /**
     * Not final, unlike its neighbours, so it can be switched at run time.
     */
    public static boolean skipExtremelyLargeFrames = true;
    public static final boolean saveDecodeButSkippedFrames = false;
    public static final boolean enableAudioFileSave = true;
    public static final int debugScreenMediaID = 100;
    public static final int debugScreenParticipantCount = 20;
    public static final MirrorMode debugScreenMode = MirrorMode.UDP;
    public static final boolean simulatePacketLoss = true;
    public static final boolean centralLog = true;
    public static final boolean retransmitScreenSharePacket = true;
    /**
     * No value is set here; it stays null until some other code assigns it.
     */
    public static String rnnModelPath;
    public static final int audio_packet_redundant_count = 2;
    public static final int audio_data_metadata_size = 12;
    public static final int audio_data_metadata_header_size = 4;
    /**
     * Derived total: 12 + 4 = 16 bytes.
     */
    public static final int audio_data_total_metadata_size = audio_data_metadata_size + audio_data_metadata_header_size;

    public static final int estimatedWaitSpanForSubVideoFrame = 400;
    public static final int estimatedWaitBeforeSendingNack=50;

    public static final int reedSolomonLossPercentage = 28;
    public static final int reedSolomonMaxShardLen = 1400;
    public static final int UdpPacketMaxBytes = 1450;
    public static final int maxSliceInResolution = 5;

}
