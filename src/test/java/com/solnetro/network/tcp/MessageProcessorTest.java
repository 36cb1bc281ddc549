/*
 * Checks that messages queued on the static WebsocketMessage.receivedQueue while no processor runs
 * are still handled, in order, by the next processor started. Each started processor records the
 * "n" value of every JSON message it processes into one blocking queue, and the test polls that
 * queue with a timeout.
 */
package com.solnetro.network.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MessageProcessorTest {

    private final LinkedBlockingQueue<Integer> processed = new LinkedBlockingQueue<>();

    private MessageProcessor startProcessor() {
        MessageProcessor processor = new MessageProcessor() {
            @Override
            public void processMessage(JSONObject jsonObj) {
                processed.add(jsonObj.getInt("n"));
            }
        };
        processor.start();
        return processor;
    }

    private static void receive(int n) {
        WebsocketMessage message = WebsocketMessage.getFreeMessage();
        message.message = new JSONObject().put("n", n).toString();
        WebsocketMessage.receivedQueue.offer(message);
    }

    @Test
    void messagesReceivedBackToBackAfterAShutDownBothReachTheNextProcessor() throws Exception {
        MessageProcessor first = startProcessor();
        receive(0);
        assertEquals(0, processed.poll(10, TimeUnit.SECONDS));
        // Waits until the first thread is in WAITING after handling message 0, so the shut-down
        // reaches it while idle; messages 1 and 2 are then queued with no processor running.
        while (first.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        first.shutDown();
        first.join(10_000);

        receive(1);
        receive(2);
        MessageProcessor next = startProcessor();
        try {
            assertEquals(List.of(1, 2), List.of(processed.poll(10, TimeUnit.SECONDS), processed.poll(10, TimeUnit.SECONDS)));
        } finally {
            next.shutDown();
        }
    }
}
