/*
 * Continues sign-up once the referral-failure dialog raised by ReferralCodeResolver calls
 * performPostAlertAction. It reads the sign-up activity and the registered user from that
 * resolver. It then applies the same three-way routing as the success path: OTP screen, the
 * activity's goToNextActivity, or the custom-fields screen. Credits and analytics are not touched
 * here.
 */
package com.mivalio.activity

import android.content.Intent
import android.os.Bundle

import androidx.core.app.ActivityCompat

import com.mivalio.R
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Constants.RegistrationStatus
import com.mivalio.dialog.AlertDialog
import com.mivalio.models.userdata.UserData

class ReferralFailureListener(private val resolver: ReferralCodeResolver) : AlertDialog.Listener {
    override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
        val userDataBundle = Bundle()
        // Same bundle key as the resolver uses, so every route receives the user in the same form.
        userDataBundle.putSerializable(UserData::class.java.name, resolver.userDataSignup)
        val config = AppConfig.getConfig(resolver.activity.mActivity)
        // The OTP requirement outranks registration status and templates; whenever it is set, the
        // user always lands on OTPActivity.
        if (config.isOtpRequired) {
            val intent = Intent(resolver.activity.applicationContext, OTPActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtras(userDataBundle)
            resolver.activity.startActivity(intent)
            ActivityCompat.finishAffinity(resolver.activity.mActivity)
            resolver.activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
        } else {
            val vendorDetails = resolver.userDataSignup.data.vendorDetails
            // Each early return below skips the custom-fields launch; a vendor that is not
            // VERIFIED always reaches that launch.
            if (vendorDetails.registrationStatus == RegistrationStatus.VERIFIED) {
                if (!AppConfig.getConfig(
                                resolver.activity.mActivity)
                                .isCustomerSignupTemplate) {
                    resolver.activity.goToNextActivity(resolver.userDataSignup,
                            userDataBundle)
                    return
                } else if (resolver.userDataSignup.data.signupTemplateData == null) {
                    resolver.activity.goToNextActivity(resolver.userDataSignup,
                            userDataBundle)
                    return
                } else if (resolver.userDataSignup.data.signupTemplateData.isEmpty()) {
                    resolver.activity.goToNextActivity(resolver.userDataSignup,
                            userDataBundle)
                    return
                }
            }
            val intent = Intent(resolver.activity.applicationContext,
                    SignupCustomFieldsActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtras(userDataBundle)
            resolver.activity.startActivity(intent)
            // finishAffinity clears the sign-up screens so Back from the new screen does not lead
            // back to them.
            ActivityCompat.finishAffinity(resolver.activity.mActivity)
            resolver.activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }
}
