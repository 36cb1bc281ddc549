/*
 * Holds one grid page's layout numbers: columns, rows, tile width and height, tiles per page and
 * the total tile count. GridView reads the tile size and per-page count from it and asks it for
 * the page count. Values of -1 mean not yet computed, and a per-page count of 0 makes the page
 * count fall back to 1.
 */
package com.solnetro.ui.conference.meeting_view.body.grid;

public class PageInfo {
    private int maxCol        = -1;
    private int maxRow        = -1;
    private int elementWidth  = -1;
    private int elementHeight = -1;
    private int elementCount  = 0;
    /**
     * Starts at 1 and changes only through setTotalElement or getPageCount; GridView compares it
     * with the live participant count to detect changes.
     */
    private int totalElement;
    public PageInfo() {
        totalElement = 1;
    }

    /**
     * Also records the total as a side effect, unless it returns the fallback of 1 for a
     * non-positive total or per-page count. The division is done in double, so 7 tiles at 4 per
     * page gives ceil(1.75) = 2 pages.
     */
    public int getPageCount(double totalElement) {
        if (totalElement <= 0 || elementCount <= 0) {
            return 1;
        }
        setTotalElement((int) totalElement);
        return (int) Math.ceil(totalElement / elementCount);
    }

    @Override
    public String toString() {
        return "PageInfo{" +
            "\n\tmaxCol=" + maxCol +
            "\n\tmaxRow=" + maxRow +
            "\n\telementWidth=" + elementWidth +
            "\n\telementHeight=" + elementHeight +
            "\n\telementCount=" + elementCount +
            "\n" +
            "}";
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }
    public int getElementWidth() {
        return elementWidth;
    }

    public void setElementWidth(int elementWidth) {
        this.elementWidth = elementWidth;
    }

    public int getElementHeight() {
        return elementHeight;
    }

    public void setElementHeight(int elementHeight) {
        this.elementHeight = elementHeight;
    }

    public int getElementCount() {
        return elementCount;
    }

    public void setElementCount(int elementCount) {
        this.elementCount = elementCount;
    }

    public int getTotalElement() {
        return totalElement;
    }

    public void setTotalElement(int totalElement) {
        this.totalElement = totalElement;
    }
}
