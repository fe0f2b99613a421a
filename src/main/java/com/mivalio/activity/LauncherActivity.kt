/*
 * Runs the app's startup sequence. It applies the stored theme, asks for location permission and,
 * once permission is granted, starts an address service and requests a push-messaging token.
 * Receiving the token starts a chain of network calls that run strictly one after another: app
 * configuration, then a country and continent lookup, then a version check, then either token
 * login or the email check screen. The login result picks the next screen from the registration
 * status, any launch-intent extras and the payment settings. A failed login can fall back to a
 * guest signup. The country and continent codes are kept in fields between calls and sent with
 * login, signup and the email screen.
 */
package com.mivalio.activity

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri

import com.google.android.gms.security.ProviderInstaller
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
import com.mivalio.dialog.OptionsDialog
import com.mivalio.fcm.FCMInstanceIdService
import com.mivalio.fcm.FCMTokenInterface
import com.mivalio.location.LocationUtils
import com.mivalio.models.BaseModel
import com.mivalio.models.appConfiguration.AppConfigurationModel
import com.mivalio.models.appConfiguration.Datum
import com.mivalio.models.getCountryCode.Data
import com.mivalio.models.getCountryCode.GetCountryCode
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.service.AddressFetchService
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import com.wonderkiln.blurkit.BlurLayout

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class LauncherActivity : BaseActivity(), View.OnClickListener {
    private lateinit var blurViewBL: BlurLayout
    private lateinit var tvDeviceType: TextView
    private lateinit var tvServer: TextView
    /**
     * Both codes start empty and are filled only when getCountryCode succeeds. If that lookup
     * fails, login, signup and the email check screen receive empty strings.
     */
    private var countryCode: String = ""
    private var continentCode: String = ""
    /**
     * Each network call here makes this visible when it starts, but it is hidden in this activity
     * only when the config request fails.
     */
    lateinit var pbProgress: ProgressBar
    /**
     * Counts token failures across recursive fetchFCMToken calls and is never reset. Failures 1 to
     * 5 retry at once, the sixth shows a dialog, and every later failure shows the dialog again.
     */
    var retryCount = 0
    /**
     * Set to true only when the forced-update dialog is shown. onActivityResult reads it to decide
     * whether a cancelled store visit should start the in-store update.
     */
    private var isForceUpdate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme 1 forces light mode and theme 2 forces dark mode. Any other value leaves the
        // default night mode untouched. This runs before super.onCreate, so the first inflation
        // already uses the chosen mode.
        if (UIManager.getAppTheme() == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else if (UIManager.getAppTheme() == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        // Assigned before init and before any callback is registered, because those read
        // mActivity.
        mActivity = this
        init()
        Dependencies.setHippoInitialize(this, false)
        Dependencies.setHippoBundle(intent.extras)
        // Clears any saved filter location and address, so each launch starts with no filter.
        LocationUtils.clearFilterLocation(this)
        LocationUtils.setFilterAddress(this, "")
        installProvider()
        // When both permissions are already held, the chain starts here. Otherwise it waits for
        // onRequestPermissionsResult with request code 1.
        if (checkLocationPermissions()) {
            startAddressService()
            fetchFCMToken()
        }
    }

    private fun checkLocationPermissions(): Boolean {
        // The request code 1 passed here is the one onRequestPermissionsResult checks. The return
        // value is used as "already granted".
        return AppManager.getInstance().askUserToGrantPermission(this, arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), getString(R.string.please_grant_permission_location_text), 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked, which is coarse location because it comes first in the
        // array. A denial starts nothing, and in this activity nothing else starts the token
        // request.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAddressService()
            fetchFCMToken()
        }
    }

    private fun startAddressService() {
        startService(Intent(this, AddressFetchService::class.java))
    }

    private fun installProvider() {
        try {
            // The update runs asynchronously and startup does not wait for it. Both success and
            // failure are only logged.
            ProviderInstaller.installIfNeededAsync(this, object : ProviderInstaller.ProviderInstallListener {
                override fun onProviderInstalled() {
                    Log.e(TAG, "onProviderInstalled")
                }

                override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
                    Log.e(TAG, "onProvideInstallFailed")
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With no connection, a dialog is shown whose action calls this method again, so startup loops
     * until a connection exists. With a connection, the callback saves the token and moves on to
     * initializeData, or counts the failure and retries.
     */
    fun fetchFCMToken() {
        if (Utils.internetCheck(mActivity)) {
            FCMInstanceIdService.setCallback(object : FCMTokenInterface {
                override fun onTokenReceived(token: String) {
                    Log.e("Token = ", token)
                    Dependencies.saveDeviceToken(mActivity, token)
                    // initializeData changes views, and the token callback is not guaranteed to
                    // arrive on the main thread, so the call is posted to the UI thread.
                    runOnUiThread { initializeData() }
                }

                override fun onFailure() {
                    Log.e("Token = ", ",onFailure,")
                    retryCount += 1
                    // Example: after the fifth failure retryCount is 5, which is below 6, so the
                    // request retries. After the sixth failure it is 6, so the dialog appears. Its
                    // action retries, but the counter stays at 6 or more.
                    if (retryCount < 6) {
                        fetchFCMToken()
                    } else {
                        AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).listener(object : AlertDialog.Listener {
                            override fun performPostAlertAction(purpose: Int, dataBundle: Bundle?) {
                                fetchFCMToken()
                            }
                        }).build().show()
                    }
                }
            }, this@LauncherActivity)
        } else {
            AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).listener(object : AlertDialog.Listener {
                override fun performPostAlertAction(purpose: Int, dataBundle: Bundle?) {
                    fetchFCMToken()
                }
            }).build().show()
        }
    }

    private fun init() {
        blurViewBL = findViewById(R.id.blurrViewBL)
        pbProgress = findViewById(R.id.pbProgress)
        tvServer = findViewById(R.id.tvServerName)
        tvDeviceType = findViewById(R.id.tvDeviceType)
        val tvAppFlavor = findViewById<TextView>(R.id.tvAppFlavor)
        val content = SpannableString(getString(R.string.guest_login))
        val underlineSpan = UnderlineSpan()
        content.setSpan(underlineSpan, 0, content.length, 0)
        // The server, device-type and flavor labels appear only in non-release builds. Those are
        // also the only builds where onClick can be reached through them.
        tvServer.visibility = if (Config.isRelease()) View.GONE else View.VISIBLE
        tvDeviceType.visibility = if (Config.isRelease()) View.GONE else View.VISIBLE
        tvAppFlavor.visibility = if (Config.isRelease()) View.GONE else View.VISIBLE
        tvServer.text = Config.getCurrentAppModeName(mActivity)
        // Locale.ENGLISH keeps the digits Western whatever the device locale is. The output is the
        // label text, a newline, then the device type number.
        tvDeviceType.text = String.format(Locale.ENGLISH, "%s%d", getString(R.string.device_type) + "\n", Dependencies.getDeviceType(mActivity))
        tvAppFlavor.text = String.format(Locale.ENGLISH, "%s%s", getString(R.string.app_flavor) + "\n", AppManager.getInstance().appFlavor)
        Utils.setOnClickListener(this, tvServer, tvDeviceType, tvAppFlavor)
        // The splash image is shown only for theme 2. Every other theme value hides it.
        findViewById<View>(R.id.ivSplashImage).visibility = if (UIManager.getAppTheme() != 2) View.GONE else View.VISIBLE
    }

    /**
     * API 1 : app configuration data api
     * API 2 : login via access token if data is saved on device
     */
    fun initializeData() {
        // The config request is only enqueued here, so the background is set up before its
        // response arrives.
        fetchAppConfig()
        setSplashBackground()
    }

    private fun setSplashBackground() {
        val splashVideo = findViewById<VideoView>(R.id.splashVideoVV)
        // Value 0 hides both the blur and the video. Value 1 shows only the blur. Value 2 shows
        // the blur plus the bundled raw video. Any other value leaves both views as the layout
        // defines them.
        when (UIManager.getSplashBackground()) {
            0 -> {
                blurViewBL.visibility = View.GONE
                splashVideo.visibility = View.GONE
            }
            1 -> {
                blurViewBL.visibility = View.VISIBLE
                splashVideo.visibility = View.GONE
            }
            2 -> {
                blurViewBL.visibility = View.VISIBLE
                splashVideo.visibility = View.VISIBLE
                val uri = "android.resource://$packageName/${R.raw.splash_video}".toUri()
                splashVideo.setMediaController(MediaController(this))
                splashVideo.setVideoURI(uri)
                splashVideo.start()
                // Looping is set on the media player handed over when the video is prepared, so it
                // applies to this playback.
                splashVideo.setOnPreparedListener { mp -> mp.isLooping = true }
            }
        }

    }

    /**
     * Sends the device token, the version code and the device type. On success it stores the
     * configuration and continues with getCountryCode. On failure the chain stops until the user
     * retries in a release build.
     */
    fun fetchAppConfig() {
        //        API 1 : app configuration data api
        pbProgress.visibility = View.VISIBLE
        val commonParams = CommonParams.Builder()
            .add("device_token", Dependencies.getDeviceToken(this))
            .add("app_version", Dependencies.getAppVersionCode(this))
            .add("app_device_type", Dependencies.getDeviceType(this))
            .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.fetchAppConfig(commonParams.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, false, false) {
            override fun success(baseModel: BaseModel) {
                val appConfigurationModel = AppConfigurationModel()
                try {
                    // A parse error is only printed, and the lines below still read data.
                    appConfigurationModel.data = baseModel.toResponseModel(Datum::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val data = appConfigurationModel.data
                // Release builds always take the N-level and vertical flags from the server. Other
                // builds take them only when no config is saved yet, so values already stored are
                // kept.
                if (Config.isRelease() || AppConfig.getConfig(mActivity) == null) {
                    AppConfig.setIsNLevelApp(mActivity, data.isNLevel)
                    AppConfig.setVertical(mActivity, data.vertical)
                }
                // The config is saved first, so the read just below returns what the server just
                // sent.
                AppConfig.saveConfig(this@LauncherActivity, data)
                val config = AppConfig.getConfig(mActivity)
                // The guest flag is only cleared here, never set. signupForDemo is what sets it.
                if (!config.isGuestLogin) {
                    Dependencies.setGuestLogin(mActivity, false)
                }
                AppConfig.setIsBookScheduleAvailable(mActivity, data.isSchedulingEnabled == 1)
                AppConfig.setIsBookScheduleAvailable(mActivity, data.isSchedulingEnabled == 1)
                if (data.cancelConfig != null) {
                    AppConfig.setCancelConfig(mActivity, data.cancelConfig)
                }
                //Tip
                AppConfig.setIsTipRequired(mActivity, data.tipEnabled == 1)
                // The server sends integer flags, which are turned into booleans by comparing them
                // with 1. The tip location is the exception: it is true when paymentStep is 0.
                AppConfig.setTipType(mActivity, data.tip_type)
                AppConfig.setTipLocation(mActivity, data.paymentStep == 0)
                AppConfig.setTipValues(mActivity, data.tipDefaultVlues)
                AppConfig.setShowPreFilledData(mActivity, data.showPrefillData)
                AppConfig.setShowServiceProviders(mActivity, data.showServiceProvider == 1)
                AppConfig.setIsMultipleAgents(mActivity, data.multipleAgents)
                AppConfig.setRecurringTask(mActivity, data.isRecurring)
                AppConfig.setMultipleTaskAllowed(mActivity, data.isMultipleTaskAllowed)
                AppConfig.setDeliveryTypeTemplates(mActivity, data.deliveryTypeTemplates)
                AppConfig.saveReferralImage(mActivity, data.referralImage)
                AppConfig.saveCustomerWallet(mActivity, data.isCustomer_wallet)
                if (data.cancelConfig != null) {
                    AppConfig.setCancelConfig(mActivity, data.cancelConfig)
                }
                // This is the next step of the chain. The config model travels on so that
                // getAppVersion can read the version fields.
                getCountryCode(appConfigurationModel)

                // Firebase analytics
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                // Logged right after the country lookup is enqueued, without waiting for it.
                Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
            }

            override fun failure(error: APIError) {
                pbProgress.visibility = View.GONE
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                // Release builds get a retry dialog that repeats this request. Other builds only
                // get a snackbar, so the chain stops there with no retry action.
                if (Config.isRelease()) {
                    AlertDialog.Builder(mActivity).message(error.message).button(getString(R.string.retry_text)).listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, dataBundle: Bundle?) {
                            fetchAppConfig()
                        }
                    }).build().show()
                } else {
                    Utils.snackBar(this@LauncherActivity, error.message)
                }
            }
        })
    }

    /**
     * Fetches the country and continent codes, then checks the app version.
     *
     * @param appConfigurationModel configuration data object
     */
    fun getCountryCode(appConfigurationModel: AppConfigurationModel) {
        // Uses a separate API interface and sends no parameters.
        val apiInterface = RestClient.getZohoApiInterface()
        apiInterface.countryCode.enqueue(object : ResponseResolver<BaseModel>(mActivity, false, false) {
            override fun success(baseModel: BaseModel) {
                val getCountryCode = GetCountryCode()
                try {
                    getCountryCode.data = baseModel.toResponseModel(Data::class.java)
                    getCountryCode.geo = baseModel.geo
                    getCountryCode.original = baseModel.original
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val data = getCountryCode.data
                // Stored in fields for loginViaAccessToken, signupForDemo and
                // openCheckEmailActivity.
                continentCode = data.continentCode
                countryCode = data.countryCode
                getAppVersion(appConfigurationModel)
            }

            override fun failure(error: APIError) {
                // A failed lookup still continues to the version check, so it never blocks
                // startup. The codes stay at their previous values.
                getAppVersion(appConfigurationModel)
            }
        })
    }

    /**
     * Sends the stored access token, the codes as ipConfig, the device token, the app version, the
     * last known location and the device type. Success routes by OTP need, launch extras and
     * registration status. Failure offers a retry, a guest signup or the email check screen.
     */
    fun loginViaAccessToken() {
        val lastLocation = LocationUtils.getLastLocation(this)
        pbProgress.visibility = View.VISIBLE
        // Built the same way as the ipConfigObject property below.
        val ipConfigObject = JSONObject()
        try {
            ipConfigObject.put("country_code", countryCode)
            Log.v("country_code", countryCode)
            ipConfigObject.put("continent_code", continentCode)
            Log.v("continent_code", continentCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val commonParams = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(mActivity))
            .add("ipConfig", ipConfigObject)
            .add("device_token", Dependencies.getDeviceToken(this))
            .add("app_version", Dependencies.getAppVersionCode(this))
            .add("latitude", lastLocation.latitude)
            .add("longitude", lastLocation.longitude)
            .add("app_device_type", Dependencies.getDeviceType(this))
            .build()
        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.loginViaAccessToken(commonParams.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, false, true) {
            override fun success(baseModel: BaseModel) {
                // Marks the app as launched before, once any token login succeeds.
                Dependencies.setFirstTime(this@LauncherActivity, false)
                val userData = UserData()
                try {
                    userData.data = baseModel.toResponseModel(com.mivalio.models.userdata.Data::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Outside white-label builds, the server's device type is stored and newUserId
                // replaces the vendor user id. Both happen before saveUserInfo, so the saved copy
                // includes the replacement.
                if (!UIManager.isWhiteLabel()) {
                    if (userData.data.androidDeviceType != null) {
                        Dependencies.setDeviceType(mActivity, userData.data.androidDeviceType)
                    }
                    if (userData.data.newUserId != null) {
                        userData.data.vendorDetails.userId = userData.data.newUserId
                    }
                }
                Utils.saveUserInfo(mActivity, userData)

                if (userData.data.vendorDetails.credits != null) {
                    // Credits are stored as a Double.
                    AppConfig.setCredits(mActivity, userData.data.vendorDetails.credits.toDouble())
                }
                val bundle = Bundle()
                bundle.putSerializable(UserData::class.java.name, userData)
                //validate phone API
                if (userData.data.vendorDetails.isPhoneVerified == 0 && AppConfig.getConfig(mActivity).isOtpRequired) {
                    Transition.transit(mActivity, OTPActivity::class.java, bundle)
                } else {
                    val extras = intent.extras
                    // Extras are present when the launch intent carries a bundle, such as one
                    // opened from a notification. Any exception in the try block falls through to
                    // the same registration routing used when there are no extras.
                    if (extras != null) {
                        try {

                            var launchClass: Class<*>
                            var isOnlyTracking = false
                            // Example: job_id "42" becomes 42. A missing job_id throws through the
                            // !! operator and "abc" throws NumberFormatException, and both land in
                            // the catch below.
                            val jobId: Int = extras.getString("job_id")!!.toInt()
                            // A missing flag defaults to -1, which reaches the else branch and
                            // opens the task list. A missing jobStatus reads as 0.
                            val flag = extras.getInt("flag", -1)
                            val status = extras.getInt("jobStatus")
                            // A deleted job opens home. A task update opens the task list when the
                            // job is accepted and the task details otherwise, as tracking-only
                            // except in taxi apps. Every other flag opens the task list.
                            launchClass = when (flag) {
                                Constants.NotificationFlags.JOB_DELETED -> Transition.launchHomeActivity()
                                Constants.NotificationFlags.TASK_UPDATE -> {
                                    if (status == Constants.TaskStatus.ACCEPTED.value) {
                                        AllTasksActivity::class.java
                                    } else {
                                        isOnlyTracking = !Utils.isTaxiApp()
                                        TaskDetailsActivity::class.java
                                    }
                                }
                                else -> AllTasksActivity::class.java
                            }
                            // The job id and tracking flag are added to the same bundle that
                            // already holds the serialized user data.
                            bundle.putInt("job_id", jobId)
                            bundle.putBoolean("is_only_tracking", isOnlyTracking)
                            Transition.transit(mActivity, launchClass, bundle)
                        } catch (e: Exception) {
                            // A verified user continues at once unless the signup template is
                            // enabled and template data is non-empty. A verified user with
                            // non-empty template data falls through to the when below.
                            if (userData.data.vendorDetails.registrationStatus == RegistrationStatus.VERIFIED) {
                                val config = AppConfig.getConfig(mActivity)
                                if (config.isCustomerSignupTemplate) {
                                    if (userData.data.signupTemplateData == null) {
                                        goToNextActivity(userData, bundle)
                                        return
                                    } else if (userData.data.signupTemplateData.isEmpty()) {
                                        goToNextActivity(userData, bundle)
                                        return
                                    }
                                } else {
                                    goToNextActivity(userData, bundle)
                                    return
                                }
                            }
                            // Pending, rejected or resubmit statuses open the custom-fields signup
                            // screen. finishAffinity removes this task's activities, so Back does
                            // not return to the launcher. Status 0, and any status not listed
                            // here, starts no screen.
                            when (userData.data.vendorDetails.registrationStatus) {
                                0 -> {
                                }
                                RegistrationStatus.VERIFIED -> goToNextActivity(userData, bundle)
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
                    } else {
                        // Same routing as the catch block above, for launches whose intent has no
                        // extras.
                        if (userData.data.vendorDetails.registrationStatus == RegistrationStatus.VERIFIED) {
                            val config = AppConfig.getConfig(mActivity)
                            if (config.isCustomerSignupTemplate) {
                                if (userData.data.signupTemplateData == null) {
                                    goToNextActivity(userData, bundle)
                                    return
                                } else if (userData.data.signupTemplateData.isEmpty()) {
                                    goToNextActivity(userData, bundle)
                                    return
                                }
                            } else {
                                goToNextActivity(userData, bundle)
                                return
                            }
                        }
                        when (userData.data.vendorDetails.registrationStatus) {
                            0 -> {
                            }
                            RegistrationStatus.VERIFIED -> goToNextActivity(userData, bundle)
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
            }

            override fun failure(error: APIError) {
                // A retry is offered only for a network error whose message matches the
                // socket-timeout text. Other network errors go to the guest or email branches.
                if (error.statusCode == Codes.StatusCode.NETWORK_ERROR.statusCode && error.message.equals(getString(R.string.socket_timeout_connection), ignoreCase = true)) {
                    AlertDialog.Builder(mActivity).message(error.message).button(getString(R.string.retry_text)).listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, dataBundle: Bundle?) {
                            loginViaAccessToken()
                        }
                    }).build().show()
                } else if (Dependencies.isGuestLogin(mActivity)) {
                    // In guest mode, the demo token is cleared and a fresh guest signup is made.
                    // Otherwise the user is sent to the email check screen.
                    Dependencies.saveDemoAccessToken(mActivity, "")
                    signupForDemo()
                } else {
                    openCheckEmailActivity()
                }
            }
        })
    }

    /**
     * Passes the looked-up codes on to the email check screen. The launcher finishes so it is not
     * left on the back stack.
     */
    fun openCheckEmailActivity() {
        val bundle = Bundle()
        bundle.putString("country_code", countryCode)
        bundle.putString("continent_code", continentCode)
        val intent = Intent(this@LauncherActivity, CheckEmailActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
        finish()
        overridePendingTransition(R.anim.animate_fade_in, R.anim.animate_fade_out)
    }

    /**
     * The payment screen opens only when the config enables it and the pending amount is above
     * zero. Every other case fetches super categories with both flags false, whereas the guest
     * signup path passes true for both.
     */
    fun goToNextActivity(userData: UserData, bundle: Bundle) {
        val config = AppConfig.getConfig(this)
        if (config.showPaymentScreen) {
            if (userData.data.vendorDetails.pendingAmount > 0) {
                bundle.putLong("VALUE_PAYMENT", Utils.getValuePayment(userData))
                bundle.putBoolean("is_pending_payment", true)
                Transition.transit(mActivity, MakePaymentActivity::class.java, bundle)
            } else {
                CommonAPIUtils.getSuperCategories(userData, mActivity, false, false)
            }
        } else {
            CommonAPIUtils.getSuperCategories(userData, mActivity, false, false)
        }
    }

    /*
    * compares the configured app version with the installed one and prompts for an update
    * param appConfigurationModel Configuration data object
    * */
    private fun getAppVersion(appConfigurationModel: AppConfigurationModel) {
        // Reset on each check, so only a forced dialog shown by this run can trigger the in-store
        // update.
        try {
            isForceUpdate = false
            val info = packageManager.getPackageInfo(packageName, 0)
            val data = appConfigurationModel.data
            val isForce = data.isForce
            val appVersion = data.appVersion
            if (appVersion != null) {
                // Example: a server appVersion of "120" with installed versionCode 118 and isForce
                // 1 shows the forced dialog. The return below stops the chain, so login never runs
                // while that dialog is the only way forward.
                if (appVersion.toInt() > info.versionCode && isForce != null && isForce == 1) {
                    isForceUpdate = true
                    // A fixed word in the stored message is replaced with this app's name.
                    AlertDialog.Builder(mActivity).message(getString(R.string.critical_update_msg).replace("Tookan", getString(R.string.app_name))).button(getString(R.string.download)).listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, dataBundle: Bundle?) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            // The market URI opens the store app with REQUEST_CODE_STORE_UPDATE.
                            // If no activity handles it, the exception is caught and the web store
                            // URL is tried instead.
                            intent.data = "market://details?id=${info.packageName}".toUri()
                            try {
                                startActivityForResult(intent, AppManager.REQUEST_CODE_STORE_UPDATE)
                            } catch (e: Exception) {
                                intent.data = "https://play.google.com/store/apps/details?id=${info.packageName}".toUri()
                                try {
                                    startActivity(intent)
                                } catch (webStoreError: Exception) {
                                    webStoreError.printStackTrace()
                                }
                            }
                        }
                    }).build().show()
                    return
                }
            }
            if (appVersion != null) {
                // A soft update needs a newer version, isForce of 0 and a device below Lollipop.
                // When any of these fails, the code goes straight to login or email below.
                if (appVersion.toInt() > info.versionCode && isForce != null && isForce == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                    OptionsDialog.Builder(mActivity).negativeButton(R.string.cancel).positiveButton(R.string.download).message(getString(R.string.soft_update_msg).replace("Tookan", getString(R.string.app_name))).listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = "market://details?id=${info.packageName}".toUri()
                            try {
                                // isForceUpdate is false on this path, so returning from the store
                                // starts nothing in onActivityResult.
                                startActivityForResult(intent, 500)
                            } catch (e: Exception) {
                                intent.data = "https://play.google.com/store/apps/details?id=${info.packageName}".toUri()
                                try {
                                    startActivity(intent)
                                } catch (webStoreError: Exception) {
                                    webStoreError.printStackTrace()
                                }
                            }
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                            // Cancel continues the normal chain exactly as the lines after this
                            // dialog would.
                            val accessToken = Dependencies.getAccessToken(mActivity)
                            if (accessToken.isEmpty()) {
                                openCheckEmailActivity()
                            } else {
                                loginViaAccessToken()
                            }
                        }
                    }).build().show()
                    return
                }
            }
            // An empty stored access token means there is no session to restore, so the email
            // check screen opens. Otherwise token login runs.
            val accessToken = Dependencies.getAccessToken(mActivity)
            if (accessToken.isEmpty()) {
                openCheckEmailActivity()
            } else {
                loginViaAccessToken()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If the app's own package info cannot be read, the error is only printed and the
            // chain goes no further.
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only after the forced-update dialog, when the user comes back from the store with a
        // cancelled result.
        if (requestCode == AppManager.REQUEST_CODE_STORE_UPDATE && resultCode == RESULT_CANCELED && isForceUpdate) {
            AppManager.getInstance().inStoreAppUpdate(true, this@LauncherActivity)
        }
    }

    fun signupForDemo() {
        pbProgress.visibility = View.VISIBLE
        // Marks guest mode and clears the stored access token before the signup request is built.
        Dependencies.setGuestLogin(mActivity, true)
        Dependencies.saveAccessToken(mActivity, "")
        if (Utils.isEmpty(Dependencies.getAccessToken(mActivity))) {
            Utils.hideSoftKeyboard(this)
            val location = LocationUtils.getLastLocation(this)
            val commonParams = CommonParams.Builder()
                .add("ipConfig", ipConfigObject)
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("lat", location!!.latitude)
                .add("lng", location.longitude)
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("guest_login", 1)
                .build()
            val apiInterface = RestClient.getApiInterface(this)
            apiInterface.signup(commonParams.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, false, true) {
                override fun success(baseModel: BaseModel) {
                    val userData = UserData()
                    try {
                        userData.data = baseModel.toResponseModel(com.mivalio.models.userdata.Data::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Here the user info is saved before the device type and user id adjustments
                    // below, whereas loginViaAccessToken saves after them.
                    Utils.saveUserInfo(mActivity, userData)
                    if (!UIManager.isWhiteLabel()) {
                        if (userData.data.androidDeviceType != null) {
                            Dependencies.setDeviceType(mActivity, userData.data.androidDeviceType)
                            val bundle = Bundle()
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "user_sign_up_demo")
                            // The demo-signup analytics event is logged only when the server
                            // returns a device type.
                            Dependencies.mFirebaseAnalytics.logEvent("user_sign_up_demo", bundle)
                        }
                        if (userData.data.newUserId != null) {
                            userData.data.vendorDetails.userId = userData.data.newUserId
                        }
                    }
                    // Unlike goToNextActivity, this passes true for both flags of the category
                    // request.
                    CommonAPIUtils.getSuperCategories(userData, mActivity, true, true)
                }

                override fun failure(error: APIError) {
                    // Guest mode is switched off again, so a later login failure reaches the email
                    // branch. A retry from the dialog sets it back on.
                    Dependencies.setGuestLogin(mActivity, false)
                    AlertDialog.Builder(mActivity).message(mActivity.getString(R.string.please_try_again)).button(mActivity.getString(R.string.retry_text)).listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, dataBundle: Bundle?) {
                            signupForDemo()
                        }
                    }).build().show()
                }
            })
        } else {
            loginViaAccessToken()
        }
    }

    private val ipConfigObject: JSONObject
        get() {
            val ipConfigObject = JSONObject()
            try {
                ipConfigObject.put("country_code", countryCode)
                Log.v("country_code", countryCode)
                ipConfigObject.put("continent_code", continentCode)
                Log.v("continent_code", continentCode)
                Log.v("jsonConfig", ipConfigObject.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return ipConfigObject
        }

    override fun onClick(v: View) {
        // Only the debug labels are registered with this listener, so these three ids are the only
        // ones that can arrive here.
        when (v.id) {
            R.id.tvServerName -> AppManager.getInstance().openChangeServerDialog(this, tvServer)
            R.id.tvDeviceType -> AppManager.getInstance().openChangeDeviceTypeDialog(this)
            R.id.tvAppFlavor -> AppManager.getInstance().openChangeAppFlavorDialog(this)
        }
    }
}
