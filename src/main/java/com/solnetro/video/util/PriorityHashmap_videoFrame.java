/*
 * A bounded buffer of video frames that hands them out oldest timestamp first. Frames live in a
 * ConcurrentHashMap keyed by timestamp, a linked list holds the same timestamps in ascending
 * order, and an atomic counter tracks how many there are. enqueue, dequeue, peek, both removes and
 * clear read or change these together under mapQueueUpdateLock, while get and isPresent read only
 * the map without that lock. When the buffer is full, enqueue rejects frames older than the oldest
 * one held and otherwise calls reduceSize to evict frames before inserting.
 */
package com.solnetro.video.util;

import com.solnetro.core.util.LinkedListWrapper;
import com.solnetro.video.VideoFrame;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityHashmap_videoFrame {

    private final AtomicInteger size;
    private final int maxAllowedSize;
    /**
     * Half the capacity, rounded down: 10 gives 5 and 1 gives 0.
     */
    private final int maxReducedSize;
    private long lastEnqueuedTimestamp = 0;
    private long currentKeyLowerBound = 0;
    private final ConcurrentHashMap<Long, VideoFrame> videoFrameConcurrentHashMap;
    private final LinkedListWrapper<Long> timestamp_linkedList;
    private final Object mapQueueUpdateLock = new Object();
    private final boolean enableLog=false;

    /**
     * The fields are assigned before the check, but a non-positive maxSize still throws
     * IllegalArgumentException.
     */
    public PriorityHashmap_videoFrame(int maxSize) {
        this.size = new AtomicInteger(0);
        this.maxAllowedSize = maxSize;
        this.maxReducedSize = maxAllowedSize/2;

        if(this.maxAllowedSize<=0){
            throw new IllegalArgumentException("videoFrameConcurrentHashMap maxAllowedSize <= 0 !!");
        }

        this.timestamp_linkedList = new LinkedListWrapper<>();
        this.videoFrameConcurrentHashMap = new ConcurrentHashMap<>();
    }

    public int getSize(){
        return this.size.get();
    }

    public boolean isPresent(long videoFrameTimestamp) {

        return this.videoFrameConcurrentHashMap.get(videoFrameTimestamp) != null;
    }

    public boolean isPresent(VideoFrame videoFrame) {

        return this.videoFrameConcurrentHashMap.get(videoFrame.timestamp) != null;
    }

    /**
     * Returns the oldest frame without removing it, or null when empty; a null list head fails
     * unboxing, and that case also returns null.
     */
    public VideoFrame peek() {

        synchronized (mapQueueUpdateLock) {
            if (this.size.get() <= 0) {
                return null;
            }

            long timestamp;
            try {
                timestamp = this.timestamp_linkedList.peek();
            }catch (NullPointerException ignored){
                return null;
            }

            VideoFrame videoFrame = videoFrameConcurrentHashMap.get(timestamp);

            return videoFrame;
        }
    }

    /**
     * Lock-free lookup that returns null when the timestamp is absent.
     */
    public VideoFrame get(long timestamp) {
        VideoFrame videoFrame;

        if ((videoFrame = videoFrameConcurrentHashMap.get(timestamp)) == null) {
            return null;
        }

        return videoFrame;
    }

    /**
     * Called from enqueue, under mapQueueUpdateLock, once size has reached maxAllowedSize. Pass
     * one walks from the oldest frame and removes frames that are neither inside processing nor
     * frameType 1 until size drops below maxReducedSize; i does not advance after a removal
     * because the next timestamp shifts into slot i. Pass two then removes the oldest frames until
     * size is below maxAllowedSize. Always returns 1.
     */
    private int reduceSize() {
        // do not remove the ones inside processing
        // try to remove p & b frames first, then i frames

        int iframe_count = 0;
        int i=0;
        while (size.get() >= maxReducedSize && i<=size.get()-1) {

            long tempTimestamp = timestamp_linkedList.get(i);
            VideoFrame tempVideoFrame = videoFrameConcurrentHashMap.get(tempTimestamp);

            if (tempVideoFrame.insideProcessing.get() == true) {
                i++;
                continue;
            }

            // frame type 1 is an I-frame
            if(tempVideoFrame.frameType==1){
                i++;
                iframe_count++;
                continue;
            }

            synchronized (timestamp_linkedList) {
                timestamp_linkedList.remove(i);
            }
            videoFrameConcurrentHashMap.remove(tempTimestamp);
            this.size.decrementAndGet();

        }

        // Example: with capacity 10 holding ten I-frames and none processing, pass one keeps all
        // ten and counts 10; since 10 - 10 < 10 the flag is set, and pass two removes the oldest
        // one, leaving 9. When the flag is false, pass two also removes frames inside processing.
        boolean only_iframe_drop = false;
        if((this.size.get() - iframe_count) < maxAllowedSize){
            only_iframe_drop = true;
        }
        i=0;
        while (size.get() >= maxAllowedSize && i<=size.get()-1) {
            long tempTimestamp = timestamp_linkedList.get(i);
            VideoFrame tempVideoFrame = videoFrameConcurrentHashMap.get(tempTimestamp);
            if (tempVideoFrame.insideProcessing.get() && only_iframe_drop == true) {
                i++;
                continue;
            }
            timestamp_linkedList.remove(i);
            videoFrameConcurrentHashMap.remove(tempTimestamp);
            this.size.decrementAndGet();

        }
        return 1;

    }

    /**
     * Returns 0 and changes nothing when the timestamp is already held, or when the buffer is full
     * and the frame is older than the oldest one held; otherwise it inserts the frame and returns
     * 1.
     */
    public int enqueue(VideoFrame videoFrame) {

        int index;
        synchronized (mapQueueUpdateLock) {

            if (isPresent(videoFrame)) {
                return 0;
            }

            if (this.size.get() >= maxAllowedSize) {

                // The list is sorted, so its first element is the oldest timestamp held.
                long presentMinTimestamp = this.timestamp_linkedList.getFirst();

                if (videoFrame.timestamp < presentMinTimestamp) {
                    return 0;
                } else {
                    reduceSize();
                }
            }

            this.videoFrameConcurrentHashMap.put(videoFrame.timestamp, videoFrame);
            // Scans back from the tail, which is a short scan when frames arrive in order: with
            // [10, 20, 40] and 30, index goes from 3 to 2, stops at 20 and inserts at 2, giving
            // [10, 20, 30, 40].
            index = this.timestamp_linkedList.size();

            for (; index > 0; --index) {
                long indexedTimestamp = this.timestamp_linkedList.get(index - 1);
                if (videoFrame.timestamp >= indexedTimestamp) {
                    break;
                }
            }

            this.timestamp_linkedList.add(index, videoFrame.timestamp);
            this.size.incrementAndGet();
            this.lastEnqueuedTimestamp = videoFrame.timestamp;

            return 1;
        }

    }

    /**
     * Removes and returns the oldest frame, or null when the buffer is empty.
     */
    public VideoFrame dequeue() {
        synchronized (mapQueueUpdateLock) {
            if (this.size.get() <= 0) {
                return null;
            }

            long timestamp = this.timestamp_linkedList.removeFirst();
            VideoFrame videoFrame = this.videoFrameConcurrentHashMap.remove(timestamp);
            this.size.decrementAndGet();

            return videoFrame;

        }
    }

    /**
     * Removes the timestamp from the list by value and returns its frame, or null if the timestamp
     * is absent.
     */
    public VideoFrame remove(long timestamp) {
        synchronized (mapQueueUpdateLock) {

            if (!isPresent(timestamp)) {
                return null;
            }

            this.timestamp_linkedList.remove(Long.valueOf(timestamp));
            VideoFrame videoFrame = this.videoFrameConcurrentHashMap.remove(timestamp);
            this.size.decrementAndGet();

            return videoFrame;

        }
    }

    /**
     * Does the same as remove(long) but reports success as a boolean.
     */
    public boolean remove(VideoFrame videoFrame) {
        synchronized (mapQueueUpdateLock) {

            if (!isPresent(videoFrame.timestamp)) {
                return false;
            }

            this.timestamp_linkedList.remove(Long.valueOf(videoFrame.timestamp));
            this.videoFrameConcurrentHashMap.remove(videoFrame.timestamp);
            this.size.decrementAndGet();

            return true;

        }
    }

    /**
     * Empties both structures and resets the counter; always returns 1.
     */
    public int clear() {
        synchronized (mapQueueUpdateLock) {
            this.videoFrameConcurrentHashMap.clear();
            this.timestamp_linkedList.clear();
            this.size.set(0);
        }

        return 1;
    }

    @Override
    public String toString() {
        return "PriorityHashmap_videoFrame{" +
                "size=" + size +
                ", videoFrameConcurrentHashMap=" + videoFrameConcurrentHashMap +
                ", linkedList=" + timestamp_linkedList +
                ", lastEnqueuedTimestamp=" + lastEnqueuedTimestamp +
                '}';
    }
}
