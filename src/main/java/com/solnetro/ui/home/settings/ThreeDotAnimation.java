/*
 * Builds a small square indicator of three filled circles in a centered row, whose radii a looping
 * JavaFX Timeline steps so the dots swell and shrink in turn. The constructor stores colour,
 * style, size and both scale factors, then calls createScene once, which creates the circles,
 * starts the animation and lays out the box. Every radius is a multiple of radiusScaleFactor
 * between 2 and 5.2.
 */
package com.solnetro.ui.home.settings;

import com.solnetro.ui.custom_components.region.HorizontalSpace;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

public class ThreeDotAnimation extends HBox {

    /**
     * These fields are read only by createScene, which runs once from the constructor, so values
     * stored afterwards would not affect the circles already built.
     */
    private String color;
    private final double radiusScaleFactor;
    private String style;
    private double holderSize;
    private double distanceScaleFactor;

    public ThreeDotAnimation(String color, double radiusScaleFactor, String style, double size, double distanceFactor)
    {
        this.radiusScaleFactor = radiusScaleFactor;
        this.style = style;
        this.color = color;
        this.distanceScaleFactor = distanceFactor;
        this.holderSize = size;
        // createScene reads all five fields, so it has to run after every assignment above.
        createScene();
    }


    private void createScene()
    {
        // Radius starts at 0, so the dots stay invisible until the first frame fires at 80 ms;
        // Color.web throws IllegalArgumentException for a colour string it cannot parse.
        Circle circleOne = new Circle(0,0,0);
        circleOne.setFill(Color.web(color));
        Circle circleTwo = new Circle(0,0,0);
        circleTwo.setFill(Color.web(color));
        Circle circleThree = new Circle(0,0,0);
        circleThree.setFill(Color.web(color));


        // Each frame grows or shrinks the dots so that a pulse travels along them and back.
        Timeline animation = new Timeline(new KeyFrame(Duration.millis(80),
                (event) ->
                {
                    // The key frames carry only actions and no KeyValues, so radii jump instead of
                    // interpolating; each later frame is 50 ms on and moves every radius by 0.4
                    // times radiusScaleFactor.
                    circleOne.setRadius(2*radiusScaleFactor);
                    circleTwo.setRadius(3.2*radiusScaleFactor);
                    circleThree.setRadius(3.6*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(130),
                (event) ->
                {
                    circleOne.setRadius(2.4*radiusScaleFactor);
                    circleTwo.setRadius(3.6*radiusScaleFactor);
                    circleThree.setRadius(4*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(180),
                (event) ->
                {
                    circleOne.setRadius(2.8*radiusScaleFactor);
                    circleTwo.setRadius(4*radiusScaleFactor);
                    circleThree.setRadius(4.4*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(230),
                (event) ->
                {
                    circleOne.setRadius(3.2*radiusScaleFactor);
                    circleTwo.setRadius(4.4*radiusScaleFactor);
                    circleThree.setRadius(4.8*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(280),
                (event) ->
                {
                    // The third dot peaks here at 5.2 times the factor, the second at 330 ms and
                    // the first at 480 ms; with radiusScaleFactor 1.5 the peak radius is 7.8, so
                    // 15.6 across.
                    circleOne.setRadius(3.6*radiusScaleFactor);
                    circleTwo.setRadius(4.8*radiusScaleFactor);
                    circleThree.setRadius(5.2*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(330),
                (event) ->
                {
                    circleOne.setRadius(4*radiusScaleFactor);
                    circleTwo.setRadius(5.2*radiusScaleFactor);
                    circleThree.setRadius(4.8*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(380),
                (event) ->
                {
                    circleOne.setRadius(4.4*radiusScaleFactor);
                    circleTwo.setRadius(4.8*radiusScaleFactor);
                    circleThree.setRadius(4.4*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(430),
                (event) ->
                {
                    circleOne.setRadius(4.8*radiusScaleFactor);
                    circleTwo.setRadius(4.4*radiusScaleFactor);
                    circleThree.setRadius(4*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(480),
                (event) ->
                {
                    circleOne.setRadius(5.2*radiusScaleFactor);
                    circleTwo.setRadius(4*radiusScaleFactor);
                    circleThree.setRadius(3.6*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(530),
                (event) ->
                {
                    circleOne.setRadius(4.8*radiusScaleFactor);
                    circleTwo.setRadius(3.6*radiusScaleFactor);
                    circleThree.setRadius(3.2*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(580),
                (event) ->
                {
                    circleOne.setRadius(4.4*radiusScaleFactor);
                    circleTwo.setRadius(3.2*radiusScaleFactor);
                    circleThree.setRadius(2.8*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(630),
                (event) ->
                {
                    circleOne.setRadius(4*radiusScaleFactor);
                    circleTwo.setRadius(2.8*radiusScaleFactor);
                    circleThree.setRadius(2.4*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(680),
                (event) ->
                {
                    // The smallest size, 2 times the factor, moves the same way: third dot at 680
                    // ms, second at 730 ms, first at 880 ms.
                    circleOne.setRadius(3.6*radiusScaleFactor);
                    circleTwo.setRadius(2.4*radiusScaleFactor);
                    circleThree.setRadius(2*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(730),
                (event) ->
                {
                    circleOne.setRadius(3.2*radiusScaleFactor);
                    circleTwo.setRadius(2*radiusScaleFactor);
                    circleThree.setRadius(2.4*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(780),
                (event) ->
                {
                    circleOne.setRadius(2.8*radiusScaleFactor);
                    circleTwo.setRadius(2.4*radiusScaleFactor);
                    circleThree.setRadius(2.8*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(830),
                (event) ->
                {
                    circleOne.setRadius(2.4*radiusScaleFactor);
                    circleTwo.setRadius(2.8*radiusScaleFactor);
                    circleThree.setRadius(3.2*radiusScaleFactor);
                }),
                new KeyFrame(Duration.millis(880),
                (event) ->
                {
                    // Repeats the 80 ms values, so nothing jumps at the wrap: a cycle lasts 880
                    // ms, the latest key time, and these radii hold until the next cycle's 130 ms
                    // frame.
                    circleOne.setRadius(2*radiusScaleFactor);
                    circleTwo.setRadius(3.2*radiusScaleFactor);
                    circleThree.setRadius(3.6*radiusScaleFactor);
                }));
        // The Timeline is held in no field, so nothing in this class can pause or stop it after
        // play(); it runs from construction, before the box is shown.
        animation.setCycleCount(Timeline.INDEFINITE);
        animation.play();

        // Dot, gap, dot, gap, dot, with each gap built from 4 times distanceScaleFactor, for
        // example 8 for a factor of 2.
        this.getChildren().addAll(circleOne, new HorizontalSpace(4*distanceScaleFactor), circleTwo,
                new HorizontalSpace(4*distanceScaleFactor), circleThree);
        this.setAlignment(Pos.CENTER);
        // Equal min and max pin the box to a holderSize square in any parent that honours them, so
        // the changing radii don't resize it, while CENTER alignment keeps the row in the middle.
        this.setMinSize(holderSize,holderSize);
        this.setMaxSize(holderSize,holderSize);
        this.setStyle(style);
    }
}
