package com.mivalio.activity

import android.view.View
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.mivalio.R
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.Keys
import com.mivalio.mapfiles.MapUtils
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Utils

class TaskDetailsActivity : BaseActivity(), Keys.Extras, APIFieldKeys, Keys.MetaDataKeys,
        View.OnClickListener, OnMapReadyCallback, ViewPager.OnPageChangeListener {

    //--MAP--//
    private var mMap: GoogleMap? = null

    private var marker: Marker? = null
    private var lastLatLng: LatLng? = null
    private var previousLatLng: LatLng? = null
    private var isFirstTime = true

    // Draws the fleet movement path, the start, end and destination markers and frames the camera.
    private fun drawPath(taskData: TaskData?) {
        if (taskData == null) {
            return
        }
        // Every marker, polyline and the car marker are cleared and redrawn on each call, so the
        // marker field only ever points at the marker from the latest draw.
        mMap!!.clear()
        val fleetData = taskData.fleetMovement
        if (fleetData.size > 0) {
            val polyline = PolylineOptions().width(5f).color(ContextCompat.getColor(this, R.color.colorPath)).geodesic(true)
            val builder = LatLngBounds.Builder()
            for (data in fleetData) {
                val fleetLatLng = LatLng(data.lat, data.lng!!)
                builder.include(fleetLatLng)
                polyline.add(fleetLatLng)
            }
            // The path bounds are collected even when the polyline is not drawn, so the camera
            // still frames the fleet points before the job starts.
            if (taskData.isJobStarted || taskData.isTaskCompleted || taskData.isTaskSuccessful) {
                mMap!!.addPolyline(polyline)
            }
            mMap!!.addMarker(MarkerOptions().position(LatLng(fleetData[0].lat, fleetData[0].lng!!)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_start_location_track)))
            // With two or more points the bearing runs from the second-to-last point to the last;
            // with one point it keeps the previous call's lastLatLng, which is null on the first
            // call.
            previousLatLng = if (fleetData.size > 1) {
                LatLng(fleetData[fleetData.size - 2].lat, fleetData[fleetData.size - 2].lng!!)
            } else {
                lastLatLng
            }
            lastLatLng = LatLng(fleetData[fleetData.size - 1].lat, fleetData[fleetData.size - 1].lng!!)
            val markerDrawable = Utils.getBitmap(mActivity, R.drawable.ic_moving_car)
            when {
                taskData.isTaskCompleted -> {
                    mMap!!.addMarker(MarkerOptions().position(lastLatLng!!).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_end_location_track)))
                }
                Utils.isTaxiApp(taskData.jobVertical!!) -> {
                    marker = mMap!!.addMarker(MarkerOptions().position(lastLatLng!!)
                            .icon(BitmapDescriptorFactory.fromBitmap(markerDrawable))
                            .anchor(0.2f, 0.5f).zIndex(2f))
                    marker!!.setRotation(MapUtils.getBearing(previousLatLng, lastLatLng))
                    mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                            .target(lastLatLng).zoom(if (mMap!!.cameraPosition.zoom > 13) mMap!!.cameraPosition.zoom else 13f).build()))
                    // A coordinate of 0.0 means "not set": a missing, empty or "null" custom field
                    // leaves it at 0.0, and no destination marker is drawn unless both values are
                    // non-zero. A real coordinate of exactly 0 is also skipped.
                    var destinationLatitude = 0.0
                    var destinationLongitude = 0.0
                    // When a label repeats, the last matching field wins.
                    for (j in 0 until taskData.fields!!.customField.size) {
                        if (taskData.fields!!.customField[j].label.equals("destinationLatitude", true)) {
                            destinationLatitude = if (taskData.fields!!.customField[j].data != null && taskData.fields!!.customField[j].data != "null" && taskData.fields!!.customField[j].data.toString().isNotEmpty()) {
                                taskData.fields!!.customField[j].data.toString().toDouble()
                            } else {
                                0.0
                            }
                        }
                        if (taskData.fields!!.customField[j].label.equals("destinationLongitude", true)) {
                            destinationLongitude = if (taskData.fields!!.customField[j].data != null && taskData.fields!!.customField[j].data != "null" && taskData.fields!!.customField[j].data.toString().isNotEmpty()) {
                                taskData.fields!!.customField[j].data.toString().toDouble()
                            } else {
                                0.0
                            }
                        }
                    }
                    if (destinationLatitude != 0.0 && destinationLongitude != 0.0) {
                        mMap!!.addMarker(MarkerOptions().position(LatLng(destinationLatitude, destinationLongitude)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_end_location_track)))
                    }
                }
                else -> {
                    mMap!!.addMarker(MarkerOptions().position(lastLatLng!!)
                            .icon(BitmapDescriptorFactory.fromBitmap(Utils.getBitmap(this , R.drawable.ic_current_location)))
                            .anchor(0.2f, 0.5f).zIndex(2f))
                    mMap!!.addMarker(MarkerOptions().position(LatLng(taskData.jobLatitude!!, taskData.jobLongitude!!)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_end_location_track)))
                    // Only this branch adds the job location to the bounds; the taxi destination
                    // marker is not included in the camera framing.
                    builder.include(LatLng(taskData.jobLatitude!!, taskData.jobLongitude!!))
                }
            }
            // The camera is fitted to the bounds only on the first draw with fleet points; later
            // refreshes leave the user's pan and zoom alone, apart from the taxi branch's own
            // camera move.
            if (isFirstTime) {
                val bounds = builder.build()
                // The 50 is the padding in pixels between the bounds and the map edges.
                val cu = CameraUpdateFactory.newLatLngBounds(bounds, 50)
                mMap!!.animateCamera(cu, object : GoogleMap.CancelableCallback {
                    override fun onFinish() {
                        // Fitting bounds around a single point or close points zooms in very far;
                        // above zoom 15 the camera is pulled back by 3 levels, e.g. 18 becomes 15.
                        if (mMap!!.cameraPosition.zoom > 15) {
                            mMap!!.animateCamera(CameraUpdateFactory.zoomBy(-3f))
                        }
                    }

                    override fun onCancel() {
                    }
                })
                isFirstTime = false
            }
        } else if (Utils.isTaxiApp(taskData.jobVertical!!)) {
            if (taskData.fleetLatitude != null && taskData.fleetLongitude != null) {
                val markerDrawable = Utils.getBitmap(mActivity, R.drawable.ic_moving_car)
                marker = mMap!!.addMarker(MarkerOptions().position(LatLng(taskData.fleetLatitude!!.toDouble(), taskData.fleetLongitude!!.toDouble()))
                        .icon(BitmapDescriptorFactory.fromBitmap(markerDrawable))
                        .anchor(0.2f, 0.5f).zIndex(2f))
                if (previousLatLng != null && lastLatLng != null) {
                    marker!!.setRotation(MapUtils.getBearing(previousLatLng!!, lastLatLng!!))
                }
            }
            // Here the job location is marked with the start icon, because the trip has not begun.
            mMap!!.addMarker(MarkerOptions().position(LatLng(taskData.jobLatitude!!, taskData.jobLongitude!!)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_start_location_track)))
            var destinationLatitude = 0.0
            var destinationLongitude = 0.0
            for (j in 0 until taskData.fields!!.customField.size) {
                if (taskData.fields!!.customField[j].label.equals("destinationLatitude", true)) {
                    destinationLatitude = if (taskData.fields!!.customField[j].data != null && taskData.fields!!.customField[j].data != "null" && taskData.fields!!.customField[j].data.toString().isNotEmpty()) {
                        taskData.fields!!.customField[j].data.toString().toDouble()
                    } else {
                        0.0
                    }
                }
                if (taskData.fields!!.customField[j].label.equals("destinationLongitude", true)) {
                    destinationLongitude = if (taskData.fields!!.customField[j].data != null && taskData.fields!!.customField[j].data != "null" && taskData.fields!!.customField[j].data.toString().isNotEmpty()) {
                        taskData.fields!!.customField[j].data.toString().toDouble()
                    } else {
                        0.0
                    }
                }
            }
            if (destinationLatitude != 0.0 && destinationLongitude != 0.0) {
                mMap!!.addMarker(MarkerOptions().position(LatLng(destinationLatitude, destinationLongitude)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_end_location_track)))
            }
        }
    }
}
