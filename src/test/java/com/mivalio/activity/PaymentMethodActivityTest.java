/*
 * Robolectric tests of the payment-method screen and the web page that adds a card. `signIn` gives
 * the user 3 credits and copies them into `AppConfig`. `fromSideMenu` opens a screen through
 * `SideMenuTransition.sideMenuClick`, and `text` reads a `TextView`; `PromosTest` reuses both.
 * Cards are added by posting the `VISA` form to the backend, either to `add_cards_view` directly
 * or to the URL the screen hands to `WebViewActivity`. The redirect the backend answers with is
 * then fed to the page's `WebViewClient`, which decides between success and an error alert.
 * Helpers from `WebViewActivityTest` supply the web view and navigation objects.
 */
package com.mivalio.activity;

import static com.mivalio.activity.WebViewActivityTest.navigation;
import static com.mivalio.activity.WebViewActivityTest.redirectOf;
import static com.mivalio.activity.WebViewActivityTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.AppConfig;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;
import com.mivalio.utility.SideMenuTransition;
import com.mivalio.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PaymentMethodActivityTest extends AppTestBase {
    /**
     * Form-encoded card fields; each "+" encodes a space, so the last group "4242" is what the
     * list shows as "•••• 4242".
     */
    static final String VISA = "card_number=4242+4242+4242+4242&exp_month=12&exp_year=2099&cvc=123";
    private Users.User user;
    private UserData userData;

    @Before
    public void signIn() {
        user = signedInUser();
        // Set before `userDataOf` is called, so the snapshot carries 3 credits, later shown as
        // "3.0 Credits".
        user.credits = 3;
        saveAppConfig();
        userData = userDataOf(user);
        // The credits stored in `AppConfig` come from the `UserData` snapshot, so the header and
        // the snapshot agree.
        AppConfig.setCredits(RuntimeEnvironment.getApplication(), userData.getData().getVendorDetails().getCredits());
    }

    /** The screen a side-menu item opens, started as the system would. */
    static <T extends Activity> T fromSideMenu(int item, UserData userData) {
        // A plain `Activity` acts as the caller, so the intent that `sideMenuClick` starts can be
        // read back from its shadow.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(home);
        view.setId(item);
        view.setOnClickListener(v -> SideMenuTransition.sideMenuClick(v, home, userData, Utils.getValuePayment(userData), null));
        tap(view);
        // `launch` builds the activity named by the started intent; its type is inferred from the
        // caller's assignment.
        return launch(nextStarted(home));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheSavedCardsUnderTheCreditsHeader() throws Exception {
        // Saves a card before the screen opens, so the first card fetch already returns one card.
        postForm("add_cards_view", "access_token=" + user.accessToken + "&" + VISA);
        PaymentMethodActivity payments = fromSideMenu(R.id.tvPaymentMethod, userData);
        RecyclerView cards = payments.findViewById(R.id.rvPaymentCardList);
        waitFor(() -> cards.getVisibility() == View.VISIBLE && cards.getChildCount() == 1);
        assertEquals("Visa", ((TextView) cards.getChildAt(0).findViewById(R.id.tvCardBrand)).getText().toString());
        assertEquals("•••• 4242", ((TextView) cards.getChildAt(0).findViewById(R.id.tvCardNumber)).getText().toString());
        assertEquals(View.GONE, payments.findViewById(R.id.tvNoPaymentCardFound).getVisibility());
        assertEquals("Add Another Method", text(payments, R.id.ivAddPaymentOptions));
        assertEquals("3.0 Credits", text(payments, R.id.tvHeaderOption));
        assertEquals("10", backend.requests("fetch_merchant_cards").get(0).param("payment_method"));
    }

    @Test
    public void withoutCardsShowsTheNoCardTextAndNoAlert() {
        PaymentMethodActivity payments = fromSideMenu(R.id.tvPaymentMethod, userData);
        waitFor(() -> payments.findViewById(R.id.tvNoPaymentCardFound).getVisibility() == View.VISIBLE
                && !backend.requests("fetch_merchant_cards").isEmpty());
        // Idles a little longer so that any late dialog would have appeared before checking that
        // none is shown.
        idleFor(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes when there is no dialog, a dialog without a message view, or one that is not
        // showing.
        assertTrue(dialog == null || dialog.findViewById(R.id.tvMessage) == null || !dialog.isShowing());
    }

    @Test
    public void addsACardOnTheWebPageAndTheListRefreshes() throws Exception {
        PaymentMethodActivity payments = fromSideMenu(R.id.tvPaymentMethod, userData);
        waitFor(() -> !backend.requests("fetch_merchant_cards").isEmpty());
        tap(payments.findViewById(R.id.ivAddPaymentOptions));
        Intent next = nextStarted(payments);
        String url = next.getStringExtra("url_webview");
        // The URL carries this user's token, followed by more query parameters after "&".
        assertTrue(url.startsWith(backend.url() + "add_cards_view?access_token=" + user.accessToken + "&"));
        WebViewActivity page = launch(next);
        assertEquals("Add Card", text(page, R.id.tvHeading));
        assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());

        // Posts to the page's path relative to the backend base URL, as the page's own form would.
        String form = postForm(url.substring(backend.url().length()), VISA);
        String done = redirectOf(form);
        assertEquals(backend.url() + "add_card_success", done);
        // Hands the success redirect to the page as a navigation; the page then finishes with
        // `hitFetchMerchantCard` set to true.
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), navigation(done));
        assertTrue(page.isFinishing());
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("hitFetchMerchantCard", false));

        RecyclerView cards = payments.findViewById(R.id.rvPaymentCardList);
        // `onResume` is called by hand; the list reaching one row afterwards shows the cards were
        // fetched again.
        payments.onResume();
        waitFor(() -> cards.getChildCount() == 1);
    }

    @Test
    public void aRefusedCardShowsTheErrorAndCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url_webview", backend.url() + "add_cards_view?access_token=" + user.accessToken);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Each form differs from an accepted card in one field: the number, the expiry, or the
        // cvc.
        for (String card : new String[]{"card_number=4242424242424241&exp_month=12&exp_year=2099&cvc=123",
                "card_number=4242424242424242&exp_month=1&exp_year=2020&cvc=123",
                "card_number=4242424242424242&exp_month=12&exp_year=2099&cvc=1"}) {
            assertEquals(backend.url() + "add_card_error",
                    redirectOf(postForm("add_cards_view", "access_token=" + user.accessToken + "&" + card)));
        }
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), navigation(backend.url() + "add_card_error"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("This card cannot be added. Please try another card.", ((TextView) alert.findViewById(R.id.tvMessage)).getText().toString());
        assertFalse(page.isFinishing());
        tap(alert.findViewById(R.id.btnAction));
        assertTrue(page.isFinishing());
        // The default passed here is true, so reading false proves the extra was explicitly set to
        // false.
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("hitFetchMerchantCard", true));
        // A refused card closes the page without starting another screen.
        assertNull(nextStarted(page));
    }
}
