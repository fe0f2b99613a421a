/*
 * Tests the cart held in Dependencies. Adding a product whose id is already present replaces its
 * line in place, and quantity zero removes that line or adds nothing; the list is also written to
 * Paper storage. It also checks how a parent category's lines are cleared for single selection.
 * Each test starts from an empty cart, with products built from JSON that sets only id, parent and
 * price.
 */
package com.mivalio.appdata;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.mivalio.AppTestBase;
import com.mivalio.models.ProductCatalogueData.Datum;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.paperdb.Paper;

public class CartTest extends AppTestBase {

    @Before
    public void emptyCart() {
        // Null resets the shared cart so one test never sees another's lines.
        Dependencies.setSelectedProductsArrayList(null);
    }

    @Test
    public void replacesInPlaceRemovesAtZeroAndAddsNoEmptyLine() {
        Dependencies.addCartItem(product(1, 11, 2.0, 1));
        Dependencies.addCartItem(product(2, 11, 3.0, 1));
        Dependencies.addCartItem(product(1, 11, 2.0, 3));
        // Product 1 keeps its first position with quantity 3. Size counts units (3 + 1 = 4), and
        // the subtotal is 3 × 2.0 + 1 × 3.0 = 9.0.
        assertEquals(Arrays.asList("1x3", "2x1"), lines(Dependencies.getSelectedProductsArrayList()));
        assertEquals(4, Dependencies.getCartSize());
        assertEquals(9.0, Dependencies.getProductListSubtotal(), 1e-9);

        Dependencies.addCartItem(product(2, 11, 3.0, 0));
        Dependencies.addCartItem(product(3, 11, 1.0, 0));
        assertEquals(Arrays.asList("1x3"), lines(Dependencies.getSelectedProductsArrayList()));
        // The stored copy under selected_product_list_v2 matches the list in memory.
        assertEquals(Arrays.asList("1x3"), lines(Paper.book().read("selected_product_list_v2")));
    }

    @Test
    public void singleSelectionClearsOnlyTheParentsLines() {
        Dependencies.addCartItem(product(1, 11, 2.0, 1));
        Dependencies.addCartItem(product(201, 21, 3.0, 1));
        ArrayList<Datum> shown = new ArrayList<>(Arrays.asList(product(201, 21, 3.0, 1), product(202, 21, 5.0, 0)));
        // Removes the cart lines of parent 21 and zeroes the shown list's quantities, leaving
        // parent 11's line.
        Dependencies.removeSelectedProductListByParentId(new ArrayList<>(Arrays.asList(21)), shown);
        assertEquals(Arrays.asList("1x1"), lines(Dependencies.getSelectedProductsArrayList()));
        assertEquals(Arrays.asList("201x0", "202x0"), lines(shown));

        // With no parent ids at all, the remaining parent-11 line is cleared as well.
        Dependencies.removeSelectedProductListByParentId(new ArrayList<>(), shown);
        assertEquals(0, Dependencies.getCartSize());
    }

    private static Datum product(int id, int parentId, double price, int quantity) {
        // Only these three fields are set from JSON; the quantity comes from setSelectedQuantity.
        Datum datum = new Gson().fromJson("{\"product_id\":" + id + ",\"parent_category_id\":" + parentId + ",\"price\":" + price + "}", Datum.class);
        datum.setSelectedQuantity(quantity);
        return datum;
    }

    private static List<String> lines(List<Datum> cart) {
        List<String> lines = new ArrayList<>();
        for (Datum datum : cart) {
            // Each line reads id x quantity, for example 1x3.
            lines.add(datum.getProductId() + "x" + datum.getSelectedQuantity());
        }
        return lines;
    }
}
