package com.mivalio.activity

import android.app.Activity
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.appdata.Dependencies
import com.mivalio.dialog.AlertDialog
import com.mivalio.models.BaseModel
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ResponseResolver

/**
 * Handles the change-password call: the server's message is shown, and dismissing it leaves the
 * screen through PasswordChangedListener. A failure keeps the screen open for another try.
 */
class ApplyPasswordCallback(
    val activity: ChangePasswordActivity,
    context: Activity?,
    showProgress: Boolean?,
    showError: Boolean?
) : ResponseResolver<BaseModel>(context, showProgress, showError) {

    override fun success(baseModel: BaseModel) {
        // The dialog hangs on the activity, and PasswordChangedListener gets this callback so
        // closing the dialog can leave the screen.
        AlertDialog.Builder(activity)
            .message(baseModel.message)
            .listener(PasswordChangedListener(this))
            .build()
            .show()

        val bundle = Bundle()
        // ITEM_ID repeats the event name so both outcomes can be told apart in analytics.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
        Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
    }

    override fun failure(error: APIError) {
        // Failure only logs the event; the screen stays open for another try.
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
        Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
    }
}
