/*
 * Robolectric tests of the rating screen for a finished task. `seed` creates tasks for the user,
 * keeps one task's JSON object, and copies the tip settings from the saved config into
 * `AppConfig`. `open` builds the screen from a `TaskData` parsed from that JSON, `rate` simulates
 * a star touch, and `submit` taps the button. After a submission, tests read the `rate_task`
 * request parameters and the kept JSON object, which shows the rating, comment and tip the backend
 * stored.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.AppConfig;
import com.mivalio.backend.Backend;
import com.mivalio.backend.Tasks;
import com.mivalio.backend.Users;
import com.mivalio.models.appConfiguration.Datum;
import com.mivalio.models.taskdetails.TaskData;
import com.mivalio.models.userdata.UserData;
import com.mivalio.plugin.SimpleRatingBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RateCommentActivityTest extends AppTestBase {
    private Users.User user;
    private JsonObject task;

    @Before
    public void seed() {
        user = signedInUser();
        // Keeps the first entry of the second list that `seed` returns. Tests read this same
        // object after submitting, so it is the record the backend updates.
        task = Tasks.of(backend).seed(user.userId).get(1).get(0);
        saveAppConfig();
        Datum config = AppConfig.getConfig(RuntimeEnvironment.getApplication());
        // A tip is required when `getTipEnabled` is 1, and the tip location flag is true when
        // `getPaymentStep` is 0.
        AppConfig.setIsTipRequired(RuntimeEnvironment.getApplication(), config.getTipEnabled() == 1);
        AppConfig.setTipType(RuntimeEnvironment.getApplication(), config.getTip_type());
        AppConfig.setTipLocation(RuntimeEnvironment.getApplication(), config.getPaymentStep() == 0);
        AppConfig.setTipValues(RuntimeEnvironment.getApplication(), config.getTipDefaultVlues());
    }

    /** Opens the rating screen as the details screen's rate button does. */
    private RateCommentActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateCommentActivity.class);
        // Gson builds a separate `TaskData`, so later changes to `task` affect the backend's
        // record but not the screen's extra.
        intent.putExtra("task_details", new Gson().fromJson(task, TaskData.class));
        intent.putExtra(UserData.class.getName(), userDataOf(user));
        return Robolectric.buildActivity(RateCommentActivity.class, intent).setup().get();
    }

    /** Touches the star as a user would. */
    static void rate(RateCommentActivity activity, int stars) {
        SimpleRatingBar bar = activity.findViewById(R.id.rbRate);
        // Gives the bar a 500-pixel width so touch positions map to fixed slices.
        bar.layout(0, 0, 500, 100);
        // x = stars * 100 - 50 lands in the middle of the stars-th 100-pixel slice; for example, 4
        // gives 350. Only an `ACTION_UP` event is sent.
        bar.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, stars * 100 - 50, 50, 0));
    }

    private static void submit(RateCommentActivity activity) {
        tap(activity.findViewById(R.id.btnSubmit));
    }

    @Test
    public void starsCommentAndPresetTipAreStored() {
        RateCommentActivity activity = open();
        assertEquals("Sunil Das", ((TextView) activity.findViewById(R.id.tvFleetName)).getText().toString());
        assertEquals("10.0%", ((TextView) activity.findViewById(R.id.tvTip2)).getText().toString());
        rate(activity, 4);
        ((EditText) activity.findViewById(R.id.etFeedback)).setText("On time ");
        tap(activity.findViewById(R.id.tvTip2));
        submit(activity);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The fleet name appears lowercased in the success message.
        assertEquals("Thank you for rating sunil das.", shadowOf(activity).getResultIntent().getStringExtra("success_message"));
        assertEquals(4, task.get("customer_rating").getAsInt());
        assertEquals("On time", task.get("customer_comment").getAsString());
        assertEquals(10.0, task.get("tip_amount").getAsDouble(), 0);
        assertEquals(1, task.get("tip_type").getAsInt());
        assertEquals(1, task.get("is_customer_rated").getAsInt());
    }

    @Test
    public void theChosenFeedbackChipsAreSent() {
        RateCommentActivity activity = open();
        rate(activity, 5);
        tap(activity.findViewById(R.id.tvknowledge));
        tap(activity.findViewById(R.id.tvFreindliness));
        tap(activity.findViewById(R.id.tvEffort));
        // The second tap on effort turns it off again, so it is sent as "0".
        tap(activity.findViewById(R.id.tvEffort));
        submit(activity);
        waitFor(activity::isFinishing);
        Backend.Request sent = backend.requests("rate_task").get(0);
        assertEquals("1", sent.param("knowledge"));
        assertEquals("1", sent.param("friendliness"));
        assertEquals("0", sent.param("effort"));
        assertEquals("0", sent.param("professionalism"));
        assertEquals("0", sent.param("clarity"));
        assertEquals("0", sent.param("other"));
    }

    @Test
    public void typedTipIsSent() {
        RateCommentActivity activity = open();
        rate(activity, 5);
        tap(activity.findViewById(R.id.tvAddTip));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etGenericInputValue)).setText("12.5");
        tap(dialog.findViewById(R.id.btnGenericInputSubmit));
        // The typed "12.5" is shown with a percent sign and sent unchanged.
        assertEquals("12.5%", ((TextView) activity.findViewById(R.id.tvTipOther)).getText().toString());
        submit(activity);
        waitFor(activity::isFinishing);
        assertEquals("12.5", backend.requests("rate_task").get(0).param("tip_amount"));
    }

    @Test
    public void starsAreRequiredAndARefusalKeepsTheScreen() {
        RateCommentActivity activity = open();
        // Submitting with no stars only shows a dialog; nothing is sent.
        submit(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, backend.requests("rate_task").size());

        // Marks the task as already rated on the backend, so the next submission is refused.
        task.addProperty("is_customer_rated", 1);
        rate(activity, 3);
        submit(activity);
        waitFor(() -> backend.requests("rate_task").size() == 1 && !activity.isFinishing()
                && ShadowDialog.getLatestDialog() != null);
        idleFor(200);
        // A refused rating sets no result and leaves the screen open.
        assertNull(shadowOf(activity).getResultIntent());
    }
}
