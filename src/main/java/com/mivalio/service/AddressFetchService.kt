/*
 * Looks up the device's current address once, in the background, and stores it in app-wide
 * location settings. onHandleIntent checks permissions and GPS, then builds a LocationFetcher
 * whose listener hands a usable fix to getAddress, which asks MapUtils to resolve the coordinates.
 * Failed checks, rejected fixes and both lookup outcomes end in stopService.
 */
package com.mivalio.service

import android.Manifest
import android.app.IntentService
import android.content.Intent
import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.mivalio.appdata.AppManager
import com.mivalio.appdata.Constants
import com.mivalio.location.LocationFetcher
import com.mivalio.location.LocationUtils
import com.mivalio.mapfiles.MapUtils
import com.mivalio.utility.Log
import com.mivalio.utility.placeapi.ApiCallBack
import com.mivalio.utility.placeapi.AutoComplete

class AddressFetchService : IntentService(AddressFetchService::class.java.simpleName), Constants {

    private val TAG = AddressFetchService::class.java.name

    private var locationFetcher: LocationFetcher? = null

    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    private fun checkLocationPermissions(): Boolean {
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        return AppManager.getInstance().isPermissionGranted(AppManager.getInstance().activity, permissions)
    }

    override fun onHandleIntent(intent: Intent?) {

        try {
            Log.e(TAG, "Service Started")
            // Without permission or GPS there is nothing to fetch, so the service stops before any
            // fetcher is created.
            if (!checkLocationPermissions()) {
                stopService()
                return
            }
            if (!LocationUtils.isGPSEnabled(AppManager.getInstance().activity)) {
                stopService()
                return
            }
            locationFetcher = LocationFetcher(AppManager.getInstance().activity, object : LocationFetcher.OnLocationChangedListener {
                override fun onLocationChanged(location: Location?, priority: Int) {
                    // A fix with either coordinate exactly 0.0, such as 0.0,12.5, counts as
                    // missing and stops the service.
                    if (location != null && location.latitude != 0.0 && location.longitude != 0.0) {
                        Log.e(TAG, "Location Fetched :: ${location.latitude},${location.longitude}")
                        getAddress(location.latitude, location.longitude)
                    } else {
                        stopService()
                    }
                }
            }, Constants.TimeRange.LOCATION_FETCH_INTERVAL, 2)
        } catch (e: Exception) {
            e.printStackTrace()
            stopService()
        }
    }

    /**
     * Shared exit path that releases any fetcher and then stops the service; the null-safe call
     * makes it a no-op while no fetcher exists.
     */
    private fun stopService() {
        Log.e(TAG, "Service Stopped")
        destroyLocationFetcher()
        stopSelf()
    }

    private fun getAddress(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
        // The fetcher is released as soon as one usable fix arrives, because the lookup needs only
        // these coordinates.
        destroyLocationFetcher()
        MapUtils.getAddressFromJungleMapApi(AppManager.getInstance().activity, LatLng(latitude, longitude), object : ApiCallBack<AutoComplete.Predictions> {
            override fun onDataObtained(predictions: AutoComplete.Predictions) {
                // Results are saved only while AppManager still holds an activity to use as
                // context. The returned latlng, not the device fix, becomes both the saved
                // location and the filter location, and the service stops either way.
                if (AppManager.getInstance().activity != null) {
                    LocationUtils.saveLocation(AppManager.getInstance().activity, LocationUtils.toLocation(predictions.latlng))
                    LocationUtils.saveFilterLocation(AppManager.getInstance().activity, LocationUtils.toLocation(predictions.latlng))
                    LocationUtils.setFilterAddress(AppManager.getInstance().activity, predictions.address)
                }
                stopService()
            }

            override fun onFailure(message: String) {
                stopService()
            }
        })
    }

    private fun destroyLocationFetcher() {
        locationFetcher?.destroy()
    }
}
