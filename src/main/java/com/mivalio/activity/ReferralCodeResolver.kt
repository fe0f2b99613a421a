/*
 * Handles the result of the referral-code request made during sign-up. On success it stores any
 * new credit balance. It then sends the registered user onward: to the OTP screen when the config
 * requires it, to the activity's goToNextActivity for verified vendors with no signup template to
 * fill, and to the custom-fields screen otherwise. On failure it restores the sign-up form and
 * shows the error in a dialog, whose ReferralFailureListener applies the same routing. Analytics
 * events mark each outcome.
 */
package com.mivalio.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.core.app.ActivityCompat

import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.R
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Constants.RegistrationStatus
import com.mivalio.appdata.Dependencies
import com.mivalio.models.BaseModel
import com.mivalio.models.referralData.Data
import com.mivalio.models.referralData.ReferralModel
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.dialog.AlertDialog

/**
 * activity is the sign-up screen whose views and navigation this resolver drives, and
 * userDataSignup is the registered user forwarded to the next screen; the remaining three
 * arguments go straight to ResponseResolver.
 */
class ReferralCodeResolver(
  val activity: SignUpActivity,
  val userDataSignup: UserData, context: Activity?,
  showProgress: Boolean?, showError: Boolean?
) : ResponseResolver<BaseModel>(context, showProgress, showError) {

    override fun success(baseModel: BaseModel) {
        val model = ReferralModel()
        try {
            // If conversion throws, model.data stays null and no credits are stored below.
            model.data = baseModel.toResponseModel(Data::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "referral_applied")
        Dependencies.mFirebaseAnalytics.logEvent("referral_applied", bundle)
        // Credits are written only when the converted data carries newCredits; a null leaves the
        // stored value as it was.
        model.data?.newCredits?.let { AppConfig.setCredits(activity.mActivity, it) }
        val userDataBundle = Bundle()
        // The user is keyed by UserData's class name, the same key both listeners use when they
        // build their bundles.
        userDataBundle.putSerializable(UserData::class.java.name, userDataSignup)
        val config = AppConfig.getConfig(activity.mActivity)
        // Leaving this block early still logs the api_success event below
        run navigate@{
            if (config.isOtpRequired) {
                val intent = Intent(activity.applicationContext, OTPActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtras(userDataBundle)
                activity.startActivity(intent)
                // FLAG_ACTIVITY_CLEAR_TOP together with finishAffinity removes the sign-up screens
                // from the task, so the new screen starts the back stack.
                ActivityCompat.finishAffinity(activity.mActivity)
                activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            } else {
                val vendorDetails = userDataSignup.data.vendorDetails
                // Worked routes: a VERIFIED vendor with isCustomerSignupTemplate false, or with
                // template data null or empty, goes to goToNextActivity; a VERIFIED vendor with
                // non-empty template data, or any vendor that is not VERIFIED, falls through to
                // the custom-fields screen.
                if (vendorDetails.registrationStatus == RegistrationStatus.VERIFIED) {
                    if (!AppConfig.getConfig(activity.mActivity).isCustomerSignupTemplate) {
                        activity.goToNextActivity(userDataSignup, userDataBundle)
                        // return@navigate leaves only the run block, so the custom-fields launch
                        // is skipped but the method carries on.
                        return@navigate
                    } else if (userDataSignup.data.signupTemplateData == null) {
                        activity.goToNextActivity(userDataSignup, userDataBundle)
                        return@navigate
                    } else if (userDataSignup.data.signupTemplateData.isEmpty()) {
                        activity.goToNextActivity(userDataSignup, userDataBundle)
                        return@navigate
                    }
                }
                val intent = Intent(activity.applicationContext, SignupCustomFieldsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtras(userDataBundle)
                activity.startActivity(intent)
                ActivityCompat.finishAffinity(activity.mActivity)
                activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
        }
        val apiEventBundle = Bundle()
        apiEventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
        Dependencies.mFirebaseAnalytics.logEvent("api_success", apiEventBundle)
    }

    override fun failure(error: APIError) {
        // The form is reset for another try: the button label is restored, the in-progress flag is
        // cleared and the rejected referral code is erased.
        activity.mEmailSignUPButton.text = activity.getString(R.string.sign_up)
        activity.signupInProgress = false
        activity.mReferralView.setText("")
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
        Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
        val builder = AlertDialog.Builder(activity.mActivity)
                .message(error.message)
        // When the dialog calls its listener, ReferralFailureListener routes the user exactly as
        // success would, but no credits are stored on that path.
        builder.listener(ReferralFailureListener(this))
                .build().show()
    }
}
