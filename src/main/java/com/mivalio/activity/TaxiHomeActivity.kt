/*
 * Runs the taxi booking home screen: a map centred on the user, a horizontal list of taxi
 * categories whose nearby cars are drawn as rotated markers, and pickup and drop fields filled
 * from a location picker screen or by reverse geocoding. onCreate takes the categories from the
 * UserData in the intent, seeds the pickup from the last saved location, starts location updates
 * and the map, and fetches categories. A handler posts a "refresh_eta" local broadcast every 30
 * seconds, which the receiver registered in onResume turns into a silent category refresh. The
 * pickup fields, drop fields and selected category feed validateRide, both request parameter
 * builders and the custom field metadata. Booking now calls bookRide with the current time, while
 * scheduling runs a date picker, a time picker and their checks first.
 */
package com.mivalio.activity

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.hippo.HippoConfig
import com.hippo.UnreadCount
import com.mivalio.R
import com.mivalio.adapters.CategoryListAdapter
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.AppManager
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.dialog.AlertDialog
import com.mivalio.fragment.picker.DatePickerFragment
import com.mivalio.fragment.picker.TimePickerFragment
import com.mivalio.location.LocationAccess
import com.mivalio.location.LocationFetcher
import com.mivalio.location.LocationUtils
import com.mivalio.mapfiles.MapUtils
import com.mivalio.mapfiles.TouchableMapFragment
import com.mivalio.models.taxicategorydata.TaxiCategoryResponse
import com.mivalio.models.userdata.Category
import com.mivalio.models.userdata.UserData
import com.mivalio.models.userdata.UserOptions
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.DateUtils
import com.mivalio.utility.Log
import com.mivalio.utility.SideMenuTransition
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import com.mivalio.utility.placeapi.ApiCallBack
import com.mivalio.utility.placeapi.AutoComplete

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * @Description: Lets the user book a taxi from a pickup location.
 * User can select a pickup or a drop location by referring favourite location also.
 */
class TaxiHomeActivity : BaseActivity(), OnMapReadyCallback, LocationFetcher.OnLocationChangedListener,
        View.OnClickListener, Keys.Extras, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, APIFieldKeys, Constants.DateFormat, Keys.MetaDataKeys {

    /**
     * Shown horizontally through categoryListAdapter, and redrawn by updateTaxiLocation each time
     * a category is selected.
     */
    lateinit var rvCategoriesList: RecyclerView
    lateinit var tvPickUpLocation: TextView
    lateinit var tvDropLocation: TextView
    lateinit var progressBar: ProgressBar
    /**
     * Built in initializeFields from categoryList, so onCreate must fill categoryList before
     * initializeFields runs.
     */
    lateinit var categoryListAdapter: CategoryListAdapter
    private lateinit var btnSchedule: Button
    private lateinit var llCurrentLocation: RelativeLayout
    private lateinit var ivRemoveDropLocation: ImageView
    /**
     * Set to true only by showPaymentSlider, and it decides whether tvPaymentMethod is shown.
     */
    private var isPaymentSliderEnabled = false
    var mMap: GoogleMap? = null
    private lateinit var mDrawerLayout: DrawerLayout
    /**
     * Id of the menu view; onClick compares view ids against it to either open the drawer or run
     * performBackAction.
     */
    private val iMenu = R.id.rlMenu
    /**
     * Time in milliseconds of the last back tap that showed the exit snackbar; performBackAction
     * exits the app on a second tap within two seconds of it.
     */
    private var lastBackPressed: Long = 0
    /**
     * Pickup coordinates sent with every category, fare estimate and create task request. A value
     * of exactly 0.0 counts as unknown in validateRide and in the refresh receiver.
     */
    var latitude: Double? = 0.0
    var longitude: Double? = 0.0
    /**
     * Written only by the first location fix in onLocationChanged, and then only when the intent
     * had no "address" extra.
     */
    var currentLongitude: Double = 0.toDouble()
    var currentLatitude: Double = 0.toDouble()
    /**
     * Zoom used for every programmatic recentre, and the value getZoomLevel returns when it gets
     * no circle.
     */
    private val MAX_ZOOM = 14
    /**
     * A null drop coordinate means no drop point; bookRide uses this to choose between the payment
     * screen and a fare estimate call.
     */
    private var dropLatitude: Double? = null
    private var dropLongitude: Double? = null
    /**
     * Tells the request code 507 result which field to update. onClick sets it, and the 507 branch
     * sets it back to true after each result.
     */
    private var isPickUpUpdate = true
    var categoryList: MutableList<Category> = ArrayList()
    /**
     * Index into categoryList, or -1 when onCreate found no categories; validateRide,
     * updateTaxiLocation and calculateDistance all guard against -1.
     */
    var selectedCategoryPos: Int = 0
    var categoryListSize: Int = 0
    /**
     * Makes the first marker draw fit the camera to the nearest taxi even without a category
     * change; only calculateDistance clears it, once it gets past its early returns.
     */
    private var isTaxiUpdatedFirstTime = true
    private var currentLatlng: LatLng? = null
    /**
     * Set when the location fetcher is first created and cleared by the first fix that arrives
     * while the map is ready, so the reverse geocode in onLocationChanged runs once.
     */
    private var isFirstLocation = false
    /**
     * Read by the reverse geocode callback: when true, the result recentres the map through
     * updateMap; otherwise it only replaces the pickup text.
     */
    var isFromLocationChanged = false
    var address: String? = null

    private var locationFetcher: LocationFetcher? = null
    /**
     * Payment method value from Utils.getValuePayment; 0 means no payment method is enabled. It is
     * sent as "payment_method" and in the payment metadata.
     */
    var valueEnabledPayment: Long = 0
    /**
     * Set in onDateSet to the year, the 1-based month and the day joined by hyphens with no zero
     * padding; onTimeSet and isValidTime parse it.
     */
    private var dateSelected: String? = null
    var userData: UserData? = null
    var taxiCategoryResponse: TaxiCategoryResponse? = null
    private lateinit var tvHippoChatCount: TextView
    /**
     * Cleared by moveCameraToLatLng whenever the camera is moved from code.
     */
    var updateAddress: Boolean = false
    var paymentMethodEnabled: Boolean = false
    /**
     * Drives the 30-second refresh loop; onDestroy removes all of its pending callbacks.
     */
    private var handler: Handler? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taxi_home)

        Log.e("activity", "Taxi Home Activity")
        mActivity = this@TaxiHomeActivity
        UIManager.isGetSuperCategoriesInProgress = false

        // The UserData extra is required, because a cast of a missing extra to the non-null type
        // UserData throws.
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData

        // The success message is checked first, so at most one snackbar shows even when both
        // extras are present.
        when {
            intent.getStringExtra("success_message") != null -> Utils.snackbarSuccess(mActivity, intent.getStringExtra("success_message"), findViewById<View>(R.id.tvDropLocation))
            intent.getStringExtra("failure_message") != null -> Utils.snackBar(mActivity, intent.getStringExtra("failure_message"), findViewById<View>(R.id.tvDropLocation))
        }

        // In multiple-workflow mode the menu icon becomes a back arrow and the drawer is locked
        // closed, which matches the iMenu branch of onClick calling performBackAction.
        if (AppConfig.isMultipleWorkflow(mActivity)) {

            findViewById<View>(R.id.ivMenu).background = ContextCompat.getDrawable(this, if (UIManager.isMapThemeLight()) R.drawable.ic_back else R.drawable.ic_white_back_arrow)
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else findViewById<View>(R.id.ivMenu).background = ContextCompat.getDrawable(this, if (UIManager.isMapThemeLight()) R.drawable.ic_icon_menu_black else R.drawable.ic_icon_menu_white)

        // An empty category list sets selectedCategoryPos to -1, so later validation and marker
        // drawing stop early instead of indexing the list.
        categoryList = ArrayList()
        categoryList.addAll(userData!!.data.categories)
        categoryListSize = categoryList.size
        if (categoryList.size == 0) {
            selectedCategoryPos = -1
        }

        // Location updates start before the map is requested. onLocationChanged ignores fixes
        // until mMap is set, so isFirstLocation stays true and a later fix does the first-location
        // work.
        startLocationFetcher()
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)

        // Must run before showPaymentSlider, setUI and getTaxiCategories, which use the lateinit
        // views (btnSchedule, progressBar) that this call assigns.
        initializeFields()

        showPaymentSlider()
        setUI()

        findViewById<View>(R.id.vGradient).background = ContextCompat.getDrawable(this, if (UIManager.isMapThemeLight()) R.drawable.white_gradient else R.drawable.black_gradient)


        SideMenuTransition.setSliderUI(mActivity, userData)

        // Seeds the pickup from the last saved location so the first category request has
        // coordinates before any new fix arrives.
        latitude = LatLng(LocationUtils.getLastLocation(this).latitude, LocationUtils.getLastLocation(this).longitude).latitude
        longitude = LatLng(LocationUtils.getLastLocation(this).latitude, LocationUtils.getLastLocation(this).longitude).longitude

        tvPickUpLocation.isSelected = true
        tvPickUpLocation.isFocusable = true

        // The first fetch shows the progress bar and the no-internet dialog; the periodic refresh
        // passes false for both.
        getTaxiCategories(true, true)

        // Asks for refreshed taxi categories every 30 seconds
        // The task reschedules itself every 30 seconds and posts a broadcast instead of calling
        // the API directly. That way the refresh only runs while the activity is resumed and its
        // receiver is registered.
        val refreshTaxiLocationTask = object : Runnable {
            override fun run() {
                try {
                    if (Utils.internetCheck(mActivity)) {

                        val intent = Intent("refresh_eta")
                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // The task is posted again even when there is no internet or sending fails, so
                // only the removal in onDestroy ends the loop.
                handler!!.postDelayed(this, (30000).toLong())
            }
        }
        // The handler is assigned before the first post, and run() first executes 30 seconds
        // later, so handler!! inside run() is already set.
        handler = Handler()
        handler!!.postDelayed(refreshTaxiLocationTask, ((30000).toLong()))

        // Keeps the clear-drop icon in step with the drop text however that text changes: typed,
        // set from activity results, or emptied by ivRemoveDropLocation.
        tvDropLocation.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.toString().length == 0)
                    ivRemoveDropLocation.visibility = View.GONE
                else ivRemoveDropLocation.visibility = View.VISIBLE
            }
        })

        // The chat library is initialised with the user data before its notification handling and
        // unread-count listener are set up.
        Utils.initializeHippo(mActivity, userData)
        hippoNotificationHandle()
        setHippoCount()
        AppManager.getInstance().checkAppInSoftUpdate(this)
    }

    private fun setHippoCount() {
        // The badge stays hidden until the first callback, and the callback shows it only for
        // counts above zero; for example, a count of 0 hides it and a count of 3 shows "3".
        tvHippoChatCount.visibility = View.GONE
        HippoConfig.getInstance().setCallbackListener(object : UnreadCount {
            override fun count(unreadCount: Int) {
                Log.e(SideMenuTransition::class.java.name, "Count :: " + unreadCount)
                tvHippoChatCount.text = unreadCount.toString()
                tvHippoChatCount.visibility = if (unreadCount > 0) View.VISIBLE else View.GONE
            }
        })
    }

    /**
     * Fetches the taxi categories around the pickup location.
     */
    fun getTaxiCategories(showRefresh: Boolean, showError: Boolean) {
        // When offline, the request is skipped; the dialog appears only when showError is set, so
        // the background refresh fails silently.
        if (!Utils.internetCheck(mActivity)) {
            if (showError) AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).build().show()
            return
        }
        // Only the progress bar is shown here; the request itself is handled by
        // GetTaxiCategoriesCallback.
        if (showRefresh) progressBar.visibility = View.VISIBLE
        val builder = CommonParams.Builder()
        // Sends the session tokens, the user and first form setting ids, and the current pickup
        // coordinates, so the category list and taxis reflect wherever the pickup is at call time.
        // formSettings must have at least one entry.
        builder.add("access_token", Dependencies.getAccessToken(mActivity))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("user_id", userData!!.data.vendorDetails.userId)
                .add("form_id", userData!!.data.formSettings.get(0).formId)
                .add("app_access_token", userData!!.data.vendorDetails.appAccessToken)
                .add("latitude", latitude)
                .add("longitude", longitude)

        // GetTaxiCategoriesCallback gets this activity and the showRefresh and showError flags,
        // with showError passed in two positions.
        val call = RestClient.getApiInterface(this).getTaxiCategories(builder.build().map)
        call!!.enqueue(GetTaxiCategoriesCallback(this, showRefresh, showError, mActivity, false, showError))
    }

    /**
     * Initializes the views and sets their click listeners.
     */
    private fun initializeFields() {
        // Kept invisible until getTaxiCategories shows it for a request that asks for it.
        progressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.INVISIBLE

        tvPickUpLocation = findViewById(R.id.tvPickUpLocation)
        tvDropLocation = findViewById(R.id.tvDropLocation)
        tvPickUpLocation.isSelected = true
        tvDropLocation.isSelected = true

        mDrawerLayout = findViewById(R.id.drawer_layout)

        rvCategoriesList = findViewById(R.id.rvCategoriesList)
        // Categories scroll horizontally, and the adapter wraps categoryList as it stands after
        // onCreate copied the categories in.
        rvCategoriesList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        categoryListAdapter = CategoryListAdapter(mActivity!!, categoryList)
        rvCategoriesList.adapter = categoryListAdapter
        val btnRideNow = findViewById<Button>(R.id.btnRideNow)
        btnSchedule = findViewById(R.id.btnSchedule)
        llCurrentLocation = findViewById(com.customer.fastfasta.R.id.llCurrentLocation)
        ivRemoveDropLocation = findViewById(R.id.ivRemoveDropLocation)
        tvHippoChatCount = mActivity.findViewById(com.customer.fastfasta.R.id.tvHippoCount)
        // Every tappable view shares this activity as listener, and onClick tells them apart by
        // view id.
        Utils.setOnClickListener(this, tvPickUpLocation, tvDropLocation, btnRideNow, btnSchedule, findViewById(iMenu), llCurrentLocation, ivRemoveDropLocation)
    }

    /**
     * Shows or hides the schedule option as per the app configuration.
     */
    private fun setUI() {
        // The schedule button and the vSchedule view both follow the same AppConfig flag, so they
        // are always shown or hidden together.
        btnSchedule.visibility = if (AppConfig.isBookScheduleAvailable(mActivity)) View.VISIBLE else View.GONE
        val vSchedule = findViewById<View>(R.id.vSchedule)
        vSchedule.visibility = if (AppConfig.isBookScheduleAvailable(mActivity)) View.VISIBLE else View.GONE
    }


    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment?

        if (checkLocationPermissions()) {
            try {
                mMap!!.isMyLocationEnabled = true
            } catch (se: SecurityException) {
                se.printStackTrace()
            }

        }

        // Zoom and tilt gestures and the built-in controls are off, so zoom changes only through
        // the animateCamera calls in this class.
        mMap!!.uiSettings.isZoomGesturesEnabled = false
        mMap!!.uiSettings.isZoomControlsEnabled = false
        mMap!!.uiSettings.isTiltGesturesEnabled = false
        mMap!!.uiSettings.isMyLocationButtonEnabled = false
        mMap!!.uiSettings.isCompassEnabled = false
        mMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, UIManager.getMapStyle()))


        val location = LatLng(LocationUtils.getLastLocation(this).latitude, LocationUtils.getLastLocation(this).longitude)
        // The first camera move uses the last saved location at MAX_ZOOM with a 41.25 degree tilt.
        mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(location).zoom(MAX_ZOOM.toFloat()).tilt(41.25f).build()))

        // The remaining map setup is handed to MapReadyHelper, with the map fragment found above
        // passed in two positions along with the map.
        MapReadyHelper(this, mapFragment, mMap, mapFragment, mActivity)
    }

    override fun onLocationChanged(location: Location, priority: Int) {

        // A fix at exactly 0.0, 0.0 is dropped before it is saved, so it never replaces the stored
        // last location.
        if (location.latitude == 0.0 && location.longitude == 0.0) return

        // Saving the fix updates what currentLocation and later LocationUtils.getLastLocation
        // calls return.
        LocationUtils.saveLocation(this, location)

        if (mMap != null) {
            if (checkLocationPermissions()) {
                try {
                    mMap!!.isMyLocationEnabled = true
                } catch (se: SecurityException) {
                    se.printStackTrace()
                }

            }

            // This runs once: the flag is cleared before the geocode request. When the intent
            // carried an "address" extra, the fix is recorded in currentLatlng but no geocode
            // request is made.
            if (isFirstLocation) {
                isFirstLocation = false
                currentLatlng = LatLng(location.latitude, location.longitude)
                if (intent!!.getStringExtra("address") == null) {
                    currentLatitude = location.latitude
                    currentLongitude = location.longitude
                    isFromLocationChanged = true
                    MapUtils.getAddressFromJungleMapApi(mActivity,
                            LatLng(currentLatitude, currentLongitude), object : ApiCallBack<AutoComplete.Predictions> {
                        override fun onDataObtained(predictions: AutoComplete.Predictions) {
                            // isFromLocationChanged was just set to true, so the first result
                            // recentres the map, fills the pickup and refetches categories through
                            // updateMap; a geocode failure leaves the go_to_pin text instead.
                            if (isFromLocationChanged) {
                                updateMap(predictions.latlng, predictions.address, true)
                                isFromLocationChanged = false
                            } else tvPickUpLocation.text = predictions.address
                        }

                        override fun onFailure(message: String) {
                            tvPickUpLocation.text = getString(R.string.go_to_pin)
                        }
                    })
                }
            }
        }
    }

    /**
     * <p>
     * Start the location fetcher to perform operations related to update the current location when found.
     */
    private fun startLocationFetcher() {
        // Without permission or with GPS off, no fetcher is created. onRequestPermissionsResult
        // and the location settings result both call this method again.
        if (!checkLocationPermissions()) return
        if (!LocationUtils.isGPSEnabled(this)) {
            LocationAccess.showImproveAccuracyDialog(this)
            return
        }
        // The fetcher is reused across calls, so isFirstLocation is set again only when the
        // fetcher is first created, not on each reconnect.
        if (locationFetcher == null) {
            isFirstLocation = true
            locationFetcher = LocationFetcher(this, Constants.TimeRange.LOCATION_FETCH_INTERVAL, 2)
        }
        locationFetcher!!.connect()
    }

    /**
     * <p>
     * Checks the location permissions, asking the user to grant them if needed.
     *
     * @return True if the location permissions are granted.
     */
    private fun checkLocationPermissions(): Boolean {
        // Request code 1 here is the code that onRequestPermissionsResult checks before restarting
        // location updates.
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, getString(R.string.please_grant_permission_location_text), 1)
    }

    private fun gotoFavLocationActivity(isPickup: Boolean) {
        // The picker gets the user data and whether it edits the pickup; onActivityResult under
        // request code 513 reads "isPickup" from the returned intent to choose the field.
        val bundle = Bundle()
        bundle.putSerializable(UserData::class.java.name, userData)
        bundle.putBoolean("isPickup", isPickup)
        val intent = Intent(this, FavLocationActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 513)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked, so granting coarse location alone is enough to restart
        // the fetcher.
        if (requestCode == 1 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationFetcher()
        }
    }

    override fun onClick(view: View) {
        // Utils.preventMultipleClicks returning false makes the whole click a no-op, which stops a
        // double tap from opening two screens or sending two bookings.
        if (!Utils.preventMultipleClicks()) {
            return
        }
        val vId = view.id
        // Both address fields open the same picker screen; isPickUpUpdate is also set here because
        // the request code 507 result reads it.
        if (vId == R.id.tvPickUpLocation) {
            isPickUpUpdate = true
            gotoFavLocationActivity(true)
        } else if (vId == R.id.tvDropLocation) {
            isPickUpUpdate = false
            gotoFavLocationActivity(false)
        } else if (vId == R.id.btnRideNow) {
            // Ride now validates with isBookNow true, which also requires at least one taxi in the
            // selected category, and books at the current time.
            if (validateRide(true)) {
                bookRide(Date(), false)
                val eventBundle = Bundle()
                eventBundle.putString("item_id", "taxi_ride_now")
                Dependencies.mFirebaseAnalytics.logEvent("taxi_ride_now", eventBundle)
            }
        } else if (vId == R.id.btnSchedule) {
            // Scheduling skips the taxi availability check and opens the date picker; the booking
            // happens later in onTimeSet.
            if (validateRide(false)) {
                openDatePicker()
                val eventBundle = Bundle()
                eventBundle.putString("item_id", "taxi_scheduled")
                Dependencies.mFirebaseAnalytics.logEvent("taxi_scheduled", eventBundle)
            }
        } else if (vId == iMenu) {
            // Matches the back-arrow icon set in onCreate for multiple-workflow mode.
            if (AppConfig.isMultipleWorkflow(mActivity)) {
                performBackAction()
            } else
                mDrawerLayout.openDrawer(GravityCompat.START)
        } else if (vId == com.customer.fastfasta.R.id.llCurrentLocation) {
            // Recentres on the last saved location at MAX_ZOOM, keeping the current tilt.
            val position = CameraPosition.Builder().zoom(MAX_ZOOM.toFloat()).target(currentLocation).build()
            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        } else if (vId == R.id.ivRemoveDropLocation) {
            // Clearing both drop coordinates to null makes bookRide take the payment screen path;
            // the text watcher hides this icon once the text is empty.
            dropLatitude = null
            dropLongitude = null
            tvDropLocation.text = ""
        }
    }


    /**
     * Handles the clicks on the side menu items.
     *
     * @param v The clicked view of the side menu.
     */
    fun sideMenuClick(v: View) {
        // Passes along the current user data, payment value and drawer, so a menu item always acts
        // on the latest state of these fields.
        SideMenuTransition.sideMenuClick(v, mActivity, userData, valueEnabledPayment, mDrawerLayout)
    }

    /**
     * <p>
     * Get the last known location of the user.
     *
     * @return Current location of Latitude Longitude spot of the user.
     */
    private val currentLocation: LatLng
        get() {
            // Read anew from the saved location each time it is accessed, so it follows the most
            // recent fix that onLocationChanged stored.
            val latLng = LocationUtils.getLastLocation(this)
            return LatLng(latLng.latitude, latLng.longitude)
        }

    /**
     * <p>
     * Handles the results of the activities started from this screen.
     *
     * @param requestCode The request code the activity was started with.
     * @param resultCode  get the result and check if the result is OK.
     * @param data        Get the additional data that is to be processed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Returning from the location settings screen with RESULT_OK retries the fetcher,
            // which on GPS still off shows the accuracy dialog again.
            LocationAccess.REQUEST_CODE_LOCATION_SETTINGS -> if (resultCode == RESULT_OK) {
                startLocationFetcher()
            }

            // Both an address and a LatLng parcelable are needed; with either missing, or a non-OK
            // result, nothing changes except resetting isPickUpUpdate.
            507 -> {
                if (resultCode == RESULT_OK) {
                    val extras = data!!.extras
                    if (extras != null) {
                        val address = extras.getString("address")
                        val latLng = extras.getParcelable<LatLng>(LatLng::class.java.name)
                        // updateMap applies the address to the pickup or the drop field according
                        // to isPickUpUpdate.
                        if (latLng != null && !Utils.isEmpty(address)) {
                            updateMap(latLng, address, isPickUpUpdate)
                        }
                    }
                }
                // Reset after every 507 result, so a later result counts as a pickup unless
                // onClick has set the flag to false again.
                isPickUpUpdate = true
            }

            // Request code 509 is the code bookRide uses for MakePaymentActivity. A success or
            // failure message clears the drop point, while "destinationAddress" replaces it;
            // missing latitude or longitude extras read as 0.0.
            509 -> if (resultCode == RESULT_OK) {
                if (data!!.extras!!.getString("success_message") != null) {
                    Utils.snackbarSuccess(this, data.extras!!.getString("success_message"), tvDropLocation)
                    dropLatitude = null
                    dropLongitude = null
                    tvDropLocation.text = ""
                }
                if (data.extras!!.getString("failure_message") != null) {
                    Utils.snackBar(this, data.extras!!.getString("failure_message"), tvDropLocation)
                    dropLatitude = null
                    dropLongitude = null
                    tvDropLocation.text = ""
                }
                if (data.extras!!.getString("destinationAddress") != null) {
                    dropLatitude = data.extras!!.getDouble("latitude")
                    dropLongitude = data.extras!!.getDouble("longitude")
                    tvDropLocation.text = data.extras!!.getString("destinationAddress")
                    tvDropLocation.isSelected = true
                    tvDropLocation.isFocusable = true
                }
            }

            // The user data is replaced by the returned copy, then the side menu and the chat
            // badge listener are refreshed from it.
            512 -> if (resultCode == RESULT_OK) {
                userData = data!!.extras!!.getSerializable(UserData::class.java.name) as UserData?
                SideMenuTransition.setSliderUI(mActivity, userData)
                setHippoCount()
            }

            // Request code 513 is the picker started by gotoFavLocationActivity. Missing
            // coordinates default to 0.0, which validateRide then rejects. Unlike updateMap, this
            // path does not refetch categories; the next 30-second refresh sends the new pickup.
            513 -> if (resultCode == RESULT_OK) {
                if (data!!.getBooleanExtra("isPickup", false)) {
                    latitude = data.getDoubleExtra("latitude", 0.0)
                    longitude = data.getDoubleExtra("longitude", 0.0)
                    tvPickUpLocation.text = data.getStringExtra("address")
                } else {

                    dropLatitude = data.getDoubleExtra("latitude", 0.0)
                    dropLongitude = data.getDoubleExtra("longitude", 0.0)
                    tvDropLocation.text = data.getStringExtra("address")
                }

                // The camera moves to the "latLng" extra, and moveCameraToLatLng also clears every
                // marker on the map.
                moveCameraToLatLng(data.getParcelableExtra("latLng"))

            }
            else -> {
            }
        }
    }

    /**
     * <p>
     * Update the Google maps UI as per the configurations and the current latitude longitudes.
     *
     * @param latLngData  The latitude longitude of the spot.
     * @param addressData Address of the current location.
     * @param isPickUp    Verify if the current selected spot is pickup or not.
     */
    fun updateMap(latLngData: LatLng?, addressData: String?, isPickUp: Boolean) {
        var address = addressData
        // Only a pickup change moves the camera and refetches categories; a drop change only
        // updates the drop text and coordinates.
        if (isPickUp) {
            moveCameraToLatLng(latLngData)
            // address must be non-null here. The trim removes control characters and spaces at
            // both ends, so an address made only of spaces becomes empty and shows the go_to_pin
            // text.
            address = address!!.trim { it <= ' ' }
            tvPickUpLocation.text = if (address.isEmpty()) getString(R.string.go_to_pin) else address
            latitude = latLngData!!.latitude
            longitude = latLngData.longitude


            tvPickUpLocation.isSelected = true
            tvPickUpLocation.isFocusable = true
            tvDropLocation.isSelected = true
            getTaxiCategories(true, true)
        } else {
            address = address!!.trim { it <= ' ' }
            tvDropLocation.text = if (address.isEmpty()) getString(R.string.go_to_pin) else address
            dropLatitude = latLngData!!.latitude
            dropLongitude = latLngData.longitude
            tvPickUpLocation.isSelected = true
            tvDropLocation.isFocusable = true
            tvDropLocation.isSelected = true
        }
    }

    /**
     * <p>
     * <p>
     * Move the camera from current dropped pin to the latitude longitude of another place.
     *
     * @param latLng Latitude longitude of the target place.
     */
    private fun moveCameraToLatLng(latLng: LatLng?) {
        // Does nothing when the target or the map is null.
        if (latLng != null && mMap != null) {
            updateAddress = false
            val target = CameraPosition.Builder().zoom(MAX_ZOOM.toFloat()).target(latLng).build()
            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(target))
            // clear() removes the taxi markers and any zoom circle, so no taxis show until
            // updateTaxiLocation draws them again.
            mMap!!.clear()
        }
    }

    override fun onBackPressed() {
        performBackAction()

    }

    /**
     * <p>
     * Handles the back action: returns to the workflow list, closes the drawer,
     * or exits the app when back is tapped twice.
     */
    private fun performBackAction() {
        // In multiple-workflow mode, back always returns to MultipleWorkflowActivity with the user
        // data and finishes this screen; drawer and double-tap handling apply only outside that
        // mode.
        if (AppConfig.isMultipleWorkflow(mActivity)) {
            val bundle = Bundle()
            bundle.putSerializable(UserData::class.java.name, userData)
            val intent = Intent(this, MultipleWorkflowActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
            finish()

            overridePendingTransition(R.anim.left_in, R.anim.right_out)
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START)
        } else {
            val currentTime = System.currentTimeMillis()
            // Exit needs two taps within two seconds: a tap 1.5 s after the snackbar exits, while
            // a tap 2.5 s after it shows the snackbar again and restarts the window.
            if (currentTime - lastBackPressed > TimeUnit.SECONDS.toMillis(2)) {
                Utils.snackBar(this, getString(R.string.tap_again_to_exit_text), mDrawerLayout)
                lastBackPressed = currentTime
            } else Transition.exit(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Both receivers are registered only while the activity is resumed, so "refresh_eta"
        // broadcasts sent while it is paused get no receiver and are dropped.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver, IntentFilter("from_on_boarding"))

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiverRefreshEta, IntentFilter("refresh_eta"))

    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mMessageReceiver)
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mMessageReceiverRefreshEta)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, which stops the 30-second
        // refresh loop.
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Method used to handle broadcast received to hit the on boarding api.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The onboarding request is sent only when online; any exception is printed and not
            // rethrown.
            try {
                if (Utils.internetCheck(mActivity))
                commonAPIUtils.hitOnBoardingApi(mActivity!!, Utils.getVersionCode(this@TaxiHomeActivity))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Refreshes the taxi categories when the pickup location is known.
     */
    private val mMessageReceiverRefreshEta = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Skips the refresh until both pickup coordinates are non-zero, so no request goes out
            // with an unknown pickup.
            if (latitude == 0.0 || longitude == 0.0) {
                return
            }
            // A silent refresh: no progress bar and no no-internet dialog.
            getTaxiCategories(false, false)
        }
    }

    /**
     * <p>
     * Called when a taxi category is selected; shows the taxis of that category on the map.
     *
     * @param selectedPosition     Selected position on the taxi categories list.
     * @param isCategoryUpdated Whether the selected category has changed.
     */
    fun onCategorySelected(selectedPosition: Int, isCategoryUpdated: Boolean) {
        // The position is stored before the markers are redrawn, because updateTaxiLocation reads
        // selectedCategoryPos.
        selectedCategoryPos = selectedPosition
        updateTaxiLocation(isCategoryUpdated)
    }

    /**
     * Places a marker on the map for every taxi of the selected category.
     *
     * @param isCategoryUpdated Whether the selected category has changed, in which case the camera is fitted to the nearest taxi.
     */
    private fun updateTaxiLocation(isCategoryUpdated: Boolean) {
        // Clearing first removes the previous category's markers and any zoom circle; the map is
        // cleared even when the guard below then returns.
        mMap!!.clear()
        if (selectedCategoryPos == -1 || categoryList.size == 0) return
        val builder = LatLngBounds.Builder()
        for (taxi in categoryList[selectedCategoryPos].taxis) {
            val lat = java.lang.Double.valueOf(taxi.latitude)
            val lng = java.lang.Double.valueOf(taxi.longitude)
            Log.e("bearing", "bearing :: " + taxi.bearing)
            if (lat != null && lng != null) {
                // Every taxi is drawn with the same car drawable.
                val carMarker = Utils.getBitmap(mActivity, R.drawable.ic_moving_car)
                val taxiLatLng = LatLng(lat, lng)
                // The marker is rotated by the taxi's bearing, which must be non-null, anchored
                // slightly left of centre, and given z-index 2 to draw above default markers.
                mMap!!.addMarker(MarkerOptions()
                        .position(taxiLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(carMarker))
                        .rotation(taxi.bearing!!)
                        .anchor(0.2f, 0.5f)
                        .zIndex(2.0f)


                )
                builder.include(taxiLatLng)
            }
        }
        // The camera is adjusted only on a category change or on the first draw, so the 30-second
        // refreshes redraw markers without moving the camera.
        if (isCategoryUpdated || isTaxiUpdatedFirstTime) {
            calculateDistance()
        }
        categoryListAdapter.notifyDataSetChanged()
    }

    /**
     * <p>
     * Validate all the selected field will be valid or not. While booking ride or any other process involved.
     * Show messages appropriate for the same.
     *
     * @param isBookNow True when booking for now, which needs an available taxi.
     * @return True if the ride can be booked.
     */
    private fun validateRide(isBookNow: Boolean): Boolean {
        // Checks run in a fixed order and stop at the first failure, each with its own message:
        // network, categories present, a category selected, pickup known, drop present when
        // required, and taxis available.
        if (!Utils.internetCheck(mActivity)) {
            AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).build().show()
            return false
        }

        if (categoryList.size == 0) {
            AlertDialog.Builder(mActivity).message(getString(R.string.no_categories)).build().show()
            return false
        }

        if (selectedCategoryPos == -1) {
            AlertDialog.Builder(mActivity).message(getString(R.string.no_categories_selected)).build().show()
            return false
        }

        // A coordinate of 0.0 counts as missing, as does an empty pickup text.
        if (latitude == null || latitude == 0.0
                || longitude == null || longitude == 0.0 || tvPickUpLocation.text.toString().isEmpty()) {
            Utils.snackBar(this, getString(R.string.unable_to_fetch_pickup_location), tvPickUpLocation)
            return false
        }

        // The drop point is required only when the first form setting's isDestinationRequired is
        // 1.
        if (userData!!.data.formSettings[0].isDestinationRequired == 1) {
            if (dropLatitude == null || dropLatitude == 0.0 || dropLongitude == null || dropLongitude == 0.0
                    || tvDropLocation.text.toString().isEmpty()) {
                AlertDialog.Builder(mActivity).message(getString(R.string.drop_location_mandatory)).build().show()
                return false
            }
        }

        // Scheduling passes without taxis: with an empty taxis list, isBookNow false returns true,
        // while isBookNow true falls through to the taxi_not_available dialog.
        if (!isBookNow || (categoryList[selectedCategoryPos].taxis != null && categoryList[selectedCategoryPos].taxis!!.size != 0)) {
            return true
        }

        AlertDialog.Builder(mActivity).message(getString(R.string.taxi_not_available)).build().show()

        return false
    }

    private fun bookRide(jobPickupDate: Date, isScheduled: Boolean) {
        // Without a complete drop point, both request parameter maps and the selected category are
        // built now and passed to MakePaymentActivity under request code 509, whose result
        // onActivityResult handles.
        if (dropLatitude == null || dropLongitude == null || tvDropLocation.text.toString().trim { it <= ' ' }.isEmpty()) {
            val bundle = Bundle()
            bundle.putSerializable(UserData::class.java.name, userData)
            bundle.putLong("VALUE_PAYMENT", valueEnabledPayment)
            bundle.putBoolean("is_payment_enabled", paymentMethodEnabled)
            bundle.putBoolean("is_scheduled_booking", isScheduled)
            bundle.putSerializable("categoryDetail", categoryList[selectedCategoryPos])

            // Both maps are built at this moment, so they carry the current pickup, payment value
            // and selected category.
            bundle.putSerializable("fare_estimate_builder", commonParamsFareEstimate.build().map)
            bundle.putSerializable("create_task_builder", getCommonParamsCreateTask(jobPickupDate).build().map)
            Transition.transitForResult(mActivity, MakePaymentActivity::class.java, 509, bundle)
        } else {
            // With a drop point set, the fare is estimated first, and BookRideCallback continues
            // the booking.
            val call = RestClient.getApiInterface(this).fareEstimate(commonParamsFareEstimate.build().map)
            call!!.enqueue(BookRideCallback(this, isScheduled, jobPickupDate, mActivity, true, true))
        }
    }

    val commonParamsFareEstimate: CommonParams.Builder
        get() {
            // PICKUP and DELIVERY workflows are both sent as PICKUP_DELIVERY, and any other
            // workflow value is sent unchanged.
            val workFlow = userData!!.data.formSettings[0].workFlow
            val layoutType = if (workFlow == Constants.LayoutType.PICKUP || workFlow == Constants.LayoutType.DELIVERY) Constants.LayoutType.PICKUP_DELIVERY else workFlow
            val builder = CommonParams.Builder()
            // Each read of this property builds a new builder. Promo fields are sent as null and
            // the tip as 0; drop coordinates are not sent as fields here, only through the pickup
            // metadata added below.
            builder.add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("device_token", Dependencies.getDeviceToken(this))
                    .add("app_version", Dependencies.getAppVersionCode(this))
                    .add("app_device_type", Dependencies.getDeviceType(this))
                    .add("app_access_token", userData!!.data.appAccessToken)
                    .add("user_id", userData!!.data.vendorDetails.userId)
                    .add("vendor_id", userData!!.data.vendorDetails.vendorId)
                    .add("form_id", userData!!.data.formSettings[0].formId)
                    .add("payment_method", valueEnabledPayment)
                    .add("pickup_latitude", latitude)
                    .add("pickup_longitude", longitude)
                    .add("benefit_type", null)
                    .add("promo_value", null)
                    .add("tip_amount", 0)
                    .add("layout_type", layoutType)
                    .add("vertical", AppConfig.getVertical(mActivity))
                    .add("has_delivery", 0)
                    .add("has_pickup", 1)

            // Adds the custom field template and metadata, which carry the drop address, drop
            // coordinates, fares and payment values.
            addPickupCustomField(builder, userData!!.data.userOptions)
            return builder
        }

    fun getCommonParamsCreateTask(jobPickupDate: Date): CommonParams.Builder {
        // The name is the first and last name joined by one space.
        val email = userData!!.data.vendorDetails.email
        val name = userData!!.data.vendorDetails.firstName + " " + userData!!.data.vendorDetails.lastName
        val mobile = userData!!.data.vendorDetails.phoneNo
        // The pickup address is whatever text the pickup field shows, which can be the go_to_pin
        // text when geocoding gave nothing.
        val pickUpAddress = tvPickUpLocation.text.toString()
        val workFlow = userData!!.data.formSettings[0].workFlow
        val layoutType = if (workFlow == Constants.LayoutType.PICKUP || workFlow == Constants.LayoutType.DELIVERY) Constants.LayoutType.PICKUP_DELIVERY else workFlow
        val builder = CommonParams.Builder()
        // The task takes the selected category name as "tags" and is sent with auto_assignment 1.
        // The pickup time is formatted with a literal 'Z' suffix by DateUtils, and the timezone is
        // sent as the negated value of Dependencies.getTimeZoneInMinutes.
        builder.add("access_token", Dependencies.getAccessToken(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("app_access_token", userData!!.data.appAccessToken)
                .add("user_id", userData!!.data.vendorDetails.userId)
                .add("vendor_id", userData!!.data.vendorDetails.vendorId)
                .add("form_id", userData!!.data.formSettings[0].formId)
                .add("tags", categoryList[selectedCategoryPos].categoryName)
                .add("has_delivery", 0)
                .add("has_pickup", 1)
                .add("job_pickup_address", pickUpAddress)
                .add("job_pickup_email", email)
                .add("job_pickup_phone", mobile)
                .add("job_pickup_datetime", DateUtils.getInstance().getFormattedDate(jobPickupDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                .add("job_pickup_latitude", latitude)
                .add("job_pickup_longitude", longitude)
                .add("job_pickup_name", name)
                .add("job_description", "")
                .add("auto_assignment", 1)
                .add("domain_name", "")
                .add("layout_type", layoutType)
                .add("vertical", AppConfig.getVertical(mActivity))
                .add("timezone", -Dependencies.getTimeZoneInMinutes())
        // The same metadata path as the fare estimate, so both requests describe the same
        // destination and fares.
        addPickupCustomField(builder, userData!!.data.userOptions)
        return builder
    }

    private fun addPickupCustomField(builder: CommonParams.Builder, userOptions: UserOptions) {
        // Checks userData's userOptions rather than the parameter; both callers pass that same
        // object.
        if (userData!!.data.userOptions != null) {
            builder.add("pickup_custom_field_template", userData!!.data.userOptions.template)
                    .add("pickup_meta_data", getMetaData(userOptions))
        }
    }

    private fun getMetaData(userOptions: UserOptions): JSONArray {
        // Builds one JSON object per option item, except Table and Checklist items, which are left
        // out.
        val metaData = JSONArray()
        for (optionItem in userOptions.items) {
            when (optionItem.dataType) {
                "Image" -> {
                }
            }
            var itemJson = JSONObject()
            // Each item starts with its own data as a string, and the label cases below may
            // replace it.
            var data = optionItem.data.toString()
            try {
                // For an Image item with non-empty data, the data is treated as a list and sent as
                // the string form of a JSON array of its elements.
                if (optionItem.dataType.equals("Image", ignoreCase = true) && optionItem.data.toString().isNotEmpty()) {
                    val imagesArray = JSONArray()
                    for (s in optionItem.data as ArrayList<*>) {
                        imagesArray.put(s)
                    }
                    data = imagesArray.toString()
                }
                // Labels are matched case-insensitively, except currencySymbol, which must match
                // exactly; any label with no case of its own sends the item's own data.
                if (!optionItem.dataType.equals("Table", ignoreCase = true) && !optionItem.dataType.equals("Checklist", ignoreCase = true)) {
                    itemJson.put("label", optionItem.label)
                    // The fare labels take their values from the selected category, so
                    // selectedCategoryPos must be valid when this runs.
                    if (optionItem.label.equals("baseFare", ignoreCase = true)) itemJson.put("data", categoryList[selectedCategoryPos].baseFare)
                    else if (optionItem.label.equals("distanceFare", ignoreCase = true)) itemJson.put("data", categoryList[selectedCategoryPos].perKilometerCharges)
                    else if (optionItem.label.equals("timeFare", ignoreCase = true)) itemJson.put("data", categoryList[selectedCategoryPos].perMinuteCharges)
                    else if (optionItem.label.equals("destinationAddress", ignoreCase = true)) {
                        // The drop text replaces the stored value only when it is non-empty;
                        // otherwise the item's own data is sent.
                        if (tvDropLocation.text.toString().length != 0) data = tvDropLocation.text.toString()
                        itemJson.put("data", data)
                    } else if (optionItem.label.equals("destinationLatitude", ignoreCase = true)) {
                        // The latitude and longitude labels follow the same rule, sending the drop
                        // coordinate as a string whenever the drop text is non-empty.
                        if (tvDropLocation.text.toString().length != 0) data = "" + dropLatitude
                        itemJson.put("data", data)
                    } else if (optionItem.label.equals("destinationLongitude", ignoreCase = true)) {
                        if (tvDropLocation.text.toString().length != 0) data = "" + dropLongitude
                        itemJson.put("data", data)
                    } else if (optionItem.label.equals("paymentMethod", ignoreCase = true)) itemJson.put("data", valueEnabledPayment)
                    else if (optionItem.label.equals("paymentMode", ignoreCase = true)) itemJson.put("data", Constants.PaymentValue.getPymentModeByLongValue(this@TaxiHomeActivity, valueEnabledPayment))
                    else if (optionItem.label.equals("categoryId", true))  itemJson.put("data", categoryList[selectedCategoryPos].categoryId!!.toInt())
                    else if (optionItem.label.equals("cancellationCharges", true)) itemJson.put("data", categoryList[selectedCategoryPos].cancellationCharges!!.toDouble())
                    else if (optionItem.label == "currencySymbol") itemJson.put("data", Utils.getCurrencyCode())
                    else
                        itemJson.put("data", data)

                    // A JSONException while building one item skips only that item, because the
                    // catch sits inside the loop.
                    metaData.put(itemJson)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        return metaData
    }

    /**
     * <p>
     * Show the payment slider or not.
     */
    private fun showPaymentSlider() {
        // The value returned by Utils.getValuePayment must be non-null.
        valueEnabledPayment = Utils.getValuePayment(userData)!!
        // A non-zero value enables payment, and the slider is shown only when promo is required or
        // the method is not cash; for example, cash with no promo enables payment but keeps
        // tvPaymentMethod hidden.
        if (valueEnabledPayment != 0L) {
            paymentMethodEnabled = true
            val config = AppConfig.getConfig(this)
            if (config!!.isPromoRequired || valueEnabledPayment != Constants.PaymentValues.CASH) isPaymentSliderEnabled = true
        }
        val tvPaymentMethod = findViewById<View>(R.id.tvPaymentMethod)
        tvPaymentMethod.visibility = if (isPaymentSliderEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Opened the dialog fragment to select the date to book schedule appointment for future.
     * select the date and time which must be greater than the current date for validation.
     */
    private fun openDatePicker() {
        Utils.hideSoftKeyboard(this, btnSchedule)
        val datePicker = DatePickerFragment()
        datePicker.setListener(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the earliest pickable date is now plus the schedule offset
            // and buffer in minutes; for a sum of 45 minutes that is now plus 2,700,000 ms. Older
            // versions allow any date from now.
            datePicker.setMinDate(System.currentTimeMillis() + (userData!!.data.formSettings[0].scheduleOffsetTime.toInt() + Constants.SCHEDULE_TIME_BUFFER) * 60 * 1000)
        } else
            datePicker.setMinDate(System.currentTimeMillis())

        datePicker.show(supportFragmentManager, TAG)
    }

    /**
     * On date selected, check whether it's valid or not
     *
     * @param view        View of DatePicker
     * @param year        Integer value of year
     * @param monthOfYear Integer value of month of year
     * @param dayOfMonth  Integer value of day of month
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // A valid date is stored and leads to the time picker, but only while the picker view is
        // still shown.
        if (isValidDate("$year-${monthOfYear + 1}-$dayOfMonth")) {
            dateSelected = year.toString() + "-" + (monthOfYear + 1) + "-" + dayOfMonth
            if (view.isShown)
                showTimePicker()
        } else {
            // On an invalid date, the literal "30" in the message is replaced by the offset plus
            // buffer in minutes, and pressing OK reopens the date picker.
            AlertDialog.Builder(this).message(getString(R.string.invalid_selected_date_schedule).replace("30", (userData!!.data.formSettings[0].scheduleOffsetTime.toInt() + Constants.SCHEDULE_TIME_BUFFER).toString() + "", false)).button(R.string.ok_text)
                    .listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
                            openDatePicker()
                        }
                    }).build().show()
        }
    }

    /**
     * Validate selected date
     *
     * @param selectedDate Selected date as a string
     * @return validity (return true if date is valid)
     */
    private fun isValidDate(selectedDate: String): Boolean {
        // The date is checked only on API 21 and 22; every other version returns true here.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            val date = Date()
            val calendar = Calendar.getInstance()
            val currentTime = calendar.timeInMillis
            date.time = currentTime + (userData!!.data.formSettings[0].scheduleOffsetTime.toInt() + Constants.SCHEDULE_TIME_BUFFER) * 60 * 1000
            // The comparison is by day: the selected day must not be before the day of now plus
            // the offset. When that offset crosses midnight, today is rejected.
            return !DateUtils.getInstance().getDate(selectedDate)!!.before(DateUtils.getInstance().getDate(DateUtils.getInstance().getFormattedDate(date, "yyyy-MM-dd")))

        }
        return true
    }

    /**
     * If selected date is valid, open up TimePickerDialog
     */
    private fun showTimePicker() {
        val timePicker = TimePickerFragment()
        timePicker.setListener(this)
        val date = Date()
        val calendar = Calendar.getInstance()
        val currentTime = calendar.timeInMillis
        // The time picker is preset to the minute after now plus the schedule offset and buffer.
        date.time = currentTime + (userData!!.data.formSettings[0].scheduleOffsetTime.toInt() + Constants.SCHEDULE_TIME_BUFFER) * 60 * 1000
        val c = Calendar.getInstance()
        c.time = date
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY))
        timePicker.setMinute(c.get(Calendar.MINUTE) + 1)
        // After the time is set by the user, the onTimeSet() function will
        // validate it.
        timePicker.show(supportFragmentManager, TAG)
    }

    /**
     * On time selected, check whether it's valid or not
     *
     * @param view      View of TimePicker
     * @param hourOfDay Integer value of hour of day
     * @param minute    Integer value of minute
     */
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // The time string is hour, minute and ":00" with no zero padding. It is joined with
        // dateSelected and parsed by DateUtils, then booked as a scheduled ride.
        if (isValidTime(hourOfDay.toString() + ":" + minute + ":00")) {
            val selectedTime = hourOfDay.toString() + ":" + minute + ":00"
            val jobPickupDate = DateUtils.getInstance().getDate("$dateSelected $selectedTime")
            bookRide(jobPickupDate, true)
        } else {
            AlertDialog.Builder(this).message(getString(R.string.invalid_selected_date_schedule).replace("30", (userData!!.data.formSettings[0].scheduleOffsetTime.toInt() + Constants.SCHEDULE_TIME_BUFFER).toString() + "", false)).button(R.string.ok_text)
                    .listener(object : AlertDialog.Listener {
                        override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
                            showTimePicker()
                        }
                    }).build().show()
        }
    }

    /**
     * Validate selected time
     *
     * @param selectedTime Selected time as a string
     * @return validity (return true if time is valid)
     */
    private fun isValidTime(selectedTime: String): Boolean {
        val date = Date()
        val calendar = Calendar.getInstance()
        val currentTime = calendar.timeInMillis

        // The earliest allowed moment is now plus the offset and buffer, split into its day and
        // time of day for the comparison below.
        date.time = currentTime + (userData!!.data.formSettings[0].scheduleOffsetTime.toInt() + Constants.SCHEDULE_TIME_BUFFER) * 60 * 1000
        val selectedDate = DateUtils.getInstance().getDate(dateSelected)
        val currentDate = DateUtils.getInstance().getDate(DateUtils.getInstance().getFormattedDate(date, "yyyy-MM-dd"))
        val selectedTimeInDateObject = DateUtils.getInstance().getDate(selectedTime)
        val currentTimeInDateObject = DateUtils.getInstance().getDate(DateUtils.getInstance().getFormattedDate(date, "HH:mm:ss"))

        // Rejected only when the selected day equals the day of the earliest moment and the time
        // is before it. For example, with the earliest moment today at 14:45, 14:30 today is
        // rejected while 14:30 tomorrow passes.
        return !(selectedDate == currentDate && selectedTimeInDateObject!!.before(currentTimeInDateObject))
    }

    /**
     * <p>
     * Shows or hides the current location button depending on the distance
     * between the user's location and the camera target.
     */
    fun checkForMyLocationButtonVisibility() {
        try {

            // Shows the button when MapMapUtils.distance between the saved location and the camera
            // target is above -1.
            if (MapUtils.distance(currentLocation, mMap!!.cameraPosition.target) > -1)
                llCurrentLocation.visibility = View.VISIBLE
            else
                llCurrentLocation.visibility = View.GONE
        } catch (e: Exception) {
            // Any failure, including a null map, leaves the button visible.
            llCurrentLocation.visibility = View.VISIBLE
        }

    }

    /**
     * Zooms the camera out when the nearest taxi of the selected category is outside the visible region.
     */
    private fun calculateDistance() {
        // With no taxis, minimumDistance stays 0, which skips the zoom step below.
        var minimumDistance = 0.0
        var nearestAvailableTaxisLatLng = LatLng(latitude!!, longitude!!)
        // These early returns leave isTaxiUpdatedFirstTime true, so the next redraw tries the
        // camera fit again.
        if (selectedCategoryPos < 0) return
        if (categoryList[selectedCategoryPos].taxis == null) return
        // The first taxi seeds the minimum, and each later taxi replaces it only when strictly
        // closer.
        for (i in 0 until categoryList[selectedCategoryPos].taxis!!.size) {
            val distance = Utils.getDistance(latitude!!, longitude!!, java.lang.Double.valueOf(categoryList[selectedCategoryPos].taxis!!.get(i).latitude), java.lang.Double.valueOf(categoryList[selectedCategoryPos].taxis!!.get(i).longitude))
            if (i == 0) {
                minimumDistance = distance
                nearestAvailableTaxisLatLng = LatLng(java.lang.Double.valueOf(categoryList[selectedCategoryPos].taxis!!.get(i).latitude), java.lang.Double.valueOf(categoryList[selectedCategoryPos].taxis!!.get(i).longitude))
            }
            if (minimumDistance > distance) {
                minimumDistance = distance
                nearestAvailableTaxisLatLng = LatLng(java.lang.Double.valueOf(categoryList[selectedCategoryPos].taxis!!.get(i).latitude), java.lang.Double.valueOf(categoryList[selectedCategoryPos].taxis!!.get(i).longitude))
            }
        }

        // The camera is adjusted only when the nearest taxi lies outside the visible map region.
        if (minimumDistance > 0) {
            val visibleRegion = mMap!!.projection.visibleRegion
            val bounds = visibleRegion.latLngBounds


            if (!bounds.contains(nearestAvailableTaxisLatLng)) {
                Log.e("LeastDistance", ">>>>$minimumDistance")
                // The circle is centred on the pickup with a radius, in metres under the Maps API,
                // of the nearest distance plus 1000. Its stroke is transparent, and it only feeds
                // getZoomLevel.
                val circle = mMap!!.addCircle(CircleOptions().center(LatLng(latitude!!, longitude!!)).radius(minimumDistance + 1000).strokeColor(Color.TRANSPARENT))
                circle.isVisible = true
                // The camera keeps its current target and changes only its zoom.
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(mMap!!.cameraPosition.target, getZoomLevel(circle).toFloat()))
            }
        }
        // Cleared only after a full pass, so later redraws move the camera only when the category
        // changes.
        isTaxiUpdatedFirstTime = false
    }

    private fun getZoomLevel(circle: Circle?): Int {
        var zoomLevel = MAX_ZOOM
        if (circle != null) {
            val radius = circle.radius
            val scale = radius / 500
            // Zoom is 16 minus log2 of radius/500, truncated. A radius of 4000 gives scale 8 and
            // zoom 13; a radius of 1500 gives 16 − 1.585 = 14.415, truncated to 14.
            zoomLevel = (16 - Math.log(scale) / Math.log(2.0)).toInt()
            Log.i("ZOOM", "zoom level = $zoomLevel")
        }
        return zoomLevel
    }


}
