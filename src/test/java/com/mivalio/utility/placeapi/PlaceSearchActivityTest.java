/*
 * Drives PlaceSearchActivity as a user would. A test types into etSearch through type, waits for
 * rvSearchList to fill, and then checks three things: the maps/text_search and maps/place_details
 * requests the backend recorded, the no-result panel, and the result the activity finishes with.
 * One test instead passes a StructuredFormatting through a Parcel and a Bundle.
 */
package com.mivalio.utility.placeapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.mivalio.R;
import com.mivalio.TaxiTestBase;

import org.junit.Test;

public class PlaceSearchActivityTest extends TaxiTestBase {

    private PlaceSearchActivity openSearch() {
        userData(data -> { });
        return launch(new Intent(application, PlaceSearchActivity.class));
    }

    private static void type(PlaceSearchActivity search, String text) {
        ((TextView) search.findViewById(R.id.etSearch)).setText(text);
        idleFor(900);
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView creates view holders only during layout, so the list is first measured and
        // laid out at exactly 1080 by 1500; without this, findViewHolderForAdapterPosition gives
        // null and reading itemView throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1500);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aSuggestionWithItsCoordinatesIsReturnedAtOnce() {
        PlaceSearchActivity search = openSearch();
        // The test expects a two-letter query to send no maps/text_search request.
        type(search, "ba");
        assertTrue(backend.requests("maps/text_search").isEmpty());

        type(search, "cubbon park");
        RecyclerView results = search.findViewById(R.id.rvSearchList);
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        assertEquals("cubbon park", backend.requests("maps/text_search").get(0).param("text"));
        assertEquals("0", backend.requests("maps/text_search").get(0).param("skip_cache"));
        tap(row(results, 0));

        assertTrue(search.isFinishing());
        // Tapping the row finishes the activity without any maps/place_details request, so the
        // coordinates and address in the result come from the text_search suggestion itself.
        assertTrue(backend.requests("maps/place_details").isEmpty());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The coordinates travel as a LatLng extra keyed by the class name of LatLng.
        assertEquals(new LatLng(12.9763, 77.5929), result.getParcelableExtra(LatLng.class.getName()));
        assertEquals("Cubbon Park, Kasturba Road, Bengaluru", result.getStringExtra("address"));
    }

    @Test
    public void aPredictionsTextsComeBackFromAParcelAndABundle() {
        // The parcel is filled in the layout readParcelable expects: the class name first, then
        // the two strings StructuredFormatting reads. setDataPosition(0) rewinds it before
        // reading.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(StructuredFormatting.class.getName());
        parcel.writeString("Cubbon Park");
        parcel.writeString("Kasturba Road, Bengaluru");
        parcel.setDataPosition(0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("structured_formatting", parcel.readParcelable(StructuredFormatting.class.getClassLoader()));
        // Writing the bundle to a second parcel and reading it back with StructuredFormatting's
        // class loader makes the stored object go through marshalling, so getParcelable rebuilds
        // it.
        Parcel bundleParcel = Parcel.obtain();
        bundle.writeToParcel(bundleParcel, 0);
        bundleParcel.setDataPosition(0);
        Bundle readBack = bundleParcel.readBundle(StructuredFormatting.class.getClassLoader());

        // The rebuilt object has to write the two strings back in the same order they were read
        // in.
        Parcel texts = Parcel.obtain();
        ((StructuredFormatting) readBack.getParcelable("structured_formatting")).writeToParcel(texts, 0);
        texts.setDataPosition(0);
        assertEquals("Cubbon Park", texts.readString());
        assertEquals("Kasturba Road, Bengaluru", texts.readString());
    }

    @Test
    public void anUnknownWordShowsNoResultsAndClearingEmptiesTheList() {
        PlaceSearchActivity search = openSearch();
        type(search, "bengaluru");
        RecyclerView results = search.findViewById(R.id.rvSearchList);
        waitFor(() -> results.getAdapter().getItemCount() == 6);

        type(search, "zanzibar");
        waitFor(() -> search.findViewById(R.id.rlNoSearchResult).getVisibility() == View.VISIBLE);
        assertEquals("No results for zanzibar", ((TextView) search.findViewById(R.id.tvNoSearchResults)).getText().toString());
        // When the no-result panel shows, the list is emptied rather than keeping the six earlier
        // rows.
        assertEquals(0, results.getAdapter().getItemCount());

        // The delete button clears the field and hides the panel straight away; the checks below
        // run without waiting.
        search.findViewById(R.id.ivDelete).performClick();
        assertEquals("", ((TextView) search.findViewById(R.id.etSearch)).getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.rlNoSearchResult).getVisibility());
    }
}
