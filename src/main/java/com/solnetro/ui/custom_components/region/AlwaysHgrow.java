/*
 * Makes an empty region that always takes an HBox's spare width, pushing later siblings to the
 * end.
 */
package com.solnetro.ui.custom_components.region;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class AlwaysHgrow extends Region {

    public AlwaysHgrow() {
        HBox.setHgrow(this, Priority.ALWAYS);
    }
}
