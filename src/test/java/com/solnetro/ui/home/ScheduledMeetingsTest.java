/*
 * Exercises meetings scheduled from the home window through five ordered tests that build on each
 * other's meetings: a one-off and a recurring meeting are created, then listed and searched,
 * renamed and deleted. Each check looks at the UI and at ScheduledMeetingRepository. On the UI
 * side, a card holds a topic when a label with that exact text lies inside the card's subtree.
 * Repository reads run on the JavaFX thread. The order matters: the edit test expects 'Daily
 * standup' to exist, and the delete test expects 'Design review' and 'Team standup'.
 */
package com.solnetro.ui.home;

import static com.solnetro.ui.ClientDriver.click;
import static com.solnetro.ui.ClientDriver.find;
import static com.solnetro.ui.ClientDriver.fx;
import static com.solnetro.ui.ClientDriver.labeled;
import static com.solnetro.ui.ClientDriver.node;
import static com.solnetro.ui.ClientDriver.schedule;
import static com.solnetro.ui.ClientDriver.signIn;
import static com.solnetro.ui.ClientDriver.waitFor;
import static com.solnetro.ui.ClientDriver.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.scheduled_meeting.ScheduledMeetingRepository;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringType;
import com.solnetro.ui.ClientDriver;
import com.solnetro.ui.custom_components.alert.CustomAlert;
import com.solnetro.ui.home.right_panel.scheduled_meeting.SlidingCard;
import com.solnetro.ui.home.top_panel.HomePageTopBar;
import com.solnetro.ui.meeting_list.MeetingCard;
import com.solnetro.ui.meeting_list.MeetingDetails;
import com.solnetro.ui.schedule.ScheduleMeetingStage;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Scheduling, editing and deleting meetings from the home window, and the Meeting tab's list, search and details. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScheduledMeetingsTest {

    /**
     * The server returned by ClientDriver.start is not kept, because no test here reads server
     * state.
     */
    @BeforeAll
    static void start() throws Exception {
        ClientDriver.start();
        signIn("alice@example.com", "alice-pass");
        window(HomePageTopBar.class);
    }

    @Test
    @Order(1)
    void aOneOffMeetingShowsOnTheHomeCardsAndTheMeetingTab() {
        // The second argument is false here and true in the recurring test, which then checks that
        // the stored type is Daily.
        schedule("Design review", false);
        card(SlidingCard.class, "Design review");
        click("Meeting");
        card(MeetingCard.class, "Design review");
        click("Home");
    }

    @Test
    @Order(2)
    void aRecurringMeetingShowsOnTheHomeCardsAndTheMeetingTab() {
        schedule("Daily standup", true);
        card(SlidingCard.class, "Daily standup");
        // The recurrence is checked on the stored Conference, found by its name.
        assertEquals(RecurringType.Daily, stored("Daily standup").getSetting().getRecurring().getType());
        click("Meeting");
        card(MeetingCard.class, "Daily standup");
        click("Home");
    }

    @Test
    @Order(3)
    void theMeetingTabListsSearchesAndShowsDetails() {
        click("Meeting");
        card(MeetingCard.class, "Design review");
        TextField search = node(TextField.class, field -> "Search".equals(field.getPromptText()));
        fx(() -> { search.setText("stand"); return null; });
        // Typing 'stand' must hide 'Design review'; waiting for that card to go and then finding
        // the standup card shows the filter matches part of a topic.
        waitFor("the search to leave one meeting", () -> find(MeetingCard.class, c -> has(c, "Design review")) == null);
        MeetingCard standup = card(MeetingCard.class, "Daily standup");
        // Firing the card's toggle opens its MeetingDetails, and the ID field and join link are
        // looked for only inside that panel through isIn.
        fx(() -> { standup.getToggleButton().fire(); return null; });
        String id = stored("Daily standup").getConferenceID();
        MeetingDetails details = node(MeetingDetails.class, d -> true);
        assertNotNull(fx(() -> find(TextField.class, f -> id.equals(f.getText()) && isIn(f, details))));
        assertNotNull(fx(() -> find(Labeled.class, l -> l.getText() != null
                && l.getText().startsWith("https://meetings.example/join?meeting=") && isIn(l, details))));
        // Clearing the search must bring back the full list, checked by the other meeting's card.
        fx(() -> { search.setText(""); return null; });
        card(MeetingCard.class, "Design review");
        click("Home");
    }

    @Test
    @Order(4)
    void editingFromTheHomeCardRenamesTheMeeting() {
        // more fires the card's sliderMoreButton, whose menu offers Edit and Delete.
        more(card(SlidingCard.class, "Daily standup"));
        click("Edit");
        window(ScheduleMeetingStage.class);
        // The edit dialog must reopen with Recurring Meeting ticked, and the rename must keep the
        // Daily type on the stored meeting.
        assertTrue(fx(() -> find(CheckBox.class, box -> "Recurring Meeting".equals(box.getText())).isSelected()));
        // The topic field is found by its current text and changed on the JavaFX thread.
        fx(() -> { find(TextField.class, f -> "Daily standup".equals(f.getText())).setText("Team standup"); return null; });
        click("Save");
        window(CustomAlert.class);
        assertNotNull(labeled("Meeting Team standup updated successfully."));
        click("Ok");
        card(SlidingCard.class, "Team standup");
        assertEquals(RecurringType.Daily, stored("Team standup").getSetting().getRecurring().getType());
    }

    @Test
    @Order(5)
    void deletingFromTheHomeCardRemovesTheMeeting() {
        more(card(SlidingCard.class, "Design review"));
        click("Delete");
        window(CustomAlert.class);
        assertNotNull(labeled("Meeting Design review deleted successfully."));
        click("Ok");
        // Removal is polled after the alert closes, and the repository and the Meeting tab must
        // lose the meeting as well.
        waitFor("the card to go", () -> find(SlidingCard.class, c -> has(c, "Design review")) == null);
        assertNull(stored("Design review"));
        click("Meeting");
        // Waiting for the remaining card first makes sure the list has rendered before the deleted
        // one is checked as absent.
        card(MeetingCard.class, "Team standup");
        assertNull(fx(() -> find(MeetingCard.class, c -> has(c, "Design review"))));
    }

    /** Waits for a card of the type showing the topic. */
    private static <T extends Node> T card(Class<T> type, String topic) {
        // node waits until a node of the type passes the check, then returns it.
        return node(type, card -> has(card, topic));
    }

    private static boolean has(Node card, String topic) {
        // Matches the exact text only, so a topic that merely contains the given one does not
        // count.
        return find(Labeled.class, label -> topic.equals(label.getText()) && isIn(label, card)) != null;
    }

    private static void more(SlidingCard card) {
        // The button is found and fired on the JavaFX thread; fire runs its action without a mouse
        // event.
        Button more = fx(() -> find(Button.class, b -> b.getStyleClass().contains("sliderMoreButton") && isIn(b, card)));
        fx(() -> { more.fire(); return null; });
    }

    private static boolean isIn(Node node, Node parent) {
        // Walks up from the node itself, so a node counts as inside itself, and the walk returns
        // false once it passes the root.
        for (Node n = node; n != null; n = n.getParent()) if (n == parent) return true;
        return false;
    }

    private static Conference stored(String topic) {
        // Returns null when no stored meeting has that name; with duplicates, the first in the
        // repository's list is returned.
        return fx(() -> ScheduledMeetingRepository.getInstance().getScheduleConferenceList().stream()
                .filter(c -> topic.equals(c.getName())).findFirst().orElse(null));
    }
}
