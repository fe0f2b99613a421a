/*
 * Tests the customer wallet screen and the add-money flow against the fake backend. Setup signs a
 * user in, saves the configuration and registers one card by posting the VISA form, so the payment
 * list shows a single card with id card_1. addMoney charges that card directly through the backend
 * form. The Billing answer decides whether a charge counts as paid, and the first test sets PAID
 * before loading its history. The second test walks from the wallet to the payment methods, then
 * to the amount screen, and back to a refreshed wallet.
 */
package com.mivalio.activity;

import static com.mivalio.activity.PaymentMethodActivityTest.VISA;
import static com.mivalio.activity.PaymentMethodActivityTest.fromSideMenu;
import static com.mivalio.activity.PaymentMethodActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.backend.Billing;
import com.mivalio.backend.Users;
import com.mivalio.models.userdata.UserData;

import org.junit.Before;
import org.junit.Test;

public class CustomerWalletActivityTest extends AppTestBase {
    private Users.User user;
    private UserData userData;

    @Before
    public void signInWithACard() throws Exception {
        user = signedInUser();
        saveAppConfig();
        userData = userDataOf(user);
        // VISA is the card form shared with PaymentMethodActivityTest; later asserts expect the
        // stored card as card_1.
        postForm("add_cards_view", "access_token=" + user.accessToken + "&" + VISA);
    }

    private String addMoney(String amount) throws Exception {
        return postForm("add_money_to_wallet", "access_token=" + user.accessToken + "&card_id=card_1&payment_method=2&amount=" + amount);
    }

    @Test
    public void showsTheBalanceAndLoadsTheHistoryPageByPage() throws Exception {
        // With PAID, every posted amount is credited.
        Billing.of(backend).answer(Billing.Answer.PAID);
        // Amounts 1 to 25 add up to 325, the balance asserted below; 25 entries exceed one page of
        // 20.
        for (int i = 1; i <= 25; i++) {
            addMoney(String.valueOf(i));
        }
        CustomerWalletActivity wallet = fromSideMenu(R.id.tvWallet, userData);
        RecyclerView history = wallet.findViewById(R.id.rvWalletTransactions);
        // The first history page holds 20 entries.
        waitFor(() -> history.getAdapter().getItemCount() == 20);
        assertTrue(text(wallet, R.id.tvWalletBalance).endsWith("325.00"));
        // Gives the list a real size so position 0 gets a view to read.
        history.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        history.layout(0, 0, 480, 800);
        View newest = history.getLayoutManager().findViewByPosition(0);
        // Position 0 is the newest credit, 25, whose closing balance is the full 325.
        assertEquals("+25.0", ((TextView) newest.findViewById(R.id.tvWalletPaymentChange)).getText().toString());
        assertEquals("Closing Balance is 325.0", ((TextView) newest.findViewById(R.id.tvWalletClosingBalance)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.tvTransactionOrderId)).getText().toString().startsWith("Order "));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.tvAddTransaction).getVisibility());

        // Scrolls until a second get_wallet request appears. The 50-round cap keeps a missing page
        // load from looping forever.
        for (int i = 0; i < 50 && backend.requests("get_wallet").size() < 2; i++) {
            history.scrollBy(0, 2000);
            idleFor(50);
        }
        waitFor(() -> history.getAdapter().getItemCount() == 25);
        // The second page skips the 20 entries already shown and asks for up to 20 more, which
        // brings the total to 25.
        assertEquals("20", backend.requests("get_wallet").get(1).param("skip"));
        assertEquals("20", backend.requests("get_wallet").get(1).param("limit"));
        assertEquals(View.GONE, wallet.findViewById(R.id.tvNoTransactions).getVisibility());
    }

    @Test
    public void addsMoneyWithACardOnlyWhenTheBillingSaysPaid() {
        CustomerWalletActivity wallet = fromSideMenu(R.id.tvWallet, userData);
        // A new wallet has no history, so the empty text shows.
        waitFor(() -> wallet.findViewById(R.id.tvNoTransactions).getVisibility() == View.VISIBLE);
        tap(wallet.findViewById(R.id.tvAddMoney));
        // Add money opens the payment methods for a result, flagged as coming from the wallet;
        // that screen hides the promo section.
        Intent choose = shadowOf(wallet).getNextStartedActivityForResult().intent;
        assertTrue(choose.getBooleanExtra("from_customer_wallet", false));
        PaymentMethodActivity payments = launch(choose);
        assertEquals(View.GONE, payments.findViewById(R.id.vPromos).getVisibility());
        RecyclerView cards = payments.findViewById(R.id.rvPaymentCardList);
        waitFor(() -> cards.getChildCount() == 1);
        // Tapping the only card opens the amount screen and finishes the card list.
        tap(cards.getChildAt(0));
        AddWalletMoneyActivity add = launch(nextStarted(payments));
        assertTrue(payments.isFinishing());
        assertEquals("Your current wallet balance is 0.0", text(add, R.id.tvAddMoneyBalance));

        ((EditText) add.findViewById(R.id.metWalletAddMoneyAmount)).setText("0");
        tap(add.findViewById(R.id.tvConfirm));
        waitFor(() -> backend.requests("add_money_to_wallet").size() == 1);
        ((EditText) add.findViewById(R.id.metWalletAddMoneyAmount)).setText("150");
        tap(add.findViewById(R.id.tvConfirm));
        waitFor(() -> backend.requests("add_money_to_wallet").size() == 2);
        idleFor(300);
        Intent started = nextStarted(add);
        assertTrue(started == null || !started.getComponent().getClassName().equals(CustomerWalletActivity.class.getName()));
        assertFalse(add.isFinishing());

        // Once the billing answers PAID, the same tap finishes the screen, charges card_1, and
        // reopens the wallet with is_updated.
        Billing.of(backend).answer(Billing.Answer.PAID);
        tap(add.findViewById(R.id.tvConfirm));
        waitFor(add::isFinishing);
        assertEquals("card_1", backend.requests("add_money_to_wallet").get(2).param("card_id"));
        Intent reopened = nextStarted(add);
        assertTrue(reopened.getBooleanExtra("is_updated", false));
        CustomerWalletActivity updated = launch(reopened);
        // The reopened wallet loads the new 150.00 balance and a single history entry.
        waitFor(() -> text(updated, R.id.tvWalletBalance).endsWith("150.00"));
        RecyclerView history = updated.findViewById(R.id.rvWalletTransactions);
        waitFor(() -> history.getAdapter().getItemCount() == 1);
    }
}
