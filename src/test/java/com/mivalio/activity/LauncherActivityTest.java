/*
 * Tests the launcher's start flow against the fake backend. The flow covers the address lookup
 * through AddressFetchService, the push token, the config fetch with its version checks, and
 * sign-in with a saved or guest token. It also covers the routes that the sign-in result and push
 * extras choose, the retry dialogs, and the debug switches for server and device type. Each test
 * grants location before it runs and turns the push token provider back on after it. launcher
 * builds a fresh activity each time, and startedBy waits for the screen it starts. Many tests
 * launch several times in a row, reading backend state that earlier launches and test steps
 * changed.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.R.id;
import com.google.firebase.messaging.PushTokenProvider;
import com.google.gson.JsonObject;
import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Constants;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.Backend;
import com.mivalio.backend.ConfigApi;
import com.mivalio.backend.Users;
import com.mivalio.location.LocationUtils;
import com.mivalio.models.userdata.UserData;
import com.mivalio.service.AddressFetchService;
import com.mivalio.utility.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LauncherActivityTest extends AppTestBase {
    /**
     * The application the helpers use for permissions, system services and saved preferences.
     */
    private Application application;

    @Before
    public void grantLocation() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void restorePushService() {
        // Tests that make the push token unavailable would otherwise leave it off for later tests.
        PushTokenProvider.setAvailable(true);
    }

    @Test
    public void aFreshStartLooksUpTheAddressSavesTheConfigAndOpensTheEmailScreen() throws Exception {
        LauncherActivity activity = launcher(new Intent());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(AddressFetchService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services, so the test creates it and starts it with
        // start id 1.
        Robolectric.buildService(AddressFetchService.class, service).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        LocationManager locationManager = application.getSystemService(LocationManager.class);
        // The fix is sent again on every poll because the service may register for updates only
        // later; polling stops once a reverse geocode is requested.
        waitFor(() -> {
            shadowOf(locationManager).simulateLocation(fix);
            return !backend.requests("maps/reverse_geocode").isEmpty();
        });

        Intent next = startedBy(activity);
        assertEquals(CheckEmailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("IN", next.getStringExtra("country_code"));
        assertEquals("AS", next.getStringExtra("continent_code"));
        assertTrue(activity.isFinishing());
        // Only one lookup is sent, however many fixes arrived.
        assertEquals(1, backend.requests("maps/reverse_geocode").size());
        Backend.Request lookup = backend.requests("maps/reverse_geocode").get(0);
        assertEquals(12.9716, Double.parseDouble(lookup.param("latitude")), 1e-6);
        assertEquals(77.5946, Double.parseDouble(lookup.param("longitude")), 1e-6);
        // The filtered address is saved asynchronously, after the lookup answers.
        waitFor(() -> !LocationUtils.getFilterAddress(application).isEmpty());
        assertEquals("Cubbon Park, Kasturba Road, Bengaluru", LocationUtils.getFilterAddress(application));
        assertEquals(12.9716, LocationUtils.getLastLocation(application).getLatitude(), 1e-6);
        assertEquals(77.5946, LocationUtils.getFilterLocation(application).getLongitude(), 1e-6);
        // The config request carries the non-empty device token and app version 218; the saved
        // values below come from the fake backend's default config.
        Backend.Request configRequest = backend.requests("fetch_app_config").get(0);
        assertEquals(Dependencies.getDeviceToken(activity), configRequest.param("device_token"));
        assertFalse(configRequest.param("device_token").isEmpty());
        assertEquals("218", configRequest.param("app_version"));
        assertEquals("218", AppConfig.getConfig(activity).getAppVersion());
        assertTrue(Utils.isTaxiApp());
        assertFalse(AppConfig.getIsNLevelApp(activity));
        assertTrue(AppConfig.isBookScheduleAvailable(activity));
        assertEquals("[5,10,15,20]", AppConfig.getTipValues(activity));
        assertEquals(5, AppConfig.getCancelConfig(activity).size());
        assertEquals(1, (int) AppConfig.getCustomerWallet(activity));
    }

    @Test
    public void aForcedUpdateStopsTheStartAtTheStoreDialog() {
        JsonObject config = ConfigApi.appConfig(backend);
        // A minimum version of 250, above the installed 218, forces the update.
        config.addProperty("app_version", "300");
        config.addProperty("min_app_version", "250");
        LauncherActivity activity = launcher(new Intent());
        Dialog dialog = awaitDialog();
        // The dialog shows the critical update text with "Tookan" replaced by the app name.
        assertEquals(activity.getString(R.string.critical_update_msg).replace("Tookan", activity.getString(R.string.app_name)),
                text(dialog, R.id.tvMessage));

        dialog.findViewById(R.id.btnAction).performClick();
        Intent store = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // After the store link nothing else starts, so the start stops there.
        idleFor(300);
        assertNull(nextStarted(activity));
    }

    @Test
    public void anOptionalUpdateOrAFailedCountryLookupStillReachesTheEmailScreen() throws Exception {
        // A newer version without a minimum is only optional, and the country lookup fails with
        // 503.
        ConfigApi.appConfig(backend).addProperty("app_version", "300");
        backend.route("geo/country_code", request -> {
            throw new Backend.ApiException(503, "Lookup unavailable");
        });
        LauncherActivity activity = launcher(new Intent());
        Intent next = startedBy(activity);
        assertEquals(CheckEmailActivity.class.getName(), next.getComponent().getClassName());
        // The failed lookup leaves both codes empty, and no dialog is shown.
        assertEquals("", next.getStringExtra("country_code"));
        assertEquals("", next.getStringExtra("continent_code"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theRetryDialogFollowsRepeatedPushTokenFailures() throws Exception {
        // With no push token available, the launcher shows the retry dialog after six tries and
        // never fetches the config.
        PushTokenProvider.setAvailable(false);
        LauncherActivity activity = launcher(new Intent());
        Dialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.no_internet_try_again), text(dialog, R.id.tvMessage));
        assertEquals(6, activity.getRetryCount());
        assertTrue(backend.requests("fetch_app_config").isEmpty());

        PushTokenProvider.setAvailable(true);
        dialog.findViewById(R.id.btnAction).performClick();
        assertEquals(CheckEmailActivity.class.getName(), startedBy(activity).getComponent().getClassName());
    }

    @Test
    public void withoutAConnectionTheRetryDialogFetchesAgain() throws Exception {
        setConnected(false);
        LauncherActivity activity = launcher(new Intent());
        Dialog dialog = awaitDialog();
        assertEquals(activity.getString(R.string.no_internet_try_again), text(dialog, R.id.tvMessage));
        // Retrying while still offline shows a new dialog and still sends no config request.
        dialog.findViewById(R.id.btnAction).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotEquals(dialog, again);
        assertTrue(again.isShowing());
        assertTrue(backend.requests("fetch_app_config").isEmpty());

        setConnected(true);
        again.findViewById(R.id.btnAction).performClick();
        assertEquals(CheckEmailActivity.class.getName(), startedBy(activity).getComponent().getClassName());
    }

    @Test
    public void anUnreachableServerStopsTheStartWithItsError() {
        // A stopped server ends the start with the connection refused snackbar, a hidden progress
        // bar and no next screen.
        backend.stop();
        LauncherActivity activity = launcher(new Intent());
        waitFor(() -> activity.getWindow().getDecorView().findViewById(id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.connection_refused_error),
                ((TextView) activity.getWindow().getDecorView().findViewById(id.snackbar_text)).getText().toString());
        assertEquals(View.GONE, activity.pbProgress.getVisibility());
        assertNull(nextStarted(activity));
    }

    @Test
    public void aSavedTokenSignsInAndLoadsTheHome() throws Exception {
        Users.User user = signedInUser();
        LauncherActivity activity = launcher(new Intent());
        Intent home = startedBy(activity);
        assertEquals(TaxiHomeActivity.class.getName(), home.getComponent().getClassName());
        // The home receives the signed-in user's data; the login sends the saved token and an
        // ipConfig JSON with country IN.
        assertEquals(user.userId, (int) ((UserData) home.getSerializableExtra(UserData.class.getName())).getData().getVendorDetails().getUserId());
        Backend.Request login = backend.requests("login_via_access_token").get(0);
        assertEquals(user.accessToken, login.param("access_token"));
        assertEquals("IN", new JSONObject(login.param("ipConfig")).getString("country_code"));
        assertEquals(user.accessToken, backend.requests("get_super_categories").get(0).param("access_token"));
        assertEquals(user.referralCode, Dependencies.getReferralCode(activity));
        assertFalse(Dependencies.isFirstTime(activity));
    }

    @Test
    public void theSignInRoutesByPhoneVerificationPendingPaymentAndRegistrationStatus() throws Exception {
        // The same user object is changed between launches, and each new sign-in reads the current
        // fields.
        Users.User user = signedInUser();
        user.isPhoneVerified = 0;
        // An unverified phone leads to OTP; a pending amount leads to payment with
        // is_pending_payment and the user data.
        assertEquals(OTPActivity.class.getName(), startedBy(launcher(new Intent())).getComponent().getClassName());

        user.isPhoneVerified = 1;
        user.pendingAmount = 25;
        Intent payment = startedBy(launcher(new Intent()));
        assertEquals(MakePaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertTrue(payment.getBooleanExtra("is_pending_payment", false));
        assertNotNull(payment.getSerializableExtra(UserData.class.getName()));

        user.pendingAmount = 0;
        // Each of these registration statuses opens the custom fields with
        // FLAG_ACTIVITY_CLEAR_TOP.
        for (int status : new int[]{Constants.RegistrationStatus.OTP_PENDING, Constants.RegistrationStatus.OTP_VERIFIED,
                Constants.RegistrationStatus.VERIFICATION_PENDING, Constants.RegistrationStatus.REJECTED,
                Constants.RegistrationStatus.RESUBMIT_VERIFICATION, Constants.RegistrationStatus.ACKNOWLEDGMENT_PENDING}) {
            user.registrationStatus = status;
            Intent fields = startedBy(launcher(new Intent()));
            assertEquals(SignupCustomFieldsActivity.class.getName(), fields.getComponent().getClassName());
            assertTrue((fields.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void pushExtrasOpenTheOrderListTheTaskOrTheHome() throws Exception {
        signedInUser();
        // A deleted job leads home; the push gives job_id as the string "55", while the started
        // screens carry it as the int 55.
        assertEquals(TaxiHomeActivity.class.getName(), startedBy(launcher(push(Constants.NotificationFlags.JOB_DELETED, 0))).getComponent().getClassName());
        Intent accepted = startedBy(launcher(push(Constants.NotificationFlags.TASK_UPDATE, Constants.TaskStatus.ACCEPTED.value)));
        assertEquals(AllTasksActivity.class.getName(), accepted.getComponent().getClassName());
        assertEquals(55, accepted.getIntExtra("job_id", 0));

        Intent tracking = startedBy(launcher(push(Constants.NotificationFlags.TASK_UPDATE, Constants.TaskStatus.STARTED.value)));
        assertEquals(TaskDetailsActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(55, tracking.getIntExtra("job_id", 0));
        assertFalse(tracking.getBooleanExtra("is_only_tracking", true));

        assertEquals(AllTasksActivity.class.getName(), startedBy(launcher(push(Constants.NotificationFlags.REASSIGN, 0))).getComponent().getClassName());
    }

    @Test
    public void aRejectedTokenOpensTheEmailScreen() throws Exception {
        // An unknown token leads to the email screen without a guest sign-up.
        Dependencies.saveAccessToken(application, "expired-token");
        LauncherActivity activity = launcher(new Intent());
        assertEquals(CheckEmailActivity.class.getName(), startedBy(activity).getComponent().getClassName());
        assertTrue(backend.requests("signup").isEmpty());
    }

    @Test
    public void aRefusedGuestTokenSignsUpANewGuest() throws Exception {
        // A revoked guest token leads to a new guest sign-up with guest_login 1; the new demo
        // token belongs to a different guest and loads the categories.
        Users.User oldGuest = backend.users.create(null, null, true);
        Dependencies.setGuestLogin(application, true);
        Dependencies.saveDemoAccessToken(application, oldGuest.accessToken);
        backend.users.revoke(oldGuest);
        Intent home = startedBy(launcher(new Intent()));
        assertEquals(TaxiHomeActivity.class.getName(), home.getComponent().getClassName());

        Backend.Request signup = backend.requests("signup").get(0);
        assertEquals("1", signup.param("guest_login"));
        assertEquals("IN", new JSONObject(signup.param("ipConfig")).getString("country_code"));
        String token = Dependencies.getDemoAccessToken(application);
        Users.User guest = backend.users.byToken(token);
        assertTrue(guest.guest);
        assertNotEquals(oldGuest.userId, guest.userId);
        assertTrue(Dependencies.isGuestLogin(application));
        assertEquals(token, backend.requests("get_super_categories").get(0).param("access_token"));
    }

    @Test
    public void aFailedGuestSignUpOffersARetry() {
        Dependencies.setGuestLogin(application, true);
        Dependencies.saveDemoAccessToken(application, "expired-token");
        // A failing sign-up shows please_try_again and clears the guest flag; retrying sends a
        // second guest sign-up.
        backend.route("signup", request -> {
            throw new Backend.ApiException(500, "Sign-up unavailable");
        });
        LauncherActivity activity = launcher(new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && activity.getString(R.string.please_try_again).equals(text(ShadowDialog.getLatestDialog(), R.id.tvMessage)));
        assertFalse(Dependencies.isGuestLogin(application));

        ShadowDialog.getLatestDialog().findViewById(R.id.btnAction).performClick();
        waitFor(() -> backend.requests("signup").size() == 2);
        assertEquals("1", backend.requests("signup").get(1).param("guest_login"));
    }

    @Test
    public void theDebugSwitchesChangeTheServerAndDeviceTypeOfTheNextRequests() throws Exception {
        // A second fake server is reached through this property; the finally block removes the
        // property and stops the server even when an assert fails.
        Backend testServer = Backend.start();
        System.setProperty("mivalio.server.test", testServer.url());
        try {
            // Offline, the launcher stays on the retry dialog, where the debug switches are
            // visible.
            setConnected(false);
            LauncherActivity activity = launcher(new Intent());
            Dialog retry = awaitDialog();
            TextView server = activity.findViewById(R.id.tvServerName);
            TextView deviceType = activity.findViewById(R.id.tvDeviceType);
            TextView flavor = activity.findViewById(R.id.tvAppFlavor);
            assertEquals(View.VISIBLE, server.getVisibility());
            assertEquals("Live", server.getText().toString());

            server.performClick();
            // Item 1 of the server list selects Test.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            assertEquals("Test", server.getText().toString());
            deviceType.performClick();
            android.app.AlertDialog typeDialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(typeDialog).getView()).setText("4875");
            typeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> deviceType.getText().toString().equals(activity.getString(R.string.device_type) + "\n4875"));
            flavor.performClick();
            android.app.AlertDialog flavorDialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(flavorDialog).getView()).setText("staging");
            flavorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> flavor.getText().toString().equals(activity.getString(R.string.app_flavor) + "\nstaging"));

            setConnected(true);
            retry.findViewById(R.id.btnAction).performClick();
            // After reconnecting, the retry sends the config request to the test server with the
            // chosen device type, and none to the default backend.
            waitFor(() -> !testServer.requests("fetch_app_config").isEmpty());
            assertEquals("4875", testServer.requests("fetch_app_config").get(0).param("app_device_type"));
            assertTrue(backend.requests("fetch_app_config").isEmpty());
        } finally {
            System.clearProperty("mivalio.server.test");
            testServer.stop();
        }
    }

    private LauncherActivity launcher(Intent intent) {
        // setClass keeps any extras, such as a push's extras, while aiming the intent at the
        // launcher.
        intent.setClass(application, LauncherActivity.class);
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private static Intent push(int flag, int jobStatus) {
        Intent intent = new Intent();
        intent.putExtra("job_id", "55");
        intent.putExtra("flag", flag);
        intent.putExtra("jobStatus", jobStatus);
        return intent;
    }

    private static Intent startedBy(Activity activity) {
        Intent[] started = new Intent[1];
        // The one-element array keeps the intent the lambda polled, so it need not be fetched a
        // second time.
        waitFor(() -> (started[0] = nextStarted(activity)) != null);
        return started[0];
    }

    private static Dialog awaitDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager connectivityManager = application.getSystemService(ConnectivityManager.class);
        // Replaces the active network with a Wi-Fi one, connected or disconnected.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
