/*
 * Lays out the home screen as a vertical stack: a settings button at top right, the left and right
 * panels side by side, and a version label at bottom right. Regions that grow sit between them to
 * spread them vertically. It forwards close, refresh and meeting events to the two panels and
 * hides the right panel when the window is narrower than 1000 pixels. The settings button opens
 * the shared settings stage on its general page.
 */
package com.solnetro.ui.home;

import com.solnetro.ui.home.left_panel.HomePageLeftPanel;
import com.solnetro.ui.home.right_panel.HomePageRightPanel;
import com.solnetro.ui.home.settings.SettingStage;
import com.solnetro.ui.util.UIHelper;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class HomePageView extends VBox {

    private HomePageLeftPanel homePageLeftPanel;
    private HomePageRightPanel homePageRightPanel;
    private Button settingsButton;
    private final Stage stage;

    /**
     * createScene must run before the action is set, because it creates settingsButton. The width
     * listener fires only on changes, so the right panel's visibility is not checked for the
     * initial width.
     */
    public HomePageView(Stage stage) {
        this.stage = stage;
        createScene();

        settingsButton.setOnAction(e -> settingButtonAction());

        this.stage.widthProperty().addListener((observable, oldValue, newValue) -> stageResizeAction());

    }

    private void stageResizeAction() {

        // Example: resizing to 990 wide hides the right panel, while 1000 or wider shows it.
        UIHelper.setVisible(homePageRightPanel, !(stage.getWidth() < 1000));

    }

    private void settingButtonAction() {
        // Switches to the general page before bringing the shared stage to the front.
        SettingStage.getInstance().showGeneralSettings();
        SettingStage.getInstance().showFront();
    }

    private void createScene() {

        // Both panels receive the same stage whose width this view listens to.
        homePageLeftPanel = new HomePageLeftPanel(stage);
        homePageRightPanel = new HomePageRightPanel(stage);

        setSettingsButtonAndElements();

        HBox homeLeftAndRightPanelHolder = new HBox(homePageLeftPanel, homePageRightPanel);
        homeLeftAndRightPanelHolder.setSpacing(164);
        homeLeftAndRightPanelHolder.setAlignment(Pos.CENTER);
        HBox settingsButtonHolder = new HBox(settingsButton);
        settingsButtonHolder.setPadding(new Insets(6, 7, 0, 0));
        settingsButtonHolder.setAlignment(Pos.TOP_RIGHT);
        // settingsButtonHolder, underSettings and bottomRegion all grow vertically with ALWAYS
        // priority, so spare height is split among them and the panels are kept away from the top
        // and bottom.
        VBox.setVgrow(settingsButtonHolder, Priority.ALWAYS);

        Region underSettings = new Region();
        VBox.setVgrow(underSettings, Priority.ALWAYS);

        Region bottomRegion = new Region();
        VBox.setVgrow(bottomRegion, Priority.ALWAYS);

        Label versionLabel = new Label("Version-1.0.22");
        versionLabel.setStyle("-fx-font-family:Nunito;-fx-font-size:14px;-fx-font-weight:800;-fx-text-fill:black");
        HBox versionHolderHbox = new HBox(versionLabel);
        versionHolderHbox.setAlignment(Pos.BOTTOM_RIGHT);
        versionHolderHbox.setPadding(new Insets(0, 14, 0, 0));

        getChildren().addAll(settingsButtonHolder, underSettings, homeLeftAndRightPanelHolder, bottomRegion, versionHolderHbox);
        setPadding(new Insets(0, 0, 36, 50));
        setAlignment(Pos.CENTER);
        setStyle("-fx-background-color: linear-gradient(to bottom, #F7F9FC, #F7FBFF);");
        HBox.setHgrow(this, Priority.ALWAYS);
    }

    public void setSettingsButtonAndElements() {

        settingsButton = new Button();
        settingsButton.getStyleClass().add("settingsButton");
        settingsButton.setPrefSize(30, 30);

    }

    public void onStageClose() {
        homePageLeftPanel.onStageClose();
        homePageRightPanel.onClose();
    }

    public void onMeetingRunning() {
        homePageRightPanel.onMeetingRunning();
    }

    public void onMeetingStarted() {
        homePageRightPanel.onMeetingStarted();
    }

    public void refreshView() {
        homePageLeftPanel.refreshView();
    }

    public void joinAction() {
        homePageLeftPanel.joinAction();
    }

    public void startAction() {
        homePageLeftPanel.startAction();
    }

}
