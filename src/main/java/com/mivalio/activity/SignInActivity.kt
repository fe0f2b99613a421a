/*
 * Runs the sign-in screen: it checks the typed email and password, makes sure a non-zero last
 * location is stored, and then posts a login request with the device, version, location and
 * IP-region data. A tap on the sign-in button, or the keyboard's done action, goes through
 * onClick. From there it either starts a location fetch, whose result calls attemptLogin from
 * onLocationChanged, or it calls attemptLogin at once. On success, if the server reports a device
 * type different from the stored one, that type is saved, the app config is fetched again and
 * login runs a second time. Otherwise onLoginSuccess picks the next screen. The sigInInProgress
 * flag blocks clicks and back presses while a request is pending.
 */
package com.mivalio.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair

import com.mivalio.R
import com.google.android.material.snackbar.Snackbar
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.AppManager
import com.mivalio.appdata.Config
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Constants.RegistrationStatus
import com.mivalio.appdata.Dependencies
import com.mivalio.location.LocationFetcher
import com.mivalio.location.LocationUtils
import com.mivalio.models.BaseModel
import com.mivalio.models.appConfiguration.AppConfigurationModel
import com.mivalio.models.appConfiguration.Datum
import com.mivalio.models.userdata.Data
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.MaterialEditText
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.FilterUtils
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import com.mivalio.utility.ValidateClass

import org.json.JSONException
import org.json.JSONObject

class SignInActivity : BaseActivity(), View.OnFocusChangeListener,
    View.OnClickListener, Constants, LocationFetcher.OnLocationChangedListener {
    /**
     * ID of the back button, taken from a separate R class rather than this module's R. onClick
     * matches view IDs against it.
     */
    private val iBack = com.customer.fastfasta.R.id.ibBack
    private val iForgotPassword = R.id.tvForgotPassword
    private lateinit var mEmailView: MaterialEditText
    private lateinit var mPasswordView: EditText
    private lateinit var ibViewPassword: AppCompatImageView
    private lateinit var btnSignIn: Button
    /**
     * Set in login and cleared only on a request failure, or when onLoginSuccess reaches a
     * registration status with no next screen.
     */
    private var sigInInProgress = false
    private var locationFetcher: LocationFetcher? = null
    private var snackbar: Snackbar? = null
    /**
     * Stays "" unless the launching intent carries the extra. It is forwarded to sign-up and sent
     * inside ipConfig on login.
     */
    private var countryCode: String? = ""
    private var continentCode: String? = ""
    private lateinit var validateClass: ValidateClass

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        mActivity = this
        validateClass = ValidateClass(mActivity)

        // getStringExtra is checked for null first, so the later extras!! lookup runs only when
        // the key is present.
        if (intent.extras != null && this.intent.getStringExtra("continent_code") != null) {
            continentCode = this.intent.extras!!.getString("continent_code")
        }

        if (intent.extras != null && this.intent.getStringExtra("country_code") != null) {
            countryCode = this.intent.extras!!.getString("country_code")
        }
        mEmailView = findViewById<MaterialEditText>(R.id.email)
        mEmailView.setFilters(arrayOf<InputFilter>(FilterUtils.emojiFilter))
        mEmailView.onFocusChangeListener = this
        mPasswordView = findViewById<EditText>(R.id.password)

        // Sets the password field's input filter with a limit argument of 25. The rule it applies
        // is defined in FilterUtils.
        FilterUtils.setPasswordFilter(mPasswordView, 25)

        val signUpTV = findViewById<TextView>(R.id.signUpTV)
        mPasswordView.onFocusChangeListener = this
        // The done key goes through onClick like a real button tap. That means the double-tap
        // guard, the in-progress guard and the location check all apply. btnSignIn is assigned
        // below, which is fine because the lambda only runs later.
        mPasswordView.setOnEditorActionListener { textView, id, keyEvent ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                onClick(btnSignIn)
                return@setOnEditorActionListener true
            }
            false
        }
        ibViewPassword = findViewById<AppCompatImageView>(R.id.ibViewPassword)
        btnSignIn = findViewById<Button>(R.id.email_sign_in_button)
        btnSignIn.setOnClickListener(this)
        signUpTV.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("email_or_phone", mEmailView.text.toString().trim { it <= ' ' })
            bundle.putString("country_code", countryCode)
            bundle.putString("continent_code", continentCode)
            // Tells the sign-up screen where it was opened from. The value 102 is read elsewhere.
            bundle.putInt("from_screen", 102)
            val signupIntent = Intent(this@SignInActivity, SignUpActivity::class.java)
            signupIntent.putExtras(bundle)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val emailPair = Pair.create<View, String>(
                    mEmailView
                    , "activity_email_transition"
                )
                val passwordPair = Pair.create<View, String>(
                    mPasswordView
                    , "activity_password_transition"
                )
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    mActivity, emailPair, passwordPair
                )
                // When this screen was itself opened with from_screen 103, a sign-up tap only
                // finishes this screen with its transition and does not start a new one. In that
                // case the prepared bundle goes unused.
                if(this.intent.getIntExtra("from_screen", 0) == 103){
                    finishAfterTransition()
                }else{
                    startActivity(signupIntent, options.toBundle())
                }
            } else {
                Transition.exit(mActivity, SignUpActivity::class.java, bundle)
            }
        }

        val tvForgotPassword = findViewById<TextView?>(iForgotPassword)
        // Sends the back button, the password-eye icon and the forgot-password link to this
        // activity's onClick, which tells them apart by ID.
        Utils.setOnClickListener(this, findViewById(iBack), ibViewPassword, tvForgotPassword)

        // These names must match the strings used in the Pair objects for the shared-element
        // transitions into sign-up and forgot-password.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEmailView.transitionName = "activity_email_transition"
            mPasswordView.transitionName = "activity_password_transition"
        }
        // Pre-fills the email with whatever the previous screen passed. A missing extra gives
        // setText a null value.
        mEmailView.setText(intent.getStringExtra("email_or_phone"))
    }



    private fun attemptLogin() {
        // The keyboard is hidden before validation, so a snackbar that validation shows is not
        // hidden behind it.
        Utils.hideSoftKeyboard(this, mPasswordView)

        // login runs only after all three checks pass. A failing check returns early and no
        // request is sent.
        if(validate()){
            login()
        }
    }

    /**
     * Checks the fields in order, and the first failing check decides the result. An empty email
     * reports the empty-field message before any format check, and the password is checked only
     * once the email is valid. For the email checks the result is whatever
     * showSnackAndRequestFocus returns.
     */
    private fun validate(): Boolean {
        if (Utils.isEmpty(mEmailView)) {
            return validateClass.showSnackAndRequestFocus(
                    mEmailView, getString(R.string.please_enter_your_email_address))
        } else if (!validateClass.isEmailValid(Utils.get(mEmailView))) {
            return validateClass.showSnackAndRequestFocus(
                    mEmailView, getString(R.string.invalid_email))
        } else if (!validateClass.checkPasswordString(mPasswordView,
                        getString(R.string.password_field_required),
                        getString(R.string.password_field_invalid))) {
            return false
        }

        return true
    }

    private fun login() {
        // When the call comes through onClick or onLocationChanged, this stored location has
        // already passed that caller's zero check.
        val currentLatLong = LocationUtils.getLastLocation(this)
        val ipConfig = JSONObject()
        try {
            // ipConfig carries the region codes taken from the launching intent, or "" when none
            // were passed.
            ipConfig.put("country_code", countryCode)
            Log.v("country_code", countryCode!!)
            ipConfig.put("continent_code", continentCode)
            Log.v("continent_code", continentCode!!)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The button text and the flag are set before the call is queued. The failure callbacks
        // and onLoginSuccess's fallback branch restore them.
        btnSignIn.text = getString(R.string.signing_in)
        sigInInProgress = true
        val params = CommonParams.Builder()
                .add("ipConfig", ipConfig)
                .add("email", mEmailView.text.toString().trim { it <= ' ' })
                .add("password", mPasswordView.text.toString())
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("latitude", currentLatLong.latitude)
                .add("longitude", currentLatLong.longitude)
                .add("app_device_type", Dependencies.getDeviceType(this)).build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.login(params.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, false, true) {
            override fun success(result: BaseModel) {
                // Marks first-time use as finished as soon as any login succeeds, before the
                // response is parsed.
                Dependencies.setFirstTime(this@SignInActivity, false)
                val userData = UserData()
                try {
                    userData.data = result.toResponseModel(Data::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Example: stored type A, server returns B. B is saved, the config is fetched with
                // B, and login runs again. The second response returns B, which now matches, so
                // onLoginSuccess runs. A null type from the server always goes straight to
                // onLoginSuccess.
                if ((userData.getData().getAndroidDeviceType() != null &&
                                userData.getData().getAndroidDeviceType() != Dependencies.getDeviceType(mActivity))) {
                    Dependencies.setDeviceType(this@SignInActivity, userData.getData().getAndroidDeviceType())
                    fetchAppConfig()
                } else {
                    onLoginSuccess(userData)
                }
            }

            override fun failure(error: APIError) {
                // Re-enables sign-in so the user can retry. No other state from the attempt is
                // rolled back.
                sigInInProgress = false
                btnSignIn.text = getString(R.string.sign_in)
                val bundle = Bundle()
                bundle.putString("item_id", "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
            }
        })
    }

    /**
     * Only the password field is handled. Losing focus hides the eye icon and masks the text
     * again, so plain text never stays visible on an unfocused field.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (v.id == R.id.password) {
            if (hasFocus) {
                ibViewPassword.visibility = View.VISIBLE
            } else {
                ibViewPassword.visibility = View.GONE
                mPasswordView.transformationMethod = PasswordTransformationMethod()
            }
        }
    }

    override fun onClick(view: View) {
        // A false result from preventMultipleClicks drops the tap completely, before any ID is
        // checked.
        if (!Utils.preventMultipleClicks()) {
            return
        }
        // No clicks are handled while a sign-in request is in flight. The flag is cleared only when
        // the sign-in does not leave this screen.
        if (sigInInProgress) {
            return
        }
        if (view.id == R.id.ibViewPassword) {
            // A null transformation means the password is currently shown as plain text. Each tap
            // flips between masked and plain and swaps the eye icon to match.
            if (mPasswordView.transformationMethod == null) {
                mPasswordView.transformationMethod = PasswordTransformationMethod()
                ibViewPassword.setImageResource(R.drawable.ic_eye_inactive)
            } else {
                mPasswordView.transformationMethod = null
                ibViewPassword.setImageResource(R.drawable.ic_eye_active)
            }
        } else if (view.id == iBack) {
            onBackPressed()
        } else if (view.id == iForgotPassword) {
            val forgotPasswordIntent = Intent(mActivity, ForgotPasswordActivity::class.java)
            val bundle = Bundle()
            bundle.putString("email_or_phone", Utils.get(mEmailView))
            // Tells the forgot-password screen it was opened from here. The value 101 is read on
            // that side.
            bundle.putInt("from_screen", 101)
            forgotPasswordIntent.putExtras(bundle)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val emailPair = Pair.create<View, String>(
                    mEmailView
                    , "activity_email_transition"
                )
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    mActivity, emailPair
                )
                startActivity(forgotPasswordIntent, options.toBundle())
            } else {
                startActivity(forgotPasswordIntent)
            }

        } else if (view.id == R.id.email_sign_in_button) {
            val loc = LocationUtils.getLastLocation(this)
            // A stored fix with either coordinate exactly 0.0, for example latitude 12.9 and
            // longitude 0.0, triggers a fresh location fetch before login instead of logging in
            // straight away.
            if (loc.longitude == 0.toDouble() || loc.latitude == 0.toDouble()) {
                startLocationFetcher()
            } else {
                attemptLogin()
            }
        }
    }

    override fun onBackPressed() {
        // Back is ignored while a sign-in request is pending.
        if (sigInInProgress) return
        // Any non-zero from_screen means another screen launched this one, so it simply finishes,
        // with the reverse shared-element transition on Lollipop and above. Otherwise
        // Transition.exit handles leaving.
        if(this.intent.getIntExtra("from_screen", 0) != 0){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition()
            }else{
                finish()
            }
        }else{
            Transition.exit(this)
        }
    }

    private fun startLocationFetcher() {
        // The waiting snackbar is shown before the permission check, so it is visible even while
        // permission is still being asked for.
        displayStatus()
        if (!checkLocationPermissions()) {
            return
        }
        // The first tap creates the fetcher. Later taps reconnect the same instance, which
        // onLocationChanged destroys after each good fix.
        if (locationFetcher == null) {
            locationFetcher = LocationFetcher(this, Constants.TimeRange.LOCATION_FETCH_INTERVAL, 2)
        } else {
            locationFetcher!!.connect()
        }
    }

    private fun checkLocationPermissions(): Boolean {
        val permissions = arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION)
        // Request code 1 here is the same code that onRequestPermissionsResult matches before it
        // restarts startLocationFetcher.
        return AppManager.getInstance().askUserToGrantPermission(this,
                permissions,
                getString(R.string.please_grant_permission_location_text),
                1)
    }

    override fun onLocationChanged(location: Location?, status: Int) {
        if (location == null) return
        // Only a fix with both coordinates at 0.0 is rejected here, so latitude 0.0 with longitude
        // 5.0 is accepted.
        if (location.latitude == 0.0 && location.longitude == 0.0) return
        // The fix is saved before attemptLogin, whose login step reads the location through
        // LocationUtils.getLastLocation.
        LocationUtils.saveLocation(this, location)
        if (locationFetcher != null) {
            // Location updates stop after the first good fix, so each fetch leads to at most one
            // login attempt.
            locationFetcher!!.destroy()
        }
        if (snackbar != null) {
            snackbar!!.dismiss()
        }
        attemptLogin()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.e(TAG, "onRequestPermissionsResult: $requestCode")
        when (requestCode) {
            // Only the result of the first requested permission is checked. A denial leaves the
            // waiting snackbar up and starts no fetch.
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationFetcher()
            }
        }
    }

    override fun onDestroy() {
        // Releases the fetcher if the activity is destroyed while it is still waiting for a fix.
        locationFetcher?.destroy()
        super.onDestroy()
    }

    private fun displayStatus() {
        try {
            // LENGTH_INDEFINITE keeps the message up until onLocationChanged dismisses it. Any
            // error while styling it is caught, so a failure here does not stop the location
            // fetch.
            snackbar = Snackbar
                    .make(window.decorView.findViewById(android.R.id.content), getString(R.string.waiting_for_locations_text), Snackbar.LENGTH_INDEFINITE)

            val sbView = snackbar!!.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.maxLines = 3
            textView.gravity = Gravity.CENTER_HORIZONTAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            // setTextAppearance with only a style ID is used from Android M on. Older versions
            // call the form that also takes a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAppearance(R.style.CustomTextAppearance_Light)
            } else {
                textView.setTextAppearance(this, R.style.CustomTextAppearance_Light)
            }
            textView.setTextColor(ContextCompat.getColor(this, R.color.white))
            sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.black_30))
            snackbar!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Runs only after a login response whose device type differs from the stored one. The freshly
     * saved device type is sent as app_device_type, and on success the config is applied before
     * login is called again.
     */
    private fun fetchAppConfig() {
        val params = CommonParams.Builder()
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("app_device_type", Dependencies.getDeviceType(this)).build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.fetchAppConfig(params.map)
                .enqueue(object : ResponseResolver<BaseModel>(mActivity, false, false) {
                    override fun success(result: BaseModel) {
                        val configuration = AppConfigurationModel()

                        try {
                            configuration.data = result.toResponseModel(Datum::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Scheduling counts as available only when the server sends exactly 1. A
                        // null or any other value gives false.
                        AppConfig.setIsBookScheduleAvailable(mActivity, (configuration.data.isSchedulingEnabled != null && configuration.data.isSchedulingEnabled == 1))

                        // Vertical and N-level settings are applied only in release builds, or
                        // when no config is stored yet.
                        if (Config.isRelease() || AppConfig.getConfig(mActivity) == null) {
                            AppConfig.setIsNLevelApp(mActivity, configuration.data.isNLevel)
                            AppConfig.setVertical(mActivity, configuration.data.getVertical())
                        }

                        // The whole config is saved before the per-feature flags, so the flag
                        // setters below run after getConfig would return this new data.
                        AppConfig.saveConfig(this@SignInActivity, configuration.data)
                        AppConfig.setIsBookScheduleAvailable(mActivity, (configuration.data.isSchedulingEnabled != null && configuration.data.isSchedulingEnabled == 1))
                        if (configuration.data.cancelConfig != null) {
                            AppConfig.setCancelConfig(mActivity, configuration.data.cancelConfig)
                        }

                        AppConfig.setIsTipRequired(mActivity, (configuration.data.tipEnabled != null && configuration.data.tipEnabled == 1))
                        AppConfig.setTipType(mActivity, configuration.data.tip_type)
                        // The tip location flag is true only when paymentStep is exactly 0. A null
                        // value gives false.
                        AppConfig.setTipLocation(mActivity, (configuration.data.paymentStep != null && configuration.data.paymentStep == 0))
                        AppConfig.setTipValues(mActivity, configuration.data.tipDefaultVlues)
                        AppConfig.setShowPreFilledData(mActivity, configuration.data.showPrefillData)
                        AppConfig.setShowServiceProviders(mActivity, (configuration.data.showServiceProvider != null && configuration.data.showServiceProvider == 1))
                        AppConfig.setIsMultipleAgents(mActivity, configuration.data.multipleAgents)
                        AppConfig.setMultipleTaskAllowed(mActivity, configuration.data.isMultipleTaskAllowed)
                        AppConfig.setRecurringTask(mActivity, configuration.data.isRecurring)
                        AppConfig.setDeliveryTypeTemplates(mActivity, configuration.data.deliveryTypeTemplates)
                        AppConfig.saveReferralImage(mActivity, configuration.data.referralImage)
                        AppConfig.saveCustomerWallet(mActivity, configuration.data.isCustomer_wallet)

                        if (configuration.data.cancelConfig != null) {
                            AppConfig.setCancelConfig(mActivity, configuration.data.cancelConfig)
                        }
                        val bundle = Bundle()
                        bundle.putString("item_id", "api_success")
                        Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
                        // Repeats the login with the updated device type. Its response then
                        // usually reaches onLoginSuccess instead of coming back here.
                        login()
                    }

                    override fun failure(error: APIError) {
                        sigInInProgress = false
                        btnSignIn.text = getString(R.string.sign_in)
                        val bundle = Bundle()
                        bundle.putString("item_id", "api_failure")
                        Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
                    }
                })
    }

    private fun onLoginSuccess(userData: UserData) {
        // Device type and user-ID updates from the response are applied only when
        // UIManager.isWhiteLabel is false. In that case a non-null new user ID replaces the user
        // ID in the vendor details before they are saved.
        if (!UIManager.isWhiteLabel()) {
            if (userData.getData().getAndroidDeviceType() != null) {
                Dependencies.setDeviceType(mActivity, userData.getData().getAndroidDeviceType())
            }
            if (userData.getData().getNewUserId() != null) {
                userData.getData().getVendorDetails().setUserId(userData.getData().getNewUserId())
            }
        }
        // User info and credits are stored before any routing, so every next screen reads the
        // updated account.
        Utils.saveUserInfo(mActivity, userData)
        if (userData.getData().getVendorDetails().getCredits() != null) {
            AppConfig.setCredits(mActivity, userData.getData().getVendorDetails().getCredits())
        }
        val bundle = Bundle()
        bundle.putSerializable(UserData::class.java.name, userData)
        val nextIntent: Intent

        // Screens are checked in order. The OTP screen wins over pending payment, which wins over
        // the verified categories path. Each screen-starting branch calls finishAffinity, so back
        // cannot return to sign-in.
        if ((userData.getData().getVendorDetails().isPhoneVerified == 0) && (AppConfig.getConfig(this).isOtpRequired)) {
            nextIntent = Intent(applicationContext, OTPActivity::class.java)
            nextIntent.putExtras(bundle)
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(nextIntent)
            ActivityCompat.finishAffinity(mActivity)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)

        } else if ((AppConfig.getConfig(this).showPaymentScreen) && (userData.getData().getVendorDetails().getPendingAmount() > 0)) {
            bundle.putLong("VALUE_PAYMENT", Utils.getValuePayment(userData))
            bundle.putBoolean("is_pending_payment", true)
            nextIntent = Intent(applicationContext, MakePaymentActivity::class.java)
            nextIntent.putExtras(bundle)
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(nextIntent)
            ActivityCompat.finishAffinity(mActivity)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        } else if ((userData.getData().getVendorDetails().registrationStatus == RegistrationStatus.VERIFIED) && (!AppConfig.getConfig(mActivity).isCustomerSignupTemplate || userData.getData().getSignupTemplateData() == null || userData.getData().getSignupTemplateData().isEmpty())) {
            CommonAPIUtils.getSuperCategories(userData, mActivity, false, true)
        } else {
            when (userData.getData().getVendorDetails().registrationStatus) {
                RegistrationStatus.VERIFIED -> CommonAPIUtils.getSuperCategories(userData, mActivity, false, true)
                // These statuses mean sign-up fields are incomplete. Any status not listed starts
                // no next screen and leaves this one ready for another sign-in.
                RegistrationStatus.OTP_PENDING, RegistrationStatus.OTP_VERIFIED, RegistrationStatus.VERIFICATION_PENDING,
                RegistrationStatus.REJECTED, RegistrationStatus.RESUBMIT_VERIFICATION, RegistrationStatus.ACKNOWLEDGMENT_PENDING -> {
                    nextIntent = Intent(applicationContext, SignupCustomFieldsActivity::class.java)
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    nextIntent.putExtras(bundle)
                    startActivity(nextIntent)
                    ActivityCompat.finishAffinity(mActivity)
                    overridePendingTransition(R.anim.right_in, R.anim.left_out)
                }
                else -> {
                    sigInInProgress = false
                    btnSignIn.text = getString(R.string.sign_in)
                }
            }
        }
        // The first-install flag and the api_success event are set in every branch, including the
        // one that stays on this screen.
        Dependencies.isAppFirstInstall = false
        val apiEventBundle = Bundle()
        apiEventBundle.putString("item_id", "api_success")
        Dependencies.mFirebaseAnalytics.logEvent("api_success", apiEventBundle)
    }

}
