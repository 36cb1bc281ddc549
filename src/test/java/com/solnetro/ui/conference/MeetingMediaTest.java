/*
 * Loads a PulseAudio sine source through pactl, makes it the default microphone, then starts the
 * client, signs in and starts the personal meeting once for both ordered tests. The first test
 * checks that an outgoing audio packet is encoded and that, once screen sharing brings participant
 * 100 in, the tone is decoded and mixed into the speaker. The second checks that the shared screen
 * appears in the view and that the view, participant 100 and the converter thread are gone once
 * sharing stops. Each test stops sharing before it ends, so the next one starts without a share.
 */
package com.solnetro.ui.conference;

import static com.solnetro.ui.ClientDriver.find;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.signIn;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.audio.AudioManager;
import com.solnetro.audio.io.JavaPlayer;
import com.solnetro.audio.model.AudioFrameBytePacket;
import com.solnetro.audio.model.AudioFrameShort;
import com.solnetro.conference.Conference;
import com.solnetro.conference.configuration.Configurations;
import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.core.util.SequenceUtilsExtend;
import com.solnetro.network.udp.rtp.RtpPacketType;
import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.conference.meeting_view.body.screen.ScreenSelectionPage;
import com.solnetro.ui.conference.meeting_view.body.screen.ScreenShareView;
import com.solnetro.ui.home.top_panel.HomePageTopBar;
import com.solnetro.utils.bytearray.ByteArrayUtil;
import com.solnetro.video.streams.screen_share.ScreenShareManager;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import javafx.scene.control.ButtonBase;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * In a meeting started from the home window, over the configured simulated network (which hands the
 * client's own media back as participant 100 while it shares its screen): the microphone's audio sent and
 * played back, and the shared screen shown back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MeetingMediaTest {

    /** A microphone that hears a steady 440 Hz tone, so that the audio coming back can be told from silence. */
    private static final String TONE_MIC = "tone_mic";

    /**
     * The module index that pactl load-module prints, needed later to unload the tone source.
     */
    private static String toneModule;
    private static Conference conference;

    @BeforeAll
    static void startMeeting() throws Exception {
        // Loaded and made default before the client starts, so that the client records from the
        // tone source.
        toneModule = pactl("load-module", "module-sine-source", "source_name=" + TONE_MIC, "frequency=440");
        pactl("set-default-source", TONE_MIC);
        ClientDriver.start();
        signIn("alice@example.com", "alice-pass");
        window(HomePageTopBar.class);
        ClientDriver.startPersonalMeeting();
        conference = RunningConferenceManager.getInstance().getRunningConference();
    }

    @AfterAll
    static void removeToneMic() throws IOException {
        // Switches the default back to null_microphone before removing the tone source.
        pactl("set-default-source", "null_microphone");
        pactl("unload-module", toneModule);
    }

    @Test
    @Order(1)
    void theMicrophonesAudioIsSentAndPlayedBackWhileSharing() {
        // The recorder gives out the next sequence as a frame starts; the one three back is sent by now.
        AudioFrameBytePacket sent = waitFor("an audio packet sent", () -> AudioManager.getInstance()
                .getBackupFrame(SequenceUtilsExtend.distantSequence(conference.getLastRecordedAudioSeq(), -3)));
        // The first two bytes of the packet hold the media id and the third holds the packet type.
        assertEquals(Configurations.getInstance().getMediaID(), ByteArrayUtil.getIntValue(sent.data, 0, 2));
        assertEquals(RtpPacketType.AUDIO, sent.data[2]);
        // An encoded packet must be under a tenth of a raw frame's byte size.
        assertTrue(sent.len < conference.getAudioConfigurations().getFrameSizeInByte() / 10, "encoded: " + sent.len);
        // Before sharing there is no participant 100, so nothing has been queued for the speaker.
        assertEquals(0, JavaPlayer.getSpeakerFilledSize(), "nothing to play before the audio comes back");

        shareScreen();
        // A peak above 1000 tells the tone from silence or near-silence.
        waitFor("the tone decoded from participant 100", () -> peak(conference.getParticipant(100).getLastDequeuedAudioFrameShort()) > 1000);
        waitFor("mixed audio in the speaker line", () -> JavaPlayer.getSpeakerFilledSize() > 0);
        stopSharing();
    }

    @Test
    @Order(2)
    void theSharedScreenIsShownBackUntilSharingStops() {
        shareScreen();
        ScreenShareView view = node(ScreenShareView.class, shown -> true);
        // More than 10 distinct colours on the sample grid means a real image, not a blank or
        // single-colour frame.
        waitFor("the shared screen in the view", () -> colours(view.getImageProperty().get()) > 10);
        stopSharing();
        waitFor("the grid back", () -> find(ScreenShareView.class, shown -> true) == null);
        // Participant 100 exists only while sharing, so it must be gone once the grid is back.
        assertNull(conference.getParticipant(100));
        waitFor("the screen's converter thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("ResizeThreadDecoder")));
    }

    /** Share, then the first screen of the picker. */
    private static void shareScreen() {
        ClientDriver.clickStyled("share-button");
        ScreenSelectionPage picker = window(ScreenSelectionPage.class);
        // The picker's screen buttons are the ones in its scene with an ImageView graphic; node
        // takes the first such button.
        ButtonBase screen = node(ButtonBase.class, button -> button.getScene() == picker.getScene() && button.getGraphic() instanceof ImageView);
        // fire() is run on the JavaFX thread through fx, which takes a value-returning callable,
        // hence the null.
        fx(() -> {
            screen.fire();
            return null;
        });
        waitFor("participant 100", () -> conference.getParticipant(100));
    }

    private static void stopSharing() {
        ClientDriver.clickStyled("share-button");
        waitFor("sharing to stop", () -> !ScreenShareManager.getInstance().isShareOn());
    }

    private static int peak(AudioFrameShort frame) {
        // Only the first len samples count. A frame with len 0 gives 0 through orElse, and a null
        // frame gives 0 as well.
        return frame == null ? 0 : IntStream.range(0, frame.len).map(i -> Math.abs(frame.data[i])).max().orElse(0);
    }

    /** Distinct colours on a 32 by 32 grid over the image; 0 for none. */
    private static int colours(Image image) {
        if (image == null) return 0;
        Set<Integer> seen = new HashSet<>();
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++)
                seen.add(image.getPixelReader().getArgb((int) (x * image.getWidth() / 32), (int) (y * image.getHeight() / 32)));
        return seen.size();
    }

    private static String pactl(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = "pactl";
        System.arraycopy(args, 0, command, 1, args.length);
        // Returns pactl's standard output, trimmed; the exit status is not checked.
        return new String(new ProcessBuilder(command).start().getInputStream().readAllBytes(), UTF_8).trim();
    }
}
