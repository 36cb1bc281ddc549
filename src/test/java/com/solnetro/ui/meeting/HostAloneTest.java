/*
 * Runs seven ordered tests on the signed-in host alone in the personal meeting, acting through the
 * meeting window and checking the result in the UI or in the server's meeting state. participant
 * finds the host's server record by display name, so after the rename only the new name finds it.
 * The hand check needs the participants panel that the second test opens, so the tests depend on
 * their order.
 */
package com.solnetro.ui.meeting;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.clickStyled;
import static com.solnetro.ui.ClientDriver.find;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.meeting.InMeeting.meetingOption;
import static com.solnetro.ui.meeting.InMeeting.participant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.audio.AudioManager;
import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.conference.meeting_view.body.popup.PopupParticipant;
import com.solnetro.ui.home.settings.ThreeDotAnimation;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ConferenceServer;

/**
 * The host alone in the personal meeting: mute, the participants panel, raise hand, rename, then the
 * meeting info, device settings and meeting options panels.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HostAloneTest {

    /**
     * The personal meeting's ID, also the key for meetingState and participant lookups.
     */
    private static final String MEETING = "1000001";
    private static ConferenceServer server;

    @BeforeAll
    static void start() throws Exception {
        server = InMeeting.startPersonalMeeting("alice@example.com", "alice-pass");
    }

    @Test
    @Order(1)
    void muteAndUnmute() {
        // Each toggle is checked twice: the button's label flips, and the server's aMuted flag is
        // polled until it follows.
        click("Mute");
        labeled("Unmute");
        waitFor("muted at the stand-in", () -> participant(server, MEETING, "Alice Archer").getBoolean("aMuted"));
        click("Unmute");
        labeled("Mute");
        waitFor("unmuted at the stand-in", () -> !participant(server, MEETING, "Alice Archer").getBoolean("aMuted"));
    }

    @Test
    @Order(2)
    void theParticipantsPanelListsTheHost() {
        click("ClientParticipant");
        // The heading counts participants, so (1) means the host is alone.
        assertNotNull(labeled("ClientParticipant (1)"));
        assertNotNull(labeled("Alice Archer (Host)"));
    }

    @Test
    @Order(3)
    void raiseAndLowerTheHand() {
        click("Raise Hand");
        // The server's reaction value must become 1 when the hand is raised and -1 after the same
        // button is clicked again.
        waitFor("the hand at the stand-in", () -> participant(server, MEETING, "Alice Archer").getInt("reaction") == 1);
        waitFor("the hand in the list", () -> handInTheList() != null);
        click("Raise Hand");
        waitFor("the hand lowered at the stand-in", () -> participant(server, MEETING, "Alice Archer").getInt("reaction") == -1);
        waitFor("the hand gone from the list", () -> handInTheList() == null);
    }

    private static Button handInTheList() {
        // Only hand buttons whose grandparent is a PopupParticipant count, which limits the match
        // to the participants panel.
        return find(Button.class, b -> b.getStyleClass().contains("hand-btn") && b.getParent().getParent() instanceof PopupParticipant);
    }

    @Test
    @Order(4)
    void renameYourself() {
        clickStyled("more-btn");
        click("Rename");
        // The rename field is found by its current text, the host's display name before the
        // change.
        TextField name = node(TextField.class, field -> "Alice Archer".equals(field.getText()));
        fx(() -> {
            name.setText("Alice A.");
            return null;
        });
        click("Save");
        // participant returns null until the server knows the new name, and the list label must
        // then add (Host) to it.
        waitFor("the new name at the stand-in", () -> participant(server, MEETING, "Alice A.") != null);
        assertNotNull(labeled("Alice A. (Host)"));
    }

    @Test
    @Order(5)
    void meetingInfoCopiesTheLinkAndTheInfo() {
        click("More");
        click("Meeting Info");
        // Waiting for the topic label makes sure the info panel is open before the copy link is
        // clicked.
        labeled("Alice's room");
        click("Click here to copy link of the meeting.");
        String link = fx(() -> Clipboard.getSystemClipboard().getString());
        assertTrue(link.startsWith("https://meetings.example/join?meeting="), link);
        // Decoded as the home window's invitation link: URL-decode the part after '=',
        // Base64-decode it, then parse the JSON.
        JSONObject join = new JSONObject(new String(Base64.getDecoder().decode(URLDecoder.decode(
                link.substring(link.indexOf('=') + 1), StandardCharsets.UTF_8))));
        assertEquals(MEETING, join.getString("meetingID"));
        assertEquals("1234", join.getString("password"));

        click("Copy Info");
        String info = fx(() -> Clipboard.getSystemClipboard().getString());
        // The copied info must contain the exact link copied before, so both copies agree.
        assertTrue(info.contains("Topic: Alice's room") && info.contains("Meeting ID: 1000001")
                && info.contains("Password: 1234") && info.contains(link), info);
    }

    @Test
    @Order(6)
    void deviceSettingsShowTheDevicesAndPlayTheSpeakerTest() {
        click("More");
        click("Device Settings");
        labeled("Microphone");
        // The combo values are read in scene order and must equal the active speaker and then the
        // active microphone, so any further ComboBox in the scene fails the equality.
        List<Object> devices = fx(HostAloneTest::comboValues);
        AudioManager audio = AudioManager.getInstance();
        assertEquals(List.of(audio.getDeviceActiveSpeaker(), audio.getCurrentActiveMic()), devices);
        clickStyled("volume");
        // The ThreeDotAnimation must exist while the speaker test plays and be gone after the
        // second click; waitFor treats a found node as success.
        waitFor("the speaker test playing", () -> find(ThreeDotAnimation.class, dots -> true));
        clickStyled("volume");
        waitFor("the speaker test stopped", () -> find(ThreeDotAnimation.class, dots -> true) == null);
    }

    private static List<Object> comboValues() {
        return ClientDriver.nodes().stream().filter(n -> n instanceof ComboBox<?>)
                .map(n -> (Object) ((ComboBox<?>) n).getValue()).toList();
    }

    @Test
    @Order(7)
    void meetingOptionsSwitchTheSettingsAtTheServer() {
        // Each option label maps to its key in the server's settings JSON; Map.of has no fixed
        // iteration order, so each check reads its own value before the click instead of assuming
        // one.
        Map<String, String> options = Map.of("Lock Meeting", "mLocked", "Enable Waiting Room", "mlEnabled",
                "Mute Upon Entry", "mMuteUponEntry", "Share Screen", "screenShareEnabled", "Chat", "mChatEnabled",
                "Unmute Themselves", "mUnmuteThemselves");
        options.forEach((text, key) -> {
            boolean before = server.meetingState(MEETING).getJSONObject("settings").getBoolean(key);
            // meetingOption toggles the named checkbox and returns it; the server value must flip,
            // and the box must then show the flipped state.
            CheckBox box = meetingOption(text);
            waitFor(key + " switched at the stand-in",
                    () -> server.meetingState(MEETING).getJSONObject("settings").getBoolean(key) != before);
            assertEquals(!before, fx(box::isSelected), text);
        });
    }
}
