/*
 * Holds the sub-frames of one slice at one resolution index in a LinkedPriorityQueue; reset and
 * getSequences delegate to that queue.
 */
package com.solnetro.video;

import com.solnetro.core.util.LinkedPriorityQueue;

public class ResolutionSliceData {
    private final int resolutionIndex;
    private final int sliceIndex;
    private final LinkedPriorityQueue subFrames;

    public ResolutionSliceData(int resolutionIndex, int sliceIndex) {
        this.resolutionIndex = resolutionIndex;
        this.sliceIndex = sliceIndex;
        // The queue is created once for each instance, and reset delegates to it rather than
        // replacing it.
        this.subFrames = new LinkedPriorityQueue(500, 500);
    }

    public int getResolutionIndex() {
        return resolutionIndex;
    }

    public int getSliceIndex() {
        return sliceIndex;
    }

    /**
     * Returns the live queue, so changes the caller makes affect this instance.
     */
    public LinkedPriorityQueue getSubFrames() {
        return subFrames;
    }

    public void reset() {
        this.subFrames.reset();
    }

    public StringBuilder getSequences() {
        return subFrames.getQueueSequences();
    }

    @Override
    public String toString() {
        return "ResolutionSliceData{" +
                "resolutionIndex=" + resolutionIndex +
                ", sliceIndex=" + sliceIndex +
                ", subFrames=" + subFrames +
                '}';
    }
}
