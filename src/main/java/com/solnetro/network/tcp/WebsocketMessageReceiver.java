/*
 * Runs a client connection that carries JSON signaling messages as length-prefixed frames over a
 * TLS socket. run() starts the network monitor and a companion transmitter thread, then loops: it
 * connects when the socket is missing or closed, reads one frame, and offers its UTF-8 text to
 * WebsocketMessage.receivedQueue for MessageProcessor threads. On a read or connect error it
 * closes the socket and waits ten seconds, so the next pass reconnects. The transmitter takes
 * scheduled messages from RetransmittedMessage and writes them through sendJSONMessage, and
 * SOCKET_LOCK keeps those writes from overlapping a reconnect swapping the streams.
 */
package com.solnetro.network.tcp;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.signaling.RetransmittedMessage;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.network.util.NetworkMonitorThread;
import com.solnetro.utils.Functions;
import com.solnetro.utils.bytearray.ByteArrayUtil;
import com.solnetro.utils.ip.NetworkAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle sending and receiving of signaling messages over a websocket.
 *
 */
public class WebsocketMessageReceiver extends Receiver
{

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Reusable outgoing frame: two length bytes plus the largest allowed payload; written only
     * while SOCKET_LOCK is held.
     */
    private final byte[] jsonMessageData;
    /**
     * Receive buffer: starts at 2048 bytes and grows to the largest frame seen, up to
     * MAX_PACKET_SIZE; it can be reused because run() copies each frame into a String before the
     * next read.
     */
    private byte[] data;
    private boolean running;
    /**
     * Fits the two-byte length prefix, whose largest value is 65535.
     */
    private static final int MAX_PACKET_SIZE = 65000;
    private final Logger logger;
    private static int ID = 0;
    private boolean pingEnabled;
    private String pingUsername;
    private final SignalingMessageTransmitter signalingMessageTransmitter;
    private final Object SOCKET_LOCK;
    private RetransmittedMessage pingMessage;
    private NetworkAddress remoteAddress;

    public WebsocketMessageReceiver(final NetworkAddress remoteAddress)
    {
        // The name takes ID before the increment, so the first receiver is named
        // WebsocketMessageReceiver[0].
        super("WebsocketMessageReceiver[" + ID + "]");
        ID++;
        this.remoteAddress=remoteAddress;
        SOCKET_LOCK = new Object();
        logger = LoggerFactory.getLogger(this.getName());
        jsonMessageData = new byte[MAX_PACKET_SIZE + 2];
        data = new byte[2048];
        signalingMessageTransmitter = new SignalingMessageTransmitter(this);
    }

    @Override
    public void run()
    {
        // The transmitter's shutDown() stops this monitor again.
        NetworkMonitorThread.getInstance().start();
        try
        {
            signalingMessageTransmitter.start();
            this.running = true;
            int len = 0;
            while (running)
            {
                try
                {
                    // True on the first pass and after the catch below closes the socket, so every
                    // failure leads to a fresh connection.
                    if (socket == null || socket.isClosed())
                    {
                        reconnectSocket();
                    }

                    len = readOnePacket();

                    WebsocketMessage websocketMessage = WebsocketMessage.getFreeMessage();
                    websocketMessage.message = new String(data, 0, len, StandardCharsets.UTF_8);
                    WebsocketMessage.receivedQueue.offer(websocketMessage);
                }
                catch (Exception e)
                {
                    // shutDown() closes the socket to break a blocking read; with running false
                    // this exits without logging or sleeping.
                    if (!running) return;
                    if(Configurations.getInstance().isDebug())
                        logger.debug("Exception while receiving message from web socket", e);
                    if (socket != null && !socket.isClosed())
                    {
                        socket.close();
                    }
                    // Ten-second pause before reconnecting; an interrupt here escapes to the outer
                    // catch and ends the thread.
                    Thread.sleep(10000);
                }

            }
        }
        catch (Exception e)
        {
            if(Configurations.getInstance().isDebug())
                logger.debug("Exception", e);
        }
    }

    private void reconnectSocket() throws Exception
    {
        if(Configurations.getInstance().isDebug())
            logger.debug("Connecting websocket");
        synchronized (SOCKET_LOCK)
        {
            // If socket creation throws, the state stays CONNECTING and the exception reaches
            // run(), which retries.
            Connection.getInstance().setConnectionState(ConnectionState.CONNECTING);
            socket = ClientWebsocket.createSSLSocket(remoteAddress);
            // A frame must arrive within 60 seconds, otherwise the read throws, run() closes the
            // socket and reconnects.
            socket.setSoTimeout(60000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            Connection.getInstance().setConnectionState(ConnectionState.CONNECTED);
            if (isPingEnabled())
            {
                // The ping object is reused across reconnects: created once, and later only has
                // its delay reset to zero.
                if (pingMessage == null)
                {
                    pingMessage = new RetransmittedMessage(new JSONObject(), 0L,
                            30000L, Integer.MAX_VALUE);
                }
                else
                {
                    pingMessage.resetDelay(0L);
                }
                // The fields are rewritten on each reconnect, so a changed pingUsername or display
                // name takes effect on the next connection.
                pingMessage.getData().put("type", 3);
                String userName = Configurations.getInstance().getImeiNumber();
                // pingUsername, when set, replaces the IMEI number in "from" and "to".
                if (pingUsername != null)
                {
                    userName = pingUsername;
                }
                pingMessage.getData().put("from", userName);
                pingMessage.getData().put("to", userName);
                pingMessage.getData().put("appVersion", "1.0.22");
                pingMessage.getData().put("desc", "Ping Message");
                pingMessage.getData().put("imei", Configurations.getInstance().getImeiNumber());

                String displayName = Configurations.getInstance().getAccountDisplayName();
                if (displayName != null && !displayName.isEmpty())
                {
                    pingMessage.getData().put("dName", displayName);
                }
                // The IfNotPresent variant is used because this same object may still be scheduled
                // from an earlier connection.
                RetransmittedMessage.saveMessageForRetransmissionIfNotPresent(pingMessage);
            }
        }
        if(Configurations.getInstance().isDebug())
        logger.debug("Web socket connected to remote - " + socket.getRemoteSocketAddress().toString());
    }

    @Override
    public int readOnePacket() throws IOException
    {
        // Each packet starts with a two-byte big-endian payload length
        int len;
        // First byte is the high byte. Example: bytes 0x01 0x2C give (1 << 8) | 44 = 300. End of
        // stream on the first read leaves -1, and on the second read the OR with -1 also gives -1,
        // so either case fails the range check and throws.
        len = inputStream.read();
        if (len != -1)
        {
            len = (len << 8) | inputStream.read();
        }
        NetworkMonitorThread.stream_SIGNALING.addDownBytes(len);
        if (len >= 0 && len <= MAX_PACKET_SIZE)
        {

            // The buffer only grows; it never shrinks back.
            if (len > data.length)
            {
                data = new byte[len];
            }
            // The count returned by Functions.readByte is what run() uses as the text length.
            len = Functions.readByte(inputStream, data, 0, len);
            return len;
        }
        throw new IOException("Socket closed");
    }

    @Override
    public String getRemoteAddress()
    {
        // Needs a connected socket; before the first connect socket is null.
        return socket.getRemoteSocketAddress().toString();
    }

    /**
     * Synchronized on the instance and on SOCKET_LOCK, so concurrent senders cannot interleave
     * frames and a reconnect cannot swap the stream mid-write.
     */
    @Override
    public synchronized void sendJSONMessage(JSONObject json) throws IOException
    {
        // This local array shadows the receive buffer field of the same name.
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        // Oversized messages are dropped without an exception; the log line appears only in debug
        // mode.
        if (data.length > MAX_PACKET_SIZE)
        {
            if(Configurations.getInstance().isDebug())
            logger.error("Ignored sending message with length: " + data.length);
            return;
        }
        NetworkMonitorThread.stream_SIGNALING.addUpBytes(data.length);
        if(Configurations.getInstance().isDebug())
        logger.debug("Sending signaling message len: " + data.length + " " + json.toString(4));
        synchronized (SOCKET_LOCK)
        {
            // Example: a 300-byte JSON text is written as two length bytes followed by the payload
            // at offset 2, so 302 bytes go out in one write.
            ByteArrayUtil.putValue(jsonMessageData, 0, data.length, 2);
            System.arraycopy(data, 0, jsonMessageData, 2, data.length);
            outputStream.write(jsonMessageData, 0, data.length + 2);
            outputStream.flush();
        }
    }

    /**
     * Shutdown the WebsocketMesageReceiver thread and also socket
     */
    public void shutDown()
    {
        // Set before closing the socket so run()'s catch sees it and returns instead of
        // reconnecting.
        running = false;
        if (signalingMessageTransmitter != null)
        {
            signalingMessageTransmitter.shutDown();
        }
        /* Socket may be in blocking read. Closing it makes the
         * receiving thread stop as soon as possible. */
        try
        {
            socket.close();
        }
        catch (Exception exp)
        {
            //DO NOTHING
        }
        logger.warn("{} stopped successfully", this.getName());
    }

    public boolean isPingEnabled()
    {
        return pingEnabled;
    }

    public void setPingEnabled(boolean pingEnabled)
    {
        this.pingEnabled = pingEnabled;
    }

    public void setPingUsername(String pingUsername)
    {
        this.pingUsername = pingUsername;
    }

    public String getPingUsername()
    {
        return pingUsername;
    }

    /**
     * Static nested class, so it reaches the receiver only through the reference passed to its
     * constructor.
     */
    private static class SignalingMessageTransmitter extends Thread
    {

        private boolean running;
        private final Logger logger = LoggerFactory.getLogger(getName());
        private static int SignalingMessageTransmitterID = 0;
        private final WebsocketMessageReceiver websocketMessageReceiver;

        public SignalingMessageTransmitter(WebsocketMessageReceiver websocketMessageReceiver)
        {
            super("SignalingMessageTransmitter[" + (SignalingMessageTransmitterID++) + "]");
            this.websocketMessageReceiver = websocketMessageReceiver;
        }

        @Override
        public void run()
        {
            running = true;
            while (running)
            {
                try
                {
                    RetransmittedMessage retransmittedMessage = RetransmittedMessage.getNextMessage();
                    // A message with no retransmissions left is not rescheduled; its failure
                    // callback, if any, is told and the message is dropped.
                    if (retransmittedMessage.getRetransmissionCount() <= 0)
                    {
                        if (retransmittedMessage.getMessageFailedCallback() != null)
                        {
                            retransmittedMessage.getMessageFailedCallback().onFailed("Operation Failed", "Please check your internet connection!!!");
                        }
                        continue;
                    }
                    // Before each attempt, successful or not, the message is queued again for its
                    // next interval, so a reply that comes back at once still finds it.
                    retransmittedMessage.resetDelay(retransmittedMessage.getInterval());
                    RetransmittedMessage.saveMessageForRetransmission(retransmittedMessage);
                    try
                    {
                        // A failed send is only logged; the message is already rescheduled, so it
                        // is tried again at its next interval.
                        websocketMessageReceiver.sendJSONMessage(retransmittedMessage.getData());
                    }
                    catch (Exception exp)
                    {
                        logger.debug("Exception during sending file");
                    }
                }
                catch (Exception e)
                {
                    if (running && Configurations.getInstance().isDebug())
                    {
                        logger.debug("Exception", e);
                    }
                }
            }

        }

        public void shutDown()
        {
            // Also stops the NetworkMonitorThread that the receiver's run() started.
            NetworkMonitorThread.getInstance().shutDown();
            this.running = false;
            try
            {
                // Interrupting lets the thread leave a blocking call that responds to interrupts;
                // the loop then ends because running is false.
                this.interrupt();
            }
            catch (Exception exp)
            {
                //DO NOTHING
            }
            logger.warn("{} stopped successfully", getName());
        }
    }
}
