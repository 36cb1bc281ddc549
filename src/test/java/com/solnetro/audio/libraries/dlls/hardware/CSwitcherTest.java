/*
 * Tests the CSwitcher and GainControl singletons against a live PulseAudio server. A null sink and
 * a null source are loaded before all tests and unloaded after. Each test lists devices or changes
 * the default source through the singletons, then cross-checks the result with pactl.
 */
package com.solnetro.audio.libraries.dlls.hardware;

import com.solnetro.audio.util.AudioDeviceType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Runs against a PulseAudio server (started here if none runs) with a null sink and a null source. */
class CSwitcherTest {

    private static final String SINK = "test_speaker", SOURCE = "test_mic";
    /**
     * This is set only when this class starts the server, so stopNullDevices kills only a server
     * it started.
     */
    private static boolean startedServer;
    /**
     * Module indices printed by pactl load-module, kept so stopNullDevices can unload them.
     */
    private static String sinkModule, sourceModule;

    private static Process run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Waiting before returning lets callers read exitValue and the whole output. stderr is
        // merged into stdout, so error text also reaches output.
        process.waitFor();
        return process;
    }

    private static String output(String... command) throws Exception {
        return new String(run(command).getInputStream().readAllBytes()).trim();
    }

    @BeforeAll
    static void startNullDevices() throws Exception {
        // A non-zero exit from pactl info means no server is reachable. An idle time of -1 keeps
        // the started server from exiting between tests.
        if (run("pactl", "info").exitValue() != 0) {
            startedServer = true;
            assertEquals(0, run("pulseaudio", "--start", "--exit-idle-time=-1").exitValue());
        }
        sinkModule = output("pactl", "load-module", "module-null-sink", "sink_name=" + SINK);
        sourceModule = output("pactl", "load-module", "module-null-source", "source_name=" + SOURCE);
    }

    @AfterAll
    static void stopNullDevices() throws Exception {
        // The source is unloaded before the sink, the reverse of the order they were loaded.
        run("pactl", "unload-module", sourceModule);
        run("pactl", "unload-module", sinkModule);
        if (startedServer) {
            run("pulseaudio", "--kill");
        }
    }

    @Test
    void listsTheNullSinkAndSource() {
        CSwitcher switcher = CSwitcher.getInstance();
        // Device lists come back as one "#"-separated string of names.
        List<String> inputs = Arrays.asList(switcher.getAvailableDeviceList(AudioDeviceType.Input.getIndex()).split("#"));
        List<String> outputs = Arrays.asList(switcher.getAvailableDeviceList(AudioDeviceType.Output.getIndex()).split("#"));

        assertTrue(inputs.contains(SOURCE), inputs.toString());
        // The sink's monitor must not appear in the input list, even though toggleMic accepts it
        // in the next test.
        assertFalse(inputs.contains(SINK + ".monitor"), inputs.toString());
        assertTrue(outputs.contains(SINK), outputs.toString());
        assertEquals(inputs.size(), switcher.getDeviceCount(AudioDeviceType.Input.getIndex()));
    }

    @Test
    void switchingTheInputChangesTheDefault() throws Exception {
        CSwitcher switcher = CSwitcher.getInstance();
        assertEquals(0, switcher.toggleMic(SINK + ".monitor"));
        assertEquals(SINK + ".monitor", switcher.getCurrentDefaultMic());

        assertEquals(0, switcher.toggleMic(SOURCE));
        assertEquals(SOURCE, switcher.getCurrentDefaultMic());
        assertEquals(SOURCE, output("pactl", "get-default-source"));

        // An unknown name gives a non-zero result and leaves the default source as it was.
        assertNotEquals(0, switcher.toggleMic("no_such_mic"));
        assertEquals(SOURCE, switcher.getCurrentDefaultMic());
    }

    @Test
    void micGainSetsTheDefaultSourceVolume() throws Exception {
        CSwitcher.getInstance().toggleMic(SOURCE);
        assertEquals(0.5f, GainControl.getInstance().setGain(0.5f, AudioDeviceType.Input));
        // pactl reports volume as a percentage, so a gain of 0.5 shows as 50%.
        assertTrue(output("pactl", "get-source-volume", SOURCE).contains(" 50%"));
    }
}
