/*
 * Checks LinkedPriorityQueue, which keeps RTP packets sorted by a wrap-aware sequence order and
 * evicts and frees its oldest packets when full. It also returns inclusive sequence ranges and
 * reports gaps as LossPacketRange lists. Packet is a test RtpPacket that records free calls and
 * compares with SequenceUtils.compareMin. queueOf enqueues sequences in the order given, so the
 * tests can check the sorting.
 */
package com.solnetro.core.util;

import com.solnetro.core.protocol.RtpPacket;
import com.solnetro.utils.sequence.SequenceUtils;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LinkedPriorityQueueTest {

    static class Packet extends RtpPacket {
        boolean freed;

        Packet(int sequence) {
            sequenceNumber = sequence;
        }

        @Override
        public void free() {
            // Records the call so the eviction test can see which packets were freed.
            freed = true;
        }

        /**
         * The queue's order comes from this comparison, so the wrap handling seen below comes from
         * compareMin.
         */
        @Override
        public int compareTo(RtpPacket that) {
            return SequenceUtils.compareMin(sequenceNumber, that.sequenceNumber);
        }
    }

    private static LinkedPriorityQueue<Packet> queueOf(int maxSize, int reduceSize, int... sequences) {
        LinkedPriorityQueue<Packet> queue = new LinkedPriorityQueue<>(maxSize, reduceSize);
        for (int s : sequences) {
            queue.enqueue(new Packet(s));
        }
        return queue;
    }

    private static List<String> ranges(List<LossPacketRange> list) {
        List<String> out = new ArrayList<>();
        for (LossPacketRange r : list) {
            out.add(r.startSequenceNumber + "-" + r.endSequenceNumber);
        }
        return out;
    }

    @Test
    void keepsWrapAwareOrder() {
        // The sequences are enqueued out of order; 64999 and 65000 sort before 0, 1 and 2 because
        // of the wrap.
        LinkedPriorityQueue<Packet> queue = queueOf(10, 1, 2, 64999, 0, 65000, 1);
        assertEquals("64999 65000 0 1 2", queue.getQueueSequences().toString().trim());
        // dequeue takes the oldest packet from the head, while getLastElement returns the newest.
        assertEquals(64999, queue.dequeue().sequenceNumber);
        assertEquals(2, queue.getLastElement().sequenceNumber);
    }

    @Test
    void evictsAndFreesTheOldestWhenFull() {
        // With capacity 4 and reduce size 2, the fifth enqueue finds the queue full. It drops and
        // frees the two oldest, 1 and 2, and then adds 5.
        LinkedPriorityQueue<Packet> queue = new LinkedPriorityQueue<>(4, 2);
        List<Packet> packets = new ArrayList<>();
        for (int s = 1; s <= 5; s++) {
            packets.add(new Packet(s));
            queue.enqueue(packets.get(s - 1));
        }
        assertEquals("3 4 5", queue.getQueueSequences().toString().trim());
        assertTrue(packets.get(0).freed && packets.get(1).freed);
        assertFalse(packets.get(2).freed);
    }

    @Test
    void getPacketsSelectsInclusiveRangeAcrossTheWrap() {
        LinkedPriorityQueue<Packet> queue = queueOf(10, 1, 64998, 64999, 65000, 0, 1, 2);
        ArrayList<RtpPacket> out = new ArrayList<>();
        // Both ends are inclusive across the wrap: 64999, 65000, 0 and 1 make four packets.
        queue.getPackets(out, 64999, 1);
        assertEquals(4, out.size());
        assertEquals(64999, out.get(0).sequenceNumber);
        assertEquals(1, out.get(3).sequenceNumber);
    }

    @Test
    void missingRangeReportsInteriorGapsAcrossTheWrap() {
        LinkedPriorityQueue<Packet> queue = queueOf(100, 5, 64998, 1, 2, 5);
        ArrayList<LossPacketRange> out = new ArrayList<>();
        // Mark -1 scans the whole queue. The gaps between 64998 and 1 and between 2 and 5 are
        // reported, and the return value 4 is the end of the last gap.
        assertEquals(4, queue.getMissingRange(-1, out, 1, 256));
        assertEquals(List.of("64999-0", "3-4"), ranges(out));
    }

    @Test
    void missingRangeReportsEachGapOnceAfterTheHighMark() {
        LinkedPriorityQueue<Packet> queue = queueOf(100, 5, 1, 4, 5);
        ArrayList<LossPacketRange> out = new ArrayList<>();
        // With 2 as the third argument, a gap is reported once two packets follow it; gap 2-3 is
        // followed by 4 and 5.
        int mark = queue.getMissingRange(-1, out, 2, 256);
        assertEquals(List.of("2-3"), ranges(out));

        out.clear();
        queue.enqueue(new Packet(8));
        queue.enqueue(new Packet(9));
        // The mark from the previous call stops 2-3 from being reported again. 6-7 is new, so 7
        // becomes the mark.
        mark = queue.getMissingRange(mark, out, 2, 256);
        assertEquals(List.of("6-7"), ranges(out));
        assertEquals(7, mark);

        out.clear();
        // Nothing new lies past 7, so the same mark comes back and out stays empty.
        assertEquals(7, queue.getMissingRange(mark, out, 2, 256));
        assertTrue(out.isEmpty());
    }

    @Test
    void missingRangeWaitsForFollowingPacketsAndSkipsWideGaps() {
        ArrayList<LossPacketRange> out = new ArrayList<>();
        // Gap 2-3 has only one packet after it, so nothing is reported and -1 comes back.
        assertEquals(-1, queueOf(100, 5, 1, 4).getMissingRange(-1, out, 2, 256));
        // Gap 2-299 spans 298 sequences, more than the limit of 256, so it is skipped even though
        // two packets follow it.
        assertEquals(-1, queueOf(1000, 5, 1, 300, 301).getMissingRange(-1, out, 2, 256));
        assertTrue(out.isEmpty());
    }

    @Test
    void missingRangeStartsFreshWhenMarkIsOutsideTheQueue() {
        LinkedPriorityQueue<Packet> queue = queueOf(100, 5, 40000, 40003, 40004);
        ArrayList<LossPacketRange> out = new ArrayList<>();
        // Mark 7 lies outside 40000-40004, so the scan starts from the head and reports
        // 40001-40002.
        assertEquals(40002, queue.getMissingRange(7, out, 1, 256));
        assertEquals(List.of("40001-40002"), ranges(out));
    }
}
