/*
 * Reuses ToggleBarButton for the settings menu, reshaping the inherited blueLine into a fixed 4.5
 * by 20 rounded blue bar and giving both itself and its inner button a 104 by 30 preferred size,
 * left-aligned.
 */
package com.solnetro.ui.home.settings.buttons;

import com.solnetro.ui.custom_components.toggle.ToggleBarButton;

import javafx.geometry.Pos;
import javafx.scene.control.ToggleGroup;

public class SettingSelectorButton extends ToggleBarButton {
    private static final double BUTTON_WIDTH = 104;
    private static final double BUTTON_HEIGHT = 30;
    private static final double LINE_WIDTH = 4.5;
    private static final double LINE_HEIGHT = 20;

    public SettingSelectorButton(ToggleGroup group, String name, int width, boolean underLineVisible) {
        super(group, name, width, underLineVisible);
        blueLine.setMinSize(LINE_WIDTH, LINE_HEIGHT);
        blueLine.setMaxSize(LINE_WIDTH, LINE_HEIGHT);
        blueLine.setStyle("-fx-background-color:#0080EF;-fx-background-radius:24%;");
        // The width argument goes only to the superclass; the preferred sizes here stay fixed at
        // 104 by 30.
        setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
        this.getButton().setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
        this.getButton().setAlignment(Pos.CENTER_LEFT);
        this.setAlignment(Pos.CENTER_LEFT);

    }
}
