/*
 * Shows one participant row: an initials avatar covered by a profile picture, the name with a host
 * suffix, and buttons that depend on the participant's state. The constructor creates the
 * ParticipantUIMore menu with the row as its anchor node, then builds the layout once, so the row
 * shows the participant's state only as it was at construction. Waiting participants get Admit and
 * Deny, which hand the participant to the conference's waiting room; others get mic and more
 * buttons, and the more button opens the menu under itself.
 */
package com.solnetro.ui.conference.meeting_view.body.popup;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.ImageDownloader;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.conference.participants.ParticipantState;
import com.solnetro.ui.conference.meeting_view.body.popup.reaction.Reaction;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.util.UIHelper;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopupParticipant extends HBox
{
    private static final Logger logger = LoggerFactory.getLogger(PopupParticipant.class);
    /**
     * Avatar diameter in pixels; the same size is passed for the downloaded picture.
     */
    public static final int IMG_SIZE = 38;
    private final ClientParticipant clientParticipant;
    /**
     * Created once per row, so each row keeps its own menu instance with its own visibility
     * decisions.
     */
    private final ParticipantUIMore personMorePopup;
    private Button moreButton;
    public PopupParticipant(ClientParticipant clientParticipant)
    {
        this.clientParticipant=clientParticipant;
        this.personMorePopup=new ParticipantUIMore(clientParticipant,this);
        // Called with an empty organisation label, the camera off and a grey avatar background.
        createMainContainer("",false,"#BFBFBF");
    }
    private void createMainContainer(String org,boolean cam,String color)
    {
        //img + name + cam + more
        Label circle = new Label(UIHelper.getDisplayCharacters(clientParticipant.getDisplayName()));
        circle.setMinSize(IMG_SIZE, IMG_SIZE);
        circle.setMaxSize(IMG_SIZE, IMG_SIZE);
        circle.setStyle("-fx-background-color:"+color+";" +
                "-fx-font-family:Roboto;" +
                "-fx-font-size:12px;" +
                "-fx-font-weight:400;" +
                "-fx-text-fill:#FFFFFF;");
        // Clips the square label to the circle inscribed in it: for 38 pixels, the center is (19,
        // 19) and the radius 19.
        circle.setClip(new Circle(IMG_SIZE / 2D, IMG_SIZE / 2D, IMG_SIZE / 2D));
        circle.setAlignment(Pos.CENTER);


        // The name is trimmed, and " (Host)" is appended for the host, so "  Ann " becomes "Ann
        // (Host)".
        String name=clientParticipant.getDisplayName().trim();
        // role 1 is the host
        if(clientParticipant.getRole()==1)
        {
            name+=" (Host)";
        }
        Label nameLabel=new Label(name);
        nameLabel.setWrapText(true);
        nameLabel.getStyleClass().add("ongoing-name");

        Label orgLabel=new Label(org);

        orgLabel.getStyleClass().add("ongoing-org");
        VBox labelVbox=new VBox(nameLabel);
        labelVbox.setAlignment(Pos.CENTER);

        Button admitButton=new Button("Admit");
        admitButton.setMinSize(60,24);
        admitButton.setMaxSize(60,24);
        admitButton.getStyleClass().add("admitButton");

        admitButton.setOnAction(e-> admitAction());

        Button denyButton=new Button("Deny");
        denyButton.setMinSize(60,24);
        denyButton.setMaxSize(60,24);
        denyButton.getStyleClass().add("denyButton");

        denyButton.setOnAction(e-> denyAction());

        Button camButton=new Button();
        camButton.setMinSize(21,21);
        camButton.setMaxSize(21,21);
        if(cam)
        {
            camButton.getStyleClass().add("cam-on");
        }
        else
        {
            camButton.getStyleClass().add("cam-off");
        }
        Button micButton=new Button();
        micButton.setMinSize(21,21);
        micButton.setMaxSize(21,21);
        // The mic icon class follows the muted flag at build time only.
        if(!clientParticipant.getMuted())
        {
            micButton.getStyleClass().add("mic-on");
        }
        else
        {
            micButton.getStyleClass().add("mic-off");
        }
        moreButton=new Button();
        moreButton.setMinSize(21,21);
        moreButton.setMaxSize(21,21);
        moreButton.getStyleClass().add("more-btn");
        moreButton.setOnAction(e-> moreButtonAction());

        Button raiseHandButton=new Button();
        raiseHandButton.setMinSize(21,21);
        raiseHandButton.setMaxSize(21,21);
        raiseHandButton.getStyleClass().add("hand-btn");

        HBox buttonHbox=new HBox();
        buttonHbox.setStyle("-fx-background-color:white;");
        buttonHbox.setAlignment(Pos.CENTER_RIGHT);
        buttonHbox.getChildren().addAll(raiseHandButton,admitButton,denyButton,micButton,moreButton);
        buttonHbox.setSpacing(10);
        buttonHbox.setAlignment(Pos.CENTER);
        UIHelper.setVisible(camButton,false);

        StackPane imageStackPane=new StackPane();
        // A picture is shown only when a link exists; otherwise the initials label stays visible
        // under an empty pane.
        if(clientParticipant.getPropicLink()!=null)
        {
            // The flag is set before the download starts, so a later row built for the same
            // participant takes the cached-container path instead of starting a second download.
            if(clientParticipant.isImageDownloaded())
            {
                UIHelper.setImageContainer(clientParticipant.getID(), IMG_SIZE, imageStackPane);
            }
            else
            {
                clientParticipant.setImageDownloaded(true);
                ImageDownloader imageDownloader = new ImageDownloader(imageStackPane, IMG_SIZE, clientParticipant.getPropicLink(), clientParticipant,true);
                imageDownloader.start();

            }
        }
        // The picture pane is stacked over the initials circle, so a loaded picture covers it.
        StackPane stackPane=new StackPane(circle,imageStackPane);
        stackPane.setAlignment(Pos.CENTER);
        // The row is fixed at 348 by 38 pixels; AlwaysHgrow pushes the button group to the right
        // edge.
        this.setMinSize(348,38);
        this.setMaxSize(348,38);
        this.setStyle("-fx-background-color:white;");
        this.getChildren().addAll(stackPane,new HorizontalSpace(12),labelVbox,new AlwaysHgrow(),buttonHbox);
        // Waiting participants show only Admit and Deny, and everyone else shows mic and more; the
        // hand icon depends only on a raised-hand reaction.
        boolean isWaiting=clientParticipant.participantState== ParticipantState.WAITING;
        UIHelper.setVisible(micButton,!isWaiting);
        UIHelper.setVisible(camButton,!isWaiting);
        UIHelper.setVisible(moreButton,!isWaiting);
        UIHelper.setVisible(admitButton,isWaiting);
        UIHelper.setVisible(denyButton,isWaiting);
        UIHelper.setVisible(raiseHandButton,clientParticipant.getReaction()== Reaction.RAISE_HAND);
    }

    private void moreButtonAction()
    {
        // Opens the menu at the more button's bottom-left corner in screen coordinates, owned by
        // the row's window.
        personMorePopup.show(this.getScene().getWindow(),moreButton.localToScreen(moreButton.getBoundsInLocal()).getMinX(),moreButton.localToScreen(moreButton.getBoundsInLocal()).getMaxY());
    }
    private void denyAction() {
        Conference conference=RunningConferenceManager.getInstance().getRunningConference();
        conference.getWaitingRoom().denyParticipant(clientParticipant);
    }
    private void admitAction()
    {
        Conference conference=RunningConferenceManager.getInstance().getRunningConference();
        conference.getWaitingRoom().admitParticipant(clientParticipant);
    }
}
