/*
 * Collects a verification code typed one character per field across four inputs and sends it to
 * one of two server endpoints. Which endpoint is used depends on the ONLY_PHONE intent extra.
 * onCreate reads the stored access token and the UserData extra, then wires click, text and key
 * listeners; the text watcher moves focus forward and calls validate once the last field gets
 * text. validate either focuses the earliest empty field or calls verifyPhoneNumberViaOTP or
 * verifyOTP. Every request sends the same access token, device and user fields, and successful
 * responses update the shared userData and save it, with resend and change-number as side paths on
 * the same data.
 */
package com.mivalio.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.google.firebase.analytics.FirebaseAnalytics
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mivalio.R
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Constants.RegistrationStatus
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Dependencies.getAppVersionCode
import com.mivalio.appdata.Dependencies.getDeviceToken
import com.mivalio.appdata.Dependencies.getDeviceType
import com.mivalio.appdata.Dependencies.saveAccessToken
import com.mivalio.dialog.AlertDialog
import com.mivalio.models.BaseModel
import com.mivalio.models.UniversalPojo
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils
import com.mivalio.utility.Utils.getValuePayment
import com.mivalio.utility.Utils.hideSoftKeyboard
import com.mivalio.utility.Utils.isValidPhoneNumber
import com.mivalio.utility.Utils.saveUserInfo
import com.mivalio.utility.Utils.snackBar

import kotlinx.android.synthetic.main.activity_otp.*

class OTPActivity : BaseActivity(), View.OnClickListener , Constants {
    // Read once in onCreate and sent as access_token in every request; verifyOTP also saves it
    // again after a successful verification.
    private var accessToken: String? = null
    // Kept in a field so that opening the dialog again dismisses the earlier one, and so that
    // changeNumber's success callback can close it.
    var changeNumberDialog : Dialog?=null
    // Shared by every request builder and changed in place by the success callbacks, which then
    // save it.
    private var userData: UserData? = null
    // True when the screen only confirms a phone number: back navigation and change-number are
    // disabled, and success returns a result to the caller instead of moving on.
    private var onlyPhone = false
    // Replaced each time the change-number dialog is built; the click handler recreates it only if
    // it is null.
    private var countryPicker: CountryPicker? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initData and setFilters, because they reach the OTP fields
        // and buttons through synthetic view properties.
        setContentView(R.layout.activity_otp)
        // mActivity must be assigned before the next line, which passes it to getAccessToken.
        mActivity = this
        accessToken = Dependencies.getAccessToken(mActivity)
        // The extra is required: casting a missing extra to the non-null UserData type throws, so
        // the screen cannot open without it.
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        // Defaults to false, so callers that do not pass ONLY_PHONE get the full registration
        // flow.
        onlyPhone = intent.getBooleanExtra("ONLY_PHONE", false)
        initData()
        setFilters()
        hippoNotificationHandle()
    }

    private fun initData() {
        // Hiding these two controls matches onBackPressed, which does nothing in this mode, so the
        // user can only finish by verifying.
        if(onlyPhone){
            ibBack.visibility = View.GONE
            tvChangeNumber.visibility = View.GONE
        }

        etOTP1.setBackgroundResource(R.drawable.background_otp_text)
        etOTP2.setBackgroundResource(R.drawable.background_otp_text)
        etOTP3.setBackgroundResource(R.drawable.background_otp_text)
        etOTP4.setBackgroundResource(R.drawable.background_otp_text)
        // This activity is the single click listener for all four views, and onClick tells them
        // apart by view id.
        Utils.setOnClickListener(this, tvResendOTP, tvChangeNumber, tvDoneOTP, ibBack)
    }

    // Each field gets its own watcher and key listener, built with that field, so the shared
    // classes can tell by id which field fired.
    private fun setFilters() {
        etOTP1!!.addTextChangedListener(GenericTextWatcher(etOTP1))
        etOTP2!!.addTextChangedListener(GenericTextWatcher(etOTP2))
        etOTP3!!.addTextChangedListener(GenericTextWatcher(etOTP3))
        etOTP4!!.addTextChangedListener(GenericTextWatcher(etOTP4))

        etOTP1!!.setOnKeyListener(GenericKeyListener(etOTP1))
        etOTP2!!.setOnKeyListener(GenericKeyListener(etOTP2))
        etOTP3!!.setOnKeyListener(GenericKeyListener(etOTP3))
        etOTP4!!.setOnKeyListener(GenericKeyListener(etOTP4))
    }

    // super.onBackPressed is never called. In phone-only mode back is ignored; otherwise it
    // restarts SignInActivity and finishAffinity clears this task, the same as the back button.
    override fun onBackPressed() {
        if (!onlyPhone) {
            startActivity(Intent(applicationContext, SignInActivity::class.java))
            ActivityCompat.finishAffinity(mActivity)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }

    override fun onClick(v: View) {
        // Drops rapid repeat taps. The internet check that follows applies to every button,
        // including back, so offline the user only sees the dialog.
        if (!Utils.preventMultipleClicks()) return
        if (!Utils.internetCheck(mActivity)) {
            AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).build().show()
            return
        }
        when (v.id) {
            R.id.ibBack -> {
                if (!onlyPhone) {
                    startActivity(Intent(applicationContext, SignInActivity::class.java))
                    ActivityCompat.finishAffinity(mActivity)
                    overridePendingTransition(R.anim.right_in, R.anim.left_out)
                }
            }
            R.id.tvDoneOTP -> validate()
            R.id.tvResendOTP -> resendOTP()
            R.id.tvChangeNumber -> changeNumberDialog()
        }
    }

    // Fields are checked from last to first, so the final value of view is the earliest empty
    // field. For example, if fields 2 and 4 are empty, a snackbar is shown for field 4 and then
    // for field 2, and focus goes to etOTP2.
    private fun validate() {
        var view: View? = null
        var cancel = false
        if (etOTP4!!.text!!.isEmpty()) {
            Utils.snackBar(this, getString(R.string.verification_code_field_required), etOTP4)
            view = etOTP4
            cancel = true
        }
        if (etOTP3!!.text!!.isEmpty()) {
            Utils.snackBar(this, getString(R.string.verification_code_field_required), etOTP3)
            view = etOTP3
            cancel = true
        }
        if (etOTP2!!.text!!.isEmpty()) {
            Utils.snackBar(this, getString(R.string.verification_code_field_required), etOTP2)
            view = etOTP2
            cancel = true
        }
        if (etOTP1!!.text!!.isEmpty()) {
            Utils.snackBar(this, getString(R.string.verification_code_field_required), etOTP1)
            view = etOTP1
            cancel = true
        }
        if (cancel) {
            view!!.requestFocus()
        } else {
            // With all four fields filled, the mode picks the endpoint; both build the same
            // request and differ only in the call and the success handling.
            if (onlyPhone) {
                verifyPhoneNumberViaOTP()
            } else {
                verifyOTP()
            }
        }
    }

    private fun verifyPhoneNumberViaOTP() {
        // The four characters are joined in field order, so 1, 2, 3 and 4 become the string
        // "1234"; the last Editable is turned into text by the string concatenation.
        val otp = etOTP1.getText().toString() + etOTP2.getText().toString() + etOTP3.getText().toString() + etOTP4.getText()
        val params = CommonParams.Builder()
                .add("otp", otp)
                .add("access_token", accessToken)
                .add("device_token", getDeviceToken(this))
                .add("app_version", getAppVersionCode(this))
                .add("app_device_type", getDeviceType(this))
                .add("app_access_token", userData!!.data.appAccessToken)
                .add("user_id", userData!!.data.vendorDetails.userId)
                .build()
        // The callback runs after the response arrives, by which time the fields or userData may
        // differ from what was sent.
        RestClient.getApiInterface(this).verifyPhoneNumberViaOTP(params.map)
                .enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
                    override fun success(baseModel: BaseModel?) {
                        // The verified flag and the OTP_VERIFIED status are set locally without
                        // reading the response body, then saved so later screens see a verified
                        // phone.
                        userData!!.data.vendorDetails.isPhoneVerified = 1
                        userData!!.data.vendorDetails.registrationStatus = RegistrationStatus.OTP_VERIFIED
                        saveUserInfo(mActivity, userData)
                        val bundle = Bundle()
                        bundle.putSerializable(UserData::class.java.name, userData)
                        // The caller learns of success only through the CHANGE_PHONE result code;
                        // the returned Intent carries no data.
                        setResult(Constants.CHANGE_PHONE, Intent())
                        finish()
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)
                        val otpEventBundle = Bundle()
                        // finish() does not stop this method, so the analytics events below are
                        // still logged after the activity starts closing.
                        otpEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "otp_verify_success")
                        Dependencies.mFirebaseAnalytics.logEvent("otp_verify_success", otpEventBundle)

                        val apiEventBundle = Bundle()
                        apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                        Dependencies.mFirebaseAnalytics.logEvent("api_success", apiEventBundle)
                    }

                    // On failure the entered digits are left in place and only analytics are
                    // logged, so the user can edit the code and submit again.
                    override fun failure(error: APIError) {
                        val otpEventBundle = Bundle()
                        otpEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "otp_verify_failure")
                        Dependencies.mFirebaseAnalytics.logEvent("otp_verify_failure", otpEventBundle)

                        val apiEventBundle = Bundle()
                        apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                        Dependencies.mFirebaseAnalytics.logEvent("api_failure", apiEventBundle)
                    }

                })
    }

    // Same request as verifyPhoneNumberViaOTP, but the new registration status comes from the
    // server response and the user is routed to the next screen.
    private fun verifyOTP() {
        val otp = etOTP1.getText().toString() + etOTP2.getText().toString() + etOTP3.getText().toString() + etOTP4.getText()
        val params = CommonParams.Builder()
                .add("otp", otp)
                .add("access_token", accessToken)
                .add("device_token", getDeviceToken(this))
                .add("app_version", getAppVersionCode(this))
                .add("app_device_type", getDeviceType(this))
                .add("app_access_token", userData!!.data.appAccessToken)
                .add("user_id", userData!!.data.vendorDetails.userId)
                .build()
        RestClient.getApiInterface(this).verifyOTP(params.map)
                .enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
                    override fun success(baseModel: BaseModel?) {
                        // The !! on the next line throws if the response body is null or could not
                        // be converted to UniversalPojo.
                        val otpResponse = baseModel?.toResponseModel(UniversalPojo::class.java)
                        userData!!.data.vendorDetails.registrationStatus = otpResponse!!.registrationStatus
                        userData!!.data.vendorDetails.isPhoneVerified = 1
                        // The access token is saved alongside the user info so the session
                        // persists once the phone is verified.
                        saveAccessToken(mActivity, accessToken)
                        saveUserInfo(mActivity, userData)
                        val bundle = Bundle()
                        bundle.putSerializable(UserData::class.java.name, userData)
                        if (userData != null) {
                            // Goes straight on only when the status is VERIFIED and no custom
                            // signup fields are needed (the template is off, or its data is null
                            // or empty). For example, VERIFIED with the template on and two
                            // template entries leads to SignupCustomFieldsActivity, and any other
                            // status does too, whatever the template.
                            if (userData!!.data.vendorDetails.registrationStatus == RegistrationStatus.VERIFIED && (!AppConfig.getConfig(mActivity).isCustomerSignupTemplate || userData!!.data.signupTemplateData == null || userData!!.data.signupTemplateData.isEmpty())) {
                                goToNextActivity(userData, bundle)
                            } else {
                                val intent = Intent(applicationContext, SignupCustomFieldsActivity::class.java)
                                // CLEAR_TOP together with finishAffinity leaves the custom-fields
                                // screen as the only screen of this flow.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.putExtras(bundle)
                                startActivity(intent)
                                ActivityCompat.finishAffinity(mActivity)
                                overridePendingTransition(R.anim.right_in, R.anim.left_out)
                            }
                        } else {
                            goToNextActivity(userData, bundle)
                        }
                        val otpEventBundle = Bundle()
                        otpEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "otp_verify_success")
                        Dependencies.mFirebaseAnalytics.logEvent("otp_verify_success", otpEventBundle)

                        val apiEventBundle = Bundle()
                        apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                        Dependencies.mFirebaseAnalytics.logEvent("api_success", apiEventBundle)
                    }

                    override fun failure(error: APIError) {
                        val otpEventBundle = Bundle()
                        otpEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "otp_verify_failure")
                        Dependencies.mFirebaseAnalytics.logEvent("otp_verify_failure", otpEventBundle)

                        val apiEventBundle = Bundle()
                        apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                        Dependencies.mFirebaseAnalytics.logEvent("api_failure", apiEventBundle)
                    }

                })
    }

    // Sends the same identity fields as verification but no otp; the server sends the new code.
    private fun resendOTP() {
        val params = CommonParams.Builder()
                .add("access_token", accessToken)
                .add("device_token", getDeviceToken(this))
                .add("app_version", getAppVersionCode(this))
                .add("app_device_type", getDeviceType(this))
                .add("app_access_token", userData!!.data.appAccessToken)
                .add("user_id", userData!!.data.vendorDetails.userId)
                .build()
        RestClient.getApiInterface(this).resendOTP(params.map)
                .enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
                    override fun success(baseModel: BaseModel?) {
                        // Clearing the fields fires the text watchers, whose empty-text branch
                        // moves focus back toward the first field.
                        Utils.setCommonText("", etOTP1, etOTP2, etOTP3, etOTP4)
                        // The message text comes from the server response, not from a local
                        // string.
                        AlertDialog.Builder(mActivity).message(baseModel?.message).build().show()
                        val otpEventBundle = Bundle()
                        otpEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "otp_resend")
                        Dependencies.mFirebaseAnalytics.logEvent("otp_resend", otpEventBundle)

                        val apiEventBundle = Bundle()
                        apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                        Dependencies.mFirebaseAnalytics.logEvent("api_success", apiEventBundle)

                    }

                    override fun failure(error: APIError) {
                        val apiEventBundle = Bundle()
                        apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                        Dependencies.mFirebaseAnalytics.logEvent("api_failure", apiEventBundle)
                    }

                })
    }

    // Builds a new dialog on every call, dismissing any earlier one first. BadTokenException is
    // caught so that showing it after the activity window has gone does not crash.
    private fun changeNumberDialog() {
        try {
            if (changeNumberDialog != null) {
                changeNumberDialog!!.dismiss()
                changeNumberDialog = null
            }
            changeNumberDialog = Dialog(mActivity)
            changeNumberDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            changeNumberDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            changeNumberDialog!!.setContentView(R.layout.dialog_change_number)
            // Back dismisses the dialog, but touching outside it does not, so a stray tap cannot
            // discard a typed number.
            changeNumberDialog!!.setCancelable(true)
            changeNumberDialog!!.setCanceledOnTouchOutside(false)
            changeNumberDialog!!.getWindow()!!.setGravity(Gravity.CENTER)
            // The dim amount of 0.6 only takes effect together with FLAG_DIM_BEHIND, which is
            // added below.
            changeNumberDialog!!.getWindow()!!.getAttributes().dimAmount = 0.6f
            changeNumberDialog!!.getWindow()!!.getAttributes().windowAnimations = R.style.CustomDialog
            changeNumberDialog!!.getWindow()!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            val etCountryCode = changeNumberDialog!!.findViewById<EditText>(R.id.etCountryCode)
            val etPhoneNumber = changeNumberDialog!!.findViewById<EditText>(R.id.etPhoneNumber)
            val btnCancel = changeNumberDialog!!.findViewById<TextView>(R.id.btnCancel)
            val btnDone = changeNumberDialog!!.findViewById<TextView>(R.id.btnDone)
            countryPicker = CountryPicker.newInstance(getString(R.string.select_country))
            // The dial code is prefilled from the SIM country when one can be found, otherwise
            // from "+1", so the code field starts filled in.
            val userCountryInfo: Country? = Country.getCountryFromSIM(this@OTPActivity)
            etCountryCode.setText(if (userCountryInfo != null) userCountryInfo.dialCode else "+1")
            // Only the dial code is used; the picker then closes and the keyboard is hidden.
            countryPicker!!.setListener { name, code, dialCode, flagDrawableResID ->
                etCountryCode.setText(dialCode)
                hideSoftKeyboard(mActivity)
                countryPicker!!.dismiss()
            }
            etCountryCode.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    hideSoftKeyboard(mActivity)
                    // The picker is normally created above; this guard recreates it if the field
                    // was set to null.
                    if (countryPicker == null)
                        countryPicker = CountryPicker.newInstance(getString(R.string.select_country))
                    countryPicker!!.show(supportFragmentManager, "COUNTRY_PICKER")
                }

            })

            btnCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    changeNumberDialog!!.dismiss()
                }

            })

            btnDone.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    var cancel = false
                    var view: View? = null
                    // Each part is trimmed at its ends and then joined, so "+1" and " 5551234 "
                    // become "+15551234". Because the code field is prefilled, contact is empty
                    // only if the user clears both fields.
                    val contact = etCountryCode!!.text.toString().trim { it <= ' ' } + etPhoneNumber!!.text.toString().trim { it <= ' ' }
                    if (TextUtils.isEmpty(contact) || !isValidPhoneNumber(contact)) {
                        if (TextUtils.isEmpty(contact)) {
                            // Both error snackbars are anchored to etOTP1 on the activity, while
                            // focus goes to the dialog's phone field.
                            snackBar(mActivity, getString(R.string.error_enter_contact), etOTP1)
                        } else {
                            snackBar(mActivity, getString(R.string.enter_valid_phone), etOTP1)
                        }

                        view = etPhoneNumber
                        cancel = true
                    }
                    if (cancel) {
                        // There was an error; don't attempt task and focus the first
                        // form field with an error.
                        view!!.requestFocus()
                    } else {
                        // The dialog stays open during the request; only a successful response
                        // dismisses it.
                        changeNumber(contact)
                    }
                }

            })
            changeNumberDialog!!.show()
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }

    }

    // Sends the current and new numbers together. On success the new number is stored only in
    // userData in memory, since saveUserInfo is not called here; it reaches storage when a later
    // verify call saves userData.
    private fun changeNumber(contact: String) {
        val params = CommonParams.Builder()
                .add("access_token", accessToken)
                .add("new_phone_no", contact)
                .add("phone_no", userData!!.data.vendorDetails.phoneNo)
                .add("device_token", getDeviceToken(this))
                .add("app_version", getAppVersionCode(this))
                .add("app_device_type", getDeviceType(this))
                .add("app_access_token", userData!!.data.appAccessToken)
                .add("user_id", userData!!.data.vendorDetails.userId)
                .build()
        RestClient.getApiInterface(this).changePhoneNumber(params.map)
                .enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
                    override fun success(baseModel: BaseModel?) {
                        changeNumberDialog!!.dismiss()
                        userData!!.data.vendorDetails.phoneNo = contact
                        // Clears any digits typed for the old number, since a code for the new
                        // number has to be entered.
                        Utils.setCommonText("", etOTP1, etOTP2, etOTP3, etOTP4)
                        AlertDialog.Builder(mActivity).message(baseModel?.message).build().show()
                        val otpEventBundle = Bundle()
                        otpEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "otp_change_number")
                        Dependencies.mFirebaseAnalytics.logEvent("otp_change_number", otpEventBundle)
                        val apiEventBundle = Bundle()
                        apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                        Dependencies.mFirebaseAnalytics.logEvent("api_success", apiEventBundle)
                    }

                    override fun failure(error: APIError) {

                        val apiEventBundle = Bundle()
                        apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                        Dependencies.mFirebaseAnalytics.logEvent("api_failure", apiEventBundle)

                    }

                })
    }

    // Any text in a field moves focus forward, and emptied text moves it back. Text in etOTP4
    // hides the keyboard and calls validate, which submits automatically or, if an earlier field
    // is empty, focuses that field.
    private inner class GenericTextWatcher(private val editText: EditText?) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            if (charSequence.length > 0) {
                when (editText!!.id) {
                    R.id.etOTP1 -> etOTP2!!.requestFocus()
                    R.id.etOTP2 -> etOTP3!!.requestFocus()
                    R.id.etOTP3 -> etOTP4!!.requestFocus()
                    R.id.etOTP4 -> {
                        etOTP4!!.clearFocus()
                        hideSoftKeyboard(mActivity)
                        validate()
                    }
                }
            } else if (charSequence.length == 0) {
                when (editText!!.id) {
                    R.id.etOTP2 -> etOTP1!!.requestFocus()
                    R.id.etOTP3 -> etOTP2!!.requestFocus()
                    R.id.etOTP4 -> etOTP3!!.requestFocus()
                }
            }
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    // Handles delete in a field that is already empty, where the text watcher does not fire
    // because nothing changes; focus then moves to the previous field. etOTP1 has no earlier
    // field, so it is not handled.
    private inner class GenericKeyListener(private val editText: EditText?) : View.OnKeyListener {
        override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
            when (editText!!.id) {
                R.id.etOTP2 -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val textString = etOTP2!!.text.toString().trim { it <= ' ' }
                    if (textString.length == 0) etOTP1!!.requestFocus()
                }
                R.id.etOTP3 -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val textString = etOTP3!!.text.toString().trim { it <= ' ' }
                    if (textString.length == 0) etOTP2!!.requestFocus()
                }
                R.id.etOTP4 -> if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val textString = etOTP4!!.text.toString().trim { it <= ' ' }
                    if (textString.length == 0) etOTP3!!.requestFocus()
                }
            }
            // Returning false leaves the key event unconsumed, so the field still handles the
            // delete normally.
            return false
        }
    }

    // Shows the payment screen when the config enables it and the vendor's pendingAmount is above
    // zero, passing the amount from getValuePayment. Otherwise it hands off to
    // CommonAPIUtils.getSuperCategories. userData is dereferenced only when showPaymentScreen is
    // true, because the check short-circuits.
    private fun goToNextActivity(userData: UserData?, bundle: Bundle) {
        val config = AppConfig.getConfig(this)
        if (config.showPaymentScreen && userData!!.data.vendorDetails.pendingAmount > 0) {
            bundle.putLong("VALUE_PAYMENT", getValuePayment(userData))
            bundle.putBoolean("is_pending_payment", true)
            Transition.transit(mActivity, MakePaymentActivity::class.java, bundle)
            // The early return keeps the payment screen and the category load from both starting.
            return
        }

        CommonAPIUtils.getSuperCategories(userData, mActivity, true, true)
    }
}
