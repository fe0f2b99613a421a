/*
 * Tests of the web view screen that shows a card authentication page and reports its outcome, and
 * of the pending-payment checkout that opens it. Setup signs in a user owing 120 and posts a card
 * form, so the user has one saved card. The screen loads HTML from the stripe_data extra; a
 * navigation to a URL with status=succeeded finishes with RESULT_OK, is_stripe_auth_success true
 * and the URL in url_data, status=error gives false, and back cancels. The checkout tests set the
 * backend's billing answer, drive the page through the card_authentication form and pass the
 * page's result back to checkout.
 */
package com.mivalio.activity;

import static com.mivalio.activity.PaymentMethodActivityTest.VISA;
import static com.mivalio.activity.PaymentMethodActivityTest.text;
import static com.mivalio.activity.WebViewActivityTest.navigation;
import static com.mivalio.activity.WebViewActivityTest.redirectOf;
import static com.mivalio.activity.WebViewActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.backend.Billing;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;
import com.mivalio.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StripeWebviewActivityTest extends AppTestBase {
    private Users.User user;

    @Before
    public void signInOwing() throws Exception {
        user = signedInUser();
        // The pending amount of 120 is what the checkout tests expect to be cleared by a confirmed
        // payment or left owed otherwise.
        user.pendingAmount = 120;
        saveAppConfig();
        postForm("add_cards_view", "access_token=" + user.accessToken + "&" + VISA);
    }

    private StripeWebviewActivity open(String page) {
        return Robolectric.buildActivity(StripeWebviewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StripeWebviewActivity.class).putExtra("stripe_data", page)).setup().get();
    }

    /** The pending-payment checkout, paying with the saved card. */
    private MakePaymentActivity payWithTheCard() {
        UserData userData = userDataOf(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MakePaymentActivity.class)
                .putExtra(UserData.class.getName(), userData).putExtra("VALUE_PAYMENT", Utils.getValuePayment(userData))
                .putExtra("is_pending_payment", true);
        MakePaymentActivity checkout = Robolectric.buildActivity(MakePaymentActivity.class, intent).setup().get();
        RecyclerView cards = checkout.findViewById(R.id.rvPaymentCardList);
        waitFor(() -> cards.getChildCount() == 1);
        tap(cards.getChildAt(0));
        tap(checkout.findViewById(R.id.btnMakePayment));
        return checkout;
    }

    @Test
    public void answersTheStatusOfTheAuthenticationAndBackCancels() {
        StripeWebviewActivity succeeded = open("<p>Confirm</p>");
        assertEquals("Stripe", text(succeeded, R.id.tvHeading));
        assertEquals("<p>Confirm</p>", shadowOf(webView(succeeded)).getLastLoadDataWithBaseURL().data);
        String url = backend.url() + "card_authentication?payment_id=pay_1&status=succeeded";
        // Calling shouldOverrideUrlLoading directly plays the navigation the page would make; the
        // screen decides from the status query parameter.
        shadowOf(webView(succeeded)).getWebViewClient().shouldOverrideUrlLoading(webView(succeeded), navigation(url));
        assertTrue(succeeded.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(succeeded).getResultCode());
        assertTrue(shadowOf(succeeded).getResultIntent().getBooleanExtra("is_stripe_auth_success", false));
        assertEquals(url, shadowOf(succeeded).getResultIntent().getStringExtra("url_data"));

        StripeWebviewActivity failed = open("<p>Confirm</p>");
        // The path here is "x", so the failure result comes from status=error and not from the
        // path.
        shadowOf(webView(failed)).getWebViewClient().shouldOverrideUrlLoading(webView(failed), navigation(backend.url() + "x?status=error"));
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());
        assertFalse(shadowOf(failed).getResultIntent().getBooleanExtra("is_stripe_auth_success", true));

        StripeWebviewActivity back = open("<p>Confirm</p>");
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void checkoutOpensItWhenTheCardNeedsAuthentication() throws Exception {
        // With authentication required, paying starts the web screen for result with request code
        // 515 and the page HTML in stripe_data; the charge request names the selected card_1.
        Billing.of(backend).answer(Billing.Answer.AUTHENTICATION_REQUIRED);
        MakePaymentActivity checkout = payWithTheCard();
        waitFor(() -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(515, started.requestCode);
        assertEquals("card_1", backend.requests("pay_pending_amount").get(0).param("card_id"));
        StripeWebviewActivity page = launch(started.intent);
        String html = started.intent.getStringExtra("stripe_data");
        // The regex takes the payment_id value from the form field in the HTML; (?s) lets .* span
        // line breaks, so the whole page is replaced by the captured value.
        String paymentId = html.replaceFirst("(?s).*name=\"payment_id\" value=\"([^\"]+)\".*", "$1");

        // Posting the confirm action is what the page's form would send; redirectOf returns the
        // URL the backend redirects to, which the web view then sees as its next navigation. The
        // backend clears the owed amount on confirm.
        String done = redirectOf(postForm("card_authentication", "payment_id=" + paymentId + "&action=confirm"));
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), navigation(done));
        assertEquals(0, user.pendingAmount, 0);
        // Passing the page's result code and intent to checkout completes the payment, after which
        // checkout requests get_super_categories.
        shadowOf(checkout).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitFor(() -> !backend.requests("get_super_categories").isEmpty());
    }

    @Test
    public void aDeclinedOrUnconfirmedPaymentLeavesTheAmountOwed() throws Exception {
        // Without a billing answer set, the first payment is declined and its message shows in a
        // dialog; the wait needs a dialog that has a tvMessage view.
        MakePaymentActivity checkout = payWithTheCard();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        assertEquals("The payment was declined", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());

        Billing.of(backend).answer(Billing.Answer.AUTHENTICATION_REQUIRED);
        tap(checkout.findViewById(R.id.btnMakePayment));
        waitFor(() -> shadowOf(checkout).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        String paymentId = started.intent.getStringExtra("stripe_data").replaceFirst("(?s).*name=\"payment_id\" value=\"([^\"]+)\".*", "$1");
        String done = redirectOf(postForm("card_authentication", "payment_id=" + paymentId + "&action=decline"));
        // A declined authentication redirects to a URL ending in status=error, which the page
        // reports as a failed authentication.
        assertTrue(done.endsWith("status=error"));
        StripeWebviewActivity page = launch(started.intent);
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), navigation(done));
        shadowOf(checkout).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("The payment was not confirmed. Please try again.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        // The amount stays at 120 (delta 0 for the double compare), and no get_super_categories
        // request shows that checkout did not move on.
        assertEquals(120, user.pendingAmount, 0);
        assertTrue(backend.requests("get_super_categories").isEmpty());
    }
}
