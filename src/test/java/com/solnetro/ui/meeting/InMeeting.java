package com.solnetro.ui.meeting;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.signIn;
import static com.solnetro.ui.ClientDriver.window;

import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.home.top_panel.HomePageTopBar;
import com.solnetro.ui.start.BeginMeetingFlow;

import javafx.scene.control.ButtonBase;

import org.json.JSONObject;

import standin.ConferenceServer;

/** Starts the client, signs in and starts the account's personal meeting through the pre-join screen. */
final class InMeeting {

    private InMeeting() {
    }

    static ConferenceServer startPersonalMeeting(String uid, String password) throws Exception {
        ConferenceServer server = ClientDriver.start();
        signIn(uid, password);
        window(HomePageTopBar.class);
        clickStyled("startMeetingButtonLeft");
        window(BeginMeetingFlow.class);
        click("Start");
        window(MeetingPage.class);
        return server;
    }

    /** Fires the enabled visible button with this style class (for buttons without text). */
    static void clickStyled(String styleClass) {
        fire(node(ButtonBase.class, b -> b.getStyleClass().contains(styleClass) && !b.isDisabled()));
    }

    static void fire(ButtonBase button) {
        fx(() -> {
            button.fire();
            return null;
        });
    }

    /** The stand-in's record of the participant with this display name, or null. */
    static JSONObject participant(ConferenceServer server, String meetingId, String name) {
        for (Object p : server.meetingState(meetingId).getJSONArray("partList"))
            if (((JSONObject) p).getString("dName").equals(name)) return (JSONObject) p;
        return null;
    }
}
