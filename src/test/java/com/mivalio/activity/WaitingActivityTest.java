/*
 * Tests the screen that waits for a booked ride to be taken by a driver, with the fake backend's
 * task store deciding each outcome. An accepted ride opens its details and the home screen and
 * finishes the wait. A ride that is declined, or left unanswered until the wait runs out, sends
 * the user home with the unable-to-assign message. The helpers book rides, empty the queue of
 * started screens, and push a decline broadcast, counting how many screens react. That count
 * checks that stopping, restarting or destroying the screen makes it leave only once.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivalio.R;
import com.mivalio.TaxiTestBase;
import com.mivalio.appdata.Constants;
import com.mivalio.backend.Tasks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class WaitingActivityTest extends TaxiTestBase {

    /**
     * The most recently booked task is the last one in the user's list.
     */
    private JsonObject bookedTask() {
        return Tasks.of(backend).listByUser(user.userId).get(Tasks.of(backend).listByUser(user.userId).size() - 1);
    }

    @Test
    public void theNearestTaxiAcceptsTheRideAndTheBookingOpensItsDetails() {
        Intent booking = bookRideNow();
        WaitingActivity waiting = launch(booking);
        JsonObject task = bookedTask();
        // Nothing in the test accepts the ride; the wait ends when the backend's task reports the
        // accepted status.
        waitFor(() -> task.get("job_status").getAsInt() == Constants.TaskStatus.ACCEPTED.value);
        assertEquals("Ravi Kumar", task.get("fleet_name").getAsString());
        // The screen polled the backend with the booked task's id.
        assertEquals(task.get("job_id").getAsString(), backend.requests("get_job_details").get(0).param("job_id"));
        Intent details = started(TaskDetailsActivity.class);
        Intent home = started(TaxiHomeActivity.class);
        // Home is started together with the details, carrying an empty neutral message.
        assertEquals("", home.getStringExtra("neutral_message"));
        assertTrue(waiting.isFinishing());
        assertEquals(task.get("job_id").getAsInt(), details.getIntExtra("job_id", 0));
        assertTrue(details.getBooleanExtra("both_detail_tracking", false));

        // Live tracking's client binds MqttService; no broker listens at this address.
        System.setProperty("mivalio.broker", "tcp://127.0.0.1:1");
        bindMqttService();
        TaskDetailsActivity detailsScreen = launch(details);
        waitFor(() -> detailsScreen.findViewById(R.id.btnCancelRide).getVisibility() == View.VISIBLE);
        // Cancels with reason index 1, which the backend records as the reason text checked below.
        TaskDetailsActivityTest.cancelWithReason(detailsScreen, 1, null);
        assertEquals("Changed my mind", backend.requests("cancel_booking").get(0).param("reason"));
        assertEquals(Constants.TaskStatus.CANCELED.value, task.get("job_status").getAsInt());
    }

    @Test
    public void aDeclinedRideOrAWaitThatRunsOutReturnsHomeWithUnableToAssign() {
        String unableToAssign = "We were unable to assign a driver to your request. Please try again.";
        Intent booking = bookRideNow();
        // The task is declined before the screen starts, so the screen leaves without waiting out
        // the timeout.
        Tasks.of(backend).setStatus(bookedTask(), Constants.TaskStatus.DECLINED.value, "Declined");
        WaitingActivity declined = launch(booking);
        Intent home = started(TaxiHomeActivity.class);
        assertEquals(unableToAssign, home.getStringExtra("failure_message"));
        TaxiHomeActivity homeAgain = launch(home);
        // The reopened home shows its failure_message extra as a snackbar.
        idleFor(100);
        assertEquals(unableToAssign, snackbarText(homeAgain));

        booking = bookUnansweredRide();
        WaitingActivity unanswered = launch(booking);
        // Two polls have gone out unanswered, and still no screen has started.
        waitFor(() -> backend.requests("get_job_details").size() == 2);
        idleFor(200);
        assertEquals(null, shadowOf(application).peekNextStartedActivity());
        // Moving the clock 60 s ends the wait: the screen sends the user home and the task stays
        // unassigned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(unableToAssign, started(TaxiHomeActivity.class).getStringExtra("failure_message"));
        assertEquals(Tasks.STATUS_UNASSIGNED, bookedTask().get("job_status").getAsInt());
    }

    /** Books a ride that no driver takes and drops the screens started so far. */
    private Intent bookUnansweredRide() {
        Intent booking = bookRideNow();
        // auto_assignment 0 keeps the backend from giving the ride to any driver.
        bookedTask().addProperty("auto_assignment", 0);
        // Drains the screens the booking started, idling between reads until the queue is empty.
        while (shadowOf(application).getNextStartedActivity() != null) {
            idleFor(10);
        }
        return booking;
    }

    private int startedCount() {
        int count = 0;
        // Consumes the queue of started screens, so a call also discards earlier starts.
        while (shadowOf(application).getNextStartedActivity() != null) {
            count++;
        }
        return count;
    }

    /** The screens that a pushed decline of the booked ride starts. */
    private int startedOnDecline() {
        idleFor(100);
        // Discards earlier starts so that only the decline's effects are counted.
        startedCount();
        // The refresh broadcast a push delivers, sent synchronously so every receiver has run
        // before the count.
        Intent declined = new Intent("refresh").putExtra("jobId", bookedTask().get("job_id").getAsString()).putExtra("jobStatus", Constants.TaskStatus.DECLINED.value);
        LocalBroadcastManager.getInstance(application).sendBroadcastSync(declined);
        return startedCount();
    }

    @Test
    public void anEmptyAnswerKeepsWaitingAndAFailedLastPollStillLeaves() {
        Intent booking = bookUnansweredRide();
        // Every details poll gets an empty array, which the screen must treat as no news and keep
        // waiting.
        backend.route("get_job_details", request -> new JsonArray());
        WaitingActivity waiting = launch(booking);
        waitFor(() -> backend.requests("get_job_details").size() >= 1);
        idleFor(200);
        assertFalse(waiting.isFinishing());
        assertNull(shadowOf(application).peekNextStartedActivity());

        // With the backend down the last poll fails, and the screen still goes home, this time
        // with the connection refused message.
        backend.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(waiting.getString(R.string.connection_refused_error),
                started(TaxiHomeActivity.class).getStringExtra("failure_message"));
    }

    @Test
    public void aScreenStoppedAndStartedAgainOrDestroyedLeavesOnce() {
        Intent booking = bookUnansweredRide();
        ActivityController<WaitingActivity> controller = Robolectric.buildActivity(WaitingActivity.class, booking).setup();
        waitFor(() -> backend.requests("get_job_details").size() >= 1);
        int onceStarted = startedOnDecline();
        controller.pause().stop().restart().resume();
        controller.pause().stop().restart().resume();
        // After two stop/start cycles, a decline still starts the same number of screens as
        // once-started, so restarts add no extra reaction.
        assertEquals(onceStarted, startedOnDecline());

        // Poll count before a second screen for the same booking starts.
        int asked = backend.requests("get_job_details").size();
        ActivityController<WaitingActivity> destroyed = Robolectric.buildActivity(WaitingActivity.class, booking).setup();
        waitFor(() -> backend.requests("get_job_details").size() > asked);
        destroyed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleFor(500);
        // After destroy and 60 s of clock, only the one poll waited for above went out and nothing
        // started, so no screen polled or left afterwards.
        assertEquals(asked + 1, backend.requests("get_job_details").size());
        assertEquals(0, startedCount());
    }
}
