/*
 * Lays out the meeting history screen: a top bar with Upcoming and Recorded toggles and a schedule
 * button, the search-and-list left panel, and a centre area that either shows a no-data
 * placeholder or stays empty. A tab click records the chosen scene type in HistoryListManager,
 * loads it into the left panel and resets the centre. The page listens to the connection state, to
 * disable scheduling while connecting, and to the scheduled meeting repository, to redraw the
 * centre when the upcoming count changes. onStageClose removes both listeners and closes the left
 * panel's list.
 */
package com.solnetro.ui.meeting_list;

import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduleMeetingListener;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.connection.state.ConnectionStateListener;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.schedule.ScheduleMeetingStage;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryPage extends BorderPane implements ConnectionStateListener,
                                                       ScheduleMeetingListener
{
    /**
     * Pixel sizes of the top bar, the toggle buttons, the square schedule button and the
     * placeholder image.
     */
    public static final int TOP_BAR_HEIGHT = 66;
    public static final int UPCOMING_BUTTON_WIDTH = 103;
    public static final int UPCOMING_BUTTON_HEIGHT = 34;
    public static final int ADD_BUTTON_SIZE = 32;
    public static final int IMAGE_WIDTH = 276;
    public static final int IMAGE_HEIGHT = 294;
    private final HistoryLeftPanel leftPanel;
    private final HBox center;
    private final Scene mainScene;
    private ScheduleMeetingStage scheduleMeetingStage;
    private Button scheduleButton;
    private ToggleButton upComingButton;
    private ToggleButton recordedButton;
    private VBox emptyImageHolder;
    private final Logger logger;

    public HistoryPage(Scene scene)
    {
        // Both registrations are undone in onStageClose.
        Connection.getInstance().registerConnectionStateListener(this);
        ScheduledMeetingRepository.getInstance().registerListener(this);
        logger = LoggerFactory.getLogger(HistoryPage.class);
        // center is created and placed before createScene, which styles it and fills it with the
        // placeholder.
        center = new HBox();
        center.getStyleClass().add("historyScrollPane");
        setCenter(center);
        leftPanel = new HistoryLeftPanel(scene,this);
        mainScene = scene;
        createScene();
    }

    private void createScene()
    {
        setStyle("-fx-background-color: linear-gradient(to bottom, #F7F9FC, #F7FBFF);");
        // createTopBar must run first, because it creates the toggle buttons that the handlers
        // below attach to.
        setTop(createTopBar());
        setLeft(leftPanel);

        VBox imageHolder = new VBox();
        imageHolder.setMinSize(IMAGE_WIDTH,IMAGE_HEIGHT);
        imageHolder.setMaxSize(IMAGE_WIDTH,IMAGE_HEIGHT);
        imageHolder.getStyleClass().add("emptyImageCenter");

        Label titleLabel = new Label("No data to show");
        titleLabel.setStyle("-fx-font-family:Interstate;-fx-font-weight:800;-fx-font-size:20px;-fx-text-fill:#4A4A4A;");
        titleLabel.setAlignment(Pos.CENTER);

        Label descriptionLabel = new Label("Keep using to get insightful data");
        descriptionLabel.setStyle("-fx-font-family:Interstate;-fx-font-weight:400;-fx-font-size:16px;-fx-text-fill:#787878;");
        descriptionLabel.setAlignment(Pos.CENTER);

        emptyImageHolder = new VBox(imageHolder, new VerticalSpace(34),
                titleLabel, new VerticalSpace(16),
                descriptionLabel);
        emptyImageHolder.setAlignment(Pos.CENTER);

        center.setStyle("-fx-background-color:transparent;");
        center.setPadding(new Insets(30));
        center.setAlignment(Pos.CENTER);

        // On first display the Upcoming tab is selected, so the placeholder appears only when
        // there are no upcoming meetings.
        if(ScheduledMeetingRepository.getInstance().getUpcomingMeetingsNumber() == 0)
            center.getChildren().add(emptyImageHolder);

        recordedButton.setOnAction(e -> {
            HistoryListManager.getInstance().setMeetingSceneType(MeetingSceneType.Recorded);
            // Selecting again is needed because clicking an already selected toggle in a
            // ToggleGroup deselects it; this keeps one tab selected at all times.
            recordedButton.setSelected(true);
            leftPanel.loadScene(MeetingSceneType.Recorded);
            // Recorded always shows the placeholder and resets the shared meeting id to "-1".
            center.getChildren().clear();
            center.getChildren().add(emptyImageHolder);
            HistoryListManager.getInstance().setMeetingId("-1");
        });

        upComingButton.setOnAction(e -> {

            HistoryListManager.getInstance().setMeetingSceneType(MeetingSceneType.Upcoming);
            // Same re-selection as in the Recorded handler.
            upComingButton.setSelected(true);
            leftPanel.loadScene(MeetingSceneType.Upcoming);
            if(ScheduledMeetingRepository.getInstance().getUpcomingMeetingsNumber() == 0)
            {
                center.getChildren().clear();
                center.getChildren().add(emptyImageHolder);
            }
            else
            {
                // With upcoming meetings, the centre is only cleared and left empty.
                center.getChildren().clear();
            }
        });
        // Matches the Upcoming tab selected in createTopBar.
        leftPanel.loadScene(MeetingSceneType.Upcoming);
    }

    private Node createTopBar()
    {
        ToggleGroup toggleGroup = new ToggleGroup();

        upComingButton = new ToggleButton("Upcoming");
        upComingButton.setMinSize(UPCOMING_BUTTON_WIDTH,UPCOMING_BUTTON_HEIGHT);
        upComingButton.setMaxSize(UPCOMING_BUTTON_WIDTH,UPCOMING_BUTTON_HEIGHT);
        upComingButton.setToggleGroup(toggleGroup);
        upComingButton.getStyleClass().add("upcomingButton");

        recordedButton = new ToggleButton("Recorded");
        recordedButton.setMinSize(UPCOMING_BUTTON_WIDTH,UPCOMING_BUTTON_HEIGHT);
        recordedButton.setMaxSize(UPCOMING_BUTTON_WIDTH,UPCOMING_BUTTON_HEIGHT);
        recordedButton.setToggleGroup(toggleGroup);
        recordedButton.getStyleClass().add("recordedButton");

        scheduleButton = new Button();
        scheduleButton.setMinSize(ADD_BUTTON_SIZE,ADD_BUTTON_SIZE);
        scheduleButton.setMaxSize(ADD_BUTTON_SIZE,ADD_BUTTON_SIZE);
        scheduleButton.getStyleClass().add("addButton");
        Tooltip tooltip = new Tooltip("Schedule Meeting");
        tooltip.setShowDelay(new Duration(0));
        scheduleButton.setTooltip(tooltip);

        // Closes any earlier schedule stage before opening a new one, so this page has at most one
        // open; the new stage is owned by this page's window.
        scheduleButton.setOnAction( e -> {
            if(scheduleMeetingStage != null)
            {
                scheduleMeetingStage.close();
            }
            scheduleMeetingStage = new ScheduleMeetingStage(null);
            scheduleMeetingStage.initOwner(getScene().getWindow());
            scheduleMeetingStage.showFront();
        });

        // Upcoming starts selected and is recorded in HistoryListManager, so the shared state
        // matches the first list that gets loaded.
        upComingButton.setSelected(true);
        HistoryListManager.getInstance().setMeetingSceneType(MeetingSceneType.Upcoming);
        HBox topBar = new HBox(upComingButton, recordedButton,
                new HorizontalSpace(44),scheduleButton);
        topBar.setMinHeight(TOP_BAR_HEIGHT);
        topBar.setMaxHeight(TOP_BAR_HEIGHT);
        topBar.setStyle("-fx-background-color:#FFFFFF;");
        topBar.setPadding(new Insets(16,0,16,95));
        return topBar;
    }

    public void onStageClose()
    {
        // Undoes both registrations made in the constructor, then closes the left panel's current
        // list.
        Connection.getInstance().unregisterConnectionStateListener(this);
        ScheduledMeetingRepository.getInstance().unregisterLister(this);
        leftPanel.onClose();
    }

    @Override
    public void onConnectionStateChange(ConnectionState oldState,
            ConnectionState newState)
    {
        logger.debug("Changing schedule button connection state and the "
                             + "connection state is {}",newState.toString());
        // The schedule button is disabled only while the state is CONNECTING; any other state
        // enables it.
        scheduleButton.setDisable(newState == ConnectionState.CONNECTING);
    }

    @Override
    public void onRepositoryChange()
    {
        logger.debug("Inside repo change listener of history page");
        // The update is posted with Platform.runLater so the scene graph changes on the JavaFX
        // application thread, whatever thread the repository notifies from. The branches repeat
        // the tab handlers' rules for the selected tab, and when neither toggle is selected
        // nothing changes.
        Platform.runLater( () -> {
            if(upComingButton.isSelected())
            {
                logger.debug("upcoming button is selected");
                logger.debug("upcoming meeting is {}",ScheduledMeetingRepository
                        .getInstance().getUpcomingMeetingsNumber());
                if(ScheduledMeetingRepository.getInstance()
                        .getUpcomingMeetingsNumber() == 0)
                {
                    logger.debug("Adding ");
                    center.getChildren().clear();
                    center.getChildren().add(emptyImageHolder);
                }
                else
                {
                    center.getChildren().clear();
                }
            }
            else if(recordedButton.isSelected())
            {
                center.getChildren().clear();
                center.getChildren().add(emptyImageHolder);
            }
        });
    }
}
