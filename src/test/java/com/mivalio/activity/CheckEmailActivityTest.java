/*
 * Tests the email entry screen that follows the launcher. AccountTestBase has already saved a
 * fetched configuration and a location. checkEmail builds the screen with IN and AS country
 * extras, and continueWith types an email, taps Continue and returns the next started intent. The
 * tests check the routing, the field validation, the guest login, and how the guest and social
 * controls follow the stored configuration.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mivalio.R;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.ConfigApi;
import com.mivalio.backend.Users;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CheckEmailActivityTest extends AccountTestBase {

    @Test
    public void aKnownEmailGoesToSignInAndANewOneToSignUp() {
        // A registered non-guest account makes this email known to the user_exist check.
        backend.users.create("asha@example.com", "Secret@123", false);
        CheckEmailActivity activity = checkEmail();
        Intent signIn = continueWith(activity, "asha@example.com");
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("asha@example.com", signIn.getStringExtra("email_or_phone"));
        // The country and continent extras given to the screen are passed on to sign-in unchanged.
        assertEquals("IN", signIn.getStringExtra("country_code"));
        assertEquals("AS", signIn.getStringExtra("continent_code"));
        assertEquals(101, signIn.getIntExtra("from_screen", 0));

        Intent signUp = continueWith(activity, "new.rider@example.com");
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals("new.rider@example.com", signUp.getStringExtra("email_or_phone"));
        // Each Continue with a valid email sends one user_exist request, so two in all.
        assertEquals(2, backend.requests("user_exist").size());
    }

    @Test
    public void anEmptyOrMalformedEmailShowsTheFieldErrorAndAsksNothing() {
        CheckEmailActivity activity = checkEmail();
        activity.findViewById(R.id.btnContinue).performClick();
        // assertSnackbar also lets the snackbar time out, so the next error is the newest one
        // found.
        assertSnackbar(activity, activity.getString(R.string.please_enter_your_email_address));
        ((EditText) activity.findViewById(R.id.metEmail)).setText("asha@example");
        activity.findViewById(R.id.btnContinue).performClick();
        assertSnackbar(activity, activity.getString(R.string.invalid_email));
        // Neither the empty nor the malformed email reaches the backend.
        assertTrue(backend.requests("user_exist").isEmpty());
    }

    @Test
    public void guestLoginMakesAGuestAccountAndOpensTheHomeWhenTheConfigAllowsIt() throws Exception {
        CheckEmailActivity activity = checkEmail();
        View guest = activity.findViewById(R.id.tvGuestLogin);
        assertEquals(View.VISIBLE, guest.getVisibility());
        guest.performClick();
        // The guest sign-up runs asynchronously, so the test waits for the started screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = nextStarted(activity);
        assertEquals(TaxiHomeActivity.class.getName(), home.getComponent().getClassName());
        // The stored access token must belong to a guest account in the fake backend.
        Users.User guestUser = backend.users.byToken(Dependencies.getAccessToken(activity));
        assertTrue(guestUser.guest);
        assertTrue(Dependencies.isGuestLogin(activity));
        assertEquals("1", backend.requests("signup").get(0).param("guest_login"));

        // Switching guest login off in the backend's config and fetching it again makes a newly
        // built screen hide the guest link.
        ConfigApi.appConfig(backend).addProperty("is_guest_login", 0);
        saveConfig();
        assertEquals(View.GONE, checkEmail().findViewById(R.id.tvGuestLogin).getVisibility());
        assertTrue(!Dependencies.isGuestLogin(activity));
    }

    @Test
    public void withoutAStoredConfigTheScreenOpensWithoutGuestOrSocialLogin() {
        // A null stored configuration must not stop the screen from opening; the guest, Facebook
        // and continue-with controls all stay hidden.
        AppConfig.saveConfig(context, null);
        CheckEmailActivity activity = checkEmail();
        assertEquals(View.GONE, activity.findViewById(R.id.tvGuestLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlFacebook).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvContinueWith).getVisibility());
    }

    private CheckEmailActivity checkEmail() {
        Intent intent = new Intent(context, CheckEmailActivity.class)
                .putExtra("country_code", "IN").putExtra("continent_code", "AS");
        // setup() runs the activity through create, start and resume, so its views and listeners
        // are ready.
        return Robolectric.buildActivity(CheckEmailActivity.class, intent).setup().get();
    }

    private static Intent continueWith(CheckEmailActivity activity, String email) {
        ((EditText) activity.findViewById(R.id.metEmail)).setText(email);
        activity.findViewById(R.id.btnContinue).performClick();
        // Continue may first ask the backend, so the next screen is awaited rather than read at
        // once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextStarted(activity);
    }
}
