/*
 * Tests the map address picker. openAt stores user data and opens GetAddress at given coordinates
 * with an empty address, position 2 and the edit flag set. The address text follows the map centre
 * through the fake backend's lookup. A touch down on the map clears that text and hides Next, and
 * a touch up after a camera move looks up the new centre. Next returns the point, the address and
 * the position as RESULT_OK, while Back cancels. Tapping the address opens place search for a
 * result, and the picked place moves the camera there.
 */
package com.mivalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mivalio.R;
import com.mivalio.TaxiTestBase;
import com.mivalio.utility.placeapi.PlaceSearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GetAddressTest extends TaxiTestBase {
    /**
     * The point the tests move to or search for; the fake backend names it Cubbon Park.
     */
    private static final LatLng CUBBON_PARK = new LatLng(12.9763, 77.5929);

    private GetAddress openAt(double latitude, double longitude) {
        // The empty lambda keeps the base user data as it is.
        userData(data -> { });
        Bundle extras = new Bundle();
        extras.putDouble("latitude", latitude);
        extras.putDouble("longitude", longitude);
        extras.putString("address", "");
        extras.putInt("position", 2);
        extras.putBoolean("is_edit_task", true);
        return launch(new Intent(application, GetAddress.class).putExtras(extras));
    }

    private static String address(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvAddress)).getText().toString();
    }

    private static void touch(View map, int action) {
        // One pointer at (10, 10), with down time and event time both now and no meta state.
        map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    @Test
    public void theAddressFollowsTheMapCentreAndConfirmingReturnsIt() {
        // The base fix resolves to MG Road Metro Station; Next only shows once an address is
        // known.
        GetAddress getAddress = openAt(FIX_LATITUDE, FIX_LONGITUDE);
        waitFor(() -> address(getAddress).startsWith("MG Road Metro Station"));
        assertEquals(View.VISIBLE, getAddress.findViewById(R.id.btNext).getVisibility());

        GoogleMap map = mapOf(getAddress);
        View mapView = getAddress.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Touching the map clears the address and hides Next until the map settles.
        touch(mapView, MotionEvent.ACTION_DOWN);
        assertEquals("", address(getAddress));
        assertEquals(View.GONE, getAddress.findViewById(R.id.btNext).getVisibility());
        // The camera moves while the finger is down; lifting it and idling for 700 ms leads to a
        // lookup of the new centre.
        map.moveCamera(CameraUpdateFactory.newLatLng(CUBBON_PARK));
        touch(mapView, MotionEvent.ACTION_UP);
        idleFor(700);
        waitFor(() -> address(getAddress).startsWith("Cubbon Park"));

        tap(getAddress.findViewById(R.id.btNext));
        assertTrue(getAddress.isFinishing());
        // The result carries the new centre, its full address and the position given at launch.
        Intent result = shadowOf(getAddress).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(getAddress).getResultCode());
        assertEquals(CUBBON_PARK, result.getParcelableExtra("selected_latlng"));
        assertEquals("Cubbon Park, Kasturba Road, Bengaluru", result.getStringExtra("selected_address"));
        assertEquals(2, result.getIntExtra("position", 0));
    }

    @Test
    public void aSearchedPlaceMovesTheMapThereAndBackCancels() {
        GetAddress getAddress = openAt(FIX_LATITUDE, FIX_LONGITUDE);
        GoogleMap map = mapOf(getAddress);
        // The address text starts place search with request code 507.
        getAddress.findViewById(R.id.tvAddress).performClick();
        ShadowActivity.IntentForResult search = shadowOf(getAddress).getNextStartedActivityForResult();
        assertEquals(507, search.requestCode);
        assertEquals(PlaceSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // The search result gives the point under the LatLng class name and the address under
        // "address".
        Intent place = new Intent().putExtra(LatLng.class.getName(), CUBBON_PARK).putExtra("address", "Cubbon Park, Kasturba Road, Bengaluru");
        shadowOf(getAddress).receiveResult(search.intent, Activity.RESULT_OK, place);
        // Idling for a second lets the camera finish its move to the place.
        idleFor(1000);
        assertEquals(CUBBON_PARK, map.getCameraPosition().target);
        assertEquals("Cubbon Park, Kasturba Road, Bengaluru", address(getAddress));

        // Back finishes with RESULT_CANCELED.
        getAddress.onBackPressed();
        assertTrue(getAddress.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(getAddress).getResultCode());
    }

    @Test
    public void aPlaceSearchedAfterTouchingTheMapCanBePicked() {
        GetAddress getAddress = openAt(FIX_LATITUDE, FIX_LONGITUDE);
        waitFor(() -> address(getAddress).startsWith("MG Road Metro Station"));
        mapOf(getAddress);
        touch(getAddress.getSupportFragmentManager().findFragmentById(R.id.map).getView(), MotionEvent.ACTION_DOWN);
        // The touch has hidden Next; a searched place must bring it back.
        assertEquals(View.GONE, getAddress.findViewById(R.id.btNext).getVisibility());
        getAddress.findViewById(R.id.tvAddress).performClick();
        ShadowActivity.IntentForResult search = shadowOf(getAddress).getNextStartedActivityForResult();
        Intent place = new Intent().putExtra(LatLng.class.getName(), CUBBON_PARK).putExtra("address", "Cubbon Park, Kasturba Road, Bengaluru");
        shadowOf(getAddress).receiveResult(search.intent, Activity.RESULT_OK, place);
        idleFor(1000);
        assertEquals("Cubbon Park, Kasturba Road, Bengaluru", address(getAddress));
        assertEquals(View.VISIBLE, getAddress.findViewById(R.id.btNext).getVisibility());

        tap(getAddress.findViewById(R.id.btNext));
        assertEquals(CUBBON_PARK, shadowOf(getAddress).getResultIntent().getParcelableExtra("selected_latlng"));
    }
}
