/*
 * Stand-in conference server, for running and testing the client without the real server. It is not
 * part of the product and is built as test code only. It speaks the client's signalling protocol over
 * TLS on 127.0.0.1: each frame is a 2-byte big-endian length and one JSON object. It logs in the
 * accounts of stubs/server/accounts.json, starts and joins meetings (the meeting password is checked
 * through a 401 digest challenge), runs the waiting room, relays state changes, chat, moderator controls
 * and screen-share signalling, keeps each running meeting's chat for its history, and keeps scheduled
 * meetings in memory. It tells an account's other signed-in devices about its running meeting and moves
 * the account's participant to the device that asks to switch. It holds UDP sockets at the media
 * address it hands out and logs who sends media there. Its key store is made by keytool on first start.
 *
 * Usage: ConferenceServer [port]   (default 4141; media on the next two ports)
 */
package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ConferenceServer implements Closeable {

    public static final String KEY_STORE = "target/standin/keystore.p12", STORE_PASSWORD = "changit";
    private static final String ACCOUNTS = "stubs/server/accounts.json", REALM = "conference";
    private static final String NOT_IN_MEETING = "You are not in the meeting.";
    private static final String[] MEETING_KEYS = {"mName", "mPass", "mDur", "mStartTime", "mTimeZone", "settings"};
    /** Settings switched by the moderator subtypes 9 to 15, in that order. */
    private static final String[] SETTING_KEYS = {"mLocked", "mlEnabled", "mMuteUponEntry", "screenShareEnabled",
            "mChatEnabled", "mUnmuteThemselves", "participantStartVideo"};
    private static final Set<Integer> TARGETED_CONTROLS = Set.of(1, 2, 3, 4, 6, 7, 16);
    private static final int HISTORY_PAGE = 10;

    private final InetAddress loopback = InetAddress.getByName("127.0.0.1");
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, Meeting> meetings = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Set<Integer> mediaSenders = ConcurrentHashMap.newKeySet();
    private final Set<Conn> clients = ConcurrentHashMap.newKeySet();
    private final SSLServerSocket server;
    private final DatagramSocket rtp, rtcp;
    private long lastChatTime;
    private int nextMeetingId = 2000001;

    public static void main(String[] args) throws Exception {
        ConferenceServer server = new ConferenceServer(args.length > 0 ? Integer.parseInt(args[0]) : 4141);
        log("listening on 127.0.0.1:" + server.getPort() + ", media on UDP " + server.rtp.getLocalPort() + "/"
                + server.rtcp.getLocalPort() + ", certificate in " + KEY_STORE + " (password " + STORE_PASSWORD + ")");
        Thread.currentThread().join();
    }

    /** Starts listening at once; port 0 picks free ports. */
    public ConferenceServer(int port) throws Exception {
        for (Object entry : new JSONArray(Files.readString(Path.of(ACCOUNTS)))) {
            JSONObject account = (JSONObject) entry;
            accounts.put(account.getString("uid"), account);
            Meeting personal = new Meeting(account.getJSONObject("meeting"), account.getString("uid"));
            meetings.put(personal.id(), personal);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
        DatagramSocket[] media = mediaSockets(port == 0 ? 0 : port + 1);
        rtp = media[0];
        rtcp = media[1];
        daemon(this::accept);
        daemon(() -> receiveMedia(rtp));
        daemon(() -> receiveMedia(rtcp));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** For tests: the meeting's participants and its settings, as this stand-in holds them now. */
    public synchronized JSONObject meetingState(String meetingId) {
        Meeting m = meetings.get(meetingId);
        return new JSONObject().put("partList", participants(m)).put("waitingList", waitingList(m))
                .put("settings", new JSONObject(m.info.getJSONObject("settings").toString()));
    }

    /** Stops listening and drops the clients' connections, as a server going down does. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Conn client : clients) client.socket.close();
        rtp.close();
        rtcp.close();
    }

    /** Self-signed certificate for 127.0.0.1, made by keytool when the file does not exist yet. */
    public static synchronized KeyStore keyStore() throws Exception {
        Path file = Path.of(KEY_STORE);
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost", "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed to make " + file);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        return store;
    }

    /** An RTP socket and, on the next port, an RTCP socket. */
    private DatagramSocket[] mediaSockets(int port) throws SocketException {
        while (true) {
            DatagramSocket first = new DatagramSocket(new InetSocketAddress(loopback, port));
            try {
                return new DatagramSocket[]{first, new DatagramSocket(new InetSocketAddress(loopback, first.getLocalPort() + 1))};
            } catch (SocketException e) {
                first.close();
                if (port != 0) throw e;
            }
        }
    }

    private void receiveMedia(DatagramSocket socket) {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try {
            while (true) {
                socket.receive(packet);
                byte[] data = packet.getData();
                // RTCP starts with 0x81 and carries its sender's media id in bytes 4-5; RTP in bytes 0-1.
                int at = (data[0] & 0xff) == 0x81 && packet.getLength() >= 6 ? 4 : 0;
                if (packet.getLength() < at + 2) continue;
                int mediaId = (data[at] & 0xff) << 8 | data[at + 1] & 0xff;
                if (mediaSenders.add(mediaId)) log("media from medID " + mediaId + " at " + packet.getSocketAddress());
            }
        } catch (IOException closed) {
            // socket closed
        }
    }

    private void accept() {
        try {
            while (true) {
                Conn conn = new Conn(server.accept());
                daemon(conn::run);
            }
        } catch (IOException closed) {
            // server closed
        }
    }

    private synchronized void handle(Conn conn, JSONObject req) {
        int type = req.optInt("type", -1);
        if (type == 3) {
            conn.send(reply(req, 200).put("desc", "Pong Message"));
            return;
        }
        String id = req.optString("signalingMessageID", null);
        // ACKs need no answer, and a repeat of a request already answered is dropped.
        if (type == 16 || id != null && !conn.answered.add(id)) return;
        log("<- " + type + " " + req.optString("desc") + " from " + req.optString("from"));
        try {
            switch (type) {
                case 4 -> login(conn, req);
                case 1 -> start(conn, req);
                case 2 -> join(conn, req);
                case 6 -> stop(conn, req);
                case 7 -> leave(conn, req);
                case 8 -> conn.send(reply(req, 200).put("partList", participants(member(conn, req, false).meeting)));
                case 9 -> changeState(conn, req);
                case 11 -> moderate(conn, req);
                case 12 -> shareScreen(conn, req);
                case 17 -> chat(conn, req);
                case 18 -> switchDevice(conn, req);
                case 19 -> chatHistory(conn, req);
                case 0, 13 -> schedule(conn, req);
                case 5 -> delete(conn, req);
                default -> throw new Refused(404, "Unsupported request type " + type);
            }
        } catch (Refused | JSONException e) {
            log("refused " + type + ": " + e.getMessage());
            conn.send(reply(req, e instanceof Refused r ? r.status : 404).put("desc", e.getMessage()));
        }
    }

    private void login(Conn conn, JSONObject req) {
        JSONObject account = account(req);
        JSONArray list = new JSONArray();
        meetings.values().stream().filter(m -> m.owner.equals(account.getString("uid"))).forEach(m -> list.put(m.info));
        conn.uid = account.getString("uid");
        conn.imei = req.optString("imei");
        JSONObject ok = reply(req, 200).put("fullName", account.getString("fullName")).put("email", account.getString("uid"))
                .put("pMeetingID", account.getJSONObject("meeting").getString("mID")).put("confList", list)
                .put("mMeetingLinkBaseURL", "https://meetings.example/join?meeting=");
        Part running = elsewhere(conn, conn.uid);
        if (running != null) ok.put("runningConf", runningConf(running));
        conn.send(ok);
    }

    /** The account's participant, in any meeting, on a connection other than this one; null if there is none. */
    private Part elsewhere(Conn conn, String uid) {
        for (Meeting m : meetings.values())
            for (Part p : m.parts.values()) if (uid.equals(p.conn.uid) && p.conn != conn) return p;
        return null;
    }

    /** The meeting that the participant's account runs on the participant's device, as its other devices see it. */
    private static JSONObject runningConf(Part p) {
        Meeting m = p.meeting;
        return new JSONObject().put("mID", m.id()).put("mName", m.info.getString("mName")).put("mPass", m.info.optString("mPass"))
                .put("settings", m.info.getJSONObject("settings")).put("stAt", m.stAt).put("imei", p.conn.imei);
    }

    /**
     * Tells the participant's account on its other devices that it started (1) or joined (2) a meeting on
     * this one, or that the meeting ended (6) or the participant left it (7).
     */
    private void tellDevices(Part p, int requestType) {
        JSONObject event = event(18, p).put("rType", requestType);
        if (requestType <= 2) event.put("runningConf", runningConf(p));
        for (Conn device : clients) if (device != p.conn && device.uid != null && device.uid.equals(p.conn.uid)) device.send(event);
    }

    private void start(Conn conn, JSONObject req) {
        Meeting m = owned(req);
        if (m.running) {
            // The owner coming back to a running meeting enters like a participant.
            admit(addPart(conn, req, m, 0));
            return;
        }
        m.running = true;
        m.stAt = System.currentTimeMillis();
        m.aConfig = req.optJSONObject("aConfig", new JSONObject());
        Part host = addPart(conn, req, m, 1);
        host.waiting = false;
        host.medID = freeMediaId();
        conn.send(joinReply(host));
        tellDevices(host, 1);
        boolean lobby = m.setting("mlEnabled", false);
        for (Part held : m.waiting()) {
            if (lobby) toLobby(held);
            else admit(held);
        }
    }

    private void join(Conn conn, JSONObject req) {
        Meeting m = meeting(req);
        String password = m.info.optString("mPass");
        if (!password.isEmpty()) {
            JSONObject auth = req.optJSONObject("Authorization");
            if (auth == null) {
                String nonce = UUID.randomUUID().toString().replace("-", "");
                nonces.add(nonce);
                conn.send(reply(req, 401).put("desc", req.optString("desc"))
                        .put("WWW-Authenticate", new JSONObject().put("nonce", nonce).put("realm", REALM)));
                return;
            }
            if (!nonces.remove(auth.optString("nonce")) || !m.id().equals(auth.optString("username"))
                    || !digest(auth, m.id(), password).equalsIgnoreCase(auth.optString("response")))
                throw new Refused(404, "Invalid meeting password");
        }
        if (m.setting("mLocked", false)) throw new Refused(703, "The meeting is locked");
        Part p = addPart(conn, req, m, 0);
        boolean lobby = m.setting("mlEnabled", false);
        if (m.running && !lobby) {
            admit(p);
            return;
        }
        conn.send(answer(2, p.joinId, 702).put("mName", m.info.getString("mName")).put("desc", m.running
                ? "Please wait, the host will let you in soon" : "Waiting for the host to start this meeting"));
        if (m.running) toLobby(p);
    }

    /** MD5(MD5(uri:CONFERENCE):nonce:MD5(user:password:realm)), as the client answers a challenge. */
    static String digest(JSONObject auth, String user, String password) {
        String credentials = md5(user + ":" + password + ":" + REALM), target = md5(auth.optString("uri") + ":CONFERENCE");
        return md5(target + ":" + auth.optString("nonce") + ":" + credentials);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void toLobby(Part p) {
        JSONObject event = joinedEvent(p).put("mlEnabled", true);
        for (Part o : p.meeting.joined()) if (o.role > 0) o.conn.send(event);
    }

    private void admit(Part p) {
        Meeting m = p.meeting;
        p.waiting = false;
        p.medID = freeMediaId();
        // Mirrors the client's rule for who enters muted.
        if (p.role == 0 && (m.setting("mMuteUponEntry", true) || !m.setting("mUnmuteThemselves", true))) p.aMuted = true;
        p.conn.send(joinReply(p).put("partList", participants(m)));
        tellOthers(p, joinedEvent(p));
        tellDevices(p, p.joinType);
    }

    private void stop(Conn conn, JSONObject req) {
        Part p = member(conn, req, false);
        if (p.role == 0) throw new Refused(404, "Only the host can end the meeting for all");
        conn.send(reply(req, 200).put("mID", p.meeting.id()));
        end(p.meeting, p);
    }

    private void end(Meeting m, Part except) {
        JSONObject event = new JSONObject().put("sts", 9).put("eType", 6).put("mID", m.id());
        for (Part o : m.parts.values()) {
            if (o != except) o.conn.send(event);
            tellDevices(o, 6);
        }
        m.parts.clear();
        m.chat.clear();
        m.running = false;
    }

    private void leave(Conn conn, JSONObject req) {
        Part p = member(conn, req, true);
        conn.send(reply(req, 200).put("mID", p.meeting.id()));
        remove(p);
    }

    /** A participant that left, by request or by closing its connection. */
    private void remove(Part p) {
        Meeting m = p.meeting;
        m.parts.remove(p.id);
        List<Part> joined = m.joined();
        if (!m.running) return;
        tellDevices(p, 7);
        if (joined.isEmpty()) {
            end(m, null);
            return;
        }
        JSONObject left = event(7, p);
        for (Part o : joined) o.conn.send(left);
        if (p.role == 1 && joined.stream().noneMatch(o -> o.role == 1))
            handOver(p, joined.get(0), control(p, 4, UUID.randomUUID().toString()).put("mDirectedPartID", joined.get(0).id));
    }

    private void handOver(Part from, Part to, JSONObject event) {
        from.role = 0;
        to.role = 1;
        for (Part o : to.meeting.joined()) if (o != from && o != to) o.conn.send(event);
        to.conn.send(event.put("waitingList", waitingList(to.meeting)));
    }

    private void changeState(Conn conn, JSONObject req) {
        Part p = member(conn, req, false);
        int state = req.getInt("changedState");
        JSONObject event = event(10, p).put("changedState", state);
        switch (state) {
            case 1 -> {
                boolean muted = req.getBoolean("aMuted");
                if (!muted && p.role == 0 && !p.meeting.setting("mUnmuteThemselves", true))
                    throw new Refused(404, "The host does not let participants unmute themselves");
                event.put("aMuted", p.aMuted = muted);
            }
            case 3 -> event.put("dName", p.dName = req.getString("dName"));
            case 4 -> event.put("reaction", p.reaction = req.getInt("reaction"));
            default -> throw new Refused(404, "Unsupported state change " + state);
        }
        conn.send(reply(req, 200));
        tellOthers(p, event);
    }

    private void moderate(Conn conn, JSONObject req) {
        Part host = member(conn, req, false);
        Meeting m = host.meeting;
        if (host.role == 0) throw new Refused(404, "Only the host can do this");
        int subtype = req.getInt("mcSubType");
        JSONObject event = control(host, subtype, req.getString("signalingMessageID"));
        if (subtype >= 9 && subtype <= 15) {
            String key = SETTING_KEYS[subtype - 9];
            JSONObject settings = m.info.getJSONObject("settings").put(key, Boolean.parseBoolean(req.getString(key)));
            conn.send(reply(req, 200));
            tellOthers(host, event.put("mcSubType", -1).put("settings", settings));
            return;
        }
        if (!TARGETED_CONTROLS.contains(subtype)) throw new Refused(404, "Unsupported moderator control " + subtype);
        String targetId = req.getString("mDirectedPartID");
        event.put("mDirectedPartID", targetId);
        Part target = m.parts.get(targetId);
        boolean everyone = subtype == 1 && targetId.equals("-1");
        if (!everyone && (target == null || target.waiting != (subtype == 16)))
            throw new Refused(404, "That participant is not in the meeting");
        boolean admitted = subtype == 16 && req.getString("mAdmit").equals("true");
        conn.send(reply(req, 200));
        switch (subtype) {
            case 1 -> {
                for (Part p : m.joined()) if (everyone ? p.role == 0 : p == target) p.aMuted = true;
                tellOthers(host, event);
            }
            case 2, 3 -> target.conn.send(event);
            case 4 -> handOver(host, target, event);
            case 6, 7 -> {
                if (subtype == 7) {
                    m.parts.remove(target.id);
                    tellDevices(target, 7);
                }
                target.waiting = subtype == 6;
                target.medID = -1;
                target.sharing = false;
                if (subtype == 6) event.put("desc", "The host moved you to the waiting room");
                target.conn.send(event);
                JSONObject left = event(7, target);
                for (Part o : m.joined()) if (o != host) o.conn.send(left);
            }
            default -> {
                if (admitted) {
                    admit(target);
                } else {
                    m.parts.remove(target.id);
                    target.conn.send(answer(2, target.joinId, 703).put("desc", "The host did not let you in"));
                }
            }
        }
    }

    private void shareScreen(Conn conn, JSONObject req) {
        Part p = member(conn, req, false);
        boolean sharing = req.getBoolean("sharingScreen");
        if (sharing && p.role == 0 && !p.meeting.setting("screenShareEnabled", true))
            throw new Refused(404, "The host does not let participants share their screen");
        p.sharing = sharing;
        conn.send(reply(req, 200).put("sharingScreen", sharing));
        tellOthers(p, event(12, p).put("sharingScreen", sharing));
    }

    private void chat(Conn conn, JSONObject req) {
        Part p = member(conn, req, false);
        if (p.role == 0 && !p.meeting.setting("mChatEnabled", false)) throw new Refused(404, "Chat is turned off in this meeting");
        String to = req.optString("mDirectedPartID", "-1");
        Part target = p.meeting.parts.get(to);
        if (!to.equals("-1") && (target == null || target.waiting)) throw new Refused(404, "That participant is not in the meeting");
        lastChatTime = Math.max(System.currentTimeMillis(), lastChatTime + 1);
        conn.send(reply(req, 200).put("msgServerReceivedTime", lastChatTime));
        JSONObject event = event(17, p).put("mDirectedPartID", to).put("msgServerReceivedTime", lastChatTime)
                .put("signalingMessageID", req.getString("signalingMessageID"));
        for (String key : new String[]{"msgContent", "msgSentTime", "msgFileUrl"}) event.put(key, req.opt(key));
        p.meeting.chat.add(event);
        if (target == null) tellOthers(p, event);
        else target.conn.send(event);
    }

    /** A page of the chat that the participant saw or sent after lastTextTime, oldest first; an empty page ends it. */
    private void chatHistory(Conn conn, JSONObject req) {
        Part p = member(conn, req, false);
        long after = req.getLong("lastTextTime");
        JSONArray page = new JSONArray();
        for (JSONObject message : p.meeting.chat) {
            String to = message.getString("mDirectedPartID");
            if (page.length() < HISTORY_PAGE && message.getLong("msgServerReceivedTime") > after
                    && (to.equals("-1") || to.equals(p.id) || message.getString("partId").equals(p.id))) page.put(message);
        }
        conn.send(reply(req, 200).put("msgCount", page.length()).put("chatHistory", page));
    }

    /**
     * Moves the account's participant, joined or waiting, from its other device to this connection, under the
     * same participant and media id; the old device is told that the participant left there, and the others
     * that its audio starts over.
     */
    private void switchDevice(Conn conn, JSONObject req) {
        Part p = elsewhere(conn, account(req).getString("uid"));
        Meeting m = meeting(req);
        if (p == null || p.meeting != m) throw new Refused(404, NOT_IN_MEETING);
        Conn old = p.conn;
        p.conn = conn;
        JSONObject ok = joinReply(p).put("rType", 18).put("signalingMessageID", req.getString("signalingMessageID"))
                .put("partId", p.id).put("inWaiting", p.waiting).put("partList", participants(m));
        if (p.role > 0) ok.put("waitingList", waitingList(m));
        if (p.waiting) ok.put("orgJoinReqMessageID", p.joinId);
        conn.send(ok);
        old.send(event(18, p).put("rType", 7));
        if (!p.waiting) tellOthers(p, event(18, p).put("rType", 10).put("aMuted", p.aMuted).put("dName", p.dName));
    }

    /** Schedule (type 0) or edit (type 13), then push the stored meeting back. */
    private void schedule(Conn conn, JSONObject req) {
        Meeting m;
        JSONObject ok = reply(req, 200);
        if (req.getInt("type") == 0) {
            ok.put("mdID", req.getString("mdID")).put("desc", "Meeting scheduled successfully");
            m = new Meeting(new JSONObject().put("mID", String.valueOf(nextMeetingId++)), account(req).getString("uid"));
            meetings.put(m.id(), m);
        } else {
            m = owned(req);
        }
        for (String key : MEETING_KEYS) if (req.has(key)) m.info.put(key, req.get(key));
        conn.send(ok.put("mID", m.id()));
        conn.send(new JSONObject().put("rType", 20).put("confList", new JSONArray().put(m.info)));
    }

    private void delete(Conn conn, JSONObject req) {
        Meeting m = owned(req);
        if (accounts.get(m.owner).getJSONObject("meeting") == m.info) throw new Refused(404, "The personal meeting cannot be deleted");
        meetings.remove(m.id());
        conn.send(reply(req, 200).put("mID", m.id()));
    }

    private synchronized void closed(Conn conn) {
        for (Meeting m : new ArrayList<>(meetings.values()))
            for (Part p : new ArrayList<>(m.parts.values())) if (p.conn == conn) remove(p);
    }

    private JSONObject account(JSONObject req) {
        JSONObject account = accounts.get(req.optString("from"));
        if (account == null || !account.getString("password").equals(req.optString("Authorization_Simple")))
            throw new Refused(404, "Invalid participants name or password");
        return account;
    }

    private Meeting meeting(JSONObject req) {
        Meeting m = meetings.get(req.optString("mID"));
        if (m == null) throw new Refused(404, "No meeting with ID " + req.optString("mID"));
        return m;
    }

    private Meeting owned(JSONObject req) {
        String uid = account(req).getString("uid");
        Meeting m = meeting(req);
        if (!m.owner.equals(uid)) throw new Refused(404, "The meeting belongs to another account");
        return m;
    }

    /** The sender's participant in the meeting named by the request. */
    private Part member(Conn conn, JSONObject req, boolean orWaiting) {
        Meeting m = meetings.get(req.optString("mID"));
        Part p = m == null ? null : m.parts.get(req.optString("partId"));
        if (p == null || p.conn != conn || p.waiting && !orWaiting) throw new Refused(404, NOT_IN_MEETING);
        return p;
    }

    private Part addPart(Conn conn, JSONObject req, Meeting m, int role) {
        Part p = new Part(m, req.getString("partId"), conn, req.getInt("type"), req.getString("signalingMessageID"));
        p.dName = req.optString("dName", "Guest");
        p.aMuted = req.optBoolean("aMuted", true);
        p.role = role;
        m.parts.put(p.id, p);
        return p;
    }

    /** Media ids are unique across all meetings, so media can be told apart by id alone. */
    private int freeMediaId() {
        Set<Integer> used = new HashSet<>();
        meetings.values().forEach(m -> m.parts.values().forEach(p -> used.add(p.medID)));
        int id = 1;
        while (used.contains(id)) id++;
        return id;
    }

    private JSONObject joinReply(Part p) {
        Meeting m = p.meeting;
        JSONObject udp = new JSONObject().put("mExt", 100).put("medIP", loopback.getHostAddress()).put("medPort", rtp.getLocalPort());
        return answer(p.joinType, p.joinId, 200).put("mID", m.id()).put("mName", m.info.getString("mName"))
                .put("medID", p.medID).put("stAt", m.stAt).put("aConfig", m.aConfig)
                .put("settings", m.info.getJSONObject("settings")).put("mIpPorts", new JSONArray().put(udp));
    }

    private static JSONArray participants(Meeting m) {
        JSONArray list = new JSONArray();
        m.joined().forEach(p -> list.put(p.json()));
        return list;
    }

    private static JSONArray waitingList(Meeting m) {
        JSONArray list = new JSONArray();
        m.waiting().forEach(p -> list.put(p.json()));
        return list;
    }

    private JSONObject joinedEvent(Part p) {
        return p.json().put("sts", 9).put("eType", 2).put("pCount", p.meeting.joined().size());
    }

    private static JSONObject event(int eventType, Part p) {
        return new JSONObject().put("sts", 9).put("eType", eventType).put("partId", p.id);
    }

    private static JSONObject control(Part by, int subtype, String messageId) {
        return event(11, by).put("mID", by.meeting.id()).put("mcSubType", subtype).put("signalingMessageID", messageId);
    }

    private static void tellOthers(Part p, JSONObject event) {
        for (Part o : p.meeting.joined()) if (o != p) o.conn.send(event);
    }

    private static JSONObject reply(JSONObject req, int status) {
        return answer(req.optInt("type", -1), req.optString("signalingMessageID", null), status);
    }

    private static JSONObject answer(int requestType, String messageId, int status) {
        return new JSONObject().put("rType", requestType).put("sts", status).put("signalingMessageID", messageId);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void log(String text) {
        System.out.println("[stand-in server] " + text);
    }

    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String description) {
            super(description);
            this.status = status;
        }
    }

    private static final class Meeting {
        final JSONObject info;
        final String owner;
        final Map<String, Part> parts = new LinkedHashMap<>();
        final List<JSONObject> chat = new ArrayList<>();
        boolean running;
        long stAt;
        JSONObject aConfig;

        Meeting(JSONObject info, String owner) {
            this.info = info;
            this.owner = owner;
            if (!info.has("settings")) info.put("settings", new JSONObject());
        }

        String id() {
            return info.getString("mID");
        }

        boolean setting(String key, boolean absent) {
            return info.getJSONObject("settings").optBoolean(key, absent);
        }

        List<Part> joined() {
            return parts.values().stream().filter(p -> !p.waiting).toList();
        }

        List<Part> waiting() {
            return parts.values().stream().filter(p -> p.waiting).toList();
        }
    }

    private static final class Part {
        final Meeting meeting;
        final String id, joinId;
        final int joinType;
        Conn conn;
        String dName;
        boolean aMuted, sharing, waiting = true;
        int role, medID = -1, reaction = -1;

        Part(Meeting meeting, String id, Conn conn, int joinType, String joinId) {
            this.meeting = meeting;
            this.id = id;
            this.conn = conn;
            this.joinType = joinType;
            this.joinId = joinId;
        }

        JSONObject json() {
            return new JSONObject().put("partId", id).put("dName", dName).put("aMuted", aMuted).put("medID", medID)
                    .put("pRole", role).put("reaction", reaction).put("sharingScreen", sharing);
        }
    }

    private final class Conn {
        final Socket socket;
        final Set<String> answered = new HashSet<>();
        /** The account and device that signed in on this connection; null before. */
        String uid, imei;
        private OutputStream out;

        Conn(Socket socket) {
            this.socket = socket;
            clients.add(this);
        }

        void run() {
            try (socket) {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    handle(this, new JSONObject(new String(payload, UTF_8)));
                }
            } catch (EOFException | SocketException closed) {
                // client went away
            } catch (Exception e) {
                log("connection dropped: " + e);
            } finally {
                clients.remove(this);
                closed(this);
            }
        }

        /** Header and payload in one write, so a frame stays in one TLS record. */
        synchronized void send(JSONObject message) {
            byte[] payload = message.toString().getBytes(UTF_8);
            byte[] frame = new byte[payload.length + 2];
            frame[0] = (byte) (payload.length >> 8);
            frame[1] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 2, payload.length);
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                log("send failed: " + e);
            }
        }
    }
}
