/*
 * Sets up signaling at startup and chooses the first screen. A launch payload in
 * Application.domain_info is URL-decoded, Base64-decoded and parsed as JSON, first to update the
 * signaling host and later to read the action and meeting details. With a valid signaling address
 * it creates the websocket receiver and message processor. It then runs the login flow, opens the
 * join-meeting dialog from the payload, shows the start page, or closes a duplicate instance.
 * initConnections must run before anything reads Application.signalingMessageReceiver or
 * signalingMessageProcessor.
 */
package com.solnetro.conference.connection;

import com.solnetro.conference.Application;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.signaling.SignalingMessageProcessor;
import com.solnetro.network.tcp.WebsocketMessageReceiver;
import com.solnetro.ui.start.StartPage;
import com.solnetro.ui.start.join.JoinMeetingStage;
import com.solnetro.ui.start.login.LoginAction;
import com.solnetro.ui.start.login.LoginLoadingStage;
import com.solnetro.ui.start.util.URLStartType;
import com.solnetro.utils.configuration.OSDetector;
import com.solnetro.utils.ip.NetworkAddress;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Base64;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitializeConnections {

    /**
     * Assigned on each call to initConnections rather than when the class loads.
     */
    private static Logger logger;

    public static void initConnections() {

        logger = LoggerFactory.getLogger(InitializeConnections.class);
        NetworkAddress signalingAddress = Configurations.getInstance().getSignalingServerAddress();

        // decode and take server ip and port from that base64 decoded json
        if (Application.domain_info != null && !Application.domain_info.isEmpty()) {
            String decodedURLString = null;
            try {
                // The payload is percent-decoded before Base64 decoding; every Java platform
                // supports UTF-8, so this catch should not be reached.
                decodedURLString = URLDecoder.decode(Application.domain_info, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // Malformed Base64 throws IllegalArgumentException and a missing signalingURL throws
            // JSONException; neither is caught here, so initConnections ends early.
            byte[] decodedBytes = Base64.getDecoder().decode(decodedURLString);
            String decodedString = new String(decodedBytes);
            logger.debug("Decoded string is {}", decodedString);
            JSONObject jsonObject = new JSONObject(decodedString);
            logger.debug("Decoded ip port is {}", jsonObject.getString("signalingURL"));
            String url = jsonObject.getString("signalingURL");
            // Only the last slash-separated segment is kept: for "a/b/c" it is "c", and since
            // split drops trailing empty strings, "a/b/" gives "b".
            String[] parts = url.split("/");
            String domain = parts[parts.length - 1]; // Gets the last part of the URL
            logger.debug("Refined domain is {}", domain);
            Configurations.getInstance().updateIpPort(domain);
        }


        // Without a valid address nothing further happens: no receiver, no processor and no
        // screen.
        if (signalingAddress == null || !signalingAddress.isValid()) {

            logger.error("Signaling server address: {} is invalid", signalingAddress);
        } else {
            Application.signalingMessageReceiver = new WebsocketMessageReceiver(signalingAddress);
            Application.signalingMessageProcessor = new SignalingMessageProcessor();

            // When login is enabled, the login flow starts whatever the payload asks for.
            if (LoginAction.getInstance().isLoginEnabled()) {
                Application.signalingMessageReceiver.setPingUsername(Configurations.getInstance().getAccountUid());
                LoginLoadingStage loginLoadingStage = new LoginLoadingStage();
                // The loading stage is brought to front only for the first instance and not on
                // macOS, but the login message is sent in every case.
                if (!Application.isDuplicateInstance && Application.currentOs != OSDetector.OsType.MAC_OS) {
                    loginLoadingStage.showToFront();
                }
                loginLoadingStage.sendLoginMessage();
            } else {
                //Decode the base-64 string, check for start
                if (Application.domain_info != null && !Application.domain_info.isEmpty()) {
                    String decodedURLString = null;
                    try {
                        decodedURLString = URLDecoder.decode(Application.domain_info, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    byte[] decodedBytes = Base64.getDecoder().decode(decodedURLString);
                    String decodedString = new String(decodedBytes);
                    logger.debug("Decoded string is {}", decodedString);
                    JSONObject jsonObject = new JSONObject(decodedString);

                    // A payload without an action key is treated as having an empty action.
                    String urlAction = "";
                    if (jsonObject.has("action")) {
                        urlAction = jsonObject.getString("action");
                    }

                    // A start link logs in when an earlier instance is logged in, and otherwise
                    // shows the start page.
                    if (urlAction.equals(URLStartType.START.getValue())) {
                        if (LoginAction.getInstance().firstInstanceLoggedIn()) {
                            Application.signalingMessageReceiver.setPingUsername(Configurations.getInstance().getAccountUid());
                            LoginLoadingStage loginLoadingStage = new LoginLoadingStage();
                            if (!Application.isDuplicateInstance && Application.currentOs != OSDetector.OsType.MAC_OS) {
                                loginLoadingStage.showToFront();
                            }
                            loginLoadingStage.sendLoginMessage();
                        } else {
                            StartPage.getInstance().show();
                        }
                    } else {
                        //if join meeting is clicked directly ,it will check if there is any previous instances with login then it log in
                        //if dont have any previous instances then it will not login and open join meeting dialog

                        logger.debug("reached here 2");
                        // Same login path as above, chosen here by whether the first instance is
                        // logged in rather than by login being enabled.
                        if (LoginAction.getInstance().firstInstanceLoggedIn()) {
                            Application.signalingMessageReceiver.setPingUsername(Configurations.getInstance().getAccountUid());
                            LoginLoadingStage loginLoadingStage = new LoginLoadingStage();
                            if (!Application.isDuplicateInstance && Application.currentOs != OSDetector.OsType.MAC_OS)
                                loginLoadingStage.showToFront();
                            loginLoadingStage.sendLoginMessage();
                        } else {
                            // The base URL is read from meetingLinkBaseURL when present, else from
                            // mMeetingLinkBaseURL, and left unchanged if neither key exists.
                            if (jsonObject.has("meetingLinkBaseURL")) {
                                Configurations.getInstance().setMeetingLinkBaseUrl(jsonObject.getString("meetingLinkBaseURL"));
                            } else if (jsonObject.has("mMeetingLinkBaseURL")) {
                                Configurations.getInstance().setMeetingLinkBaseUrl(jsonObject.getString("mMeetingLinkBaseURL"));
                            }
                            logger.debug("Base url achieved without login {}", Configurations.getInstance().getMeetingLinkBaseUrl());
                            // The dialog is shown before parseFromUrl fills it from the payload.
                            JoinMeetingStage joinMeetingStage = new JoinMeetingStage(null);
                            joinMeetingStage.showFront();
                            joinMeetingStage.parseFromUrl(jsonObject);
                            // Drops the payload once it has been handed to the dialog, so any
                            // later check of domain_info finds none.
                            Application.domain_info = null;
                        }
                    }
                } else {
                    // With no payload, a duplicate instance closes itself, while the first
                    // instance shows the start page.
                    if (Application.isDuplicateInstance) {
                        //a duplicate application instance without meeting link info is terminated
                        logger.debug("Closing from here");
                        Application.closeApplication();
                    } else {
                        //Normal case - where no application instances are launched and start is invoked
                        StartPage.getInstance().show();
                    }
                }
            }
        }
    }
}
