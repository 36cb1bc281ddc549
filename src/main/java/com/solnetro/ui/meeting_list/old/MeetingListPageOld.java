/*
 * Builds the old meeting list page as a horizontal row holding a left panel, a 10-pixel gap and a
 * right panel. The right panel is built first because the left panel is given the right panel's
 * meeting-type combo box, so both panels work on one shared control. A listener on the stage width
 * hides the left panel when the window is narrow. onStageClose passes shutdown on to the right
 * panel.
 */
package com.solnetro.ui.meeting_list.old;

import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.util.UIHelper;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

public class MeetingListPageOld extends HBox {
    private MeetingListPageLeftPanel meetingListPageLeftPanel;
    private MeetingListPageRightPanel meetingListPageRightPanel;
    private final Stage stage;

    public MeetingListPageOld(Stage stage) {
        this.stage = stage;
        createScene();
        // The listener is added after createScene so the left panel already exists. It runs only
        // when the width changes, so no visibility check happens until the first resize.
        this.stage.widthProperty().addListener((obs, oldV, newV) -> stageResizeAction());
    }

    public void createScene() {
        // Must come before the left panel, whose constructor needs this panel's combo box.
        meetingListPageRightPanel = new MeetingListPageRightPanel(stage);
        meetingListPageLeftPanel = new MeetingListPageLeftPanel(meetingListPageRightPanel.getMeetingTypeSelectorCombo());
        setAlignment(Pos.TOP_LEFT);
        getChildren().addAll(meetingListPageLeftPanel, new HorizontalSpace(10), meetingListPageRightPanel);
        setStyle("-fx-background-color:white;");
    }

    private void stageResizeAction() {
        // The check is inclusive: a width of 949 hides the left panel and 950 shows it.
        UIHelper.setVisible(meetingListPageLeftPanel, stage.getWidth() >= 950);
    }

    public void onStageClose() {
        meetingListPageRightPanel.onStageClose();
    }
}
