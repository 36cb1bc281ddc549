/*
 * Builds a fixed-size, undecorated window whose content is a rounded VBox holding a custom title
 * bar, a close button and a connection status indicator. The transparent style has no system
 * frame, so the title bar's mouse handlers move the window. A press stores the mouse and stage
 * positions, and each drag places the stage at that stored position plus the mouse's travel. The
 * first press also records the starting position, which resetPosition and showFront later restore.
 */
package com.solnetro.ui.custom_components.stages;

import com.solnetro.ui.connection.StatusIndicator;
import com.solnetro.ui.custom_components.region.AlwaysHgrow;
import com.solnetro.ui.util.resource.Resource;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public abstract class TransparentStage extends Stage implements EventHandler<KeyEvent> {

    public static final double STAGE_DROP_SHADOW_SIZE = 30;
    public static final int CLOSE_BUTTON_SIZE = 22;

    protected Button closeButton;

    private double xOffsetMouse, yOffsetMouse;
    private double xOffsetStage, yOffsetStage;
    private double initialStageX, initialStageY;

    protected final HBox titleBar;

    protected VBox root;
    private final double rootHolderWidth;
    private final double rootHolderHeight;

    protected final StatusIndicator connectionStatusIndicator;

    /**
     * The window is the content size plus STAGE_DROP_SHADOW_SIZE on each axis, so a rootWidth of
     * 400 gives a 430-wide window, and min and max are both pinned to it. rootBackgroundColor is
     * spliced into an inline CSS string, so it must be a valid CSS color value.
     */
    protected TransparentStage(double rootWidth, double titleBarHeight, double rootHeight, HBox titleLabel, String rootBackgroundColor) {

        // The transparent style removes the system frame, which is why closing and dragging are
        // wired up by hand below.
        super(StageStyle.TRANSPARENT);

        rootHolderWidth = rootWidth + STAGE_DROP_SHADOW_SIZE;
        rootHolderHeight = rootHeight + STAGE_DROP_SHADOW_SIZE;

        getIcons().add(new Image(Resource.getUrlAsString("images/icon/other/logo@3x.png")));

        setResizable(false);

        setMinWidth(rootHolderWidth);
        setMaxWidth(rootHolderWidth);

        setMinHeight(rootHolderHeight);
        setMaxHeight(rootHolderHeight);

        closeButton = new Button();
        closeButton.getStyleClass().add("closeButton2");
        closeButton.setMinSize(CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE);
        closeButton.setMaxSize(CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE);
        VBox closeButtonVbox = new VBox(closeButton);
        closeButtonVbox.setPadding(new Insets(14, 14, 0, 0));
        closeButtonVbox.setAlignment(Pos.CENTER_RIGHT);

        titleBar = new HBox();
        titleBar.setStyle("-fx-background-radius:8px 8px 0px 0px;");
        titleBar.setMinSize(rootWidth, titleBarHeight);
        titleBar.setMaxSize(rootWidth, titleBarHeight);
        titleBar.setAlignment(Pos.TOP_LEFT);
        titleBar.getChildren().addAll(titleLabel, new AlwaysHgrow(), closeButtonVbox);

        connectionStatusIndicator = new StatusIndicator();

        root = new VBox();
        root.setMinSize(rootWidth, rootHeight);
        root.setMaxSize(rootWidth, rootHeight);
        root.setStyle("-fx-background-radius:8px;-fx-border-color:transparent;-fx-background-color:" + rootBackgroundColor + ";");
        root.getChildren().addAll(titleBar, connectionStatusIndicator);
        root.setEffect(new DropShadow(12, 0.0, 4, Color.web("#00000040", 1)));

        // -1 marks that the initial position has not been recorded yet
        initialStageX = -1;
        initialStageY = -1;

        setActions();

    }

    private void setActions() {

        closeButton.setOnAction(e -> close());

        titleBar.setOnMousePressed(e -> saveOffset(e));

        titleBar.setOnMouseDragged(e -> movePosition(e));

    }

    /**
     * This must run on press before any drag, because movePosition reads the offsets stored here.
     * The -1 check means only the first press records the initial position.
     */
    protected void saveOffset(MouseEvent e) {
        xOffsetMouse = e.getScreenX();
        yOffsetMouse = e.getScreenY();
        xOffsetStage = getX();
        yOffsetStage = getY();
        if (initialStageX == -1 || initialStageY == -1) {
            initialStageX = xOffsetStage;
            initialStageY = yOffsetStage;
        }
    }

    /**
     * Example: a press at screen (500, 300) with the stage at (200, 100), then a drag to (530,
     * 320), gives a delta of (30, 20) and moves the stage to (230, 120).
     */
    protected void movePosition(MouseEvent e) {

        double x = e.getScreenX() - xOffsetMouse;
        double y = e.getScreenY() - yOffsetMouse;

        double X = xOffsetStage;
        double Y = yOffsetStage;

        double newPosX = X + x;
        double newPosY = Y + y;

        setX(newPosX);
        setY(newPosY);
    }

    public double getRootHolderWidth() {
        return rootHolderWidth;
    }

    public double getRootHolderHeight() {
        return rootHolderHeight;
    }

    /**
     * Does nothing until a title-bar press has recorded the initial position.
     */
    public void resetPosition() {

        if (initialStageX != -1 && initialStageY != -1) {
            setX(initialStageX);
            setY(initialStageY);
        }

    }

    /**
     * An already showing stage is closed first, so it reopens at the reset position and is raised
     * above other windows.
     */
    public void showFront() {

        if (isShowing()) close();
        resetPosition();
        show();
        toFront();
    }


    /**
     * Closes on Escape. The constructor does not register this handler, so it acts only where it
     * has been added as a key handler.
     */
    @Override
    public void handle(KeyEvent event) {

        if (event.getCode() == KeyCode.ESCAPE) close();

    }
}
