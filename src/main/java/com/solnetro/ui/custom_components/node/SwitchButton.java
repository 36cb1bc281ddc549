package com.solnetro.ui.custom_components.node;

import javafx.event.Event;
import javafx.scene.control.CheckBox;
import javafx.scene.input.MouseButton;

public class SwitchButton extends CheckBox {
    public SwitchButton () {
        getStyleClass().add("switch-button");
        setOnAction(event -> handleOnClick(event));
        // Primary clicks toggle the selection once more, on top of the toggle from the action
        // handler.
        setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY) handleOnClick(e);
        });
    }

    private void handleOnClick(Event e) {
        setSelected(!isSelected());
    }
}
