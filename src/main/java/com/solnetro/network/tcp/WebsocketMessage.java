package com.solnetro.network.tcp;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * As and when this messages are received on web socket, it is stored in the form of object in this class and offered to
 * queue. MessageProcessor takes the messages from queue and process them
 *
 * @see MessageProcessor
 */

public class WebsocketMessage
{
    /**
     * All received messages are stored in this queue
     */
    public static LinkedBlockingQueue<WebsocketMessage> receivedQueue = new LinkedBlockingQueue<WebsocketMessage>();
    /**
     * Queue contain unused Message Objects
     */
    private static final LinkedBlockingQueue<WebsocketMessage> freeMessage = new LinkedBlockingQueue<WebsocketMessage>();
    /**
     * Text of Message
     */
    public String message;

    /**
     * Instances come only from getFreeMessage(), so they can be pooled.
     */
    private WebsocketMessage()
    {

    }

    /**
     * Requested for unused message object
     *
     * @return an unused message object, newly created if none is free
     */
    public static WebsocketMessage getFreeMessage()
    {
        // Reuses a pooled object when one exists; the caller must overwrite message, since the old
        // text is left in place.
        WebsocketMessage message = freeMessage.poll();
        if (message == null)
        {
            message = new WebsocketMessage();
        }
        return message;
    }

    /**
     * Drop unused Message Object
     *
     * @param m message object to be reused later
     */
    public static void saveFreeMessage(WebsocketMessage m)
    {
        // The pool is unbounded, so it grows to the peak number of messages in flight at once.
        freeMessage.offer(m);
    }
}
