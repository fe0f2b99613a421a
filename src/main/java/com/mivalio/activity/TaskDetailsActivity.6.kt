package com.mivalio.activity

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.Keys
import com.mivalio.fragments.TaskDetailsFragment
import com.mivalio.location.LocationUtils
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.userdata.UserData
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.UIManager

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, ViewPager.OnPageChangeListener, Keys.Extras, APIFieldKeys, Keys.MetaDataKeys {

    private var mMap: GoogleMap? = null

    private var pickupTask: TaskData? = null

    @JvmField
    var userData: UserData? = null

    private var isFirstTime = true

    private fun getFragmentInstance(isDeliveryTask: Boolean): TaskDetailsFragment {
        // A delivery fragment takes the linked task's jobId, and any other fragment passes 0. Both
        // pickupTask and userData must already be set.
        return TaskDetailsFragment.newInstance(pickupTask, userData!!.data.vendorDetails.vendorId, if (isDeliveryTask) pickupTask!!.linkTask.jobId else 0, isDeliveryTask)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.uiSettings.isMyLocationButtonEnabled = false
        mMap!!.uiSettings.isCompassEnabled = false
        mMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, UIManager.getMapStyle()))
        mMap!!.uiSettings.isRotateGesturesEnabled = false
        // Without a known device location, center on the task's location instead
        val target = if (LocationUtils.LATITUDE == 0.0 || LocationUtils.LONGITUDE == 0.0) {
            // Either coordinate being exactly 0.0 counts as no device fix. With no current task
            // either, the fallback still uses those coordinates.
            if (getCurrentTask() != null) LatLng(getCurrentTask()!!.jobLatitude, getCurrentTask()!!.jobLongitude)
            else LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
        } else LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
        if (isFirstTime)
            // The opening zoom of 12 is applied only while isFirstTime is set, so a later
            // onMapReady keeps the user's current camera instead of snapping back.
            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(target).zoom(12f).build()))

        mMap!!.setOnMapLoadedCallback {
            refreshMap()
            // Runs only after the map has loaded. getCurrentTask() must be non-null by then or
            // this throws. Tracking is requested only for tasks not yet completed.
            if (!getCurrentTask()!!.isTaskCompleted) {
                getTrackingId()
            }
        }
    }

}
