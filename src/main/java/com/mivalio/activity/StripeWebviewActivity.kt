/*
 * Shows HTML received in the "stripe_data" extra in a WebView and reports the outcome to the
 * calling activity. Every navigation is loaded by the client itself and then checked for a
 * "status" query parameter. "succeeded" returns RESULT_OK with is_stripe_auth_success true plus
 * the URL; "error" returns RESULT_OK with it false. The back control and system back return
 * RESULT_CANCELED with no extras. A progress dialog is shown on each page start and dismissed on
 * each page finish.
 */
package com.mivalio.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.mivalio.R
import com.mivalio.appdata.Keys
import com.mivalio.dialog.ProgressDialog
import com.mivalio.utility.Utils

import kotlinx.android.synthetic.main.activity_web_view.*

class StripeWebviewActivity : AppCompatActivity(), Keys.Extras, View.OnClickListener {

    private var urlData: String? = null
    private var headerString: String? = null
    private var mActivity: Activity? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // Kept as the context for ProgressDialog.show in the WebView client.
        mActivity = this@StripeWebviewActivity

        when {
            intent != null -> {
                // The header is always the fixed stripe string; only the content comes from the
                // intent.
                urlData = intent.getStringExtra("stripe_data")
                headerString = getString(R.string.stripe)
            }
        }

        Utils.setOnClickListener(this, llBack)

        tvHeading.text = headerString

        wvWebsite.apply {
            webViewClient = MyWebViewClient()
            webChromeClient = WebChromeClient()
            settings.loadsImagesAutomatically = true
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            // urlData is loaded as the HTML document itself, with no base URL or history URL.
            loadDataWithBaseURL(null, urlData, "text/html", "utf-8", null)
        }
    }

    override fun onClick(v: View) {
        // Clicks rejected by preventMultipleClicks are dropped.
        if (!Utils.preventMultipleClicks())
            return
        when (v.id) {
            R.id.llBack -> {
                val bundle = Bundle()
                val intent = Intent()
                intent.putExtras(bundle)
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }
        }
    }

    // Back is handled entirely here, without super, and returns the same cancel result as the back
    // control.
    override fun onBackPressed() {

        val bundle = Bundle()
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /*
      Handling response
    */
    private fun responseHandle(url: String, uri: Uri) {
        // The comparison ignores case. A missing or other status leaves the activity open, so
        // intermediate pages keep loading.
        val status = uri.getQueryParameter("status")
        if (status?.equals("succeeded", true) == true) {
            val bundle = Bundle()
            bundle.putString("url_data", url)
            val intent = Intent()
            // Only the success result carries url_data.
            bundle.putBoolean("is_stripe_auth_success", true)
            intent.putExtras(bundle)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }else if (status?.equals("error", true) == true) {
            val bundle = Bundle()
            val intent = Intent()
            bundle.putBoolean("is_stripe_auth_success", false)
            intent.putExtras(bundle)
            // Errors also use RESULT_OK, so the caller must read is_stripe_auth_success;
            // cancelling is the only RESULT_CANCELED path.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /*
      Custom webView client
    */
    private inner class MyWebViewClient : WebViewClient() {

        /**
         * On LOLLIPOP and above the client loads the URL itself and then checks its status.
         * Returning true keeps the WebView from loading it a second time.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                request.let {
                    view.loadUrl(request.url.toString())
                    val uri = Uri.parse(request.url.toString())
                    responseHandle(request.url.toString(), uri)
                }
            return true
        }

        /**
         * Older string-based overload; it follows the same load-then-check steps.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            val uri = Uri.parse(url)
            responseHandle(url, uri)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            // Skipped once the activity is finishing, e.g. after responseHandle has called finish.
            if (!isFinishing) {
                ProgressDialog.dismiss()
            }
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Runs for every page start, including redirects, and is paired with the dismiss in
            // onPageFinished.
            ProgressDialog.show(mActivity)
            super.onPageStarted(view, url, favicon)
        }
    }
}
