/*
 * A left-hand summary panel with four entries for meeting types 1 to 4, each showing that type's
 * count from ScheduledMeetingRepository. The counts are read once, at construction. Clicking an
 * entry sets the shared combo box to that entry's title.
 */
package com.solnetro.ui.meeting_list.old;

import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.ui.custom_components.combobox.CustomComboBox;

import javafx.geometry.Insets;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class MeetingListPageLeftPanel extends VBox {
    private MeetingTypeInfo upcomingInfo;
    private MeetingTypeInfo incompleteInfo;
    private MeetingTypeInfo completedInfo;
    private MeetingTypeInfo recInfo;
    private final CustomComboBox<String> comboBox;


    public MeetingListPageLeftPanel(CustomComboBox<String> comboBox) {
        this.comboBox = comboBox;
        createScene();
        setAction();
    }

    private void createScene() {
        // Types 1, 2, 3 and 4 map in order to upcoming, incomplete, completed and recorded; each
        // count is a snapshot and is not refreshed later.
        upcomingInfo = new MeetingTypeInfo("Upcoming Meeting", ScheduledMeetingRepository.getInstance().getMeetingList(1).size(), "upcoming-number", "upcoming-btn");
        incompleteInfo = new MeetingTypeInfo("Incomplete Meeting", ScheduledMeetingRepository.getInstance().getMeetingList(2).size(), "inc-number", "inc-btn");
        completedInfo = new MeetingTypeInfo("Completed Meeting", ScheduledMeetingRepository.getInstance().getMeetingList(3).size(), "completed-number", "completed-btn");
        recInfo = new MeetingTypeInfo("Recorded Meeting", ScheduledMeetingRepository.getInstance().getMeetingList(4).size(), "rec-number", "rec-btn");

        setMinSize(316, 653);
        setStyle("-fx-background-color:white;");
        setEffect(new DropShadow(4, 0, 2, Color.web("#00000029", 1)));
        setPadding(new Insets(31, 27, 0, 27));
        setSpacing(40);

        getChildren().addAll(upcomingInfo, incompleteInfo, completedInfo, recInfo);
    }

    /**
     * Each action sets the combo box to the same title string its entry was created with.
     */
    private void setAction(){
        upcomingInfo.setOnAction(event -> comboBox.setValue("Upcoming Meeting"));
        completedInfo.setOnAction(event -> comboBox.setValue("Completed Meeting"));
        incompleteInfo.setOnAction(event -> comboBox.setValue("Incomplete Meeting"));
        recInfo.setOnAction(event -> comboBox.setValue("Recorded Meeting"));
    }
}
