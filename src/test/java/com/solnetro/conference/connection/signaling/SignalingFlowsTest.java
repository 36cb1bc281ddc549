/*
 * Runs the client's signalling classes against a local ConferenceServer over TLS, one test per
 * flow: login, a wrong account password, starting the personal meeting, joining with a meeting
 * password, chat, a device switch and scheduling. Each test builds a body with MessageBuilder and
 * registers it as a RetransmittedMessage. It then waits on WebsocketMessage.receivedQueue for the
 * frame that echoes the request's signalingMessageID, and hands that frame to
 * SignalingMessageProcessor where the flow needs it handled. The server, receiver and the
 * Configurations, Connection and RunningConferenceManager singletons are shared by every test, so
 * each test overwrites the account, participant id and running conference it needs rather than
 * starting from empty state.
 */
package com.solnetro.conference.connection.signaling;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.chat.MeetingChat;
import com.solnetro.conference.chat.Message;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.signaling.util.StatusCode;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.network.tcp.WebsocketMessage;
import com.solnetro.network.tcp.WebsocketMessageReceiver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ConferenceServer;

/**
 * The client's signalling (receiver, message builder, processor, conference) against the stand-in
 * server. Frames are taken from the receiver's queue here instead of by the processor thread, and
 * handed to the processor where its handling needs no meeting window.
 */
class SignalingFlowsTest {

    private static ConferenceServer server;
    private static WebsocketMessageReceiver receiver;
    private final SignalingMessageProcessor processor = new SignalingMessageProcessor();
    private final Configurations config = Configurations.getInstance();

    @BeforeAll
    static void connect() throws Exception {
        // Port 0 lets the server take any free port; getPort gives the real one to the client
        // configuration and to each Peer socket.
        server = new ConferenceServer(0);
        // The trust store has to be set before the first TLS socket is made, because
        // SSLSocketFactory.getDefault builds its default context once, on first use, for both the
        // receiver and Peer.
        System.setProperty("javax.net.ssl.trustStore", ConferenceServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", ConferenceServer.STORE_PASSWORD);
        // The address is set before the receiver is built, since it is handed to the constructor.
        Configurations.getInstance().setSignalingServerIp("127.0.0.1");
        Configurations.getInstance().setSignalingServerPort(server.getPort());
        receiver = new WebsocketMessageReceiver(Configurations.getInstance().getSignalingServerAddress());
        receiver.start();
        // Waits at most 100 polls of 100 ms, about 10 s, and asserts nothing; if the connection
        // never comes up, the tests fail later on their own frame timeouts.
        for (int i = 0; i < 100 && Connection.getInstance().getConnectionState() != ConnectionState.CONNECTED; i++)
            Thread.sleep(100);
    }

    @AfterAll
    static void disconnect() throws IOException {
        // The receiver is shut down before the server closes, so the client is not left reading a
        // socket the server has dropped.
        receiver.shutDown();
        server.close();
    }

    @BeforeEach
    void signIn() {
        // Reset before every test because aWrongAccountPasswordIsRefused changes the password;
        // without the reset, a later login would send the wrong one.
        config.setAccountUid("alice@example.com");
        config.setAccountPassword("alice-pass");
        config.setAccountDisplayName("Alice");
    }

    @Test
    void loginGetsThePersonalMeeting() throws Exception {
        // No failure callback; handling the reply must move the connection to AUTHORIZED and fill
        // the repository's personal meeting.
        RetransmittedMessage login = login(null);
        processor.processMessage(replyTo(login));
        assertEquals(ConnectionState.AUTHORIZED, Connection.getInstance().getConnectionState());
        assertEquals("Alice's room", ScheduledMeetingRepository.getInstance().getPersonalMeeting().getName());
    }

    @Test
    void aWrongAccountPasswordIsRefused() throws Exception {
        config.setAccountPassword("not-alice-pass");
        AtomicReference<String> refusal = new AtomicReference<>();
        // The callback gets a header and a description, and only the description is kept for the
        // check.
        RetransmittedMessage login = login((header, description) -> refusal.set(description));
        processor.processMessage(replyTo(login));
        assertEquals("Invalid participants name or password", refusal.get());
    }

    @Test
    void startingThePersonalMeetingGivesItsMediaAddress() throws Exception {
        // Marks the meeting as running with no password and gives the client a fresh participant
        // id.
        Conference conference = running("1000001", null);
        JSONObject body = new JSONObject();
        MessageBuilder.getInstance().addBasicInfoForMeeting(body, 1, "Start Meeting", conference);
        body.put("aConfig", ModeratorControlMessageBuilder.getAudioConfigurationAsJSON(config.getAudioConfigurations()));
        // The start reply is only read, never processed, so no meeting window is needed.
        JSONObject started = replyTo(request(body, null));
        JSONObject media = started.getJSONArray("mIpPorts").getJSONObject(0);
        assertEquals(100, media.getInt("mExt"));
        // A positive medID shows the server gave the meeting a media id.
        assertTrue(started.getInt("medID") > 0);
        // The stand-in holds the UDP socket it names.
        assertThrows(BindException.class,
                () -> new DatagramSocket(media.getInt("medPort"), InetAddress.getByName(media.getString("medIP"))));
    }

    /**
     * The host is a Peer with its own socket, because the client's signalling classes exist once
     * per process.
     */
    @Test
    void aJoinerWithTheMeetingPasswordAndTheHostSeeEachOther() throws Exception {
        // try-with-resources closes the host's socket even when an assertion fails.
        try (Peer host = new Peer()) {
            String hostId = host.start("bob@example.com", "bob-pass", "1000002");
            JSONObject joined = joinWithPassword("1000002", "5678");
            // The joiner's 200 reply lists the host as the first participant.
            assertEquals(hostId, joined.getJSONArray("partList").getJSONObject(0).getString("partId"));
            // The host's own socket gets an event of type 2 naming the joiner's participant id,
            // the one that running() put into the configuration.
            assertEquals(config.getParticipantID(), host.next(f -> f.optInt("eType") == 2).getString("partId"));
        }
    }

    @Test
    void aWrongMeetingPasswordIsRefused() throws Exception {
        AtomicReference<String> refusal = new AtomicReference<>();
        // Header and description are joined so that the assertion checks both the status text and
        // the reason.
        RetransmittedMessage join = join("1000004", "0000", (header, description) -> refusal.set(header + ": " + description));
        // The first reply is the 401 challenge, which the processor answers; the 404 frame is then
        // waited for and processed so that the failure callback fires.
        processor.processMessage(replyTo(join));
        // The && means getInt("sts") runs only on type-2 frames, so other frames without a status
        // do not throw.
        processor.processMessage(frame(f -> f.optInt("rType") == 2 && f.getInt("sts") == 404));
        assertEquals(StatusCode.constructFullErrorMsg(404) + ": Invalid meeting password", refusal.get());
        // The refusal must clear the conference that join() set as running.
        assertNull(RunningConferenceManager.getInstance().getRunningConference());
    }

    @Test
    void aChatMessageReachesTheOtherParticipant() throws Exception {
        try (Peer host = new Peer()) {
            host.start("carol@example.com", "carol-pass", "1000003");
            joinWithPassword("1000003", "2468");
            Message message = new Message();
            message.setTextContent("hello");
            message.setSentTime(System.currentTimeMillis());
            // The message sits in the pending list and carries the request's id, so that
            // processing the reply can find it and stamp its server time, which is checked below.
            RunningConferenceManager.getInstance().getRunningConference().getMeetingChat().addToPendingMessages(message);
            RetransmittedMessage sent = new RetransmittedMessage(message.createJsonObject(), 0, 5000, 3);
            message.setId(sent.getId());
            RetransmittedMessage.saveMessageForRetransmission(sent);
            processor.processMessage(replyTo(sent));
            // Read from the host's own socket, skipping frames until the chat event of type 17
            // arrives.
            JSONObject received = host.next(f -> f.optInt("eType") == 17);
            assertEquals("hello", received.getString("msgContent"));
            assertEquals(config.getParticipantID(), received.getString("partId"));
            // The server time sent to the host must equal the one set on the sender's copy.
            assertEquals(received.getLong("msgServerReceivedTime"), message.getServerReceivedTime());
        }
    }

    @Test
    void chatMessagesWithTheSameServerTimeAreAllKept() {
        // Needs no server: two messages with different ids and no server time set must both stay
        // in the history.
        MeetingChat chat = new MeetingChat();
        for (String id : new String[] {"m1", "m2"}) {
            Message message = new Message();
            message.setId(id);
            chat.addToChatHistory(message);
        }
        assertEquals(2, chat.getChatHistory().size());
    }

    @Test
    void aDeviceSwitchWithNoRunningMeetingReportsAFailure() {
        // With no running meeting the switch cannot be sent, and the callback must fire before the
        // call returns, because the assertion does not wait.
        RunningConferenceManager.getInstance().setRunningConference(null);
        AtomicReference<String> refusal = new AtomicReference<>();
        MessageBuilder.getInstance().sendConfSwitchDevice(null, (header, description) -> refusal.set(description));
        assertNotNull(refusal.get());
    }

    @Test
    void aScheduledMeetingLandsInTheRepository() throws Exception {
        Conference meeting = new Conference();
        meeting.setDummyId(Conference.createDummyId());
        meeting.setName("Planning");
        meeting.setPass("4321");
        meeting.setDuration(30);
        // Starts one hour ahead (3,600,000 ms).
        meeting.setStartTime(System.currentTimeMillis() + 3_600_000);
        meeting.getSetting().setParticipantStartVideo(false);
        // Saved as pending before the request goes out, so that processing the type-20 frame can
        // store it under the server's mID.
        ScheduledMeetingRepository.getInstance().saveSchedulePendingConference(meeting);
        JSONObject body = meeting.createJsonObject();
        MessageBuilder.getInstance().addBasicInfo(body, 0, "Schedule Meeting");
        String meetingId = replyTo(request(body, null)).getString("mID");
        // Processing this frame is what puts the meeting into the repository under the id read
        // from the reply.
        processor.processMessage(frame(f -> f.optInt("rType") == 20));
        Conference stored = ScheduledMeetingRepository.getInstance().getScheduleConferenceByID(meetingId);
        assertEquals("Planning", stored.getName());
        assertEquals("4321", stored.getPass());
        assertFalse(stored.getSetting().isParticipantStartVideo());
    }

    private RetransmittedMessage login(RetransmittedMessage.FailedCallback failed) {
        JSONObject body = new JSONObject();
        // Request type 4 carries the account uid in its mandatory fields; the password is added by
        // MessageBuilder from the configuration, as the wrong-password test shows.
        MessageBuilder.getInstance().addMandatoryFields(body, 4, "Login", config.getAccountUid());
        return request(body, failed);
    }

    private Conference running(String meetingId, String password) {
        Conference conference = new Conference();
        conference.setConferenceID(meetingId);
        conference.setPass(password);
        RunningConferenceManager.getInstance().setRunningConference(conference);
        // A new random id for each call keeps participants from different tests apart on the
        // shared server.
        config.setParticipantID(UUID.randomUUID().toString());
        return conference;
    }

    private RetransmittedMessage join(String meetingId, String password, RetransmittedMessage.FailedCallback failed) {
        JSONObject body = new JSONObject();
        // Type 2 asks to join the meeting that running() has just set, with its password.
        MessageBuilder.getInstance().addBasicInfoForMeeting(body, 2, "Join Meeting", running(meetingId, password));
        return request(body, failed);
    }

    /** Joins, answers the server's 401 challenge through the processor, and returns the 200 reply. */
    private JSONObject joinWithPassword(String meetingId, String password) throws Exception {
        processor.processMessage(replyTo(join(meetingId, password, null)));
        return frame(f -> f.optInt("rType") == 2 && f.getInt("sts") == 200);
    }

    private static RetransmittedMessage request(JSONObject body, RetransmittedMessage.FailedCallback failed) {
        RetransmittedMessage message = new RetransmittedMessage(body, 0, 2000, 3);
        // The callback is set before the message is saved, so it is in place for any failure.
        message.setFailedCallback(failed);
        RetransmittedMessage.saveMessageForRetransmission(message);
        return message;
    }

    private static JSONObject replyTo(RetransmittedMessage request) throws InterruptedException {
        // The server's reply echoes the request's id in signalingMessageID, and this is how a
        // reply is matched to its request.
        return frame(f -> request.getId().equals(f.optString("signalingMessageID")));
    }

    /** The next frame received by the client that matches; frames before it are dropped. */
    private static JSONObject frame(Predicate<JSONObject> wanted) throws InterruptedException {
        // One deadline for the whole search, not one per frame: after 4 s of frames that don't
        // match, the next poll waits at most 6 s. Once the deadline has passed, poll on an empty
        // queue returns null at once and the assertion fails.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            WebsocketMessage received = WebsocketMessage.receivedQueue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull(received, "no matching frame from the server");
            // Frames that don't match are taken off the queue and lost, so a test must ask for
            // frames in the order the server sends them.
            JSONObject frame = new JSONObject(received.message);
            if (wanted.test(frame)) return frame;
        }
    }

    /** A second participant writing frames itself, since the client's classes are one per process. */
    private static final class Peer implements AutoCloseable {
        /**
         * Field initialisers run before the constructor body and use server.getPort(), so a Peer
         * can only be made after connect() has run.
         */
        private final Socket socket = SSLSocketFactory.getDefault().createSocket("127.0.0.1", server.getPort());
        private final DataInputStream in = new DataInputStream(socket.getInputStream());

        Peer() throws IOException {
            // A 10 s read timeout makes next() fail with a socket timeout instead of blocking
            // forever.
            socket.setSoTimeout(10_000);
        }

        /** Starts the account's meeting and returns the host's participant id. */
        String start(String uid, String password, String meetingId) throws IOException {
            String partId = UUID.randomUUID().toString();
            // Type 1 starts the meeting; partId doubles as the signalingMessageID.
            byte[] body = new JSONObject().put("type", 1).put("from", uid).put("Authorization_Simple", password)
                    .put("mID", meetingId).put("partId", partId).put("aMuted", true)
                    .put("signalingMessageID", partId).toString().getBytes(UTF_8);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Each frame is a two-byte length followed by the UTF-8 JSON, so a body must fit in
            // 65535 bytes.
            out.writeShort(body.length);
            out.write(body);
            out.flush();
            // Waits for the type-1 reply, so the meeting exists before the caller lets anyone
            // join.
            next(f -> f.optInt("rType") == 1);
            return partId;
        }

        JSONObject next(Predicate<JSONObject> wanted) throws IOException {
            while (true) {
                // readUnsignedShort matches the writeShort framing, and readFully blocks until the
                // whole body is in.
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                JSONObject frame = new JSONObject(new String(body, UTF_8));
                if (wanted.test(frame)) return frame;
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
