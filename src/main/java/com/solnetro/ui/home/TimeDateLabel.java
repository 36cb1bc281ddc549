/*
 * Builds a two-line clock, with the time above the date, and keeps it current with a Timeline that
 * reformats both labels from the system clock once a second. createDateAndTimeLabel must run
 * before updateLabels, because it creates the StringBuilder in which the date line is assembled.
 */
package com.solnetro.ui.home;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class TimeDateLabel {

    private Label timeLabel, dayLabel;
    private Timeline tl;
    private StringBuilder dayBuilder;
    private DateTimeFormatter dateFormatter;
    private LocalDateTime now;

    public TimeDateLabel() {
        timeLabel = new Label();
        dayLabel = new Label();
    }

    /**
     * Each call styles the same two labels, starts a new indefinite Timeline and returns a new
     * VBox around them.
     */
    public VBox createDateAndTimeLabel() {

        dayBuilder = new StringBuilder();

        timeLabel.setStyle("-fx-font-size: 20px;-fx-text-fill: white;");
        HBox.setHgrow(timeLabel, Priority.ALWAYS);
        timeLabel.setAlignment(Pos.TOP_LEFT);

        dayLabel.setStyle("-fx-font-size: 10px;-fx-text-fill: white;");
        dayLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        dayLabel.setAlignment(Pos.BOTTOM_LEFT);

        // Filling the labels right away keeps them from showing empty for the first second.
        updateLabels();

        // refresh the labels every second
        tl = new Timeline(
                new KeyFrame(
                        Duration.millis(1000),
                        e -> updateLabels()
                )
        );
        tl.setCycleCount(Animation.INDEFINITE);
        tl.play();

        VBox root = new VBox();
        root.setAlignment(Pos.CENTER_LEFT);
        root.getChildren().addAll(timeLabel, dayLabel);

        return root;
    }


    /**
     * The time label uses a 12-hour pattern such as 3:05 PM. The day label joins the abbreviated
     * month, two-digit day and four-digit year, then a comma and the full weekday name, with text
     * in the default locale.
     */
    public void updateLabels() {
        dayBuilder.setLength(0);
        now = LocalDateTime.now();

        dateFormatter = DateTimeFormatter.ofPattern("h:mm a");
        timeLabel.setText(dateFormatter.format(now));

        dateFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy");
        dayBuilder.append(now.format(dateFormatter));

        dayBuilder.append(", ");

        dateFormatter = DateTimeFormatter.ofPattern("EEEE");
        dayBuilder.append(now.format(dateFormatter));

        dayLabel.setText(dayBuilder.toString());
    }

    public Label getTimeLabel() {
        return timeLabel;
    }

    public Label getDayLabel() {
        return dayLabel;
    }
}
