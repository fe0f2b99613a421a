/*
 * Robolectric tests that drive the order details screen against an in-process fake backend. Each
 * test starts from a signed-in user whose orders are seeded in seed(). It opens the order list,
 * taps a row, and launches the details activity that the list asked to start. It then checks the
 * pages, map, driver card, job switching, cancelling, SOS, contact actions, PDF export and rating.
 * Tests edit the seeded task JSON before opening a screen to shape what it shows, and read the
 * same objects afterwards to check what the screen changed. backend.requests(path) is the log of
 * calls made to each endpoint.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.Constants;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.Backend;
import com.mivalio.backend.ConfigApi;
import com.mivalio.backend.Tasks;
import com.mivalio.backend.Users;
import com.mivalio.dialog.DialogWithJobListAndButtons;
import com.mivalio.models.Job;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TaskDetailsActivityTest extends AppTestBase {
    /**
     * Row positions in the order list, handed to open(). They are not indexes into orders: the
     * tests read PAIR's tasks from orders.get(0), SUCCESSFUL's from orders.get(1) and MULTIPLE's
     * from orders.get(3).
     */
    private static final int PAIR = 3, SUCCESSFUL = 2, MULTIPLE = 0;
    private Users.User user;
    /**
     * One list per seeded order, holding that order's task objects in the order jobId(order, task)
     * reads them.
     */
    private List<List<JsonObject>> orders;

    @Before
    public void seed() {
        // Live tracking's client binds MqttService; no broker listens at this address.
        System.setProperty("mivalio.broker", "tcp://127.0.0.1:1");
        // Binding happens after the broker property is set, so the client picks up the unreachable
        // address.
        bindMqttService();
        user = signedInUser();
        // Seeding comes before the config is saved and the sign-in data is applied.
        orders = Tasks.of(backend).seed(user.userId);
        saveAppConfig();
        afterSignIn(userDataOf(user));
    }

    /** Opens the order list and taps the row, then starts the details screen it asks for. */
    private TaskDetailsActivity open(int row) {
        // The details screen is reached through the list rather than built directly, so it gets
        // the extras the list really puts in its intent.
        AllTasksActivity list = AllTasksActivityTest.openOrders(userDataOf(user));
        tap(AllTasksActivityTest.row(list, row).findViewById(R.id.llParent));
        TaskDetailsActivity activity = launch(nextStarted(list));
        // Waits for the first page's id to hold more than one character, since the expected text
        // is "#" followed by the job id.
        waitFor(() -> page(activity, 0) != null && page(activity, 0).findViewById(R.id.tvTaskId) != null
                && text(page(activity, 0), R.id.tvTaskId).length() > 1);
        return activity;
    }

    /**
     * Walks the fragment manager's fragments in order and counts only TaskDetailsFragment
     * instances, so other fragments such as the map are skipped. The post-increment compares
     * before counting, so position 0 is the first details fragment. Returns null when there are
     * fewer details fragments than position + 1, and also when the fragment has no view yet.
     */
    private static View page(TaskDetailsActivity activity, int position) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        int index = 0;
        for (Fragment fragment : fragments) {
            if (fragment instanceof com.mivalio.fragments.TaskDetailsFragment && index++ == position) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for a TextView whose text contains the given string. A match counts when
     * the view is shown or has VISIBLE set on itself. A match that fails that check only ends its
     * own branch, and the search goes on through the siblings.
     */
    private static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root.isShown() || root.getVisibility() == View.VISIBLE;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String snackbar(Activity activity) {
        // Runs the queued main-thread work first so a pending snackbar is in the view tree before
        // the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar text view exists in the window.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private int jobId(int order, int task) {
        return orders.get(order).get(task).get("job_id").getAsInt();
    }

    @Test
    public void detailsShowPagesFieldsMapDriverAndRefresh() {
        TaskDetailsActivity activity = open(PAIR);
        View page = page(activity, 0);
        // One tab per task of the pickup and delivery pair.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("#" + jobId(0, 0), text(page, R.id.tvTaskId));
        assertEquals("Started", text(page, R.id.tvTaskStatus));
        assertEquals("Asha Rao", text(page, R.id.tvCustomerName));
        assertEquals("ravi kumar", text(page, R.id.tvDriverName));
        assertTrue(text(page, R.id.task_details_fragment_tv_otp).endsWith("4821"));
        ViewGroup history = page.findViewById(R.id.llTaskHistory);
        assertEquals(2, history.getChildCount());
        assertTrue(shows(history, "Assigned to Ravi Kumar"));
        ViewGroup fields = page.findViewById(R.id.llCustomFields);
        assertTrue(shows(fields, "Leave at the gate"));
        // A custom field whose value must not be rendered, checked next to ones that must be.
        assertFalse(shows(fields, "not shown"));
        assertTrue(shows(fields, "Happy birthday"));
        assertTrue(shows(fields, "Sealed"));
        assertTrue(shows(fields, "8901234567890"));
        assertEquals(View.GONE, page.findViewById(R.id.tvFareValue).getVisibility());

        GoogleMap map = mapOf(activity);
        // Markers arrive after the map and task data load, so the test polls for them before
        // checking the route polyline.
        waitFor(() -> !map.getMarkers().isEmpty());
        assertFalse(map.getPolylines().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.tvSOSButton).getVisibility());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> page(activity, 1) != null && text(page(activity, 1), R.id.tvTaskId).equals("#" + jobId(0, 1)));
        assertEquals("44 Church Street, Bengaluru", text(page(activity, 1), R.id.tvAddress));

        // The request count is taken first, so the wait below needs a new details fetch caused by
        // advancing the clock 31 seconds.
        int calls = backend.requests("get_job_details").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> backend.requests("get_job_details").size() > calls);

        tap(activity.findViewById(R.id.ibBack));
        assertEquals(AllTasksActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void conditionalCheckboxWithOneChildListRendersForTheOtherState() {
        // Finds every custom field labelled "gift", sets its value to false, and drops the first
        // child item, leaving a one-item child list. The assertions then expect the gift-wrap row
        // but not the birthday text.
        for (JsonElement field : orders.get(0).get(0).getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (field.getAsJsonObject().get("label").getAsString().equals("gift")) {
                field.getAsJsonObject().addProperty("data", "false");
                field.getAsJsonObject().getAsJsonArray("child_item_list").remove(0);
            }
        }
        TaskDetailsActivity activity = open(PAIR);
        ViewGroup fields = page(activity, 0).findViewById(R.id.llCustomFields);
        assertTrue(shows(fields, "Gift wrap"));
        assertFalse(shows(fields, "Happy birthday"));
        assertTrue(shows(fields, "Leave at the gate"));
    }

    @Test
    public void anUnreadableDeliveryTaskLeavesItsPageUnfilledAndTheScreenRuns() {
        // Gives the delivery task a fleet_movement value the screen cannot read.
        orders.get(0).get(1).addProperty("fleet_movement", "none");
        TaskDetailsActivity activity = open(PAIR);
        String delivery = String.valueOf(jobId(0, 1));
        // Waits until the delivery task's own details were requested, then idles so its response
        // is handled before the checks.
        waitFor(() -> backend.requests("get_job_details").stream().anyMatch(request -> delivery.equals(request.param("job_id"))));
        idleFor(200);
        assertEquals("#" + jobId(0, 0), text(page(activity, 0), R.id.tvTaskId));
        // The second page must not show the delivery id, while the first page stays filled and the
        // activity keeps running.
        assertFalse(text(page(activity, 1), R.id.tvTaskId).contains(delivery));
        assertFalse(activity.isFinishing());
    }

    private static GoogleMap mapOf(TaskDetailsActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the callback lambda store the map, because locals captured by a
        // lambda must be effectively final.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void driverCardShowsEtaAndSwitchJobLoadsTheChosenTask() {
        TaskDetailsActivity activity = open(MULTIPLE);
        // Waits for exactly one distance-matrix call and a filled distance field before reading
        // the ETA card.
        waitFor(() -> backend.requests("maps/distance_matrix").size() == 1
                && !text(activity.getWindow().getDecorView(), R.id.tvFleetDistTravelled).isEmpty());
        assertEquals(activity.getString(R.string.eta), text(activity.getWindow().getDecorView(), R.id.tvFleetDistLabel));
        assertEquals("anil", text(activity.getWindow().getDecorView(), R.id.tvFleetName).toLowerCase());
        // This order's tasks are switched through the change-task card instead of tabs.
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());
        assertEquals("#" + jobId(3, 0), text(activity.getWindow().getDecorView(), R.id.tvChangeTask));

        tap(activity.findViewById(R.id.cvChangTask));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.dialog_buttons_rv_list);
        // The dialog's RecyclerView gets no size in the test, so it is measured and laid out by
        // hand; findViewHolderForAdapterPosition returns null until the rows exist. 2000 px of
        // height is enough to hold position 2.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        tap(list.findViewHolderForAdapterPosition(2).itemView);
        // The size check comes first because last() throws on an empty request list.
        waitFor(() -> backend.requests("get_job_details").size() > 0
                && String.valueOf(jobId(3, 2)).equals(last("get_job_details").param("job_id"))
                && text(page(activity, 0), R.id.tvTaskId).equals("#" + jobId(3, 2)));
        assertEquals("#" + jobId(3, 2), text(activity.getWindow().getDecorView(), R.id.tvChangeTask));
    }

    @Test
    public void theJobListWithButtonsHandsOnTheJobTappedBeforeOk() {
        TaskDetailsActivity activity = open(MULTIPLE);
        // Builds the picker's jobs from the first three tasks of order 3, with jobs.get(0) passed
        // as the initial selection.
        ArrayList<Job> jobs = new ArrayList<>();
        for (int task = 0; task < 3; task++) {
            jobs.add(new Job(jobId(3, task), orders.get(3).get(task).get("job_type").getAsInt()));
        }
        int[] chosenPosition = {-1};
        Job[] chosenJob = new Job[1];
        DialogWithJobListAndButtons.with(activity).show("Select", jobs, true, (position, job) -> {
            chosenPosition[0] = position;
            chosenJob[0] = job;
        }, jobs.get(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.dialog_buttons_rv_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        tap(list.findViewHolderForAdapterPosition(2).itemView);
        tap(dialog.findViewById(R.id.dialog_buttons_btn_ok));
        // Tapping row 2 then OK must hand position 2 and its job to the callback, not the
        // preselected one.
        assertEquals(2, chosenPosition[0]);
        assertEquals(jobId(3, 2), chosenJob[0].getJobId());
    }

    /**
     * The newest request logged for the path. It throws IndexOutOfBoundsException when there is
     * none, so callers wait for a request first.
     */
    private Backend.Request last(String path) {
        List<Backend.Request> requests = backend.requests(path);
        return requests.get(requests.size() - 1);
    }

    /** Taps Cancel, confirms, and sends the reason at that position of the list; the typed text goes with "other". */
    static void cancelWithReason(TaskDetailsActivity activity, int position, String other) {
        // The button must be visible first, because tapping a hidden view would test nothing.
        View cancel = activity.findViewById(R.id.btnCancelRide);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        tap(cancel);
        // The first dialog is a confirmation; its positive button opens the reason list.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOptionsPositive));
        Dialog reasons = ShadowDialog.getLatestDialog();
        RecyclerView list = reasons.findViewById(R.id.dialog_radio_buttons_rv_list);
        list.measure(0, 0);
        // The reason list is laid out 3000 px tall so that later positions such as 4 get a view
        // holder.
        list.layout(0, 0, 1000, 3000);
        tap(list.findViewHolderForAdapterPosition(position).itemView);
        if (other != null) {
            ((EditText) reasons.findViewById(R.id.etOther)).setText(other);
        }
        tap(reasons.findViewById(R.id.dialog_radio_buttons_btn_ok));
        // The flow is complete only once the activity finishes after the cancel call.
        waitFor(activity::isFinishing);
    }

    @Test
    public void cancelConfirmsTakesAReasonAndCancelsTheOrder() {
        cancelWithReason(open(MULTIPLE), 4, "Wrong address");
        // The typed text, not a list label, is sent as the reason.
        assertEquals("Wrong address", last("cancel_booking").param("reason"));
        // Every task of the cancelled order must end with the cancelled status.
        for (JsonObject task : orders.get(3)) {
            assertEquals(Constants.TaskStatus.CANCELED.value, task.get("job_status").getAsInt());
        }
    }

    @Test
    public void cancelFollowsTheConfigAndTakesFreeTextWithoutReasons() {
        TaskDetailsActivity started = open(PAIR);
        // The PAIR order, shown as Started, offers no cancel button.
        assertEquals(View.GONE, started.findViewById(R.id.btnCancelRide).getVisibility());

        // An empty cancel_reasons array is saved before the second screen opens, so that screen
        // asks for free text in an AlertDialog instead of the radio list.
        ConfigApi.appConfig(backend).add("cancel_reasons", new com.google.gson.JsonArray());
        saveAppConfig();
        TaskDetailsActivity activity = open(MULTIPLE);
        tap(activity.findViewById(R.id.btnCancelRide));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOptionsPositive));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input);
        input.setText("Late");
        tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitFor(activity::isFinishing);
        assertEquals("Late", last("cancel_booking").param("reason"));
    }

    @Test
    public void sosCountsDownCallsAndDisables() {
        // The first task is switched to the taxi vertical before opening; the first test, which
        // does not do this, expects the SOS button to stay hidden.
        orders.get(0).get(0).addProperty("job_vertical", Constants.VERTICAL_VALUE_FOR_TAXI);
        TaskDetailsActivity activity = open(PAIR);
        tap(activity.findViewById(R.id.rlTrack));
        idleFor(400);
        // Advances the clock 31 seconds and then waits for the SOS button to become visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> activity.findViewById(R.id.tvSOSButton).getVisibility() == View.VISIBLE);
        tap(activity.findViewById(R.id.tvSOSButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSOSLayout).getVisibility());
        // The countdown starts at 7. Advancing 8 seconds runs it out, and then the SOS call for
        // the first task is expected.
        assertEquals("7", text(activity.getWindow().getDecorView(), R.id.tvSOSTime));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor(() -> Dependencies.getIsEmergencySOS(activity));
        assertEquals(String.valueOf(jobId(0, 0)), last("sos_emergency_call").param("job_id"));
        assertEquals(activity.getString(R.string.received_sos_request_text), text(activity.getWindow().getDecorView(), R.id.tvSOSDescription));
        // Disabling must both hide the SOS panel and clear the stored emergency flag.
        tap(activity.findViewById(R.id.btnDisableEmergencyMode));
        assertEquals(View.GONE, activity.findViewById(R.id.llSOSLayout).getVisibility());
        assertFalse(Dependencies.getIsEmergencySOS(activity));
    }

    @Test
    public void sosRetriesFiveTimesThenGivesUp() {
        TaskDetailsActivity activity = open(PAIR);
        // Marks the first task cancelled after the screen is open, before SOS is pressed.
        orders.get(0).get(0).addProperty("job_status", Constants.TaskStatus.CANCELED.value);
        tap(activity.findViewById(R.id.tvSOSButton));
        // Each round advances 8 seconds, enough for one countdown or retry, and stops once six
        // calls are logged. The cap of 8 rounds keeps the loop bounded if retries stop early.
        for (int i = 0; i < 8 && backend.requests("sos_emergency_call").size() < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            idleFor(200);
        }
        waitFor(() -> activity.findViewById(R.id.llSOSLayout).getVisibility() == View.GONE);
        // Six calls means the first attempt plus the five retries named in the test, and no more.
        assertEquals(6, backend.requests("sos_emergency_call").size());
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.unable_to_connect_sos)));
    }

    @Test
    public void contactCallsMessagesAndOpensTracking() {
        TaskDetailsActivity activity = open(PAIR);
        View page = page(activity, 0);
        tap(page.findViewById(R.id.ivDriverCall));
        // Without masking, calling dials the driver's number directly.
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().contains("9000000042"));
        tap(page.findViewById(R.id.ivDriverMessage));
        assertTrue(nextStarted(activity).getDataString().startsWith("sms"));
        tap(page.findViewById(R.id.ivNavigation));
        Intent web = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://track.example/5001", web.getStringExtra("url_webview"));

        // With masking on, the same tap asks the backend to connect the call: it shows a snackbar
        // and bumps masked_calls on the task, where before it started a dial intent.
        ConfigApi.appConfig(backend).addProperty("is_masking", 1);
        saveAppConfig();
        tap(page.findViewById(R.id.ivDriverCall));
        waitFor(() -> snackbar(activity) != null);
        assertEquals("Connecting your call to ravi kumar. You will receive a call shortly.", snackbar(activity));
        assertEquals(1, orders.get(0).get(0).get("masked_calls").getAsInt());
    }

    @Test
    public void exportDownloadsThePdfAndOpensIt() throws Exception {
        // Export writes to external storage, so both storage permissions are granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TaskDetailsActivity activity = open(PAIR);
        tap(page(activity, 0).findViewById(R.id.tvExportTask));
        Intent[] started = new Intent[1];
        // Started services are drained one at a time until DownloadService appears, skipping any
        // others started earlier.
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(com.mivalio.service.DownloadService.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        Intent service = started[0];
        // Robolectric only records the started service, so the test builds it and calls its
        // protected onHandleIntent through reflection with the same intent.
        java.lang.reflect.Method download = com.mivalio.service.DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        download.setAccessible(true);
        download.invoke(org.robolectric.Robolectric.buildIntentService(com.mivalio.service.DownloadService.class, service).create().get(), service);
        idleFor(100);
        Intent open = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        File[] files = new File(android.os.Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/Document")
                .listFiles((dir, name) -> name.equals(jobId(0, 0) + ".pdf"));
        assertEquals(1, files.length);
        // ISO-8859-1 maps each byte to one char, so the PDF magic header can be compared as text.
        assertTrue(new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void rateButtonOpensRatingAndHidesAfterSuccess() {
        TaskDetailsActivity activity = open(SUCCESSFUL);
        View fare = page(activity, 0).findViewById(R.id.tvFareValue);
        assertEquals(View.VISIBLE, fare.getVisibility());
        // The fare row is shown only for this finished order and keeps its trailing space.
        assertEquals("₹ 245.5 ", ((TextView) fare).getText().toString());
        View rate = activity.findViewById(R.id.btnRateRide);
        assertEquals(View.VISIBLE, rate.getVisibility());
        tap(rate);
        // Rating starts for a result, so the test launches the recorded intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        RateCommentActivity rating = launch(intent);
        RateCommentActivityTest.rate(rating, 4);
        tap(rating.findViewById(R.id.btnSubmit));
        waitFor(rating::isFinishing);
        assertEquals(4, orders.get(1).get(0).get("customer_rating").getAsInt());
        // Robolectric does not route the rating screen's result back, so it is fed to the details
        // screen by hand before checking that the button hides.
        shadowOf(activity).receiveResult(intent, shadowOf(rating).getResultCode(), shadowOf(rating).getResultIntent());
        assertEquals(View.GONE, rate.getVisibility());
        assertEquals("Thank you for rating sunil das.", snackbar(activity));
    }
}
