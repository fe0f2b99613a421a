/*
 * Shows a web page or an HTML string inside a WebView and reports back to the caller whether a
 * card was added. onCreate reads the intent extras, configures the WebView and starts the first
 * load. From then on, MyWebViewClient intercepts each navigation and loads it itself. A URL
 * containing "success" or "error" ends the screen. Every exit path calls setResult with RESULT_OK
 * and a boolean "hitFetchMerchantCard" extra, which is true only on the success path.
 */
package com.mivalio.activity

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
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mivalio.R
import com.mivalio.appdata.Keys
import com.mivalio.dialog.AlertDialog
import com.mivalio.dialog.ProgressDialog
import com.mivalio.utility.Log
import com.mivalio.utility.Utils

class WebViewActivity: AppCompatActivity(), Keys.Extras, View.OnClickListener  {
    /**
     * Holds either a web address or, when isTNC is true, raw HTML markup. It is null when the
     * "url_webview" extra is missing, in which case nothing is loaded.
     */
    private var url: String?= ""
    private var headerString: String?= ""
    /**
     * Chooses between loadDataWithBaseURL and loadUrl for the first load only; later navigations
     * always go through MyWebViewClient.
     */
    private var isTNC: Boolean = false
    /**
     * Assigned in onCreate before any load starts, so the client's dialog and progress callbacks
     * can use it; reading it earlier would throw.
     */
    private lateinit var mActivity: Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        mActivity = this
        if (intent != null) {
            url = intent.getStringExtra("url_webview")
            headerString = intent.getStringExtra("header_webview")
            isTNC = intent.getBooleanExtra("isTNC", false)
        }
        Log.e("URL", "$url")

        Utils.setOnClickListener(this, findViewById(R.id.llBack))

        // A missing header extra leaves the title blank rather than showing "null".
        findViewById<TextView>(com.customer.fastfasta.R.id.tvHeading).text = headerString ?: ""

        val websiteWebView = findViewById<WebView>(R.id.wvWebsite)
        websiteWebView.webViewClient = MyWebViewClient()
        websiteWebView.webChromeClient = WebChromeClient()
        websiteWebView.settings.loadsImagesAutomatically = true
        // Pages loaded here may rely on scripts and localStorage, so both JavaScript and DOM
        // storage are switched on.
        websiteWebView.settings.javaScriptEnabled = true
        websiteWebView.settings.domStorageEnabled = true
        websiteWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        url?.let {
            // For terms and conditions the extra holds HTML content instead of a URL
            if (isTNC)
                // The string is rendered directly as UTF-8 HTML, not fetched, so no network
                // request is made for this first load.
                websiteWebView.loadDataWithBaseURL(null, url!!, "text/html", "utf-8", null)
            else
                websiteWebView.loadUrl(url!!)
        }
    }
    override fun onClick(v: View) {
        // Taps are dropped whenever preventMultipleClicks returns false, so rapid repeats do not
        // finish the activity twice.
        if(!Utils.preventMultipleClicks()) return
        when (v.id) {
            // Leaving through the header back button reports false, so the caller is not asked to
            // refresh cards.
            R.id.llBack -> {
                val bundle = Bundle()
                bundle.putBoolean("hitFetchMerchantCard", false)
                val resultIntent = Intent()
                resultIntent.putExtras(bundle)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    /**
     * The system back key ends the screen with the same false result as the header button and does
     * not navigate back through WebView history.
     */
    override fun onBackPressed() {
        val bundle = Bundle()
        bundle.putBoolean("hitFetchMerchantCard", false)
        val resultIntent = Intent()
        resultIntent.putExtras(bundle)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    inner class MyWebViewClient : WebViewClient() {
        /**
         * Always returns true, so the WebView never navigates on its own. Non-tel URLs are loaded
         * explicitly with loadUrl and then checked for the result keywords.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if(request.url.toString().startsWith("tel:")) {
                // ACTION_DIAL only prefills the dialer with the number taken by
                // Utils.extractNumber; it does not place the call.
                val intent = Intent(Intent.ACTION_DIAL,
                    Uri.parse(Utils.extractNumber(request.url.toString())))
                startActivity(Intent.createChooser(intent, "OPEN WITH"))
            } else
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.loadUrl(request.url.toString())
                    Log.e("URL", "" + request.url.toString())

                    // A URL containing "success" means the card was added; "error" means it was not
                    if (request.url.toString().contains("success")) {
                        val bundle = Bundle()
                        bundle.putBoolean("hitFetchMerchantCard", true)
                        val resultIntent = Intent()
                        resultIntent.putExtras(bundle)
                        setResult(RESULT_OK, resultIntent)
                        finish()
                    } else
                        if (request.url.toString().contains("error"))
                            // The activity stays open until the dialog listener runs; only then
                            // does it return false and finish.
                            AlertDialog.Builder(mActivity).message(getString(R.string.card_cannot_be_added))
                                .listener(object : AlertDialog.Listener {
                                    override fun performPostAlertAction(
                                        purpose: Int,
                                        bundle: Bundle?
                                    ) {
                                        val bundle = Bundle()
                                        bundle.putBoolean("hitFetchMerchantCard", false)
                                        val resultIntent = Intent()
                                        resultIntent.putExtras(bundle)
                                        setResult(RESULT_OK, resultIntent)
                                        finish()
                                    }
                                }).build().show()
                }
            return true
        }

        /**
         * String-based overload with the same success/error handling, but without tel: handling;
         * when checks "success" before "error".
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            Log.e("URL", "" + url)
            when {
                url.contains("success") -> {
                    val bundle = Bundle()
                    bundle.putBoolean("hitFetchMerchantCard", true)
                    val resultIntent = Intent()
                    resultIntent.putExtras(bundle)
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
                url.contains("error") -> AlertDialog.Builder(mActivity).message(getString(R.string.card_cannot_be_added))
                    .listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
                            val bundle = Bundle()
                            bundle.putBoolean("hitFetchMerchantCard", false)
                            val resultIntent = Intent()
                            resultIntent.putExtras(bundle)
                            setResult(RESULT_OK, resultIntent)
                            finish()
                        }
                    }).build().show()
            }
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            // A success URL may already have called finish, so dismissal is skipped when the
            // activity is going away.
            if (!isFinishing)
                ProgressDialog.dismiss()
            super.onPageFinished(view, url)

        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // A progress indicator is shown at every page start, including pages reached through
            // loadUrl in the override methods.
            ProgressDialog.show(mActivity)
            super.onPageStarted(view, url, favicon)
        }


    }
}
