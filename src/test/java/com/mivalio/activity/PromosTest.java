/*
 * Robolectric tests of promo codes on the payment-method screen and at checkout. `signIn` signs
 * the user in, saves app config, selects the taxi vertical and snapshots the user's data. Tests
 * open the payment screen through `PaymentMethodActivityTest.fromSideMenu`, then read promo rows
 * with `row` and the newest dialog with `dialogText`. The checkout test runs one flow twice, once
 * per vertical. Each pass checks which fare request the backend records, and how the total and
 * discount change when the single listed promo is applied and then removed.
 */
package com.mivalio.activity;

import static com.mivalio.activity.PaymentMethodActivityTest.fromSideMenu;
import static com.mivalio.activity.PaymentMethodActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Constants;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;
import com.mivalio.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

public class PromosTest extends AppTestBase {
    private Users.User user;
    private UserData userData;

    @Before
    public void signIn() {
        user = signedInUser();
        saveAppConfig();
        // The taxi vertical set here is what the first pass of the checkout test relies on.
        AppConfig.setVertical(RuntimeEnvironment.getApplication(), Constants.VERTICAL_VALUE_FOR_TAXI);
        userData = userDataOf(user);
    }

    private static String row(RecyclerView list, int position) {
        // Reads a row by child position, so the row must already be laid out; callers wait on
        // `getChildCount` first.
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvPromoCode)).getText().toString();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listsThePromosAndShowsTheirDetails() {
        PaymentMethodActivity payments = fromSideMenu(R.id.tvPaymentMethod, userData);
        RecyclerView promos = payments.findViewById(R.id.promosRV);
        // Waits until the list is visible and holds exactly one promo.
        waitFor(() -> promos.getVisibility() == View.VISIBLE && promos.getChildCount() == 1);
        assertEquals("10% off every ride", row(promos, 0));
        assertEquals(View.GONE, payments.findViewById(R.id.tvNoPromoGiftFound).getVisibility());
        tap(promos.getChildAt(0).findViewById(R.id.llPromoCodeView));
        // The details dialog fragment appears asynchronously, so the test idles before looking it
        // up by the tag "blur_sample".
        idleFor(100);
        DialogFragment details = (DialogFragment) payments.getSupportFragmentManager().findFragmentByTag("blur_sample");
        assertEquals("Take 10% off the fare of every ride this month.",
                ((TextView) details.requireView().findViewById(R.id.tvPromoDetails)).getText().toString());
        assertEquals("10% off every ride", ((TextView) details.requireView().findViewById(R.id.tvPromoDescription)).getText().toString());
        assertEquals(View.VISIBLE, details.requireView().findViewById(R.id.tvPromoExpiry).getVisibility());
    }

    @Test
    public void appliesAKnownCodeAndRefusesAnUnknownOne() {
        PaymentMethodActivity payments = fromSideMenu(R.id.tvPaymentMethod, userData);
        RecyclerView promos = payments.findViewById(R.id.promosRV);
        waitFor(() -> promos.getChildCount() == 1);
        // "NOPE" is tried first, then "save50"; only the second one is accepted.
        for (String code : new String[]{"NOPE", "save50"}) {
            tap(payments.findViewById(R.id.tvAddAnotherPromo));
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.etGenericInputValue)).setText(code);
            tap(input.findViewById(R.id.btnGenericInputSubmit));
            // The number of `apply_promo` requests expected after this code: 1 after "NOPE", 2
            // after "save50".
            int applied = code.equals("NOPE") ? 1 : 2;
            waitFor(() -> backend.requests("apply_promo").size() == applied);
            idleFor(200);
            if (code.equals("NOPE")) {
                assertEquals("Invalid promo code", dialogText(R.id.tvMessage));
                // A refused code leaves the adapter with its single promo.
                assertEquals(1, promos.getAdapter().getItemCount());
            }
        }
        waitFor(() -> promos.getChildCount() == 2);
        assertEquals("50 off your next ride", row(promos, 1));
        // The test's own `userData` object gains the second promo, not only the screen's list.
        assertEquals(2, userData.getData().getVendorPromos().getPromos().size());
    }

    /** A taxi app re-estimates the fare, any other asks for the bill breakdown. */
    @Test
    public void aPromoChosenAtCheckoutChangesTheFare() {
        checkoutWithAPromo("fare_estimate");
        // Switching vertical makes the second pass expect `get_bill_breakdown` instead of
        // `fare_estimate`.
        AppConfig.setVertical(RuntimeEnvironment.getApplication(), Constants.VERTICAL_VALUE_FOR_PICK_DEL);
        checkoutWithAPromo("get_bill_breakdown");
    }

    private void checkoutWithAPromo(String fareRequest) {
        HashMap<String, String> fare = new HashMap<>();
        fare.put("access_token", user.accessToken);
        fare.put("pickup_meta_data", "[{\"label\":\"categoryId\",\"data\":\"1\"}]");
        Bundle extras = new Bundle();
        extras.putSerializable(UserData.class.getName(), userData);
        extras.putLong("VALUE_PAYMENT", Utils.getValuePayment(userData));
        extras.putBoolean("is_payment_enabled", true);
        extras.putSerializable("fare_estimate_builder", fare);
        // The order copies the fare parameters and adds one tab-separated item line; the tests
        // expect a starting total ending in "40.00".
        HashMap<String, String> order = new HashMap<>(fare);
        order.put("job_description", "10X\tBandages\t\t40.0\tProductID-302");
        extras.putSerializable("create_task_builder", order);
        MakePaymentActivity checkout = Robolectric.buildActivity(MakePaymentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MakePaymentActivity.class).putExtras(extras)).setup().get();
        RecyclerView promos = checkout.findViewById(R.id.rvPromos);
        waitFor(() -> promos.getChildCount() == 1 && text(checkout, R.id.tvTotal).endsWith("40.00"));

        tap(promos.getChildAt(0).findViewById(R.id.llPromoCodeView));
        // The listed promo takes 10%: 40.00 minus 4.00 gives the awaited 36.00.
        waitFor(() -> text(checkout, R.id.tvTotal).endsWith("36.00"));
        // Index 1 is the second fare request, the one made after the promo was picked.
        assertEquals("3", backend.requests(fareRequest).get(1).param("benefit_type"));
        assertEquals("10% off every ride", text(checkout, R.id.tvPromoApplied));
        assertTrue(text(checkout, R.id.tvDiscount).endsWith("4.00"));

        // Tapping the applied promo again asks for confirmation; confirming restores 40.00 and
        // hides the discount row.
        tap(promos.getChildAt(0).findViewById(R.id.llPromoCodeView));
        assertEquals("Are you sure you want to change the applied promo code?", dialogText(R.id.tvOptionsMessage));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOptionsPositive));
        waitFor(() -> text(checkout, R.id.tvTotal).endsWith("40.00"));
        assertEquals(View.GONE, checkout.findViewById(R.id.llDiscount).getVisibility());
    }
}
