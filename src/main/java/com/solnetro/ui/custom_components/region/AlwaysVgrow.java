/*
 * Makes an empty region that always takes a VBox's spare height, pushing later siblings to the
 * bottom.
 */
package com.solnetro.ui.custom_components.region;

import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class AlwaysVgrow extends Region {

    public AlwaysVgrow() {
        VBox.setVgrow(this, Priority.ALWAYS);
    }
}
