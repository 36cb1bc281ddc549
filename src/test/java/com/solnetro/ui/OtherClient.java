package com.solnetro.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

/**
 * A second client for tests that need two participants: another JVM (the client keeps process-wide state)
 * on this test's class path, on an Xvfb display of its own, runs {@link ClientDriver#startClient} against the
 * given stand-in port with a home and preference store of its own, and carries out commands one at a time.
 * A command is a name and its arguments, tab-separated, on a line of the child's stdin; the child answers
 * one line on stdout. The child's log goes to {@code target/clients/<name>.log}.
 * <p>
 * Commands, each waiting as the {@link ClientDriver} methods do: {@code signIn UID PASSWORD},
 * {@code click TEXT}, {@code clickStyled STYLE_CLASS}, {@code clickId ID}, {@code fill INDEX TEXT} (see {@link ClientDriver#fill}),
 * {@code text TEXT} (a labelled node with this text shows), {@code gone TEXT} (none shows it),
 * {@code window SIMPLE_CLASS_NAME} (a window of the class shows), {@code closed SIMPLE_CLASS_NAME} (none
 * shows), {@code showing} (answers the showing windows and their texts).
 */
public final class OtherClient implements AutoCloseable {

    /**
     * Lines on the child's stdout that start with neither marker are skipped, so anything else
     * that reaches stdout cannot be taken for an answer.
     */
    private static final String ANSWER = "#answer#", FAILED = "#failed#";

    private final Process process, display;
    private final PrintWriter commands;
    private final BufferedReader answers;

    private OtherClient(Process process, Process display) {
        this.process = process;
        this.display = display;
        commands = new PrintWriter(process.getOutputStream(), true);
        answers = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /** Starts a client in another JVM pointed at the stand-in on the port; returns once its start page shows. */
    public static OtherClient start(int port, String name) throws IOException {
        Path log = Files.createDirectories(Path.of("target", "clients")).resolve(name + ".log");
        // A display of its own, as on another machine, so the two clients' windows neither cover each other nor
        // trade the focus (there is no window manager).
        Process display = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x720x24", "-nolisten", "tcp", "-terminate")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // With -displayfd 1, Xvfb writes its display number on stdout once it is ready, so this
        // read also waits for the display to be up.
        String number = new BufferedReader(new InputStreamReader(display.getInputStream())).readLine();
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OtherClient.class.getName(), String.valueOf(port))
                .redirectError(log.toFile());
        // Only the child gets this display; this JVM keeps its own.
        builder.environment().put("DISPLAY", ":" + number);
        OtherClient client = new OtherClient(builder.start(), display);
        System.out.println(name + " runs on display :" + number + ", log in " + log);
        // The child's first line answers its start: ANSWER once the start page shows, or FAILED,
        // which throws here.
        client.answer("the start of " + name);
        return client;
    }

    /** Sends a command and returns its answer; a failed command fails the test. */
    public String send(String... command) {
        commands.println(String.join("\t", command));
        return answer(String.join(" ", command));
    }

    private String answer(String what) {
        String line;
        try {
            // readLine has no timeout of its own, so it runs on another thread and waits 60
            // seconds at most. A timeout or any other failure becomes an AssertionError.
            line = CompletableFuture.supplyAsync(this::readAnswer).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("No answer from the other client to " + what, e);
        }
        if (line == null) throw new AssertionError("The other client ended before answering " + what);
        if (line.startsWith(FAILED)) throw new AssertionError("The other client failed " + what + ": " + line.substring(FAILED.length()));
        // A FAILED line has already thrown, so the line starts with ANSWER.
        return line.substring(ANSWER.length());
    }

    private String readAnswer() {
        try {
            String line;
            // Null at the end of the child's stdout ends the loop as well.
            do line = answers.readLine(); while (line != null && !line.startsWith(ANSWER) && !line.startsWith(FAILED));
            return line;
        } catch (IOException e) {
            // A read error counts as the child having ended.
            return null;
        }
    }

    @Override
    public void close() throws InterruptedException {
        // The client goes first, forcibly after 10 seconds, then the display it draws on.
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
        display.destroy();
    }

    public static void main(String[] args) throws IOException {
        // The real stdout is kept for answers only. Anything printed through System.out goes to
        // stderr, which is the log file, and so cannot split an answer line.
        PrintStream out = System.out;
        System.setOut(System.err);
        try {
            ClientDriver.startClient(Integer.parseInt(args[0]));
            out.println(ANSWER);
        } catch (Throwable t) {
            out.println(FAILED + t);
            // After a failed start, the child exits once the parent has its FAILED line.
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // A limit of -1 keeps trailing empty fields, so "fill\t0\t" gives ["fill", "0", ""]
            // and filling with empty text still has its argument.
            String[] command = line.split("\t", -1);
            try {
                // Newlines become spaces because the parent reads exactly one line per command.
                out.println(ANSWER + run(command[0], Arrays.copyOfRange(command, 1, command.length)).replace('\n', ' '));
            } catch (Throwable t) {
                t.printStackTrace();
                out.println(FAILED + String.valueOf(t).replace('\n', ' '));
            }
        }
        // The end of stdin, when the parent closes it or goes away, ends the child.
        System.exit(0);
    }

    private static String run(String name, String[] args) {
        switch (name) {
            case "signIn" -> ClientDriver.signIn(args[0], args[1]);
            case "click" -> ClientDriver.click(args[0]);
            case "clickStyled" -> ClientDriver.clickStyled(args[0]);
            case "clickId" -> {
                // The button is found first, then fired on the FX thread.
                ButtonBase button = ClientDriver.node(ButtonBase.class, node -> args[0].equals(node.getId()));
                ClientDriver.fx(() -> {
                    button.fire();
                    return null;
                });
            }
            case "fill" -> ClientDriver.fill(Integer.parseInt(args[0]), args[1]);
            case "text" -> ClientDriver.labeled(args[0]);
            case "gone" -> ClientDriver.waitFor(args[0] + " to go", () -> ClientDriver.find(Labeled.class, node -> args[0].equals(node.getText())) == null);
            case "window" -> ClientDriver.waitFor(args[0], () -> named(args[0]));
            case "closed" -> ClientDriver.waitFor(args[0] + " to close", () -> named(args[0]) == null);
            case "showing" -> {
                return ClientDriver.fx(ClientDriver::describe);
            }
            default -> throw new IllegalArgumentException("Unknown command " + name);
        }
        // Commands other than showing answer an empty line.
        return "";
    }

    /**
     * The first showing window whose class has this simple name, or null, so one lookup serves
     * both window and closed.
     */
    private static Window named(String simpleName) {
        return Window.getWindows().stream().filter(window -> window.isShowing()
                && window.getClass().getSimpleName().equals(simpleName)).findFirst().orElse(null);
    }
}
