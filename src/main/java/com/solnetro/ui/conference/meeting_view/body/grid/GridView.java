/*
 * Lays out the meeting's participant tiles one page at a time, with a wrapping left and right
 * arrow around a Pagination control. Every page index returns the same FlowPane, and refreshView
 * swaps its contents by rebuilding ParticipantView tiles for the requested page. resizeMainBox
 * works out the free area from the BorderPane, leaving room for top and bottom bars, a right-side
 * panel and the arrows, then hands that area and the participant count to PageInfo to get tile
 * sizes and the page count. Changes to the right panel, a double-click for full screen,
 * participant count changes and, on Windows, global mouse releases all call resizeMainBox and then
 * rebuild the view. onClose must be called to unregister the global mouse listener.
 */
package com.solnetro.ui.conference.meeting_view.body.grid;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseListener;
import com.solnetro.conference.Application;
import com.solnetro.conference.Conference;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ClientParticipant;
import com.solnetro.ui.conference.meeting_view.body.ParticipantView;
import com.solnetro.ui.conference.meeting_view.body.popup.reaction.Reaction;
import com.solnetro.ui.util.UIHelper;
import com.solnetro.utils.configuration.OSDetector;

import java.util.ArrayList;
import java.util.Collection;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridView extends HBox {
    /**
     * Each arrow column is twice this width (52 pixels), so the two arrows together take 104
     * pixels from the pagination width.
     */
    private static final int ARROW_WIDTH        = 26;
    private static final int ARROW_HEIGHT       = 48;
    /**
     * Together with TOP_BAR_HEIGHT, this is subtracted from the BorderPane height: a 720-high pane
     * leaves 720 - 80 - 46 = 594 for the grid.
     */
    public static final  int BOTTOM_BAR_HEIGHT  = 80;
    public static final  int TOP_BAR_HEIGHT     = 46;
    private final        Pagination pagination;
    private final        FlowPane flowPane;
    private              Label     leftArrowLabel;
    private              Label     rightArrowLabel;
    private final        PageInfo pageInfo;
    private              NativeMouseListener mouseListener;
    /**
     * Set to 382 while the BorderPane has a right node and 0 otherwise, and subtracted from the
     * available width.
     */
    private              double    rightPopupWidth;
    private              VBox leftArrow;
    private              VBox rightArrow;
    private final        BorderPane borderPane;
    private final        Logger logger;


    public GridView(BorderPane borderPane) {
        this.borderPane = borderPane;
        logger = LoggerFactory.getLogger(GridView.class);
        pageInfo = new PageInfo();
        flowPane = new FlowPane();
        pagination = new Pagination();
        createScene(borderPane);
        // A primary-button double-click toggles full screen on the owning stage and then
        // recomputes the layout and returns to the first page.
        pagination.addEventHandler(MouseEvent.MOUSE_CLICKED, (e) -> {
            if (e.getClickCount() == 2 && e.getButton() == MouseButton.PRIMARY) {
                Stage stage = (Stage) borderPane.getScene().getWindow();
                UIHelper.toggleFullScreen(stage);
                onParticipantCountChange();
            }
        });
    }

    private void createScene(BorderPane borderPane) {
        flowPane.setStyle("-fx-border-color:transparent;");
        flowPane.setAlignment(Pos.CENTER);
        flowPane.setPadding(new Insets(10, 0, 10, 0));
        HBox.setHgrow(flowPane, Priority.ALWAYS);
        VBox.setVgrow(flowPane, Priority.ALWAYS);
        pagination.getStyleClass().add("ongoing-pagination");
        pagination.prefWidthProperty().bind(borderPane.widthProperty());
        pagination.prefHeightProperty().bind(borderPane.heightProperty());
        HBox.setHgrow(pagination, Priority.ALWAYS);
        VBox.setVgrow(pagination, Priority.ALWAYS);
        // Every index gets the one shared flowPane, so what is shown depends on the last
        // refreshView call, not on the index passed here.
        pagination.setPageFactory((pageIndex) -> returnPage(pageIndex));
        leftArrowLabel = new Label();
        leftArrowLabel.getStyleClass().add("page-no-text");
        leftArrowLabel.setMinWidth(ARROW_WIDTH);
        rightArrowLabel = new Label();
        rightArrowLabel.getStyleClass().add("page-no-text");
        rightArrowLabel.setMinWidth(ARROW_WIDTH);
        Button leftArrowButton = new Button();
        leftArrowButton.setMinSize(ARROW_WIDTH, ARROW_HEIGHT);
        leftArrowButton.setMaxSize(ARROW_WIDTH, ARROW_HEIGHT);
        leftArrowButton.getStyleClass().add("page-btn-left");
        Button rightArrowButton = new Button();
        rightArrowButton.setMinSize(ARROW_WIDTH, ARROW_HEIGHT);
        rightArrowButton.setMaxSize(ARROW_WIDTH, ARROW_HEIGHT);
        rightArrowButton.getStyleClass().add("page-btn-right");
        leftArrow = new VBox(leftArrowButton, leftArrowLabel);
        leftArrow.setSpacing(5);
        leftArrow.setAlignment(Pos.CENTER_LEFT);
        leftArrow.setMinWidth(ARROW_WIDTH * 2);
        leftArrow.setMaxWidth(ARROW_WIDTH * 2);
        HBox.setHgrow(leftArrow, Priority.ALWAYS);
        rightArrow = new VBox(rightArrowButton, rightArrowLabel);
        rightArrow.setSpacing(5);
        rightArrow.setAlignment(Pos.CENTER_RIGHT);
        rightArrow.setMinWidth(ARROW_WIDTH * 2);
        rightArrow.setMaxWidth(ARROW_WIDTH * 2);
        HBox.setHgrow(rightArrow, Priority.ALWAYS);
        Region betweenLeftAndRightArrow = new Region();
        HBox.setHgrow(betweenLeftAndRightArrow, Priority.ALWAYS);
        getStyleClass().add("button-hbox");
        getChildren().addAll(leftArrow, pagination, rightArrow);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(0, 1, 0, 0));
        VBox.setVgrow(this, Priority.ALWAYS);
        rightPopupWidth = 0;
        // Showing or removing a right-side node changes the usable width, so the grid is resized
        // and reset to the first page; this reads the running conference without a null check.
        borderPane.rightProperty().addListener((obs, oldV, newV) -> {
            rightPopupWidth = newV == null ? 0 : 382;
            Conference conference = RunningConferenceManager.getInstance().getRunningConference();
            resizeMainBox(conference.getParticipantCount());
            pagination.setCurrentPageIndex(0);
            setPageNumberLabel(0);
            refreshView(0);
        });
        if (Application.currentOs == OSDetector.OsType.WINDOWS) {
            // jnativehook reports global mouse events on its own thread, so the handler re-posts
            // itself onto the JavaFX thread and returns. On the second pass it resizes and
            // rebuilds page 0 only when resizeMainBox reports a change, and skips the rebuild when
            // no conference is running.
            mouseListener = new NativeMouseListener() {
                @Override
                public void nativeMouseReleased(NativeMouseEvent e) {
                    if (!Platform.isFxApplicationThread()) {
                        Platform.runLater(() -> {
                            nativeMouseReleased(e);
                        });
                        return;
                    }

                    if (RunningConferenceManager.getInstance().getRunningConference() != null) {
                        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
                        boolean checkChanged = resizeMainBox(conference.getParticipantCount());
                        if (checkChanged) {
                            refreshView(0);
                        }
                    }
                }
            };
            GlobalScreen.addNativeMouseListener(mouseListener);
        }

        leftArrowButton.setOnAction(e -> {
            shiftPage(-1);
        });
        rightArrowButton.setOnAction(e -> {
            shiftPage(1);
        });

        // Arrows are hidden by opacity rather than visibility, so they keep their layout space
        // while the pointer is outside the grid.
        setOnMouseEntered(e -> {
            setArrowOpacity(1);
        });

        setOnMouseExited(e -> {
            setArrowOpacity(0);
        });
    }

    /**
     * Moves by the given step with wrap-around: stepping back from page 0 lands on the last page,
     * and stepping past the last page lands on page 0. When there is only one page the index does
     * not change and the method returns without rebuilding.
     */
    private void shiftPage(int number) {
        int index = pagination.getCurrentPageIndex();
        index += number;
        if (index < 0) {
            index = pagination.getPageCount() - 1;
        }
        if (index >= pagination.getPageCount()) {
            index = 0;
        }
        if (pagination.getCurrentPageIndex() == index) {
            return;
        }
        pagination.setCurrentPageIndex(index);
        setPageNumberLabel(pagination.getCurrentPageIndex());
        refreshView(pagination.getCurrentPageIndex());
    }

    private void setArrowOpacity(int opacity) {
        leftArrow.setOpacity(opacity);
        rightArrow.setOpacity(opacity);
    }

    /**
     * Returns whether anything was recomputed. The HBox takes the full free width, and the
     * pagination gets that width minus both arrow columns: a 1280x720 pane with no right panel
     * gives a 1176x594 pagination. It returns false early when the pagination size and the
     * recorded participant total match, so repeated calls with the same inputs do no work.
     * pageInfo is passed to PaginationManager2.updatePageInfo before the page count is read from
     * it, and that read also records the new total for the next comparison.
     */
    private synchronized boolean resizeMainBox(int participantCount) {
        double arrowWidth = leftArrow.getMinWidth() + rightArrow.getMinWidth();
        double width = borderPane.getWidth() - rightPopupWidth;
        double height = borderPane.getHeight() - BOTTOM_BAR_HEIGHT - TOP_BAR_HEIGHT;
        setMinWidth(width);
        setMaxWidth(width);
        width -= arrowWidth;
        boolean noChange = pagination.getMinWidth() == width && pagination.getMinHeight() == height && pageInfo.getTotalElement() == participantCount;
        if (noChange) {
            return false;
        }
        PaginationManager2.updatePageInfo(pageInfo, width, height, participantCount);
        pagination.setMaxWidth(width);
        pagination.setMinWidth(width);
        pagination.setMinHeight(height);
        pagination.setMaxHeight(height);
        pagination.setPageCount(pageInfo.getPageCount(participantCount));
        setPageNumberLabel(pagination.getCurrentPageIndex());
        return true;
    }

    public FlowPane returnPage(int pageIndex) {
        return flowPane;
    }


    /**
     * Converts the zero-based index to one-based text on both arrows, so index 0 of 3 pages reads
     * "1/3".
     */
    public void setPageNumberLabel(int current) {
        ++current;
        String pageNum = current + "/" + pagination.getPageCount();
        leftArrowLabel.setText(pageNum);
        rightArrowLabel.setText(pageNum);
    }


    /**
     * Raised-hand participants are listed first, followed by everyone else, each group keeping the
     * conference list's order. The page's slice is then taken by skipping pageNumber *
     * elementCount entries and adding up to elementCount new tiles: page 1 with 4 per page skips 4
     * and shows entries 5 to 8. Fresh ParticipantView objects are built on every call.
     */
    public void refreshView(int pageNumber) {
        flowPane.getChildren().clear();
        int participantsToSkip = pageNumber * pageInfo.getElementCount();
        int participantToAdd = pageInfo.getElementCount();
        Collection<ClientParticipant> genuineList = RunningConferenceManager.getInstance().getRunningConference().getParticipantList();
        Collection<ClientParticipant> clientParticipants = new ArrayList<>();
        for (ClientParticipant clientParticipant : genuineList) {
            if (clientParticipant.getReaction() == Reaction.RAISE_HAND) {
                clientParticipants.add(clientParticipant);
            }
        }
        for (ClientParticipant clientParticipant : genuineList) {
            if (clientParticipant.getReaction() != Reaction.RAISE_HAND) {
                clientParticipants.add(clientParticipant);
            }
        }
        for (ClientParticipant clientParticipant : clientParticipants) {
            if (participantsToSkip > 0) {
                --participantsToSkip;
                continue;
            }
            if (participantToAdd <= 0) {
                break;
            }
            --participantToAdd;
            flowPane.getChildren().add(new ParticipantView(pageInfo.getElementWidth(), pageInfo.getElementHeight(), clientParticipant));
        }
    }

    /**
     * Recomputes sizes even when they are unchanged in the result, then always jumps back to the
     * first page and rebuilds it.
     */
    public void onParticipantCountChange() {
        Conference conference = RunningConferenceManager.getInstance().getRunningConference();
        resizeMainBox(conference.getParticipantCount());
        pagination.setCurrentPageIndex(0);
        setPageNumberLabel(0);
        refreshView(0);
    }

    /**
     * The listener was registered with the static GlobalScreen only on Windows, so it is removed
     * under the same check; if this is not called, it stays registered after the view is gone.
     */
    public void onClose() {
        logger.debug("Unregistering mouse listener");
        if (Application.currentOs == OSDetector.OsType.WINDOWS) {
            GlobalScreen.removeNativeMouseListener(mouseListener);
        }
    }
}
