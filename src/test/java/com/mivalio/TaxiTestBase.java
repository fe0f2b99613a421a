package com.mivalio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivalio.activity.TaxiHomeActivity;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.AppManager;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.ConfigApi;
import com.mivalio.backend.Users;
import com.mivalio.models.appConfiguration.Datum;
import com.mivalio.models.userdata.UserData;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

/** A signed-in taxi customer with the app's configuration, and the taxi home as the app opens it. */
public abstract class TaxiTestBase extends AppTestBase {
    /** Near MG Road, Bengaluru: two Mini taxis and one Sedan are within reach, no SUV. */
    protected static final double FIX_LATITUDE = 12.9756;
    protected static final double FIX_LONGITUDE = 77.6050;

    protected Application application;
    protected Users.User user;

    @Before
    public void signInTaxiCustomer() {
        application = RuntimeEnvironment.getApplication();
        // Permissions are granted before any home opens, so its location checks pass.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        user = signedInUser();
        // An empty change saves the backend's configuration as it is.
        saveConfig(config -> { });
    }

    /** Saves the start-up configuration as the launcher does, after the change. */
    protected void saveConfig(Consumer<JsonObject> change) {
        // The change edits a deep copy, so the backend's own configuration stays untouched.
        JsonObject json = ConfigApi.appConfig(backend).deepCopy();
        change.accept(json);
        Datum config = new Gson().fromJson(json, Datum.class);
        AppConfig.saveConfig(application, config);
        AppConfig.setVertical(application, config.getVertical());
        // The backend's flag is an int, and only 1 turns scheduling on.
        AppConfig.setIsBookScheduleAvailable(application, config.getIsSchedulingEnabled() == 1);
    }

    /** The user data of the sign-in answer, after the change. */
    protected UserData userData(Consumer<JsonObject> change) {
        JsonObject data = Users.toUserData(user, 1);
        change.accept(data);
        // The map configuration is saved from the changed data before the app reads it.
        Dependencies.saveMapConfig(application, new Gson().fromJson(data.get("map_config"), com.mivalio.models.jungleworks.MapConfig.class));
        JsonObject userData = new JsonObject();
        userData.add("data", data);
        return new Gson().fromJson(userData, UserData.class);
    }

    /** Loads the super categories as after a sign-in and opens the home that they lead to. */
    protected TaxiHomeActivity openHome() {
        return launch(afterSignIn(userData(data -> { })));
    }

    /** The home opened after sign-in, its pickup filled from the device's fix and the taxis shown. */
    protected TaxiHomeActivity readyHome() {
        return ready(openHome());
    }

    /** That home, its pickup filled from the device's fix and the taxis shown. */
    protected TaxiHomeActivity ready(TaxiHomeActivity home) {
        // The map must be ready before the fix, or the taxis have no map to be drawn on.
        mapOf(home);
        giveFix(FIX_LATITUDE, FIX_LONGITUDE);
        // The marker count must equal 2, so any other count keeps waiting until the timeout.
        waitFor(() -> home.getMMap().getMarkers().size() == 2 && home.tvPickUpLocation.getText().length() > 0);
        return home;
    }

    /** Books a ride now without a drop, paid in cash, and returns the waiting screen's intent. */
    protected Intent bookRideNow() {
        TaxiHomeActivity home = readyHome();
        tap(home.findViewById(R.id.btnRideNow));
        // 509 is the request code ride-now uses for its payment screen. That screen is launched
        // here and its button tapped.
        Activity payment = launch(startedForResult(509).intent);
        tap(payment.findViewById(R.id.btnMakePayment));
        return started(com.mivalio.activity.WaitingActivity.class);
    }

    /** Opens the home with the given user data directly. */
    protected TaxiHomeActivity openHome(UserData userData) {
        Intent intent = new Intent(application, TaxiHomeActivity.class);
        // The extra key is UserData's class name.
        intent.putExtra(UserData.class.getName(), userData);
        return launch(intent);
    }

    /** The latest screen that the app started for a result with that request code. */
    protected static ShadowActivity.IntentForResult startedForResult(int requestCode) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next;
            // This drains the starts-for-result of the app's current activity. Those with other
            // codes are consumed and lost.
            while ((next = shadowOf(AppManager.getInstance().getActivity()).getNextStartedActivityForResult()) != null) {
                if (next.requestCode == requestCode) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The device's location manager reports this fix. */
    protected void giveFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** The map stand-in of the activity's map fragment. */
    protected static GoogleMap mapOf(androidx.fragment.app.FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The text of the snackbar shown on the activity, or null. */
    protected static String snackbarText(Activity activity) {
        // Idling first lets a pending snackbar be added to the window.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // This is null when no snackbar is shown.
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
