/*
 * Covers the sign-up form: how the name and dial code are turned into the account, referral codes,
 * server refusals, checks made before any request, the terms link, and routing to OTP or custom
 * fields. fill sets every field, with a fixed contact number, and ticks the terms box. submit
 * fills the form, taps sign up, waits and returns the intent the screen starts; it is
 * package-visible.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mivalio.R;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.AccountsApi;
import com.mivalio.backend.ConfigApi;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignUpActivityTest extends AccountTestBase {

    @Test
    public void signingUpSplitsTheNameJoinsThePickedDialCodeAndGoesToTheOtp() {
        SignUpActivity activity = signUp();
        tap(activity.findViewById(R.id.rlCountryCode));
        pickCountry(activity, "India");
        // Picking India from the country list sets the shown dial code to "+91".
        assertEquals("+91", text(activity, R.id.tvCountryCode));
        Intent otp = submit(activity, "ana maria cruz", "Secret@123", "");
        assertEquals(OTPActivity.class.getName(), otp.getComponent().getClassName());

        Users.User user = backend.users.byEmail("ana@example.com");
        assertEquals("Ana", user.firstName);
        // "ana maria cruz" is split at the first word into first name "Ana" and last name "Maria
        // Cruz", each word capitalised.
        assertEquals("Maria Cruz", user.lastName);
        // The phone number is the picked dial code followed by the contact number: "+91" +
        // "9876543210".
        assertEquals("+919876543210", user.phoneNo);
        assertEquals("Secret@123", user.password);
        assertEquals(user.accessToken, Dependencies.getAccessToken(activity));
        assertEquals(user.userId, (int) ((UserData) otp.getSerializableExtra(UserData.class.getName())).getData().getVendorDetails().getUserId());
    }

    @Test
    public void aTypedReferralCodeCreditsBothUsersBeforeTheOtp() {
        Users.User friend = backend.users.create("friend@example.com", "Secret@123", false);
        SignUpActivity activity = signUp();
        Intent otp = submit(activity, "Ana", "Secret@123", friend.referralCode);
        assertEquals(OTPActivity.class.getName(), otp.getComponent().getClassName());
        // A valid referral code credits REFERRAL_CREDITS to the new user, locally and on the
        // backend, and to the friend who owns the code.
        assertEquals(AccountsApi.REFERRAL_CREDITS, AppConfig.getCredits(activity), 0);
        assertEquals(AccountsApi.REFERRAL_CREDITS, backend.users.byEmail("ana@example.com").credits, 0);
        assertEquals(AccountsApi.REFERRAL_CREDITS, friend.credits, 0);
    }

    @Test
    public void aBadReferralCodeShowsTheErrorAndTheSignUpGoesOn() {
        SignUpActivity activity = signUp();
        fill(activity, "Ana", "Secret@123", "NOPE42");
        tap(activity.findViewById(R.id.email_sign_up_button));
        assertEquals("This referral code is not valid.", awaitMessage());
        // The bad code is cleared from the referral field.
        assertEquals("", text(activity, R.id.referral));
        dismissMessage();
        // Once the message is dismissed, sign-up carries on to the OTP screen and no credits are
        // added.
        assertEquals(OTPActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(0, backend.users.byEmail("ana@example.com").credits, 0);
    }

    @Test
    public void anEmailAlreadySignedUpIsRefusedAndTheButtonComesBack() {
        backend.users.create("ana@example.com", "Other@123", false);
        SignUpActivity activity = signUp();
        fill(activity, "Ana", "Secret@123", "");
        tap(activity.findViewById(R.id.email_sign_up_button));
        assertEquals("An account with this email already exists.", awaitMessage());
        Button button = activity.findViewById(R.id.email_sign_up_button);
        // After the refusal, the button shows sign_up again and is enabled, and no second account
        // is created.
        assertEquals(activity.getString(R.string.sign_up), button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(1, backend.users.all().size());
    }

    @Test
    public void theNamePasswordRulesAndTermsAreCheckedBeforeAsking() {
        SignUpActivity activity = signUp();
        // Each check blocks the request with its own snackbar: empty name first, then short
        // password, then unticked terms.
        fill(activity, "", "Secret@123", "");
        tap(activity.findViewById(R.id.email_sign_up_button));
        assertSnackbar(activity, activity.getString(R.string.name_field_required_text));
        fill(activity, "Ana", "abc", "");
        tap(activity.findViewById(R.id.email_sign_up_button));
        assertSnackbar(activity, activity.getString(R.string.password_field_invalid));
        fill(activity, "Ana", "Secret@123", "");
        ((CheckBox) activity.findViewById(R.id.cbTermsConditions)).setChecked(false);
        tap(activity.findViewById(R.id.email_sign_up_button));
        assertSnackbar(activity, activity.getString(R.string.please_accept_terms_conditions));
        assertTrue(backend.requests("signup").isEmpty());
    }

    @Test
    public void theTermsLinkOpensTheConfiguredPage() {
        SignUpActivity activity = signUp();
        TextView terms = activity.findViewById(R.id.tvPrivacyPolicy);
        Spanned text = (Spanned) terms.getText();
        // The first clickable span in the privacy text must cover exactly the terms_conditions
        // string.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(activity.getString(R.string.terms_conditions), text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // ClickableSpan.onClick needs a view, so a throwaway view forwards its click to the span
        // and tap can drive it like any other view.
        View proxy = new View(activity);
        proxy.setOnClickListener(v -> link.onClick(terms));
        tap(proxy);
        Intent page = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is the backend's base URL with "terms.html" added, and the header is the
        // terms title.
        assertEquals(backend.url() + "terms.html", page.getStringExtra("url_webview"));
        assertEquals(activity.getString(R.string.terms_conditions), page.getStringExtra("header_webview"));
    }

    @Test
    public void withoutOtpATemplateSendsTheNewUserToTheSignUpFields() throws Exception {
        // Turning off is_otp_required and turning on is_customer_signup_template in the config
        // sends the new user to the custom-fields screen instead of the OTP screen. saveConfig
        // stores the changed config before the screen opens.
        ConfigApi.appConfig(backend).addProperty("is_otp_required", 0);
        ConfigApi.appConfig(backend).addProperty("is_customer_signup_template", 1);
        saveConfig();
        Intent fields = submit(signUp(), "Ana", "Secret@123", "");
        assertEquals(SignupCustomFieldsActivity.class.getName(), fields.getComponent().getClassName());
        UserData userData = (UserData) fields.getSerializableExtra(UserData.class.getName());
        // The template fields reach that screen inside the user data.
        assertEquals("Company_name", userData.getData().getSignupTemplateData().get(0).getDisplayName());
    }

    private SignUpActivity signUp() {
        // These are the same extras the sign-in tests use, with a fixed email.
        Intent intent = new Intent(context, SignUpActivity.class).putExtra("email_or_phone", "ana@example.com")
                .putExtra("country_code", "IN").putExtra("continent_code", "AS").putExtra("from_screen", 101);
        return Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
    }

    private static void fill(SignUpActivity activity, String name, String password, String referral) {
        ((EditText) activity.findViewById(R.id.username)).setText(name);
        ((EditText) activity.findViewById(R.id.contact)).setText("9876543210");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.referral)).setText(referral);
        ((CheckBox) activity.findViewById(R.id.cbTermsConditions)).setChecked(true);
    }

    /** Fills the sign-up form, taps sign up and returns the screen that it starts. */
    static Intent submit(SignUpActivity activity, String name, String password, String referral) {
        fill(activity, name, password, referral);
        tap(activity.findViewById(R.id.email_sign_up_button));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextStarted(activity);
    }

    private static String text(SignUpActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
