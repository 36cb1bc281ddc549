/*
 * Builds a JavaFX form panel for marking a meeting as recurring and choosing its pattern, and
 * converts between those controls and a RecurringSetting. The constructor first builds the control
 * tree and then attaches listeners. The listeners keep visibility and enabled state in step with
 * the chosen recurrence type, monthly option and end mode. parseRecurringSettings reads the
 * controls into a new RecurringSetting, converting the end date through a named time zone, while
 * setValues pushes a conference's saved setting back into the same controls.
 */
package com.solnetro.ui.schedule;

import com.solnetro.conference.Conference;
import com.solnetro.conference.cache.repository.TimeZoneRepository;
import com.solnetro.conference.util.date_time.TimeHelper;
import com.solnetro.conference.util.date_time.WeekDay;
import com.solnetro.conference.util.date_time.ZoneInfo;
import com.solnetro.conference.util.recurring_meeting_scheduler.MonthlyOccursOn;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringSetting;
import com.solnetro.conference.util.recurring_meeting_scheduler.RecurringType;
import com.solnetro.conference.util.recurring_meeting_scheduler.WeekNumber;
import com.solnetro.ui.custom_components.combobox.CustomComboBox;
import com.solnetro.ui.custom_components.region.HorizontalSpace;
import com.solnetro.ui.custom_components.region.VerticalSpace;
import com.solnetro.ui.custom_components.toggle.WeekDayToggle;
import com.solnetro.ui.schedule.util.DateConverter;
import com.solnetro.ui.util.UIHelper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VBox whose only direct children are a spacer, the recurring checkbox and the options block, so
 * callers can place it as a single node.
 */
public class RecurringView extends VBox {
    public static final int ENUM_SELECTOR_WIDTH = 108;                                                              // Daily, Weekly, Monthly combo
    public static final int NUMERICAL_SELECTOR_WIDTH = 60;                                                          // numeric value selectors
    public static final int LABEL_WIDTH = 90;                                                                       // fixed width of the row labels
    public static final int QUARTER_ENUM_WIDTH = 90;
    public static final int WEEK_DAY_ENUM_WIDTH = 116;
    public static final int HBOX_SPACINGS = 10;
    public static final int END_PICKER_WIDTH = 248;                                                                 // end date

    /**
     * Interval lists swapped into intervalSelector by the type listener; the daily list is loaded
     * first because the form starts on Daily.
     */
    private static final Integer[] repeatWeeks = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};                           // weekly interval provider
    private static final Integer[] repeatMonths = {1, 2, 3};                                                        // monthly interval provider
    private static final Integer[] repeatDays = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};                // daily interval provider
    /**
     * Choices for "After N occurrences", 1 to 20; 7 is preselected when the combo is built.
     */
    private static final Integer[] howManyOccurrences = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    /**
     * Offers 1 to 31 for every month, whatever that month's length.
     */
    private static final Integer[] monthDays = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31};
    /**
     * BY and AFTER serve both as radio labels and as the keys setValues passes to
     * selectDesiredToggle, so changing either text changes which toggle gets restored.
     */
    public static final String BY = "By";
    public static final String AFTER = "After";
    private CheckBox recurringCheck;
    private CustomComboBox<RecurringType> recurrenceTypeCombo;
    private CustomComboBox<Integer> intervalSelector;
    private Label repeatSelectorLabel;

    private DatePicker endOccurrencePicker;
    private CustomComboBox<Integer> howManyOccurrence;
    private RadioButton endByDateRadio;

    private RadioButton monthlyDateSelectorRadio;
    private RadioButton monthlyWeekSelectorRadio;
    private CustomComboBox<Integer> totalDaysOfMonthCombo;
    private CustomComboBox<WeekNumber> quarterOfMonthCombo;
    private CustomComboBox<WeekDay> weekDayCombo;

    private VBox recurringOptionVbox;
    private HBox occursOnHbox;                  // to switch DAILY, WEEKLY, MONTHLY occurrence
    private HBox toggleButtonHbox;              // for weekly toggle buttons
    private VBox monthlyOptionVbox;             // holds two choices for monthly occurrence
    private List<WeekDayToggle> toggleButtons;
    private ToggleGroup endByDateToggleGroup;

    private final Logger logger;

    /**
     * createView must run before setActions because the listeners attach to fields that createView
     * assigns.
     */
    public RecurringView() {
        this.logger = LoggerFactory.getLogger(RecurringView.class);
        createView();
        setActions();
    }

    /**
     * Creates every control, fills in defaults taken from today's date and hides the parts that
     * depend on the checkbox or the recurrence type.
     */
    private void createView() {
        // Read once, so the preselected weekday toggle and day of month both reflect the moment
        // the view is built.
        Calendar calendar = Calendar.getInstance();

        recurringCheck = new CheckBox("Recurring Meeting");
        recurringCheck.getStyleClass().add("checkbox");

        Label recurrenceLabel = UIHelper.createLabel("Recurrence");
        recurrenceLabel.setMinWidth(LABEL_WIDTH);
        recurrenceLabel.setMaxWidth(LABEL_WIDTH);
        // Daily is the initial type, so the interval combo below starts with repeatDays and the
        // "day" label; the type listener fires only on later changes and would not set these up
        // itself.
        recurrenceTypeCombo = new CustomComboBox<>(ENUM_SELECTOR_WIDTH, 32, RecurringType.values(), RecurringType.Daily, ComboBox.class.getSimpleName());
        recurrenceTypeCombo.setEditable(false);
        HBox recurrenceTypeHbox = new HBox(recurrenceLabel, recurrenceTypeCombo);

        Label repeatEveryLabel = UIHelper.createLabel("Repeat every");
        repeatEveryLabel.setMinWidth(LABEL_WIDTH);
        repeatEveryLabel.setMaxWidth(LABEL_WIDTH);
        intervalSelector = new CustomComboBox<>(NUMERICAL_SELECTOR_WIDTH, 32, repeatDays, 1, ComboBox.class.getSimpleName());
        intervalSelector.setEditable(false);
        repeatSelectorLabel = UIHelper.createLabel("day");
        HBox repeatSelectorHbox = new HBox(repeatEveryLabel, intervalSelector, new HorizontalSpace(HBOX_SPACINGS), repeatSelectorLabel);

        Label occursOn = UIHelper.createLabel("Occurs on");
        occursOn.setMinWidth(LABEL_WIDTH);
        occursOn.setMaxWidth(LABEL_WIDTH);

        //Weekday ToggleButtons
        WeekDay[] dayList = WeekDay.values();
        toggleButtons = new ArrayList<>();
        for (WeekDay weekDay: dayList) {
            WeekDayToggle toggle = new WeekDayToggle(weekDay);
            toggleButtons.add(toggle);
            // Preselects today's weekday, which works only if getNumber uses Calendar's numbering,
            // where Sunday is 1 and Saturday is 7.
            if (weekDay.getNumber() == calendar.get(Calendar.DAY_OF_WEEK))
                toggle.setSelected(true);
        }

        toggleButtonHbox = new HBox();
        for (ToggleButton toggleButton : toggleButtons) toggleButtonHbox.getChildren().add(toggleButton);
        toggleButtonHbox.setSpacing(8);
        // The weekday toggles are shown only once Weekly is chosen.
        UIHelper.setVisible(toggleButtonHbox, false);                                                               //toggle buttons should not be visible initially

        //Monthly Scheduler
        ToggleGroup monthlyOptionToggle = new ToggleGroup();                                                        // monthly date selector
        monthlyDateSelectorRadio = new RadioButton("Day");
        monthlyDateSelectorRadio.getStyleClass().add("radiob");
        // The day option starts selected, so the week-of-month combos are disabled by hand below;
        // the radio listener reacts only to later changes.
        monthlyDateSelectorRadio.setSelected(true);
        monthlyDateSelectorRadio.setToggleGroup(monthlyOptionToggle);
        // Preselects today's day of month; for example, on the 31st the combo shows 31.
        totalDaysOfMonthCombo = new CustomComboBox<>(NUMERICAL_SELECTOR_WIDTH, 32, monthDays, calendar.get(Calendar.DAY_OF_MONTH), ComboBox.class.getSimpleName());           //initialize with current day
        totalDaysOfMonthCombo.setEditable(false);
        HBox monthlyDaySelectorHbox = new HBox(monthlyDateSelectorRadio, new HorizontalSpace(HBOX_SPACINGS), totalDaysOfMonthCombo, new HorizontalSpace(HBOX_SPACINGS), UIHelper.createLabel("of the month"));
        monthlyDaySelectorHbox.setAlignment(Pos.CENTER_LEFT);

        // Has an empty label because the two combos that follow describe this option.
        monthlyWeekSelectorRadio = new RadioButton("");
        monthlyWeekSelectorRadio.getStyleClass().add("radiob");
        monthlyWeekSelectorRadio.setSelected(false);
        monthlyWeekSelectorRadio.setToggleGroup(monthlyOptionToggle);
        WeekNumber[] weekNumbers = WeekNumber.values();
        quarterOfMonthCombo = new CustomComboBox<>(QUARTER_ENUM_WIDTH, 32, weekNumbers, weekNumbers[0], ComboBox.class.getSimpleName());
        quarterOfMonthCombo.setEditable(false);
        quarterOfMonthCombo.setDisable(true);

        weekDayCombo = new CustomComboBox<>(WEEK_DAY_ENUM_WIDTH, 32, dayList, dayList[0], ComboBox.class.getSimpleName());
        weekDayCombo.setEditable(false);
        weekDayCombo.setDisable(true);
        HBox monthlyWeekSelectorHbox = new HBox(monthlyWeekSelectorRadio, new HorizontalSpace(HBOX_SPACINGS), quarterOfMonthCombo, new HorizontalSpace(HBOX_SPACINGS), weekDayCombo, new HorizontalSpace(HBOX_SPACINGS), UIHelper.createLabel("of the month"));
        monthlyWeekSelectorHbox.setAlignment(Pos.CENTER_LEFT);
        monthlyOptionVbox = new VBox(monthlyDaySelectorHbox, monthlyWeekSelectorHbox);
        UIHelper.setVisible(monthlyOptionVbox, false);
        monthlyOptionVbox.setSpacing(12);
        VBox monthAndWeekOccurrence = new VBox(toggleButtonHbox, monthlyOptionVbox);
        occursOnHbox = new HBox(occursOn, monthAndWeekOccurrence);
        // The whole "Occurs on" row is hidden because the starting type, Daily, has no occurrence
        // options.
        UIHelper.setVisible(occursOnHbox, false);

        Label endDateLabel = UIHelper.createLabel("End date");
        endDateLabel.setMinWidth(LABEL_WIDTH);
        endDateLabel.setMaxWidth(LABEL_WIDTH);
        endOccurrencePicker = new DatePicker();
        endOccurrencePicker.setMinSize(END_PICKER_WIDTH, 32);
        endOccurrencePicker.setMaxSize(END_PICKER_WIDTH, 32);
        // The text field cannot be typed into, so the end date comes only from the picker's popup,
        // and the DateConverter below controls how it is shown.
        endOccurrencePicker.getEditor().setMouseTransparent(true);
        endOccurrencePicker.getStyleClass().add("datePicker");
        endOccurrencePicker.setValue(LocalDate.now());
        endOccurrencePicker.setConverter(new DateConverter());
        endOccurrencePicker.setEditable(false);
        endOccurrencePicker.getEditor().setOnMouseClicked((MouseEvent event) -> endOccurrencePicker.show());
        endByDateToggleGroup = new ToggleGroup();
        endByDateRadio = new RadioButton(BY);
        endByDateRadio.getStyleClass().add("radiob");
        endByDateRadio.setToggleGroup(endByDateToggleGroup);
        // End-by-date is the default, so the occurrence combo starts disabled to match.
        endByDateRadio.setSelected(true);
        RadioButton endByOccurrenceRadio = new RadioButton(AFTER);
        endByOccurrenceRadio.getStyleClass().add("radiob");
        endByOccurrenceRadio.setToggleGroup(endByDateToggleGroup);
        endByOccurrenceRadio.setSelected(false);

        howManyOccurrence = new CustomComboBox<>(NUMERICAL_SELECTOR_WIDTH, 32, howManyOccurrences, 7, ComboBox.class.getSimpleName());
        howManyOccurrence.setEditable(false);
        howManyOccurrence.setDisable(true);
        HBox occurrenceSelectorHbox = new HBox(endDateLabel, endByDateRadio, new HorizontalSpace(HBOX_SPACINGS), endOccurrencePicker, new HorizontalSpace(HBOX_SPACINGS), endByOccurrenceRadio, new HorizontalSpace(HBOX_SPACINGS), howManyOccurrence, new HorizontalSpace(HBOX_SPACINGS), UIHelper.createLabel("Occurrences"));
        occurrenceSelectorHbox.setAlignment(Pos.CENTER_LEFT);

        VBox occurrenceHolder = new VBox(recurrenceTypeHbox, new VerticalSpace(12), repeatSelectorHbox);
        recurringOptionVbox = new VBox(new VerticalSpace(12), occurrenceHolder, new VerticalSpace(12), occursOnHbox, new VerticalSpace(12), occurrenceSelectorHbox);
        // Every recurring option stays hidden until the checkbox is ticked.
        UIHelper.setVisible(recurringOptionVbox, false);
        getChildren().addAll(new VerticalSpace(6), recurringCheck, recurringOptionVbox);
    }

    /**
     * Adds listeners that only show, hide, enable or disable controls and refill the interval
     * list; they write nothing into a RecurringSetting.
     */
    private void setActions() {
        recurringCheck.selectedProperty().addListener((obs, oldV, newV) -> UIHelper.setVisible(recurringOptionVbox, newV));       //checkbox works as show/hide recurring settings action
        // Each type change refills the interval combo with that type's range and relabels the
        // unit. Monthly shows the monthly block and hides the weekday toggles, Weekly does the
        // reverse, and Daily hides the parent row, which covers both.
        recurrenceTypeCombo.valueProperty().addListener((obs, oldV, newV) -> {
            switch (newV) {
                case Weekly:
                    intervalSelector.resetItems(repeatWeeks, 0);
                    repeatSelectorLabel.setText("week");
                    UIHelper.setVisible(occursOnHbox, true);
                    UIHelper.setVisible(monthlyOptionVbox, false);
                    UIHelper.setVisible(toggleButtonHbox, true);
                    break;
                case Monthly:
                    intervalSelector.resetItems(repeatMonths, 0);
                    repeatSelectorLabel.setText("month");
                    UIHelper.setVisible(occursOnHbox, true);
                    UIHelper.setVisible(monthlyOptionVbox, true);
                    UIHelper.setVisible(toggleButtonHbox, false);
                    break;
                case Daily:
                    intervalSelector.resetItems(repeatDays, 0);
                    repeatSelectorLabel.setText("day");
                    UIHelper.setVisible(occursOnHbox, false);
                    break;
            default:
                break;
            }
        });

        // Only the day radio has a listener: both radios share one toggle group, so choosing the
        // week radio deselects this one and runs the else branch, which enables the week-of-month
        // and weekday combos.
        monthlyDateSelectorRadio.selectedProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                totalDaysOfMonthCombo.setDisable(false);
                quarterOfMonthCombo.setDisable(true);
                weekDayCombo.setDisable(true);
            }
            else {
                totalDaysOfMonthCombo.setDisable(true);
                quarterOfMonthCombo.setDisable(false);
                weekDayCombo.setDisable(false);
            }
        });
        // Same pattern for the end mode: selecting "After" deselects "By", which disables the date
        // picker and enables the occurrence count.
        endByDateRadio.selectedProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                endOccurrencePicker.setDisable(false);
                howManyOccurrence.setDisable(true);
            }
            else {
                endOccurrencePicker.setDisable(true);
                howManyOccurrence.setDisable(false);
            }
        });
    }

    /**
     * Returns null when the checkbox is unticked, so callers must handle null. zoneName is used
     * only when the end is a date, to turn the picked day into a stored time.
     */
    public RecurringSetting parseRecurringSettings(String zoneName) {
        if (!recurringCheck.isSelected())
            return null;
        RecurringSetting recurring = new RecurringSetting();
        recurring.setEnabled(true);
        logger.debug("Recurring type is {}", recurrenceTypeCombo.getValue());
        // The type is stored first because the switch below branches on the value read back from
        // the setting.
        recurring.setType(recurrenceTypeCombo.getValue());
        MonthlyOccursOn monthlyOccursOn;

        //parse checkeditem
        switch (recurring.getType()) {
            case Weekly:
                // Adds the selected days in toggle order, which is WeekDay.values() order; if no
                // toggle is selected, none are added.
                for (WeekDayToggle toggleButton : toggleButtons) {
                    if (toggleButton.isSelected()) recurring.addWeeklyOccursOn(toggleButton.getWeekDay());
                }
                break;
            case Monthly:
                monthlyOccursOn = new MonthlyOccursOn();
                recurring.setMonthlyOccursOn(monthlyOccursOn);
                // The day variant clears the week fields, and the week variant sets dayNumber to
                // 0; setValues relies on that 0 (dayNumber > 0) to tell the two apart.
                if (monthlyDateSelectorRadio.isSelected()) {
                    monthlyOccursOn.setWeekNumber(null);
                    monthlyOccursOn.setWeekDay(null);
                    monthlyOccursOn.setDayNumber(totalDaysOfMonthCombo.getValue());
                }
                else {
                    monthlyOccursOn.setDayNumber(0);
                    monthlyOccursOn.setWeekNumber(quarterOfMonthCombo.getValue());
                    monthlyOccursOn.setWeekDay(weekDayCombo.getValue());
                }
                logger.debug("monthly info parsed");
                break;
        default:
            break;
        }

        // Stored for every type; its meaning (days, weeks or months) comes from the type set
        // above.
        recurring.setInterval(intervalSelector.getValue());
        // Only one end mode is written; setValues later treats an endByDate greater than 0 as the
        // date mode.
        if (endByDateRadio.isSelected())
            recurring.setEndByDate(getEndTime(zoneName));
        else
            recurring.setEndByOccurrence(howManyOccurrence.getValue());
        return recurring;
    }

    /**
     * Converts the picked date to the end of that day, the fixed time "11:59 PM", in the zone
     * looked up by name, so a meeting on the end date itself still falls before the limit.
     */
    private long getEndTime(String zoneName) {
        LocalDate localDate = endOccurrencePicker.getValue();
        String time = "11:59 PM";
        ZoneInfo zoneInfo = TimeZoneRepository.getInstance().getZone(zoneName);
        return TimeHelper.getConvertedTime(localDate, time, zoneInfo);
    }

    /**
     * Initializes recurring-view according to given conference.
     * @param conference - if its recurring-settings are null or disabled, return
     */
    public void setValues(Conference conference) {
        // Expects conference.getSetting() to be non-null; a missing or disabled recurring setting
        // leaves the form at its defaults.
        RecurringSetting recurring = conference.getSetting().getRecurring();
        if (recurring == null || !recurring.isEnabled())
            return;

        recurringCheck.setSelected(true);
        // Changing the type fires the type listener, which refills the interval list, so the
        // interval has to be set after this line or its value would be replaced.
        recurrenceTypeCombo.setValue(recurring.getType());
        intervalSelector.setValue(recurring.getInterval());
        // An end date greater than 0 selects the "By" mode; otherwise the stored occurrence count
        // is restored under "After".
        if (recurring.getEndByDate() > 0) {
            UIHelper.selectDesiredToggle(endByDateToggleGroup, BY);
            // Converts the stored end time back to a calendar date in the conference's own zone,
            // mirroring getEndTime.
            endOccurrencePicker.setValue(TimeHelper.getLocalDate(recurring.getEndByDate(), TimeZoneRepository.getInstance().getZone(conference.getZoneName())));
        }
        else {
            UIHelper.selectDesiredToggle(endByDateToggleGroup, AFTER);
            howManyOccurrence.setValue(recurring.getEndByOccurrence());
        }

        switch (recurring.getType()) {
            case Weekly:
                final List<WeekDay> weekDays = recurring.getWeeklyOccursOn();

                //first initialize all to false
                for (WeekDayToggle button : toggleButtons)
                    button.setSelected(false);

                // Matches each saved day against every toggle; a day listed twice just selects the
                // same toggle again.
                for (WeekDay weekDay: weekDays) {
                    for (WeekDayToggle button: toggleButtons) {
                        if (button.getWeekDay().equals(weekDay))
                            button.setSelected(true);
                    }
                }
                break;
            case Monthly:
                MonthlyOccursOn monthlyOccursOn = recurring.getMonthlyOccursOn();
                // A dayNumber greater than 0 means the "Day N of the month" option, matching the 0
                // that parseRecurringSettings writes for the week variant; a Monthly setting must
                // carry a non-null MonthlyOccursOn here.
                if (monthlyOccursOn.getDayNumber() > 0) {
                    monthlyDateSelectorRadio.setSelected(true);
                    totalDaysOfMonthCombo.setValue(monthlyOccursOn.getDayNumber());
                }
                else {
                    // Selecting the week radio deselects the day radio in the shared group, and
                    // that radio's listener then enables the week-of-month and weekday combos.
                    monthlyWeekSelectorRadio.setSelected(true);
                    quarterOfMonthCombo.setValue(monthlyOccursOn.getWeekNumber());
                    weekDayCombo.setValue(monthlyOccursOn.getWeekDay());
                }
                break;
        default:
            break;
        }
    }

    /**
     * Reports only the checkbox state, without building a RecurringSetting.
     */
    public boolean getRecurring() {
        return recurringCheck.isSelected();
    }
}
