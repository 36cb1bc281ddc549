package com.solnetro.ui.meeting;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.clickStyled;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.nodes;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;
import static com.solnetro.ui.meeting.InMeeting.join;
import static com.solnetro.ui.meeting.InMeeting.meetingOption;
import static com.solnetro.ui.meeting.InMeeting.moderate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solnetro.ui.OtherClient;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.conference.meeting_view.body.ParticipantView;

import java.util.List;
import java.util.Set;

import javafx.scene.control.Labeled;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Alice hosts her personal meeting here with a guest, another client: chat to everyone and to the guest,
 * chat turned off for the guest, and the grid's pages. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatAndGridTest {

    private static final String GUEST = "Guest Two";
    private static OtherClient guest;

    @BeforeAll
    static void start() throws Exception {
        int port = InMeeting.startPersonalMeeting("alice@example.com", "alice-pass").getPort();
        guest = OtherClient.start(port, "inmeet-chat-guest");
        // The guest joins Alice's personal meeting, "1000001", with password "1234".
        join(guest, GUEST, "1000001", "1234");
        // The guest opens its own chat panel so that incoming messages show up there.
        guest.send("click", "Chat");
    }

    @AfterAll
    static void stop() throws Exception {
        if (guest != null) guest.close();
    }

    @Test
    @Order(1)
    void chatToEveryone() {
        click("Chat");
        sendToGuest("Hello everyone", "Everyone", "Alice to Everyone");
    }

    @Test
    @Order(2)
    void chatToOneParticipant() {
        // moderate needs the participants panel open; its Chat action makes the guest the chat's
        // recipient.
        click("ClientParticipant");
        moderate(GUEST, "Chat");
        sendToGuest("Hello guest", "Guest", "Alice to me");
    }

    @Test
    @Order(3)
    void chatTurnedOffInTheOptionsReachesTheGuest() {
        // Switches the Chat option, which was on for the first two tests, and the guest must be
        // told that chat is disabled.
        meetingOption("Chat");
        guest.send("text", "Chat disabled");
    }

    /**
     * Sends the message from the open chat panel, sees it there as sent to {@code to}, and sees it reach
     * the guest, whose heading reads {@code guestSees} and the same time.
     */
    private static void sendToGuest(String text, String to, String guestSees) {
        InMeeting.sendChat(text);
        // The sent message's heading is "Me to " plus the recipient and ", " and then the time.
        // For "Everyone" the prefix is 16 characters, and what follows it is the time.
        String heading = "Me to " + to + ", ";
        String time = node(Labeled.class, label -> label.getText() != null && label.getText().startsWith(heading))
                .getText().substring(heading.length());
        guest.send("text", text);
        // The guest's heading must carry the same time string as the sender's.
        guest.send("text", guestSees + ", " + time);
    }

    @Test
    @Order(4)
    void theGridPagesThroughTheParticipants() {
        // With the side panel closed, the grid has room for both tiles on one page.
        clickStyled("close-btn");
        waitFor("both on one page", () -> tiles().size() == 2);
        // Narrow and low enough that, beside the participants panel, the grid holds one tile a page.
        MeetingPage page = window(MeetingPage.class);
        fx(() -> {
            page.setWidth(900);
            page.setHeight(380);
            return null;
        });
        // Waits for the resize to take effect before reopening the panel.
        waitFor("the smaller window", () -> page.getScene().getHeight() < 400);
        // The reopened participants panel narrows the grid to one tile a page.
        click("ClientParticipant");
        labeled("1/2");
        // The tile list, once it holds exactly one name, is the value returned by waitFor.
        List<String> first = waitFor("one on the first page", () -> tiles().size() == 1 ? tiles() : null);
        clickStyled("page-btn-right");
        labeled("2/2");
        List<String> second = waitFor("one on the second page", () -> tiles().size() == 1 ? tiles() : null);
        // The order of the tiles is not fixed; the test only requires that the two pages between
        // them show both people.
        assertEquals(Set.of("Alice Archer", GUEST), Set.of(first.get(0), second.get(0)));
        // Paging right from the last page wraps back to page 1.
        clickStyled("page-btn-right");
        labeled("1/2");
        waitFor("the first page again", () -> tiles().equals(first));
    }

    /** On the JavaFX thread: the names on the grid's tiles. */
    private static List<String> tiles() {
        // Only the two known names count, so any other labels in a tile are ignored.
        return nodes().stream().filter(node -> node instanceof ParticipantView)
                .flatMap(view -> view.lookupAll(".label").stream()).map(label -> ((Labeled) label).getText())
                .filter(text -> text.equals("Alice Archer") || text.equals(GUEST)).toList();
    }
}
