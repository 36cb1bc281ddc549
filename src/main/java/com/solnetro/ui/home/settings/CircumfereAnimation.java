/*
 * Draws a small loading ring: a light grey circle of radius 8 with a blue, round-capped arc
 * stacked on top, plus a timeline that grows the arc from 0 to 360 degrees over five seconds and
 * repeats. The constructor builds the nodes and the timeline once, and play and stop only drive
 * that timeline.
 */
package com.solnetro.ui.home.settings;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

public class CircumfereAnimation extends HBox {
    private Timeline timeLine;
    public CircumfereAnimation(){
        createScene();
    }

    private void createScene() {
        // Centre (4,4), radii 8, start angle 0 and length 0, so the arc is invisible until the
        // timeline lengthens it. A positive length draws counterclockwise from the three o'clock
        // position.
        Arc myArc = new Arc(4.0, 4.0, 8.0, 8.0, 0.0, 0.0);
        myArc.setFill(null);
        myArc.setStroke(Color.BLUE);
        myArc.setStrokeWidth(2);
        myArc.setStrokeLineCap(StrokeLineCap.ROUND);
        // The key values interpolate linearly, so the arc spans 180 degrees at 2.5 s and a full
        // circle at 5 s.
        timeLine = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(myArc.lengthProperty(), 0)
                ),
                new KeyFrame(
                        Duration.seconds(5),
                        new KeyValue(myArc.lengthProperty(), 360)
                )
        );
        // With indefinite cycles and no auto-reverse, each cycle snaps back to length 0 and fills
        // again rather than shrinking.
        timeLine.setCycleCount(Timeline.INDEFINITE);
        timeLine.setAutoReverse(false);

        Circle baseCirclePane = new Circle(0,0,8);
        baseCirclePane.setFill(null);
        baseCirclePane.setStroke(Color.web("#EBEBEB"));
        baseCirclePane.setStrokeWidth(2);

        // The arc is added after the circle so it paints over the grey ring.
        StackPane paneCircle=new StackPane(baseCirclePane, myArc);
        paneCircle.setStyle("-fx-background-color:transparent;-fx-border-color:transparent;");
        paneCircle.setAlignment(Pos.TOP_LEFT);

        this.getChildren().add(paneCircle);
        this.setStyle("-fx-border-color:red;");
    }

    public void play(){
        timeLine.play();
    }

    public void stop(){
        timeLine.stop();
    }
}
