/*
 * Tests joining a running meeting as a guest from the local client's start page. A second client,
 * signed in as the host account, runs the meeting and confirms what it sees through send commands.
 * The @Order sequence matters. The failed joins come first. The successful join in test 2 leaves
 * the meeting in the join dialog's recent list, which tests 4 and 5 rely on. The host ends the
 * meeting only in the last test. running and ownRole come from StartMeetingTest and read the local
 * client's current conference and role.
 */
package com.solnetro.ui.start;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.fill;
import static com.solnetro.ui.ClientDriver.find;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.showing;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;
import static com.solnetro.ui.start.StartMeetingTest.ownRole;
import static com.solnetro.ui.start.StartMeetingTest.running;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solnetro.conference.cache.CachedConferenceInfo;
import com.solnetro.conference.participants.ParticipantRole;
import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.OtherClient;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.custom_components.alert.NewBigAlertBox;
import com.solnetro.ui.start.join.JoinMeetingStage;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Joining Alice's running meeting from the start page's join dialog, leaving it, and the host ending it for all. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JoinMeetingTest {

    private static OtherClient host;

    @BeforeAll
    static void start() throws Exception {
        // The host client is started on the port of the server that ClientDriver.start launched,
        // so both clients reach the same meeting.
        host = OtherClient.start(ClientDriver.start().getPort(), "join-host");
        host.send("signIn", "alice@example.com", "alice-pass");
        host.send("clickStyled", "startMeetingButtonLeft");
        host.send("click", "Start");
        host.send("window", "MeetingPage");
    }

    @AfterAll
    static void stop() throws Exception {
        if (host != null) host.close();
    }

    @Test
    @Order(1)
    void aWrongPasswordOrMeetingIdShowsTheError() {
        // Each attempt holds a meeting ID, a password and the expected alert text. The first uses
        // the right ID with a wrong password; the second uses an unknown ID with the right
        // password.
        for (String[] attempt : new String[][]{{"1000001", "4321", "Invalid meeting password"}, {"1000009", "1234", "No meeting with ID 1000009"}}) {
            join(attempt[0], attempt[1]);
            window(NewBigAlertBox.class);
            labeled(attempt[2]);
            window(StartPage.class);
            // After each alert the client is back on the start page with no conference left
            // running.
            assertNull(running());
        }
    }

    @Test
    @Order(2)
    void joiningByIdPasswordAndNameOpensTheMeetingWindow() {
        join("1000001", "1234");
        window(MeetingPage.class);
        assertEquals("1000001", running().getConferenceID());
        assertEquals(ParticipantRole.GUEST, ownRole());
        labeled("Alice Archer");
        // The host client must show the guest's display name in its own meeting.
        host.send("text", "Guest Two");
    }

    @Test
    @Order(3)
    void leavingReturnsToTheStartPage() {
        click("Leave");
        window(StartPage.class);
        waitFor("the meeting to stop", () -> showing(MeetingPage.class) == null && running() == null);
        // The host client must see the guest gone from its list.
        host.send("gone", "Guest Two");
    }

    @Test
    @Order(4)
    void enterJoinsTheMeetingIdTypedOverTheRecentOne() {
        click("Join a Meeting");
        window(JoinMeetingStage.class);
        // Sets the editor and fires Enter on the FX thread. The typed ID replaces the recent
        // meeting offered in the box and is submitted without the dialog's Join button.
        fx(() -> {
            TextField editor = find(ComboBox.class, box -> true).getEditor();
            editor.setText("1000009");
            editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        window(BeginMeetingFlow.class);
        click("Join");
        window(NewBigAlertBox.class);
        labeled("No meeting with ID 1000009");
        window(StartPage.class);
        assertNull(running());
    }

    @Test
    @Order(5)
    void theJoinDialogOffersTheRecentMeeting() {
        click("Join a Meeting");
        window(JoinMeetingStage.class);
        // Reads the box's first item on the FX thread. If that item is not a CachedConferenceInfo,
        // recent is null and the next line fails.
        CachedConferenceInfo recent = fx(() -> find(ComboBox.class, box -> true).getItems().get(0) instanceof CachedConferenceInfo info ? info : null);
        assertEquals("1000001", recent.conferenceID);
        assertEquals("Alice's room", recent.conferenceName);
        // The dialog is already filled from the recent meeting, so Join is clicked with no fill
        // steps.
        click("Join");
        window(BeginMeetingFlow.class);
        click("Join");
        window(MeetingPage.class);
        assertEquals("1000001", running().getConferenceID());
    }

    @Test
    @Order(6)
    void theHostEndingTheMeetingForAllClosesIt() {
        host.send("clickStyled", "leave-button-right");
        host.send("click", "End Meeting For All");
        window(StartPage.class);
        waitFor("the meeting to stop", () -> showing(MeetingPage.class) == null && running() == null);
        host.send("closed", "MeetingPage");
    }

    /** From the start page: the join dialog filled in, then Join on the pre-join screen. */
    private static void join(String id, String password) {
        click("Join a Meeting");
        window(JoinMeetingStage.class);
        fill(0, "Guest Two");
        fill(1, id);
        fill(2, password);
        click("Join");
        window(BeginMeetingFlow.class);
        click("Join");
    }
}
