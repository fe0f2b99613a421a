/*
 * Drives the screen that lists the projected dates of a recurring order's rule and checks its rows
 * and the requests the test backend records. Setup signs in, seeds orders, looks up the rule
 * behind one seeded recurring order and launches the screen with the user data and that order as
 * extras. Tests select rows, pick a skip option in a dialog and wait for the list to be fetched
 * again before checking the rule. The rule is read after the app's requests, so the assertions
 * depend on it showing the backend's state.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.backend.Tasks;
import com.mivalio.backend.Users;
import com.mivalio.models.alltaskdata.Data;
import com.mivalio.models.userdata.UserData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class RecurringRuleActivityTest extends AppTestBase {
    private Users.User user;
    /**
     * Holds the exceptions and active flag the tests check once the app has sent its add, remove
     * or delete requests.
     */
    private Tasks.Rule rule;
    private RecurringRuleActivity activity;

    /** Opens the rule of the seeded recurring order as the order list's recurring icon does. */
    @Before
    public void open() {
        user = signedInUser();
        // Takes the first entry of the third group that seed returns; its recurring_id names the
        // rule to look up.
        JsonObject task = Tasks.of(backend).seed(user.userId).get(2).get(0);
        rule = Tasks.of(backend).rule(task.get("recurring_id").getAsString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecurringRuleActivity.class);
        intent.putExtra(UserData.class.getName(), userDataOf(user));
        intent.putExtra("current_task", new Gson().fromJson(task, Data.class));
        // Loading the rows is asynchronous, so the screen is not ready when setup() returns.
        activity = Robolectric.buildActivity(RecurringRuleActivity.class, intent).setup().get();
        // Four rows are expected, and the tests index rows 0 to 3 on that basis.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rvRecurringTask);
    }

    /**
     * Measures and lays out the list in a 1080 by 4000 frame so the rows the tests use get bound
     * view holders. A row outside the laid-out area has no holder, and the call would then throw
     * NullPointerException.
     */
    private View row(int position) {
        list().measure(0, 0);
        list().layout(0, 0, 1080, 4000);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits until the app has shown the list that the backend sent for that request. */
    private void refreshed(int views) {
        // The count includes the load made during setup, so the first refresh after a skip is
        // request 2. The label check waits until the selection count is cleared from the cancel
        // label.
        waitFor(() -> backend.requests("view_vendor_recurring_task").size() == views
                && activity.getString(R.string.cancel_selected).equals(((TextView) activity.findViewById(R.id.tvCancelSelected)).getText().toString()));
    }

    /**
     * The option is the row id of the skip choice: rlDisableOnly or rlCancelSelected in these
     * tests.
     */
    private void skipSelected(int option) {
        tap(activity.findViewById(R.id.tvCancelSelected));
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(option));
        tap(dialog.findViewById(R.id.dialog_radio_buttons_btn_ok));
    }

    @Test
    public void showsProjectedDatesAndSkipsSelectedOnes() {
        // The first projected date is tomorrow. It is shown as, for example, "05 Mar, 2024", with
        // the full English weekday name below it.
        LocalDate first = LocalDate.now().plusDays(1);
        assertEquals(first.format(DateTimeFormatter.ofPattern("dd MMM, yyyy", Locale.ENGLISH)),
                ((TextView) row(0).findViewById(R.id.tvRecurringDate)).getText().toString());
        assertEquals(first.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)),
                ((TextView) row(0).findViewById(R.id.tvRecurringDay)).getText().toString());

        tap(row(1).findViewById(R.id.rlContent));
        tap(row(2).findViewById(R.id.rlContent));
        // Selecting two rows appends the count "(2)" to the cancel label.
        assertTrue(((TextView) activity.findViewById(R.id.tvCancelSelected)).getText().toString().endsWith("(2)"));
        skipSelected(R.id.rlDisableOnly);
        refreshed(2);
        // Skipping with rlDisableOnly sends carry_forward "0". It adds one exception per selected
        // row and keeps four rows.
        assertEquals("0", backend.requests("add_vendor_recurring_exceptions").get(0).param("carry_forward"));
        assertEquals(2, rule.exceptions.size());
        assertEquals(4, list().getAdapter().getItemCount());

        tap(row(3).findViewById(R.id.rlContent));
        // Skipping with rlCancelSelected sends carry_forward "1", and the list grows to five rows.
        // The wait is on the row count, not on refreshed.
        skipSelected(R.id.rlCancelSelected);
        waitFor(() -> list().getAdapter().getItemCount() == 5);
        assertEquals("1", backend.requests("add_vendor_recurring_exceptions").get(1).param("carry_forward"));
        // Once that refresh is done, the cancel label has no count again.
        assertEquals(activity.getString(R.string.cancel_selected), ((TextView) activity.findViewById(R.id.tvCancelSelected)).getText().toString());
    }

    @Test
    public void restoresASkippedDate() {
        tap(row(1).findViewById(R.id.rlContent));
        skipSelected(R.id.rlDisableOnly);
        refreshed(2);
        // Tapping a row that has already been skipped restores it rather than selecting it, and
        // this causes a third list request.
        tap(row(1).findViewById(R.id.rlContent));
        waitFor(() -> backend.requests("view_vendor_recurring_task").size() == 3);
        // Row 1 holds the date eight days from today, and that date is the value sent to the
        // remove request.
        assertEquals(LocalDate.now().plusDays(8).toString(), backend.requests("remove_vendor_recurring_exceptions").get(0).param("exceptions"));
        assertTrue(rule.exceptions.isEmpty());
    }

    @Test
    public void deleteConfirmsAndReturnsTheMessage() {
        tap(activity.findViewById(R.id.tvDeleteRule));
        // Deleting needs confirmation in the options dialog first.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOptionsPositive));
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The screen finishes with RESULT_OK, puts the message under key_message, and the backend
        // marks the rule inactive.
        assertEquals("The recurring rule has been deleted.", shadowOf(activity).getResultIntent().getStringExtra("key_message"));
        assertTrue(!rule.active);
    }
}
