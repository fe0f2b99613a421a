/*
 * Tests the order list screen against the fake backend. Most tests sign in a user, seed orders
 * through Tasks, save the app configuration, and open AllTasksActivity with that user's data. They
 * then read rows from the screen's RecyclerView. Rows appear only after the list request answers,
 * so openOrders polls before any row is read. row forces a layout so view holders exist even for
 * positions an unsized view would never bind. The tests check row texts, taps that open the
 * details or the recurring rule, status labels, and the empty state.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.Constants;
import com.mivalio.backend.Tasks;
import com.mivalio.backend.Users;
import com.mivalio.models.Job;
import com.mivalio.models.alltaskdata.Data;
import com.mivalio.models.userdata.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class AllTasksActivityTest extends AppTestBase {

    /** Opens the order list of the user data as the side menu does and waits for its rows. */
    static AllTasksActivity openOrders(UserData userData) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AllTasksActivity.class);
        intent.putExtra(UserData.class.getName(), userData);
        AllTasksActivity activity = Robolectric.buildActivity(AllTasksActivity.class, intent).setup().get();
        // A non-empty adapter alone is not enough: child views must also exist, or row() would
        // find no holder to read.
        waitFor(() -> rows(activity).getAdapter().getItemCount() > 0 && rows(activity).getChildCount() > 0);
        return activity;
    }

    static RecyclerView rows(Activity activity) {
        return activity.findViewById(R.id.rvAllTasks);
    }

    static View row(Activity activity, int position) {
        RecyclerView recyclerView = rows(activity);
        // Without this measure and a tall layout, findViewHolderForAdapterPosition returns null
        // for unbound positions, and the next line would throw a NullPointerException.
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1080, 5000);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsOrdersOpensDetailsAndRuleAndRefreshes() {
        Users.User user = signedInUser();
        // The seeded groups are returned so later asserts can compare ids: group 0 is the pair
        // shown at row 3, and group 2 is the recurring order at row 1.
        List<List<JsonObject>> orders = Tasks.of(backend).seed(user.userId);
        saveAppConfig();
        AllTasksActivity activity = openOrders(userDataOf(user));

        // Seeding yields four list rows, so positions 0 to 3 are valid below.
        assertEquals(4, rows(activity).getAdapter().getItemCount());
        // Row 3 is a pickup-and-delivery pair: P marks the pickup time, D the delivery time, and
        // the OTP view ends with the seeded code.
        View pair = row(activity, 3);
        assertEquals("P - 10 May 2030, 09:30 AM", text(pair, R.id.tvPickupDate));
        assertEquals("12 MG Road, Bengaluru", text(pair, R.id.tvPickupAddress));
        assertEquals("D - 10 May 2030, 10:30 AM", text(pair, R.id.tvDeliveryDate));
        assertEquals("44 Church Street, Bengaluru", text(pair, R.id.tvDeliveryAddress));
        assertEquals(View.VISIBLE, pair.findViewById(R.id.tvPickupOtp).getVisibility());
        assertTrue(text(pair, R.id.tvPickupOtp).endsWith("4821"));
        assertEquals("Started", text(pair, R.id.tvOrderStatus));
        assertEquals(View.GONE, pair.findViewById(R.id.ivRecurring).getVisibility());
        // Row 0 shows its extra deliveries as a count followed by the more_delivery string, here
        // "1 ".
        assertEquals("1 " + activity.getString(R.string.more_delivery), text(row(activity, 0), R.id.tvDeliveryCount));

        // Opening the details hands over the tapped group's first job id and both of its jobs,
        // with is_multiple_task false, and the list finishes itself.
        tap(pair.findViewById(R.id.llParent));
        Intent details = nextStarted(activity);
        assertEquals(TaskDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(orders.get(0).get(0).get("job_id").getAsInt(), details.getIntExtra("job_id", 0));
        ArrayList<Job> jobs = details.getParcelableArrayListExtra("job_list");
        assertEquals(2, jobs.size());
        assertTrue(!details.getBooleanExtra("is_multiple_task", true));
        assertTrue(activity.isFinishing());

        // The first list has finished, so a fresh instance is needed for the recurring part.
        AllTasksActivity again = openOrders(userDataOf(user));
        View recurring = row(again, 1);
        assertEquals(View.VISIBLE, recurring.findViewById(R.id.ivRecurring).getVisibility());
        // On a recurring row, the status area starts RecurringRuleActivity for a result, carrying
        // the row's Data as current_task.
        tap(recurring.findViewById(R.id.llTaskStatus));
        Intent rule = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(RecurringRuleActivity.class.getName(), rule.getComponent().getClassName());
        assertEquals(orders.get(2).get(0).get("recurring_id").getAsString(),
                ((Data) rule.getSerializableExtra("current_task")).getRecurringId());
        // The count is taken before the result arrives, so the wait below proves that exactly one
        // extra list request follows a RESULT_OK.
        int listCalls = backend.requests("get_all_tasks").size();
        shadowOf(again).receiveResult(rule, Activity.RESULT_OK, new Intent().putExtra("key_message", "Rule deleted"));
        waitFor(() -> backend.requests("get_all_tasks").size() == listCalls + 1);
    }

    @Test
    public void aDeliveryOnlyRowShowsItsDateAndTheRecycledRowShowsThePairsDeliveryDate() {
        Users.User user = signedInUser();
        Tasks.of(backend).seed(user.userId);
        // A lone delivery job; with the four seeded rows it makes five, and it lands at position
        // 0.
        JsonObject delivery = new JsonObject();
        delivery.addProperty("job_type", Tasks.DELIVERY);
        delivery.addProperty("job_status", Constants.TaskStatus.STARTED.value);
        delivery.addProperty("form_id", 1);
        delivery.addProperty("job_vertical", Constants.VERTICAL_VALUE_FOR_PICK_DEL);
        delivery.addProperty("job_address", "5 Museum Road, Bengaluru");
        delivery.addProperty("job_pickup_datetime", "2030-05-20 14:00:00");
        delivery.addProperty("job_delivery_datetime", "2030-05-20 15:00:00");
        delivery.addProperty("customer_task_otp", 0);
        Tasks.of(backend).create(user.userId, delivery);
        saveAppConfig();
        AllTasksActivity activity = openOrders(userDataOf(user));

        assertEquals(5, rows(activity).getAdapter().getItemCount());
        View deliveryOnly = row(activity, 0);
        assertEquals(View.VISIBLE, deliveryOnly.findViewById(R.id.tvDeliveryDate).getVisibility());
        assertEquals("D - 20 May 2030, 03:00 PM", text(deliveryOnly, R.id.tvDeliveryDate));
        assertEquals("5 Museum Road, Bengaluru", text(deliveryOnly, R.id.tvDeliveryAddress));

        RecyclerView.ViewHolder holder = rows(activity).findViewHolderForAdapterPosition(0);
        // Binding position 4 into the delivery-only row's holder mimics recycling. The pair's
        // delivery date must replace the stale one, and the pickup date must be filled in again.
        rows(activity).getAdapter().bindViewHolder(holder, 4);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tvDeliveryDate).getVisibility());
        assertEquals("D - 10 May 2030, 10:30 AM", text(holder.itemView, R.id.tvDeliveryDate));
        assertEquals("P - 10 May 2030, 09:30 AM", text(holder.itemView, R.id.tvPickupDate));
    }

    @Test
    public void statusLabelsFollowStatusScheduleAndCompletion() {
        Users.User user = signedInUser();
        Tasks.of(backend).seed(user.userId);
        saveAppConfig();
        AllTasksActivity activity = openOrders(userDataOf(user));

        // Row 1 reads Scheduled, row 2 (completed) reads Successful and hides its OTP, and row 0
        // reads Accepted.
        assertEquals("Scheduled", text(row(activity, 1), R.id.tvOrderStatus));
        assertEquals("Successful", text(row(activity, 2), R.id.tvOrderStatus));
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.tvPickupOtp).getVisibility());
        assertEquals("Accepted", text(row(activity, 0), R.id.tvOrderStatus));
    }

    @Test
    public void noOrdersShowsTheEmptyText() {
        Users.User user = signedInUser();
        // openOrders is not used here because it waits for rows that never come.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AllTasksActivity.class);
        intent.putExtra(UserData.class.getName(), userDataOf(user));
        AllTasksActivity activity = Robolectric.buildActivity(AllTasksActivity.class, intent).setup().get();
        // Exactly one list request and a visible empty text mark the finished empty load; the list
        // itself must then be hidden.
        waitFor(() -> backend.requests("get_all_tasks").size() == 1 && activity.findViewById(R.id.tvNoTasks).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rows(activity).getVisibility());
    }
}
