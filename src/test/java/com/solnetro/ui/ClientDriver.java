package com.solnetro.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.solnetro.conference.Application;
import com.solnetro.conference.Launcher;
import com.solnetro.ui.conference.meeting_view.MeetingPage;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.schedule.ScheduleMeetingStage;
import com.solnetro.ui.start.BeginMeetingFlow;
import com.solnetro.ui.start.StartPage;
import com.solnetro.ui.start.login.LoginStage;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.media.Media;
import javafx.stage.Window;

import standin.ConferenceServer;

/**
 * Runs the program's own start ({@code Launcher.main}) in this JVM against the stand-in server, with a
 * home and preference store of its own, and drives its screens on the JavaFX thread: windows and nodes
 * are looked up among the showing windows, buttons are fired, and results are waited for. The client
 * keeps process-wide state, so one start per test class (surefire gives each class its own JVM).
 */
public final class ClientDriver {

    /**
     * The limit for every wait, for each fx call and for the toolkit start.
     */
    private static final long TIMEOUT_MILLIS = 20_000;

    private ClientDriver() {
    }

    /** Starts the stand-in and the client pointed at it; returns the stand-in once the first screen (the start page) shows. */
    public static ConferenceServer start() throws Exception {
        return start(server -> new String[0]);
    }

    /** As {@link #start()}, giving the program the arguments made once the client's preferences point at the stand-in. */
    public static ConferenceServer start(Function<ConferenceServer, String[]> args) throws Exception {
        ConferenceServer server = new ConferenceServer(0);
        startClient(server.getPort(), () -> args.apply(server));
        return server;
    }

    /** Starts the client pointed at a stand-in already listening on the port; returns once its first screen shows. */
    public static void startClient(int port) throws Exception {
        startClient(port, () -> new String[0]);
    }

    private static void startClient(int port, Supplier<String[]> args) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display, e.g. xvfb-run");
        // A fresh home under target/clients for each start, so preferences and files from one run
        // never reach the next.
        Path home = Files.createTempDirectory(Files.createDirectories(Path.of("target", "clients")), "home");
        System.setProperty("user.home", home.toString());
        // Preferences are also kept under that home.
        System.setProperty("java.util.prefs.userRoot", home.toString());
        // The client must trust the certificate in ConferenceServer.KEY_STORE.
        System.setProperty("javax.net.ssl.trustStore", ConferenceServer.KEY_STORE);
        System.setProperty("javax.net.ssl.trustStorePassword", ConferenceServer.STORE_PASSWORD);
        // The schedule screens' zone list has "UTC" but not the machine's "Etc/UTC".
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Preferences preferences = Preferences.userRoot().node(Application.class.getName());
        // Written before the client starts and reads it, and flushed so the value is stored.
        preferences.put("DEST_ADDRESS", "127.0.0.1:" + port);
        preferences.flush();
        // The arguments are made only after the preferences point at the server.
        String[] arguments = args.get();

        CompletableFuture<Void> toolkit = new CompletableFuture<>();
        // Launcher.main runs on its own thread; a failure there fails the toolkit future, so the
        // wait below ends at once.
        Thread main = new Thread(() -> {
            try {
                Launcher.main(arguments);
            } catch (Exception e) {
                toolkit.completeExceptionally(e);
                throw new IllegalStateException(e);
            }
        }, "client-main");
        // Daemon, so this thread does not keep the test JVM alive.
        main.setDaemon(true);
        main.start();
        // Platform.runLater waits for the toolkit's start, for good where it fails to start: probe on a thread of its own.
        Thread probe = new Thread(() -> waitFor("the JavaFX toolkit", () -> {
            // runLater throws IllegalStateException until the toolkit is up, and waitFor retries
            // only that exception.
            Platform.runLater(() -> toolkit.complete(null));
            return true;
        }, IllegalStateException.class), "toolkit-probe");
        probe.setDaemon(true);
        probe.start();
        try {
            // Completes once the runLater action runs, or fails with the client's start exception.
            toolkit.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new IllegalStateException("the client did not start", e.getCause());
        }
        // The media natives load on first use, in a meeting on the recorder's thread; a meeting that ends
        // during that load interrupts it for good (the ringtone player stays null), so load them first.
        fx(() -> new Media(ClientDriver.class.getResource("/music/supido_ringtone.mp3").toString()));
        waitFor("the first screen", () -> Window.getWindows().stream().anyMatch(Window::isShowing));
        // Windows close and hide as the screens change; the last one closing must not end the test JVM.
        Platform.setImplicitExit(false);
    }

    /** From the start page or the sign-in dialog: enters the account and presses Sign In. */
    public static void signIn(String uid, String password) {
        // If the sign-in dialog is already showing, the start page's button is skipped.
        if (fx(() -> showing(StartPage.class) != null)) click("Sign In");
        window(LoginStage.class);
        fx(() -> {
            // A PasswordField is also a TextField, so it is excluded from the lookup of the uid
            // field.
            find(PasswordField.class, field -> true).setText(password);
            find(TextField.class, field -> !(field instanceof PasswordField)).setText(uid);
            return null;
        });
        click("Sign In");
    }

    /** Runs the action on the JavaFX thread and returns its result. */
    public static <T> T fx(Callable<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Unwrapped so the action's own runtime exception reaches the test.
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls the probe on the JavaFX thread until it gives a value other than null or false. Probes use
     * {@link #find} and {@link #showing}, never the waiting methods.
     */
    public static <T> T waitFor(String what, Callable<T> probe) {
        return waitFor(what, () -> fx(probe), null);
    }

    private static <T> T waitFor(String what, Callable<T> poll, Class<? extends Exception> notYet) {
        // Polling here would block the very thread that has to run the probe.
        if (Platform.isFxApplicationThread()) throw new IllegalStateException("waiting on the JavaFX thread for " + what);
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            try {
                T value = poll.call();
                // null and false mean not yet; any other value, true included, ends the wait.
                if (value != null && !Boolean.FALSE.equals(value)) return value;
            } catch (Exception e) {
                // Only the given exception type counts as not yet; any other exception fails at
                // once.
                if (notYet == null || !notYet.isInstance(e)) throw e instanceof RuntimeException r ? r : new IllegalStateException(e);
            }
            if (System.currentTimeMillis() > end) {
                // The message lists the showing windows with their label texts, to show what was
                // on screen.
                throw new AssertionError("Timed out waiting for " + what + "; showing: " + fx(ClientDriver::describe));
            }
            sleep(100);
        }
    }

    /** Waits for a showing window of the type. */
    public static <T extends Window> T window(Class<T> type) {
        return waitFor(type.getSimpleName(), () -> showing(type));
    }

    /** Waits for a visible node of the type that passes the test, in any showing window. */
    public static <T extends Node> T node(Class<T> type, Predicate<? super T> test) {
        return waitFor(type.getSimpleName(), () -> find(type, test));
    }

    /** Waits for a visible button, label or other labelled node with this text. */
    public static Labeled labeled(String text) {
        return node(Labeled.class, node -> text.equals(node.getText()));
    }

    /** Waits for an enabled visible button with this text and fires it. */
    public static void click(String text) {
        fire(node -> text.equals(node.getText()));
    }

    /** Waits for an enabled visible button with this style class and fires it, for buttons that show no text. */
    public static void clickStyled(String styleClass) {
        fire(node -> node.getStyleClass().contains(styleClass));
    }

    private static void fire(Predicate<ButtonBase> test) {
        // Disabled buttons are passed over, so the wait lasts until a matching button is enabled.
        ButtonBase button = node(ButtonBase.class, node -> test.test(node) && !node.isDisabled());
        fx(() -> {
            button.fire();
            return null;
        });
    }

    /** From the home window: the start button, then Start on the pre-join screen, until the meeting window shows. */
    public static void startPersonalMeeting() {
        clickStyled("startMeetingButtonLeft");
        window(BeginMeetingFlow.class);
        click("Start");
        window(MeetingPage.class);
    }

    /** Opens the schedule screen from the home window, fills it for the current half hour of today and schedules. */
    public static void schedule(String topic, boolean daily) {
        click("Schedule Meeting");
        window(ScheduleMeetingStage.class);
        LocalTime now = LocalTime.now();
        // Rounded down to the half hour to match an entry in the time list: 14:47 gives 02:30 PM.
        String slot = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)
                .format(LocalTime.of(now.getHour(), now.getMinute() / 30 * 30));
        fx(() -> {
            find(TextField.class, field -> "Topic".equals(field.getPromptText())).setText(topic);
            find(DatePicker.class, picker -> true).setValue(LocalDate.now());
            @SuppressWarnings("unchecked")
            ComboBox<String> time = find(ComboBox.class, combo -> combo.getItems().contains(slot));
            time.setValue(slot);
            // fire toggles the check box.
            if (daily) find(CheckBox.class, box -> "Recurring Meeting".equals(box.getText())).fire();
            return null;
        });
        click("Schedule");
        window(CustomAlert.class);
        assertNotNull(labeled("Meeting scheduled successfully"));
        click("Ok");
        // Wait for the alert to close so the next step finds the home window's controls.
        waitFor("the alert to close", () -> showing(CustomAlert.class) == null);
    }

    /**
     * Sets the text of the index-th input (text fields, and editable combo boxes through their converter)
     * of the last shown window that has inputs.
     */
    public static void fill(int index, String text) {
        // Windows are taken in Window.getWindows order, the last one with inputs wins, and the
        // index counts inputs in traversal order.
        Node input = waitFor("input " + index, () -> Window.getWindows().stream().filter(Window::isShowing)
                .map(window -> nodes().stream().filter(node -> node.getScene() == window.getScene() && isInput(node)).toList())
                .filter(inputs -> !inputs.isEmpty()).reduce((first, last) -> last)
                .filter(inputs -> inputs.size() > index).map(inputs -> inputs.get(index)).orElse(null));
        fx(() -> {
            if (input instanceof ComboBox<?> box) setValue(box, text);
            else ((TextInputControl) input).setText(text);
            return null;
        });
    }

    private static <T> void setValue(ComboBox<T> box, String text) {
        // The text goes through the box's converter, so it becomes the box's item type.
        box.setValue(box.getConverter().fromString(text));
    }

    private static boolean isInput(Node node) {
        if (node instanceof ComboBox<?> box) return box.isEditable();
        if (!(node instanceof TextInputControl)) return false;
        // The editor field inside a combo box is not counted on its own; only the box is.
        for (Parent parent = node.getParent(); parent != null; parent = parent.getParent()) if (parent instanceof ComboBoxBase) return false;
        return true;
    }

    /** On the JavaFX thread: the first visible node of the type that passes the test, or null. */
    public static <T extends Node> T find(Class<T> type, Predicate<? super T> test) {
        return nodes().stream().filter(type::isInstance).map(type::cast).filter(test).findFirst().orElse(null);
    }

    /** On the JavaFX thread: a showing window of the type, or null. */
    public static <T extends Window> T showing(Class<T> type) {
        return Window.getWindows().stream().filter(type::isInstance).map(type::cast).filter(Window::isShowing)
                .findFirst().orElse(null);
    }

    /** On the JavaFX thread: every visible node of the showing windows, popups included. */
    public static List<Node> nodes() {
        List<Node> nodes = new ArrayList<>();
        Window.getWindows().stream().filter(Window::isShowing).map(Window::getScene).filter(Objects::nonNull)
                .forEach(scene -> collect(scene.getRoot(), nodes));
        return nodes;
    }

    private static void collect(Node node, List<Node> nodes) {
        // A hidden node and everything below it are skipped.
        if (!node.isVisible()) return;
        nodes.add(node);
        if (node instanceof Parent parent) parent.getChildrenUnmodifiable().forEach(child -> collect(child, nodes));
    }

    static String describe() {
        return Window.getWindows().stream().filter(Window::isShowing).map(window -> window.getClass().getSimpleName()
                + nodes().stream().filter(node -> node.getScene() == window.getScene() && node instanceof Labeled)
                .map(node -> ((Labeled) node).getText()).filter(text -> text != null && !text.isEmpty()).toList())
                .collect(Collectors.joining(", "));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keep the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
