package com.solnetro.conference.util.date_time;

/**
 * Numbers follow Calendar.DAY_OF_WEEK; names are the strings of the server JSON.
 */
public enum WeekDay {
    /**
     * Renaming a constant changes the string it matches in server JSON.
     */
    Sunday(1), Monday(2), Tuesday(3), Wednesday(4), Thursday(5), Friday(6), Saturday(7);

    private final int number;

    WeekDay(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
