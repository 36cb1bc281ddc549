/*
 * Names which week of the month a monthly rule uses.
 */
package com.solnetro.conference.util.recurring_meeting_scheduler;

public enum WeekNumber {

    First(0),
    Second(1),
    Third(2),
    Fourth(3),
    Last(-1);

    /**
     * Whole weeks added after the month's first matching weekday. Last holds -1 and is instead
     * found by walking back from the month's end.
     */
    private final int index;

    WeekNumber(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static String[] getList() {
        WeekNumber[] values = WeekNumber.values();
        String[] array = new String[values.length];
        for (int i = 0; i < array.length; i++) {
            array[i] = String.valueOf(values[i]);
        }
        return array;
    }
}
