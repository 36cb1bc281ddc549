/*
 * Square 30-pixel toggle that holds a WeekDay and shows only the first character of that day's
 * string form as its label.
 */
package com.solnetro.ui.custom_components.toggle;

import com.solnetro.conference.util.date_time.WeekDay;

import javafx.scene.control.ToggleButton;

public class WeekDayToggle extends ToggleButton {


    public static final int TOGGLE_BUTTON_SIZE = 30;

    private final WeekDay weekDay;

    public WeekDayToggle(WeekDay weekDay) {

        this.weekDay = weekDay;
        setText(String.valueOf(this.weekDay).substring(0, 1));
        setMinSize(TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        setMaxSize(TOGGLE_BUTTON_SIZE, TOGGLE_BUTTON_SIZE);
        getStyleClass().add("custom-toggle");
    }

    public WeekDay getWeekDay() {
        return weekDay;
    }
}
