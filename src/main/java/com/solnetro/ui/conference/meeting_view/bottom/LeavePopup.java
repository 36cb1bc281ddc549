/*
 * Small pop-up offering two choices: end the meeting for everyone or only leave it. Each choice
 * hides the pop-up and then asks RunningConferenceManager to stop or to leave the running
 * conference. The pop-up is placed relative to the node given to the constructor.
 */
package com.solnetro.ui.conference.meeting_view.bottom;

import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.ui.home.PopUpButton;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

public class LeavePopup extends Popup {

    public static final int POP_UP_BUTTON_WIDTH = 124;
    public static final int POP_UP_BUTTON_HEIGHT = 36;
    public static final int MOVE_LEFT = 22;
    public static final int MOVE_UP = 98;
    private PopUpButton endForAll;
    private PopUpButton leaveMeeting;

    private final Node around;

    public LeavePopup(Node around) {
        this.around = around;
        createScene();
        setAction();
    }

    private void createScene() {

        endForAll = new PopUpButton("End Meeting For All", POP_UP_BUTTON_WIDTH, POP_UP_BUTTON_HEIGHT, "endAll");
        endForAll.setAlignment(Pos.CENTER_LEFT);
        leaveMeeting = new PopUpButton("Leave Meeting", POP_UP_BUTTON_WIDTH, POP_UP_BUTTON_HEIGHT, "leaveMeet");
        leaveMeeting.setAlignment(Pos.CENTER_LEFT);
        VBox container = new VBox(endForAll, leaveMeeting);
        container.setMinWidth(POP_UP_BUTTON_WIDTH);
        container.setMaxWidth(POP_UP_BUTTON_WIDTH);
        container.setPadding(new Insets(6,0,6,0));
        container.setStyle("-fx-background-color: #19222E;-fx-background-radius:8px;");
        // A click outside hides the pop-up, and that click still reaches the control beneath it.
        setAutoHide(true);
        setConsumeAutoHidingEvents(false);
        getContent().add(container);
    }

    /**
     * Opens 22 pixels left of and 98 pixels above the anchor's top-left corner in screen
     * coordinates. The anchor must be in a showing window, since localToScreen gives no bounds
     * otherwise.
     */
    public void showPopUp() {
        Bounds bounds = around.getBoundsInLocal();
        show(around.getScene().getWindow(), around.localToScreen(bounds).getMinX() - MOVE_LEFT, around.localToScreen(bounds).getMinY() - MOVE_UP);
    }

    private void setAction() {
        endForAll.setOnAction(event->stopMeeting());
        leaveMeeting.setOnAction(event -> leaveMeeting());
    }

    public void stopMeeting(){

        hide();
        RunningConferenceManager.getInstance().stopConference();

    }

    public void leaveMeeting(){

        hide();
        RunningConferenceManager.getInstance().leaveConference();

    }
}
