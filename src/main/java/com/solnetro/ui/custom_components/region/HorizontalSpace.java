/*
 * Makes an empty region whose preferred width sets a horizontal gap.
 */
package com.solnetro.ui.custom_components.region;

import javafx.scene.layout.Region;

public class HorizontalSpace extends Region {

    public HorizontalSpace(double width) {
        setPrefWidth(width);
    }
}
