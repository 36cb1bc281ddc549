package com.solnetro.network.tcp;

import java.net.UnknownHostException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Thread class pick the signaling message from queue and process it
 *
 * @see WebsocketMessage
 */
public abstract class MessageProcessor extends Thread
{

    private static final Logger logger = LoggerFactory.getLogger(MessageProcessor.class);

    private boolean running;

    protected MessageProcessor()
    {
        super();
    }

    /**
     * Thread method for this class to pick the messages and process them...
     *
     * @see WebsocketMessageReceiver
     *
     */
    @Override
    public void run()
    {
        running = true;
        // Declared outside the loop so the catch block and the return to the free pool can reach
        // it; cleared once returned, so an interrupted take() cannot return it a second time.
        WebsocketMessage TEXT_MESSAGE = null;
        while (running)
        {
            try
            {

                // Blocks until a message arrives; shutDown() interrupts this wait, and the running
                // check in the catch keeps that from being logged.
                TEXT_MESSAGE = WebsocketMessage.receivedQueue.take();
                processMessage(new JSONObject(TEXT_MESSAGE.message));
            }
            catch (Exception e)
            {
                if (running)
                {
                    logger.error("Message\n{}", TEXT_MESSAGE.message);
                    logger.error("Exception while processing signaling message", e);
                }
            }
            // Every taken message goes back to the free pool, whether processing succeeded or
            // threw.
            if (TEXT_MESSAGE != null)
            {
                WebsocketMessage.saveFreeMessage(TEXT_MESSAGE);
                TEXT_MESSAGE = null;
            }
        }

    }

    /**
     * This function is responsible for processing the text message passed as JSONObject.
     * Implement this in the class which extends this class
     *
     * @param jsonObj Json Object created from recieved signaling message in shape of string
     */
    public abstract void processMessage(JSONObject jsonObj) throws UnknownHostException;

    /**
     *
     * To stop this thread as soon as possible, call this function
     */
    public void shutDown()
    {
        // Cleared before the interrupt so the loop in run() exits instead of waiting on the queue
        // again.
        running = false;
        try
        {
            interrupt();
        }
        catch (Exception exp)
        {

        }
        logger.warn("{} stopped successfully", getName());
    }
}
