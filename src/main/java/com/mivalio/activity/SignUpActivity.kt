/*
 * Collects a new account's name, email, phone, password and optional referral code, or takes them
 * prefilled from Facebook or Google extras, then validates them and posts a signup request. The
 * sign-up button first needs a stored location. Without one, a LocationFetcher runs behind a
 * snackbar, and onLocationChanged saves the fix and resumes validation. Once the input is valid,
 * signup() may first ask the server for the country and continent codes through getCountryCode,
 * which then calls signup() again. The signupInProgress flag is shared by these steps and also
 * blocks clicks and back navigation, while the resolvers receive this activity together with the
 * response.
 */
package com.mivalio.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.CountryPickerListener
import com.mivalio.R
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.AppManager
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.dialog.AlertDialog
import com.mivalio.dialog.OptionsDialog
import com.mivalio.location.LocationFetcher
import com.mivalio.location.LocationUtils
import com.mivalio.models.BaseModel
import com.mivalio.models.appConfiguration.Datum
import com.mivalio.models.getCountryCode.Data
import com.mivalio.models.getCountryCode.GetCountryCode
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.MaterialEditText
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.socialLogin.facebook.FacebookLoginData
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.FilterUtils
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import com.mivalio.utility.ValidateClass

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the focus, click, country picker and location listener interfaces itself, so
 * onFocusChange, onClick, onSelectCountry and onLocationChanged all come back to this one
 * instance.
 */
class SignUpActivity : BaseActivity(), View.OnFocusChangeListener, View.OnClickListener,
    CountryPickerListener, Constants,
    LocationFetcher.OnLocationChangedListener {
    private lateinit var mUsernameView: EditText
    private lateinit var mEmailView: MaterialEditText
    private lateinit var mContactView: EditText
    private lateinit var mPasswordView: MaterialEditText
    internal lateinit var mReferralView: EditText
    private lateinit var ibViewPassword: AppCompatImageView
    /**
     * These view ids are kept in fields so the when branches in onClick can match a clicked view
     * against them.
     */
    private val iViewPassword = R.id.ibViewPassword
    private val iBack = com.customer.fastfasta.R.id.ibBack
    private val iCountryCode = R.id.rlCountryCode
    internal lateinit var mEmailSignUPButton: Button
    private lateinit var tvCountryCode: TextView
    /**
     * The ISO country code and continent code sent in ipConfig. They start empty and are filled
     * from launch extras or by getCountryCode; an empty value makes signup look them up first.
     * They are separate from the dial code shown in tvCountryCode.
     */
    private var countryCode: String? = ""
    private var continentCode: String? = ""
    private lateinit var countryPicker: CountryPicker
    private var snackbar: Snackbar? = null
    /**
     * Set to true by signup, both before the lookup and before the request. It is internal, so
     * code outside this class can read or clear it; while true, onClick and performBackAction do
     * nothing.
     */
    internal var signupInProgress = false
    private var locationFetcher: LocationFetcher? = null
    private lateinit var vPhoneLine: View
    private lateinit var tvErrorPhoneNumber: TextView
    private var fbLoginData: FacebookLoginData? = null
    private var googleLoginData: GoogleSignInAccount? = null
    /**
     * 0 means a plain email signup. Any other value is read from the "socialType" extra and
     * compared with Constants.SocialLogin.FACEBOOK or GOOGLE.
     */
    private var socialType = 0
    private lateinit var rlPassword: RelativeLayout
    private lateinit var tvTermsConditions: TextView
    private lateinit var cbTermsConditions: CheckBox
    private lateinit var tvPrivacyPolicy: TextView
    private lateinit var validateClass: ValidateClass

    /**
     * onCreate of [Activity] used to set the layout of activity and bind all views,
     * initialize variable.
     *
     * @param savedInstanceState - contains saved instance of activity if any.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        mActivity = this
        validateClass = ValidateClass(mActivity)
        val signInTV = findViewById<TextView>(R.id.signInTV)
        cbTermsConditions = findViewById(R.id.cbTermsConditions)
        tvTermsConditions = findViewById(R.id.tvTermsConditions)
        tvTermsConditions.text = getString(R.string.agree_to_terms_conditions)
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy)
        setTermsConditionsText()
        mEmailView = findViewById(R.id.email)
        mUsernameView = findViewById(R.id.username)
        mContactView = findViewById(R.id.contact)
        tvCountryCode = findViewById(com.customer.fastfasta.R.id.tvCountryCode)
        countryPicker = CountryPicker.newInstance(getString(R.string.select_country))
        countryPicker.setListener(this)
        val country = Country.getCountryFromSIM(this)
        // The dial code comes from the SIM country when one is found, and "+1" otherwise.
        tvCountryCode.text = country?.dialCode ?: "+1"
        mContactView.onFocusChangeListener = this

        mUsernameView.onFocusChangeListener = this
        val llTermsConditions =
            findViewById<LinearLayout>(R.id.llTermsConditions)
        mPasswordView = findViewById(R.id.password)
        mEmailSignUPButton = findViewById(R.id.email_sign_up_button)
        mReferralView = findViewById(R.id.referral)
        mReferralView.filters = arrayOf<InputFilter>(FilterUtils.emojiFilter)
        // The referral field is shown only when the app configuration requires a referral code.
        mReferralView.setVisibility(if (AppConfig.getConfig(this).isReferralRequired) View.VISIBLE else View.GONE)
        mPasswordView.onFocusChangeListener = this
        FilterUtils.setPasswordFilter(mPasswordView, 25)
        val config: Datum = AppConfig.getConfig(this)
        if (config.showTNC) {
            llTermsConditions.visibility = View.VISIBLE
        }
        // Opens sign-in and carries over the email typed so far, but only for email signup so a
        // prefilled social email is not passed on. The country and continent codes are carried
        // over as well.
        signInTV.setOnClickListener(View.OnClickListener {
            val bundle: Bundle = Bundle()
            var typedEmail = ""
            if (socialType == 0) {
                typedEmail = mEmailView.text.toString().trim { it <= ' ' }
            }
            bundle.putString("email_or_phone", typedEmail)
            bundle.putString("country_code", countryCode)
            bundle.putString("continent_code", continentCode)
            bundle.putInt("from_screen", 103)
            val intent = Intent(this, SignInActivity::class.java)
            intent.putExtras(bundle)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val emailPair = Pair.create<View, String>(
                    mEmailView,
                    "activity_email_transition"
                )
                val passwordPair = Pair.create<View, String>(
                    mPasswordView,
                    "activity_password_transition"
                )
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    mActivity, emailPair, passwordPair
                )
                // When this screen was itself opened with from_screen 102, it finishes with the
                // shared-element transition instead of starting another sign-in screen on top.
                if (this.getIntent().getIntExtra("from_screen", 0) == 102) {
                    finishAfterTransition()
                } else {
                    startActivity(intent, options.toBundle())
                    // After leaving a social signup for sign-in, the form is reset to plain email
                    // mode. Coming back then shows editable, empty fields and the password row
                    // again.
                    if (socialType != 0) {
                        socialType = 0
                        rlPassword.visibility = View.VISIBLE
                        mEmailView.setText("")
                        mUsernameView.setText("")
                        mEmailView.isEnabled = true
                        mEmailView.isClickable = true
                        mUsernameView.isFocusable = true
                        mUsernameView.isFocusableInTouchMode = true
                        mUsernameView.requestFocus()
                    }
                }
            } else {
                // Before Lollipop there are no shared-element transitions, so a plain transition
                // to SignInActivity is used.
                Transition.transit(
                    mActivity, SignInActivity::class.java,
                    bundle
                )
            }
        })
        // The keyboard Done action clicks the button only while it is enabled. The disabled state
        // set in validateUsernameContact therefore also blocks keyboard submits.
        mPasswordView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (mEmailSignUPButton.isEnabled) mEmailSignUPButton.callOnClick()
                    return true
                }
                return false
            }
        })
        // For social signups getSocialIntent sets Done on this field, because the password row
        // below it is hidden.
        mContactView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, id: Int, keyEvent: KeyEvent?): Boolean {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (mEmailSignUPButton.isEnabled) mEmailSignUPButton.callOnClick()
                    return true
                }
                return false
            }
        })
        vPhoneLine = findViewById(R.id.vPhoneLine)
        tvErrorPhoneNumber = findViewById(R.id.tvErrorPhoneNumber)
        // The phone underline and error text start in their neutral state. The text watcher below
        // puts them back after the user types.
        vPhoneLine.setBackgroundColor(ContextCompat.getColor(this, R.color.edit_text_line_color_light))
        tvErrorPhoneNumber.visibility = View.GONE
        ibViewPassword = findViewById(iViewPassword)
        rlPassword = findViewById(R.id.rlPassword)
        // A stored latitude or longitude that is exactly 0.0 counts as no location. For example, a
        // saved fix of (12.5, 0.0) starts the fetcher, and onLocationChanged later calls
        // validateUsernameContact itself.
        mEmailSignUPButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val recentLocation = LocationUtils.getLastLocation(this@SignUpActivity)
                if (recentLocation.longitude == 0.0 || recentLocation.latitude == 0.0) {
                    startLocationFetcher()
                } else {
                    validateUsernameContact()
                }
            }
        })
        // Unlike the click handler, this path goes straight to validation without checking for a
        // stored location.
        mEmailSignUPButton.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView, id: Int, keyEvent: KeyEvent?): Boolean {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    Utils.hideSoftKeyboard(mActivity, textView)
                    validateUsernameContact()
                    return true
                }
                return false
            }
        })
        mContactView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
            }

            // Clears the phone error once any text is present. Emptying the field again does not
            // bring the error back here.
            override fun afterTextChanged(editable: Editable) {
                if (editable.toString().isNotEmpty()) {
                    vPhoneLine.setBackgroundColor(ContextCompat.getColor(this@SignUpActivity, R.color.edit_text_line_color_light))
                    tvErrorPhoneNumber.visibility = View.GONE
                }
            }
        })
        mEmailView.filters = arrayOf<InputFilter>(FilterUtils.emojiFilter)
        // The extra top padding on the country code row applies only on API 21 and 22.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP
            || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            findViewById<LinearLayout>(R.id.rlCountryCode).setPadding(0,8,0,0)
        }
        // Back, country code and password eye all go through onClick on this activity.
        Utils.setOnClickListener(this, findViewById(iBack), findViewById(iCountryCode), ibViewPassword)
        // This must run after rlPassword is bound above, because it may hide that row. It must
        // also run before the extras block below, which reads the socialType it sets.
        getSocialIntent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEmailView.transitionName = "activity_email_transition"
            mPasswordView.transitionName = "activity_password_transition"
        }
        if (intent.extras != null) {
            val extras: Bundle? = intent.extras
            // Only an email signup takes the passed email_or_phone, so a social email already set
            // by setSocialData is not overwritten.
            if (socialType == 0) {
                if (extras != null) {
                    mEmailView.setText(Utils.assign(extras.getString("email_or_phone"),mEmailView.text.toString()))
                }
            }
            // Codes passed in by the caller replace the initial empty values, so signup can skip
            // the server lookup when both are present.
            continentCode = Utils.assign(extras?.getString("continent_code"))
            countryCode = Utils.assign(extras?.getString("country_code"))
        }
    }

    /**
     * Gets country code from Server api [.getCountryCode]
     */
    private fun getCountryCode() {
        // Both callbacks end by calling signup again. By then signupInProgress is already true, so
        // the second pass skips the lookup guard and sends the request.
        RestClient.getZohoApiInterface().getCountryCode().enqueue(object : ResponseResolver<BaseModel>(mActivity, false, false) {
            override fun success(baseModel: BaseModel) {
                val getCountryCodeVendor = GetCountryCode()
                try {
                    // The generic response is converted into the country code Data model, and geo
                    // and original are copied over alongside it.
                    getCountryCodeVendor.data = baseModel.toResponseModel(Data::class.java)
                    getCountryCodeVendor.geo = baseModel.geo
                    getCountryCodeVendor.original = baseModel.original
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // If parsing threw above, data may be unset and these reads can fail. A response
                // that leaves either code empty lets this signup go on without it; the next tap
                // requests the codes again.
                continentCode = Utils.assign(getCountryCodeVendor.data.continentCode)
                countryCode = Utils.assign(getCountryCodeVendor.data.countryCode)
                Log.v("Success", "CountryCodeSuccess")
                signup()
                // An analytics event records that the lookup succeeded.
                val param = Bundle()
                param.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                Dependencies.mFirebaseAnalytics.logEvent("api_success", param)
            }

            public override fun failure(error: APIError) {
                // Failure still continues the signup so a broken lookup never blocks the user. The
                // codes stay as they were, and the next tap requests them again.
                signup()
                val param = Bundle()
                param.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", param)
            }
        })
    }

    /**
     * Gets the intent data from social login data through google and facebook
     */
    private fun getSocialIntent() {
        // Reads the Facebook details as a Serializable, the Google account as a Parcelable and the
        // signup type. Bundle.getInt returns 0 when "socialType" is absent, which keeps the email
        // mode.
        val bundle: Bundle? = intent.extras
        if (bundle != null) {
            fbLoginData = bundle.getSerializable("FACEBOOK_DETAILS") as FacebookLoginData?
            googleLoginData = bundle.getParcelable("google_login_data")
            socialType = bundle.getInt("socialType")
            if (socialType == Constants.SocialLogin.FACEBOOK) {
                // The form switches to social mode only when the matching login data is present.
                // The password row is hidden because no typed password is sent for social signups.
                fbLoginData?.let { fbLoginData ->

                    rlPassword.setVisibility(View.GONE)
                    // First and last name are joined with one space. signup later splits them
                    // again at a space.
                    val name = String.format("%s %s", fbLoginData.getFirstName(), fbLoginData.getLastName())
                    setSocialData(name, fbLoginData.email)
                    mContactView.imeOptions = EditorInfo.IME_ACTION_DONE
                }
            } else if (socialType == Constants.SocialLogin.GOOGLE) {
                    googleLoginData?.let { googleLoginData ->
                        rlPassword.setVisibility(View.GONE)
                        // displayName can be null; setSocialData accepts a nullable name.
                        val name = googleLoginData.displayName
                        setSocialData(name, googleLoginData.email)
                        mContactView.imeOptions = EditorInfo.IME_ACTION_DONE
                    }
            }
        }
    }

    /**
     * Set data for social login using google and facebook
     *
     * @param name Name of user for social id;
     * @param email Email of user for social id;
     */
    private fun setSocialData(name: String?, email: String?) {

        // When the provider gave no email, the field stays editable so validate can still require
        // one. Otherwise it is locked, so the provider's email is sent unchanged.
        mUsernameView.setText(name)
        mEmailView.setText(email)
        if (Utils.isEmpty(email)) {
            mEmailView.isEnabled = true
            mEmailView.visibility = View.VISIBLE
            mEmailView.isFocusable = true
            mEmailView.isFocusableInTouchMode = true
        } else {
            mEmailView.isClickable = false
            mEmailView.isEnabled = false
            mEmailView.isFocusable = false
            mEmailView.isFocusableInTouchMode = false
            mEmailView.isEnabled = false
            mEmailView.visibility = View.VISIBLE
        }
    }

    /**
     * Validates all the fields data provided.
     */
    private fun validateUsernameContact() {
        // A rapid repeat tap is rejected here and leaves the button as it was.
        if (!Utils.preventMultipleClicks()) {
            return
        }
        // The button is disabled before the checks. Every path that does not go on to signup
        // enables it again: a validation failure, no network, or a cancel in the dialog.
        mEmailSignUPButton.isEnabled = false
        // When there is no connection, an alert is shown and the button is enabled again without
        // validating.
        if (Utils.internetCheck(mActivity)) {
            if (validate()) {
                // The demo confirmation is shown only outside white label and only when
                // Dependencies reports a first run. Continue proceeds to signup; Cancel only
                // enables the button again.
                if (!UIManager.isWhiteLabel() && Dependencies.isFirstTime(this)) {
                    val title: String =
                        getString(R.string.demo_app_title_1) + " " + getString(R.string.app_name) + " ? " + getString(
                            R.string.demo_app_title_2
                        )
                    val message: String =
                        getString(R.string.app_name) + " " + getString(R.string.demo_app_message_1)
                    OptionsDialog.Builder(this)
                        .positiveButton(R.string.continue_text)
                        .negativeButton(R.string.cancel).title(title).message(message)
                        .listener(object : OptionsDialog.Listener {
                            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                                signup()
                            }

                            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                                mEmailSignUPButton.isEnabled = true
                            }
                        }).build().show()
                } else {
                    signup()
                }
            } else {
                mEmailSignUPButton.isEnabled = true
            }
        } else {
            AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).build().show()
            mEmailSignUPButton.isEnabled = true
        }
    }

    /**
     * Validates all the fields data provided.
     *
     * @return - returns true if data provided is valid otherwise returns false.
     */
    private fun validate(): Boolean {
        // Checks run in a fixed order: name, email present, email format, phone, then password for
        // email signup only, then terms. The first failure stops the chain, and each check decides
        // its own message and focus.
        if (!validateClass.checkName(mUsernameView)) {
            return false
        } else if (Utils.isEmpty(mEmailView)) {
            // The Boolean returned by showSnackAndRequestFocus becomes the result of validate.
            return validateClass.showSnackAndRequestFocus(mEmailView, getString(R.string.please_enter_your_email_address))
        } else if (!validateClass.isEmailValid(Utils.get(mEmailView))) {
            return validateClass.showSnackAndRequestFocus(mEmailView, getString(R.string.invalid_email))
        } else if (!validateClass.checkPhoneNumber(mContactView)) {
            return false
        } else if (socialType == 0) {
            if (Utils.isEmpty(mPasswordView)) {
                return validateClass.showSnackAndRequestFocus(mPasswordView, getString(R.string.password_field_required))
            } else if (!validateClass.checkPasswordForUser(mPasswordView)) {
                return false
            }
        }
        // The terms checkbox is required whenever the configuration shows the terms, for social
        // signups as well, because this check sits outside the socialType branch.
        if (AppConfig.getConfig(this).showTNC) {
            if (!cbTermsConditions.isChecked) {
                val message = getString(R.string.please_accept_terms_conditions)
                Utils.snackBar(this,message,tvTermsConditions)
                return false
            }
        }
        return true
    }

    /**
     * Sends the referral code entered by the user [.referralCode]
     *
     * @param userDataSignup response of the signup api.
     */
    internal fun referralCode(userDataSignup: UserData){
        // The user id and app access token come from the signup response, and the device fields
        // match the ones sent in signup. The referral text is sent exactly as typed.
        val commonParams: CommonParams = CommonParams.Builder()
            .add("user_id", userDataSignup.data.vendorDetails.userId)
            .add(
                "access_token",
                Dependencies.getAccessToken(this@SignUpActivity)
            )
            .add("app_access_token", userDataSignup.data.appAccessToken)
            .add("device_token", Dependencies.getDeviceToken(this)).add(
                "app_version",
                Dependencies.getAppVersionCode(this)
            ).add("app_device_type", Dependencies.getDeviceType(this))
            .add("referral_code",mReferralView.text.toString())
            .build()
        // ReferralCodeResolver receives the signup response along with this activity, so it has
        // the user data once the referral call ends.
        RestClient.getApiInterface(this).refferal(commonParams.map).enqueue(ReferralCodeResolver(this, userDataSignup, mActivity, true, false))
    }

    /**
     * Calls the signup api with user entered data [.signup]
     */
    private fun signup() {
        if(!UIManager.isWhiteLabel()) {
            // Outside white label, signup needs both codes. When either is null or empty, this
            // branch fetches them first and getCountryCode calls signup again on success or
            // failure, so this method runs twice for one tap; the second pass, with the flag set,
            // goes on with whatever codes it has.
            if (!signupInProgress && (countryCode.isNullOrEmpty() || continentCode.isNullOrEmpty())) {
                mEmailSignUPButton.text = getString(R.string.signinig_up)
                signupInProgress = true
                getCountryCode()
                return
            }
        }
        // Reads the last stored location. The button handler and onLocationChanged make sure a
        // nonzero fix was saved before validation reaches this point.
        Utils.hideSoftKeyboard(this)
        val location = LocationUtils.getLastLocation(this)
        // The country and continent codes are sent together as one JSON object under "ipConfig",
        // and the same object is passed to SignUpResolver.
        val ipConfig = JSONObject()
        try {
            ipConfig.put("country_code", countryCode)
            Log.v("country_code", countryCode!!)
            ipConfig.put("continent_code", continentCode)
            Log.v("continent_code", continentCode!!)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val username = mUsernameView.text.toString().trim { it <= ' ' }
        // The phone number sent is the shown dial code followed by the typed digits, both trimmed.
        // For example, "+1" and " 5551234567" give "+15551234567".
        val contact = tvCountryCode.text.toString().trim { it <= ' ' } + mContactView.text.toString().trim { it <= ' ' }
        mEmailSignUPButton.text = getString(R.string.signinig_up)
        signupInProgress = true
        // The name is split at a space. When only one part comes back, for example "Ana", the last
        // name is sent as "".
        val name = Utils.splitViaFirstCharacter(username, ' ')
        val first_name = name[0]
        val last_name = if (name.size > 1) name[1] else ""
        val commonParams: CommonParams.Builder = CommonParams.Builder()
            .add("ipConfig", ipConfig)
            .add("email", mEmailView.text.toString())
            .add("timezone", -Dependencies.getTimeZoneInMinutes())
            .add(
                "first_name",
                FilterUtils.toCamelCase(first_name)
            )
            .add(
                "last_name",
                FilterUtils.toCamelCase(last_name)
            ).add(
                "phone_no",
                contact
            ).add(
                "device_token",
                Dependencies.getDeviceToken(this)
            ).add(
                "app_version",
                Dependencies.getAppVersionCode(
                    this
                )
            ).add(
                "lat",
                location.latitude
            ).add(
                "lng",
                location.longitude
            ).add(
                "app_device_type",
                Dependencies.getDeviceType(this)
            )
        // Email signup sends the typed password. Facebook sends the social user id and Google
        // sends the account id, each with its own fixed password value. Each branch logs its own
        // analytics event.
        if (socialType == 0) {
            commonParams.add("password", Utils.get(mPasswordView))
            val param = Bundle()
            param.putString(FirebaseAnalytics.Param.ITEM_ID, "sign_up_email")
            Dependencies.mFirebaseAnalytics.logEvent("sign_up_email", param)
        } else if (socialType == Constants.SocialLogin.FACEBOOK) {
            commonParams.add("social_token", fbLoginData!!.getSocialUserID())
            commonParams.add("password", "fbPassword")
            val param = Bundle()
            param.putString(FirebaseAnalytics.Param.ITEM_ID, "sign_up_facebook")
            Dependencies.mFirebaseAnalytics.logEvent("sign_up_facebook", param)
        } else if (socialType == Constants.SocialLogin.GOOGLE) {
            commonParams.add("google_login_token", googleLoginData!!.id)
            commonParams.add("password", "gPassword")
            val param = Bundle()
            param.putString(FirebaseAnalytics.Param.ITEM_ID, "sign_up_google")
            Dependencies.mFirebaseAnalytics.logEvent("sign_up_google", param)
        }
        // The request goes out once the parameters are complete; what happens on the response is
        // left to SignUpResolver, which gets the ipConfig sent.
        RestClient.getApiInterface(this).signup(commonParams.build().map).enqueue(SignUpResolver(this, ipConfig, mActivity, false, true))
    }

    /**
     * Change the password view visibility according to focus in the ui.
     *
     * @param view     the view which receives the focus
     * @param hasFocus true if the field have focus else false
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // When the password field loses focus, the eye button is hidden and the text is masked
        // again. Leaving the field never leaves the password visible.
        when (view.id) {
            R.id.password -> if (hasFocus) {
                ibViewPassword.visibility = View.VISIBLE
            } else {
                ibViewPassword.visibility = View.GONE
                mPasswordView.transformationMethod = PasswordTransformationMethod()
                ibViewPassword.setImageResource(R.drawable.ic_eye_inactive)
            }
        }
    }

    /**
     * Performs click actions on views
     *
     * @param view view on which click is performed.
     */
    override fun onClick(view: View) {
        // Repeated taps are dropped, and so is every click while signupInProgress is true,
        // including the eye toggle and the country picker.
        if (!Utils.preventMultipleClicks()) {
            return
        }
        if (signupInProgress) return
        when (view.id) {
            iViewPassword -> {
                // A null transformation method means the password is currently shown in plain
                // text, so this toggles between masked and visible and swaps the eye icon to
                // match.
                if (mPasswordView.transformationMethod == null) {
                    mPasswordView.transformationMethod = PasswordTransformationMethod()
                    ibViewPassword.setImageResource(R.drawable.ic_eye_inactive)
                } else {
                    mPasswordView.transformationMethod = null
                    ibViewPassword.setImageResource(R.drawable.ic_eye_active)
                }
            }
            iBack -> performBackAction()
            iCountryCode -> {
                // The keyboard is hidden before the picker dialog opens over the form.
                Utils.hideSoftKeyboard(this, mPasswordView)
                if (countryPicker == null) {
                    countryPicker = CountryPicker.newInstance(getString(R.string.select_country))
                    countryPicker.setListener(this)
                }
                countryPicker.show(supportFragmentManager, "COUNTRY_PICKER")
            }
        }
    }

    /**
     * Back is ignored while a signup is running. Screens opened with a nonzero from_screen finish
     * themselves, using the shared-element exit on Lollipop and later; otherwise Transition.exit
     * is used, and it is also the fallback if finishing throws.
     */
    private fun performBackAction(){
        if (signupInProgress) return
        try {
            if (intent.getIntExtra("from_screen", 0) != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition()
                } else {
                    finish()
                }
            } else {
                Transition.exit(this)
            }
        } catch (e: Exception) {
            Transition.exit(this)
        }
    }

    /**
     * Performs work when user presses the back key.
     */
    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * On clicking the list item to select country code.
     *
     * @param name            Country Name.
     * @param code            Country ISO code.
     * @param dialCode        Country Code
     * @param flagDrawableResID drawable id pf flag of the country.
     */
    override fun onSelectCountry(name: String, code: String, dialCode: String, flagDrawableResID: Int) {
        // Only the dial code shown before the phone number changes. countryCode and continentCode,
        // which are sent in ipConfig, keep their values.
        tvCountryCode.text = dialCode
        Utils.hideSoftKeyboard(this, mPasswordView)
        countryPicker.dismiss()
    }

    /**
     * Sets the terms and conditions link in the text and opens it in webView when user clicks.
     */
    private fun setTermsConditionsText() {
        // Builds the text as the lead-in sentence, a space, the terms title and a period, with the
        // whole title clickable. The line is shown only when the configuration shows the terms.
        tvPrivacyPolicy.visibility = if (AppConfig.getConfig(mActivity).showTNC ) View.VISIBLE else View.GONE
        tvPrivacyPolicy.text = getString(R.string.by_proceeding_to_create_your_account)
        tvPrivacyPolicy.append(" ")
        val text = getString(R.string.terms_conditions)
        val self = this
        val termsSpannable = SpannableString(text)
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                if (!Utils.preventMultipleClicks()) {
                    return
                }
                val intent = Intent(
                    self,
                    WebViewActivity::class.java
                )
                // The terms address is read from the configured contact details each time the link
                // is tapped.
                intent.putExtra("url_webview", AppConfig.getConfig(self.mActivity).contactDetails!!.tnc)
                intent.putExtra("header_webview", getString(R.string.terms_conditions))
                intent.putExtra("isTNC", false)
                startActivity(intent)
                overridePendingTransition(
                    R.anim.right_in,
                    R.anim.left_out
                )
            }

            // The link is drawn in the button color without an underline instead of the default
            // link style.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(
                    applicationContext,
                    R.color.btn_normal_bg_color
                )
                ds.isUnderlineText = false
            }
        }
        termsSpannable.setSpan(clickableSpan, 0, termsSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvPrivacyPolicy.append(termsSpannable)
        tvPrivacyPolicy.append(".")
        // LinkMovementMethod is needed so taps reach the ClickableSpan; without it the text would
        // only be styled.
        tvPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
    }
    /**
     * Null fixes and the exact (0.0, 0.0) point are ignored. A usable fix is saved, the fetcher is
     * stopped, the waiting snackbar is closed and validation runs again.
     */
    override fun onLocationChanged(location: Location?, event: Int) {
        if (location == null) {
            return
        }
        if (location.latitude == 0.0 && location.longitude == 0.0) {
            return
        }
        LocationUtils.saveLocation(this, location)
        locationFetcher?.destroy()
        if (snackbar != null) {
            snackbar!!.dismiss()
        }
        validateUsernameContact()
    }
    /**
     * The waiting snackbar is shown before the permission check. When permission is missing,
     * onRequestPermissionsResult calls back here once it is granted. The fetcher is created on the
     * first call and only reconnected after that.
     */
    private fun startLocationFetcher() {
        displayStatus()
        if (!checkLocationPermissions()) return
        if (locationFetcher == null) {
            locationFetcher = LocationFetcher(this, Constants.TimeRange.LOCATION_FETCH_INTERVAL,
                2)
        } else {
            locationFetcher!!.connect()
        }
    }
    /**
     * The snackbar stays up with LENGTH_INDEFINITE until onLocationChanged dismisses it. Its text
     * is centered, limited to three lines and shown in white on a dimmed background; any error
     * while styling it is only printed.
     */
    private fun displayStatus() {
        try {
            snackbar = Snackbar.make(
                window.decorView.findViewById(android.R.id.content),
                getString(R.string.waiting_for_locations_text),
                BaseTransientBottomBar.LENGTH_INDEFINITE
            )
            val view = snackbar!!.view
            val textView = view.findViewById<TextView>(R.id.snackbar_text)
            textView.maxLines = 3
            textView.gravity = Gravity.CENTER_HORIZONTAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAppearance(R.style.CustomTextAppearance_Light)
            } else {
                textView.setTextAppearance(
                    this,
                    R.style.CustomTextAppearance_Light
                )
            }
            textView.setTextColor(ContextCompat.getColor(this, R.color.white))
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.black_30))
            snackbar!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Request code 1 is the value checkLocationPermissions passes. Only the first result is
     * checked; when it is granted, fetching starts again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.e(TAG, "onRequestPermissionsResult: $requestCode")
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationFetcher()
            }
        }
    }

    /**
     * The fetcher is destroyed together with the activity so it stops sending updates to it.
     */
    override fun onDestroy() {
        locationFetcher?.destroy()
        super.onDestroy()
    }

    /**
     * Asks for coarse and fine location with an explanation text and request code 1. The Boolean
     * returned decides whether startLocationFetcher goes on.
     */
    private fun checkLocationPermissions(): Boolean {
        return AppManager.getInstance().askUserToGrantPermission(this, arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            getString(R.string.please_grant_permission_location_text),
            1)
    }

    /**
     * Goes to next screen after login or signup
     */
    internal fun goToNextActivity(userData: UserData, bundle: Bundle) {
        // The payment screen opens only when the configuration enables it and the pending amount
        // is above zero. For example, a pending amount of 0 goes to the super categories even when
        // the flag is on.
        val showPaymentScreen: Boolean = AppConfig.getConfig(this).showPaymentScreen
        if (showPaymentScreen && userData.data.vendorDetails.pendingAmount > 0) {
            bundle.putLong("VALUE_PAYMENT", Utils.getValuePayment(userData))
            bundle.putBoolean("is_pending_payment", true)
            Transition.transit(mActivity, MakePaymentActivity::class.java, bundle)
        } else {
            CommonAPIUtils.getSuperCategories(userData, mActivity, true, true)
        }
    }
}
