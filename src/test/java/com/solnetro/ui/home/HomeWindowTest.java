/*
 * Drives the signed-in home window through four ordered tests that share one ConferenceServer and
 * one PulseAudio loop microphone, both set up once before them. Setup loads a remap-source module
 * over the null speaker's monitor, starts the client with its server, signs in and waits for the
 * home window. Teardown makes null_microphone the default source again and unloads that module.
 * The tests must run in @Order sequence: the first replaces the server field with a new server on
 * the same port, which later tests read, and the last signs out and back in.
 */
package com.solnetro.ui.home;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.clickStyled;
import static com.solnetro.ui.ClientDriver.find;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.showing;
import static com.solnetro.ui.ClientDriver.signIn;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.audio.AudioTestManager;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.configuration.PreferenceManager;
import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.home.settings.SettingStage;
import com.solnetro.ui.home.top_panel.HomePageTopBar;
import com.solnetro.ui.start.StartPage;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import javafx.scene.control.ButtonBase;
import javafx.scene.input.Clipboard;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.ConferenceServer;

/** The home window's jobs against the stand-in: connection status, Start Meeting's menu, audio settings, sign out. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HomeWindowTest {

    /** A microphone that hears the null speaker: its monitor, remapped so that it lists as an input device. */
    private static final String LOOP_MIC = "speaker_loop";

    /**
     * Replaced by the first test after it closes the original, so later tests must read this field
     * instead of keeping an earlier server or port.
     */
    private static ConferenceServer server;
    /**
     * The module index printed by pactl load-module, kept so that teardown unloads exactly this
     * module.
     */
    private static String loopModule;

    @BeforeAll
    static void start() throws Exception {
        // pactl prints the new module's index; trim drops the trailing newline so the value can be
        // passed straight back to unload-module.
        loopModule = new String(run("pactl", "load-module", "module-remap-source", "master=null_speaker.monitor",
                "source_name=" + LOOP_MIC), UTF_8).trim();
        server = ClientDriver.start();
        signIn("alice@example.com", "alice-pass");
        window(HomePageTopBar.class);
    }

    @AfterAll
    static void removeLoopMic() throws IOException {
        // Makes null_microphone the default input before the loop source is removed, because the
        // third test made the loop microphone the default through the settings window.
        run("pactl", "set-default-source", "null_microphone");
        run("pactl", "unload-module", loopModule);
    }

    @Test
    @Order(1)
    void theStatusBarFollowsTheConnection() throws Exception {
        // Keeps the port so the replacement server listens where the client was connected, and the
        // client can reconnect without new settings.
        int port = server.getPort();
        server.close();
        // After the close, the status bar must show Connecting, and Start Meeting's menu button
        // must be disabled meanwhile.
        labeled("Connecting");
        assertTrue(fx(() -> startMenuButton().isDisabled()));
        server = new ConferenceServer(port);
        labeled("Connected");
        // The button's state is polled because it can re-enable only after the Connected label
        // appears.
        waitFor("Start Meeting enabled", () -> !startMenuButton().isDisabled());
    }

    @Test
    @Order(2)
    void startMeetingsMenuCopiesTheMeetingIdAndTheInvitation() {
        // The styled right part of Start Meeting opens its menu, and Copy Id puts the personal
        // meeting ID on the system clipboard.
        clickStyled("startMeetingButtonRight");
        click("Copy Id");
        // The clipboard is read through fx, on the JavaFX thread, where JavaFX requires Clipboard
        // access.
        assertEquals("1000001", fx(() -> Clipboard.getSystemClipboard().getString()));

        clickStyled("startMeetingButtonRight");
        click("Copy Invitation");
        String invitation = fx(() -> Clipboard.getSystemClipboard().getString());
        assertTrue(invitation.contains("Meeting ID: 1000001\nPassword: 1234\n"), invitation);
        // Takes the line right after the 'Join by clicking link:' heading; orElseThrow fails the
        // test if the heading or the line after it is missing.
        String link = invitation.lines().dropWhile(line -> !line.equals("Join by clicking link:")).skip(1).findFirst().orElseThrow();
        assertTrue(link.startsWith("https://meetings.example/join?meeting="), link);
        // What the program reads back when a link starts it: after the '=', URL-encoded Base64 of JSON.
        JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(
                URLDecoder.decode(link.substring(link.indexOf('=') + 1), UTF_8)), UTF_8));
        assertEquals("1000001", payload.getString("meetingID"));
        assertEquals("1234", payload.getString("password"));
        // The payload carries the current server's address, so after the first test's restart it
        // must still name the same loopback port.
        assertEquals("127.0.0.1:" + server.getPort(), payload.getString("signalingURL"));
    }

    @Test
    @Order(3)
    void audioSettingsChooseTheDevicesTestTheSpeakerAndPlayBackTheMicrophone() throws Exception {
        // Opens Settings from the account menu behind personButton; window waits for the
        // SettingStage and returns it.
        clickStyled("personButton");
        click("Settings");
        SettingStage settings = window(SettingStage.class);
        // The speaker combo starts on null_speaker, the sink that the tone helper plays into.
        assertEquals("null_speaker", fx(() -> settings.getSpeakerComboBox().getValue()));
        fx(() -> {
            // The combo box is changed on the JavaFX thread, and choosing the loop microphone must
            // make the system default source switch, which is polled below with pactl.
            settings.getMicComboBox().setValue(LOOP_MIC);
            return null;
        });
        waitFor("the loop microphone as the default input",
                () -> LOOP_MIC.equals(new String(run("pactl", "get-default-source"), UTF_8).trim()));

        // The volume button toggles the speaker test: the first click must produce an uncorked
        // sink input of this JVM, and the second must leave none.
        clickStyled("volume");
        waitFor("the ringtone playing", HomeWindowTest::playingStream);
        clickStyled("volume");
        waitFor("the ringtone paused", () -> playingStream() == null);

        // The tone plays into null_speaker while the microphone test records through the loop
        // microphone; destroy stops pacat once Playing shows, or once the wait fails.
        Process tone = tone();
        try {
            clickStyled("f-mic");
            labeled("Playing");
        } finally {
            tone.destroy();
        }
        // The recording is read straight from AudioTestManager's data buffer, and a peak above
        // 1000 tells the 8000-amplitude tone apart from silence.
        assertTrue(level(AudioTestManager.getInstance().data) > 1000, "the microphone recorded the tone");
        String playback = waitFor("the recording playing", HomeWindowTest::playingStream);
        // Records the playback stream's monitor in the same format; timeout ends parec after one
        // second, and the output it gathered is what run returns.
        byte[] played = run("timeout", "1", "parec", "--monitor-stream=" + playback, "--format=s16le", "--rate=48000", "--channels=1");
        assertTrue(level(played) > 1000, "the recording reached the speaker");
        // node waits until a button styled f-mic is found again after playback.
        node(ButtonBase.class, button -> button.getStyleClass().contains("f-mic"));

        fx(() -> {
            // Sets null_microphone as the client's input again, matching the default source that
            // teardown sets.
            settings.getMicComboBox().setValue("null_microphone");
            return null;
        });
        clickStyled("closeButton2");
        waitFor("the settings to close", () -> !settings.isShowing());
    }

    @Test
    @Order(4)
    void signingOutForgetsTheAccountAndSigningInAgainReachesTheSameServer() {
        clickStyled("personButton");
        // Signing out must clear the stored account ID and password and the saved password
        // preference, yet keep DEST_ADDRESS, so signing in again reaches the same server without
        // new settings.
        click("Sign Out");
        window(StartPage.class);
        waitFor("the home window to close", () -> showing(HomePageTopBar.class) == null);
        assertNull(Configurations.getInstance().getAccountUid());
        assertNull(Configurations.getInstance().getAccountPassword());
        assertNull(PreferenceManager.getInstance().get("ACCOUNT_PASSWORD", null));
        assertEquals("127.0.0.1:" + server.getPort(), PreferenceManager.getInstance().get("DEST_ADDRESS", null));
        signIn("bob@example.com", "bob-pass");
        window(HomePageTopBar.class);
    }

    /**
     * Returns null when no such button is shown; callers wrap it in fx or waitFor so the scene
     * graph is read on the JavaFX thread.
     */
    private static ButtonBase startMenuButton() {
        return find(ButtonBase.class, button -> button.getStyleClass().contains("startMeetingButtonRight"));
    }

    /** The index of this JVM's playing (not corked) stream on the PulseAudio server, or null. */
    private static String playingStream() throws IOException {
        // pactl lists each sink input's properties, including application.process.id, and matching
        // this JVM's pid keeps out streams from other processes.
        String pid = "application.process.id = \"" + ProcessHandle.current().pid() + "\"";
        // Splitting on 'Sink Input #' leaves each block starting with its index, so the text up to
        // the first newline is the index: a block '42\n  Driver: ...' gives '42'.
        return Arrays.stream(new String(run("pactl", "list", "sink-inputs"), UTF_8).split("Sink Input #"))
                .filter(input -> input.contains(pid) && input.contains("Corked: no"))
                .map(input -> input.substring(0, input.indexOf('\n'))).findFirst().orElse(null);
    }

    /** Six seconds of 440 Hz played into the null speaker, so that the loop microphone hears it. */
    private static Process tone() throws IOException {
        // 48000 samples a second, two bytes each, for six seconds gives 576000 bytes, and the loop
        // fills them until none remain.
        ByteBuffer pcm = ByteBuffer.allocate(48000 * 2 * 6).order(ByteOrder.LITTLE_ENDIAN);
        // Each sample is 8000·sin(2π·440·i/48000), so one cycle spans about 109 samples and the
        // peak is 8000, well above the 1000 the checks require.
        for (int i = 0; pcm.hasRemaining(); i++) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000)));
        Path file = Files.write(Files.createTempFile("tone", ".raw"), pcm.array());
        file.toFile().deleteOnExit();
        // pacat reads the raw file as its standard input, and the returned process runs until the
        // file ends or it is destroyed.
        return new ProcessBuilder("pacat", "--device=null_speaker", "--format=s16le", "--rate=48000", "--channels=1")
                .redirectInput(file.toFile()).start();
    }

    /** The peak of 16-bit little-endian samples. */
    private static int level(byte[] pcm) {
        // asShortBuffer ignores an odd trailing byte, and an empty array gives a peak of 0.
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int peak = 0;
        while (samples.hasRemaining()) peak = Math.max(peak, Math.abs(samples.get()));
        return peak;
    }

    private static byte[] run(String... command) throws IOException {
        // stderr is merged into the returned bytes, and readAllBytes returns once the command
        // closes its output; the exit code is not read, so a failure shows up only as unexpected
        // output.
        return new ProcessBuilder(command).redirectErrorStream(true).start().getInputStream().readAllBytes();
    }
}
