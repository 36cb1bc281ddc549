/*
 * Drives the host's moderation controls from the local client against a second client in the same
 * meeting. Each effect is checked both in the UI and in the ConferenceServer's meeting state. The
 * tests run in @Order and share one meeting, one server and one guest, so each test starts from
 * the state the previous one left. After test 1 the guest is muted, after test 2 it is unmuted,
 * and test 6 removes it so that test 7 must join it again. guestAtServer looks the guest up by
 * display name in the server's partList through InMeeting.participant.
 */
package com.solnetro.ui.meeting;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.meeting.InMeeting.join;
import static com.solnetro.ui.meeting.InMeeting.meetingOption;
import static com.solnetro.ui.meeting.InMeeting.moderate;
import static com.solnetro.ui.meeting.InMeeting.participant;

import com.solnetro.ui.OtherClient;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ConferenceServer;

/** Alice hosts her personal meeting here and uses the host's controls on a guest, another client. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostControlsTest {

    private static final String MEETING = "1000001", GUEST = "Guest Two";
    private static ConferenceServer server;
    private static OtherClient guest;

    @BeforeAll
    static void start() throws Exception {
        server = InMeeting.startPersonalMeeting("alice@example.com", "alice-pass");
        guest = OtherClient.start(server.getPort(), "inmeet-guest");
        join(guest, GUEST, MEETING, "1234");
        click("ClientParticipant");
        // Waits for the panel header to count two participants, so no test starts before the guest
        // is in. The open participants panel is also what moderate looks in.
        labeled("ClientParticipant (2)");
    }

    @AfterAll
    static void stop() throws Exception {
        if (guest != null) guest.close();
    }

    /** Waits for the guest to be muted or not at the stand-in, and for its mic button to offer the other. */
    private static void guestIs(boolean muted) {
        waitFor("the guest's mute at the stand-in", () -> guestAtServer().getBoolean("aMuted") == muted);
        guest.send("text", muted ? "Unmute" : "Mute");
    }

    private static JSONObject guestAtServer() {
        return participant(server, MEETING, GUEST);
    }

    @Test
    @Order(1)
    void muteOne() {
        // Brings the guest to unmuted first with its own button, so the host's Mute has a change
        // to make whatever state the join left.
        if (guestAtServer().getBoolean("aMuted")) guest.send("click", "Unmute");
        guestIs(false);
        moderate(GUEST, "Mute");
        guestIs(true);
    }

    @Test
    @Order(2)
    void askToUnmute() {
        // Ask to Unmute does not change the guest by itself: the guest sees the request and
        // confirms it before the server shows it unmuted.
        moderate(GUEST, "Ask to Unmute");
        guest.send("text", "Host wants you to unmute");
        guest.send("clickId", "confirmYes");
        guestIs(false);
    }

    @Test
    @Order(3)
    void muteAll() {
        click("Mute All");
        guestIs(true);
        // Mute All must leave the host's own record unmuted; the host is found by display name in
        // the same partList.
        waitFor("the host still unmuted", () -> !participant(server, MEETING, "Alice Archer").getBoolean("aMuted"));
    }

    @Test
    @Order(4)
    void aGuestCannotUnmuteWhenTheHostDoesNotLetThem() {
        meetingOption("Unmute Themselves");
        // Firing the checkbox toggles it, so this wait confirms that the toggle turned self-unmute
        // off rather than on.
        waitFor("self-unmute off at the stand-in", () -> !server.meetingState(MEETING).getJSONObject("settings").getBoolean("mUnmuteThemselves"));
        guest.send("click", "Unmute");
        guest.send("text", "Host has disabled unmute themselves.");
        guestIs(true);
        // Switches back to the participants panel, which the moderate calls in the later tests
        // look in.
        click("ClientParticipant");
    }

    @Test
    @Order(5)
    void putInTheWaitingRoomAndAdmit() {
        moderate(GUEST, "Put in Waiting Room");
        guest.send("window", "WaitingPage");
        guest.send("closed", "MeetingPage");
        // While waiting, the guest is missing from partList, so guestAtServer gives null, and the
        // meeting's waitingList holds exactly one entry.
        waitFor("the guest waiting at the stand-in", () -> guestAtServer() == null
                && server.meetingState(MEETING).getJSONArray("waitingList").length() == 1);
        labeled("Waiting List");
        click("Admit");
        guest.send("window", "MeetingPage");
        waitFor("the guest back in at the stand-in", () -> guestAtServer() != null);
        labeled("ClientParticipant (2)");
    }

    @Test
    @Order(6)
    void remove() {
        moderate(GUEST, "Remove");
        guest.send("closed", "MeetingPage");
        waitFor("the guest gone at the stand-in", () -> guestAtServer() == null);
        labeled("ClientParticipant (1)");
    }

    @Test
    @Order(7)
    void makeHost() {
        // The guest was removed in the previous test, so it joins again before it can be made
        // host.
        join(guest, GUEST, MEETING, "1234");
        labeled("ClientParticipant (2)");
        moderate(GUEST, "Make Host");
        waitFor("the guest host at the stand-in", () -> guestAtServer().getInt("pRole") == 1
                && participant(server, MEETING, "Alice Archer").getInt("pRole") == 0);
        labeled(GUEST + " (Host)");
        guest.send("click", "ClientParticipant");
        guest.send("text", GUEST + " (Host)");
        guest.send("text", "Mute All");
    }
}
