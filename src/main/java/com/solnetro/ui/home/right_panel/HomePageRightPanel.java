/*
 * Builds the home page right column: a blue header strip with the time, date and a calendar icon,
 * a white content card below it, and a row of four page dots. The white card shows one of three
 * things: up to three of the earliest scheduled meetings as SlidingCards, a four-page
 * ImageSlidingTourPage when the repository returns none, or a DeviceSwitchingScene after
 * onMeetingRunning. The panel registers with ScheduledMeetingRepository in its constructor and
 * rebuilds the white card on the JavaFX thread after every repository change; onClose removes that
 * registration and closes the cards and the tour. The dots and the tour's page index keep each
 * other in sync, and the dots are emptied whenever the tour is not shown.
 */
package com.solnetro.ui.home.right_panel;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduleMeetingListener;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.home.PopUpButton;
import com.solnetro.ui.home.TimeDateLabel;
import com.solnetro.ui.home.right_panel.scheduled_meeting.SlidingCard;
import com.solnetro.ui.util.resource.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleGroup;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomePageRightPanel extends VBox implements ScheduleMeetingListener {

    public HomePageRightPanel(Stage stage){
        // stage must be set before createScene, because setWhiteImgStack passes it to
        // ImageSlidingTourPage and createTodayMeetingHolder passes it to each SlidingCard.
        this.stage = stage;
        ScheduledMeetingRepository.getInstance().registerListener(this);
        this.logger = LoggerFactory.getLogger(HomePageRightPanel.class);
        createScene();
    }



    /**
     * Both empty regions grow with Priority.ALWAYS and split any extra height equally, which
     * centres rightPanelInnerVbox vertically.
     */
    private final Region topRegionOfRightPanel = new Region();
    private final Region bottomRegionOfRightPanel = new Region();
    private VBox rightPanelInnerVbox;
    private VBox blueRoundedImageHolder;
    private VBox blueSquareImageHolder;
    private HBox timeDateLabelVboxHolderHbox;
    private HBox calenderVboxHolderHbox;
    /**
     * Created lazily. It holds the cards currently shown so they can be closed before being
     * replaced or when the panel closes.
     */
    private ArrayList<SlidingCard> slidingCards;
    private StackPane holderOfBlueImageAndStuff;
    /**
     * Stays in the layout permanently; only its children change, via hideRoundedButtons and
     * showRoundedButtons.
     */
    private HBox pageSwitchHolder;
    private StackPane holderOfWhiteImageAndStuff;
    private VBox todayMeetingHolder;
    private final Logger logger;
    /**
     * Created once in setWhiteImgStack and reused on every rebuild, so its page state survives
     * switching between meeting cards and the tour.
     */
    private ImageSlidingTourPage imageSlidingTourPage;
    private PopUpButton firstPageButton, secondPageButton, thirdPageButton, fourthPageButton;

    private Stage stage;

    public void createScene(){
        // Must run first, because it creates rightPanelInnerVbox, which is added to this panel
        // below.
        setRightPanelInnerVboxAndElements();

        VBox.setVgrow(topRegionOfRightPanel, Priority.ALWAYS);
        VBox.setVgrow(bottomRegionOfRightPanel, Priority.ALWAYS);

        //adding stuff to vbox
        this.getChildren().addAll(topRegionOfRightPanel, rightPanelInnerVbox, bottomRegionOfRightPanel);
        this.setAlignment(Pos.CENTER);

    }

    public void setRightPanelInnerVboxAndElements(){
        ToggleGroup toggleGroup = new ToggleGroup();
        firstPageButton = new PopUpButton("", 9, 9, "roundPopupButton");
        firstPageButton.setToggleGroup(toggleGroup);
        firstPageButton.setOnAction(e -> {
            // Selecting inside the handler guarantees that a click leaves this dot on before the
            // tour moves to page 0; the other three handlers do the same for pages 1 to 3.
            firstPageButton.setSelected(true);
            imageSlidingTourPage.shiftPage(0);
        });
        secondPageButton = new PopUpButton("", 9, 9, "roundPopupButton");
        secondPageButton.setToggleGroup(toggleGroup);
        secondPageButton.setOnAction(e -> {
            secondPageButton.setSelected(true);
            imageSlidingTourPage.shiftPage(1);
        });
        thirdPageButton = new PopUpButton("", 9, 9, "roundPopupButton");
        thirdPageButton.setToggleGroup(toggleGroup);
        thirdPageButton.setOnAction(e -> {
            thirdPageButton.setSelected(true);
            imageSlidingTourPage.shiftPage(2);
        });
        fourthPageButton = new PopUpButton("", 9, 9, "roundPopupButton");
        fourthPageButton.setToggleGroup(toggleGroup);
        fourthPageButton.setOnAction(e -> {
            fourthPageButton.setSelected(true);
            imageSlidingTourPage.shiftPage(3);
        });

        pageSwitchHolder = new HBox(firstPageButton, secondPageButton, thirdPageButton, fourthPageButton);
        pageSwitchHolder.setSpacing(12);
        pageSwitchHolder.setAlignment(Pos.CENTER);

        // The blue stack and then the white stack are built after the buttons exist.
        // setWhiteImgStack calls addBaseChildren, which may call showRoundedButtons and add the
        // four buttons.
        setBlueImgStack();

        setWhiteImgStack();

        // This must come after setWhiteImgStack, which creates imageSlidingTourPage. When the tour
        // changes page by itself, exactly one dot matches the new index; for example, index 2
        // selects the third dot and clears the rest. Any index outside 0 to 3 leaves the dots
        // unchanged.
        imageSlidingTourPage.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
            int currentPage = (int) newValue;
            if(currentPage == 0){
                firstPageButton.setSelected(true);
                secondPageButton.setSelected(false);
                thirdPageButton.setSelected(false);
                fourthPageButton.setSelected(false);
            }
            if(currentPage == 1){
                firstPageButton.setSelected(false);
                secondPageButton.setSelected(true);
                thirdPageButton.setSelected(false);
                fourthPageButton.setSelected(false);
            }
            if(currentPage == 2){
                firstPageButton.setSelected(false);
                secondPageButton.setSelected(false);
                thirdPageButton.setSelected(true);
                fourthPageButton.setSelected(false);
            }
            if(currentPage == 3){
                firstPageButton.setSelected(false);
                secondPageButton.setSelected(false);
                thirdPageButton.setSelected(false);
                fourthPageButton.setSelected(true);
            }
        });

        rightPanelInnerVbox = new VBox();

        rightPanelInnerVbox.getChildren().addAll(holderOfBlueImageAndStuff, new VerticalSpace(15), holderOfWhiteImageAndStuff, new VerticalSpace(18), pageSwitchHolder);
        // The fixed 420 px width holds the 378 px stacks centred with 21 px on each side.
        rightPanelInnerVbox.setMinWidth(420);
        rightPanelInnerVbox.setMaxWidth(420);
        rightPanelInnerVbox.setAlignment(Pos.CENTER);

    }

    /**
     * Stacking order sets the layering: the square-cornered half image at the back, the rounded
     * image over it, and the time/date and calendar overlays on top. The three builders run first
     * because they assign the fields added here.
     */
    public void setBlueImgStack(){

        setBlueImageViewBox();

        //setting calender image vbox
        setCalenderImageViewBox();

        //setting time and date container
        setTimeDateLabelBox();

        //setting all the blue stuff in stack pane
        holderOfBlueImageAndStuff = new StackPane();
        holderOfBlueImageAndStuff.setMaxSize(378, 81);
        holderOfBlueImageAndStuff.setMinSize(378, 81);

        holderOfBlueImageAndStuff.getChildren().addAll(blueSquareImageHolder, blueRoundedImageHolder, timeDateLabelVboxHolderHbox, calenderVboxHolderHbox);
        // A 6 px blur offset 3 px downward, in black with alpha 0x29, matching the white card's
        // shadow.
        holderOfBlueImageAndStuff.setEffect(new DropShadow(6, 0, 3, Color.web("#00000029", 1)));
    }

    /**
     * Positions the clock so its text sits 12 px below the top and 20 px in from the left edge of
     * the 378 by 81 strip. The returned box is wrapped, and the labels are restyled white over the
     * blue image.
     */
    public void setTimeDateLabelBox(){

        TimeDateLabel timeDateLabel = new TimeDateLabel();
        //setting time and date label
        VBox getObjectVbox = timeDateLabel.createDateAndTimeLabel();
        timeDateLabel.getTimeLabel().setStyle("-fx-font-weight:400;-fx-font-size:24px;-fx-font-family:Segoe UI;-fx-text-fill:#FFFFFF;");
        timeDateLabel.getTimeLabel().setAlignment(Pos.CENTER_LEFT);
        timeDateLabel.getDayLabel().setStyle("-fx-font-weight:500;-fx-font-size:12px;-fx-font-family:Nunito;-fx-text-fill:#FFFFFF;");

        //making region above time and date label
        Region timeDateLabelBoxUpperGap = new Region();
        timeDateLabelBoxUpperGap.setPrefHeight(12);

        //merging(one gap + label) in vbox
        VBox timeDateLabelVbox = new VBox();
        timeDateLabelVbox.getChildren().addAll(timeDateLabelBoxUpperGap, getObjectVbox);
        timeDateLabelVbox.setAlignment(Pos.TOP_LEFT);

        //creating horizontal gap to the left of time and date so that it seems to be away from left side
        Region leftRegionTimeDate = new Region();
        leftRegionTimeDate.setPrefWidth(20);


        //merging time date label vbox and horizontal gap
        timeDateLabelVboxHolderHbox = new HBox(leftRegionTimeDate, timeDateLabelVbox);
    }

    /**
     * Builds an empty 35 by 35 box styled by the calIconVbox CSS class. The gap and alignment
     * place it 22 px below the top and 20 px in from the right edge of the blue strip.
     */
    public void setCalenderImageViewBox(){

        //creating calender image view

        VBox calendarBackgroundVbox = new VBox();
        calendarBackgroundVbox.setMaxSize(35, 35);
        calendarBackgroundVbox.setMinSize(35, 35);
        calendarBackgroundVbox.getStyleClass().add("calIconVbox");

        // making a upper gap
        Region calenderIconUpperGap = new Region();
        calenderIconUpperGap.setPrefHeight(22);
        //combining gap vbox and calender vbox
        VBox calenderImViewVbox = new VBox(calenderIconUpperGap, calendarBackgroundVbox);
        calenderImViewVbox.setAlignment(Pos.TOP_RIGHT);

        //creating a horizontal space for right alignment of calender
        Region rightGapCalendar = new Region();
        rightGapCalendar.setPrefWidth(20);

        //merging calender viv vbox and right gap
        calenderVboxHolderHbox = new HBox(calenderImViewVbox, rightGapCalendar);
        calenderVboxHolderHbox.setAlignment(Pos.TOP_RIGHT);

    }

    /**
     * The same picture is loaded twice, scaled to exactly 378 by 81 without keeping its ratio. One
     * copy is clipped to its lower half: y = 81 / 2 = 40.5 and height 40.5, so that half has
     * square corners. The other copy is clipped to a rectangle with 34 px arcs. With the square
     * half behind the rounded copy, the strip shows rounded top corners and square bottom corners,
     * so it joins the white card, whose bottom corners are rounded.
     */
    public void setBlueImageViewBox(){

        //create upper blue region
        String bluPath = "/images/icon/calendar/calendar_bg@3x.png";
        Image upperBlueRegionImage = new Image(Resource.getUrlAsString(bluPath), 378,81, false,true);
        Image upperBlueRegionImageSq = new Image(Resource.getUrlAsString(bluPath), 378, 81, false, true);

        //creating image view and setting image inside imageview
        ImageView upperBlueRegionImview = new ImageView(upperBlueRegionImage);
        ImageView upperBlueRegionImviewSq = new ImageView(upperBlueRegionImageSq);


        Rectangle viewport = new Rectangle();
        double viewWidth = upperBlueRegionImageSq.getWidth();  // Adjust as needed
        double viewHeight = upperBlueRegionImageSq.getHeight()/2; // Adjust as needed
        viewport.setWidth(viewWidth);
        viewport.setHeight(viewHeight);
        double viewX = 0; // Adjust as needed
        double viewY = upperBlueRegionImageSq.getHeight() / 2; // Adjust as needed
        viewport.setX(viewX);
        viewport.setY(viewY);

        // Set the clip region of the ImageView to the viewport
        upperBlueRegionImviewSq.setClip(viewport);

        //creating rounded rectangle to crop the region
        Rectangle clip = new Rectangle(378, 81);
        clip.setArcWidth(34);
        clip.setArcHeight(34);

        //setting clip as the viewport
        upperBlueRegionImview.setClip(clip);

        //adding image view to vbox
        blueSquareImageHolder = new VBox(upperBlueRegionImviewSq);
        blueSquareImageHolder.setAlignment(Pos.TOP_CENTER);
        blueRoundedImageHolder = new VBox(upperBlueRegionImview);
        blueRoundedImageHolder.setAlignment(Pos.TOP_CENTER);
    }

    /**
     * The radius 0 0 17 17 rounds only the bottom corners, so the top edge meets the
     * square-cornered bottom of the blue strip.
     */
    public void setWhiteImgStack(){
        //creating stack pane for the white Image
        holderOfWhiteImageAndStuff = new StackPane();
        holderOfWhiteImageAndStuff.setMaxSize(378, 280);
        holderOfWhiteImageAndStuff.setMinSize(378, 280);

        //setting css
        holderOfWhiteImageAndStuff.setStyle("-fx-background-color:white;-fx-background-radius:0px 0px 17px 17px;");
        holderOfWhiteImageAndStuff.setEffect(new DropShadow(6, 0, 3, Color.web("#00000029", 1)));

        imageSlidingTourPage = new ImageSlidingTourPage(stage);
        // The tour must exist before addBaseChildren, which may add it to the card.
        addBaseChildren();
    }

    /**
     * Rebuilds the white card from the repository. A non-empty list shows the meeting cards and
     * empties the dot row; an empty list shows the tour and restores the dots. Because it clears
     * first, any repository change also replaces a DeviceSwitchingScene that is on screen.
     */
    private void addBaseChildren(){
        holderOfWhiteImageAndStuff.getChildren().clear();
        Collection<Conference> list = ScheduledMeetingRepository.getInstance().getMeetingList(5);
        if(!list.isEmpty()){
            createTodayMeetingHolder();
            holderOfWhiteImageAndStuff.getChildren().add(todayMeetingHolder);
            hideRoundedButtons();
        } else {
            holderOfWhiteImageAndStuff.getChildren().addAll(imageSlidingTourPage);
            showRoundedButtons();
        }
    }

    /**
     * Reuses the holder VBox and list, but closes every previous card before dropping it. The list
     * is fetched again, sorted by ascending start time and cut to three; for example, five
     * meetings yield cards for the three earliest.
     */
    private void createTodayMeetingHolder (){
        if(slidingCards == null){
            slidingCards = new ArrayList<>();
        }

        if(todayMeetingHolder == null){
            todayMeetingHolder = new VBox();
        }
        todayMeetingHolder.getChildren().clear();
        for(SlidingCard oldCard : slidingCards){
            oldCard.onClose();
        }
        slidingCards.clear();
        int count = 0;
        Collection<Conference> infoList = ScheduledMeetingRepository.getInstance().getMeetingList(5);
        Stream<Conference> sorted = infoList.stream().sorted(Comparator.comparing(Conference::getStartTime));
        for(Conference conference : sorted.toList()){
            if(count >= 3) break;
            {
                SlidingCard slidingCard = new SlidingCard(conference, stage);
                slidingCards.add(slidingCard);
                todayMeetingHolder.getChildren().add(slidingCard);
                count++;
            }
        }

    }

    /**
     * Replaces the card content with a freshly built DeviceSwitchingScene and hides the dots.
     * Existing SlidingCards remain in slidingCards until the next rebuild or onClose closes them.
     */
    public void onMeetingRunning() {
        logger.debug("Creating switching scene");
        holderOfWhiteImageAndStuff.getChildren().clear();
        DeviceSwitchingScene deviceSwitchingScene = new DeviceSwitchingScene();
        holderOfWhiteImageAndStuff.getChildren().add(deviceSwitchingScene);
        hideRoundedButtons();
    }

    /**
     * Returns the card to the meeting list or the tour, whichever the repository currently calls
     * for.
     */
    public void onMeetingStarted(){
        holderOfWhiteImageAndStuff.getChildren().clear();
        addBaseChildren();
    }

    /**
     * Closes every card and the tour, and stops listening. Any runLater already queued may still
     * run addBaseChildren once afterwards.
     */
    public void onClose(){
        if(slidingCards != null){
            for(SlidingCard slidingCard: slidingCards){
                slidingCard.onClose();
            }
            slidingCards.clear();
        }
        imageSlidingTourPage.close();
        // Pairs with registerListener in the constructor, so the repository stops calling
        // onRepositoryChange on this panel.
        ScheduledMeetingRepository.getInstance().unregisterLister(this);
    }

    @Override
    public void onRepositoryChange() {
        // Scene graph changes must happen on the JavaFX Application Thread, so the rebuild is
        // queued there instead of running on the notifying thread.
        Platform.runLater(this::addBaseChildren);
    }

    private void stopScheduler(){
    }

    private void startScheduler(Runnable runner){
    }

    private void hideSlidingScene(){

    }

    private void showSlidingScene(){

    }

    /**
     * Empties the dot row instead of removing it, so its slot and position in rightPanelInnerVbox
     * stay unchanged.
     */
    private void hideRoundedButtons(){
        if(pageSwitchHolder == null){
            pageSwitchHolder  = new HBox();
        }
        pageSwitchHolder.getChildren().clear();
    }

    private void showRoundedButtons(){
        if(pageSwitchHolder == null){
            pageSwitchHolder  = new HBox();
        }
        // Clearing first prevents adding the same button nodes twice, which the JavaFX children
        // list rejects with an exception.
        pageSwitchHolder.getChildren().clear();
        pageSwitchHolder.getChildren().addAll(firstPageButton, secondPageButton, thirdPageButton, fourthPageButton);
    }
}
