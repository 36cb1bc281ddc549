/*
 * Shows a four-page carousel of feature illustrations inside a fixed-size Pagination and advances
 * it by itself. The constructor builds the four scenes, wraps three of them in page boxes, then
 * starts a single daemon thread that calls run every 10 seconds. run posts shiftPage to the FX
 * thread, shiftPage wraps an index past the last page back to 0, and refreshView swaps the chosen
 * scene into the one container that the page factory returns for every index. close stops the
 * timer and releases each SlidingCard held in slidingCards.
 */
package com.solnetro.ui.home.right_panel;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.home.right_panel.scheduled_meeting.SlidingCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageSlidingTourPage extends Pagination implements Runnable {

    /**
     * Width and height of each illustration box; createScene sets them as both minimum and maximum
     * so the box never resizes.
     */
    public static final int IMAGE_HOLDER_WIDTH = 193;
    public static final int IMAGE_HOLDER_HEIGHT = 163;
    private VBox firstImageScene;
    private VBox secondImageScene;
    private VBox thirdImageScene;
    private VBox fourthImageScene;
    /**
     * The single container handed out for every page index; its children are replaced on each page
     * change, and it stays empty until the first timer tick fills it.
     */
    private VBox mainScene;
    private Logger logger = LoggerFactory.getLogger(ImageSlidingTourPage.class);
    private int numberOfUpcomingMeetings;
    private final Label label2;
    private final Label label1;
    private final Label label3;
    private VBox secondPage;
    private VBox thirdPage;
    private VBox fourthPage;
    private ScheduledExecutorService scheduler;
    private Stage stage;
    /**
     * Cards whose listeners close() unregisters; close empties the list afterwards.
     */
    private ArrayList<SlidingCard> slidingCards;

    public ImageSlidingTourPage(Stage stage) {
        this.stage = stage;
        slidingCards = new ArrayList<>();
        // Only the count of the returned meetings is kept.
        Collection<Conference> infoList = ScheduledMeetingRepository.getInstance().getMeetingList(5);
        numberOfUpcomingMeetings = infoList.size();

        label1 = new Label("Schedule more meetings!");
        label1.setStyle("-fx-font-family:Nunito;" +
                "-fx-font-size:25px;" +
                "-fx-font-weight:700;" +
                "-fx-text-fill:#333333;");
        label1.setAlignment(Pos.CENTER);

        label2 = new Label("Schedule more meetings!");
        label2.setStyle("-fx-font-family:Nunito;" +
                "-fx-font-size:25px;" +
                "-fx-font-weight:700;" +
                "-fx-text-fill:#333333;");
        label2.setAlignment(Pos.CENTER);
        label3 = new Label("Fourth page");

        label3.setStyle("-fx-font-family:Nunito;" +
                "-fx-font-size:25px;" +
                "-fx-font-weight:700;" +
                "-fx-text-fill:#333333;");
        label3.setAlignment(Pos.CENTER);
        // createScene must run first, because the page builders wrap the scenes it creates; the
        // timer starts last so its first tick finds all pages built.
        createScene();
        createSecondPage();
        createThirdPage();
        createFourthPage();
        // A daemon thread does not keep the JVM running once the application's other threads end.
        scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        // Fires immediately and then every 10 seconds on a background thread; run() hands each
        // tick to the FX thread. The scheduler is shut down in close(), which ends the rotation.
        scheduler.scheduleAtFixedRate(this, 0, 10, TimeUnit.SECONDS);
    }

    private void createScene() {
        VBox imageHolder1 = new VBox();
        // Equal minimum and maximum pin the box at 193 by 163; its appearance comes from the
        // "illust" style class.
        imageHolder1.setMinSize(IMAGE_HOLDER_WIDTH, IMAGE_HOLDER_HEIGHT);
        imageHolder1.setMaxSize(IMAGE_HOLDER_WIDTH, IMAGE_HOLDER_HEIGHT);
        imageHolder1.getStyleClass().add("illust");
        Label topLabel1 = new Label("Schedule Meeting");
        topLabel1.setStyle("-fx-font-weight:bold;" +
                "-fx-font-size:15px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#333333;");

        Label descriptionLabel1 = new Label("         You can set scheduled meeting\n" +
                "by clicking the schedule meeting button.");

        descriptionLabel1.setStyle("-fx-font-weight:600;" +
                "-fx-font-size:13px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#707070;");
        descriptionLabel1.setAlignment(Pos.CENTER);
        // Each scene stacks the illustration, a 19-pixel gap, the title, a 5-pixel gap and the
        // description; the other three scenes follow the same layout with two description lines.
        firstImageScene = new VBox(imageHolder1, new VerticalSpace(19), topLabel1, new VerticalSpace(5d), descriptionLabel1);
        firstImageScene.setAlignment(Pos.CENTER);

        VBox imageHolder2 = new VBox();
        imageHolder2.setMinSize(IMAGE_HOLDER_WIDTH, IMAGE_HOLDER_HEIGHT);
        imageHolder2.setMaxSize(IMAGE_HOLDER_WIDTH, IMAGE_HOLDER_HEIGHT);
        imageHolder2.getStyleClass().add("illust2");
        Label topLabel2 = new Label("Longer Conference & Group Calls");
        topLabel2.setStyle("-fx-font-weight:bold;" +
                "-fx-font-size:15px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#333333;");

        Label descriptionLabel2 = new Label("Host a meeting or group call as long as it takes.");
        Label descriptionLabel2_2 = new Label("No limits, no boundaries");

        descriptionLabel2.setStyle("-fx-font-weight:600;" +
                "-fx-font-size:13px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#707070;");

        descriptionLabel2_2.setStyle("-fx-font-weight:600;" +
                "-fx-font-size:13px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#707070;");
        descriptionLabel2.setAlignment(Pos.CENTER);
        descriptionLabel2_2.setAlignment(Pos.CENTER);
        secondImageScene = new VBox(imageHolder2, new VerticalSpace(19), topLabel2, new VerticalSpace(5d), descriptionLabel2, descriptionLabel2_2);
        secondImageScene.setAlignment(Pos.CENTER);

        VBox imageHolder3 = new VBox();
        imageHolder3.setMinSize(IMAGE_HOLDER_WIDTH, IMAGE_HOLDER_HEIGHT);
        imageHolder3.setMaxSize(IMAGE_HOLDER_WIDTH, IMAGE_HOLDER_HEIGHT);
        imageHolder3.getStyleClass().add("illust3");
        Label topLabel3 = new Label("Crystal Clear Sound");
        topLabel3.setStyle("-fx-font-weight:bold;" +
                "-fx-font-size:15px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#333333;");

        Label descriptionLabel3 = new Label("Active noise cancellation removes background noise,");
        Label descriptionLabel3_3 = new Label("so enjoy crystal clear conversation");

        descriptionLabel3.setStyle("-fx-font-weight:600;" +
                "-fx-font-size:13px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#707070;");

        descriptionLabel3_3.setStyle("-fx-font-weight:600;" +
                "-fx-font-size:13px;" +
                "-fx-font-family:Nunito;" +
                "-fx-text-fill:#707070;");

        descriptionLabel3.setAlignment(Pos.CENTER);
        descriptionLabel3_3.setAlignment(Pos.CENTER);

        thirdImageScene = new VBox(imageHolder3, new VerticalSpace(19), topLabel3, new VerticalSpace(5d), descriptionLabel3, descriptionLabel3_3);
        thirdImageScene.setAlignment(Pos.CENTER);

        VBox imageHolder4 = new VBox();
        imageHolder4.setMinSize(IMAGE_HOLDER_WIDTH, IMAGE_HOLDER_HEIGHT);
        imageHolder4.setMaxSize(IMAGE_HOLDER_WIDTH, IMAGE_HOLDER_HEIGHT);
        imageHolder4.getStyleClass().add("illust4");
        Label topLabel4 = new Label("Secure Business Meeting");
        topLabel4.setStyle("-fx-font-weight:bold;" +
                "-fx-font-size:15px;" +
                "-fx-font-family:Nunito;" +
                    "-fx-text-fill:#333333;");

        Label descriptionLabel4 = new Label("The only people who are invited and allowed by");
        Label descriptionLabel4_4 = new Label("a host can join your meeting");

        descriptionLabel4.setStyle("-fx-font-weight:600;" +
                    "-fx-font-size:13px;" +
                    "-fx-font-family:Nunito;" +
                    "-fx-text-fill:#707070;");

        descriptionLabel4_4.setStyle("-fx-font-weight:600;" +
                    "-fx-font-size:13px;" +
                    "-fx-font-family:Nunito;" +
                    "-fx-text-fill:#707070;");

        descriptionLabel4.setAlignment(Pos.CENTER);
        descriptionLabel4_4.setAlignment(Pos.CENTER);

        fourthImageScene = new VBox(imageHolder4, new VerticalSpace(19), topLabel4, new VerticalSpace(5d), descriptionLabel4, descriptionLabel4_4);
        fourthImageScene.setAlignment(Pos.CENTER);

        mainScene = new VBox();
        // Equal minimum and maximum fix the whole carousel at 378 by 286.
        setMinSize(378, 286);
        setMaxSize(378, 286);
        getStyleClass().add("imageSlidingPagination");
        setPadding(new Insets(16, 0, 4, 0));
        // The page factory ignores the index and always returns mainScene, so page content is
        // chosen only by refreshView.
        setPageFactory((pageIndex) -> returnPage(pageIndex));
        // Four pages match the four branches in refreshView and the wrap test in shiftPage.
        setPageCount(4);
        // Starting at index 1 means the first tick, which fires at once, moves to index 2 and
        // shows the third scene; the order then runs 3, 0, 1, 2 and repeats.
        setCurrentPageIndex(1);


    }

    // Every page index shares one container; refreshView swaps its content.
    private VBox returnPage(Integer pageIndex) {
        return mainScene;
    }

    /**
     * Moves the Pagination to the given page and swaps in its content; any value at or past the
     * page count wraps to 0, so from page 3 a call with 4 shows page 0.
     */
    public void shiftPage(int pageNum) {
        if (pageNum >= getPageCount()) {
            pageNum = 0;
        }
        setCurrentPageIndex(pageNum);
        refreshView(pageNum);
    }

    /**
     * Clearing before adding keeps exactly one page in mainScene and frees the node from its old
     * parent, since a JavaFX node can have only one parent. Values outside 0 to 3 match no branch
     * and leave the current content in place.
     */
    private void refreshView(int pageNum) {
        if (pageNum == 0) {
            mainScene.getChildren().clear();
            // Page 0 shows its scene directly, while pages 1 to 3 show the wrapper boxes built by
            // the create methods.
            mainScene.getChildren().addAll(firstImageScene);
        } else if (pageNum == 1) {
            mainScene.getChildren().clear();
            mainScene.getChildren().add(secondPage);
        } else if (pageNum == 2) {
            mainScene.getChildren().clear();
            mainScene.getChildren().add(thirdPage);
        } else if (pageNum == 3) {
            mainScene.getChildren().clear();
            mainScene.getChildren().add(fourthPage);
        }
    }

    private void createThirdPage() {
        // The box is created once and reused; clearing it first keeps a repeated call from adding
        // the scene a second time.
        if (thirdPage == null) {
            thirdPage = new VBox();
        }

            thirdPage.getChildren().clear();

        thirdPage.setAlignment(Pos.CENTER);

        thirdPage.getChildren().add(thirdImageScene);
    }

    private void createFourthPage() {
        if (fourthPage == null) {
            fourthPage = new VBox();
        }

            fourthPage.getChildren().clear();

        fourthPage.setAlignment(Pos.CENTER);

        fourthPage.getChildren().add(fourthImageScene);
    }

    private void createSecondPage() {
        {
            if (secondPage == null) {
                secondPage = new VBox();
            }

                secondPage.getChildren().clear();

            // Logged after the clear, so the count is 0 at this point.
            logger.debug("Second page children number is {}", secondPage.getChildren().stream().count());
            secondPage.setAlignment(Pos.CENTER);

            secondPage.getChildren().add(secondImageScene);

    }
}

    // Called by the scheduler; advances to the next page on the FX thread.
    @Override
    public void run() {
        // The page index is read inside the lambda, on the FX thread, so each tick advances from
        // whatever page is current when it runs.
        Platform.runLater(() -> {
            shiftPage(getCurrentPageIndex() + 1);
        });
    }

    public void close() {
        // shutdownNow cancels the periodic task, but a shiftPage already posted with
        // Platform.runLater may still run once.
        scheduler.shutdownNow();
        // Each card unregisters its running-conference and connection-state listeners; clearing
        // the list keeps a second close from repeating that.
        for (SlidingCard slidingCard : slidingCards) {
            slidingCard.onClose();
        }
        slidingCards.clear();
    }
}
