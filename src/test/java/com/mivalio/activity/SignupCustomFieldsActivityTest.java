/*
 * Robolectric tests of the signup custom fields screen, built for a signed-in user whose signup
 * template is loaded from a stored JSON fixture and whose registration status is 2. The tests
 * reach fields through the rows of llSignupCustomFields by index and through the activity's item
 * list. The first test fills required fields one by one: each refused submit names the next
 * missing field, and the last submit opens the home screen and stores the entered data in the
 * user's template. The other tests check that stored values come back unchanged, that a recycled
 * adapter row rebinds to its new field, and that the phone, date and image pickers write into the
 * items.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.mivalio.R;
import com.mivalio.adapters.SignupCustomFieldsAdapter;
import com.mivalio.backend.Backend;
import com.mivalio.backend.Users;
import com.mivalio.customviews.CustomFieldDocumentView;
import com.mivalio.customviews.SignupCustomFieldCheckbox;
import com.mivalio.customviews.SignupCustomFieldChecklist;
import com.mivalio.customviews.SignupCustomFieldConditionalView;
import com.mivalio.customviews.SignupCustomFieldImageView;
import com.mivalio.customviews.SignupCustomFieldTextView;
import com.mivalio.fragment.picker.DatePickerFragment;
import com.mivalio.models.userdata.Item;
import com.mivalio.models.userdata.UserData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

public class SignupCustomFieldsActivityTest extends AccountTestBase {
    private Users.User user;
    private SignupCustomFieldsActivity activity;
    private ViewGroup rows;

    /**
     * The activity sees the user only through the UserData extra, so the template and status must
     * be set before userDataOf is called.
     */
    @Before
    public void userWithTheTemplateToFill() {
        user = signedInUser();
        user.signupTemplateData = Backend.data("signup_template.json").getAsJsonArray();
        user.registrationStatus = 2;
        Intent intent = new Intent(context, SignupCustomFieldsActivity.class).putExtra(UserData.class.getName(), userDataOf(user));
        activity = Robolectric.buildActivity(SignupCustomFieldsActivity.class, intent).setup().get();
        rows = activity.findViewById(R.id.llSignupCustomFields);
    }

    @Test
    public void eachShownFieldGetsTheViewOfItsTypeAndTheRequiredOnesAreCheckedBeforeSending() {
        List<Item> items = activity.getItems();
        // The recycler test finds the item at position 11 hidden, and adding one item puts it at
        // item index 12 but row 11, so rows 0 to 10 line up with items 0 to 10.
        assertEquals(11, rows.getChildCount());
        // Expected view class for each item index; the assertion message is the item's display
        // name, so a mismatch names the field.
        Class<?>[] views = {SignupCustomFieldTextView.class, SignupCustomFieldTextView.class, SignupCustomFieldTextView.class,
                SignupCustomFieldTextView.class, SignupCustomFieldTextView.class, SignupCustomFieldCheckbox.class, SignupCustomFieldCheckbox.class,
                SignupCustomFieldConditionalView.class, SignupCustomFieldChecklist.class, SignupCustomFieldImageView.class, CustomFieldDocumentView.class};
        for (int i = 0; i < views.length; i++) {
            assertEquals(items.get(i).getDisplayName(), views[i], items.get(i).getListener().getView().getClass());
        }

        // The test expects refusals in template order: filling the field named in one snackbar
        // must make the next submit name the following required field.
        submitRefused("Company Name is required");
        typeInto(rows.getChildAt(0), "Mivalio Ltd");
        submitRefused("Vehicle is required");
        // The conditional field shows a spinner; calling its listener directly with position 1
        // selects the second entry, which the item stores as "Car".
        Spinner vehicle = rows.getChildAt(7).findViewById(R.id.spnCustomFieldValues);
        AdapterView.OnItemSelectedListener listener = vehicle.getOnItemSelectedListener();
        listener.onItemSelected(vehicle, new View(activity), 1, 1);
        assertEquals("Car", items.get(7).getData());
        // Choosing a vehicle adds a required plate field inside the same row, so the plate text
        // goes into the EditText found in row 7.
        submitRefused("Plate is required");
        typeInto(rows.getChildAt(7), "KA01AB1234");
        // Tapping rlParent toggles the first checkbox row, which appears in the sent template as
        // data "true", and clicking the first checklist entry marks it checked.
        tap(rows.getChildAt(5).findViewById(R.id.rlParent));
        ((CheckBox) ((ViewGroup) rows.getChildAt(8).findViewById(R.id.llChecklistEntries)).getChildAt(0)).performClick();

        // The submit request runs asynchronously, so the test waits for the started activity
        // before reading it.
        tap(activity.findViewById(R.id.btnSubmitCustomFields));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TaxiHomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // A completed submit moves the registration status from 2 to 1 and stores the sent
        // template on the user, so the contains checks read user.signupTemplateData.
        assertEquals(1, user.registrationStatus);
        String sent = user.signupTemplateData.toString();
        // Substring checks on the serialized JSON do not depend on the order or indexes of the
        // stored array.
        assertTrue(sent, sent.contains("\"data\":\"Mivalio Ltd\""));
        assertTrue(sent, sent.contains("\"data\":\"KA01AB1234\""));
        assertTrue(sent, sent.contains("\"data\":\"true\""));
        assertTrue(sent, sent.contains("{\"value\":\"Child seat\",\"check\":true}"));
    }

    /**
     * Values with underscores, mixed case and a URL path must show in the EditText and stay in the
     * item unchanged when the screen is built from a stored template.
     */
    @Test
    public void storedTextEmailAndUrlValuesShowAndStayAsTheyWere() {
        user.signupTemplateData.get(0).getAsJsonObject().addProperty("data", "Mivalio_Logistics Ltd");
        user.signupTemplateData.get(2).getAsJsonObject().addProperty("data", "Ops_Team@Mivalio.example");
        user.signupTemplateData.add(JsonParser.parseString("{\"label\": \"website\", \"display_name\": \"Website\", \"data_type\": \"URL\","
                + " \"data\": \"https://mivalio.example/Docs/Rate_Card.pdf\", \"required\": 0, \"app_side\": \"1\"}"));
        // A second activity is built because the one from setup was created before these template
        // edits.
        Intent intent = new Intent(context, SignupCustomFieldsActivity.class).putExtra(UserData.class.getName(), userDataOf(user));
        SignupCustomFieldsActivity filled = Robolectric.buildActivity(SignupCustomFieldsActivity.class, intent).setup().get();
        ViewGroup filledRows = filled.findViewById(R.id.llSignupCustomFields);
        List<Item> items = filled.getItems();
        assertEquals("Mivalio_Logistics Ltd", find(filledRows.getChildAt(0), EditText.class).getText().toString());
        assertEquals("Mivalio_Logistics Ltd", items.get(0).getData());
        assertEquals("Ops_Team@Mivalio.example", find(filledRows.getChildAt(2), EditText.class).getText().toString());
        assertEquals("Ops_Team@Mivalio.example", items.get(2).getData());
        assertEquals("https://mivalio.example/Docs/Rate_Card.pdf", find(filledRows.getChildAt(11), EditText.class).getText().toString());
        assertEquals("https://mivalio.example/Docs/Rate_Card.pdf", items.get(12).getData());
    }

    /**
     * Row 11 belongs to a hidden field, so its name label is GONE; rebinding that same holder to
     * position 0 must make the label visible again and show that field's name, so a reused row
     * does not keep the hidden state.
     */
    @Test
    public void aRecycledNameRowOfAHiddenFieldShowsTheShownFieldItIsBoundTo() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new SignupCustomFieldsAdapter(activity, activity.getItems(), userDataOf(user)));
        // Exact specs of 1000 by 5000 pixels make the layout manager create holders down to
        // position 11, so findViewHolderForAdapterPosition does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        RecyclerView.ViewHolder hidden = list.findViewHolderForAdapterPosition(11);
        assertEquals(View.GONE, hidden.itemView.findViewById(R.id.tvCustomField).getVisibility());

        list.getAdapter().bindViewHolder(hidden, 0);
        TextView name = hidden.itemView.findViewById(R.id.tvCustomField);
        assertEquals("Company name", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
    }

    @Test
    public void thePhoneDateAndImageFieldsFillThroughTheirPickers() throws Exception {
        List<Item> items = activity.getItems();
        tap(rows.getChildAt(3).findViewById(R.id.llCountryCode));
        // Choosing India sets the code +91, so the phone item stores the code followed by the
        // typed digits: "+91" + "9876543210" = "+919876543210".
        pickCountry(activity, "India");
        typeInto(rows.getChildAt(3), "9876543210");
        assertEquals("+919876543210", items.get(3).getData());

        // Tapping the date field shows a DatePickerFragment; idleFor lets the fragment transaction
        // run before the fragment manager is searched for it.
        tap(rows.getChildAt(4).findViewById(R.id.etCustomFieldValue));
        idleFor(50);
        DatePickerDialog picker = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DatePickerFragment) {
                picker = (DatePickerDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        // Calendar.MARCH is 2 but the item stores month/day/year with a one-based month and no
        // zero padding, so March 5 of next year becomes "3/5/" followed by the year.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        picker.updateDate(year, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(50);
        assertEquals("3/5/" + year, items.get(4).getData());

        // Five arbitrary bytes; ISO-8859-1 maps each byte to one char, so the string comparison
        // below checks the uploaded ref_images byte for byte.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), photo);
        Uri uri = Uri.fromFile(file);
        tap(rows.getChildAt(9).findViewById(R.id.btnAddSignupImage));
        // The image button starts a GET_CONTENT picker for result; returning the temp file's URI
        // as the result makes the screen upload that file.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The upload is asynchronous; once done, the item data is a list holding one URL under the
        // backend's uploads path, and the image list shows one entry.
        waitFor(() -> ((List<?>) activity.getItems().get(9).getData()).size() == 1);
        String url = ((List<?>) activity.getItems().get(9).getData()).get(0).toString();
        assertTrue(url, url.startsWith(backend.url() + "uploads/"));
        assertEquals(new String(photo, StandardCharsets.ISO_8859_1),
                new String(backend.requests("upload_reference_images").get(0).files.get("ref_images"), StandardCharsets.ISO_8859_1));
        RecyclerView images = rows.getChildAt(9).findViewById(R.id.rvSignupImages);
        assertEquals(1, images.getAdapter().getItemCount());
    }

    /**
     * Taps submit and asserts that the snackbar shows the expected refusal text.
     */
    private void submitRefused(String expected) {
        tap(activity.findViewById(R.id.btnSubmitCustomFields));
        assertSnackbar(activity, expected);
    }

    /**
     * setText notifies the EditText's text watchers as typing would, which is how the typed value
     * reaches the item data checked after some calls.
     */
    private static void typeInto(View row, String text) {
        find(row, EditText.class).setText(text);
    }
}
