/*
 * Runs one screen of a category workflow, hosting a single NLevelWorkFlowFragment in
 * frameLayoutNLevel and handling its header, drawer, payment label, support badge and location
 * filter. onCreate binds the views, then setData reads the user, the workflow data and the
 * screen's place in the chain from the intent, and finally commits the fragment. Whether the
 * screen is the first one, together with AppConfig.isMultipleWorkflow, decides whether the
 * top-left button goes back or opens the drawer, and what the back key does. The chosen filter
 * location and address are stored through LocationUtils, and the catalogue reload and fragment
 * refresh read them from there. Activity results, permission results and location updates are all
 * forwarded to the current fragment.
 */
package com.mivalio.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.hippo.HippoConfig
import com.mivalio.R
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.dialog.ProgressDialog
import com.mivalio.fragments.NLevelWorkFlowFragment
import com.mivalio.location.LocationFetcher
import com.mivalio.location.LocationUtils
import com.mivalio.mapfiles.MapUtils
import com.mivalio.models.NLevelWorkFlowModel.NLevelWorkFlowData
import com.mivalio.models.userdata.UserData
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Log
import com.mivalio.utility.SideMenuTransition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import com.mivalio.utility.placeapi.ApiCallBack
import com.mivalio.utility.placeapi.AutoComplete

import io.supercharge.shimmerlayout.ShimmerLayout

import kotlinx.android.synthetic.main.activity_nlevel_work_flow.*

class NLevelWorkFlowActivity : BaseActivity(), View.OnClickListener, Keys.Extras,LocationFetcher.OnLocationChangedListener {
    // Time in epoch milliseconds of the last back press that showed the exit hint; it stays 0
    // until the first such press.
    private var lastBackPressed: Long = 0
    var isFirstScreen = true

    private var categoryLevel = 0
    // Starts as an empty list and is replaced in setData by the "parent_id" extra, or by a fresh
    // empty list when that extra is absent; refreshFragment passes it back to the fragment.
    private var parentId = IntArray(0).toCollection(ArrayList())
    private var valueEnabledPayment: Long = 0
    private var isPaymentSliderEnabled = false
    // Guards executeSetAddress so that only one reverse-geocode request runs at a time.
    private var isGeocodeInProgress = false
    lateinit var rlActionBar: LinearLayout

    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var shimmerFrameLayout: ShimmerLayout
    private var userData: UserData? = null

    private lateinit var fragmentManager: FragmentManager

    private var nLevelWorkFlowData: NLevelWorkFlowData? = null
    private lateinit var fragment: NLevelWorkFlowFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nlevel_work_flow)
        mActivity = this
        // The intent must carry a UserData extra under the class name, because this non-null cast
        // fails without one.
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        initializeFields()
        Utils.initializeHippo(this, userData)
        setData()
    }

    // The badge starts hidden and is shown only when the reported count is above zero. The
    // callback may arrive off the main thread, so the view update is posted with runOnUiThread.
    // This method runs again after a 512 result so that the listener is set once more.
    private fun setHippoCount() {
        tvHippoCount.visibility = View.GONE
        HippoConfig.getInstance().setCallbackListener { count ->
            Log.e(SideMenuTransition::class.java.name, "Count :: $count")
            runOnUiThread {
                tvHippoCount.text = "$count"
                tvHippoCount.visibility = if (count > 0) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * To set data getting from intent.
     */
    @SuppressLint("SetTextI18n")
    private fun setData() {
        mActivity = this
        UIManager.isGetSuperCategoriesInProgress = false
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        nLevelWorkFlowData = intent.getSerializableExtra(NLevelWorkFlowData::class.java.name) as NLevelWorkFlowData?
        val headerName = intent.getStringExtra("header_name")
        isFirstScreen = intent.getBooleanExtra("is_first_screen", true)
        categoryLevel = intent.getIntExtra("category_level", 0)
        // A missing "parent_id" extra gives an empty list, so parentId is never null.
        parentId = intent.getIntegerArrayListExtra("parent_id") ?: ArrayList()
        if (nLevelWorkFlowData == null) nLevelWorkFlowData = Dependencies.getNLevelData()
        val header = if (headerName == null) Dependencies.getNLevelHeader() else headerName

        // A success message takes priority over a failure message. Packages whose name contains
        // "ecommerce" show a fixed order-placed string instead of the passed text.
        if (intent.getStringExtra("success_message") != null) {
            if (packageName.contains("ecommerce"))
                Utils.snackbarSuccess(mActivity, getString(R.string.your_order_placed_successfully), findViewById(R.id.frameLayoutNLevel))
            else
                Utils.snackbarSuccess(mActivity, intent.getStringExtra("success_message"), findViewById(R.id.frameLayoutNLevel))
        } else if (intent.getStringExtra("failure_message") != null) {
            Utils.snackBar(mActivity, intent.getStringExtra("failure_message"), findViewById(R.id.frameLayoutNLevel))
        }
        tvHeading.text = if (!Utils.isEmpty(header))
            Utils.capitaliseWords(header)
        else getString(R.string.choose_category)

        // Every screen except the first screen of a single workflow shows a back arrow and keeps
        // the drawer locked closed; that first screen shows the menu icon instead.
        if (AppConfig.isMultipleWorkflow(mActivity) || !isFirstScreen) {
            ibBack.setImageResource(R.drawable.ic_back)
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            ibBack.setImageResource(R.drawable.ic_icon_menu_black)
        }

        showPaymentSlider()
        startFragment()
        hippoNotificationHandle()
        setHippoCount()

        // The stored filter address is shown at start only when both stored coordinates are
        // non-zero and the stored address is non-empty.
        val mLocation = LocationUtils.getFilterLocation(mActivity)
        if (mLocation != null && mLocation.latitude != 0.0 && mLocation.longitude != 0.0 &&
                !Utils.isEmpty(LocationUtils.getFilterAddress(mActivity))) {
            updateAddress(LocationUtils.getFilterAddress(mActivity))
        }

    }

    /**
     * To initialize views
     */
    private fun initializeFields() {
        mDrawerLayout = findViewById(R.id.drawer_layout)
        rlActionBar = findViewById(R.id.rlActionBar)
        // The search bar is hidden when Utils.isTaxiApp() returns true, so layoutSearch gets no
        // clicks in that case.
        layoutSearch.visibility = if (Utils.isTaxiApp()) View.GONE else View.VISIBLE
        fragmentManager = supportFragmentManager
        tvHeading.setText(R.string.app_name)

        // The shimmer runs a 1000 ms animation with a black shimmer and a 0.8 center width,
        // starting as soon as the views are bound.
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)
        shimmerFrameLayout.setShimmerAnimationDuration(1000)
        shimmerFrameLayout.setShimmerColor(ContextCompat.getColor(this, R.color.black))
        shimmerFrameLayout.setGradientCenterColorWidth(0.8f)
        shimmerFrameLayout.startShimmerAnimation()

        if (AppConfig.isMultipleWorkflow(mActivity) || !isFirstScreen) {
            ibBack.setImageResource(R.drawable.ic_back)
            drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            ibBack.setImageResource(R.drawable.ic_icon_menu_black)
        }

        SideMenuTransition.setSliderUI(mActivity, userData)
        Utils.setOnClickListener(this, ibBack, layoutSearch)
    }

    /**
     * To show payment method slider.
     */
    private fun showPaymentSlider() {
        // The label is shown only for a non-zero payment value, and then only if promo is required
        // or the value is not CASH. For example, 0 hides it, CASH with promo not required hides
        // it, and any other non-zero value shows it.
        valueEnabledPayment = Utils.getValuePayment(userData)
        if (valueEnabledPayment != 0L) {
            val appConfig = AppConfig.getConfig(this)
            if (appConfig.isPromoRequired || valueEnabledPayment != Constants.PaymentValues.CASH) {
                isPaymentSliderEnabled = true
            }
        }
        tvPaymentMethod.visibility = if (isPaymentSliderEnabled) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View) {
        // A click is dropped whenever Utils.preventMultipleClicks() returns false.
        if (!Utils.preventMultipleClicks()) {
            return
        }
        when (v.id) {

            R.id.ibBack -> rlBackPerformClick()
            R.id.layoutSearch -> openAddressSearch()
        }
    }

    /**
     * To open address search page
     */
    private fun openAddressSearch() {
        val bundle = Bundle()
        bundle.putSerializable(UserData::class.java.name, userData)
        val intent = Intent(this, FavLocationActivity::class.java)
        intent.putExtras(bundle)
        // Request code 513 is handled in onActivityResult, which saves the picked location and
        // reloads the catalogue.
        startActivityForResult(intent, 513)
    }

    /**
     * Forwards side menu clicks to SideMenuTransition.
     */
    fun sideMenuClick(v: View) {
        SideMenuTransition.sideMenuClick(v, mActivity, userData, valueEnabledPayment, mDrawerLayout)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * To perform click on back button event.
     */
    fun rlBackPerformClick() {
        // The same condition as the icon choice in setData, so an arrow icon always goes back and
        // a menu icon always opens the drawer.
        if (AppConfig.isMultipleWorkflow(mActivity) || !isFirstScreen) {
            performBackAction()
        } else {
            mDrawerLayout.openDrawer(Gravity.START)
        }

    }

    /**
     * Handles back navigation.
     */
    private fun performBackAction() {
        // There are three cases. The first screen of a multiple workflow returns to
        // MultipleWorkflowActivity. A later screen finishes with the current filter address as its
        // result. The first screen of a single workflow closes an open drawer first and otherwise
        // asks for a second tap.
        if (AppConfig.isMultipleWorkflow(mActivity) && isFirstScreen) {
            val bundle = Bundle()
            bundle.putSerializable(UserData::class.java.name, userData)
            val intent = Intent(this, MultipleWorkflowActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        } else if (!isFirstScreen) {
            // The shown filter address goes back to the caller under "filter_address", the same
            // key that the 518 branch reads.
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("filter_address", tvFilterAddress.text.toString())
            })
            finish()
        } else {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(Gravity.START)
            } else {
                val now = System.currentTimeMillis()
                // For example, a press at 10000 ms shows the hint. A second press at 11500 ms is
                // within 2000 ms and finishes the screen, while one at 12500 ms shows the hint
                // again and restarts the window.
                if (now - lastBackPressed > 2000) {
                    Utils.snackBar(this, getString(R.string.tap_again_to_exit_text), mDrawerLayout)
                    lastBackPressed = now
                } else {
                    finish()
                }
            }
        }

    }

    @SuppressLint("DefaultLocale")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        isGeocodeInProgress = false

        when (requestCode) {

            512 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // For a RESULT_OK reply to 512, both the data intent and its extras must be
                    // present, and the new user data is pushed to the fragment, the side menu and
                    // the badge.
                    val bundle = data!!.extras
                    userData = bundle!!.getSerializable(UserData::class.java.name) as UserData?
                    fragment.updateUserData(userData)
                    SideMenuTransition.setSliderUI(mActivity, userData)
                    setHippoCount()
                }
            }
            513 -> {
                // The label on run lets return@filterChange leave only this block, so the log line
                // and the forwarding to the fragment still happen for an unchanged location.
                if (data != null) run filterChange@{
                    val savedLocation = LocationUtils.getFilterLocation(this)
                    val newLocation = Location("FILTER_LOCATION").apply {
                        latitude = data.getDoubleExtra("latitude", 0.0)
                        longitude = data.getDoubleExtra("longitude", 0.0)
                    }

                    // When a filter address is already stored and the old coordinates are
                    // non-zero, a result that matches both the stored latitude and the stored
                    // longitude is treated as no change. The catalogue is then not reloaded and
                    // the location fetcher is left running.
                    if (!Utils.isEmpty(LocationUtils.getFilterAddress(mActivity))) {
                        if (((savedLocation.latitude != 0.0 && savedLocation.longitude != 0.0)
                                && (savedLocation.latitude == newLocation.latitude && savedLocation.longitude == newLocation.longitude))) {
                            return@filterChange
                        }
                    }

                    // The location is built from the same extras as newLocation and is then stored
                    // as the filter location before the address text is saved.
                    val location = LocationUtils.toLocation(data.getDoubleExtra("latitude", 0.0),
                            data.getDoubleExtra("longitude", 0.0))
                    LocationUtils.saveFilterLocation(this, location)
                    tvFilterAddress.text = data.getStringExtra("address")
                    tvFilterAddress.isSelected = true
                    LocationUtils.setFilterAddress(this, tvFilterAddress.text.toString())
                    refreshProductByLocation(true)
                    val currentFragment = this.getCurrentFragment()
                    if (currentFragment is NLevelWorkFlowFragment) {
                        // After the user picks an address, the fragment's location fetcher is
                        // destroyed so that later device fixes do not overwrite the choice.
                        currentFragment.apply { destroyLocationFetcher() }
                    }
                }
                Log.e(TAG, "Location Changed :: \nCategory Level :: $categoryLevel")
            }
            518 -> {
                if (data != null) {
                    val filterAddress = data.getStringExtra("filter_address")
                    if (!Utils.isEmpty(filterAddress) && tvFilterAddress != null) {
                        // The case-insensitive comparison only decides whether to act. The text
                        // that is shown comes from the stored filter address, and the catalogue
                        // reloads only when the stored location and address are both valid.
                        if (!filterAddress.equals(Utils.assign(tvFilterAddress.text.toString()), true)) {
                            val mLocation = LocationUtils.getFilterLocation(this)
                            val mAddress = LocationUtils.getFilterAddress(this)
                            if (mLocation != null && mLocation.latitude != 0.0 && mLocation.longitude != 0.0 &&
                                    !Utils.isEmpty(mAddress)) {
                                tvFilterAddress.text = mAddress
                                tvFilterAddress.isSelected = true
                                refreshProductByLocation(true)
                                val currentFragment = this.getCurrentFragment()
                                if (currentFragment is NLevelWorkFlowFragment) {
                                    currentFragment.apply { destroyLocationFetcher() }
                                }
                            }
                        }
                    }
                }
            }
        }
        (getCurrentFragment() as? NLevelWorkFlowFragment)?.onActivityResult(requestCode, resultCode, data)
    }

    fun setTotalQuantity(isVisible: Boolean) {
        val currentFragment = this.getCurrentFragment()
        if (currentFragment is NLevelWorkFlowFragment) {
            currentFragment.setTotalQuantity(isVisible)
        }
    }

    /**
     * To get current fragment
     */
    private fun getCurrentFragment(): Fragment? {
        var currentFragment: Fragment? = null
        try {
            // The lookup goes through mActivity. It gives null when mActivity is not this
            // activity, when the container is empty, or when an exception is thrown.
            val fragmentManager = (mActivity as? NLevelWorkFlowActivity)?.fragmentManager
            currentFragment = fragmentManager?.findFragmentById(R.id.frameLayoutNLevel)
        } catch (e: Exception) {

        }
        return currentFragment
    }

    // The fix is always passed to the fragment. A reverse geocode then starts only when no filter
    // address is stored or the header view shows none, so a chosen address is not replaced.
    override fun onLocationChanged(location: Location, priority: Int) {
        val currentFragment = this.getCurrentFragment()
        if (currentFragment is NLevelWorkFlowFragment) {
            currentFragment.apply {
                onLocationChanged(location, priority)
                val filterAddress = LocationUtils.getFilterAddress(this@NLevelWorkFlowActivity)
                if (filterAddress.isEmpty() || this@NLevelWorkFlowActivity.tvFilterAddress.text.toString().isEmpty())
                    executeSetAddress()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (getCurrentFragment() != null) {
            (getCurrentFragment() as? NLevelWorkFlowFragment)?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * To refresh the current fragment with the latest n-level data.
     */
    fun refreshFragment() {
        val currentFragment = this.getCurrentFragment()
        // The data is re-read from Dependencies on every call, so the fragment gets whatever was
        // stored most recently, along with this screen's parentId.
        nLevelWorkFlowData = Dependencies.getNLevelData()
        if (currentFragment is NLevelWorkFlowFragment) {
            Log.e(TAG, "Parent ID :: ${Gson().toJson(parentId)}")
            currentFragment.apply { updateFragmentData(nLevelWorkFlowData, parentId) }
        }

    }

    /**
     * Called when the location filter changes; reloads the app catalogue.
     */
    fun refreshProductByLocation(showProgress: Boolean) {
        // The progress flag is also passed to getAppCatalogue, which reloads the catalogue for the
        // stored header.
        if (showProgress) ProgressDialog.show(this)
        CommonAPIUtils.getAppCatalogue(Dependencies.getNLevelHeader(), this, userData, showProgress)
    }

    /**
     * To show the filter address.
     */
    private fun updateAddress(selectedAddress: String?) {
        // A stored address always wins over selectedAddress. For example, with "A" stored and "B"
        // shown, the view becomes "A" and the fragment refreshes. With nothing stored, a non-empty
        // selectedAddress is shown and stored without a refresh.
        if (LocationUtils.getFilterAddress(this).isNotEmpty()) {
            if (tvFilterAddress.text.toString() != LocationUtils.getFilterAddress(this)) {
                tvFilterAddress.text = LocationUtils.getFilterAddress(this)
                tvFilterAddress.isSelected = true
                refreshFragment()
            }
        } else {
            // selectedAddress must not be null when no filter address is stored, because the
            // non-null assertion fails on null.
            if (selectedAddress!!.isNotEmpty()) {
                tvFilterAddress.text = selectedAddress
                tvFilterAddress.isSelected = true
                LocationUtils.setFilterAddress(this, selectedAddress)
            }
        }
    }

    /** To reverse geocode the filter location and show its address. */
    private fun executeSetAddress() {

        // Prevents overlapping reverse geocode requests while location updates keep arriving. The
        // flag is set here and cleared when the request ends or an activity result comes back.
        if (isGeocodeInProgress)
            return
        isGeocodeInProgress = true

        // A filter location must already be stored here, because the non-null assertion fails when
        // LocationUtils returns none.
        val fetchLocation = LocationUtils.getFilterLocation(this)!!
        val lat = fetchLocation.latitude
        val lng = fetchLocation.longitude

        val latLng = LatLng(lat, lng)

        MapUtils.getAddressFromJungleMapApi(this, latLng, object : ApiCallBack<AutoComplete.Predictions> {
            override fun onDataObtained(predictions: AutoComplete.Predictions) {
                isGeocodeInProgress = false
                // On success, the result goes through updateAddress, so an address stored in the
                // meantime takes priority over the geocoded one.
                updateAddress(predictions.getAddress())
            }

            override fun onFailure(message: String) {
                // The flag is also cleared on failure, so the next location update can try again.
                isGeocodeInProgress = false
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    // This must run after initializeFields has set fragmentManager. Using replace removes any
    // fragment already in frameLayoutNLevel, so the container holds only this one.
    private fun startFragment() {
        this.fragment = NLevelWorkFlowFragment()
        // userData, the workflow data, categoryLevel and parentId are handed to the fragment
        // through newInstance before the transaction commits.
        this.fragment.apply { newInstance(userData, nLevelWorkFlowData, categoryLevel, parentId) }
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction
                .replace(R.id.frameLayoutNLevel, this.fragment)
                .setTransitionStyle(0)
                .commit()

    }
    override fun onStop() {
        super.onStop()
        // The drawer closes without animation when the screen stops, so it is shut when the user
        // comes back.
        mDrawerLayout.closeDrawer(Gravity.START,false)
    }
}
