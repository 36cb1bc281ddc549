/*
 * Tests the host side of a meeting whose guests wait before entering. The local client signs in as
 * the host account and starts its personal meeting, and a second client joins as a guest.
 * guestWaits brings the guest to the waiting page and waits until the host's list shows it. The
 * two ordered tests then admit the guest and deny it. Test 1 must end with the guest gone, so that
 * test 2 starts with the host alone.
 */
package com.solnetro.ui.start;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.clickStyled;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.signIn;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;
import static com.solnetro.ui.start.StartMeetingTest.running;
import static com.solnetro.ui.ClientDriver.startPersonalMeeting;

import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.OtherClient;
import com.solnetro.ui.home.top_panel.HomePageTopBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Dave's meeting has the waiting room on: a guest waits until Dave, the host here, admits or denies them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WaitingRoomTest {

    private static OtherClient guest;

    @BeforeAll
    static void start() throws Exception {
        guest = OtherClient.start(ClientDriver.start().getPort(), "waiting-guest");
        signIn("dave@example.com", "dave-pass");
        window(HomePageTopBar.class);
        startPersonalMeeting();
        // Opens the participants panel, where the waiting guest and its Admit and Deny buttons
        // appear.
        clickStyled("participant-option-button");
    }

    @AfterAll
    static void stop() throws Exception {
        if (guest != null) guest.close();
    }

    @Test
    @Order(1)
    void theHostAdmitsTheWaitingGuestIntoTheMeeting() {
        guestWaits();
        click("Admit");
        guest.send("window", "MeetingPage");
        guest.send("closed", "WaitingPage");
        guest.send("text", "Dave Dunn");
        // These are participant counts of the local running conference: 2 once the guest is
        // admitted, and 1 after it leaves.
        waitFor("the guest to join", () -> running().getParticipantCount() == 2);
        guest.send("click", "Leave");
        guest.send("window", "StartPage");
        waitFor("the guest to leave", () -> running().getParticipantCount() == 1);
    }

    @Test
    @Order(2)
    void theHostDenyingTheWaitingGuestShowsThemTheAlert() {
        guestWaits();
        click("Deny");
        guest.send("text", "The host did not let you in");
        guest.send("closed", "WaitingPage");
        guest.send("window", "StartPage");
    }

    /** The guest joins from its start page and waits; the host's waiting list shows them. */
    private static void guestWaits() {
        guest.send("click", "Join a Meeting");
        guest.send("fill", "0", "Guest Two");
        // Fields 0, 1 and 2 of the join dialog take the name, the meeting ID and the password. The
        // ID and password here are those of the meeting the host started.
        guest.send("fill", "1", "1000004");
        guest.send("fill", "2", "1357");
        guest.send("click", "Join");
        guest.send("window", "BeginMeetingFlow");
        guest.send("click", "Join");
        guest.send("window", "WaitingPage");
        guest.send("text", "Please wait, the host will let you in soon");
        labeled("Guest Two");
    }
}
