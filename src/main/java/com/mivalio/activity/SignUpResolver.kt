/*
 * Handles the sign-up API response for SignUpActivity. On success it saves the parsed user data,
 * logs analytics and either shows a welcome popup or continues straight away. Continuing then
 * routes to referral handling, the OTP screen, the custom signup fields screen or the activity's
 * next screen. The resolver reads and changes SignUpActivity state directly: the sign-up button,
 * the signupInProgress flag and the referral field. On failure it only restores that state so the
 * user can try again.
 */
package com.mivalio.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat

import com.mivalio.R
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Constants.RegistrationStatus
import com.mivalio.appdata.Dependencies
import com.mivalio.dialog.AlertDialogSignUp
import com.mivalio.models.BaseModel
import com.mivalio.models.userdata.Data
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils

import org.json.JSONObject

class SignUpResolver(
    val activity: SignUpActivity,
    val ipConfigObject: JSONObject,
    context: Activity,
    showProgressDialog: Boolean,
    showError: Boolean?
) : ResponseResolver<BaseModel>(context, showProgressDialog, showError) {

    /**
     * Before any routing, this marks the app as no longer first-time, logs analytics and saves the
     * parsed user info. The non-white-label adjustments to data.data are made before the data is
     * handed to successDataReceived.
     */
    override fun success(baseModel: BaseModel) {
        Dependencies.setFirstTime(activity, false)

        val bundle = Bundle()
        bundle.putString("item_id", "user_sign_up_success")
        Dependencies.mFirebaseAnalytics.logEvent("user_sign_up_success", bundle)

        val data = UserData()
        // A parse exception is only printed; the steps below still run with whatever the new
        // UserData holds.
        try {
            data.data = baseModel.toResponseModel(Data::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Utils.saveUserInfo(activity.mActivity, data)
        // Only for non-white-label builds: the response's device type is stored (and a demo event
        // logged), and newUserId, when present, replaces vendorDetails.userId.
        if (!UIManager.isWhiteLabel()) {
            if (data.data.androidDeviceType != null) {
                Dependencies.setDeviceType(
                    activity.mActivity,
                    data.data.androidDeviceType.toInt()
                )

                val bundle = Bundle()
                bundle.putString("item_id", "user_sign_up_demo")
                Dependencies.mFirebaseAnalytics.logEvent("user_sign_up_demo", bundle)
            }
            if (data.data.newUserId != null) {
                data.data.vendorDetails.userId = data.data.newUserId
            }
        }

        // The welcome popup is shown only for non-white-label builds with a non-empty message. In
        // that case routing waits until the dialog reports an action, so navigation happens after
        // the user responds.
        if (!UIManager.isWhiteLabel() && data.data.welcomePopUp != null && data.data.welcomePopUp.length > 0) {
            AlertDialogSignUp.Builder(activity.mActivity)
                .title("Hi ${data.data.vendorDetails.firstName}!")
                .message(data.data.welcomePopUp)
                .listener(object : AlertDialogSignUp.Listener {
                    override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
                        // Any purpose value continues sign-up; the dialog cannot stop it.
                        successDataReceived(data)
                    }
                })
                .build()
                .show()
        } else {
            successDataReceived(data)
        }
        // Logged on every success path, right after the popup is shown or routing has started.
        val apiEventBundle = Bundle()
        apiEventBundle.putString("item_id", "api_success")
        Dependencies.mFirebaseAnalytics.logEvent("api_success", apiEventBundle)

        // An extra per-app sign-up event is chosen by package name; any package not listed logs
        // nothing more.
        when (activity.applicationContext.packageName) {
            "com.tookan.taxi" ->{
                val appEventBundle = Bundle()
                appEventBundle.putString("item_id", "sign_up_taxi_app")
                Dependencies.mFirebaseAnalytics.logEvent("sign_up_taxi_app", appEventBundle)
            }
            "com.tookan.carwash" ->{
                val appEventBundle = Bundle()
                appEventBundle.putString("item_id", "sign_up_car_wash")
                Dependencies.mFirebaseAnalytics.logEvent("sign_up_car_wash", appEventBundle)
            }
            "com.tookan.beautyservices" ->{
                val appEventBundle = Bundle()
                appEventBundle.putString("item_id", "sign_up_beauty_services")
                Dependencies.mFirebaseAnalytics.logEvent("sign_up_beauty_services", appEventBundle)
            }
            "com.tookan.homeservices" ->{
                val appEventBundle = Bundle()
                appEventBundle.putString("item_id", "sign_up_home_services")
                Dependencies.mFirebaseAnalytics.logEvent("sign_up_home_services", appEventBundle)
            }
            "com.tookan.laundry" ->{
                val appEventBundle = Bundle()
                appEventBundle.putString("item_id", "sign_up_laundry_services")
                Dependencies.mFirebaseAnalytics.logEvent("sign_up_laundry_services", appEventBundle)
            }

        }

    }

    /**
     * Restores the button label, clears signupInProgress and re-enables the button so another
     * attempt can start.
     */
    override fun failure(error: APIError) {
        activity.mEmailSignUPButton.text = activity.getString(R.string.sign_up)
        activity.signupInProgress = false
        activity.mEmailSignUPButton.isEnabled = true
        val bundle = Bundle()
        bundle.putString("item_id", "api_failure")
        Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
    }

    // Continues sign-up: referral code, OTP, custom signup fields or the next screen
    private fun successDataReceived(data: UserData) {
        Log.v("jsonConfig", ipConfigObject.toString())
        // An empty referral field means normal routing. Otherwise activity.referralCode takes over
        // and none of the screens below are started here.
        if (activity.mReferralView.text.toString().isEmpty()) {
            val bundle = Bundle()
            // The next screen receives the user data as a Serializable keyed by UserData's class
            // name.
            bundle.putSerializable(
                UserData::class.java.name,
                data
            )
            // An OTP requirement takes precedence over registration status and the signup
            // template.
            if (AppConfig.getConfig(activity.mActivity).isOtpRequired) {
                val customIntent = Intent(activity.applicationContext, OTPActivity::class.java)
                customIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                customIntent.putExtras(bundle)
                activity.startActivity(customIntent)
                // finishAffinity closes the activities in this task's affinity so back does not
                // return to sign-up; the transition animation is applied after the new activity
                // starts.
                ActivityCompat.finishAffinity(activity.mActivity)
                activity.overridePendingTransition(
                    R.anim.right_in,
                    R.anim.left_out
                )
            } else {
                // The next activity is used only when the vendor is VERIFIED and there is no
                // custom template to fill: either the template config is off, or the template data
                // is null or empty. Example: VERIFIED with the template on and non-empty template
                // data goes to SignupCustomFieldsActivity, as does any non-VERIFIED status.
                if (data.data.vendorDetails.registrationStatus == RegistrationStatus.VERIFIED &&
                    (!AppConfig.getConfig(activity.mActivity).isCustomerSignupTemplate || data.data.signupTemplateData == null || data.data.signupTemplateData.isEmpty())
                ) {
                    activity.goToNextActivity(data, bundle)
                } else {
                    val customIntent = Intent(activity.applicationContext, SignupCustomFieldsActivity::class.java)
                    customIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    customIntent.putExtras(bundle)
                    activity.startActivity(customIntent)
                    ActivityCompat.finishAffinity(activity.mActivity)
                    activity.overridePendingTransition(
                        R.anim.right_in,
                        R.anim.left_out
                    )
                }
            }
        } else {
            activity.referralCode(data)
        }

        // Re-enabled on every path, including referral; signupInProgress is left unchanged here.
        activity.mEmailSignUPButton.isEnabled = true
    }
}
