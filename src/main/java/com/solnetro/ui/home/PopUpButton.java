/*
 * Toggle button with a fixed size, pinned by equal min and max, and one added style class.
 */
package com.solnetro.ui.home;

import javafx.scene.control.ToggleButton;

public class PopUpButton extends ToggleButton {

    public PopUpButton(String name, double Width, double Height, String style) {
        setText(name);
        setMinSize(Width, Height);
        setMaxSize(Width, Height);
        getStyleClass().add(style);
    }
}
