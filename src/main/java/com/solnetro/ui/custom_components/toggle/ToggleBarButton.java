/*
 * Wraps a fixed 56-pixel toggle button in a StackPane, optionally with a 2-pixel blue underline of
 * the given width stacked beneath it at the bottom. setButtonStyle swaps the button's style class
 * and matches the underline to the selection state.
 */
package com.solnetro.ui.custom_components.toggle;

import com.solnetro.ui.util.UIHelper;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class ToggleBarButton extends StackPane {

    private static final int TOGGLE_BUTTON_SIZE = 56;
    private final ToggleButton button;
    protected Region blueLine;

    /**
     * A null group leaves the button ungrouped. When underLineVisible is false, blueLine stays
     * null.
     */
    public ToggleBarButton(ToggleGroup group, String name, int width, boolean underLineVisible) {

        button = new ToggleButton(name);
        button.setPrefSize(TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        if (group != null) button.setToggleGroup(group);

        setPrefSize(TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        setAlignment(Pos.BOTTOM_CENTER);

        if (underLineVisible) {
            blueLine = new Region();
            blueLine.setMinSize(width, 2);
            blueLine.setMaxSize(width, 2);
            blueLine.setStyle("-fx-background-color: #0080FF;");
            getChildren().add(blueLine);
        }

        // The button is added after the underline, so it is drawn on top of it in the stack.
        getChildren().add(button);

        setPadding(new Insets(0, 0, 4, 0));

    }

    /**
     * Replaces every existing style class with the given one. The underline's visibility is
     * refreshed only here, from the selection state at the time of the call.
     */
    public void setButtonStyle(String style) {
        List<String> styles = button.getStyleClass();
        styles.clear();
        styles.add(style);
        showBlueLine(button.isSelected());
    }

    private void showBlueLine(boolean show) {
        if (blueLine == null) return;
        UIHelper.setVisible(blueLine, show);
    }

    public ToggleButton getButton() {
        return button;
    }
}
