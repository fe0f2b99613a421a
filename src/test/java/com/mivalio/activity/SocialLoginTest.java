/*
 * Tests of Facebook and Google sign-in started from the check-email screen. The facebook and
 * google helpers tap the provider button, take the sign-in activity started for result, return a
 * result such as the provider would send, and wait for the next screen the app opens. A provider
 * id already stored on a user leads to the home screen through a social_login request. An unknown
 * id opens sign-up with a socialType extra and the provider's name and email filled in, and the
 * tests check what sign-up then sends and stores.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mivalio.R;
import com.mivalio.backend.Backend;
import com.mivalio.backend.Users;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SocialLoginTest extends AccountTestBase {

    @Test
    public void aKnownFacebookAccountSignsIn() {
        // The Facebook id and a verified phone are set on the user before the screen opens, so the
        // sign-in ends on the home screen.
        Users.User user = backend.users.create("ravi@example.com", "fbPassword", false);
        user.facebookId = "fb-1001";
        user.isPhoneVerified = 1;
        CheckEmailActivity activity = checkEmail();
        Intent home = facebook(activity, "fb-1001");
        assertEquals(TaxiHomeActivity.class.getName(), home.getComponent().getClassName());
        // The Facebook user id is sent as social_token; the Google test expects its id under
        // google_login_token instead.
        assertEquals("fb-1001", backend.requests("social_login").get(0).param("social_token"));
    }

    @Test
    public void anUnknownFacebookAccountSignsUpWithItsDetailsPrefilled() {
        Intent signUpIntent = facebook(checkEmail(), "fb-2002");
        assertEquals(SignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());
        // socialType 1 marks a Facebook sign-up; the Google test expects 2.
        assertEquals(1, signUpIntent.getIntExtra("socialType", 0));
        SignUpActivity signUp = launch(signUpIntent);
        assertEquals("Ravi Kumar", ((EditText) signUp.findViewById(R.id.username)).getText().toString());
        EditText email = signUp.findViewById(R.id.email);
        assertEquals("ravi@example.com", email.getText().toString());
        // The provider's email fills the field and is locked, and the password row is hidden
        // because this sign-up carries the Facebook id instead.
        assertFalse(email.isEnabled());
        assertEquals(View.GONE, signUp.findViewById(R.id.rlPassword).getVisibility());

        ((EditText) signUp.findViewById(R.id.contact)).setText("9876543210");
        ((CheckBox) signUp.findViewById(R.id.cbTermsConditions)).setChecked(true);
        // Submitting needs a contact number and ticked terms; the created user keeps the Facebook
        // id and the first and last names from the provider result, not the combined username.
        tap(signUp.findViewById(R.id.email_sign_up_button));
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals(OTPActivity.class.getName(), nextStarted(signUp).getComponent().getClassName());
        Users.User user = backend.users.byEmail("ravi@example.com");
        assertEquals("fb-2002", user.facebookId);
        assertEquals("Ravi", user.firstName);
        assertEquals("Kumar", user.lastName);
    }

    /**
     * Leaving for sign-in turns the screen back into a password sign-up: the password row shows
     * again, the signup request carries the password and no social_token, and the new user has no
     * Facebook id.
     */
    @Test
    public void leavingAFacebookSignUpForSignInAndComingBackSignsUpWithAPassword() {
        SignUpActivity signUp = launch(facebook(checkEmail(), "fb-2002"));
        tap(signUp.findViewById(R.id.signInTV));
        assertEquals(SignInActivity.class.getName(), nextStarted(signUp).getComponent().getClassName());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.rlPassword).getVisibility());

        ((EditText) signUp.findViewById(R.id.email)).setText("ravi.k@example.com");
        assertEquals(OTPActivity.class.getName(), SignUpActivityTest.submit(signUp, "Ravi Kumar", "Secret@123", "").getComponent().getClassName());
        Backend.Request request = backend.requests("signup").get(0);
        assertEquals("Secret@123", request.param("password"));
        assertEquals(null, request.param("social_token"));
        assertEquals(null, backend.users.byEmail("ravi.k@example.com").facebookId);
    }

    @Test
    public void aKnownGoogleAccountSignsInAndAnUnknownOneGoesToSignUp() throws Exception {
        // One test covers both Google cases: the stored id signs in, then a fresh check-email
        // screen with an unknown id goes to sign-up with socialType 2.
        Users.User user = backend.users.create("meera@example.com", "gPassword", false);
        user.googleId = "g-42";
        user.isPhoneVerified = 1;
        Intent home = google(checkEmail(), "g-42");
        assertEquals(TaxiHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("g-42", backend.requests("social_login").get(0).param("google_login_token"));

        Intent signUpIntent = google(checkEmail(), "g-43");
        assertEquals(SignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());
        assertEquals(2, signUpIntent.getIntExtra("socialType", 0));
        SignUpActivity signUp = launch(signUpIntent);
        assertEquals("Meera Nair", ((EditText) signUp.findViewById(R.id.username)).getText().toString());
        assertEquals("meera@example.com", ((EditText) signUp.findViewById(R.id.email)).getText().toString());
    }

    /**
     * Each call builds a new check-email screen with IN and AS as country and continent codes, so
     * a second sign-in starts from an untouched screen.
     */
    private CheckEmailActivity checkEmail() {
        Intent intent = new Intent(context, CheckEmailActivity.class)
                .putExtra("country_code", "IN").putExtra("continent_code", "AS");
        return Robolectric.buildActivity(CheckEmailActivity.class, intent).setup().get();
    }

    /** Signs in on the Facebook screen the app opens, as its user. */
    private static Intent facebook(CheckEmailActivity activity, String facebookId) {
        activity.findViewById(R.id.rlFacebook).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // Takes the sign-in intent off the queue of started activities as well, so the wait below
        // only ends when the screen started after the result appears.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "fb-token").putExtra("user_id", facebookId).putExtra("email", "ravi@example.com")
                .putExtra("first_name", "Ravi").putExtra("last_name", "Kumar"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextStarted(activity);
    }

    /** Signs in on the Google screen the app opens, as its user. */
    private static Intent google(CheckEmailActivity activity, String googleId) throws Exception {
        activity.findViewById(R.id.rlGoogle).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        // The account is built from a JSON string carrying the given id and is returned under
        // GoogleSignIn.EXTRA_ACCOUNT in the result intent.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + googleId + "\",\"email\":\"meera@example.com\","
                + "\"displayName\":\"Meera Nair\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"" + googleId + "\",\"grantedScopes\":[]}");
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextStarted(activity);
    }
}
