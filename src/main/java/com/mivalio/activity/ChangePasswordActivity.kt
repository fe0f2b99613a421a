/*
 * Screen for changing the customer's password, with masked old, new and confirm fields that each
 * have an eye button to toggle masking. The change button runs validate, which stops at the first
 * failing rule, and only when it passes are the current and new passwords sent to the
 * change-password API, with ApplyPasswordCallback handling the reply. Leaving the screen, from the
 * header back button or the system, goes through onBackPressed, which exits with Transition.exit;
 * PasswordChangedListener also calls it when its alert action runs.
 */
package com.mivalio.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.mivalio.R
import com.mivalio.appdata.Dependencies
import com.mivalio.plugin.MaterialEditText
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.BulletPassTransformationMethod
import com.mivalio.utility.FilterUtils
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils
import com.mivalio.utility.ValidateClass

class ChangePasswordActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds this activity for the error-and-focus helpers and the final password rule check used
     * by validate.
     */
    private val validateClass = ValidateClass(this)

    /*
    + controller in the app for the screen having view to
     change the password of the customer
    */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        setData()
        Utils.setOnClickListener(
            this,
            findViewById<AppCompatImageButton>(R.id.ibBack),
            findViewById<Button>(R.id.btnChangePassword),
            findViewById<AppCompatImageButton>(R.id.ibViewOldPassword),
            findViewById<AppCompatImageButton>(R.id.ibViewNewPassword),
            findViewById<AppCompatImageButton>(R.id.ibViewConfirmPassword)
        )
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibBack -> {
                onBackPressed()
            }
            R.id.btnChangePassword -> {
                // A failed check leaves the screen as is, with the error set on the offending
                // field, and no request is sent.
                if (validate()) applyPassword()
            }
            R.id.ibViewOldPassword -> {
                // A null transformation method means the text is shown in clear, so a tap on a
                // visible field masks it with bullets and shows the inactive eye, while a tap on a
                // masked field clears the masking and shows the active eye.
                val isPasswordVisible = findViewById<MaterialEditText>(R.id.etOldPassword).transformationMethod == null
                // The caret position is read before the transformation is swapped and set again
                // afterwards, so it stays where the user left it.
                val position = findViewById<MaterialEditText>(R.id.etOldPassword).selectionStart
                if (isPasswordVisible) {
                    findViewById<MaterialEditText>(R.id.etOldPassword).transformationMethod = BulletPassTransformationMethod()
                    findViewById<AppCompatImageButton>(R.id.ibViewOldPassword).setImageResource(R.drawable.ic_eye_inactive)
                } else {
                    findViewById<MaterialEditText>(R.id.etOldPassword).transformationMethod = null
                    findViewById<AppCompatImageButton>(R.id.ibViewOldPassword).setImageResource(R.drawable.ic_eye_active)
                }
                findViewById<MaterialEditText>(R.id.etOldPassword).setSelection(position)
            }
            R.id.ibViewNewPassword -> {
                // Same toggle as for the old password, applied to the new-password field and its
                // own eye button.
                val isPasswordVisible = findViewById<MaterialEditText>(R.id.etNewPassword).transformationMethod == null
                val position = findViewById<MaterialEditText>(R.id.etNewPassword).selectionStart
                if (isPasswordVisible) {
                    findViewById<MaterialEditText>(R.id.etNewPassword).transformationMethod = BulletPassTransformationMethod()
                    findViewById<AppCompatImageButton>(R.id.ibViewNewPassword).setImageResource(R.drawable.ic_eye_inactive)
                } else {
                    findViewById<MaterialEditText>(R.id.etNewPassword).transformationMethod = null
                    findViewById<AppCompatImageButton>(R.id.ibViewNewPassword).setImageResource(R.drawable.ic_eye_active)
                }
                findViewById<MaterialEditText>(R.id.etNewPassword).setSelection(position)
            }
            R.id.ibViewConfirmPassword -> {
                // Same toggle again, for the confirm field and its eye button.
                val isPasswordVisible = findViewById<MaterialEditText>(R.id.etConfirmPassword).transformationMethod == null
                val position = findViewById<MaterialEditText>(R.id.etConfirmPassword).selectionStart
                if (isPasswordVisible) {
                    findViewById<MaterialEditText>(R.id.etConfirmPassword).transformationMethod = BulletPassTransformationMethod()
                    findViewById<AppCompatImageButton>(R.id.ibViewConfirmPassword).setImageResource(R.drawable.ic_eye_inactive)
                } else {
                    findViewById<MaterialEditText>(R.id.etConfirmPassword).transformationMethod = null
                    findViewById<AppCompatImageButton>(R.id.ibViewConfirmPassword).setImageResource(R.drawable.ic_eye_active)
                }
                findViewById<MaterialEditText>(R.id.etConfirmPassword).setSelection(position)
            }
        }
    }

    /*
    + used to init the view variables
    */
    private fun setData() {
        findViewById<TextView>(R.id.tvHeading).setText(R.string.change_password)
        // Each of the three fields gets the same password filter, with the same argument 25 passed
        // for all of them.
        FilterUtils.setPasswordFilter(findViewById<MaterialEditText>(R.id.etOldPassword), 25)
        FilterUtils.setPasswordFilter(findViewById<MaterialEditText>(R.id.etNewPassword), 25)
        FilterUtils.setPasswordFilter(findViewById<MaterialEditText>(R.id.etConfirmPassword), 25)
        // All three start masked, which matches the toggle's reading of a non-null transformation
        // as hidden, so the first tap on each eye reveals the text.
        findViewById<MaterialEditText>(R.id.etConfirmPassword).transformationMethod = BulletPassTransformationMethod()
        findViewById<MaterialEditText>(R.id.etNewPassword).transformationMethod = BulletPassTransformationMethod()
        findViewById<MaterialEditText>(R.id.etOldPassword).transformationMethod = BulletPassTransformationMethod()
    }

    /*
    + apply new password to be set by the customer
    implemented logic to call posting password api
    */
    private fun applyPassword() {
        // Only the current and new passwords are sent; the confirm field is checked only in
        // validate and never leaves the device.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(mActivity))
            .add("current_password", findViewById<MaterialEditText>(R.id.etOldPassword).text.toString())
            .add("new_password", findViewById<MaterialEditText>(R.id.etNewPassword).text.toString())
            .add("app_device_type", Dependencies.getDeviceType(this))
            .build()

        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.changePassword(params.map).enqueue(
            ApplyPasswordCallback(
                this, this, true, true
            )
        )
    }


    /**
     * Replaces the default back handling with Transition.exit, so the header back button and
     * PasswordChangedListener both leave the screen the same way.
     */
    override fun onBackPressed() {
        Transition.exit(this)
    }

    /*
    + validating the text field
    */
    private fun validate(): Boolean {
        // Rules run top to bottom and return at the first hit: empty old, empty new, empty
        // confirm, new differing from confirm, then old equal to new. For example old "pass1", new
        // "pass2", confirm "pass3" passes the three empty checks and stops at the mismatch,
        // marking the confirm field.
        when {
            Utils.isEmpty(findViewById<MaterialEditText>(R.id.etOldPassword)) -> {
                return validateClass.setErrorAndRequestFocus(
                    findViewById<MaterialEditText>(R.id.etOldPassword),
                    getString(R.string.old_password_field_required)
                )
            }
            Utils.isEmpty(findViewById<MaterialEditText>(R.id.etNewPassword)) -> {
                return validateClass.setErrorAndRequestFocus(
                    findViewById<MaterialEditText>(R.id.etNewPassword),
                    getString(R.string.new_password_field_required)
                )
            }
            Utils.isEmpty(findViewById<MaterialEditText>(R.id.etConfirmPassword)) -> {
                return validateClass.setErrorAndRequestFocus(
                    findViewById<MaterialEditText>(R.id.etConfirmPassword),
                    getString(R.string.confirm_password_field_required)
                )
            }
            // The new and confirm texts are compared by content, so two separately read strings
            // with the same characters count as a match.
            !(Utils.get(findViewById<MaterialEditText>(R.id.etNewPassword))).contentEquals(
                Utils.get(findViewById<MaterialEditText>(R.id.etConfirmPassword))
            ) -> {
                return validateClass.setErrorAndRequestFocus(
                    findViewById<MaterialEditText>(R.id.etConfirmPassword),
                    getString(R.string.new_and_confirm_password_should_be_same)
                )
            }
            (Utils.get(findViewById<MaterialEditText>(R.id.etOldPassword))).contentEquals(
                Utils.get(findViewById<MaterialEditText>(R.id.etNewPassword))
            ) -> {
                return validateClass.setErrorAndRequestFocus(
                    findViewById<MaterialEditText>(R.id.etConfirmPassword),
                    getString(R.string.password_same_current_new)
                )
            }
            else -> {
                // Reached only when every earlier rule passes; its result becomes validate's
                // result, so the rules in ValidateClass decide whether applyPassword runs.
                return validateClass.checkPasswordForUser(findViewById<MaterialEditText>(R.id.etNewPassword))
            }

        }
    }
}
