package com.solnetro.network.tcp;

import java.io.IOException;

import org.json.JSONObject;

/**
 * To receive and send Signaling Messages, a protocol based class extends this class and performs operations
 * specific to its protocol. Code using the Receiver class refers this class and calls its methods for operation
 *
 */
public abstract class Receiver extends Thread
{

    /**
     * To read one packet from socket this function should be called.
     *
     * @return Length of payload just received
     */
    public abstract int readOnePacket() throws IOException;

    /**
     * Sends one JSON message to the remote peer in the framing of the implementing protocol.
     */
    public abstract void sendJSONMessage(JSONObject jsonMessage) throws IOException;

    /**
     * Remote peer address as text, for logging.
     */
    public abstract String getRemoteAddress();

    public Receiver(String receiverName)
    {
        super(receiverName);
    }

}
