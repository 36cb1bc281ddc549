package com.solnetro.ui.custom_components.node;

import javafx.scene.control.CheckBox;

public class SwitchButton extends CheckBox {
    // The check box toggles itself once on a primary click and on the keyboard.
    public SwitchButton () {
        getStyleClass().add("switch-button");
    }
}
