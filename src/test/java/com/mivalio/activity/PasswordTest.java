/*
 * Robolectric tests of the forgot-password and change-password screens. `forgot` and
 * `changePassword` build the screens. `submit` fills the three change fields and returns the error
 * set on one chosen field, so a single test can walk the on-device checks in turn. The tests
 * assert the server's messages and whether each screen finishes. They also count the
 * `forgot_password` and `change_password` requests the backend recorded, which shows which inputs
 * are stopped on the device and never sent.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.mivalio.R;
import com.mivalio.backend.Users;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasswordTest extends AccountTestBase {

    @Test
    public void forgotPasswordShowsTheServersMessageForAKnownAndAnUnknownEmail() {
        backend.users.create("asha@example.com", "Secret@123", false);
        ForgotPasswordActivity known = forgot("asha@example.com");
        tap(known.findViewById(R.id.btnSendLink));
        assertEquals("A link to reset your password has been sent to asha@example.com.", awaitMessage());
        dismissMessage();
        // The screen finishes after a successful send, but stays open after the unknown-email
        // reply below.
        assertTrue(known.isFinishing());

        ForgotPasswordActivity unknown = forgot("nobody@example.com");
        tap(unknown.findViewById(R.id.btnSendLink));
        assertEquals("No account exists for nobody@example.com.", awaitMessage());
        dismissMessage();
        assertFalse(unknown.isFinishing());

        ((EditText) unknown.findViewById(R.id.metEmail)).setText("nobody@");
        tap(unknown.findViewById(R.id.btnSendLink));
        assertSnackbar(unknown, unknown.getString(R.string.enter_valid_email));
        // Two requests: the known and the unknown email; the malformed one never reached the
        // backend.
        assertEquals(2, backend.requests("forgot_password").size());
    }

    @Test
    public void changePasswordChecksTheFieldsOnTheDevice() {
        signedInUser();
        ChangePasswordActivity activity = changePassword();
        // All fields empty, so the error lands on the old-password field first.
        assertEquals(activity.getString(R.string.old_password_field_required), submit(activity, "", "", "", R.id.etOldPassword));
        assertEquals(activity.getString(R.string.confirm_password_field_required), submit(activity, "Secret@123", "Newer@123", "", R.id.etConfirmPassword));
        assertEquals(activity.getString(R.string.new_and_confirm_password_should_be_same), submit(activity, "Secret@123", "Newer@123", "Newer@124", R.id.etConfirmPassword));
        // A new password equal to the current one is refused before any request.
        assertEquals(activity.getString(R.string.password_same_current_new), submit(activity, "Secret@123", "Secret@123", "Secret@123", R.id.etConfirmPassword));
        // "abc" matches its confirmation, but it is reported by a snackbar rather than a field
        // error, so the returned value is ignored.
        submit(activity, "Secret@123", "abc", "abc", R.id.etConfirmPassword);
        assertSnackbar(activity, activity.getString(R.string.password_field_invalid));
        // None of the five submissions above reached the backend.
        assertTrue(backend.requests("change_password").isEmpty());
    }

    @Test
    public void aWrongCurrentPasswordIsRefusedAndTheRightOneChangesItAndClosesTheScreen() {
        Users.User user = signedInUser();
        ChangePasswordActivity activity = changePassword();
        // The refusal comes back as a server message, not a field error, so the returned value is
        // not used.
        submit(activity, "Wrong@123", "Newer@123", "Newer@123", R.id.etOldPassword);
        assertEquals("Your current password is incorrect.", awaitMessage());
        dismissMessage();
        assertFalse(activity.isFinishing());

        submit(activity, "Secret@123", "Newer@123", "Newer@123", R.id.etOldPassword);
        assertEquals("Your password has been changed.", awaitMessage());
        assertEquals("Newer@123", user.password);
        // Index 1 is the second, successful `change_password` request; index 0 is the
        // wrong-password attempt.
        assertEquals(user.accessToken, backend.requests("change_password").get(1).param("access_token"));
        dismissMessage();
        assertTrue(activity.isFinishing());
    }

    private ForgotPasswordActivity forgot(String email) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class).putExtra("email_or_phone", email).putExtra("from_screen", 101);
        return Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
    }

    private ChangePasswordActivity changePassword() {
        return Robolectric.buildActivity(ChangePasswordActivity.class, new Intent(context, ChangePasswordActivity.class)).setup().get();
    }

    /** Fills the three fields, taps the button and answers the error shown on the given field. */
    private static String submit(ChangePasswordActivity activity, String old, String next, String confirm, int errorField) {
        int[] fields = {R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword};
        String[] values = {old, next, confirm};
        for (int i = 0; i < 3; i++) {
            EditText field = activity.findViewById(fields[i]);
            // Errors are cleared before filling, so a stale error from an earlier submit is never
            // returned.
            field.setError(null);
            field.setText(values[i]);
        }
        tap(activity.findViewById(R.id.btnChangePassword));
        CharSequence error = ((EditText) activity.findViewById(errorField)).getError();
        // Returns null when the chosen field carries no error.
        return error == null ? null : error.toString();
    }
}
