/*
 * Shows a waiting screen while a new booking waits for a driver, then moves the user to the
 * success or failure screen once the job's outcome is known. Two sources report the outcome: a
 * CountDownTimer that polls the job details API on each tick and once more when it finishes, and a
 * local "refresh" broadcast that carries a job id and status. Both paths read the same
 * createBookingResponse and userData and share the timer. The extras must supply userData and the
 * booking response before onCreate builds the timer, because the timer length and every request
 * read from them.
 */
package com.mivalio.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.R
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.location.LocationUtils
import com.mivalio.mapfiles.MapStateListener
import com.mivalio.mapfiles.TouchableMapFragment
import com.mivalio.models.BaseModel
import com.mivalio.models.createBookingData.CreateBookingResponse
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.taskdetails.TaskDetails
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils

import java.util.ArrayList
import java.util.Locale

class WaitingActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Holds the job id used to match broadcasts, build poll requests and open task details; every
     * use dereferences it with !!.
     */
    private var createBookingResponse: CreateBookingResponse? = null
    private var userData: UserData? = null
    /**
     * Assigned in onCreate and cancelled with !! by the broadcast and poll handlers, so those
     * handlers rely on onCreate having run.
     */
    private var timer: CountDownTimer? = null

    /**
     * Receives broadcasts only between onStart and onStop; a missing jobStatus extra becomes -1,
     * and the code acts only when the status is in one of the two groups below.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val jobId = intent.getStringExtra("jobId")
            val jobStatus = intent.getIntExtra("jobStatus", -1)

            // The int job id becomes a string to compare with the string extra, so broadcasts for
            // any other job are ignored.
            if (jobId == createBookingResponse!!.data.jobId.toString() + "") {

                if (isJobAssigned(jobStatus)) {

                    // Stops polling so a later tick cannot start a second navigation for the same
                    // outcome.
                    timer!!.cancel()

                    val bundle = Bundle()
                    bundle.putSerializable(UserData::class.java.name, userData)
                    bundle.putString("neutral_message", "")
                    Transition.transitBookingSuccess(mActivity, bundle)

                    // The job id and tracking flags are added to the same bundle after the success
                    // screen is started, and task details then opens for result with request code
                    // 508.
                    bundle.putInt("job_id", createBookingResponse!!.data.jobId)
                    bundle.putBoolean("is_only_tracking", false)
                    bundle.putBoolean("both_detail_tracking", true)
                    Transition.transitForResult(mActivity, TaskDetailsActivity::class.java, 508, bundle, true)

                } else if (isJobFailed(jobStatus)) {

                    timer!!.cancel()

                    val bundle = Bundle()
                    // Builds the failure text by replacing the lowercased driver_en string inside
                    // unable_to_assign_driver with the label from Utils.callFleetAs.
                    bundle.putString("failure_message", getString(R.string.unable_to_assign_driver).replace(getString(R.string.driver_en).lowercase(Locale.getDefault()), Utils.callFleetAs(this@WaitingActivity, false)))
                    bundle.putSerializable(UserData::class.java.name, userData)
                    Transition.transitBookingSuccess(mActivity, bundle)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waiting)
        mActivity = this

        if (intent.extras != null) {
            // Without extras, userData stays null and the !! reads below throw.
            createBookingResponse = intent.extras!!.getParcelable("create_booking_response")

            userData = intent.extras!!.getSerializable(UserData::class.java.name) as UserData?
        }

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)

        // Example: a waitingScreenTime of 20 that is not above the buffer gives an interval of 10
        // seconds. The integer division means a time of 1 gives an interval of 0.
        var intervalTime = 0

        // Poll every 30 seconds for long waits, otherwise twice during the wait
        intervalTime = if (userData!!.data.formSettings[0].waitingScreenTime.toInt() > Constants.WAITING_SCREEN_HIT_BUFFER_TIME) {
            Constants.WAITING_SCREEN_HIT_BUFFER_TIME
        } else {
            userData!!.data.formSettings[0].waitingScreenTime.toInt() / 2
        }

        // waitingScreenTime is in seconds, and both it and the interval are turned into
        // milliseconds as Long values.
        timer = object : CountDownTimer(userData!!.data.formSettings[0].waitingScreenTime.toInt() * 1000.toLong(), intervalTime * 1000.toLong()) {

            override fun onTick(millisUntilFinished: Long) {
                getTaskDetails(false)
            }

            // The final poll passes true, so it leads to the failure screen unless that response
            // shows the job assigned.
            override fun onFinish() {
                cancel()
                getTaskDetails(true)
            }
        }.start()
    }

    /**
     * The map is only a backdrop: every gesture and control is turned off and the camera is fixed
     * on the last known location.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as TouchableMapFragment?
        googleMap.uiSettings.setAllGesturesEnabled(false)
        googleMap.uiSettings.isMyLocationButtonEnabled = false
        googleMap.uiSettings.isCompassEnabled = false
        googleMap.uiSettings.isZoomGesturesEnabled = false
        googleMap.uiSettings.isZoomControlsEnabled = false
        googleMap.uiSettings.isTiltGesturesEnabled = false

        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, UIManager.getMapStyle()))

        // latitude and longitude are read directly, so this expects getLastLocation to return a
        // location.
        val location = LocationUtils.getLastLocation(this)
        val latitude = location.latitude
        val longitude = location.longitude
        val currentCoordinates = LatLng(latitude, longitude)

        val cameraPosition = CameraPosition.Builder().target(currentCoordinates).zoom(13f).tilt(41.25f).build()
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        // All four callbacks are empty, so map state changes trigger nothing here.
        object : MapStateListener(googleMap, mapFragment, mActivity) {
            override fun onMapTouched() {

            }

            override fun onMapReleased() {

            }

            override fun onMapUnsettled() {

            }

            override fun onMapSettled() {

            }
        }
    }

    /**
     * The body is empty and super is not called, so the back button does not leave this screen.
     */
    override fun onBackPressed() {

    }

    /**
     * isFinish marks the last poll, which must always move the user on, either from the response
     * or from the error.
     */
    private fun getTaskDetails(isFinish:Boolean) {

        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(mActivity))
                .add("vendor_id", userData!!.data.vendorDetails.vendorId)
                .add("job_id", createBookingResponse!!.data.jobId)
                .add("form_id", userData!!.data.formSettings[0].formId.toInt().toString() + "")
                .add("app_device_type", Dependencies.getDeviceType(this))
                .build()

        val api = RestClient.getApiInterface(this)

        api.getJobDetails(params.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, false, false) {
            override fun success(baseModel: BaseModel?) {
                val model = TaskDetails()
                // If parsing throws, the stack trace is printed and model.data keeps whatever
                // TaskDetails() set, so the checks below still run.
                try {
                    val responseTasks = baseModel?.toResponseModel(Array<TaskData>::class.java)

                    val taskDatas = ArrayList<TaskData>()
                    if (responseTasks != null) {
                        for (task in responseTasks) {
                            taskDatas.add(task)
                        }
                    }

                    model.data = taskDatas

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Only the first task's status decides the outcome.
                if (model.data.isNotEmpty() && isJobAssigned(model.data[0].jobStatus)) {
                    timer!!.cancel()

                    val bundle = Bundle()
                    bundle.putString("neutral_message", "")
                    bundle.putSerializable(UserData::class.java.name, userData)
                    Transition.transitBookingSuccess(mActivity, bundle)

                    bundle.putInt("job_id", createBookingResponse!!.data.jobId)
                    bundle.putBoolean("is_only_tracking", false)
                    bundle.putBoolean("both_detail_tracking", true)
                    Transition.transitForResult(mActivity, TaskDetailsActivity::class.java, 508, bundle, true)

                } else if (model.data.isNotEmpty() && isJobFailed(model.data[0].jobStatus) || isFinish) {

                    timer!!.cancel()

                    val bundle = Bundle()
                    bundle.putString("failure_message", getString(R.string.unable_to_assign_driver).replace(getString(R.string.driver_en).lowercase(Locale.getDefault()), Utils.callFleetAs(this@WaitingActivity, false)))
                    bundle.putSerializable(UserData::class.java.name, userData)
                    Transition.transitBookingSuccess(mActivity, bundle)
                }

                // Logged on every successful response, whichever branch ran.
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
            }

            // Before the last poll, a failed request is only logged and the timer keeps polling.
            // On the last poll, the error message becomes the failure text.
            override fun failure(error: APIError) {
                if (isFinish) {
                    val bundle = Bundle()
                    bundle.putString("failure_message", error.message)
                    bundle.putSerializable(UserData::class.java.name, userData)
                    Transition.transitBookingSuccess(mActivity, bundle)
                }
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so broadcasts are handled only while the activity
        // is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                IntentFilter("refresh"))
    }

    override fun onStop() {
        super.onStop()
        // Unregisters the receiver so the activity stops getting status broadcasts once it is
        // stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks so getTaskDetails is not called after the activity is destroyed.
        timer?.cancel()
    }

    /**
     * These four statuses count as a driver taking the job.
     */
    fun isJobAssigned(jobStatus: Int): Boolean {
        return jobStatus == Constants.TaskStatus.STARTED.value || jobStatus == Constants.TaskStatus.SUCCESSFUL.value || jobStatus == Constants.TaskStatus.ARRIVED.value || jobStatus == Constants.TaskStatus.ACCEPTED.value
    }

    /**
     * These four statuses end the wait with the failure screen.
     */
    fun isJobFailed(jobStatus: Int): Boolean {
        return jobStatus == Constants.TaskStatus.DECLINED.value || jobStatus == Constants.TaskStatus.CANCELED.value || jobStatus == Constants.TaskStatus.FAILED.value || jobStatus == Constants.TaskStatus.DELETED.value
    }
}
