package com.mivalio.utility;

import android.app.Activity;
import android.widget.EditText;

import com.mivalio.R;

/**
 * Field checks for the sign-in and sign-up forms. A failed check tells the user why and moves the
 * focus to the field; every show/set method returns false so callers can return its result.
 */
public class ValidateClass {
    /**
     * Shortest accepted password; the fields' filters cap the longest.
     */
    private static final int PASSWORD_MIN_LENGTH = 6;
    /**
     * Local numbers are accepted from 6 to 15 digits (15 is the E.164 maximum).
     */
    private static final int PHONE_MIN_LENGTH = 6;
    private static final int PHONE_MAX_LENGTH = 15;
    private final Activity activity;

    /**
     * Keeps the activity only, so it can be built while the activity itself is being constructed.
     */
    public ValidateClass(Activity activity) {
        this.activity = activity;
    }

    /**
     * The snackbar shows first and the focus moves second. The result is always false, so a check
     * can end with "return showSnackAndRequestFocus(...)".
     */
    public boolean showSnackAndRequestFocus(EditText editText, String message) {
        Utils.snackBar(activity, message, editText);
        editText.requestFocus();
        return false;
    }

    /**
     * This puts the error on the field itself instead of a snackbar. It also always returns false.
     */
    public boolean setErrorAndRequestFocus(EditText editText, String message) {
        editText.setError(message);
        editText.requestFocus();
        return false;
    }

    public boolean isEmailValid(String email) {
        return Utils.isEmailValid(email);
    }

    /**
     * True when the field is empty, after showing the message on it.
     */
    public boolean genericEmpty(EditText editText, String message) {
        // The sense here is the reverse of the check methods: true means the field failed (it is
        // empty).
        if (Utils.isEmpty(editText)) {
            showSnackAndRequestFocus(editText, message);
            return true;
        }
        return false;
    }

    public boolean checkPasswordString(EditText editText, String requiredMessage, String invalidMessage) {
        // Emptiness is tested first, so an empty field gets the "required" message, not the
        // "invalid" one.
        if (editText.getText().toString().isEmpty()) {
            return showSnackAndRequestFocus(editText, requiredMessage);
        }
        // This counts characters as typed: "abc12" (5) fails and "abc123" (6) passes.
        if (editText.getText().length() < PASSWORD_MIN_LENGTH) {
            return showSnackAndRequestFocus(editText, invalidMessage);
        }
        return true;
    }

    public boolean checkPasswordForUser(EditText editText) {
        return checkPasswordString(editText, activity.getString(R.string.password_field_required),
                activity.getString(R.string.password_field_invalid));
    }

    public boolean checkName(EditText editText) {
        if (Utils.isEmpty(editText)) {
            return showSnackAndRequestFocus(editText, activity.getString(R.string.name_field_required_text));
        }
        return true;
    }

    /**
     * The number without its dial code: digits only, 6 to 15 of them.
     */
    public boolean checkPhoneNumber(EditText editText) {
        String phoneNumber = Utils.get(editText);
        if (phoneNumber.isEmpty()) {
            return showSnackAndRequestFocus(editText, activity.getString(R.string.error_enter_contact));
        }
        // matches() tests the whole string against "[0-9]{6,15}". So "9876543210" passes, while
        // "+91 98765" fails on the plus sign and the space, and a 16-digit number fails.
        if (!phoneNumber.matches("[0-9]{" + PHONE_MIN_LENGTH + "," + PHONE_MAX_LENGTH + "}")) {
            return showSnackAndRequestFocus(editText, activity.getString(R.string.enter_valid_phone));
        }
        return true;
    }
}
