/*
 * Runs when the sign-up success dialog calls its listener. If the referral field is empty, it
 * routes the new user the way the referral resolver and its failure listener do: to the OTP
 * screen, to goToNextActivity, or to the custom-fields screen. If the field holds any text, it
 * passes the user to the activity's referralCode instead. Each branch re-enables the sign-up
 * button.
 */
package com.mivalio.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat

import com.mivalio.R
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Constants.RegistrationStatus
import com.mivalio.dialog.AlertDialogSignUp
import com.mivalio.models.userdata.UserData

/**
 * resolver supplies the activity and the logged config; userData is the newly registered user,
 * passed in separately rather than read from the resolver.
 */
class SignupSuccessListener(private val resolver: SignUpResolver, private val userData: UserData) : AlertDialogSignUp.Listener {
    override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
        // Verbose log of the resolver's ipConfigObject; it plays no part in routing.
        Log.v("jsonConfig", resolver.ipConfigObject.toString())
        // Only a truly empty field takes this branch: a field holding a single space has length 1
        // and goes to referralCode.
        if (resolver.activity.mReferralView.text.toString().length == 0) {
            val userDataBundle = Bundle()
            userDataBundle.putSerializable(UserData::class.java.name, userData)
            val config = AppConfig.getConfig(resolver.activity.mActivity)
            if (config.isOtpRequired) {
                val intent = Intent(resolver.activity.applicationContext, OTPActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtras(userDataBundle)
                resolver.activity.startActivity(intent)
                ActivityCompat.finishAffinity(resolver.activity.mActivity)
                resolver.activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            } else {
                val vendorDetails = userData.data.vendorDetails
                if (vendorDetails.registrationStatus == RegistrationStatus.VERIFIED) {
                    if (!AppConfig.getConfig(resolver.activity.mActivity).isCustomerSignupTemplate) {
                        resolver.activity.goToNextActivity(userData, userDataBundle)
                        // Each early return skips the re-enable at the end of the method, so the
                        // button is enabled before every return here.
                        resolver.activity.mEmailSignUPButton.isEnabled = true
                        return
                    } else if (userData.data.signupTemplateData == null) {
                        resolver.activity.goToNextActivity(userData, userDataBundle)
                        resolver.activity.mEmailSignUPButton.isEnabled = true
                        return
                    } else if (userData.data.signupTemplateData.isEmpty()) {
                        resolver.activity.goToNextActivity(userData, userDataBundle)
                        resolver.activity.mEmailSignUPButton.isEnabled = true
                        return
                    }
                }
                // Reached for a vendor that is not VERIFIED, or a VERIFIED one with non-empty
                // template data while the customer signup template is on.
                val intent = Intent(resolver.activity.applicationContext, SignupCustomFieldsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtras(userDataBundle)
                resolver.activity.startActivity(intent)
                ActivityCompat.finishAffinity(resolver.activity.mActivity)
                resolver.activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
        } else {
            // With a referral code entered, routing is handed to referralCode along with the same
            // user data.
            resolver.activity.referralCode(userData)
        }
        // Runs after the OTP, custom-fields and referral branches; the goToNextActivity branches
        // have already enabled the button and returned.
        this.resolver.activity.mEmailSignUPButton.isEnabled = true
    }
}
