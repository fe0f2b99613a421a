/*
 * Welcome screen that receives a UserData object through the intent extras and offers two actions.
 * The demo button passes that data to CommonAPIUtils.getSuperCategories. The other action opens
 * WebViewActivity on an external scheduling page. Back presses are ignored.
 */
package com.mivalio.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.mivalio.R
import com.mivalio.models.userdata.UserData
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Utils

class WelcomeActivity : BaseActivity(), View.OnClickListener {
    private var userData: UserData?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_screen)
        init()
        // onCreate throws if the intent has no extras at all; if the extras lack the UserData key,
        // userData is simply null.
        val extras = intent.extras ?: throw NullPointerException()
        userData = extras.getSerializable(UserData::class.java.name) as UserData?
    }
    override fun onClick(view: View) {
        when (view.id){
            com.customer.fastfasta.R.id.btnDemo -> {
                // userData may be null here if the extra was absent.
                CommonAPIUtils.getSuperCategories(userData,this@WelcomeActivity, true, true)
            }
            com.customer.fastfasta.R.id.tvDemoCallViaCalendly -> {
                // isTNC is not set, so WebViewActivity treats the extra as an address and loads it
                // with loadUrl; no result is awaited because startActivity is used.
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url_webview", "https://calendly.com/login")
                intent.putExtra("header_webview", "Calendly")
                startActivity(intent)
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
        }
    }
    private fun init() {
        Utils.setOnClickListener(this, findViewById<Button?>(R.id.btnDemo), findViewById<TextView?>(R.id.tvDemoCallViaCalendly))
    }

    /**
     * super is not called, so the system back key leaves the user on this screen.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

}
