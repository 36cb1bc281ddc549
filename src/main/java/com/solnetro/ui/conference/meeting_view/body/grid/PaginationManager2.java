/*
 * Chooses a grid layout from a participant count and window size. It starts at the smallest preset
 * tile count that covers the participants and steps down to smaller presets until one gives tiles
 * that meet the minimum size. For that preset it tries every row count and keeps the largest tile.
 * getElementArea sizes each tile with the width-to-height ratio capped at 1.78.
 */
package com.solnetro.ui.conference.meeting_view.body.grid;

import javafx.util.Pair;

public class PaginationManager2 {

    /**
     * Preset tile counts; any participant count above 49 maps to 49 because the search loop stops
     * before the last index.
     */
    private static final int[] PARTICIPANT_COUNT = {1, 2, 4, 6, 9, 16, 30, 42, 49};
    private static final int MINIMUM_HEIGHT = 130;
    private static final int MINIMUM_WIDTH = 225;
    private static final double WIDTH_RATIO = 1.78;

    public static void updatePageInfo(PageInfo pageinfo, double width, double height, int participantSize) {

        double totalArea = width * height;

        double eachElementArea = MINIMUM_WIDTH * MINIMUM_HEIGHT;

        int participantCount;
        int participantIndex = 0;

        // smallest page size that holds all participants
        while (participantIndex < PARTICIPANT_COUNT.length - 1) {
            int count = PARTICIPANT_COUNT[participantIndex];

            if (participantSize > count)
                participantIndex++;
            else
                break;
        }

        double biggestArea = 0;
        while (participantIndex >= 0) {
            participantCount = PARTICIPANT_COUNT[participantIndex--];

            biggestArea = 0;

            // Quick reject by total area: for 1280x720 (921,600 px²), 6 tiles need 6 × 29,250 =
            // 175,500, so that preset passes.
            if (participantCount * eachElementArea > totalArea)
                continue;
            // Set before the row search, which reads it back; if no row count fits, this count
            // stays set while rows, columns and sizes keep their earlier values.
            pageinfo.setElementCount(participantCount);

            for (int row = 1; row <= pageinfo.getElementCount(); row++) {
                // Each row count gets ceil(count/row) columns; for 6 tiles in 1280x720, 3 rows × 2
                // columns give 427x240, beating 2 × 3 at about 427x239.
                int col = (int) Math.ceil((double) pageinfo.getElementCount() / row);

                Pair<Double, Double> pair = getElementArea(height, width, row, col);
                double currentArea = pair.getKey() * pair.getValue();

                if (currentArea > biggestArea) {
                    biggestArea = currentArea;
                    pageinfo.setMaxRow(row);
                    pageinfo.setMaxCol(col);
                    double key = pair.getKey();
                    double value = pair.getValue();

                    pageinfo.setElementWidth((int) key);
                    pageinfo.setElementHeight((int) value);
                }
            }

            // A zero area means every arrangement fell below the minimums, so the next smaller
            // preset is tried.
            if (biggestArea > 0)
                break;
        }

        // Leaves 10 px per tile for spacing; this runs only when a page size fitted.
        if (biggestArea > 0) {
            pageinfo.setElementWidth(pageinfo.getElementWidth() - 10);
            pageinfo.setElementHeight(pageinfo.getElementHeight() - 10);
        }
    }

    private static Pair<Double, Double> getElementArea(double height, double width, int row, int col) {
        double elementHeight = height / row;
        double elementWidth = width / col;

        // Shortens whichever side is too long so width is at most 1.78 times height; 213x720
        // becomes 213x119, which then fails the minimum height.
        elementWidth = Math.min(elementWidth, elementHeight * WIDTH_RATIO);
        elementHeight = Math.min(elementHeight, elementWidth / WIDTH_RATIO);

        if (elementHeight < MINIMUM_HEIGHT || elementWidth < MINIMUM_WIDTH)
            return new Pair<>(0.0d, 0.0d);
        return new Pair<>(elementWidth, elementHeight);
    }


}
