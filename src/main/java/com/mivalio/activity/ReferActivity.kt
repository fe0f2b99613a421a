/*
 * Shows a referral screen with the user's referral code, a configured message and an image, and
 * lets the user share the code through Twitter, WhatsApp, Facebook or a generic send intent, or
 * copy it to the clipboard. onCreate wires the buttons to onClick and fills the views through
 * setData. onClick drops rejected repeat taps, runs the chosen action and then logs a Firebase
 * Analytics event named after it. Each share text comes from AppConfig, with the placeholder X_Y_Z
 * replaced by the code from Dependencies. onActivityResult forwards every result to the
 * callbackManager created in onCreate.
 */
package com.mivalio.activity

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.facebook.CallbackManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.R
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Dependencies
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils
import kotlinx.android.synthetic.main.activity_refer.*

class ReferActivity : BaseActivity(), View.OnClickListener {
    // Created in onCreate and given every activity result in onActivityResult, which dereferences
    // it with !!.
    private var callbackManager: CallbackManager? = null
    // Built on this activity in onCreate and used only by shareRefferalCodeViaFacebook.
    private var shareDialog: ShareDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_refer)
        // Set before the ShareDialog is built and before setData, because both read mActivity.
        mActivity = this
        callbackManager = CallbackManager.Factory.create()
        shareDialog = ShareDialog(mActivity!!)
        ibBack!!.setOnClickListener(this)
        ibTwitter!!.setOnClickListener(this)
        ibWhatsapp!!.setOnClickListener(this)
        ibFacebook!!.setOnClickListener(this)
        ibMore!!.setOnClickListener(this)
        tvReferalCode!!.setOnClickListener(this)
        tvHowItWorks!!.setOnClickListener(this)
        setData()
    }

    private fun setData() {
        val datum = AppConfig.getConfig(this)
        val referralMessage = datum!!.referralDescription
        // The code is written only when it is non-null and non-empty; otherwise tvReferalCode
        // keeps its layout text, which copyReferralCode would then copy.
        if (Dependencies.getReferralCode(mActivity) != null && Dependencies.getReferralCode(mActivity).length > 0) {
            tvReferalCode!!.text = Dependencies.getReferralCode(mActivity)
        }
        // "X_Y_Z" in the configured messages stands for the user's referral code
        if (referralMessage != null && referralMessage.length > 0) {
            // The description is shown only when it is non-empty. Example: "Use X_Y_Z to join"
            // with code "AB12" becomes "Use AB12 to join".
            tvReferMessage!!.text = referralMessage.replace("X_Y_Z", Dependencies.getReferralCode(mActivity))
        }
        tvHeading!!.text = getString(R.string.referral)
        // With no referral image URL, the bundled ic_refer drawable is shown instead. Otherwise
        // Glide shows the placeholder while loading and caches the decoded resource on disk.
        if (!Utils.isEmpty(AppConfig.getReferralImage(this))) {
            Glide.with(this)
                    .asBitmap()
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .placeholder(R.drawable.ic_image_placeholder))
                    .load(AppConfig.getReferralImage(this))
                    .into(object : BitmapImageViewTarget(ivReferImage) {
                        // Puts the loaded bitmap straight into ivReferImage.
                        override fun setResource(resource: Bitmap) {
                            ivReferImage!!.setImageBitmap(resource)
                        }
                    })
        } else {
            ivReferImage!!.setImageResource(R.drawable.ic_refer)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result goes to super first and then to callbackManager.
        callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(view: View) {
        // When Utils.preventMultipleClicks returns false, the tap is ignored: no action runs and
        // no event is logged.
        if (!Utils.preventMultipleClicks()) return
        when (view.id) {
            R.id.ibBack -> performBackAction()
            R.id.ibTwitter -> {
                // The event below is logged even when this call returns early because there is no
                // referral code.
                shareRefferalCodeViaTwitter()
                val itemBundle = Bundle()
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "refer_share_twitter")
                Dependencies.mFirebaseAnalytics.logEvent("refer_share_twitter", itemBundle)
            }
            R.id.ibWhatsapp -> {
                shareRefferalCodeViaWhatsApp()
                val itemBundle = Bundle()
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "refer_share_whatsapp")
                Dependencies.mFirebaseAnalytics.logEvent("refer_share_whatsapp", itemBundle)
            }
            R.id.ibFacebook -> {
                shareRefferalCodeViaFacebook()
                val itemBundle = Bundle()
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "refer_share_fb")
                Dependencies.mFirebaseAnalytics.logEvent("refer_share_fb", itemBundle)
            }
            R.id.tvReferalCode -> {
                copyReferralCode()
                val itemBundle = Bundle()
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "refer_copy_code")
                Dependencies.mFirebaseAnalytics.logEvent("refer_copy_code", itemBundle)
            }
            R.id.ibMore -> {
                shareRefferalCode()
                val itemBundle = Bundle()
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "refer_share_other")
                Dependencies.mFirebaseAnalytics.logEvent("refer_share_other", itemBundle)
            }
            else -> {
            }
        }
    }

    private fun copyReferralCode() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the text shown on screen, not a fresh value from Dependencies.
        val clip = ClipData.newPlainText("referral", tvReferalCode!!.text.toString())
        clipboard.setPrimaryClip(clip)
        Utils.snackbarSuccess(mActivity, getString(R.string.referral_code_copied_successfully), tvReferalCode)
    }

    private fun shareRefferalCode() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        val datum = AppConfig.getConfig(this)
        // Unlike the three app-specific shares, this path has no referral-code check. It needs a
        // non-null config and referralShareMessage, or the !! throws.
        val referralMessage = datum!!.referralShareMessage
        val shareMesage = referralMessage!!.replace("X_Y_Z", Dependencies.getReferralCode(this))
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMesage)
        sendIntent.type = "text/plain"
        // Plain ACTION_SEND with no chooser, so the system decides which app handles it.
        startActivity(sendIntent)
    }

    private fun shareRefferalCodeViaTwitter() {
        // A null or empty code stops the share with a snackbar. All three app-specific shares
        // anchor this snackbar on ibWhatsapp.
        if (Dependencies.getReferralCode(mActivity) == null || Dependencies.getReferralCode(mActivity).length <= 0 || Dependencies.getReferralCode(mActivity).equals("")) {
            Utils.snackBar(mActivity, getString(R.string.sorry_you_dont_have_any_referral_code), ibWhatsapp)
            return
        }
        try {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            // setPackage limits the intent to the Twitter app. If that app is not installed,
            // startActivity throws ActivityNotFoundException, which is caught below.
            sendIntent.setPackage("com.twitter.android")
            sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.getConfig(this)!!.referralShareMessage!!.replace("X_Y_Z", Dependencies.getReferralCode(this)))
            startActivity(sendIntent)
        } catch (e: ActivityNotFoundException) {
            // The fallback opens the Twitter login page in WebViewActivity, passed under the extra
            // key url_webview, with the right_in/left_out animation.
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url_webview", "https://twitter.com/login")
            startActivity(intent)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }
    }

    private fun shareRefferalCodeViaWhatsApp() {
        if (Dependencies.getReferralCode(mActivity) == null || Dependencies.getReferralCode(mActivity).length <= 0 || Dependencies.getReferralCode(mActivity).equals("")) {
            Utils.snackBar(mActivity, getString(R.string.sorry_you_dont_have_any_referral_code), ibWhatsapp)
            return
        }
        try {
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            // This is the same package-restricted send as for Twitter, but the fallback is only a
            // snackbar, with no web page.
            sendIntent.setPackage("com.whatsapp")
            sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.getConfig(this)!!.referralShareMessage!!.replace("X_Y_Z", Dependencies.getReferralCode(this)))
            startActivity(sendIntent)
        } catch (e: ActivityNotFoundException) {
            Utils.snackBar(mActivity, getString(R.string.whatsApp_application_not_found_in_your_phone), ibWhatsapp)
        }
    }

    private fun shareRefferalCodeViaFacebook() {
        if (Dependencies.getReferralCode(mActivity) == null || Dependencies.getReferralCode(mActivity).length <= 0 || Dependencies.getReferralCode(mActivity).equals("")) {
            Utils.snackBar(mActivity, getString(R.string.sorry_you_dont_have_any_referral_code), ibWhatsapp)
            return
        }
        // When the dialog cannot show link content, the tap does nothing and shows no message.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            if (AppConfig.getConfig(this)!!.referralFbMessage != null) {
                // The configured Facebook message, with X_Y_Z replaced, becomes the quote attached
                // to the fixed content URL.
                val linkContent = ShareLinkContent.Builder()
                        .setQuote(AppConfig.getConfig(this)!!.referralFbMessage!!.replace("X_Y_Z", Dependencies.getReferralCode(this)))
                        .setContentUrl(Uri.parse("https://referral.example/"))
                        .build()
                shareDialog!!.show(linkContent)
            } else {
                // A missing referralFbMessage shows only a generic error.
                Utils.snackBar(this, getString(R.string.something_went_wrong), ibFacebook)
            }
        }
    }

    private fun performBackAction() {
        // Transition.exit leaves the screen. The back button and ibBack both come through here, so
        // they behave the same.
        Transition.exit(this)
    }

    override fun onBackPressed() {
        // super.onBackPressed is not called, so leaving depends entirely on Transition.exit.
        performBackAction()
    }
}
