/*
 * Two-line clock: the current time above a date line, both refreshed every second by a Timeline.
 * createDateAndTimeLabel creates the builder, fills the labels once and starts the timeline. It
 * must run before updateLabels, which uses that builder.
 */
package com.solnetro.ui.conference.meeting_view.bottom;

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

public class TimeDateLabel2 {

    private Label timeLabel = new Label();
    private Label dayLabel = new Label();
    private Timeline tl;
    private StringBuilder dayBuilder;
    private DateTimeFormatter dateFormatter;
    private LocalDateTime now;

    public VBox createDateAndTimeLabel() {

        dayBuilder = new StringBuilder();
        HBox.setHgrow(timeLabel, Priority.ALWAYS);
        timeLabel.setAlignment(Pos.TOP_LEFT);
        dayLabel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        dayLabel.setAlignment(Pos.BOTTOM_LEFT);
        // Filled once before the timeline starts, so the labels are not blank during the first
        // second.
        updateLabels();
        tl = new Timeline(new KeyFrame(Duration.millis(1000), actionEvent -> updateLabels()));
        tl.setCycleCount(Animation.INDEFINITE);
        tl.play();
        VBox root = new VBox();
        root.setAlignment(Pos.CENTER_LEFT);
        root.getChildren().addAll(timeLabel, dayLabel);
        return root;
    }

    /**
     * Takes a single LocalDateTime reading so the time and date agree. The time shows the hour
     * without a leading zero, two-digit minutes and an AM/PM marker. The date shows the
     * abbreviated month, two-digit day, year, a comma and the full weekday name, in the default
     * locale.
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
