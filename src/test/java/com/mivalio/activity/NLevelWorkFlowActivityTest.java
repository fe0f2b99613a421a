/*
 * Robolectric tests that drive the n-level activity from the catalogue home through category
 * levels to paged product lists, and then through cart changes, checkout, map-level selection, the
 * delivery-location filter, back navigation and error display. The setup marks the app as n-level,
 * loads the config fixture, clears the selected products, stores a filter location and address,
 * and signs a user in. The tests share the backend fixture's recorded requests, the cart held in
 * Dependencies and Paper storage. openHome asks CommonAPIUtils for the catalogue from a bare host
 * activity and launches the intent it starts; openLevel and products then click rows and launch
 * each started screen in turn. Every click is preceded by tick so that the app's double-tap guard
 * lets it through.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.adapters.NLevelProductsAdapter;
import com.mivalio.appdata.AppConfig;
import com.mivalio.appdata.Constants;
import com.mivalio.appdata.Dependencies;
import com.mivalio.backend.Backend;
import com.mivalio.backend.Tasks;
import com.mivalio.backend.Users;
import com.mivalio.location.LocationUtils;
import com.mivalio.models.ProductCatalogueData.Datum;
import com.mivalio.models.userdata.UserData;
import com.mivalio.utility.CommonAPIUtils;
import com.mivalio.utility.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.paperdb.Paper;

/**
 * Each test builds its screens from scratch on top of the state set in nLevelApp, so no activity
 * is shared between tests.
 */
public class NLevelWorkFlowActivityTest extends AppTestBase {
    /**
     * The signed-in user; revoking it in the backend makes later requests fail with the
     * session-expired message.
     */
    private Users.User user;
    private UserData userData;

    @Before
    public void nLevelApp() {
        // The config, the cart and the filter location must all be in place before any activity is
        // launched, because each screen reads them when it opens.
        Context app = RuntimeEnvironment.getApplication();
        AppConfig.setIsNLevelApp(app, true);
        AppConfig.saveConfig(app, new Gson().fromJson(Backend.data("app_config.json"), com.mivalio.models.appConfiguration.Datum.class));
        // Sets the shared selected-product list to null, so a test sees only the cart items it
        // adds itself.
        Dependencies.setSelectedProductsArrayList(null);
        // The latitude 12.975 stored here is the value the first catalogue request is expected to
        // send.
        LocationUtils.saveFilterLocation(app, LocationUtils.toLocation(12.9750, 77.6050));
        LocationUtils.setFilterAddress(app, "MG Road, Bengaluru");
        user = signedInUser();
        userData = userDataOf(user);
    }

    @Test
    public void opensTheCatalogueAndANextLevelWithItsParent() {
        // The home opens with the two top-level rows. Groceries shows an image; the second row
        // shows its secondary description.
        NLevelWorkFlowActivity home = openHome();
        assertEquals("Fresh Market", text(home, R.id.tvHeading));
        assertEquals(12.975, Double.parseDouble(backend.requests("get_app_catalogue").get(0).param("latitude")), 1e-9);
        assertEquals(2, list(home).getAdapter().getItemCount());
        View groceries = row(home, 0);
        assertEquals("Groceries", text(groceries, R.id.tvDescription1));
        assertEquals(View.VISIBLE, groceries.findViewById(R.id.rlNLevelImageParent).getVisibility());
        assertEquals("Across the city", text(row(home, 1), R.id.tvDescription2));

        // Tapping a row starts the next level for result with request code 518, level 1 and the
        // tapped row's id as the only parent.
        groceries.findViewById(R.id.llNLevelParent).performClick();
        ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(518, next.requestCode);
        assertEquals(1, next.intent.getIntExtra("category_level", 0));
        assertEquals(Arrays.asList(1), next.intent.getIntegerArrayListExtra("parent_id"));
        NLevelWorkFlowActivity level = launch(next.intent);
        assertEquals("Groceries", text(level, R.id.tvHeading));
        // The child categories load asynchronously, so the test waits until both rows are laid out
        // in the grid.
        waitFor(() -> list(level).getAdapter() != null && list(level).getChildCount() == 2);
        assertTrue(list(level).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("Fruits", text(row(level, 0), R.id.tvDescription1));
        assertEquals("Vegetables", text(row(level, 1), R.id.tvDescription1));
    }

    @Test
    public void aRecycledCategoryRowHidesTheImageOfACategoryWithoutOne() {
        NLevelWorkFlowActivity groceries = openLevel(openHome(), 0);
        waitFor(() -> list(groceries).getAdapter() != null && list(groceries).getChildCount() == 2);
        View fruits = row(groceries, 0);
        assertEquals(View.VISIBLE, fruits.findViewById(R.id.rlNLevelImageParent).getVisibility());
        assertEquals(View.GONE, row(groceries, 1).findViewById(R.id.rlNLevelImageParent).getVisibility());

        // Rebinding the holder that showed Fruits (which has an image) with Vegetables' data
        // checks that binding resets the image's visibility instead of keeping the old one.
        RecyclerView.ViewHolder holder = list(groceries).findViewHolderForAdapterPosition(0);
        list(groceries).getAdapter().bindViewHolder(holder, 1);
        assertEquals("Vegetables", text(holder.itemView, R.id.tvDescription1));
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rlNLevelImageParent).getVisibility());
    }

    @Test
    public void loadsProductsPageByPageWithCartQuantities() {
        // A Banana (id 102, category 11) with quantity 2 is put in the cart before the list opens,
        // so the row must show 2 taken from the cart.
        Dependencies.addCartItem(product("{\"product_id\":102,\"parent_category_id\":11,\"name\":\"Banana\",\"price\":2.5}", 2));
        NLevelWorkFlowActivity fruits = openProducts(0, 0);
        RecyclerView list = list(fruits);
        // Each scroll to the end may trigger the next page. The loop tries at most 20 times,
        // idling 100 ms each time, until three page requests have been made.
        for (int scrolls = 0; scrolls < 20 && backend.requests("get_products_for_category").size() < 3; scrolls++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idleFor(100);
        }
        // One more scroll after the last page shows that no fourth page is requested. The first
        // page gives 5 rows, the second brings the total to 7, and the third adds none, so the
        // pages are exactly 1, 2, 3.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idleFor(300);
        List<String> pages = new ArrayList<>();
        backend.requests("get_products_for_category").forEach(request -> pages.add(request.param("page_no")));
        assertEquals(Arrays.asList("1", "2", "3"), pages);
        assertEquals("11", backend.requests("get_products_for_category").get(0).param("parent_category_id"));
        assertEquals(7, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        // Row 1 is Banana; its quantity badge comes from the cart entry added above.
        View banana = row(fruits, 1);
        assertEquals("2", text(banana, R.id.tvProductQuantity));
        assertEquals(View.VISIBLE, banana.findViewById(R.id.tvProductQuantity).getVisibility());
        assertEquals(View.GONE, fruits.findViewById(R.id.rlNoProduct).getVisibility());
    }

    @Test
    public void aLaterPageKeepsTheScrollPosition() {
        NLevelWorkFlowActivity fruits = openProducts(0, 0);
        RecyclerView list = list(fruits);
        assertEquals(5, list.getAdapter().getItemCount());
        // Position 4 is the last of the first page's 5 rows. Reaching it loads page 2, and after
        // the 2 new rows are appended the first visible row must still be past the top.
        list.scrollToPosition(4);
        waitFor(() -> backend.requests("get_products_for_category").size() >= 2 && list.getAdapter().getItemCount() == 7);
        idleFor(300);
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void aFailedLaterPageKeepsTheLoadedProducts() {
        NLevelWorkFlowActivity fruits = openProducts(0, 0);
        RecyclerView list = list(fruits);
        // With the user revoked, the second page fails. The dialog shows the session message,
        // while the 5 loaded rows stay visible with no empty view and no loader.
        backend.users.revoke(user);
        list.scrollToPosition(4);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && backend.requests("get_products_for_category").size() == 2);
        assertEquals("Session expired. Please login again.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, fruits.findViewById(R.id.rlNoProduct).getVisibility());
        assertEquals(View.GONE, fruits.findViewById(R.id.rlNLevelWorkFlowLoader).getVisibility());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void addsAndRemovesProductsAndKeepsTheCart() {
        NLevelWorkFlowActivity groceries = openLevel(openHome(), 0);
        NLevelWorkFlowActivity fruits = products(openLevel(groceries, 0));
        assertEquals(View.VISIBLE, row(fruits, 0).findViewById(R.id.llButtonsLayout).getVisibility());
        assertEquals(View.GONE, row(fruits, 0).findViewById(R.id.tvProductQuantity).getVisibility());
        // The add button puts 1 in the cart and shows the total bar; plus then raises the quantity
        // to 2, and minus brings it back to 1.
        click(row(fruits, 0), R.id.tvAddButton);
        assertEquals("1", text(row(fruits, 0), R.id.tvProductQuantity));
        assertEquals(View.VISIBLE, fruits.findViewById(R.id.rlTotalQuantity).getVisibility());
        click(row(fruits, 0), R.id.ivAddButton);
        assertEquals("2", text(row(fruits, 0), R.id.tvProductQuantity));
        click(row(fruits, 0), R.id.ivMinusButton);
        assertEquals("1", text(row(fruits, 0), R.id.tvProductQuantity));

        // Row 2 is sold out, so its add button is disabled.
        View cherry = row(fruits, 2);
        assertEquals(View.VISIBLE, cherry.findViewById(R.id.tvSoldOut).getVisibility());
        assertFalse(cherry.findViewById(R.id.tvAddButton).isEnabled());
        // Row 4 accepts an add and one increment; the second increment is refused with the
        // cannot-add message and leaves it at 2. The cart total is then 1 + 2 = 3.
        click(row(fruits, 4), R.id.tvAddButton);
        click(row(fruits, 4), R.id.ivAddButton);
        click(row(fruits, 4), R.id.ivAddButton);
        assertEquals("2", text(row(fruits, 4), R.id.tvProductQuantity));
        assertTrue(snackbarText(fruits).contains(fruits.getString(R.string.cannot_add_product)));
        assertEquals("3 in your cart", text(fruits, R.id.tvTotalQuantity));

        // The cart is also written to Paper under this key, in the order the products were added:
        // Apple (101) first, then row 4 with quantity 2.
        ArrayList<Datum> stored = Paper.book().read("selected_product_list_v2");
        assertEquals(2, stored.size());
        assertEquals(101, (int) stored.get(0).getProductId());
        assertEquals(2, stored.get(1).getSelectedQuantity());

        // After going back and reopening the same level, row 0 still shows quantity 1, read from
        // the cart.
        fruits.onBackPressed();
        NLevelWorkFlowActivity again = products(openLevel(groceries, 0));
        assertEquals("1", text(row(again, 0), R.id.tvProductQuantity));
    }

    @Test
    public void theCartBarChecksOutAndACashOrderIsPlacedAfterADeclinedCard() throws Exception {
        AppConfig.setVertical(RuntimeEnvironment.getApplication(), Constants.VERTICAL_VALUE_FOR_PICK_DEL);
        // Stores one Visa card for the user, so the checkout lists exactly one card.
        postForm("add_cards_view", "access_token=" + user.accessToken + "&" + PaymentMethodActivityTest.VISA);
        NLevelWorkFlowActivity home = launch(afterSignIn(userData));
        waitFor(() -> list(home).getAdapter() != null && list(home).getChildCount() > 0);
        NLevelWorkFlowActivity fruits = products(openLevel(openLevel(home, 0), 0));
        // Apple at quantity 1 and Banana at quantity 2 make the bill 1 x 1.5 + 2 x 2.5 = 6.50, and
        // 3 items in the cart.
        click(row(fruits, 0), R.id.tvAddButton);
        click(row(fruits, 1), R.id.tvAddButton);
        click(row(fruits, 1), R.id.ivAddButton);

        MakePaymentActivity checkout = checkout(fruits);
        RecyclerView cards = checkout.findViewById(R.id.rvPaymentCardList);
        waitFor(() -> cards.getChildCount() == 1);
        // The card row is clicked right after the checkout opened, so time must pass first for the
        // double-tap guard.
        tick();
        cards.getChildAt(0).performClick();
        click(checkout.getWindow().getDecorView(), R.id.btnMakePayment);
        // The declined card returns to the home with the decline message; the cart keeps all 3
        // items and no task exists for the user.
        NLevelWorkFlowActivity declined = placed();
        assertEquals("The payment was declined", snackbarText(declined));
        assertEquals(3, Dependencies.getCartSize());
        assertTrue(Tasks.of(backend).listByUser(user.userId).isEmpty());

        checkout = checkout(declined);
        // The second attempt selects no card and places a cash order. That is the second
        // create_task request, with payment_method 8, and it empties the cart.
        click(checkout.getWindow().getDecorView(), R.id.btnMakePayment);
        NLevelWorkFlowActivity placed = placed();
        assertEquals(placed.getString(R.string.your_order_placed_successfully), snackbarText(placed));
        assertEquals(0, Dependencies.getCartSize());
        List<JsonObject> orders = Tasks.of(backend).listByUser(user.userId);
        assertEquals(1, orders.size());
        // The order's first custom field lists each line as quantity, name, line total and product
        // id, separated by tabs. Banana's total is 2 x 2.5 = 5.0.
        String lines = orders.get(0).getAsJsonObject("fields").getAsJsonArray("custom_field").get(0).getAsJsonObject().get("data").getAsString();
        String currency = Utils.getCurrencyCode();
        assertEquals("1X\tApple\t\t" + currency + "1.5\tProductID-101\n2X\tBanana\t\t" + currency + "5.0\tProductID-102", lines);
        // The job address is the stored filter address, not a card or profile address.
        assertEquals("MG Road, Bengaluru", orders.get(0).get("job_address").getAsString());
        assertEquals("8", backend.requests("create_task").get(1).param("payment_method"));
    }

    /** Taps the cart bar and opens the checkout it starts, once its bill is shown: the cart's sum, 1 x 1.5 + 2 x 2.5. */
    private static MakePaymentActivity checkout(NLevelWorkFlowActivity screen) {
        // The cart bar sits in the activity's layout, so the click is routed through the decor
        // view rather than a row.
        click(screen.getWindow().getDecorView(), R.id.rlTotalQuantity);
        MakePaymentActivity checkout = launch(started(MakePaymentActivity.class));
        // The bill is filled in asynchronously; waiting for its suffix " 6.50" ensures the
        // checkout has finished loading before any button is pressed.
        waitFor(() -> ((TextView) checkout.findViewById(R.id.tvTotal)).getText().toString().endsWith(" 6.50"));
        return checkout;
    }

    /** The n-level home that the checkout opens with the order's outcome. */
    private static NLevelWorkFlowActivity placed() {
        // Idling 100 ms lets the screen show its outcome snackbar before the caller reads it.
        NLevelWorkFlowActivity screen = launch(started(NLevelWorkFlowActivity.class));
        idleFor(100);
        return screen;
    }

    @Test
    public void mapLevelTogglesASingleSelection() {
        // Home row 1 then level row 0 leads to a map level: the map is shown, the action bar is
        // hidden, and the products scroll horizontally.
        NLevelWorkFlowActivity sizes = openProducts(1, 0);
        assertEquals(View.VISIBLE, sizes.findViewById(R.id.flNLevelMap).getVisibility());
        assertEquals(View.GONE, sizes.findViewById(R.id.rlActionBar).getVisibility());
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) list(sizes).getLayoutManager()).getOrientation());
        // Tapping an image selects only that product. Tapping another replaces it (201 becomes
        // 202), and tapping the selected one again empties the selection.
        click(row(sizes, 0), R.id.rlNLevelImageParent);
        assertEquals(Arrays.asList(201), cartIds());
        click(row(sizes, 1), R.id.rlNLevelImageParent);
        assertEquals(Arrays.asList(202), cartIds());
        click(row(sizes, 1), R.id.rlNLevelImageParent);
        assertEquals(Arrays.asList(), cartIds());
    }

    @Test
    public void deliveryLocationFilterReloadsTheCatalogue() {
        NLevelWorkFlowActivity home = openHome();
        assertEquals("MG Road, Bengaluru", text(home, R.id.tvFilterAddress));
        // The search bar opens the favourite-location picker for result with request code 513.
        home.findViewById(R.id.layoutSearch).performClick();
        ShadowActivity.IntentForResult search = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FavLocationActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(513, search.requestCode);
        // A Delhi result makes the home request the catalogue again at latitude 28.6315. The rows
        // change to Couriers and Pharmacy, and the new address is both stored and shown.
        Intent chosen = new Intent().putExtra("latitude", 28.6315).putExtra("longitude", 77.2167).putExtra("address", "Connaught Place, Delhi");
        shadowOf(home).receiveResult(search.intent, Activity.RESULT_OK, chosen);
        waitFor(() -> backend.requests("get_app_catalogue").size() == 2 && list(home).getChildCount() == 2
                && "Pharmacy".equals(text(row(home, 1), R.id.tvDescription1)));
        assertEquals(28.6315, Double.parseDouble(backend.requests("get_app_catalogue").get(1).param("latitude")), 1e-9);
        assertEquals("Couriers", text(row(home, 0), R.id.tvDescription1));
        assertEquals("Connaught Place, Delhi", LocationUtils.getFilterAddress(home));
        assertEquals("Connaught Place, Delhi", text(home, R.id.tvFilterAddress));

        row(home, 0).findViewById(R.id.llNLevelParent).performClick();
        Intent child = shadowOf(home).getNextStartedActivityForResult().intent;
        // A child level returning an older filter_address still reloads the catalogue (a third
        // request), but the address already shown is kept.
        shadowOf(home).receiveResult(child, Activity.RESULT_OK, new Intent().putExtra("filter_address", "Old address"));
        waitFor(() -> backend.requests("get_app_catalogue").size() == 3);
        assertEquals("Connaught Place, Delhi", text(home, R.id.tvFilterAddress));
    }

    @Test
    public void fillsTheFilterAddressFromTheStoredLocation() {
        // An empty stored address leaves the field blank until a location arrives.
        LocationUtils.setFilterAddress(RuntimeEnvironment.getApplication(), "");
        NLevelWorkFlowActivity home = openHome();
        assertEquals("", text(home, R.id.tvFilterAddress));
        // The location update makes exactly one reverse-geocode request; the address it returns is
        // both stored and shown.
        home.onLocationChanged(LocationUtils.toLocation(12.9750, 77.6050), 2);
        waitFor(() -> !text(home, R.id.tvFilterAddress).isEmpty());
        assertEquals(text(home, R.id.tvFilterAddress), LocationUtils.getFilterAddress(home));
        assertEquals(1, backend.requests("maps/reverse_geocode").size());
    }

    @Test
    public void backReturnsTheFilterFromALevelAndExitsTheFirstScreenOnTheSecondPress() {
        NLevelWorkFlowActivity home = openHome();
        NLevelWorkFlowActivity level = openLevel(home, 0);
        // The level's back button finishes it with RESULT_OK and hands back the current filter
        // address.
        level.findViewById(R.id.ibBack).performClick();
        assertTrue(level.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(level).getResultCode());
        assertEquals("MG Road, Bengaluru", shadowOf(level).getResultIntent().getStringExtra("filter_address"));

        tick();
        // On the home, the back button opens the start drawer instead of leaving, and settle plays
        // the slide to its end.
        home.findViewById(R.id.ibBack).performClick();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The first back press only closes the open drawer. The next shows the tap-again hint
        // without finishing, and only the press after that finishes the home.
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(home.isFinishing());
        assertTrue(snackbarText(home).contains(home.getString(R.string.tap_again_to_exit_text)));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void showsTheEmptyViewForNoDataAndOtherFailuresInADialog() {
        NLevelWorkFlowActivity groceries = openLevel(openHome(), 0);
        // The Vegetables level gets no rows: it shows the empty view and hides the list, without a
        // dialog.
        NLevelWorkFlowActivity vegetables = openLevel(groceries, 1);
        waitFor(() -> vegetables.findViewById(R.id.rlNoProduct).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(vegetables).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        backend.users.revoke(user);
        // With the user revoked, the failure is shown in a dialog with the session message, and
        // the empty view is shown as well.
        NLevelWorkFlowActivity fruits = openLevel(groceries, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Session expired. Please login again.", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(View.VISIBLE, fruits.findViewById(R.id.rlNoProduct).getVisibility());
    }

    /** The home as the app opens it once the catalogue request of getSuperCategories' n-level branch answers. */
    private NLevelWorkFlowActivity openHome() {
        // getAppCatalogue needs an activity to start the home from, so a bare set-up activity
        // serves as its host.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonAPIUtils.getAppCatalogue("fresh market", host, userData, false);
        // The array holds the started intent, because a lambda cannot assign to a plain local
        // variable.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted(host)) != null);
        NLevelWorkFlowActivity home = launch(started[0]);
        waitFor(() -> list(home).getAdapter() != null && list(home).getChildCount() > 0);
        return home;
    }

    private NLevelWorkFlowActivity openLevel(NLevelWorkFlowActivity screen, int position) {
        // The previous click may have been moments ago, so time is advanced before this one for
        // the guard to pass.
        tick();
        row(screen, position).findViewById(R.id.llNLevelParent).performClick();
        NLevelWorkFlowActivity level = launch(shadowOf(screen).getNextStartedActivityForResult().intent);
        // Idling runs the tasks the new level posts while it is created, so its request is under
        // way when the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
        return level;
    }

    /** The products under the home's row and that level's row. */
    private NLevelWorkFlowActivity openProducts(int homeRow, int levelRow) {
        return products(openLevel(openLevel(openHome(), homeRow), levelRow));
    }

    private NLevelWorkFlowActivity products(NLevelWorkFlowActivity products) {
        // A level page first opens like a category page. The wait ends only once the list has
        // switched to the products adapter and laid out rows.
        waitFor(() -> list(products).getAdapter() instanceof NLevelProductsAdapter && list(products).getChildCount() > 0);
        return products;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.rvNLevelWorkFlowList);
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        View[] row = new View[1];
        waitFor(() -> {
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
            // each attempt scrolls first and retries until the holder exists.
            list.scrollToPosition(position);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            row[0] = holder == null ? null : holder.itemView;
            return holder != null;
        });
        return row[0];
    }

    private static void click(View row, int id) {
        // The guard window is passed before the click, and 400 ms of idling afterwards lets the
        // cart, the quantity badge and any snackbar update.
        tick();
        row.findViewById(id).performClick();
        idleFor(400);
    }

    /** Runs the drawer's slide to its end, as the frames of a device would. */
    private static void settle(DrawerLayout drawer) {
        // Sixty 16 ms frames, about 960 ms, each advancing the drawer's scroller, are enough for
        // the open or close to finish.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Lets the app's double-tap guard pass the next click. */
    private static void tick() {
        // Advances the main looper by 1100 ms without a click in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String snackbarText(Activity activity) {
        TextView snackbar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns an empty string when no snackbar is shown, so contains and equals checks fail
        // with a clear message instead of a null error.
        return snackbar == null ? "" : snackbar.getText().toString();
    }

    private static List<Integer> cartIds() {
        List<Integer> ids = new ArrayList<>();
        // Product ids in the order they are held in the cart; an empty cart gives an empty list.
        for (Datum datum : Dependencies.getSelectedProductsArrayList()) {
            ids.add(datum.getProductId());
        }
        return ids;
    }

    /**
     * Builds a catalogue product from JSON and sets its selected quantity, so it can be put in the
     * cart as if it had been added that many times.
     */
    static Datum product(String json, int quantity) {
        Datum datum = new Gson().fromJson(json, Datum.class);
        datum.setSelectedQuantity(quantity);
        return datum;
    }
}
