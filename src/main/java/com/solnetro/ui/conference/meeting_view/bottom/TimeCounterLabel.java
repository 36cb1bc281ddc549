/*
 * Label showing elapsed meeting time, refreshed once a second by a Timeline that starts in the
 * constructor. Time counts from the moment of creation unless start supplies another
 * epoch-millisecond origin. stop halts the updates.
 */
package com.solnetro.ui.conference.meeting_view.bottom;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.Label;
import javafx.util.Duration;

public class TimeCounterLabel extends Label {

    private static final int UNIT = 60;
    private long startTime = System.currentTimeMillis();
    private final Timeline timeline = new Timeline(
            new KeyFrame(Duration.seconds(1), event -> updateTimeLabel())
    );
    private StringBuilder formattedTime;
    private long seconds ;
    private int minutes;
    private int hours;

    public TimeCounterLabel() {
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
        formattedTime = new StringBuilder();
    }

    /**
     * Changes only the reference point: the timeline is already running, so the next tick counts
     * from this value.
     */
    public void start(long startTime) {
        this.startTime = startTime;

    }

    private void updateTimeLabel() {
        formattedTime.setLength(0);
        // For example, 3725000 ms gives 3725 seconds, which is 62 minutes and 5 seconds. Since the
        // minutes reach 60, they become 1 hour 2 minutes, shown as 1:02:05. A value of 125 seconds
        // shows 02:05.
        seconds = (System.currentTimeMillis() - startTime) / 1000;
        minutes = (int) (seconds / UNIT);
        seconds %= UNIT;
        if (minutes >= UNIT) {
            hours = minutes / UNIT;
            minutes %= UNIT;

            formattedTime.append(hours).append(":");
            if (minutes < 10) formattedTime.append("0").append(minutes).append(":");
            else {
                formattedTime.append(minutes).append(":");
            }
            if (seconds < 10) formattedTime.append("0").append(seconds);
            else formattedTime.append(seconds);

        } else {
            if (minutes < 10) formattedTime.append("0").append(minutes).append(":");
            else {
                formattedTime.append(minutes).append(":");
            }
            if (seconds < 10) formattedTime.append("0").append(seconds);
            else formattedTime.append(seconds);
        }
        setText(formattedTime.toString());
    }

    public void stop() {
        timeline.stop();
    }
}
