/*
 * Checks the local client's sign-in path against the ConferenceServer in @Order: the start page
 * first, then a sign-in with a wrong password, then one with the right password. Test 2 must leave
 * the login window open after its alert closes, because test 3 signs in from that state.
 */
package com.solnetro.ui.start;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.signIn;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solnetro.conference.connection.Connection;
import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.home.top_panel.HomePageTopBar;
import com.solnetro.ui.start.login.LoginStage;

import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The program's own start against the stand-in: start page, a refused sign-in, then signing in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest {

    @BeforeAll
    static void start() throws Exception {
        ClientDriver.start();
    }

    @Test
    @Order(1)
    void theStartPageOffersJoinAndSignIn() {
        window(StartPage.class);
        assertNotNull(labeled("Join a Meeting"));
        assertNotNull(labeled("Sign In"));
    }

    @Test
    @Order(2)
    void aWrongPasswordShowsTheAlert() {
        signIn("alice@example.com", "not-alice-pass");
        window(CustomAlert.class);
        assertNotNull(labeled("Invalid participants name or password"));
        click("Ok");
        // The alert must be gone before the next check, so that the check sees the login window
        // with nothing over it.
        waitFor("the alert to close", () -> ClientDriver.showing(CustomAlert.class) == null);
        window(LoginStage.class);
    }

    @Test
    @Order(3)
    void signingInOpensTheHomeWindowConnected() {
        signIn("alice@example.com", "alice-pass");
        window(HomePageTopBar.class);
        assertNotNull(labeled("Alice Archer"));
        // A successful sign-in leaves the connection AUTHORIZED, not merely CONNECTED.
        assertEquals(ConnectionState.AUTHORIZED, Connection.getInstance().getConnectionState());
        // The circle with the statusIndicator style class marks the connection on the home window;
        // its fill is read on the FX thread and must be green.
        Circle status = node(Circle.class, circle -> circle.getStyleClass().contains("statusIndicator"));
        assertEquals(Color.GREEN, fx(status::getFill));
    }
}
