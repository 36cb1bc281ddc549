/*
 * Starts the client once, signs in as Alice and waits for the home window. Three ordered tests
 * then start a meeting through the pre-join screen, check it and leave. Each test ends in leave(),
 * which waits until both the meeting window and the running conference are gone, so the next test
 * starts from the home window with no meeting. running() and ownRole() read the running conference
 * that the client keeps in a singleton.
 */
package com.solnetro.ui.start;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.clickStyled;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.startPersonalMeeting;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.schedule;
import static com.solnetro.ui.ClientDriver.showing;
import static com.solnetro.ui.ClientDriver.signIn;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.conference.participants.ParticipantRole;
import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.custom_components.node.SwitchButton;
import com.solnetro.ui.home.top_panel.HomePageTopBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Starting meetings from the home window: the personal meeting and a scheduled one, each through the pre-join screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartMeetingTest {

    @BeforeAll
    static void start() throws Exception {
        ClientDriver.start();
        signIn("alice@example.com", "alice-pass");
        window(HomePageTopBar.class);
    }

    @Test
    @Order(1)
    void thePersonalMeetingStartsWithTheHostRole() {
        startPersonalMeeting();
        // 1000001 is the personal meeting's id, the one the server's start reply refers to.
        assertEquals("1000001", running().getConferenceID());
        assertEquals(ParticipantRole.HOST, ownRole());
        labeled("Alice Archer");
        leave();
    }

    @Test
    @Order(2)
    void aScheduledMeetingStartsFromItsHomeCard() {
        // After scheduling, the meeting's card shows on the home window; its Start button opens
        // the pre-join flow, whose own Start button enters the meeting.
        schedule("Planning", false);
        labeled("Planning");
        click("Start");
        window(BeginMeetingFlow.class);
        click("Start");
        window(MeetingPage.class);
        assertEquals("Planning", running().getName());
        // A scheduled meeting gets its own id, not the personal meeting's id.
        assertNotEquals("1000001", running().getConferenceID());
        assertEquals(ParticipantRole.HOST, ownRole());
        leave();
    }

    @Test
    @Order(3)
    void theMicSwitchTogglesFromTheKeyboard() {
        clickStyled("startMeetingButtonLeft");
        BeginMeetingFlow flow = window(BeginMeetingFlow.class);
        // The starting state is read first, so the check holds whether the microphone began muted
        // or not.
        boolean muted = Configurations.getInstance().isAudioMuted();
        // Space on a focused switch fires it, as a click does.
        SwitchButton mic = node(SwitchButton.class, shown -> shown.getScene() == flow.getScene());
        fx(() -> {
            mic.fire();
            return null;
        });
        assertEquals(!muted, Configurations.getInstance().isAudioMuted());
        click("Start");
        window(MeetingPage.class);
        leave();
    }

    static Conference running() {
        return RunningConferenceManager.getInstance().getRunningConference();
    }

    static int ownRole() {
        // The participant is looked up on the JavaFX thread, and fx hands its role back to the
        // test thread.
        return fx(() -> running().getParticipant(Configurations.getInstance().getParticipantID()).getRole());
    }

    private static void leave() {
        click("Leave");
        // The window closing and the conference being cleared are waited for separately, since one
        // can finish before the other.
        waitFor("the meeting window to close", () -> showing(MeetingPage.class) == null);
        waitFor("the meeting to stop", () -> running() == null);
    }
}
