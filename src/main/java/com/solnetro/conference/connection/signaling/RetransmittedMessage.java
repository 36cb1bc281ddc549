/*
 * Keeps signaling JSON messages that await a response in one static DelayQueue shared by every
 * instance. The constructor stamps a random UUID into the JSON under the signaling message id key
 * and sets the first due time. getNextMessage blocks until the earliest message is due, and
 * resetDelay pushes the due time forward, using up one retransmission. onResponseReceived removes
 * a message by its id, so take no longer returns it.
 */
package com.solnetro.conference.connection.signaling;

import java.util.UUID;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.solnetro.conference.connection.signaling.util.SignalingConstants;

public class RetransmittedMessage implements Delayed {

    /**
     * One queue for the whole process; take hands out the message whose due time passed first, in
     * the order given by compareTo.
     */
    private static final DelayQueue<RetransmittedMessage> messageQueue = new DelayQueue<>();
    private String id;
    private final JSONObject data;
    private long time;
    private final long interval;
    private int retransmissionCount;
    private SuccessCallback successCallback;
    private FailedCallback messageFailedCallback;

    public RetransmittedMessage(JSONObject data, long delay, long interval, int retransmissionCount) {
        this.data = data;
        this.time = System.currentTimeMillis() + delay;
        this.retransmissionCount = retransmissionCount;
        this.id = UUID.randomUUID().toString();
        // Writes into the caller's JSONObject, so the sent JSON carries the same id that
        // onResponseReceived later matches.
        this.data.put(SignalingConstants.SIGNALING_MESSAGE_ID, id);
        this.interval = interval;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject getData() {
        return data;
    }
    public long getInterval() {
        return interval;
    }

    public FailedCallback getMessageFailedCallback() {
        return messageFailedCallback;
    }

    public int getRetransmissionCount() {
        return retransmissionCount;
    }

    public void setFailedCallback(FailedCallback messageFailedCallback) {
        this.messageFailedCallback = messageFailedCallback;
    }

    public SuccessCallback getSuccessCallback() {
        return successCallback;
    }

    public void setSuccessCallback(SuccessCallback successCallback) {
        this.successCallback = successCallback;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Turns negative once the due time has passed; DelayQueue only hands out elements whose
        // delay is zero or less.
        long diff = time - System.currentTimeMillis();
        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    public void resetDelay(long delay) {
        // Changing time does not reorder an element already queued, so the message must be taken
        // and offered again. For example, a count of 3 drops to 0 after three resets.
        time = System.currentTimeMillis() + delay;
        retransmissionCount--;
    }

    @Override
    public int compareTo(Delayed obj) {
        return Long.compare(time, ((RetransmittedMessage) obj).time);
    }

    public static void saveMessageForRetransmission(RetransmittedMessage retransmittedMessage) {
        Logger logger = LoggerFactory.getLogger(RetransmittedMessage.class);
        logger.debug("retransmitted message offered to message queue");
        if(retransmittedMessage != null)
            messageQueue.offer(retransmittedMessage);
    }

    public static void saveMessageForRetransmissionIfNotPresent(RetransmittedMessage retransmittedMessage) {
        // contains relies on equals, which this class does not override, so only the same instance
        // counts as present, not another one with the same id.
        if(retransmittedMessage != null && !messageQueue.contains(retransmittedMessage))
            messageQueue.offer(retransmittedMessage);
    }

    public static RetransmittedMessage getNextMessage() throws InterruptedException {
        return messageQueue.take();
    }

    public static RetransmittedMessage onResponseReceived(String messageID) {
        if (messageID == null)
            return null;

        // AtomicReference lets the lambda hand back a result. If several queued messages share the
        // id, all are removed and the last one visited is returned; no match returns null.
        AtomicReference<RetransmittedMessage> removedList = new AtomicReference<>();
        messageQueue.forEach(e -> {
            if (e.id.equals(messageID)) {
                messageQueue.remove(e);
                removedList.set(e);
            }
        });
        return removedList.get();
    }

    @Override
    public String toString() {
        return "RetransmittedMessage{" +
                "id='" + id + '\'' +
                ", data=" + data +
                ", date_time=" + time +
                ", interval=" + interval +
                ", retransmissionCount=" + retransmissionCount +
                ", messageFailedCallback=" + messageFailedCallback +
                '}';
    }

    public interface SuccessCallback {

        void onSuccess();

    }

    public interface FailedCallback {

        void onFailed(String messageID, String desc);
    }
}
