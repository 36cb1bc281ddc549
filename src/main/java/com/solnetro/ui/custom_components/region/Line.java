/*
 * Makes a region fixed at exactly the given width and height, drawn only by its inline CSS style.
 */
package com.solnetro.ui.custom_components.region;

import javafx.scene.layout.Region;

public class Line extends Region {

    public Line(double width, double height, String style) {
        setMinSize(width, height);
        setMaxSize(width, height);

        setStyle(style);
    }
}
