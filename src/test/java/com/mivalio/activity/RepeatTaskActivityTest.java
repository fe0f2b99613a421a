/*
 * Tests the repetition picker: weekly mode by default, validation messages shown in an alert, the
 * live summary text, and the RepeatTaskModel returned under "repeat_task_detail" when a save is
 * accepted. Two helpers help drive the screen: saveRefused expects a refused save and returns its
 * message, and chooseMode picks a mode from the list dialog. The end date for a number of weekly
 * occurrences is also checked by calling Dependencies.getEndDateForOccurance directly on a worker
 * thread with a timeout.
 */
package com.mivalio.activity;

import static com.mivalio.activity.PaymentMethodActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.Dependencies;
import com.mivalio.models.repeatTask.RepeatTaskModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class RepeatTaskActivityTest extends AppTestBase {
    private RepeatTaskActivity repeat;

    @Before
    public void open() {
        // The screen is launched without extras, so every test starts from the default weekly
        // rule.
        repeat = Robolectric.buildActivity(RepeatTaskActivity.class).setup().get();
    }

    /**
     * A refused save keeps the screen open and reports why in an alert. The alert is dismissed
     * before returning.
     */
    private String saveRefused() {
        tap(repeat.findViewById(R.id.btnSaveRepetition));
        assertFalse(repeat.isFinishing());
        Dialog alert = ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(R.id.tvMessage)).getText().toString();
        alert.dismiss();
        return message;
    }

    /**
     * Modes are list positions: in these tests 0 is Daily and 3 is Yearly.
     */
    private void chooseMode(int position) {
        tap(repeat.findViewById(R.id.etRepeatMode));
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.lvCommonListItems);
        shadowOf(modes).performItemClick(position);
    }

    @Test
    public void savesAWeeklyScheduleEndingOnADate() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Builds the end date as day/month/year without zero padding; Calendar.MONTH counts from
        // 0, hence the +1. For example, 5 March 2024 gives "5/3/2024".
        String endDate = tomorrow.get(Calendar.DAY_OF_MONTH) + "/" + (tomorrow.get(Calendar.MONTH) + 1) + "/" + tomorrow.get(Calendar.YEAR);
        assertEquals("Weekly", text(repeat, R.id.etRepeatMode));
        // A weekly rule with no day selected is refused.
        assertEquals("Please select at least one day of the week", saveRefused());
        tap(repeat.findViewById(R.id.tvMonday));
        tap(repeat.findViewById(R.id.tvFriday));
        // The default end date is tomorrow, and the summary lists the selected days in short form.
        assertEquals("Weekly on Mon, Fri till " + endDate, text(repeat, R.id.etSummary));

        tap(repeat.findViewById(R.id.btnSaveRepetition));
        assertTrue(repeat.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(repeat).getResultCode());
        RepeatTaskModel model = shadowOf(repeat).getResultIntent().getParcelableExtra("repeat_task_detail");
        // There are seven flags, one per day. Monday and Friday set indexes 1 and 5, so index 0 is
        // Sunday.
        assertEquals(Arrays.asList(0, 1, 0, 0, 0, 1, 0), model.getRepeatTaskWeekDays());
        assertTrue(model.isEndsOn());
        assertEquals(endDate, model.getEndsOnDateString());
        assertEquals("Weekly on Mon, Fri till " + endDate, model.getSummary());
    }

    @Test
    public void checksTheOccurrencesAndTheEndDate() {
        chooseMode(3);
        assertEquals("Yearly", text(repeat, R.id.etRepeatMode));
        ((RadioButton) repeat.findViewById(R.id.rbEndsAfter)).setChecked(true);
        assertFalse(((RadioButton) repeat.findViewById(R.id.rbEndsOn)).isChecked());
        // The occurrence count is validated in three steps: empty, below 2, and above the yearly
        // limit of 2.
        assertEquals("Please enter the number of occurrences", saveRefused());
        EditText occurrences = repeat.findViewById(R.id.etEndsAfterOccurence);
        occurrences.setText("1");
        assertEquals("The number of occurrences must be at least 2", saveRefused());
        occurrences.setText("3");
        assertEquals("A yearly rule can repeat at most 2 times", saveRefused());

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Calls the date callback directly with yesterday's date, using Calendar's zero-based
        // month. A past date is rejected with an alert.
        repeat.onDateSet(null, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        assertEquals("Please select a valid date", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());

        // After switching to Daily, five occurrences are accepted, even though three were refused
        // for Yearly.
        chooseMode(0);
        occurrences.setText("5");
        assertEquals("Daily till 5 occurrences", text(repeat, R.id.etSummary));
        tap(repeat.findViewById(R.id.btnSaveRepetition));
        RepeatTaskModel model = shadowOf(repeat).getResultIntent().getParcelableExtra("repeat_task_detail");
        assertEquals(5, model.getEndsAfterOccurances());
        assertTrue(model.isEndsAfter());
    }

    @Test
    public void aWeeklyRuleEndsAfterItsOccurrencesAndOneWithoutDaysOnItsFirstDay() throws Exception {
        Calendar monday = Calendar.getInstance();
        // Sets Monday 1 January 2024 at 10:00; the milliseconds keep the current clock's value.
        monday.set(2024, Calendar.JANUARY, 1, 10, 0, 0);
        // With Monday and Friday selected, three occurrences fall on Mon 1, Fri 5 and Mon 8. The
        // end is therefore the last moment of 8 January.
        assertEquals("2024-01-08 23:59:59", endAfterOccurrences(monday, Arrays.asList(0, 1, 0, 0, 0, 1, 0), 3));
        // With no day selected, the rule ends on its start day.
        assertEquals("2024-01-01 23:59:59", endAfterOccurrences(monday, Arrays.asList(0, 0, 0, 0, 0, 0, 0), 3));
    }

    /** The end date of a weekly rule from the start with these week days, as the app works it out; fails after 5 s. */
    private String endAfterOccurrences(Calendar start, java.util.List<Integer> weekDays, int occurrences) throws Exception {
        // The weekdays are passed as a fresh ArrayList rather than the fixed-size list from
        // Arrays.asList.
        RepeatTaskModel model = new RepeatTaskModel(start.getTimeInMillis(), "Weekly", new ArrayList<>(weekDays),
                false, true, "", null, occurrences, "");
        // The calculation runs on a separate daemon thread. If it never returns, get throws
        // TimeoutException after five seconds instead of blocking the test, and the stuck thread
        // does not keep the JVM alive.
        FutureTask<String> end = new FutureTask<>(() -> Dependencies.getEndDateForOccurance(repeat, start.getTime(), model));
        Thread worker = new Thread(end);
        worker.setDaemon(true);
        worker.start();
        return end.get(5, TimeUnit.SECONDS);
    }
}
