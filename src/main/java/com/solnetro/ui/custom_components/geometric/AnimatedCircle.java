/*
 * Creates a circle centred at the origin with the given radius, filled from a CSS colour string.
 */
package com.solnetro.ui.custom_components.geometric;

import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class AnimatedCircle extends Circle {

    public AnimatedCircle(Double radius, String color) {
        super(0, 0, radius);
        setFill(Color.web(color));
    }
}
