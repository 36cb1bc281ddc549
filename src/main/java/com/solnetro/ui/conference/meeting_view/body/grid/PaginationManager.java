/*
 * Maps a grid area's pixel width and height to a column and row limit and a fixed tile size, using
 * a separate threshold table for each dimension. updatePageInfo runs the width lookup and then the
 * height lookup. The two set different PageInfo fields, so either can also be called alone. Each
 * lookup takes the first threshold at or above the size and falls back to fixed values past the
 * largest one.
 */
package com.solnetro.ui.conference.meeting_view.body.grid;

import java.util.LinkedHashMap;

import javafx.util.Pair;

public class PaginationManager {
    /**
     * Keys are inclusive upper bounds in pixels, put in ascending order; LinkedHashMap keeps that
     * order, so iteration meets the tightest bound first.
     */
    private static final LinkedHashMap<Integer, Pair<Integer, Integer>> widthAdjustMap = new LinkedHashMap<>();
    /**
     * Same scheme as the width table, keyed by height bound, with a row limit and tile height as
     * values.
     */
    private static final LinkedHashMap<Integer, Pair<Integer, Integer>> heightAdjustMap = new LinkedHashMap<>();

    // width limit -> (max col, element width)
    static {
        widthAdjustMap.put(407, new Pair<>(1, 360));
        widthAdjustMap.put(520, new Pair<>(1, 390));
        widthAdjustMap.put(560, new Pair<>(2, 200));
        widthAdjustMap.put(600, new Pair<>(2, 220));
        widthAdjustMap.put(650, new Pair<>(2, 270));
        widthAdjustMap.put(700, new Pair<>(2, 280));
        widthAdjustMap.put(740, new Pair<>(2, 290));
        widthAdjustMap.put(800, new Pair<>(3, 240));
        widthAdjustMap.put(860, new Pair<>(3, 260));
        widthAdjustMap.put(920, new Pair<>(3, 280));
        widthAdjustMap.put(960, new Pair<>(3, 300));
        widthAdjustMap.put(1000, new Pair<>(3, 315));
        widthAdjustMap.put(1020, new Pair<>(3, 320));
        widthAdjustMap.put(1060, new Pair<>(4, 250));
        widthAdjustMap.put(1100, new Pair<>(4, 260));
        widthAdjustMap.put(1120, new Pair<>(4, 270));
        widthAdjustMap.put(1140, new Pair<>(4, 275));
        widthAdjustMap.put(1200, new Pair<>(4, 280));
        widthAdjustMap.put(1260, new Pair<>(4, 295));
        widthAdjustMap.put(1300, new Pair<>(4, 300));
        widthAdjustMap.put(1360, new Pair<>(4, 320));
        widthAdjustMap.put(1400, new Pair<>(5, 270));
        widthAdjustMap.put(1460, new Pair<>(5, 278));
    }

    // height limit -> (max row, element height)
    static {
        heightAdjustMap.put(206, new Pair<>(1, 90));
        heightAdjustMap.put(250, new Pair<>(1, 120));
        heightAdjustMap.put(280, new Pair<>(1, 140));
        heightAdjustMap.put(310, new Pair<>(1, 160));
        heightAdjustMap.put(350, new Pair<>(2, 130));
        heightAdjustMap.put(386, new Pair<>(2, 150));
        heightAdjustMap.put(436, new Pair<>(2, 160));
        heightAdjustMap.put(450, new Pair<>(3, 110));
        heightAdjustMap.put(520, new Pair<>(3, 125));
        heightAdjustMap.put(550, new Pair<>(4, 105));
        heightAdjustMap.put(583, new Pair<>(4, 112));
        heightAdjustMap.put(616, new Pair<>(4, 120));
        heightAdjustMap.put(650, new Pair<>(5, 110));
        heightAdjustMap.put(680, new Pair<>(5, 115));
        heightAdjustMap.put(710, new Pair<>(5, 120));
    }

    public static void updatePageInfo(PageInfo pageinfo, double width, double height) {

        updateWidth(pageinfo, width);
        updateHeight(pageinfo, height);
    }

    public static void updateWidth(PageInfo pageinfo, double width) {

        // Linear scan in insertion order where the first key not below the width wins: for width
        // 610, keys up to 600 are passed and 650 gives 2 columns of 270. A width equal to a key,
        // such as 407, takes that key's entry.
        for (int size : widthAdjustMap.keySet()) {
            if (width <= size) {
                Pair<Integer, Integer> pair = widthAdjustMap.get(size);
                pageinfo.setMaxCol(pair.getKey());
                pageinfo.setElementWidth(pair.getValue());

                return;
            }
        }
        // Reached only when the width exceeds 1460, the largest key.
        pageinfo.setMaxCol(5);
        pageinfo.setElementWidth(290);
    }

    public static void updateHeight(PageInfo pageinfo, double height) {
        for (int size : heightAdjustMap.keySet()) {
            // For height 500, keys through 450 are passed and 520 gives 3 rows of height 125.
            if (height <= size) {
                Pair<Integer, Integer> pair = heightAdjustMap.get(size);
                pageinfo.setMaxRow(pair.getKey());
                pageinfo.setElementHeight(pair.getValue());

                return;
            }
        }

        // Reached only for heights above 710, the largest key.
        pageinfo.setMaxRow(5);
        pageinfo.setElementHeight(125);
    }


}
