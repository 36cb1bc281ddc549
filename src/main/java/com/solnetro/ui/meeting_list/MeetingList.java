/*
 * Builds a vertical JavaFX panel that lists scheduled conferences as selectable cards grouped
 * under date headings, or shows a placeholder panel for the recorded view. The constructor
 * registers with the scheduled-meeting repository, builds both empty-state panels, then picks a
 * view from the HistoryListManager scene type. Repository changes and a switch to the CONNECTED
 * state rebuild the view on the JavaFX thread, and loadScene switches views on demand. Each
 * rebuild closes and discards the previous cards, and close unregisters the listener and closes
 * the current cards.
 */
package com.solnetro.ui.meeting_list;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduleMeetingListener;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.connection.state.ConnectionStateListener;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.utils.time.TimeFormatter;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetingList extends VBox implements ScheduleMeetingListener, ConnectionStateListener {

    /**
     * Passed to every card, and read in onConnectionStateChange, which requires its center to be
     * an HBox.
     */
    private final HistoryPage historyPage;
    public static final int IMAGE_WIDTH = 116;
    public static final int IMAGE_HEIGH = 148;
    /**
     * Created on the first build and then reused, being emptied and refilled on each rebuild.
     */
    private VBox upcomingScene;
    private final VBox recordedEmptyScene;
    private final VBox upcomingEmptyScene;
    private final Logger logger = LoggerFactory.getLogger(MeetingList.class);
    /**
     * A blank value shows every conference; otherwise only names containing this text, compared
     * case-sensitively, are shown.
     */
    private final String matching;
    /**
     * Holds the cards currently shown so they can be closed before a rebuild or in close().
     */
    private ArrayList<MeetingCard> meetingCards;
    private final Scene mainScene;

    public MeetingList(HistoryPage root, String searchingText, Scene mainScene) {

        this.historyPage = root;
        this.matching = searchingText;
        this.mainScene = mainScene;
        this.meetingCards = new ArrayList<>();
        // Must be paired with close(), which unregisters this panel.
        ScheduledMeetingRepository.getInstance().registerListener(this);


        VBox upcomingEmptyImage = new VBox();
        upcomingEmptyImage.setMinSize(IMAGE_WIDTH, IMAGE_HEIGH);
        upcomingEmptyImage.setMaxSize(IMAGE_WIDTH, IMAGE_HEIGH);
        upcomingEmptyImage.getStyleClass().add("upcomingEmptyImage");
        Label upcomingLabel = new Label("No upcoming meeting");
        upcomingLabel.setStyle("-fx-text-fill:#4A4A4A;-fx-font-family:Interstate;-fx-font-weight:500;-fx-font-size:16px;");
        // This panel is appended inside upcomingScene only when the repository reports zero
        // upcoming meetings.
        upcomingEmptyScene = new VBox(upcomingEmptyImage, new VerticalSpace(17), upcomingLabel);
        upcomingEmptyScene.setPadding(new Insets(50, 0, 0, 90));
        upcomingEmptyScene.setAlignment(Pos.CENTER);

        VBox recordedEmptyImage = new VBox();
        // Equal min and max sizes pin the image at 174 by 127 so the layout cannot stretch it.
        recordedEmptyImage.setMinSize(174, 127);
        recordedEmptyImage.setMaxSize(174, 127);
        recordedEmptyImage.getStyleClass().add("recordedEmptyImage");
        Label recordedLabel = new Label("No recorded meeting");
        recordedLabel.setStyle("-fx-text-fill:#4A4A4A;-fx-font-family:Interstate;-fx-font-weight:500;-fx-font-size:16px;");
        recordedEmptyScene = new VBox(recordedEmptyImage, new VerticalSpace(17), recordedLabel);
        recordedEmptyScene.setPadding(new Insets(50, 0, 0, 90));
        recordedEmptyScene.setAlignment(Pos.CENTER);

        // Runs last because it needs the fields and both empty-state panels set above.
        createScene();
    }

    /**
     * Only appends children, so callers clear them first; the cards are rebuilt even when the
     * Recorded view is chosen.
     */
    private void createScene() {

        this.setPadding(new Insets(0, 23, 16, 23));
        createUpcomingScene();
        if (HistoryListManager.getInstance().getMeetingSceneType() == MeetingSceneType.Upcoming) {
            this.getChildren().add(upcomingScene);
        } else {
            this.getChildren().clear();
            this.getChildren().add(recordedEmptyScene);
        }

    }

    private void createUpcomingScene() {
        if (upcomingScene == null) {
            upcomingScene = new VBox();
        }
        upcomingScene.getChildren().clear();
        for (MeetingCard meetingCard : meetingCards) {
            // Previous cards are closed before the list is cleared, since nothing else holds them
            // afterwards.
            meetingCard.onClose();
        }
        meetingCards.clear();
        Collection<Conference> infoList = ScheduledMeetingRepository.getInstance().getMeetingList(1);
        // Ascending start time keeps same-day cards adjacent, which the heading logic below relies
        // on.
        Stream<Conference> sorted = infoList.stream().sorted(Comparator.comparing(Conference::getStartTime));
        // A fresh group per rebuild makes the cards' toggle buttons mutually exclusive.
        ToggleGroup toggleGroup = new ToggleGroup();
        // No formatted date equals "-1", so the first shown card always gets a heading.
        String prevDay = "-1";
        for (Conference conference : sorted.toList()) {
            // With matching "Sync", "Team Sync" is kept and "sync call" is skipped.
            if (!conference.getName().contains(matching) && !matching.isBlank()) {
                continue;
            }
            MeetingCard meetingCard = new MeetingCard(conference, historyPage, mainScene);
            meetingCard.getToggleButton().setToggleGroup(toggleGroup);
            meetingCards.add(meetingCard);
            // Reselects the card of the remembered meeting id; "-1" means nothing is selected.
            if (!HistoryListManager.getInstance().getMeetingId().equals("-1") && HistoryListManager.getInstance().getMeetingId().equals(conference.getConferenceID())) {
                meetingCard.getToggleButton().setSelected(true);
            }

            String startDate = getStartDate(conference.getStartTime());
            // Example: two meetings today and one on another day give a "Today" heading, two
            // cards, then a heading for that other day and its card.
            if (prevDay.equals(startDate)) {
                upcomingScene.getChildren().addAll(meetingCard, new VerticalSpace(10));
            } else {
                Label dateLabel = new Label(startDate);
                dateLabel.setStyle("-fx-font-family:Roboto;-fx-font-size:16px;-fx-font-weight:500;-fx-text-fill:#F6B500;");
                VBox labelVbox = new VBox(new VerticalSpace(26), dateLabel, new VerticalSpace(16));
                upcomingScene.getChildren().addAll(labelVbox, meetingCard, new VerticalSpace(10));
            }
            prevDay = startDate;
        }
        // Depends on the repository's upcoming count, not on how many cards the filter kept.
        if (ScheduledMeetingRepository.getInstance().getUpcomingMeetingsNumber() == 0) {
            upcomingScene.getChildren().add(upcomingEmptyScene);
        }

    }

    // Returns "Today", "Tomorrow" or the day and month of the given start time
    private String getStartDate(long startTime) {

        TimeFormatter timeFormatter = new TimeFormatter();
        // returnDay is the displayed form, while startDay is the comparison key.
        String returnDay = timeFormatter.getFormattedTime(startTime, "dd MMMM");
        String startDay = timeFormatter.getFormattedTime(startTime, "dd/MM/yyyy");

        LocalDate localDate = LocalDate.now();
        localDate = localDate.plusDays(1);
        // Tomorrow's midnight in the system zone is turned into epoch millis so it can be
        // formatted the same way as the start time.
        ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.systemDefault());
        long millis = zonedDateTime.toInstant().toEpochMilli();
        String nextDay = timeFormatter.getFormattedTime(millis, "dd/MM/yyyy");
        String currentDate = timeFormatter.getFormattedTime(System.currentTimeMillis(), "dd/MM/yyyy");
        // Comparing dd/MM/yyyy strings compares calendar days and ignores the time of day.
        if (currentDate.equals(startDay)) {
            return "Today";
        } else if (nextDay.equals(startDay)) {
            return "Tomorrow";
        }
        return returnDay;
    }


    @Override
    public void onRepositoryChange() {
        // Scene-graph changes are deferred to the JavaFX application thread.
        Platform.runLater(() -> {
            // Clearing is needed because createScene only appends.
            this.getChildren().clear();
            createScene();
        });

    }

    /**
     * Detaches from the repository and closes the cards but leaves the children in place.
     */
    public void close() {
        ScheduledMeetingRepository.getInstance().unregisterLister(this);
        for (MeetingCard meetingCard : meetingCards) {
            meetingCard.onClose();
        }
    }

    @Override
    public void onConnectionStateChange(ConnectionState oldState, ConnectionState newState) {
        // Only a transition into CONNECTED triggers a rebuild; every other state change is
        // ignored.
        if (newState == ConnectionState.CONNECTED) {
            Platform.runLater(() -> {
                // The cast throws ClassCastException unless the page's center is an HBox.
                HBox hBox = (HBox) historyPage.getCenter();
                hBox.getChildren().clear();
                this.getChildren().clear();
                createScene();
            });
        }
    }

    /**
     * Ignores the HistoryListManager setting and rebuilds cards only for Upcoming, leaving the
     * existing cards open when switching to Recorded.
     */
    public void loadScene(MeetingSceneType meetingSceneType) {
        this.getChildren().clear();
        if (meetingSceneType == MeetingSceneType.Upcoming) {
            createUpcomingScene();
            this.getChildren().add(upcomingScene);
        } else {
            this.getChildren().add(recordedEmptyScene);
        }
    }
}
