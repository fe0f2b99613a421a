/*
 * Returns one chosen place to the screen that opened it. The place is either picked through
 * PlaceSearchActivity under request code 507, or taken from the last known location and turned
 * into an address by a reverse lookup. Both paths end in returnLocation, which sets RESULT_OK and
 * closes. Back closes with RESULT_CANCELED.
 */
package com.mivalio.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.mivalio.R
import com.mivalio.location.LocationUtils
import com.mivalio.mapfiles.MapUtils
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils
import com.mivalio.utility.placeapi.ApiCallBack
import com.mivalio.utility.placeapi.AutoComplete
import com.mivalio.utility.placeapi.PlaceSearchActivity

/**
 * Lets the user choose a place, by search or at the current location, and hands it back to the
 * opener with whether it is the pickup.
 */
class FavLocationActivity : BaseActivity(), View.OnClickListener {
    /**
     * Echoed back in the result so the opener can tell which point was chosen. It is false when
     * the extra is missing.
     */
    private var isPickup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_fav_location)
        isPickup = intent.getBooleanExtra("isPickup", false)
        // A missing isPickup extra selects the delivery heading. Otherwise true gives the pickup
        // heading and false the drop heading.
        findViewById<TextView>(R.id.tvHeading).setText(when {
            !intent.hasExtra("isPickup") -> R.string.fav_location_delivery
            isPickup -> R.string.fav_location_pickup
            else -> R.string.fav_location_drop
        })
        Utils.setOnClickListener(this, findViewById(R.id.ibBack), findViewById(R.id.btnSearchLocation), findViewById(R.id.btnCurrentLocation))
    }

    override fun onClick(view: View) {
        if (!Utils.preventMultipleClicks()) return
        when (view.id) {
            R.id.ibBack -> onBackPressed()
            R.id.btnSearchLocation -> Transition.transitForResult(this, PlaceSearchActivity::class.java, 507, null)
            R.id.btnCurrentLocation -> useCurrentLocation()
        }
    }

    private fun useCurrentLocation() {
        val latLng = LocationUtils.getLastLatLng(this)
        // A position of exactly 0,0 is treated as no fix, the same as null.
        if (latLng == null || (latLng.latitude == 0.0 && latLng.longitude == 0.0)) {
            Utils.snackBar(this, getString(R.string.fav_location_not_found))
            return
        }
        // The address arrives asynchronously. The result is set only on success; a failure shows
        // its message and keeps the screen open.
        MapUtils.getAddressFromJungleMapApi(this, latLng, object : ApiCallBack<AutoComplete.Predictions> {
            override fun onDataObtained(predictions: AutoComplete.Predictions) {
                returnLocation(latLng, predictions.getAddress())
            }

            override fun onFailure(message: String) {
                Utils.snackBar(this@FavLocationActivity, message)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 507 && resultCode == RESULT_OK && data != null) {
            val latLng = data.getParcelableExtra<LatLng>(LatLng::class.java.name)
            val address = data.getStringExtra("address")
            // Both a position and a non-empty address are required. Otherwise the screen stays
            // open without any notice.
            if (latLng != null && !Utils.isEmpty(address)) {
                returnLocation(latLng, address)
            }
        }
    }

    private fun returnLocation(latLng: LatLng, address: String?) {
        val intent = Intent()
        // The position is sent twice: as separate latitude and longitude doubles, and as the
        // LatLng parcelable under latLng.
        intent.putExtra("isPickup", isPickup)
        intent.putExtra("latitude", latLng.latitude)
        intent.putExtra("longitude", latLng.longitude)
        intent.putExtra("address", address)
        intent.putExtra("latLng", latLng)
        setResult(RESULT_OK, intent)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        Transition.exit(this)
    }
}
