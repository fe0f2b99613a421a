/*
 * Runs the email-first entry screen. The typed address is validated and sent to the user-exist
 * API, and the reply decides whether SignInActivity or SignUpActivity opens, carrying the email
 * plus the country and continent codes read from the launching intent. The Facebook and Google
 * buttons feed their account data into socialLogin. The guest link calls signupForDemo, which can
 * hand over to loginViaAccessToken. The success handlers of these server calls store the returned
 * user through Utils.saveUserInfo and route to the next screen by OTP, payment and registration
 * status. countryCode and continentCode are set once in setData and reused in every request and
 * forwarded bundle, while AppConfig and Config decide which buttons and debug labels show.
 */
package com.mivalio.activity

import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair

import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.R
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.AppManager
import com.mivalio.appdata.Codes
import com.mivalio.appdata.Config
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Constants.RegistrationStatus
import com.mivalio.appdata.Dependencies
import com.mivalio.dialog.AlertDialog
import com.mivalio.location.LocationUtils
import com.mivalio.models.BaseModel
import com.mivalio.models.appConfiguration.Datum
import com.mivalio.models.userdata.Data
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.MaterialEditText
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.socialLogin.facebook.FacebookLogin
import com.mivalio.socialLogin.facebook.FacebookLoginData
import com.mivalio.socialLogin.facebook.OnFacebookLoginListener
import com.mivalio.socialLogin.google.GoogleLogin
import com.mivalio.socialLogin.google.OnGoogleLoginListener
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.FilterUtils
import com.mivalio.utility.Log
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import com.mivalio.utility.ValidateClass

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnFacebookLoginListener so FacebookLogin can report back through onSocialLogin,
 * onCancel and onError, and View.OnClickListener so a single onClick handles every view registered
 * in init.
 */
class CheckEmailActivity : BaseActivity(), OnFacebookLoginListener, View.OnClickListener {
    private lateinit var rlFacebook: LinearLayout
    private lateinit var rlGoogle: LinearLayout
    /**
     * Both stay null when the launching intent has no extras or lacks the keys. They are then
     * forwarded as null in bundles and drop out of the ipConfig JSON, since org.json's put removes
     * a key whose value is null.
     */
    private var continentCode: String? = null
    private var countryCode: String? = null
    /**
     * Set in onSocialLogin just before socialLogin(FACEBOOK) runs; socialLogin dereferences it
     * with !!, so that order must hold.
     */
    private var fbLoginData: FacebookLoginData? = null
    /**
     * Set inside the Google listener in onClick right before socialLogin(GOOGLE), which reads it
     * with !!.
     */
    private var googleLoginData: GoogleSignInAccount? = null
    private var googleLogin: GoogleLogin? = null
    private lateinit var validateClass: ValidateClass
    /**
     * Created in init from loginViaFacebook and handed every activity result in onActivityResult,
     * which is how the Facebook reply reaches onSocialLogin.
     */
    private var callbackManager: CallbackManager? = null
    private lateinit var tvServer: TextView
    private lateinit var tvDeviceType: TextView
    private lateinit var tvAppFlavor: TextView
    private lateinit var tvContinueWith: TextView
    private lateinit var tvGuestLogin: TextView
    private var socialLogin: FacebookLogin? = null
    private lateinit var metEmail: MaterialEditText
    /**
     * A cancelled or failed Facebook login leaves the screen unchanged; nothing is shown.
     */
    override fun onCancel() {}
    override fun onError() {}
    /**
     * mActivity must be assigned before init, since init passes it to ValidateClass and
     * FacebookLogin; setData and setListener then rely on the views init binds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_email)
        mActivity = this
        init()
        setData()
        setListener()
    }

    /**
     * Binds the views, attaches the emoji filter and builds the login helpers. From here on,
     * socialLogin, googleLogin and callbackManager are non-null, which the !! calls in onClick and
     * onActivityResult rely on.
     */
    private fun init() {
        metEmail = findViewById<MaterialEditText>(R.id.metEmail)
        rlFacebook = findViewById<LinearLayout>(R.id.rlFacebook)
        rlGoogle = findViewById<LinearLayout>(R.id.rlGoogle)
        tvServer = findViewById(R.id.tvServerName)
        tvDeviceType = findViewById(R.id.tvDeviceType)
        tvAppFlavor = findViewById(R.id.tvAppFlavor)
        val btnContinue: Button = findViewById(R.id.btnContinue)
        tvContinueWith = findViewById<TextView>(R.id.tvContinueWith)
        tvGuestLogin = findViewById(R.id.tvGuestLogin)
        // Assigning filters replaces the field's existing InputFilter array with one holding only
        // the emoji filter.
        metEmail.filters = arrayOf<InputFilter>(FilterUtils.emojiFilter)
        validateClass = ValidateClass(mActivity)
        socialLogin = FacebookLogin(mActivity)
        googleLogin = GoogleLogin(this)
        callbackManager = socialLogin!!.loginViaFacebook(this)
        // One listener covers all seven views; onClick tells them apart by id.
        Utils.setOnClickListener(this, tvServer, tvDeviceType, tvAppFlavor, rlFacebook, rlGoogle, btnContinue, tvGuestLogin)
        // OR-ing in the underline flag keeps the other paint flags the TextView already has.
        tvGuestLogin.paintFlags = tvGuestLogin.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    /**
     * Reads the launch extras and configuration to decide what is visible; called once from
     * onCreate after init.
     */
    private fun setData() {
        // Resets the shared selected-products list to null each time this screen is created.
        Dependencies.setSelectedProductsArrayList(null)
        val extras = intent.extras
        if (extras != null) {
            countryCode = extras.getString("country_code")
            continentCode = extras.getString("continent_code")
        }
        var configDetails: Datum? = AppConfig.getConfig(this)
        // A null config hides both social buttons, because the safe call yields null and null ==
        // true is false.
        rlFacebook.visibility = if (configDetails?.isFacebookRequired == true) View.VISIBLE else View.GONE
        rlGoogle.visibility = if (configDetails?.is_google_required == true) View.VISIBLE else View.GONE
        // There are three outcomes. No config removes the label entirely. A config with neither
        // social login hides the label but keeps its space (INVISIBLE). Either social login
        // enabled shows it.
        tvContinueWith.visibility = if (configDetails == null) View.GONE else if (configDetails.isFacebookRequired || configDetails.is_google_required) View.VISIBLE else View.INVISIBLE
        // The server, device-type and flavor labels appear only in non-release builds; tapping
        // them opens the switch dialogs in onClick.
        tvServer.visibility = if (Config.isRelease()) View.GONE else View.VISIBLE
        tvDeviceType.visibility = if (Config.isRelease()) View.GONE else View.VISIBLE
        tvAppFlavor.visibility = if (Config.isRelease()) View.GONE else View.VISIBLE
        tvServer.text = Config.getCurrentAppModeName(mActivity)
        // Locale.ENGLISH keeps the digits Western whatever the device locale, so a device type of
        // 2 renders as the label, a line break, then 2.
        tvDeviceType.text = String.format(Locale.ENGLISH, "%s%d", getString(R.string.device_type) + "\n", Dependencies.getDeviceType(mActivity))
        tvAppFlavor.text = String.format(Locale.ENGLISH, "%s%s", getString(R.string.app_flavor) + "\n", AppManager.getInstance().appFlavor)
        //Set Guest login button
        configDetails = AppConfig.getConfig(mActivity)
        // When guest login is off in the config, the stored guest flag is also set false, so it
        // cannot stay true from an earlier guest session.
        if (configDetails?.isGuestLogin == true) {
            tvGuestLogin.visibility = View.VISIBLE
        } else {
            tvGuestLogin.visibility = View.GONE
            Dependencies.setGuestLogin(mActivity, false)
        }
    }

    private fun setListener() {
        // Pressing Done runs the same validate-then-check path as the Continue button. Returning
        // false leaves the event unconsumed, so the editor's default Done handling still runs.
        metEmail.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && validate())
                checkUserExist()
            false
        }
    }

    /**
     * Asks the server whether the typed email has an account. A success with ACTION_COMPLETE
     * status opens SignInActivity, and a failure with statusCode 400 opens SignUpActivity. Any
     * other reply navigates nowhere from this method.
     */
    private fun checkUserExist() {
        val params = CommonParams.Builder()
            .add("device_token", Dependencies.getDeviceToken(this))
            .add("app_version", Dependencies.getAppVersionCode(this))
            .add("app_device_type", Dependencies.getDeviceType(this))
            .add("email", Utils.get(metEmail))
            .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.userExist(params.map)
            .enqueue(object : ResponseResolver<BaseModel>(mActivity, true, false) {
                override fun success(baseModel: BaseModel) {
                    // Only the ACTION_COMPLETE status navigates; a success carrying any other
                    // status leaves the user on this screen.
                    if (baseModel.getStatus() == Codes.StatusCode.ACTION_COMPLETE.statusCode) {
                        val i = Intent(mActivity, SignInActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("email_or_phone", Utils.get(metEmail))
                        bundle.putString("country_code", countryCode)
                        bundle.putString("continent_code", continentCode)
                        // from_screen 101 is sent unchanged to both SignInActivity and
                        // SignUpActivity, and socialLogin's signup hand-off passes the same value.
                        bundle.putInt("from_screen", 101)
                        i.putExtras(bundle)
                        // The shared-element animation needs API 21. The email field and the
                        // target screen's view must carry the same transition name,
                        // activity_email_transition, for the animation to pair them.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            metEmail.transitionName = "activity_email_transition"
                            val transitionPairs = arrayOf(Pair.create<View?, String>(metEmail, "activity_email_transition"))
                            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(mActivity, *transitionPairs)
                            startActivity(i, options.toBundle())
                        } else {
                            startActivity(i)
                        }
                    }
                }

                override fun failure(error: APIError) {
                    Log.e("error - ", "" + error.statusCode)
                    // Only a 400 failure leads to SignUpActivity, with the same extras as the
                    // sign-in path; other failures are only logged here.
                    if (error.statusCode == 400) {
                        val i = Intent(mActivity, SignUpActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("email_or_phone", Utils.get(metEmail))
                        bundle.putString("country_code", countryCode)
                        bundle.putString("continent_code", continentCode)
                        bundle.putInt("from_screen", 101)
                        i.putExtras(bundle)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            metEmail.transitionName = "activity_email_transition"
                            val transitionPairs = arrayOf(Pair.create<View?, String>(metEmail, "activity_email_transition"))
                            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(mActivity, *transitionPairs)
                            startActivity(i, options.toBundle())
                        } else {
                            startActivity(i)
                        }
                    }
                }
            })
    }

    /**
     * Checks emptiness before format, so a blank field gets the enter-your-email message instead
     * of the invalid one. On either failure it returns whatever showSnackAndRequestFocus returns,
     * and it returns true only when both checks pass.
     */
    private fun validate(): Boolean {
        when {
            Utils.isEmpty(metEmail) -> {
                return validateClass.showSnackAndRequestFocus(metEmail, getString(R.string.please_enter_your_email_address))
            }
            !validateClass.isEmailValid(Utils.get(metEmail)) -> {
                return validateClass.showSnackAndRequestFocus(metEmail, getString(R.string.invalid_email))
            }
        }
        return true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvAppFlavor -> AppManager.getInstance().openChangeAppFlavorDialog(this)
            R.id.tvServerName -> AppManager.getInstance().openChangeServerDialog(this, tvServer)
            R.id.tvDeviceType -> AppManager.getInstance().openChangeDeviceTypeDialog(this)
            // Same validate-then-check path as the keyboard Done action wired in setListener.
            R.id.btnContinue -> if (validate()) {
                checkUserExist()
            }
            R.id.tvGuestLogin -> signupForDemo()
            // Facebook login starts only when the internet check passes. Its result returns
            // through onActivityResult and the callback manager to onSocialLogin. The analytics
            // event is logged on the tap, before any outcome is known.
            R.id.rlFacebook -> {
                if (Utils.internetCheck(mActivity)) {
                    socialLogin!!.doLogin()
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "user_sign_in_via_facebook")
                    Dependencies.mFirebaseAnalytics.logEvent("user_sign_in_via_facebook", bundle)
                } else {
                    AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).build().show()
                }
            }
            R.id.rlGoogle -> {
                if (Utils.internetCheck(mActivity)) {
                    // A new Google client and listener are created on each tap. The listener
                    // stores the account before calling socialLogin(GOOGLE), which reads
                    // googleLoginData with !!.
                    googleLogin!!.createGoogleClient(object : OnGoogleLoginListener {
                        override fun onSocialLogin(account: GoogleSignInAccount) {
                            googleLoginData = account
                            socialLogin(Constants.SocialLogin.GOOGLE)
                            Log.e(TAG, "onSocialLogin result: " + account.displayName)
                        }
                    })
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "user_sign_in_via_google")
                    Dependencies.mFirebaseAnalytics.logEvent("user_sign_in_via_google", bundle)
                } else {
                    AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).build().show()
                }
            }
        }
    }

    /**
     * Computed property: each read builds a fresh JSON object holding the two codes, the same
     * content loginViaAccessToken and socialLogin build inline. A null code is left out because
     * put removes the key.
     */
    private val ipConfigObject: JSONObject
        get() {
            val jsonConfig = JSONObject()
            try {
                jsonConfig.put("country_code", countryCode)
                Log.v("country_code", countryCode)
                jsonConfig.put("continent_code", continentCode)
                Log.v("continent_code", continentCode)
                Log.v("jsonConfig", jsonConfig.toString())

            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return jsonConfig
        }

    /**
     * Creates a guest account. The guest flag is set and the stored access token cleared before
     * the request. A failure clears the flag again and offers a retry that reruns the whole
     * method. loginViaAccessToken also calls back into this method when a guest login fails.
     */
    fun signupForDemo() {
        Dependencies.setGuestLogin(mActivity, true)
        // The token is cleared right before the check below. The signup branch runs when the
        // stored token reads back empty; otherwise loginViaAccessToken uses the stored token.
        Dependencies.saveAccessToken(mActivity, "")
        if (Utils.isEmpty(Dependencies.getAccessToken(mActivity))) {
            Utils.hideSoftKeyboard(this)
            val currentLatLng = LocationUtils.getLastLocation(this)
            // The timezone offset is negated before sending, so a helper value of 330 goes out as
            // -330. Location is sent under lat and lng here, while loginViaAccessToken and
            // socialLogin use latitude and longitude.
            val params = CommonParams.Builder()
                .add("ipConfig", ipConfigObject)
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("lat", currentLatLng.latitude)
                .add("lng", currentLatLng.longitude)
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("guest_login", 1)
                .build()
            val apiInterface = RestClient.getApiInterface(this)
            apiInterface.signup(params.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
                override fun success(baseModel: BaseModel) {
                    val userData = UserData()
                    try {
                        // A parse exception is printed and not rethrown, so the steps below still
                        // run.
                        userData.data = baseModel.toResponseModel(Data::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // In non-white-label builds, the server's device type replaces the stored one,
                    // and newUserId, when present, overwrites vendorDetails.userId before the user
                    // is saved. The demo-signup analytics event fires only when a device type came
                    // back.
                    if (!UIManager.isWhiteLabel()) {
                        if (userData.data.androidDeviceType != null) {
                            Dependencies.setDeviceType(mActivity, userData.data.androidDeviceType.toInt())
                            val bundle = Bundle()
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "user_sign_up_demo")
                            Dependencies.mFirebaseAnalytics.logEvent("user_sign_up_demo", bundle)
                        }
                        if (userData.data.newUserId != null)
                            userData.data.vendorDetails.userId = userData.data.newUserId
                    }
                    Utils.saveUserInfo(mActivity, userData)
                    // Unlike the other callers in this screen, this passes true for both trailing
                    // flags.
                    CommonAPIUtils.getSuperCategories(userData, mActivity, true, true)
                }

                // Clears the guest flag set at the start, then offers a retry; the retry calls
                // signupForDemo again, which sets the flag anew.
                override fun failure(error: APIError) {
                    Dependencies.setGuestLogin(mActivity, false)
                    AlertDialog.Builder(mActivity)
                        .message(mActivity.getString(R.string.please_try_again))
                        .button(mActivity.getString(R.string.retry_text))
                        .listener(object : AlertDialog.Listener {
                            override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
                                signupForDemo()
                            }
                        }).build().show()
                }
            })
        } else {
            loginViaAccessToken()
        }
    }

    /**
     * Logs in with the stored access token and routes by the returned user: OTP check first, then
     * notification extras on the launching intent, then registration status. On failure it offers
     * a retry for a socket timeout, falls back to a fresh guest signup when the guest flag is set,
     * and otherwise shows the message in a snackbar.
     */
    fun loginViaAccessToken() {
        val currentLatLng = LocationUtils.getLastLocation(this)
        val jsonConfig = JSONObject()
        try {
            jsonConfig.put("country_code", countryCode)
            Log.v("country_code", countryCode)
            jsonConfig.put("continent_code", continentCode)
            Log.v("continent_code", continentCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(mActivity))
            .add("ipConfig", jsonConfig)
            .add("device_token", Dependencies.getDeviceToken(this))
            .add("app_version", Dependencies.getAppVersionCode(this))
            .add("latitude", currentLatLng.latitude)
            .add("longitude", currentLatLng.longitude)
            .add("app_device_type", Dependencies.getDeviceType(this))
            .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.loginViaAccessToken(params.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, false, true) {
            override fun success(baseModel: BaseModel) {
                // Clears the first-time flag on any successful token login.
                Dependencies.setFirstTime(this@CheckEmailActivity, false)
                val userData = UserData()
                try {
                    userData.data = baseModel.toResponseModel(Data::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (!UIManager.isWhiteLabel()) {
                    if (userData.data.androidDeviceType != null)
                        Dependencies.setDeviceType(mActivity, userData.data.androidDeviceType.toInt())
                    if (userData.data.newUserId != null)
                        userData.data.vendorDetails.userId = userData.data.newUserId
                }
                Utils.saveUserInfo(mActivity, userData)
                //Saving profile config related data
                if (userData.data.vendorDetails.credits != null) {
                    AppConfig.setCredits(mActivity, userData.data.vendorDetails.credits.toDouble())
                }
                val bundle = Bundle()
                bundle.putSerializable(UserData::class.java.name, userData)

                when {
                    // Order matters: an unverified phone (isPhoneVerified 0) with OTP required
                    // wins over everything, even notification extras.
                    userData.data.vendorDetails.isPhoneVerified == 0 && AppConfig.getConfig(mActivity).isOtpRequired -> {
                        Transition.transit(mActivity, OTPActivity::class.java, bundle)
                    }
                    // Any extras at all take this branch, including the country and continent
                    // codes read in setData, and an absent flag is read as -1. For example,
                    // TASK_UPDATE with an ACCEPTED status opens AllTasksActivity with
                    // is_only_tracking false. Any other status opens TaskDetailsActivity,
                    // tracking-only unless it is a taxi app.
                    intent.extras != null -> {
                        try {
                            val launchClass: Class<*>
                            var isOnlyTracking = false
                            val jobId = Utils.toInt(intent.extras!!.getString("job_id"))
                            val flag = intent.extras!!.getInt("flag", -1)
                            val status = intent.extras!!.getInt("jobStatus")
                            when (flag) {
                                Constants.NotificationFlags.JOB_DELETED -> launchClass = Transition.launchHomeActivity()
                                Constants.NotificationFlags.TASK_UPDATE -> {
                                    if (status == Constants.TaskStatus.ACCEPTED.value) launchClass = AllTasksActivity::class.java else {
                                        launchClass = TaskDetailsActivity::class.java
                                        isOnlyTracking = !Utils.isTaxiApp()
                                    }
                                }
                                else -> launchClass = AllTasksActivity::class.java
                            }
                            bundle.putInt("job_id", jobId)
                            bundle.putBoolean("is_only_tracking", isOnlyTracking)
                            Transition.transit(mActivity, launchClass, bundle)
                        } catch (e: Exception) {
                            // A VERIFIED user reaches goToNextActivity either way: directly when
                            // no signup template applies, or through the VERIFIED case of the when
                            // when one does.
                            if (userData.data.vendorDetails.registrationStatus == RegistrationStatus.VERIFIED
                                && (!AppConfig.getConfig(mActivity).isCustomerSignupTemplate || userData.data.signupTemplateData == null || userData.data.signupTemplateData.isEmpty())
                            ) {
                                goToNextActivity(userData, bundle)
                            } else when (userData.data.vendorDetails.registrationStatus) {
                                RegistrationStatus.VERIFIED -> goToNextActivity(userData, bundle)
                                // These pending or rejected statuses open
                                // SignupCustomFieldsActivity, and finishAffinity closes the
                                // activities of this task. Any status not listed starts no screen.
                                RegistrationStatus.OTP_PENDING, RegistrationStatus.OTP_VERIFIED, RegistrationStatus.VERIFICATION_PENDING,
                                RegistrationStatus.REJECTED, RegistrationStatus.RESUBMIT_VERIFICATION, RegistrationStatus.ACKNOWLEDGMENT_PENDING -> {
                                    val customFieldsIntent = Intent(applicationContext, SignupCustomFieldsActivity::class.java)
                                    customFieldsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    customFieldsIntent.putExtras(bundle)
                                    startActivity(customFieldsIntent)
                                    ActivityCompat.finishAffinity(mActivity)
                                    overridePendingTransition(R.anim.right_in, R.anim.left_out)
                                }
                            }
                        }
                    }
                    // Same rule as the fallback inside the catch: a VERIFIED user with the
                    // template off or no template data goes straight on.
                    userData.data.vendorDetails.registrationStatus == RegistrationStatus.VERIFIED
                            && (!AppConfig.getConfig(mActivity).isCustomerSignupTemplate || userData.data.signupTemplateData == null || userData.data.signupTemplateData.isEmpty()) -> {
                        goToNextActivity(userData, bundle)
                    }
                    else -> when (userData.data.vendorDetails.registrationStatus) {
                        RegistrationStatus.VERIFIED -> goToNextActivity(userData, bundle)
                        // Pending, OTP, rejected and acknowledgment statuses go to
                        // SignupCustomFieldsActivity on a cleared stack; a VERIFIED user with
                        // template data still reaches goToNextActivity through the case above.
                        RegistrationStatus.OTP_PENDING, RegistrationStatus.OTP_VERIFIED, RegistrationStatus.VERIFICATION_PENDING,
                        RegistrationStatus.REJECTED, RegistrationStatus.RESUBMIT_VERIFICATION, RegistrationStatus.ACKNOWLEDGMENT_PENDING -> {
                            val customFieldsIntent = Intent(applicationContext, SignupCustomFieldsActivity::class.java)
                            customFieldsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            customFieldsIntent.putExtras(bundle)
                            startActivity(customFieldsIntent)
                            ActivityCompat.finishAffinity(mActivity)
                            overridePendingTransition(R.anim.right_in, R.anim.left_out)
                        }
                    }
                }
            }

            // A network error whose message equals the socket-timeout string offers a retry of
            // this method. Otherwise, a guest session clears the demo token and signs up as a
            // guest again, and any other failure is shown in a snackbar.
            override fun failure(error: APIError) {
                when {
                    error.statusCode == Codes.StatusCode.NETWORK_ERROR.statusCode && error.message.equals(getString(R.string.socket_timeout_connection), ignoreCase = true) -> {
                        AlertDialog.Builder(mActivity).message(error.message).button(getString(R.string.retry_text)).listener(object : AlertDialog.Listener {
                            override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
                                loginViaAccessToken()
                            }
                        }).build().show()
                    }
                    Dependencies.isGuestLogin(mActivity) -> {
                        Dependencies.saveDemoAccessToken(mActivity, "")
                        signupForDemo()
                    }
                    else -> {
                        Utils.snackBar(mActivity, error.message)
                    }
                }
            }
        })
    }

    /**
     * With the payment screen enabled and a positive pending amount, opens MakePaymentActivity
     * with the amount from Utils.getValuePayment. In every other case it loads super categories;
     * for example, a pendingAmount of 0 skips payment even when the screen is enabled.
     */
    fun goToNextActivity(userData: UserData, extras: Bundle) {
        if (AppConfig.getConfig(this).showPaymentScreen) {
            if (userData.data.vendorDetails.pendingAmount > 0) {
                extras.putLong("VALUE_PAYMENT", Utils.getValuePayment(userData))
                extras.putBoolean("is_pending_payment", true)
                Transition.transit(mActivity, MakePaymentActivity::class.java, extras)
            } else {
                CommonAPIUtils.getSuperCategories(userData, mActivity, false, false)
            }
        } else {
            CommonAPIUtils.getSuperCategories(userData, mActivity, false, false)
        }
    }

    /**
     * Called by FacebookLogin; stores the data first so socialLogin can read it.
     */
    override fun onSocialLogin(type: Int, loginData: FacebookLoginData) {
        Log.e("facebook data", "" + loginData)
        fbLoginData = loginData
        socialLogin(Constants.SocialLogin.FACEBOOK)
    }

    /**
     * Every result goes to both the Facebook callback manager and the Google helper, whatever the
     * request code; both were created in init.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
        googleLogin!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sends the common device fields plus the chosen provider's email and id to the social login
     * API. On success the user is saved and routed by OTP and then by payment. On a
     * SHOW_ERROR_MESSAGE failure, the data from both providers is handed to SignUpActivity.
     */
    private fun socialLogin(socialType: Int) {
        val currentLatLng = LocationUtils.getLastLocation(this)
        val jsonConfig = JSONObject()
        try {
            jsonConfig.put("country_code", countryCode)
            Log.v("country_code", countryCode)
            jsonConfig.put("continent_code", continentCode)
            Log.v("continent_code", continentCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val builder = CommonParams.Builder()
            .add("device_token", Dependencies.getDeviceToken(this))
            .add("app_version", Dependencies.getAppVersionCode(this))
            .add("ipConfig", jsonConfig)
            .add("latitude", currentLatLng.latitude)
            .add("longitude", currentLatLng.longitude)
            .add("app_device_type", Dependencies.getDeviceType(this))
        // Facebook sends social_token from socialUserID and Google sends google_login_token from
        // the account id; any other type adds neither email nor token.
        when (socialType) {
            Constants.SocialLogin.FACEBOOK -> {
                builder.add("email", fbLoginData!!.email)
                builder.add("social_token", fbLoginData!!.socialUserID)
            }
            Constants.SocialLogin.GOOGLE -> {
                builder.add("email", googleLoginData!!.email)
                builder.add("google_login_token", googleLoginData!!.id)
            }
        }
        val apiInterface = RestClient.getApiInterface(this)
        val params = builder.build()
        apiInterface.socialLogin(params.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, true, false) {
            override fun success(baseModel: BaseModel) {
                val userData = UserData()
                try {
                    userData.data = baseModel.toResponseModel(Data::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (!UIManager.isWhiteLabel()) {
                    if (userData.data.androidDeviceType != null) {
                        Dependencies.setDeviceType(mActivity, userData.data.androidDeviceType.toInt())
                    }
                    if (userData.data.newUserId != null) {
                        userData.data.vendorDetails.userId = userData.data.newUserId
                    }
                }
                Utils.saveUserInfo(mActivity, userData)
                val bundle = Bundle()
                bundle.putSerializable(UserData::class.java.name, userData)

                // Unlike loginViaAccessToken, this routing checks no registration status or
                // notification extras; the OTP and payment screens open on a cleared stack through
                // finishAffinity.
                when {
                    userData.data.vendorDetails.isPhoneVerified == 0 && AppConfig.getConfig(mActivity).isOtpRequired -> {
                        val i = Intent(applicationContext, OTPActivity::class.java)
                        i.putExtras(bundle)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(i)
                        ActivityCompat.finishAffinity(mActivity)
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)
                    }
                    AppConfig.getConfig(mActivity).showPaymentScreen -> {
                        if (userData.data.vendorDetails.pendingAmount > 0) {
                            bundle.putLong("VALUE_PAYMENT", Utils.getValuePayment(userData))
                            bundle.putBoolean("is_pending_payment", true)

                            val intent: Intent = Intent(applicationContext, MakePaymentActivity::class.java)
                            intent.putExtras(bundle)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            ActivityCompat.finishAffinity(mActivity)
                            overridePendingTransition(R.anim.right_in, R.anim.left_out)
                        } else {
                            CommonAPIUtils.getSuperCategories(userData, mActivity, false, false)
                        }
                    }
                    else -> {
                        CommonAPIUtils.getSuperCategories(userData, mActivity, false, false)
                    }
                }
                // api_success is logged after routing has started, whichever screen was chosen.
                val apiEventBundle = Bundle()
                apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                Dependencies.mFirebaseAnalytics.logEvent("api_success", apiEventBundle)
            }

            override fun failure(error: APIError) {
                if (error.statusCode == Codes.StatusCode.NETWORK_ERROR.statusCode) {
                    AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).build().show()
                } else if (error.statusCode == Codes.StatusCode.SHOW_ERROR_MESSAGE.statusCode) {
                    val i = Intent(applicationContext, SignUpActivity::class.java)
                    val bundle = Bundle()
                    bundle.putInt("from_screen", 101)
                    bundle.putString("email_or_phone", Utils.get(metEmail))
                    bundle.putString("country_code", countryCode)
                    bundle.putString("continent_code", continentCode)
                    bundle.putInt("socialType", socialType)
                    bundle.putSerializable("FACEBOOK_DETAILS", fbLoginData)
                    bundle.putParcelable("google_login_data", googleLoginData)
                    i.putExtras(bundle)
                    startActivity(i)
                } else {
                    AlertDialog.Builder(mActivity).message(error.message).build().show()
                }
                // api_failure is logged for every failure branch, after the dialog or navigation
                // above.
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
            }
        })
    }
}
