package com.solnetro.ui.meeting;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.find;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.nodes;
import static com.solnetro.ui.ClientDriver.signIn;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;

import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.OtherClient;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.conference.meeting_view.body.popup.PopupParticipant;
import com.solnetro.ui.home.PopUpButton;
import com.solnetro.ui.home.top_panel.HomePageTopBar;
import com.solnetro.ui.start.BeginMeetingFlow;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;

import org.json.JSONObject;

import standin.ConferenceServer;

/** Steps shared by the in-meeting tests: into a meeting from the program's start, and the stand-in's view of it. */
final class InMeeting {

    /**
     * Only static steps; never instantiated.
     */
    private InMeeting() {
    }

    /** Starts the client, signs in and starts the account's personal meeting through the pre-join screen. */
    static ConferenceServer startPersonalMeeting(String uid, String password) throws Exception {
        ConferenceServer server = ClientDriver.start();
        signIn(uid, password);
        window(HomePageTopBar.class);
        ClientDriver.startPersonalMeeting();
        return server;
    }

    /** The other client joins the meeting from its start page's join dialog under this name. */
    static void join(OtherClient client, String name, String meetingId, String password) {
        client.send("click", "Join a Meeting");
        // Fields are filled by index in the join dialog's order: 0 is the name, 1 the meeting ID,
        // 2 the password.
        client.send("fill", "0", name);
        client.send("fill", "1", meetingId);
        client.send("fill", "2", password);
        client.send("click", "Join");
        // The first Join leads to the pre-join screen, whose own Join then enters the meeting.
        client.send("window", "BeginMeetingFlow");
        client.send("click", "Join");
        client.send("window", "MeetingPage");
    }

    /** In the open chat panel: sends the text and waits for it to show there. */
    static void sendChat(String text) {
        // This takes the first TextArea in the window, assumed to be the chat box.
        TextArea message = node(TextArea.class, area -> true);
        fx(() -> {
            message.setText(text);
            return null;
        });
        ClientDriver.clickStyled("sendButton");
        // Waits for a label showing the exact text.
        ClientDriver.labeled(text);
    }

    /** In the open participants panel: the named participant's more menu, then the action in it. */
    static void moderate(String name, String action) {
        // Polls until a participant row has a label equal to the name, then takes that row's more
        // button; null means keep waiting.
        ButtonBase more = waitFor(name + "'s row", () -> nodes().stream().filter(row -> row instanceof PopupParticipant
                        && row.lookupAll(".label").stream().anyMatch(label -> name.equals(((Labeled) label).getText())))
                .map(row -> (ButtonBase) row.lookup(".more-btn")).findFirst().orElse(null));
        fire(more);
        // The action is chosen by the menu button's exact text.
        fire(node(PopUpButton.class, button -> action.equals(button.getText())));
    }

    /** Switches the meeting option, opening the host's Meeting Options panel first if it is not open. */
    static CheckBox meetingOption(String text) {
        // Opening the panel again when it is already open is skipped. Every call switches the
        // option once.
        if (fx(() -> find(CheckBox.class, box -> text.equals(box.getText())) == null)) {
            click("More");
            click("Meeting Options");
        }
        CheckBox box = node(CheckBox.class, c -> text.equals(c.getText()));
        fire(box);
        return box;
    }

    static void fire(ButtonBase button) {
        // fire runs on the JavaFX thread.
        fx(() -> {
            button.fire();
            return null;
        });
    }

    /** The stand-in's record of the joined participant with this display name, or null. */
    static JSONObject participant(ConferenceServer server, String meetingId, String name) {
        for (Object p : server.meetingState(meetingId).getJSONArray("partList"))
            if (((JSONObject) p).getString("dName").equals(name)) return (JSONObject) p;
        return null;
    }
}
