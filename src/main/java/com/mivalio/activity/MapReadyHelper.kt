package com.mivalio.activity

import android.app.Activity

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.mivalio.R
import com.mivalio.mapfiles.MapStateListener
import com.mivalio.mapfiles.MapUtils
import com.mivalio.mapfiles.TouchableMapFragment
import com.mivalio.utility.placeapi.ApiCallBack
import com.mivalio.utility.placeapi.AutoComplete

/**
 * Follows the taxi home map once it is ready. Dragging the map picks the pickup point under the
 * pin: when the camera settles after a drag, the target is reverse-geocoded and becomes the
 * pickup. A move made by code (updateAddress cleared) is not geocoded.
 */
class MapReadyHelper(
    private val activity: TaxiHomeActivity,
    mapFragment: SupportMapFragment?,
    private val map: GoogleMap?,
    touchableMapFragment: TouchableMapFragment?,
    private val mActivity: Activity
) : MapStateListener(map!!, touchableMapFragment, mActivity) {

    override fun onMapTouched() {
        // A touch marks the next settle as user-made, so only settles after a drag get geocoded.
        activity.updateAddress = true
    }

    override fun onMapReleased() {}

    override fun onMapUnsettled() {}

    override fun onMapSettled() {
        // This runs on every settle, coded moves included, before the flag is checked.
        activity.checkForMyLocationButtonVisibility()
        if (!activity.updateAddress) return
        // The flag is cleared before the lookup starts, so another settle during the lookup starts
        // nothing unless the map is touched again.
        activity.updateAddress = false
        // The target is taken now, and the answer is applied to this point even if the camera has
        // moved since.
        val target = map!!.cameraPosition.target
        MapUtils.getAddressFromJungleMapApi(mActivity, target, object : ApiCallBack<AutoComplete.Predictions> {
            override fun onDataObtained(predictions: AutoComplete.Predictions) {
                activity.updateMap(target, predictions.address, true)
            }

            override fun onFailure(message: String) {
                activity.tvPickUpLocation.text = mActivity.getString(R.string.go_to_pin)
            }
        })
    }
}
