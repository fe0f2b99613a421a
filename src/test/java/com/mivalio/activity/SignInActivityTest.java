/*
 * Covers password sign-in against the test backend: where a successful login leads (home, workflow
 * list, OTP), server errors, checks made before any request, a device type that needs its own
 * config, and the forgot-password screen. verifiedUser creates the account, signIn opens the
 * screen as if coming from the email step, and login types a password, taps the button and returns
 * the intent the screen starts.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.mivalio.R;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Constants;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.Backend;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInActivityTest extends AccountTestBase {

    @Test
    public void theRightPasswordSignsInAndOpensTheHome() {
        Users.User user = verifiedUser();
        // The credits set on the backend user reach AppConfig after login.
        user.credits = 25;
        SignInActivity activity = signIn(user.email);
        Intent home = login(activity, "Secret@123");
        assertEquals(TaxiHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(user.accessToken, Dependencies.getAccessToken(activity));
        assertEquals(25, AppConfig.getCredits(activity), 0);
        UserData userData = (UserData) home.getSerializableExtra(UserData.class.getName());
        assertEquals("Asha", userData.getData().getVendorDetails().getFirstName());
        // The password is sent to the login request exactly as typed.
        assertEquals("Secret@123", backend.requests("login").get(0).param("password"));
    }

    @Test
    public void twoWorkflowsOpenTheWorkflowListWhoseEntriesOpenTheirHomes() {
        Users.User user = verifiedUser();
        // Adds a second catalogue copied from the first, with its own form id, name,
        // pick-and-delivery vertical and is_nlevel 1. Two workflows make login open the workflow
        // list instead of a home.
        JsonObject catalogue = user.superCategories.get(0).getAsJsonObject().deepCopy();
        catalogue.addProperty("form_id", 2);
        catalogue.addProperty("form_name", "Fresh Market");
        catalogue.addProperty("vertical", Constants.VERTICAL_VALUE_FOR_PICK_DEL);
        catalogue.addProperty("is_nlevel", 1);
        user.superCategories.add(catalogue);
        Intent list = login(signIn(user.email), "Secret@123");
        assertEquals(MultipleWorkflowActivity.class.getName(), list.getComponent().getClassName());

        // Backing out of each home starts the workflow list again.
        chooseWorkflow(list, 1, TaxiHomeActivity.class).onBackPressed();
        list = started(MultipleWorkflowActivity.class);
        chooseWorkflow(list, 2, NLevelWorkFlowActivity.class).onBackPressed();
        // Choosing both workflows fetches the catalogue once in all.
        assertEquals(1, backend.requests("get_app_catalogue").size());
        started(MultipleWorkflowActivity.class);
    }

    /** Opens the workflow list, checks that it shows both workflows, taps the entry and opens the home that it starts. */
    private static Activity chooseWorkflow(Intent list, int entry, Class<? extends Activity> home) {
        MultipleWorkflowActivity workflows = launch(list);
        LinearLayout entries = workflows.findViewById(R.id.llWorkflows);
        assertEquals("Ride", ((Button) entries.getChildAt(1)).getText().toString());
        assertEquals("Fresh Market", ((Button) entries.getChildAt(2)).getText().toString());
        tap(entries.getChildAt(entry));
        return launch(started(home));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        verifiedUser();
        SignInActivity activity = signIn("asha@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("Wrong@123");
        tap(activity.findViewById(R.id.email_sign_in_button));
        // The message comes from the server. After it, the button label returns to sign_in and no
        // screen is started.
        assertEquals("The email or password is incorrect.", awaitMessage());
        assertEquals(activity.getString(R.string.sign_in), ((Button) activity.findViewById(R.id.email_sign_in_button)).getText().toString());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void aShortPasswordOrBadEmailIsCheckedBeforeAsking() {
        // "asha@example" has no top-level domain and is refused before any request. After that,
        // the three-letter password "abc" is refused too, so no login request is made at all.
        SignInActivity activity = signIn("asha@example");
        ((EditText) activity.findViewById(R.id.password)).setText("Secret@123");
        tap(activity.findViewById(R.id.email_sign_in_button));
        assertSnackbar(activity, activity.getString(R.string.invalid_email));
        ((EditText) activity.findViewById(R.id.email)).setText("asha@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("abc");
        tap(activity.findViewById(R.id.email_sign_in_button));
        assertSnackbar(activity, activity.getString(R.string.password_field_invalid));
        assertTrue(backend.requests("login").isEmpty());
    }

    @Test
    public void anotherDeviceTypeFetchesItsConfigAndSignsInAgain() {
        Users.User user = verifiedUser();
        // 4875 is a device type the app does not have yet. The app fetches the config for that
        // type (the second fetch_app_config request) and then logs in again with it, which makes
        // two login requests.
        user.deviceType = 4875;
        SignInActivity activity = signIn(user.email);
        Intent home = login(activity, "Secret@123");
        assertEquals(TaxiHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(4875, Dependencies.getDeviceType(activity));
        assertEquals(2, backend.requests("login").size());
        assertEquals("4875", backend.requests("fetch_app_config").get(1).param("app_device_type"));
        assertEquals("4875", backend.requests("login").get(1).param("app_device_type"));
    }

    @Test
    public void aFailedConfigFetchForAnotherDeviceTypeLetsTheUserSignInAgain() {
        Users.User user = verifiedUser();
        user.deviceType = 4875;
        // Every config fetch fails with a 503.
        backend.route("fetch_app_config", request -> {
            throw new Backend.ApiException(503, "Configuration unavailable");
        });
        SignInActivity activity = signIn(user.email);
        ((EditText) activity.findViewById(R.id.password)).setText("Secret@123");
        tap(activity.findViewById(R.id.email_sign_in_button));
        // After the failure, the button label returns to sign_in so the user can try again.
        waitFor(() -> backend.requests("fetch_app_config").size() == 1);
        assertEquals(activity.getString(R.string.sign_in), ((Button) activity.findViewById(R.id.email_sign_in_button)).getText().toString());

        // The route still fails, yet this attempt reaches the home screen, with two login requests
        // in all.
        Intent home = login(activity, "Secret@123");
        assertEquals(TaxiHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(2, backend.requests("login").size());
    }

    @Test
    public void anUnverifiedPhoneGoesToTheOtpScreen() {
        Users.User user = verifiedUser();
        // An unverified phone sends the user to the OTP screen with their user data.
        user.isPhoneVerified = 0;
        Intent otp = login(signIn(user.email), "Secret@123");
        assertEquals(OTPActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals(user.userId, (int) ((UserData) otp.getSerializableExtra(UserData.class.getName())).getData().getVendorDetails().getUserId());
    }

    @Test
    public void forgotPasswordOpensWithTheEmailAndItsBackButtonReturns() {
        SignInActivity activity = signIn("asha@example.com");
        tap(activity.findViewById(R.id.tvForgotPassword));
        Intent forgot = nextStarted(activity);
        assertEquals(ForgotPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        // The typed email goes to the forgot-password screen as an extra and fills its email field
        // there.
        assertEquals("asha@example.com", forgot.getStringExtra("email_or_phone"));
        ForgotPasswordActivity forgotScreen = launch(forgot);
        assertEquals("asha@example.com", ((EditText) forgotScreen.findViewById(R.id.metEmail)).getText().toString());
        tap(forgotScreen.findViewById(R.id.ibBack));
        assertTrue(forgotScreen.isFinishing());

        tap(activity.findViewById(R.id.ibBack));
        assertTrue(activity.isFinishing());
    }

    /**
     * Tests change fields on the returned user before signing in, and the replies they check
     * reflect those changes.
     */
    private Users.User verifiedUser() {
        Users.User user = backend.users.create("asha@example.com", "Secret@123", false);
        user.firstName = "Asha";
        user.phoneNo = "+919876543210";
        user.isPhoneVerified = 1;
        return user;
    }

    private SignInActivity signIn(String email) {
        // Sets the extras the screen is opened with: the email, an Indian country code, the Asian
        // continent code and from_screen 101.
        Intent intent = new Intent(context, SignInActivity.class).putExtra("email_or_phone", email)
                .putExtra("country_code", "IN").putExtra("continent_code", "AS").putExtra("from_screen", 101);
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    private static Intent login(SignInActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        tap(activity.findViewById(R.id.email_sign_in_button));
        // Sign-in is asynchronous, so this waits until a started activity is queued before taking
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextStarted(activity);
    }
}
