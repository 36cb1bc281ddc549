package com.solnetro.core.util;

import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.utils.sequence.SequenceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Packets kept in ascending order (by their compareTo, i.e. wrap-aware sequence). When maxSize is
 * reached, the reduceSize oldest packets are freed before the next one is added.
 */
public class LinkedPriorityQueue<T extends RtpPacket> {
    private final LinkedList<T> list = new LinkedList<>();
    private final int maxSize;
    private final int reduceSize;

    public LinkedPriorityQueue(int maxSize, int reduceSize) {
        this.maxSize = maxSize;
        this.reduceSize = reduceSize;
    }

    public synchronized void enqueue(T packet) {
        // Trimming happens before the insert: with maxSize 100 and reduceSize 10, a full queue
        // drops to 90 and then holds 91.
        if (list.size() >= maxSize) {
            for (int i = 0; i < reduceSize && !list.isEmpty(); i++) {
                list.removeFirst().free();
            }
        }
        // The scan starts at the tail, so a packet arriving in order is placed after one
        // comparison.
        ListIterator<T> it = list.listIterator(list.size());
        while (it.hasPrevious()) {
            if (it.previous().compareTo(packet) <= 0) {
                // Steps back over the smaller-or-equal packet so the add lands after it. A packet
                // equal to a held one goes after it, and duplicates are kept. With no smaller
                // packet the scan reaches the head and the add goes first.
                it.next();
                break;
            }
        }
        it.add(packet);
    }

    public synchronized T dequeue() {
        // Null when empty. The caller now owns the packet and must free it.
        return list.pollFirst();
    }

    public synchronized T getFirstElement() {
        return list.peekFirst();
    }

    public synchronized T getLastElement() {
        return list.peekLast();
    }

    public synchronized T getPacket(int sequence) {
        for (T packet : list) {
            if (packet.sequenceNumber == sequence) {
                return packet;
            }
        }
        return null;
    }

    /**
     * Appends the packets with sequence in [start, end] (inclusive, across the wrap) to out.
     */
    public synchronized void getPackets(ArrayList<? super T> out, int start, int end) {
        // Matching packets stay in the queue, which still owns them; callers must not free them.
        for (T packet : list) {
            if (SequenceUtils.distance(start, packet.sequenceNumber) >= 0
                    && SequenceUtils.distance(packet.sequenceNumber, end) >= 0) {
                out.add(packet);
            }
        }
    }

    public synchronized boolean isUniqueSequence(int sequence) {
        return getPacket(sequence) == null;
    }

    /**
     * Adds to out the gaps between held packets that lie after afterSeq (all of them when afterSeq is -1
     * or outside the held range). A gap is reported only if it spans at most maxRange sequences and at
     * least minFollowing packets are held from the one closing it to the tail. Returns the last
     * sequence reported, or afterSeq when nothing new was found.
     */
    public synchronized int getMissingRange(int afterSeq, ArrayList<LossPacketRange> out, int minFollowing, int maxRange) {
        int highMark = afterSeq;
        if (list.isEmpty()) {
            return highMark;
        }
        // Fresh means afterSeq is unset or outside the held range. In that case every qualifying
        // gap is reported.
        boolean fresh = SequenceUtils.isSequenceInvalid(afterSeq)
                || SequenceUtils.distance(list.getFirst().sequenceNumber, afterSeq) < 0
                || SequenceUtils.distance(afterSeq, list.getLast().sequenceNumber) < 0;
        Iterator<T> it = list.iterator();
        int previous = it.next().sequenceNumber;
        // index is the position of the packet closing the gap, and size - index counts it through
        // the tail. E.g. held 10, 11, 14, 15 with minFollowing 2 and maxRange 5 reports 12..13 and
        // stops at 15.
        for (int index = 1; it.hasNext() && list.size() - index >= minFollowing; index++) {
            int current = it.next().sequenceNumber;
            int gap = SequenceUtils.distance(previous, current) - 1;
            int start = SequenceUtils.nextSequence(previous);
            int end = SequenceUtils.previousSequence(current);
            previous = current;
            // A gap that ends at or before afterSeq was already reported. Calling again with
            // afterSeq 13 on the example above adds nothing and returns 13.
            if (gap <= 0 || gap > maxRange || (!fresh && SequenceUtils.distance(afterSeq, end) <= 0)) {
                continue;
            }
            // A gap that straddles afterSeq is cut to its unreported part; e.g. afterSeq 12 turns
            // 12..13 into 13..13.
            if (!fresh && SequenceUtils.distance(afterSeq, start) <= 0) {
                start = SequenceUtils.nextSequence(afterSeq);
            }
            out.add(new LossPacketRange(0, 0, 0, start, end));
            highMark = end;
        }
        return highMark;
    }

    public synchronized int getSize() {
        return list.size();
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    public synchronized void reset() {
        for (T packet : list) {
            packet.free();
        }
        list.clear();
    }

    public synchronized StringBuilder getQueueSequences() {
        StringBuilder sb = new StringBuilder();
        for (T packet : list) {
            sb.append(packet.sequenceNumber).append(' ');
        }
        return sb;
    }

    @Override
    public synchronized String toString() {
        return "LinkedPriorityQueue{size=" + list.size() + ", sequences=[" + getQueueSequences().toString().trim() + "]}";
    }
}
