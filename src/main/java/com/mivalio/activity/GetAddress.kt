/*
 * Lets the user choose a point on a Google map and returns it, with its address, to the calling
 * activity. onCreate loads the starting point and address from the intent extras into the shared
 * currentLatLng, looks up an address if none was given, then requests the map asynchronously.
 * onMapReady centers the camera at zoom 17 and attaches a map-state listener: touching the map
 * clears the address, and when the camera settles its center becomes currentLatLng and that
 * address is looked up. A place chosen in the search screen (request code 507) moves the camera
 * instead, and isFromPlaceAutoComplete makes the next settle skip the lookup so the searched
 * address is kept.
 */
package com.mivalio.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.mivalio.R
import com.mivalio.appdata.AppManager
import com.mivalio.dialog.LocationDialogs
import com.mivalio.location.LocationUtils
import com.mivalio.mapfiles.MapStateListener
import com.mivalio.mapfiles.MapUtils
import com.mivalio.mapfiles.TouchableMapFragment
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Log
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import com.mivalio.utility.placeapi.ApiCallBack
import com.mivalio.utility.placeapi.AutoComplete
import com.mivalio.utility.placeapi.PlaceSearchActivity

class GetAddress : BaseActivity(), View.OnClickListener,OnMapReadyCallback {
    private lateinit var map: GoogleMap
    /**
     * Read from the extras only when is_edit_task is true, otherwise 0; it goes back unchanged in
     * the RESULT_OK bundle.
     */
    var position =0
    private val TAG=GetAddress::class.java.name
    /**
     * Set when a camera move comes from a search result; onMapSettled clears it once and skips the
     * lookup. It starts true, so the first settle after opening is also skipped unless a map touch
     * has already cleared it.
     */
    internal var isFromPlaceAutoComplete = true


    companion object{
        /**
         * Held in the companion object, so it is shared by every instance and outlives each
         * activity. It is written in onCreate, onActivityResult and onMapSettled, and read by
         * onMapReady and the pick button.
         */
        var currentLatLng:LatLng?=null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_from_map)
        findViewById<Button>(R.id.btNext).text=getString(R.string.pick_this_location)
        findViewById<Button>(R.id.btNext).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAddress).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                startSearchAddressActivity()
            }
        })
        findViewById<AppCompatImageButton>(R.id.ibBack).setOnClickListener(this)


        if (intent.extras != null) {
            val bundle = intent.extras
            if (bundle != null) {
                if(bundle.getBoolean("is_edit_task"))
                    position=bundle.getInt("position")

                // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates fall back
                // to the LocationUtils defaults. A real point at exactly 0.0, 0.0 also falls back.
                if(bundle.getDouble("latitude")==0.0&&bundle.getDouble("longitude")==0.0){
                    currentLatLng = LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
                }else{
                    currentLatLng = LatLng(bundle.getDouble("latitude"),bundle.getDouble("longitude"))
                }
                findViewById<TextView>(R.id.tvAddress).text= Utils.assign(bundle.getString("address"))
                // An empty address triggers a reverse lookup of currentLatLng. On success the
                // field is filled and the button updated; on failure only a snackbar is shown and
                // the button keeps its layout state.
                if (findViewById<TextView>(R.id.tvAddress).text.toString().isEmpty()) {
                    MapUtils.getAddressFromJungleMapApi(this, currentLatLng, object : ApiCallBack<AutoComplete.Predictions> {
                        override fun onDataObtained(predictions: AutoComplete.Predictions) {
                            findViewById<TextView>(R.id.tvAddress).text = predictions.address
                            managePickLocationVisibility()
                        }

                        override fun onFailure(msg: String) {
                            Utils.snackBar(this@GetAddress, msg)
                        }
                    })
                }else{
                    managePickLocationVisibility()
                }
            }
        }
        // Shows the Play Services error dialog when the services are unavailable, and otherwise
        // the location-settings dialog.
        checkLocationRequirements()
        initializeMap()
    }
    /**
     * The map arrives later through onMapReady, which is the only place the lateinit map is
     * assigned.
     */
    private fun initializeMap() {
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
    }


    private fun checkLocationRequirements() {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            Log.e("Google Play Service", "=$result")
            LocationDialogs().showGooglePlayErrorAlert(this)
        } else
            LocationDialogs().showLocationSettingsAlert(this)

    }
    private fun startSearchAddressActivity() {
        // Request code 507 must match the check in onActivityResult, or the search result is
        // passed to super instead.
        Transition.transitForResult(this, PlaceSearchActivity::class.java, 507, null)
    }

    /**
     * Hides btNext while the address field is empty, so a pick can't return a blank address.
     */
    internal fun managePickLocationVisibility() {
        if (findViewById<TextView>(R.id.tvAddress).text == null || findViewById<TextView>(R.id.tvAddress).text == "")
            findViewById<Button>(R.id.btNext).visibility = View.GONE
        else
            findViewById<Button>(R.id.btNext).visibility = View.VISIBLE
    }
    /**
     * Calls with a null point are ignored. A non-empty address sets the search flag and shows the
     * address. An empty one clears the flag, so the next settle looks the address up. newLatLng
     * keeps the current zoom.
     */
    private fun moveMap(searchLatLng: LatLng?, address: String?) {
        runOnUiThread {
            if (searchLatLng != null) {
                isFromPlaceAutoComplete = !Utils.isEmpty(address)
                if (isFromPlaceAutoComplete) {
                    findViewById<TextView>(R.id.tvAddress).text = address
                    managePickLocationVisibility()
                }
                val target = LatLng(searchLatLng.latitude,
                        searchLatLng.longitude)
                map.animateCamera(CameraUpdateFactory.newLatLng(target))
            }
        }
    }
    private fun checkLocationPermissions(): Boolean {
        val permission = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // The Boolean result decides whether onMapReady enables the my-location layer; request
        // code 1 is passed to the permission prompt.
        return AppManager.getInstance().askUserToGrantPermission(this, permission, getString(R.string.please_grant_permission_location_text), 1)
    }

    override fun onBackPressed() {
        performBackAction()
    }
    /**
     * Returns an empty bundle with RESULT_CANCELED, used by both the back button and system back.
     */
    private fun performBackAction() {
        val bundle = Bundle()
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(Activity.RESULT_CANCELED, intent)
        Transition.exit(this@GetAddress)
    }
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ibBack -> performBackAction()
            // Returns selected_latlng, selected_address and position with RESULT_OK.
            R.id.btNext -> {
                val intent = Intent()
                val bundle = Bundle()
                bundle.putParcelable("selected_latlng",currentLatLng)
                bundle.putString("selected_address", findViewById<TextView>(R.id.tvAddress).text.toString())
                bundle.putInt("position", position)
                intent.putExtras(bundle)
                setResult(Activity.RESULT_OK, intent)
                Transition.exit(this@GetAddress)
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // The search result needs both an "address" string and a LatLng stored under the LatLng
        // class name. The button is hidden first. If either value is missing it stays hidden;
        // otherwise moveMap shows it again with the new address.
        if (requestCode == 507) {
            if (resultCode == RESULT_OK) {
                findViewById<Button>(R.id.btNext).visibility = View.GONE
                val bundle = data!!.extras
                if (bundle != null) {
                    val address = bundle.getString("address")
                    val searchLatLng = bundle.getParcelable<LatLng>(LatLng::class.java.name)
                    if (searchLatLng != null && !Utils.isEmpty(address)) {
                        currentLatLng = searchLatLng
                        moveMap(searchLatLng, address)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment?
        if (map != null) {
            // With zoom gestures and controls off, the zoom stays at the 17 set by moveCamera
            // below.
            map.uiSettings.isZoomGesturesEnabled=false
            map.uiSettings.isZoomControlsEnabled=false
            // The SecurityException catch keeps a revoked permission from stopping the remaining
            // map setup.
            if (checkLocationPermissions()) {
                try {
                    map.isMyLocationEnabled = true

                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }
            map.uiSettings.isTiltGesturesEnabled = false
            map.uiSettings.isMyLocationButtonEnabled = false
            map.mapType=GoogleMap.MAP_TYPE_NORMAL
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17f))
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, UIManager.getMapStyle()))
            map.setOnMapClickListener(GoogleMap.OnMapClickListener { latLng ->
                Log.e("arg0", "=$latLng")
            })
            // Returning true consumes marker clicks, so the default marker behaviour does not run.
            map.setOnMarkerClickListener({ true })

                // The state listener, and with it all address updates from dragging, is attached
                // only when the map fragment is found.
                if (mapFragment != null) {
                    object : MapStateListener(map,mapFragment,this@GetAddress) {
                        override fun onMapTouched() {

                            // Clearing the text and the flag hides the pick button and makes the
                            // coming settle perform a fresh lookup.
                            findViewById<TextView>(R.id.tvAddress).text = ""
                            isFromPlaceAutoComplete = false
                            managePickLocationVisibility()
                        }

                        override fun onMapReleased() {
                            Log.e("Map released", "===")
                        }

                        override fun onMapUnsettled() {
                            Log.e("Map unsettled", "===")
                        }

                        override fun onMapSettled() {
                            // The settle that follows a search-driven animateCamera only resets
                            // the flag, keeping the address the search returned.
                            if (isFromPlaceAutoComplete) {
                                isFromPlaceAutoComplete = false
                                return
                            }

                            // The camera center becomes the selected point before the lookup. If
                            // the lookup fails after a touch, the field stays empty and the pick
                            // button stays hidden.
                            currentLatLng = map.cameraPosition.target
                            MapUtils.getAddressFromJungleMapApi(mActivity, currentLatLng, object : ApiCallBack<AutoComplete.Predictions> {
                                override fun onDataObtained(predictions: AutoComplete.Predictions) {
                                    findViewById<TextView>(R.id.tvAddress).text = predictions.address
                                    managePickLocationVisibility()
                                }

                                override fun onFailure(msg: String) {
                                    Utils.snackBar(this@GetAddress, msg)
                                }
                            })
                        }
                    }
                }

        }
    }

}
