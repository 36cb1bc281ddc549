/*
 * Builds a fixed-width (372 px) scrolling panel that shows details of the currently running
 * conference: a header with a title and a close button, a row with the conference name, and a
 * bottom section with a copy-link button, read-only meeting ID and password fields and a copy-info
 * button. All displayed values are read from RunningConferenceManager once, while the constructor
 * runs, so they are a snapshot taken when the popup is built. The close button gets no handler
 * here; the owner reaches it through getCloseButton and wires it. The copy-link action reads the
 * running conference again at click time, fills the system clipboard, and may show a short toast.
 */
package com.solnetro.ui.conference.meeting_view.body.popup;

import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.custom_components.alert.NotificationBuilder;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.utils.time.TimeFormatter;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingInfoPopup extends ScrollPane {
    private static final TimeFormatter timeFormatter = new TimeFormatter();
    /**
     * Shared counter that is incremented once per instance so each popup gets its own logger name,
     * for example the first popup logs as "[0]" and the second as "[1]".
     */
    private static int LOGGER_ID = 0;
    private Button closeButton;
    private final Logger logger = LoggerFactory.getLogger("OngoingMeetingInfoPopUp[" + LOGGER_ID++ + "]");


    public MeetingInfoPopup() {
        createScene();
    }

    /**
     * Called by the constructor. Calling it again rebuilds every child, replaces the content and
     * reassigns closeButton, so any handler attached to the old button would be lost.
     */
    public void createScene() {
        VBox mainContainerVbox = new VBox();
        mainContainerVbox.setMinWidth(372);
        mainContainerVbox.setMaxWidth(372);
        VBox.setVgrow(mainContainerVbox, Priority.ALWAYS);
        mainContainerVbox.setStyle("-fx-background-color:transparent;");
        mainContainerVbox.getChildren().addAll(getTopContainer(), getMiddleContainer(), getBottomContainer());
        mainContainerVbox.setSpacing(10);

        // The pane is pinned to the same 372 px width as its content, and the horizontal bar is
        // disabled, so only vertical scrolling can appear.
        setMinWidth(372);
        setMaxWidth(372);
        getStyleClass().add("scrollView");
        setContent(mainContainerVbox);
        VBox.setVgrow(mainContainerVbox,Priority.ALWAYS);
        setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
        setHbarPolicy(ScrollBarPolicy.NEVER);
    }

    private HBox getTopContainer() {
        Label meetingInfoLabel = new Label("Meeting Info");
        meetingInfoLabel.setMinHeight(22);
        meetingInfoLabel.setMaxHeight(22);
        meetingInfoLabel.getStyleClass().add("participant-label");

        // Kept in a field because the owner closes the popup through getCloseButton; it stays null
        // until createScene has run.
        closeButton = new Button();
        closeButton.setMinSize(28, 28);
        closeButton.setMaxSize(28, 28);
        closeButton.getStyleClass().add("close-btn");


        HBox topContainerHbox = new HBox();
        topContainerHbox.setMinSize(372, 52);
        topContainerHbox.setMaxSize(372, 52);
        topContainerHbox.setStyle("-fx-background-color:transparent;");
        topContainerHbox.setEffect(new DropShadow(4, 0, 2,Color.web("#0000001F", 1)));
        topContainerHbox.setPadding(new Insets(12, 22, 12, 22));
        topContainerHbox.getChildren().addAll(meetingInfoLabel, new AlwaysHgrow(), closeButton);

        return topContainerHbox;
    }

    private HBox getMiddleContainer() {
        Label meetingRoomLabel = new Label();
        // Assumes a conference is running when the popup is built; the name shown here does not
        // follow later changes.
        meetingRoomLabel.setText(RunningConferenceManager.getInstance().getRunningConference().getName());
        meetingRoomLabel.setMinHeight(22);
        meetingRoomLabel.setMaxHeight(22);
        meetingRoomLabel.getStyleClass().add("participant-label");

        HBox middleContainerHbox = new HBox();
        middleContainerHbox.setMinSize(372, 52);
        middleContainerHbox.setMaxSize(372, 52);
        middleContainerHbox.setStyle("-fx-background-color:transparent;");
        middleContainerHbox.setEffect(new DropShadow(4, 0, 2,Color.web("#0000001F", 1)));
        middleContainerHbox.setPadding(new Insets(12, 22, 12, 22));
        middleContainerHbox.getChildren().addAll(meetingRoomLabel);

        return middleContainerHbox;
    }

    private VBox getBottomContainer() {
        // Fetched once, so the meeting ID and password below reflect the conference as it was at
        // construction.
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();


        Label kloudTalkMeetingLabel = new Label("Confera Meeting");
        kloudTalkMeetingLabel.setStyle("-fx-font-weight:bold;-fx-font-size:16px;-fx-font-family:Nunito;-fx-text-fill:#000000;");

        String url = "https://confera.example/";
        Label linkNameLabel = new Label();
        linkNameLabel.setText(url);

        linkNameLabel.setStyle("-fx-font-weight:600;-fx-font-size:15px;-fx-font-family:Nunito;-fx-text-fill:#000000;");

            Button linkLabel = new Button("Click here to copy link of the meeting.");
        linkLabel.getStyleClass().add("link-label");
        // The link is built in copyLink at click time rather than from the conference captured
        // above.
        linkLabel.setOnAction(ActionEvent -> copyLink());

        // Read-only text fields are used instead of labels so the user can still select and copy
        // the text.
        TextField meetingIdLabel = createGeneralTextField("Meeting ID: " + conference.getConferenceID());
        TextField passwordLabel = createGeneralTextField("Password: " + conference.getPass());
        TextField phoneLabel = createGeneralTextField("Phone : " + "5550100199" + " ( Toll free number)");
        TextField pinLabel = createGeneralTextField("PIN: " + "00000");

        Button copyInfoButton = new Button("Copy Info");
        copyInfoButton.getStyleClass().add("copy-info");
        copyInfoButton.setOnAction(ActionEvent -> UIHelper.copyRunningMeetingInvitation());


        Label joinByPhone = new Label("Join by Phone");
        joinByPhone.setStyle("-fx-font-weight:bold;-fx-font-size:16px;-fx-font-family:Nunito;-fx-text-fill:#000000;");

        VBox bottomVbox = new VBox();
        bottomVbox.getChildren().addAll(kloudTalkMeetingLabel,new VerticalSpace(1),linkLabel,new VerticalSpace(18),
                meetingIdLabel, new VerticalSpace(8),passwordLabel,new VerticalSpace(8),
                 copyInfoButton);
        bottomVbox.setPadding(new Insets(0,0,0,22));

        return bottomVbox;
    }


    /**
     * The link is the configured base URL followed by the conference's encoded form from UIHelper.
     * The clipboard is always updated; the toast is skipped when the meeting page does not have
     * focus.
     */
    private void copyLink() {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        String invitation = Configurations.getInstance().getMeetingLinkBaseUrl()+ UIHelper.getEncodedString(conference);

        ClipboardContent clipboardContent = new ClipboardContent();
        clipboardContent.putString(invitation);
        Clipboard.getSystemClipboard().setContent(clipboardContent);
        MeetingPage meetingPage = RunningConferenceManager.getInstance().getRunningConference().getMeetingScene();
        if (meetingPage.isFocused())
        {
            // The toast is owned by the meeting scene, is centred at the top and hides after two
            // seconds.
            Notifications.create().text("Meeting Invitation copied to clipboard").styleClass().hideAfter(Duration.seconds(2)).position(Pos.TOP_CENTER).darkStyle().owner(conference.getMeetingScene()).graphic(new ImageView(NotificationBuilder.img)).show();
        }
    }

    /**
     * Zero padding and no editing make the field render like plain text while keeping it
     * selectable.
     */
    private  TextField createGeneralTextField(String text){
        TextField field = new TextField();
        field.setPadding(new Insets(0));
        field.setEditable(false);
        field.setText(text);
        field.getStyleClass().add("general-text-field");

        return field;
    }

    /**
     * Opens the URL in the desktop's default browser; a malformed URI or an I/O failure is logged
     * with the URL rather than thrown.
     */
    private void goToUrl(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            logger.error("Exception while visiting url: {}", url, e);
        }
    }

    public Button getCloseButton() {
        return closeButton;
    }
}
