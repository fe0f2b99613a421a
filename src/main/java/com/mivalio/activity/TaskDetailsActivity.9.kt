package com.mivalio.activity

import android.os.CountDownTimer
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.mivalio.R
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.Keys
import com.mivalio.dialog.DialogWithJobListAndButtons
import com.mivalio.listener.OnJobListItemClickListener
import com.mivalio.location.LocationUtils
import com.mivalio.models.Job
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Utils

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener,
    ViewPager.OnPageChangeListener, Keys.Extras, APIFieldKeys,
    Keys.MetaDataKeys {

    private var mMap: GoogleMap? = null
    private var countDownTimer: CountDownTimer? = null
    private var countDownTimerRetry: CountDownTimer? = null
    private var jobId: Int = 0
    private var jobType: Int = 0
    private var jobList: ArrayList<Job>? = null
    private var lastLatLng: LatLng? = null
      /**
     * Show jobs dialog
     */
    private fun showTaskDialog() {
        DialogWithJobListAndButtons.with(this).show(
            getString(R.string.select_text) + " " + getCallTaskAs(true), jobList, false,
            object : OnJobListItemClickListener {
                override fun onJobListItemSelected(pos: Int, job: Job) {
                    // Choosing the job already shown does nothing, which avoids a needless reload
                    // of the same details.
                    if (job.jobId != jobId) {
                        jobId = job.jobId
                        jobType = job.jobType
                        tvChangeTask.text = "#$jobId"
                        // The details are fetched again with a loader and without the refresh
                        // indicator, because the screen now shows a different job.
                        getTaskDetails(isShowRefresh = false, showLoader = true)
                    }
                }
            }, Job(jobId, jobType))
    }

    /**
     * Show My Current Location in map
     */
    private fun showMyLocation(taskData: TaskData?) {
        if (taskData == null) return
        if (taskData.isJobStarted) {
            var saveDestinationLatitude = 0.0
            var saveDestinationLongitude = 0.0
            for (i in taskData.fields.customField.indices) {
                // Labels are matched ignoring case, and when a label repeats, the last matching
                // field wins.
                if (taskData.fields.customField[i].label.equals("destinationLatitude", true))
                    saveDestinationLatitude =
                        if (taskData.fields.customField[i].data != null &&
                            taskData.fields.customField[i].data != "null" &&
                            taskData.fields.customField[i].data.toString().isNotEmpty()
                        ) taskData.fields.customField[i].data.toString().toDouble() else 0.0

                if (taskData.fields.customField[i].label.equals("destinationLongitude", true))
                    saveDestinationLongitude =
                        if (taskData.fields.customField[i].data != null &&
                            taskData.fields.customField[i].data != "null" &&
                            taskData.fields.customField[i].data.toString().isNotEmpty()
                        ) taskData.fields.customField[i].data.toString().toDouble() else 0.0
            }
            // Both destination fields missing, empty or "null" leave 0.0/0.0, which is read as no
            // destination, so the camera centres on one point instead of fitting bounds.
            if (saveDestinationLatitude == 0.0 && saveDestinationLongitude == 0.0) {
                // A lastLatLng of exactly 0.0/0.0 counts as unknown, and the device's last
                // location from LocationUtils is used instead.
                val latLng = lastLatLng?.takeIf { it.latitude != 0.0 || it.longitude != 0.0 } ?: LatLng(
                    LocationUtils.getLastLocation(this).latitude,
                    LocationUtils.getLastLocation(this).longitude
                )
                // mMap must be set by onMapReady before this runs, since the !! throws while it is
                // still null.
                mMap!!.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder().target(latLng).zoom(13F).build()
                    )
                )
            } else {
                // Bounds always hold the destination and add lastLatLng only when it is non-zero,
                // so with no known position the bounds shrink to the single destination point.
                val builder = LatLngBounds.Builder()
                builder.include(LatLng(saveDestinationLatitude, saveDestinationLongitude))
                lastLatLng?.let {
                    if (it.latitude != 0.0 || it.longitude != 0.0) {
                        builder.include(it)
                    }
                }
                // The 40dp padding is converted to pixels because newLatLngBounds takes its
                // padding in pixels.
                val cu = CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    Utils.convertDpToPixels(this, 40f)
                )
                mMap!!.animateCamera(cu)
            }
        } else {
            // Before the job starts, the camera frames the job location together with the best
            // known fleet position.
            val builder = LatLngBounds.Builder()
            builder.include(LatLng(taskData.jobLatitude, taskData.jobLongitude))
            // The fleet position is only used when there is no known last location
            if (lastLatLng != null && (lastLatLng!!.latitude != 0.0 || lastLatLng!!.longitude != 0.0)) {
                builder.include(lastLatLng)
            } else if (taskData.fleetLatitude != null &&
                taskData.fleetLongitude != null &&
                taskData.fleetLatitude!!.isNotEmpty() &&
                taskData.fleetLongitude!!.isNotEmpty()
            ) {
                builder.include(
                    LatLng(
                        taskData.fleetLatitude!!.toDouble(),
                        taskData.fleetLongitude!!.toDouble()
                    )
                )
            }
            val cu = CameraUpdateFactory.newLatLngBounds(
                builder.build(),
                Utils.convertDpToPixels(this@TaskDetailsActivity, 40f)
            )
            mMap!!.animateCamera(cu)
        }
    }

    /**
     * Cancel timers
     */
    private fun cancelTimer() {
        // Both timers are cancelled independently, and a failure while cancelling is only printed,
        // so callers are never interrupted by it.
        try {
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
            }
            if (countDownTimerRetry != null) {
                countDownTimerRetry!!.cancel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
