/*
 * Starts the client with a meeting link as its program argument. It checks that the join dialog
 * opens instead of the start page, with that meeting's ID and password filled in and locked. The
 * function given to ClientDriver.start builds the link from a Conference encoded by
 * UIHelper.getEncodedString. The dialog's values can therefore only come from reading that link.
 */
package com.solnetro.ui.start;

import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.showing;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.CachedConferenceInfo;
import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.start.join.JoinMeetingStage;
import com.solnetro.ui.util.UIHelper;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program started with an invitation's meeting link as its argument. */
class MeetingLinkStartTest {

    @BeforeAll
    static void start() throws Exception {
        ClientDriver.start(server -> {
            Conference bobsRoom = new Conference();
            bobsRoom.setConferenceID("1000002");
            bobsRoom.setPass("5678");
            return new String[] {"https://meetings.example/join?meeting=" + UIHelper.getEncodedString(bobsRoom)};
        });
    }

    @Test
    void theLinkOpensTheJoinDialogWithTheMeetingFilledIn() {
        window(JoinMeetingStage.class);
        assertNull(fx(() -> showing(StartPage.class)));
        // Only a ComboBox inside the join dialog's own window is taken, so a box in another window
        // cannot match.
        ComboBox<?> meetingId = node(ComboBox.class, box -> box.getScene().getWindow() instanceof JoinMeetingStage);
        TextField password = node(TextField.class, field -> "5678".equals(field.getText()));
        assertEquals("1000002", fx(() -> ((CachedConferenceInfo) meetingId.getValue()).getConferenceID()));
        assertTrue(fx(() -> meetingId.isDisabled() && password.isDisabled()));
        // No sign-in happens in this test, so the wait is for CONNECTED rather than AUTHORIZED.
        waitFor("the connection to the stand-in", () -> Connection.getInstance().getConnectionState() == ConnectionState.CONNECTED);
    }
}
