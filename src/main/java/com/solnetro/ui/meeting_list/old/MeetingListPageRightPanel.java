/*
 * Builds the right side of the meeting list page: a top bar with the meeting-type combo box, a
 * second combo box and a schedule button, above a scroll pane that wraps MeetingListOld. The
 * constructor runs createScene first, because setListeners and setHiddenAction attach size
 * listeners to the nodes it creates. These listeners size the scroll pane from this panel's size
 * and the stage's size, and hide list columns as the pane gets narrower. The schedule button keeps
 * one ScheduleMeetingStage at a time, and onStageClose closes that stage together with the list.
 */
package com.solnetro.ui.meeting_list.old;

import com.solnetro.ui.custom_components.combobox.CustomComboBox;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.schedule.ScheduleMeetingStage;
import com.solnetro.ui.util.UIHelper;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingListPageRightPanel extends VBox {
    private CustomComboBox<String> meetingTypeSelectorCombo;
    private Button scheduleMeetingButton;
    private ScrollPane scrollPaneMeetPage;
    private MeetingListOld meetingListOld;

    private final Stage stage;
    /**
     * Each instance gets a logger name from the static counter, so the first panel logs as
     * "MeetingListPageRightPanel[0]" and the next as "[1]".
     */
    private final Logger logger = LoggerFactory.getLogger("MeetingListPageRightPanel[" + ID++ + "]");
    private ScheduleMeetingStage scheduleMeetingStage;
    private static int ID = 0;

    public MeetingListPageRightPanel(Stage stage) {
        this.stage = stage;
        createScene();
        setListeners();
        setHiddenAction();
        // Any schedule window already open is closed before a new one replaces it in the field.
        // getScene() is dereferenced here, so the panel must be in a scene with a window when the
        // button is clicked.
        scheduleMeetingButton.setOnAction(e -> {
            if (scheduleMeetingStage != null) scheduleMeetingStage.close();
            scheduleMeetingStage = new ScheduleMeetingStage(null);
            scheduleMeetingStage.initOwner(getScene().getWindow());
            scheduleMeetingStage.showFront();
            });
    }

    public void createScene() {
        // Both combo boxes below are given this same list of four labels.
        String[] typeList = new String[]{"Upcoming Meeting", "Incomplete Meeting", "Completed Meeting", "Recorded Meeting"};
        meetingTypeSelectorCombo = new CustomComboBox<>(186, 30, typeList, "Upcoming Meeting", "ComboBox");
        meetingTypeSelectorCombo.setEditable(false);
        scheduleMeetingButton = new Button("Schedule Meeting");
        // Equal minimum and maximum sizes fix the button at 128x30 whatever space the bar has.
        scheduleMeetingButton.setMinSize(128, 30);
        scheduleMeetingButton.setMaxSize(128, 30);
        scheduleMeetingButton.getStyleClass().add("sched-btn");

        HBox topElementsHolder = new HBox();
        CustomComboBox<String> cal = new CustomComboBox<>(186, 30, typeList,"aa","ComboBox");
        topElementsHolder.getChildren().addAll(meetingTypeSelectorCombo, new HorizontalSpace(26), cal, new AlwaysHgrow(), new HorizontalSpace(20), scheduleMeetingButton, new HorizontalSpace(34));
        meetingListOld = new MeetingListOld();
        meetingListOld.setStyle("-fx-background-color:transparent;");
        HBox.setHgrow(meetingListOld, Priority.ALWAYS);
        scrollPaneMeetPage = new ScrollPane(meetingListOld);
        HBox.setHgrow(scrollPaneMeetPage, Priority.ALWAYS);
        scrollPaneMeetPage.getStyleClass().add("scrollPaneMeetPage");
        scrollPaneMeetPage.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // There is never a horizontal scrollbar. The width listener in setHiddenAction fits the
        // list to the pane instead.
        scrollPaneMeetPage.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // 580 is only the starting cap. The height listeners in setListeners overwrite it.
        scrollPaneMeetPage.setMaxHeight(580);
        scrollPaneMeetPage.setEffect(new DropShadow(4, 0, 2, Color.web("#0000001F", 1.0)));
        setStyle("-fx-background-color:white;");

        // 34 pixels on top and 16 on each side. The 30-pixel spacing set below separates the top
        // bar from the list.
        setPadding(new Insets(34, 16,0, 16));
        setAlignment(Pos.TOP_LEFT);
        getChildren().addAll(topElementsHolder, scrollPaneMeetPage);
        setSpacing(30);
        HBox.setHgrow(this, Priority.ALWAYS);
        VBox.setVgrow(this, Priority.ALWAYS);
    }

    private void setHiddenAction() {
        // On every width change the list's preferred width follows the pane, and its maximum width
        // is set 16 pixels smaller. Columns are then hidden by strict thresholds. At a width of
        // 700 the host column shows, while duration and participants are hidden. At exactly 810
        // participants is still hidden.
        scrollPaneMeetPage.widthProperty().addListener((obs, newV, oldV) -> {
            meetingListOld.setMaxWidth(scrollPaneMeetPage.getWidth() - 16);
            meetingListOld.setPrefWidth(scrollPaneMeetPage.getWidth());

            UIHelper.setVisible(meetingListOld.getParticipantsVbox(), scrollPaneMeetPage.getWidth() > 810);
            UIHelper.setVisible(meetingListOld.getDurationVbox(), scrollPaneMeetPage.getWidth() > 721);
            UIHelper.setVisible(meetingListOld.getHostVbox(), scrollPaneMeetPage.getWidth() > 619);
        });
    }

    private void setListeners() {
        // The scroll pane's cap is the panel height minus 110, so a panel 700 high gives 590.
        heightProperty().addListener((obs, oldV, newV) -> {
            scrollPaneMeetPage.setMaxHeight(getHeight() - 110);

        });
        widthProperty().addListener((obs, oldV, newV) -> {
            scrollPaneMeetPage.setMaxWidth(getWidth() - 40);
        });
        meetingTypeSelectorCombo.valueProperty().addListener((obs, oldV, newV) -> {});
        // Keeps the list at least as tall as the scroll pane, even when it has few rows.
        scrollPaneMeetPage.heightProperty().addListener((obs, oldV, newV) -> {
            meetingListOld.setMinHeight(scrollPaneMeetPage.getHeight());
        });
        // Both this panel and the scroll pane are capped at the stage height minus 80, so a stage
        // 800 high gives 720. The panel-height listener above also writes the pane's maximum
        // height, and whichever runs last sets the value.
        stage.heightProperty().addListener((obs, oldV, newV) -> {
            setMaxHeight(stage.getHeight() - 80);
            scrollPaneMeetPage.setMaxHeight(stage.getHeight() - 80);
        });
    }

    public MeetingListOld getMeetingList() {
        return meetingListOld;
    }

    public CustomComboBox<String> getMeetingTypeSelectorCombo() {
        return meetingTypeSelectorCombo;
    }

    public void onStageClose() {
        // Null until the schedule button is first clicked, hence the check.
        if (scheduleMeetingStage != null) scheduleMeetingStage.close();
        if (meetingListOld != null) meetingListOld.close();
    }
}
