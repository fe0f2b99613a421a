/*
 * Robolectric tests of the phone-code screen, run against the `backend` object from the base
 * class. Before each test, `newUserWaitingForTheirCode` creates a user, gives them a fresh code
 * and saves their access token. Each test then launches the screen through `otp()` and drives its
 * four digit boxes, links and dialogs. It checks the screen's messages, the next started activity
 * and the result code, and also the backend user record and its recorded requests. `type` fills
 * the boxes in order, so any submission happens only once the fourth box is filled.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivalio.R;
import com.mivalio.appdata.Constants;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OTPActivityTest extends AccountTestBase {
    /**
     * Shared by the setup method and every test. Tests read its `otp`, `phoneNo` and
     * `isPhoneVerified` after acting and expect the backend's changes to show up on this same
     * object.
     */
    private Users.User user;

    @Before
    public void newUserWaitingForTheirCode() {
        user = backend.users.create("ana@example.com", "Secret@123", false);
        user.firstName = "Ana";
        user.phoneNo = "+919876543210";
        // A code is issued before any screen is built, so `user.otp` already holds the code the
        // screen must accept when a test starts.
        backend.users.newOtp(user);
        Dependencies.saveAccessToken(context, user.accessToken);
    }

    @Test
    public void aWrongCodeIsRefusedAndTheSmsCodeVerifiesAndOpensTheHome() {
        OTPActivity activity = otp(false);
        // Picks a code that can never be the real one: "2222" when the real code is "1111",
        // otherwise "1111".
        type(activity, user.otp.equals("1111") ? "2222" : "1111");
        assertEquals("The verification code is incorrect.", awaitMessage());
        dismissMessage();
        // A refused code leaves the flag at 0, so only the correct code below can set it.
        assertEquals(0, user.isPhoneVerified);

        type(activity, user.otp);
        // The home starts asynchronously, so the test polls until an intent is queued before
        // reading it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = nextStarted(activity);
        assertEquals(TaxiHomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, user.isPhoneVerified);
        // The verified flag must also reach the `UserData` extra handed to the home, not just the
        // backend record.
        assertEquals(1, (int) ((UserData) home.getSerializableExtra(UserData.class.getName())).getData().getVendorDetails().getIsPhoneVerified());
    }

    @Test
    public void resendSendsANewCodeAndClearsTheBoxes() {
        OTPActivity activity = otp(false);
        String first = user.otp;
        ((EditText) activity.findViewById(R.id.etOTP1)).setText("5");
        tap(activity.findViewById(R.id.tvResendOTP));
        assertEquals("A new verification code has been sent to +919876543210.", awaitMessage());
        // `first` was read before the resend tap, so a different value shows that a new code was
        // issued.
        assertNotEquals(first, user.otp);
        assertEquals("", ((EditText) activity.findViewById(R.id.etOTP1)).getText().toString());
    }

    @Test
    public void changingTheNumberUsesThePickedDialCodeAndSendsACodeThere() {
        OTPActivity activity = otp(false);
        String first = user.otp;
        tap(activity.findViewById(R.id.tvChangeNumber));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.etCountryCode);
        // "+1" is shown before any country is picked; picking India changes it to "+91".
        assertEquals("+1", code.getText().toString());
        code.performClick();
        pickCountry(activity, "India");
        assertEquals("+91", code.getText().toString());
        ((EditText) dialog.findViewById(R.id.etPhoneNumber)).setText("9123456789");
        dialog.findViewById(R.id.btnDone).performClick();
        assertEquals("A verification code has been sent to +919123456789.", awaitMessage());
        assertFalse(dialog.isShowing());
        assertEquals("+919123456789", user.phoneNo);
        // The recorded `change_phone_number` request carries the old number as `phone_no`, while
        // `user.phoneNo` already holds the new one.
        assertEquals("+919876543210", backend.requests("change_phone_number").get(0).param("phone_no"));
        assertNotEquals(first, user.otp);
    }

    @Test
    public void phoneOnlyModeVerifiesAndReturns555() {
        OTPActivity activity = otp(true);
        // With `ONLY_PHONE` true, both the back button and the change-number link are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ibBack).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvChangeNumber).getVisibility());
        type(activity, user.otp);
        waitFor(activity::isFinishing);
        // Instead of starting the home, the screen finishes with `Constants.CHANGE_PHONE` as its
        // result code.
        assertEquals(Constants.CHANGE_PHONE, shadowOf(activity).getResultCode());
        assertEquals(1, user.isPhoneVerified);
        assertEquals(1, backend.requests("verify_phone_number_via_otp").size());
    }

    @Test
    public void backReturnsToSignIn() {
        OTPActivity activity = otp(false);
        tap(activity.findViewById(R.id.ibBack));
        assertEquals(SignInActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * `setup()` runs the activity through create, start and resume, so its views can be found and
     * tapped as soon as this returns.
     */
    private OTPActivity otp(boolean onlyPhone) {
        Intent intent = new Intent(context, OTPActivity.class)
                .putExtra(UserData.class.getName(), userDataOf(user)).putExtra("ONLY_PHONE", onlyPhone);
        return Robolectric.buildActivity(OTPActivity.class, intent).setup().get();
    }

    /** Types the code digit by digit; the last box submits it. */
    private static void type(OTPActivity activity, String code) {
        int[] boxes = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4};
        // Reads `code.substring(i, i + 1)` for i from 0 to 3, so a code shorter than four
        // characters throws `StringIndexOutOfBoundsException`, and characters past the fourth are
        // ignored.
        for (int i = 0; i < 4; i++) {
            ((TextView) activity.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }
}
