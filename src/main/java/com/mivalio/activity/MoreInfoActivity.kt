package com.mivalio.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.mivalio.R
import com.mivalio.appdata.Dependencies
import com.mivalio.models.userdata.UserData
import com.mivalio.utility.Transition

/**
 * The sign-up template fields opened again later: the saved answers are shown, and once sent the
 * updated user data goes back to the opener.
 */
class MoreInfoActivity : SignupCustomFieldsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tvHeading).setText(R.string.more_info_title)
        findViewById<View>(R.id.tvSignupFieldsMessage).visibility = View.GONE
        // With no stored template, the fields the parent built from the passed user data stay on
        // screen.
        Dependencies.getSignupTemplate(this)?.let {
            items = it
            renderFields()
        }
    }

    /**
     * This replaces the parent's move to the super categories: the opener gets the updated user
     * instead.
     */
    override fun onFieldsSaved() {
        val intent = Intent()
        intent.putExtra(UserData::class.java.name, userData)
        setResult(RESULT_OK, intent)
        Transition.exit(this)
    }
}
