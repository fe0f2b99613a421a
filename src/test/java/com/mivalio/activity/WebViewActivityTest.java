/*
 * Tests the in-app browser screen. It loads the address and title from its intent with JavaScript
 * on, hands tel: links to a dialler chooser without closing, and returns RESULT_OK when closed by
 * back or its back button. The static helpers build a main-frame navigation, read a page's refresh
 * target and find the WebView; they are package-visible for other tests.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivalio.AppTestBase;
import com.mivalio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

public class WebViewActivityTest extends AppTestBase {

    /** A navigation of the page to the address, as the WebView reports it to its client. */
    static WebResourceRequest navigation(String url) {
        // A user-tapped main-frame GET with no headers and no redirect, so the client treats it as
        // a top-level link.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The address the backend's answer page goes on to (its refresh target). */
    static String redirectOf(String page) {
        // (?s) lets .* cross line breaks, so the whole page is replaced by the url captured from
        // content="0; url=…". For example, content="0; url=/done" gives /done, and a page without
        // that attribute comes back unchanged.
        return page.replaceFirst("(?s).*content=\"0; url=([^\"]+)\".*", "$1");
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.wvWebsite);
    }

    private WebViewActivity open(String url, String header) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url_webview", url).putExtra("header_webview", header);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePageWithItsTitleAndDialsTelLinks() {
        WebViewActivity page = open(backend.url() + "terms.html", "Terms");
        assertEquals("Terms", ((TextView) page.findViewById(R.id.tvHeading)).getText().toString());
        assertEquals(backend.url() + "terms.html", shadowOf(webView(page)).getLastLoadedUrl());
        assertTrue(webView(page).getSettings().getJavaScriptEnabled());

        // Calls the client directly, as the WebView would for a tapped link.
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), navigation("tel:+1 (415) 555-2671"));
        Intent chooser = nextStarted(page);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent dial = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces and brackets are stripped from the number before dialling.
        assertEquals("tel:+14155552671", dial.getDataString());
        assertFalse(page.isFinishing());
    }

    @Test
    public void backAndTheBackButtonCloseWithTheResult() {
        WebViewActivity page = open(backend.url() + "terms.html", "Terms");
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The default true makes this fail unless the result carries hitFetchMerchantCard set to
        // false.
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("hitFetchMerchantCard", true));

        WebViewActivity other = open(backend.url() + "terms.html", "Terms");
        tap(other.findViewById(R.id.llBack));
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
    }
}
