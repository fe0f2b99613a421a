/*
 * Tests of the table editor screen, opened with a Table custom field and an is_edit_task flag.
 * tableField seeds tasks for the signed-in user and converts the first task's Table field into an
 * Item with Gson; open and controllerFor launch the screen with it. Rows live in the rvCheckList
 * recycler, and each row's llTablesItems holds one cell per column, which cells and value reach
 * after forcing a layout. Read-only mode hides the save and add controls; edit mode adds and
 * deletes rows, fills a location cell through GetAddress, and returns the saved Item, whose fleet
 * data parses as TableData.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivalio.AppTestBase;
import com.mivalio.R;
import com.mivalio.backend.Tasks;
import com.mivalio.models.subtask.TableData;
import com.mivalio.models.userdata.Item;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SubTaskActivityTest extends AppTestBase {

    /** The seeded Table field, as the details page reads it. */
    private Item tableField() {
        // Reads the first task of the seeded result and returns its first field whose data_type is
        // "Table"; if there is none the test fails with an AssertionError.
        JsonObject task = Tasks.of(backend).seed(signedInUser().userId).get(0).get(0);
        for (JsonElement field : task.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (field.getAsJsonObject().get("data_type").getAsString().equals("Table")) {
                return new Gson().fromJson(field, Item.class);
            }
        }
        throw new AssertionError("no table field");
    }

    private SubTaskActivity open(Item item, boolean isEditTask) {
        return controllerFor(item, isEditTask).get();
    }

    /**
     * Returns the controller rather than the activity, so a test can recreate the screen.
     */
    private static ActivityController<SubTaskActivity> controllerFor(Item item, boolean isEditTask) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubTaskActivity.class);
        intent.putExtra(Item.class.getName(), item);
        intent.putExtra("is_edit_task", isEditTask);
        return Robolectric.buildActivity(SubTaskActivity.class, intent).setup();
    }

    private static ViewGroup cells(SubTaskActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.rvCheckList);
        // measure(0, 0) passes unspecified specs, and layout gives a 1080 by 4000 frame, so the
        // recycler creates the row holders; without it findViewHolderForAdapterPosition returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.llTablesItems);
    }

    private static TextView value(SubTaskActivity activity, int row, int column) {
        // In the seeded table, column 0 holds text and column 1 a location, both shown in
        // tvTableValue.
        return cells(activity, row).getChildAt(column).findViewById(R.id.tvTableValue);
    }

    @Test
    public void readOnlyTableFromTheDetailsPage() {
        SubTaskActivity activity = open(tableField(), false);
        // The heading shows the field name as stored, underscore included.
        assertEquals("Order_items", ((TextView) activity.findViewById(R.id.tvHeading)).getText().toString());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvCheckList)).getAdapter().getItemCount());
        assertEquals("Rice 5 kg", value(activity, 0, 0).getText().toString());
        assertEquals("Gate 2", value(activity, 0, 1).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.header_option).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnAddItem).getVisibility());
    }

    @Test
    public void editAddsAndDeletesRowsPicksALocationAndSaves() {
        SubTaskActivity activity = open(tableField(), true);
        // Add appends an empty row at position 1; tapping its second cell opens GetAddress for
        // result with position 1, and the position in the result decides which row shows "Gate 5".
        tap(activity.findViewById(R.id.btnAddItem));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rvCheckList)).getAdapter().getItemCount());
        value(activity, 1, 0).setText("Milk 2 l");
        tap(cells(activity, 1).getChildAt(1).findViewById(R.id.rlTableFieldParent));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GetAddress.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("position", -1));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("position", 1).putExtra("selected_address", "Gate 5")
                .putExtra("selected_latlng", new LatLng(12.95, 77.61)));
        assertEquals("Gate 5", value(activity, 1, 1).getText().toString());

        // Called only for its layout pass, so a holder exists at position 0 after the result
        // changed the list.
        cells(activity, 0);
        // Deleting row 0 removes the seeded row, leaving the new row as the only one, so the saved
        // body has one row.
        tap(((RecyclerView) activity.findViewById(R.id.rvCheckList)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.ivDeleteTableItem));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvCheckList)).getAdapter().getItemCount());

        tap(activity.findViewById(R.id.header_option));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Item saved = (Item) shadowOf(activity).getResultIntent().getSerializableExtra(Item.class.getName());
        // The saved fleet data is JSON for TableData; the text cell is read with getVal("") and
        // the location cell with getLoc.
        TableData table = new Gson().fromJson(saved.getFleetDataString(), TableData.class);
        assertEquals(1, table.getBody().size());
        assertEquals("Milk 2 l", table.getBody().get(0).get(0).getVal(""));
        assertEquals("Gate 5", table.getBody().get(0).get(1).getLoc());

        // Reopening read-only from the saved Item shows the edited value, so the saved data is
        // what the screen reads back.
        SubTaskActivity reopened = open(saved, false);
        assertEquals("Milk 2 l", value(reopened, 0, 0).getText().toString());
    }

    @Test
    public void aTableFieldWithoutDataOpensForEditingAndSaves() {
        // With both data and fleet data null, edit mode still shows save, and saving still
        // finishes with RESULT_OK.
        Item item = tableField();
        item.setData(null);
        item.setFleetData(null);
        SubTaskActivity activity = open(item, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_option).getVisibility());
        tap(activity.findViewById(R.id.header_option));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void editingGoesOnAfterTheScreenIsRecreated() {
        // recreate destroys and rebuilds the activity, so edit mode must still show the save and
        // add controls, and saving must still work.
        ActivityController<SubTaskActivity> controller = controllerFor(tableField(), true);
        controller.recreate();
        SubTaskActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_option).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAddItem).getVisibility());
        tap(activity.findViewById(R.id.header_option));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void saveRequiresTheMandatoryColumns() {
        SubTaskActivity activity = open(tableField(), true);
        // The new row is left empty, so save is refused: the screen stays open and no result
        // intent is set.
        tap(activity.findViewById(R.id.btnAddItem));
        tap(activity.findViewById(R.id.header_option));
        assertFalse(activity.isFinishing());
        // Idling the main looper runs the queued work that shows the snackbar, so its text view
        // exists in the decor view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView snackbar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.please_fill_all_mandatory_fields), snackbar.getText().toString());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
