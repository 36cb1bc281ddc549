/*
 * Makes an empty region whose preferred height sets a vertical gap.
 */
package com.solnetro.ui.custom_components.region;

import javafx.scene.layout.Region;

public class VerticalSpace extends Region {

    public VerticalSpace(double height) {
        setPrefHeight(height);
    }
}
