/*
 * Fixed-height top strip for the meeting view with two centred rows: a screen-share banner above a
 * dominant-speaker caption. Callers push updates through onDominantSpeakerChange, which looks the
 * speaker up in the running conference and rate-limits caption changes. They also call
 * startScreenShare and stopScreenShare, which show or hide the banner and pick its wording by
 * whether the sharer is the local participant.
 */
package com.solnetro.ui.conference.meeting_view.top;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.util.UIHelper;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingTopBar extends VBox {
    /**
     * Used as both minimum and maximum height, so the bar never grows or shrinks with its content.
     */
    public static final int TOP_BAR_HEIGHT = 46;
    private Label dominantSpeakerLabel;
    private Logger logger = LoggerFactory.getLogger(MeetingTopBar.class);
    private HBox dominantSpeakerHolder;
    /**
     * Time in milliseconds of the last applied caption change; -1 means no caption has been set
     * yet.
     */
    private long lastPlayedTime = -1;
    private HBox screenSharerHolder;
    private Label screenSharerName;

    public MeetingTopBar(){
        createScene();
    }

    private void createScene() {
        createDominantSpeakerLabel();
        createScreenSharerLabel();
        // Both helpers must run first because they create the holders added here; the share banner
        // is added first, so it sits above the speaker caption.
        getChildren().addAll(screenSharerHolder, dominantSpeakerHolder);
        setMinHeight(TOP_BAR_HEIGHT);
        setMaxHeight(TOP_BAR_HEIGHT);
    }
    private void createScreenSharerLabel() {
        screenSharerName = new Label();
        screenSharerName.setStyle("-fx-background-color:#277CD2;" +
                "-fx-text-fill:#FFFFFF;" +
                "-fx-font-size:12px;" +
                "-fx-font-family:Nunito;" +
                "-fx-font-weight:bold;"
        );
        screenSharerName.setPadding(new Insets(6, 16, 6, 16));
        screenSharerHolder = new HBox(screenSharerName);
        screenSharerHolder.setAlignment(Pos.TOP_CENTER);
        // The banner starts hidden, and only startScreenShare reveals it.
        UIHelper.setVisible(screenSharerName, false);
    }

    private void createDominantSpeakerLabel() {
        dominantSpeakerLabel = new Label();
        dominantSpeakerHolder = new HBox(dominantSpeakerLabel);
        dominantSpeakerHolder.setAlignment(Pos.TOP_CENTER);
        dominantSpeakerHolder.setStyle("-fx-background-color:transparent;");
        dominantSpeakerLabel.setStyle("-fx-text-fill:#21130d;" +
                "-fx-font-size:12px;" +
                "-fx-font-weight:700;" +
                "-fx-font-family:Roboto;" +
                "-fx-background-color:#eeeac4;" +
                "-fx-background-radius: 2px;"
        );
    }

    /**
     * The speaker string is the key passed to the running conference's getParticipant. The first
     * call always sets the caption. After that, a call is applied only if at least 300 ms have
     * passed since the last applied one, and earlier calls are dropped rather than queued.
     * Example: with a change applied at 1000 ms, a call at 1200 ms is ignored and one at 1300 ms
     * is applied.
     */
    public void onDominantSpeakerChange(String speaker){
        ClientParticipant clientParticipant = RunningConferenceManager.getInstance().getRunningConference().getParticipant(speaker);
        if(lastPlayedTime == -1) {
            dominantSpeakerLabel.setText(clientParticipant.getDisplayName().trim() + " is speaking");
            lastPlayedTime = System.currentTimeMillis();
        }else if((System.currentTimeMillis() - lastPlayedTime) >= 300) {
            dominantSpeakerLabel.setText(clientParticipant.getDisplayName().trim() + " is speaking");
            lastPlayedTime = System.currentTimeMillis();
        }
    }

    public void startScreenShare(ClientParticipant clientParticipant)
    {
        // Compares the sharer's ID with the local participant ID from Configurations to choose
        // between the self-share and the viewing message.
        if(clientParticipant.getID().equals(Configurations.getInstance().getParticipantID())) {
            logger.debug("Self share");
            screenSharerName.setText("You are sharing screen");
        }else
            screenSharerName.setText("You are viewing "+clientParticipant.getDisplayName().trim()+"'s screen");
        UIHelper.setVisible(screenSharerName,true);
    }

    public void stopScreenShare()
    {
        // Clearing the text after hiding leaves no stale sharer name in the label.
        UIHelper.setVisible(screenSharerName,false);
        screenSharerName.setText("");
    }
}
