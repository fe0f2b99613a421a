/*
 * Robolectric tests for the taxi home screen, covering categories and nearby taxis, the config
 * fetch on on-boarding broadcasts, the pickup taken from the device fix, and choosing a drop. They
 * also cover Ride Now and scheduled bookings through the payment screen into the waiting screen.
 * Each step is started for a result, with request codes 513 for the favourite screen, 507 for
 * place search and 509 for checkout. The test launches the recorded intent and feeds the finished
 * screen's result back with receiveResult, because Robolectric does not chain them itself.
 * Requests logged by the fake backend are read to check what each screen sent.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivalio.R;
import com.mivalio.TaxiTestBase;
import com.mivalio.backend.Backend;
import com.mivalio.backend.Billing;
import com.mivalio.backend.Tasks;
import com.mivalio.utility.placeapi.PlaceSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

public class TaxiHomeActivityTest extends TaxiTestBase {

    /**
     * Measures with exact 1080 by 300 specs and lays the list out so view holders exist. A
     * position that falls beyond 300 px has no holder, and the call then throws a
     * NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is already dismissed; otherwise
        // returns its tvMessage text.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString() : null;
    }

    private static double fareShown(Activity payment) {
        String text = ((TextView) payment.findViewById(R.id.tvFare)).getText().toString();
        // Parses the part after the last space, so a text ending in " 40.0" gives 40.0. An empty
        // field gives NaN, so polling loops keep waiting instead of throwing.
        return text.isEmpty() ? Double.NaN : Double.parseDouble(text.substring(text.lastIndexOf(' ') + 1));
    }

    /** Picks the drop from the favourite places screen, as its result hands it back. */
    private static void pickDrop(TaxiHomeActivity home) {
        // The same extras the favourite screen returns for a drop, so the test can skip launching
        // that screen.
        Intent drop = new Intent().putExtra("isPickup", false).putExtra("latitude", 12.9352).putExtra("longitude", 77.6146)
                .putExtra("address", "5th Block, Koramangala, Bengaluru").putExtra("latLng", new LatLng(12.9352, 77.6146));
        tap(home.tvDropLocation);
        // The drop tap must start request 513 first, so there is an intent to answer.
        shadowOf(home).receiveResult(startedForResult(513).intent, Activity.RESULT_OK, drop);
    }

    @Test
    public void theHomeShowsTheCategoriesAndTheTaxisOfTheChosenOneRefreshedEvery30Seconds() {
        TaxiHomeActivity home = readyHome();

        // The map must have a style applied once the home is ready.
        assertNotNull(home.getMMap().getMapStyle());
        RecyclerView categories = home.findViewById(R.id.rvCategoriesList);
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("Mini", ((TextView) row(categories, 0).findViewById(R.id.tvTaxiCategoryName)).getText().toString());
        // The newest categories request must carry the fix's latitude and form 1.
        Backend.Request request = backend.requests("get_taxi_categories").get(backend.requests("get_taxi_categories").size() - 1);
        assertEquals(FIX_LATITUDE, Double.parseDouble(request.param("latitude")), 1e-6);
        assertEquals("1", request.param("form_id"));
        assertEquals(1, backend.requests("get_super_categories").size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnSchedule).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tvPaymentMethod).getVisibility());

        // Choosing the second category must select it and show only its one taxi marker.
        tap(row(categories, 1));
        assertEquals(1, home.getSelectedCategoryPos());
        assertEquals(1, home.getMMap().getMarkers().size());
        assertEquals(new LatLng(12.98, 77.598), home.getMMap().getMarkers().get(0).getPosition());

        int asked = backend.requests("get_taxi_categories").size();
        // Advancing 30 seconds must bring a new categories request, and the chosen category must
        // survive that refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> backend.requests("get_taxi_categories").size() > asked);
        assertEquals(1, home.getSelectedCategoryPos());
    }

    /** The config requests that one on-boarding broadcast brings. */
    private int configRequestsOnBoarding() {
        // Idles first so requests still in flight are not counted as part of this broadcast.
        idleFor(200);
        int asked = backend.requests("fetch_app_config").size();
        LocalBroadcastManager.getInstance(application).sendBroadcastSync(new Intent("from_on_boarding"));
        waitFor(() -> backend.requests("fetch_app_config").size() > asked);
        // Idles again after the first new request so any further fetches caused by the same
        // broadcast are counted too.
        idleFor(200);
        return backend.requests("fetch_app_config").size() - asked;
    }

    @Test
    public void aHomePausedTwiceAsksForTheConfigOnceAndADestroyedHomeStopsRefreshing() {
        // setup() creates, starts and resumes the home, giving the baseline count for one
        // broadcast.
        ActivityController<TaxiHomeActivity> controller = Robolectric.buildActivity(TaxiHomeActivity.class, afterSignIn(userData(data -> { }))).setup();
        int onceResumed = configRequestsOnBoarding();
        controller.pause().resume();
        controller.pause().resume();
        // After two pause and resume cycles, one broadcast must still cause the same number of
        // config fetches.
        assertEquals(onceResumed, configRequestsOnBoarding());

        int[] refreshes = new int[1];
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("refresh_eta"));
        // Once destroyed, 90 seconds of clock must produce no refresh_eta broadcasts.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(0, refreshes[0]);
    }

    @Test
    public void thePickupIsTheAddressOfTheDevicesFixAndTheRecentreButtonReturnsToIt() {
        TaxiHomeActivity home = readyHome();

        assertEquals("MG Road Metro Station, Mahatma Gandhi Road, Bengaluru", home.tvPickUpLocation.getText().toString());
        assertEquals(FIX_LATITUDE, home.getLatitude(), 1e-6);
        // The first reverse-geocode lookup must use the fix's coordinates.
        Backend.Request lookup = backend.requests("maps/reverse_geocode").get(0);
        assertEquals(FIX_LONGITUDE, Double.parseDouble(lookup.param("longitude")), 1e-6);

        home.getMMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(12.9, 77.5)));
        tap(home.findViewById(R.id.llCurrentLocation));
        // Idles long enough for the recentre camera move to complete before reading the target.
        idleFor(1000);
        assertEquals(new LatLng(FIX_LATITUDE, FIX_LONGITUDE), home.getMMap().getCameraPosition().target);
    }

    @Test
    public void aFixWithNoKnownPlaceNearLeavesTheGoToPinHint() {
        TaxiHomeActivity home = openHome();
        mapOf(home);
        // A fix with no known place nearby must leave the go-to-pin hint in the pickup field.
        giveFix(10.0, 70.0);
        waitFor(() -> home.getString(R.string.go_to_pin).equals(home.tvPickUpLocation.getText().toString()));
    }

    @Test
    public void theDropIsChosenBySearchOnTheFavouriteScreenAndCanBeCleared() {
        TaxiHomeActivity home = readyHome();

        tap(home.tvDropLocation);
        ShadowActivity.IntentForResult favourite = startedForResult(513);
        assertEquals(513, favourite.requestCode);
        // The favourite screen is opened for a drop, not a pickup.
        assertFalse(favourite.intent.getBooleanExtra("isPickup", true));
        FavLocationActivity favLocation = launch(favourite.intent);
        tap(favLocation.findViewById(R.id.btnSearchLocation));
        ShadowActivity.IntentForResult search = startedForResult(507);
        assertEquals(PlaceSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        PlaceSearchActivity placeSearch = launch(search.intent);
        ((TextView) placeSearch.findViewById(R.id.etSearch)).setText("koramangala");
        // Idles 900 ms after typing and then polls for the single result.
        idleFor(900);
        RecyclerView results = placeSearch.findViewById(R.id.rvSearchList);
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        tap(row(results, 0));
        waitFor(placeSearch::isFinishing);
        assertEquals("blr-koramangala", backend.requests("maps/place_details").get(0).param("placeId"));

        // The search result is fed to the favourite screen, which finishes itself; its own result
        // is then fed to the home.
        shadowOf(favLocation).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(placeSearch).getResultIntent());
        assertTrue(favLocation.isFinishing());
        shadowOf(home).receiveResult(favourite.intent, shadowOf(favLocation).getResultCode(), shadowOf(favLocation).getResultIntent());
        assertEquals("5th Block, Koramangala, Bengaluru", home.tvDropLocation.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivRemoveDropLocation).getVisibility());

        // Clearing the drop empties the field and hides the clear icon again.
        tap(home.findViewById(R.id.ivRemoveDropLocation));
        assertEquals("", home.tvDropLocation.getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.ivRemoveDropLocation).getVisibility());
    }

    @Test
    public void rideNowWithoutADropChecksOutInCashAndWaitsForADriver() {
        TaxiHomeActivity home = readyHome();

        tap(home.findViewById(R.id.btnRideNow));
        ShadowActivity.IntentForResult checkout = startedForResult(509);
        assertEquals(MakePaymentActivity.class.getName(), checkout.intent.getComponent().getClassName());
        Activity payment = launch(checkout.intent);
        // With no drop the estimate is the flat 40.0, and the test polls until that value is
        // shown.
        waitFor(() -> !backend.requests("fare_estimate").isEmpty() && fareShown(payment) == 40.0);
        assertEquals("Mini", ((TextView) payment.findViewById(R.id.tvCategoryName)).getText().toString());

        tap(payment.findViewById(R.id.btnMakePayment));
        started(WaitingActivity.class);
        Backend.Request created = backend.requests("create_task").get(0);
        // The cash booking is sent as payment method 8 with the category as its tag.
        assertEquals("8", created.param("payment_method"));
        assertEquals("Mini", created.param("tags"));
        assertEquals("MG Road Metro Station, Mahatma Gandhi Road, Bengaluru", created.param("job_pickup_address"));
        assertEquals("Asha Rao", created.param("job_pickup_name"));
        assertEquals(Tasks.STATUS_UNASSIGNED, Tasks.of(backend).listByUser(user.userId).get(0).get("job_status").getAsInt());
    }

    @Test
    public void aCardRideIsBookedOnlyWhenTheBillingSaysPaid() throws Exception {
        // Adds a card for the user through the backend's form endpoint before the home opens.
        postForm("add_cards_view", "access_token=" + user.accessToken + "&" + PaymentMethodActivityTest.VISA);
        TaxiHomeActivity home = readyHome();
        // Tries a declined payment first, then an accepted one, on the same home.
        for (Billing.Answer answer : new Billing.Answer[]{Billing.Answer.UNPAID, Billing.Answer.PAID}) {
            Billing.of(backend).answer(answer);
            tap(home.findViewById(R.id.btnRideNow));
            ShadowActivity.IntentForResult checkout = startedForResult(509);
            Activity payment = launch(checkout.intent);
            RecyclerView cards = payment.findViewById(R.id.rvPaymentCardList);
            waitFor(() -> cards.getChildCount() == 1);
            // Picks the single saved card before paying.
            tap(cards.getChildAt(0));
            tap(payment.findViewById(R.id.btnMakePayment));
            if (answer == Billing.Answer.UNPAID) {
                // A declined payment finishes the payment screen and returns to the home, which
                // then shows the decline snackbar.
                waitFor(payment::isFinishing);
                shadowOf(home).receiveResult(checkout.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
                assertEquals("The payment was declined", snackbarText(home));
            }
        }
        started(WaitingActivity.class);
        // The declined attempt also reaches create_task, so the paid booking is the second
        // request, yet the user ends up with one task.
        Backend.Request created = backend.requests("create_task").get(1);
        assertEquals("2", created.param("payment_method"));
        assertNotNull(created.param("card_id"));
        assertEquals(1, Tasks.of(backend).listByUser(user.userId).size());
    }

    @Test
    public void rideNowWithADropEstimatesTheTripsFareBeforeCheckout() {
        TaxiHomeActivity home = readyHome();
        pickDrop(home);

        tap(home.findViewById(R.id.btnRideNow));
        ShadowActivity.IntentForResult checkout = startedForResult(509);
        Backend.Request estimate = backend.requests("fare_estimate").get(0);
        JsonArray meta = JsonParser.parseString(estimate.param("pickup_meta_data")).getAsJsonArray();
        // The drop goes to the estimate inside pickup_meta_data as a destinationLatitude entry.
        assertTrue(meta.toString().contains("\"label\":\"destinationLatitude\",\"data\":\"12.9352\""));
        assertEquals("10", estimate.param("payment_method"));

        Activity payment = launch(checkout.intent);
        float[] metres = new float[1];
        Location.distanceBetween(FIX_LATITUDE, FIX_LONGITUDE, 12.9352, 77.6146, metres);
        // Expected fare is 40 plus 12 per km plus 1.5 per minute, at 24 km per hour. For 5 km that
        // is 40 + 60 + 1.5 × 12.5 = 118.75, and the check allows 0.5 of slack.
        double expected = 40 + 12 * metres[0] / 1000 + 1.5 * (metres[0] / 1000) / 24 * 60;
        waitFor(() -> Math.abs(fareShown(payment) - expected) < 0.5);
    }

    @Test
    public void aFormWithoutItsWorkFlowOrItsPickupDeliveryFlagStillChecksOut() {
        // Each round removes one key from a form whose work_flow was first set to 0.
        for (String missing : new String[]{"work_flow", "pickup_delivery_flag"}) {
            TaxiHomeActivity home = ready(openHome(userData(data -> {
                JsonObject form = data.getAsJsonArray("form_settings").get(0).getAsJsonObject();
                form.addProperty("work_flow", 0);
                form.remove(missing);
            })));
            tap(home.findViewById(R.id.btnRideNow));
            ShadowActivity.IntentForResult checkout = startedForResult(509);
            Map<?, ?> estimate = (Map<?, ?>) checkout.intent.getSerializableExtra("fare_estimate_builder");
            // Without work_flow the estimate has no layout_type; without the flag it still carries
            // "0".
            assertEquals(missing.equals("work_flow") ? null : "0", estimate.get("layout_type"));
        }
    }

    @Test
    public void rideNowWithADropAndNoPaymentMethodStillChecksOut() {
        // The form gets an empty payment_methods array.
        TaxiHomeActivity home = ready(openHome(userData(data -> data.getAsJsonArray("form_settings").get(0)
                .getAsJsonObject().add("payment_methods", new JsonArray()))));
        pickDrop(home);

        tap(home.findViewById(R.id.btnRideNow));
        ShadowActivity.IntentForResult checkout = startedForResult(509);
        // With no payment methods, checkout opens with payment turned off, and the booking still
        // goes through.
        assertFalse(checkout.intent.getBooleanExtra("is_payment_enabled", true));
        Activity payment = launch(checkout.intent);
        tap(payment.findViewById(R.id.btnMakePayment));
        started(WaitingActivity.class);
        assertEquals(1, Tasks.of(backend).listByUser(user.userId).size());
    }

    @Test
    public void rideNowNeedsAPickupATaxiOfTheChosenCategoryAndAConnection() {
        TaxiHomeActivity home = openHome();
        mapOf(home);
        tap(home.findViewById(R.id.btnRideNow));
        // Before any fix, Ride Now must refuse with the pickup message.
        assertEquals(home.getString(R.string.unable_to_fetch_pickup_location), snackbarText(home));

        giveFix(FIX_LATITUDE, FIX_LONGITUDE);
        // Two markers mean the fix and the taxis have arrived.
        waitFor(() -> home.getMMap().getMarkers().size() == 2);
        // Selects category 2 directly; Ride Now must then report that no taxi is available.
        home.onCategorySelected(2, true);
        tap(home.findViewById(R.id.btnRideNow));
        assertEquals(home.getString(R.string.taxi_not_available), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Dropping the network makes the same tap show the no-internet dialog.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(home.findViewById(R.id.btnRideNow));
        assertEquals(home.getString(R.string.no_internet_try_again), dialogMessage());
    }

    @Test
    public void aFormThatRequiresTheDropOrAHomeWithoutCategoriesRefusesTheRide() {
        // A form that requires the drop must refuse a ride without one and request no fare
        // estimate.
        TaxiHomeActivity dropRequired = openHome(userData(data -> data.getAsJsonArray("form_settings").get(0)
                .getAsJsonObject().addProperty("is_destination_required", 1)));
        mapOf(dropRequired);
        giveFix(FIX_LATITUDE, FIX_LONGITUDE);
        waitFor(() -> dropRequired.getMMap().getMarkers().size() == 2);
        tap(dropRequired.findViewById(R.id.btnRideNow));
        assertEquals(dropRequired.getString(R.string.drop_location_mandatory), dialogMessage());
        assertTrue(backend.requests("fare_estimate").isEmpty());

        backend.users.revoke(user);
        TaxiHomeActivity noCategories = openHome(userData(data -> data.add("categories", new JsonArray())));
        // Waits for at least three categories requests in total before tapping, so the empty
        // category list has been loaded.
        waitFor(() -> backend.requests("get_taxi_categories").size() >= 3);
        tap(noCategories.findViewById(R.id.btnRideNow));
        assertEquals(noCategories.getString(R.string.no_categories), dialogMessage());
    }

    private static Dialog pickerDialog(TaxiHomeActivity home) {
        // Idles so the picker fragment's transaction commits before it is looked up by home.TAG.
        idleFor(100);
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(home.TAG)).getDialog();
    }

    /** Schedules through the pickers: the day of the given time, then its hour and minute. */
    private static void schedule(TaxiHomeActivity home, Calendar time) {
        tap(home.findViewById(R.id.btnSchedule));
        DatePickerDialog datePicker = (DatePickerDialog) pickerDialog(home);
        // Sets the date from the given time, confirms, then does the same for its hour and minute
        // in the time picker that follows.
        datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) pickerDialog(home);
        timePicker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    @Test
    public void aScheduledRideTakesADateAndATimeAfterTheOffsetAndIsBookedForThen() {
        TaxiHomeActivity home = readyHome();
        Calendar earliest = Calendar.getInstance();
        // The earliest allowed pickup is 30 plus 5 minutes from now, and the date picker's minimum
        // must match it within a minute.
        earliest.add(Calendar.MINUTE, 30 + 5);
        tap(home.findViewById(R.id.btnSchedule));
        DatePickerDialog datePicker = (DatePickerDialog) pickerDialog(home);
        assertEquals(earliest.getTimeInMillis(), datePicker.getDatePicker().getMinDate(), 60_000);
        datePicker.dismiss();

        Calendar tooSoon = (Calendar) earliest.clone();
        // 33 minutes from now is inside the offset, so it is refused with the 35-minute message.
        tooSoon.add(Calendar.MINUTE, -2);
        schedule(home, tooSoon);
        assertEquals("Please select a time at least 35 minutes from now", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        Calendar later = (Calendar) earliest.clone();
        // 45 minutes from now is accepted, and checkout opens as a scheduled booking.
        later.add(Calendar.MINUTE, 10);
        schedule(home, later);
        ShadowActivity.IntentForResult checkout = startedForResult(509);
        assertTrue(checkout.intent.getBooleanExtra("is_scheduled_booking", false));
        Activity payment = launch(checkout.intent);
        tap(payment.findViewById(R.id.btnMakePayment));
        waitFor(payment::isFinishing);
        String pickup = backend.requests("create_task").get(0).param("job_pickup_datetime");
        // The pickup is the chosen local hour and minute with zero seconds and a literal Z; for
        // example, 14:05 gives "T14:05:00.000Z" after the date.
        assertEquals(String.format("%tY-%<tm-%<tdT%<tH:%<tM:00.000Z", later), pickup);

        // Feeding the finished payment's result back makes the home confirm the order with a
        // snackbar.
        shadowOf(home).receiveResult(checkout.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        assertEquals(home.getString(R.string.your_order_placed_successfully), snackbarText(home));
    }
}
