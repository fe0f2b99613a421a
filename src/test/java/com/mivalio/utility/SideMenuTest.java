/*
 * Tests the taxi home's side drawer. It opens to show the signed-in user's name, and each menu
 * item starts its screen. Logout clears the access token once confirmed, and items the saved
 * config turns off are hidden. It also checks back handling: back closes an open drawer, the next
 * back shows a tap-again snackbar, and a further back finishes the screen. settle moves drawer
 * animations on, and opened reads which screen an item's tap started.
 */
package com.mivalio.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.hippo.HippoConfig;
import com.mivalio.R;
import com.mivalio.TaxiTestBase;
import com.mivalio.activity.AllTasksActivity;
import com.mivalio.activity.CheckEmailActivity;
import com.mivalio.activity.CustomerWalletActivity;
import com.mivalio.activity.PaymentMethodActivity;
import com.mivalio.activity.ProfileActivity;
import com.mivalio.activity.ReferActivity;
import com.mivalio.activity.TaxiHomeActivity;
import com.mivalio.appdata.Dependencies;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SideMenuTest extends TaxiTestBase {

    /** Lets the drawer's slide run to its end, as drawing frames would. */
    private static void settle(DrawerLayout drawer) {
        // 40 frames of 20 ms, 800 ms of clock in all, each followed by computeScroll so the drawer
        // applies its slide as a drawn frame would.
        for (int frame = 0; frame < 40; frame++) {
            idleFor(20);
            drawer.computeScroll();
        }
    }

    private static String opened(TaxiHomeActivity home, int item) {
        tap(home.findViewById(item));
        Intent intent = nextStarted(home);
        // The class name of the screen the tap started.
        return intent.getComponent().getClassName();
    }

    @Test
    public void theMenuShowsTheUserAndOpensTheScreenOfEachItem() {
        // Chat is enabled so its item shows alongside the others.
        saveConfig(config -> config.addProperty("is_hippo_chat_enabled", 1));
        TaxiHomeActivity home = openHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        tap(home.findViewById(R.id.rlMenu));
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Asha Rao", ((TextView) home.findViewById(R.id.slider_tv_name)).getText().toString());
        for (int item : new int[]{R.id.tvPaymentMethod, R.id.tvAllOrders, R.id.tvWallet, R.id.llHippoChat, R.id.tvReferalAndEarn}) {
            assertEquals(View.VISIBLE, home.findViewById(item).getVisibility());
        }

        assertEquals(AllTasksActivity.class.getName(), opened(home, R.id.tvAllOrders));
        assertEquals(PaymentMethodActivity.class.getName(), opened(home, R.id.tvPaymentMethod));
        assertEquals(ReferActivity.class.getName(), opened(home, R.id.tvReferalAndEarn));
        tap(home.findViewById(R.id.tvWallet));
        Intent wallet = nextStarted(home);
        assertEquals(CustomerWalletActivity.class.getName(), wallet.getComponent().getClassName());
        // The wallet screen receives 10 as VALUE_PAYMENT.
        assertEquals(10L, wallet.getLongExtra("VALUE_PAYMENT", 0));
        // The chat item opens a conversation list through the chat library instead of starting an
        // activity, so the test checks that the list count grows by one.
        int chats = HippoConfig.getInstance().getOpenedConversationLists().size();
        tap(home.findViewById(R.id.llHippoChat));
        assertEquals(chats + 1, HippoConfig.getInstance().getOpenedConversationLists().size());
        tap(home.findViewById(R.id.rlFleetImage));
        // Profile is started for a result, so it is read from the for-result queue.
        assertEquals(ProfileActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Logout asks first; confirming opens the email check screen and empties the stored access
        // token.
        tap(home.findViewById(R.id.ivLogout));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnOptionsPositive).performClick();
        assertEquals(CheckEmailActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertEquals("", Dependencies.getAccessToken(home));
    }

    @Test
    public void itemsTheConfigDisablesAreHiddenBackClosesTheMenuAndTwoBacksExit() {
        saveConfig(config -> {
            config.addProperty("is_referral_required", 0);
            config.addProperty("is_customer_wallet", 0);
            config.addProperty("is_hippo_chat_enabled", 0);
        });
        TaxiHomeActivity home = openHome();
        // Each item the config turned off is GONE before the drawer is ever opened.
        for (int item : new int[]{R.id.tvWallet, R.id.llHippoChat, R.id.tvReferalAndEarn}) {
            assertEquals(View.GONE, home.findViewById(item).getVisibility());
        }
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        // Tapping the home item closes the drawer.
        tap(home.findViewById(R.id.tvSliderHome));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        // Back with the drawer open only closes the drawer and keeps the screen.
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());

        // The next back only warns with a snackbar; a second back in a row finishes the home.
        home.onBackPressed();
        assertEquals(home.getString(R.string.tap_again_to_exit_text), snackbarText(home));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
