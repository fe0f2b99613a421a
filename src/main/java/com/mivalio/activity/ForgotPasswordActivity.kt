/*
 * Lets the user request a password-reset link for an email address. The keyboard's Done action and
 * the send button both go through attemptLogin, which shows a snackbar and focuses the field on
 * empty or malformed input and otherwise calls getLink. On a successful response, a dialog shows
 * the server's message, and dismissing it leaves the screen through onBackPressed. Success and
 * failure each log their own analytics event.
 */
package com.mivalio.activity

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.google.firebase.analytics.FirebaseAnalytics

import com.mivalio.R
import com.mivalio.appdata.Dependencies
import com.mivalio.dialog.AlertDialog
import com.mivalio.models.BaseModel
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils
import com.mivalio.utility.ValidateClass

import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        mActivity = this

        // Returning true for Done consumes the action. Other actions return false so the default
        // editor handling still runs.
        metEmail.setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when(actionId){
                    EditorInfo.IME_ACTION_DONE -> {attemptLogin(); return@onEditorAction true}
                }
                return false
            }
        })

        // Transition names exist only from Lollipop onward. This name lets a launching screen
        // animate a shared view into this field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            metEmail.transitionName = "activity_email_transition"
        }
        metEmail.setText(Utils.assign(intent.getStringExtra("email_or_phone"), ""))
        btnSendLink.setOnClickListener({ attemptLogin() })

        Utils.setOnClickListener(this, ibBack)
    }


    /**
     * Method used to verify and set data according to user's input.
     */
    private fun attemptLogin() {
        // Reset errors.
        metEmail.error = null

        // Store values at the time of the login attempt.
        val emailStr = Utils.get(metEmail)

        // Emptiness is checked before format, so a blank field reports only the required-field
        // message.
        if (Utils.isEmpty(emailStr)) {
            ValidateClass(this).showSnackAndRequestFocus(metEmail, getString(R.string.email_field_required))
        } else {
            if (!Utils.isEmailValid(emailStr)) {
                ValidateClass(this).showSnackAndRequestFocus(metEmail, getString(R.string.enter_valid_email))

            } else {
                getLink(emailStr)
            }
        }

    }

    private fun getLink(emailStr: String) {
        val params = CommonParams.Builder()
                .add("email", emailStr)
                .add("app_device_type", Dependencies.getDeviceType(this)).build()

        val apiService = RestClient.getApiInterface(this)
        apiService.forgotPassword(params.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
            override fun success(baseModel: BaseModel?) {
                AlertDialog.Builder(mActivity)
                        .message(baseModel?.message)
                        .button(R.string.ok_text)
                        .listener(object : AlertDialog.Listener {
                            override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
                                // Acknowledging the dialog takes the same exit path as the back
                                // button.
                                onBackPressed()
                            }
                        }).build().show()

                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
            }
            override fun failure(error: APIError) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
            }
        })
    }


    override fun onClick(v: View) {
        // When Utils.preventMultipleClicks returns false, the click is dropped entirely.
        if (!Utils.preventMultipleClicks()) {
            return
        }
        when (v.id) {
            com.customer.fastfasta.R.id.ibBack -> onBackPressed()
        }
    }

    override fun onBackPressed() {
        // A missing extra reads as 0 and uses Transition.exit. Any nonzero value, such as 1,
        // finishes directly, reversing the shared-element transition on Lollipop and later.
        if (intent.getIntExtra("from_screen", 0) != 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                finishAfterTransition()
            else
                finish()
        else
            Transition.exit(this)
    }
}
