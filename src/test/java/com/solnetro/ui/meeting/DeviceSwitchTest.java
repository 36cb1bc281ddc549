/*
 * Moves a running personal meeting from this client to another client signed in to the same
 * account on one shared server. Setup starts the meeting, sends a chat message and waits until the
 * other client shows the card offering the switch. The ordered tests have that client switch in
 * and then end the meeting, checking this client's windows and the server's participant list.
 */
package com.solnetro.ui.meeting;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.find;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.showing;
import static com.solnetro.ui.ClientDriver.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solnetro.conference.configuration.Configurations;
import com.solnetro.ui.OtherClient;
import com.solnetro.ui.conference.meeting_view.MeetingPage;

import javafx.scene.control.Labeled;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ConferenceServer;

/** Carol's meeting, started here, moved to her account's other device, another client signed in while it runs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceSwitchTest {

    private static final String CARD = "This conference is currently conference on another device", CHAT = "hello before switch";
    private static ConferenceServer server;
    private static OtherClient device;

    @BeforeAll
    static void start() throws Exception {
        server = InMeeting.startPersonalMeeting("carol@example.com", "carol-pass");
        click("Chat");
        InMeeting.sendChat(CHAT);
        device = OtherClient.start(server.getPort(), "switch-device");
        device.send("signIn", "carol@example.com", "carol-pass");
        device.send("text", CARD);
    }

    @AfterAll
    static void stop() throws Exception {
        if (device != null) device.close();
    }

    @Test
    @Order(1)
    void theOtherDeviceTakesOverTheSameParticipantAndTheChat() {
        // Read before the switch: the server must then list exactly one participant with this same
        // ID, so the other device takes over the seat instead of joining beside it.
        String participant = Configurations.getInstance().getParticipantID();
        device.send("click", "Switch");
        device.send("window", "BeginMeetingFlow");
        device.send("clickStyled", "start-flow-join-button");
        device.send("window", "MeetingPage");
        waitFor("the meeting window to close here", () -> showing(MeetingPage.class) == null);
        labeled(CARD);
        JSONArray parts = server.meetingState("1000003").getJSONArray("partList");
        assertEquals(1, parts.length());
        assertEquals(participant, parts.getJSONObject(0).getString("partId"));
        device.send("click", "Chat");
        // The message sent here before the switch must appear in the other client's chat.
        device.send("text", CHAT);
    }

    @Test
    @Order(2)
    void endingTheMeetingThereTakesTheCardAwayHere() {
        device.send("clickStyled", "leave-button-right");
        device.send("click", "End Meeting For All");
        // Ending the meeting there must also remove the card here.
        waitFor("the card to go", () -> find(Labeled.class, label -> CARD.equals(label.getText())) == null);
    }
}
