/*
 * Shows one order's details in a pager of task fragments under a resizable map, and follows the
 * assigned driver live. Intent extras supply the user data and job id; getTaskDetails fetches the
 * job and hands the reply to TaskDetailsResolver, while setUI and setupViewPager switch views and
 * tabs for the task on the current pager page (page 0 pickup, page 1 delivery). Once the map is
 * ready, drawPath plots the stored fleet route and getTrackingId opens an MQTT subscription. Its
 * messages slide the car marker through animateMarker and stamp lastSocketTime, which holds back
 * REST reloads for five seconds. rlTrack.tag carries whether the map is expanded and feeds most
 * visibility rules; SOS runs through a countdown, a retry timer and an API call, and cancelling
 * runs through a confirm dialog, a reason dialog and cancelBooking.
 */
package com.mivalio.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.R
import com.mivalio.adapters.TaskDetailsFragmentAdapter
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Config
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.dialog.AlertDialog
import com.mivalio.dialog.DialogWithJobListAndButtons
import com.mivalio.dialog.OptionsDialog
import com.mivalio.dialog.ProgressDialog
import com.mivalio.dialog.ReasonDialogWithListAndRadioButton
import com.mivalio.fragments.TaskDetailsFragment
import com.mivalio.listener.OnItemCheckedListener
import com.mivalio.listener.OnJobListItemClickListener
import com.mivalio.location.LocationUtils
import com.mivalio.mapfiles.MapUtils
import com.mivalio.models.BaseModel
import com.mivalio.models.CancelReason
import com.mivalio.models.Job
import com.mivalio.models.TrackingData
import com.mivalio.models.TrackingDataPojo
import com.mivalio.models.jungleworks.DistanceMatrix
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.userdata.CancelConfig
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.NonSwipableViewPager
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ApiInterface
import com.mivalio.retrofit2.CommonParamJson
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.structure.MyApplication
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Log
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import java.util.ArrayList
import java.util.Locale
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONArray
import org.json.JSONException

/**
 * Acts as its own map-ready callback, as the click listener for every view registered in initId,
 * and as the page listener for the task pager.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, ViewPager.OnPageChangeListener, Keys.Extras, APIFieldKeys, Keys.MetaDataKeys {

    /**
     * Page 0 holds the pickup task and page 1 the delivery task; getCurrentTask, getJobId and
     * setDeliveryTask all read currentItem to decide which task is meant.
     */
    var mPager: NonSwipableViewPager? = null
    private lateinit var mPagerAdapter: TaskDetailsFragmentAdapter
    private lateinit var tvContact: TextView
    private lateinit var tvFleetNotes: TextView
    private lateinit var tvDistance: TextView
    private lateinit var tvFleetName: TextView
    private lateinit var tvTaxiOtp: TextView
    private lateinit var tvTimeTaken: TextView
    private lateinit var tvHeading: TextView
    private lateinit var tvCancel: TextView
    private lateinit var tvCancelButton: TextView
    private lateinit var tvChangeTask: TextView
    private lateinit var tvFleetDistLabel: TextView
    private lateinit var tvFleetDistTravelled: TextView
    private lateinit var tvSOSButton: TextView
    private lateinit var tvSOSDescription: TextView
    private lateinit var tvSOSTime: TextView
    private lateinit var btnCancelRide: Button
    private lateinit var btnRateRide: Button
    private lateinit var btnDisableEmergencyMode: Button
    private lateinit var cvChangTask: CardView
    private lateinit var cvTimeTaken: CardView
    private lateinit var imgTrackIcon: ImageView
    private lateinit var ivFleetImage: ImageView
    private lateinit var llCurrentLocation: RelativeLayout
    private lateinit var llDetailsLayout: LinearLayout
    private lateinit var llFleetActionButtons: LinearLayout
    private lateinit var llFleetDetailLayout: LinearLayout
    private lateinit var llFleetDistance: LinearLayout
    private lateinit var llSOSLayout: RelativeLayout
    private lateinit var llTaxiOtp: LinearLayout
    private lateinit var rlMap: RelativeLayout
    private lateinit var rlTrack: RelativeLayout
    private lateinit var ibBack: AppCompatImageButton
    /**
     * Stays null until onMapReady runs; refreshMap and the MQTT message handler return early while
     * it is null, so nothing is drawn before the map exists.
     */
    private var mMap: GoogleMap? = null
    private lateinit var vFleet: View
    private lateinit var vSeparator: View
    /**
     * Supplies the vendor id, user id, tokens and form settings used by the requests here;
     * initializeData reads it from the extras only while it is still null.
     */
    @JvmField
    var userData: UserData? = null
    /**
     * Job requested from the server; it starts from the job_id extra and is replaced when another
     * job is picked in showTaskDialog.
     */
    private var jobId = 0
    private var jobList: ArrayList<Job>? = null
    private var trackingId: String? = null
    /**
     * Stays -1 when the from extra is absent; performBackPressed branches on -1 and on 0.
     */
    private var fromScreen = -1
    private var jobType = 0
    private lateinit var rlActionBar: RelativeLayout
    private lateinit var tabLayout: TabLayout
    /**
     * Seven-second SOS countdown built in setCountDownTimer; it is still null when onCreate first
     * calls initSOSLayout, which is why cancelTimer checks for null.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Number of SOS calls retried after failure; reset to 0 whenever the SOS panel is closed or
     * retrying gives up.
     */
    private var retryCountSOS = 0
    /**
     * When true the job switcher card is shown and only a single pickup page is built, even if the
     * task has a delivery.
     */
    private var isMultipleTask = false
    /**
     * Nothing in this class assigns it; getCurrentTask and getFragmentInstance read it, and
     * getFragmentInstance asserts it is non-null.
     */
    var pickupTask: TaskData? = null
    private var deliveryTask: TaskData? = null
    /**
     * Moving car marker; drawPath recreates it after each map clear in the taxi branches, and the
     * MQTT handler rotates and slides it.
     */
    private var marker: Marker? = null
    private var countDownTimerRetry: CountDownTimer? = null
    /**
     * Setting this to null in performBackPressed stops the 30-second refresh from rescheduling
     * itself after its next run.
     */
    private var refreshHandler: Handler? = null
    private var isOnlyTracking = false
    /**
     * When true, setUI keeps the map shown even for a job that has not started, and setupViewPager
     * expands the map; both receivers clear it before reloading.
     */
    private var bothTrackingDetail = false
    /**
     * Lets the camera be framed once: onMapReady, drawPath's bounds fit and the first MQTT fix all
     * check it, and the latter two set it to false.
     */
    private var isFirstTime = true
    /**
     * Latest known fleet position: drawPath sets it from the last route point and animateMarker
     * from each live fix; showMyLocation treats 0,0 as unknown.
     */
    private var lastLatLng: LatLng? = null
    /**
     * Point before lastLatLng, used only to compute the car marker's bearing.
     */
    private var previousLatLng: LatLng? = null
    /**
     * Tail of the live trail drawn by animateMarker; each frame adds a segment from here to the
     * new frame point and then moves it forward.
     */
    private var taxiLastLatLng: LatLng? = null
    /**
     * Time of the last MQTT location message in milliseconds; getTaskDetails skips requests made
     * within 5000 ms of it. It starts at 0, so nothing is skipped before the first message.
     */
    private var lastSocketTime: Long = 0
    /**
     * Null until getTrackingId succeeds; while a client is connected, getTrackingId requests no
     * new session.
     */
    private var mqttAndroidClient: MqttAndroidClient? = null


    /**
     * Views are bound before data is read, and initSOSLayout(false) runs before setCountDownTimer
     * creates the timers, so that first call can only restore the stored emergency state or cancel
     * timers that do not exist yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_details)
        mActivity = this
        initId()
        initializeData()
        initSOSLayout(false)
        setCountDownTimer()
        setRefreshHandler()
        hippoNotificationHandle()
    }


    /**
     * Handles the refresh broadcast, which carries a message and a job id; it is registered only
     * between onResume and onPause.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messageBody = intent.getStringExtra("message")
            // Compares as strings: a broadcast whose jobId extra is 42 matches only while jobId is
            // 42, and then the job is reloaded with a loader and bothTrackingDetail is cleared so
            // setUI re-evaluates the map.
            if (intent.getStringExtra("jobId") == "" + jobId.toString()) {
                bothTrackingDetail = false
                ProgressDialog.show(this@TaskDetailsActivity)
                getTaskDetails(false, true)
            }
            // The alert shows for every such broadcast, whether or not the job id matched.
            AlertDialog.Builder(this@TaskDetailsActivity).message(messageBody)
                    .button(R.string.ok_text).listener { _, _ -> }.build().show()
        }
    }
    /**
     * Answers the 30-second broadcast from setRefreshHandler by reloading without a loader, still
     * subject to the five-second socket throttle in getTaskDetails.
     */
    private val mMessageReceiverRefresh: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bothTrackingDetail = false
            getTaskDetails(false, false)
        }
    }

    /**
     * Must run before initializeData, since every lateinit view and the pager adapter used later
     * are assigned here.
     */
    private fun initId() {
        mPagerAdapter = TaskDetailsFragmentAdapter(supportFragmentManager)
        llSOSLayout = findViewById(R.id.llSOSLayout)
        val rlBackSOS = findViewById<RelativeLayout>(R.id.rlBackSOS)
        tvSOSTime = findViewById(R.id.tvSOSTime)
        tvSOSDescription = findViewById(R.id.tvSOSDescription)
        tvCancelButton = findViewById(R.id.tvCancelButton)
        btnDisableEmergencyMode = findViewById(R.id.btnDisableEmergencyMode)
        tvSOSButton = findViewById(R.id.tvSOSButton)
        vFleet = findViewById(R.id.vFleet)
        vSeparator = findViewById(R.id.tvBtnSeparator)
        // These ids come from the com.customer.fastfasta R class, not com.mivalio.R, so
        // they must stay in that package's resources.
        ivFleetImage = findViewById(com.customer.fastfasta.R.id.ivFleetImage)
        tvFleetName = findViewById(com.customer.fastfasta.R.id.tvFleetName)

        tvFleetNotes = findViewById(R.id.tvFleetNotes)
        tvFleetDistLabel = findViewById(R.id.tvFleetDistLabel)
        tvFleetDistTravelled = findViewById(R.id.tvFleetDistTravelled)
        llFleetActionButtons = findViewById(R.id.llFleetActionButtons)
        llFleetDetailLayout = findViewById(R.id.llFleetDetailLayout)
        llFleetDistance = findViewById(R.id.llFleetDistance)
        tvCancel = findViewById(R.id.tvCancel)
        tvContact = findViewById(R.id.tvContact)
        tvTaxiOtp = findViewById(R.id.task_details_tv_otp)
        btnCancelRide = findViewById(R.id.btnCancelRide)
        btnRateRide = findViewById(R.id.btnRateRide)
        btnRateRide.text = getString(R.string.rate)
        rlMap = findViewById(R.id.rlMap)
        rlActionBar = findViewById(R.id.rlActionBar)
        rlTrack = findViewById(R.id.rlTrack)
        llTaxiOtp = findViewById(R.id.task_details_ll_otp)
        imgTrackIcon = findViewById(R.id.imgTrackIcon)
        cvTimeTaken = findViewById(R.id.cvTaskTime)
        tvDistance = findViewById(R.id.tvDistance)
        tvTimeTaken = findViewById(R.id.tvTimeTaken)
        tabLayout = findViewById(R.id.tab_layout)

        llCurrentLocation = findViewById(com.customer.fastfasta.R.id.llCurrentLocation)
        cvChangTask = findViewById(R.id.cvChangTask)
        tvChangeTask = findViewById(R.id.tvChangeTask)
        mPager = findViewById(R.id.pager)
        tvHeading = findViewById(com.customer.fastfasta.R.id.tvHeading)
        llDetailsLayout = findViewById(R.id.llDetailsLayout)
        tvHeading.setText(R.string.details)

        ibBack = findViewById(com.customer.fastfasta.R.id.ibBack)
        // Every view listed here routes to onClick, which dispatches on the view id.
        Utils.setOnClickListener(this, rlTrack, ibBack, btnCancelRide, tvCancel, tvContact, btnRateRide, tvSOSButton, llCurrentLocation, rlBackSOS, tvCancelButton, btnDisableEmergencyMode, llSOSLayout, cvChangTask)
    }

    private fun initializeData() {
        // A false tag means the map is collapsed; setUI and setTrackUI cast this tag to Boolean,
        // so it must be set before either runs.
        rlTrack.tag = false
        mPager!!.addOnPageChangeListener(this)
        // Tab titles come from the titles given to the adapter when setupViewPager adds fragments.
        tabLayout.setupWithViewPager(mPager)
        val extras: Bundle? = intent.extras
        // Extras are read only while userData is unset; later calls keep the values already
        // stored.
        if (extras != null && userData == null) {
            userData = extras.getSerializable(UserData::class.java.name) as UserData?
            jobId = extras.getInt("job_id")
            isOnlyTracking = extras.getBoolean("is_only_tracking")
            bothTrackingDetail = extras.getBoolean("both_detail_tracking")
            fromScreen = extras.getInt("from", -1)
            isMultipleTask = extras.getBoolean("is_multiple_task")
            jobList = extras.getParcelableArrayList("job_list")
            jobType = extras.getInt("job_type")
        }
        if (userData != null) {
            // The first load passes true for both flags. Without user data no request is made,
            // since the request needs its vendor id and form settings.
            getTaskDetails(true, true) // for getting job details
        }
        if (isMultipleTask) {
            // Shows the current job number, for example #42, on the switcher card.
            cvChangTask.visibility = View.VISIBLE
            tvChangeTask.text = String.format("#%s", jobId.toString())
        }

        // Replaces the default task word inside the cancel label with the configured name for
        // tasks, matching case exactly.
        btnCancelRide.text = getString(R.string.cancel_tasks).replace(getString(R.string.task_en), Utils.getCallTaskAs(userData, true, true), false)

        // Only N-level apps request super categories at start-up.
        if (AppConfig.getIsNLevelApp(mActivity))
            CommonAPIUtils.getSuperCategoriesInNotificationCase(userData, mActivity, false, false)
    }


    /**
     * Requests details for jobId and hands the reply to TaskDetailsResolver together with both
     * flags; showLoader is passed in two argument positions.
     */
    private fun getTaskDetails(isShowRefresh: Boolean, showLoader: Boolean) {
        Log.e("Order History Time",""+ (System.currentTimeMillis() - lastSocketTime).toString())
        // Skip the request if the last socket update was less than 5 seconds ago
        if (System.currentTimeMillis() - lastSocketTime < 5000)
            return
        Log.e("Order history", "isShowRefresh :: $isShowRefresh showLoader :: $showLoader")
        // form_id comes from the first form setting, converted to an Int and back to a string; an
        // empty formSettings list throws here.
        val commonParams: CommonParams = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(mActivity))
            .add("vendor_id", userData!!.data.vendorDetails.vendorId)
            .add("job_id", jobId)
            .add("form_id", userData!!.data.formSettings.get(0).formId
                .toInt().toString() + "")
            .add("app_device_type", Dependencies.getDeviceType(this))
            .build()
        val apiService: ApiInterface = RestClient.getApiInterface(this)
        apiService.getJobDetails(commonParams.map).enqueue(TaskDetailsResolver(this, isShowRefresh, showLoader, mActivity, showLoader, false))
    }

    /**
     * Sends the SOS alert for the job on the visible page; it is reached when either SOS timer
     * finishes.
     */
    private fun sosCallback() {
        val commonParams: CommonParams = CommonParams.Builder()
            .add("app_access_token", Dependencies.getAccessToken(mActivity))
            .add("access_token", Dependencies.getAccessToken(mActivity))
            .add("device_token", Dependencies.getDeviceToken(mActivity))
            .add("app_version", Dependencies.getAppVersionCode(mActivity))
            .add("app_device_type", Dependencies.getDeviceType(this))
            .add("user_id", userData!!.data.vendorDetails.userId)
            .add(
                "job_id", getJobId())
            .build()

        RestClient.getApiInterface(this).sosEmergencyCall(commonParams.map)
            .enqueue(object : ResponseResolver<BaseModel>(mActivity, true, false) {
                override fun success(baseModel: BaseModel) {
                    // The emergency flag is stored first so that initSOSLayout(true) shows the
                    // emergency state instead of restarting the countdown.
                    Dependencies.setIsEmergencySOS(mActivity, true)
                    initSOSLayout(true)

                    val bundle = Bundle()
                    bundle.putString("item_id", "api_success")
                    Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)

                    val sosBundle = Bundle()
                    sosBundle.putString("item_id", "sos_enabled")
                    Dependencies.mFirebaseAnalytics.logEvent("sos_enabled", sosBundle)
                }

                override fun failure(error: APIError) {
                    Log.e("sosEmergencyCall = ", ",onFailure,")
                    // Trace: failures 1 to 5 raise the count to 5 and each restarts the
                    // five-second retry timer, which calls sosCallback again; the sixth failure
                    // finds 5, resets it to 0, alerts and hides the panel, so at most six calls
                    // are made.
                    if (retryCountSOS < 5) {
                        retryCountSOS++
                        countDownTimerRetry!!.start()
                    } else {
                        retryCountSOS = 0
                        AlertDialog.Builder(mActivity).message(getString(R.string.unable_to_connect_sos)).build().show()
                        llSOSLayout.visibility = View.GONE
                    }

                    val bundle = Bundle()
                    bundle.putString("item_id", "api_failure")
                    Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
                }
            })
    }

    /**
     * Shows or hides the SOS panel and fills it for one of two states: an emergency already sent,
     * or a pending countdown that can still be cancelled.
     */
    private fun initSOSLayout(isSOSVisible: Boolean) {
        llSOSLayout.visibility = if (isSOSVisible) View.VISIBLE else View.GONE

        // The emergency flag is stored through Dependencies, so it outlives this activity;
        // sosCallback sets it and the cancel and disable buttons clear it.
        if (Dependencies.getIsEmergencySOS(mActivity)) {
            Utils.setVisibility(View.GONE, tvCancelButton)
            Utils.setVisibility(View.VISIBLE, btnDisableEmergencyMode)
            tvSOSTime.setBackgroundResource(R.drawable.emergency)
            tvSOSTime.text = ""
            tvSOSDescription.text = getString(R.string.received_sos_request_text)
        } else {
            // Any running timer is stopped before the countdown text is reset to the full value.
            cancelTimer()
            Utils.setVisibility(View.VISIBLE, tvCancelButton)
            Utils.setVisibility(View.GONE, btnDisableEmergencyMode)
            tvSOSTime.setBackgroundResource(R.drawable.sos_rounded_background)
            tvSOSTime.text = Constants.SOS_TOTAL_TIME.toString()
            tvSOSDescription.text = String.format("%s%s?", getString(R.string.sure_to_notify_admin), getString(R.string.admin_company_name))

            if (isSOSVisible) {
                tvSOSTime.text = Constants.SOS_TOTAL_TIME.toString()
                // Only an opened panel starts the countdown; when it ends, onFinish calls
                // sosCallback.
                countDownTimer!!.start()
            }
        }
    }

    /**
     * Asks the distance matrix endpoint for the route between the two points and writes the
     * formatted result into tvFleetDistTravelled, which setDriverDetailsOnMap labels as the ETA.
     */
    private fun setDurationBetweenDistance(source: LatLng, destination: LatLng) {
        RestClient.getJungleMapsApi().getJungleMapsDistanceMatrixApi(MapUtils
            .getJungleMapParams(this, CommonParamJson.Builder().add("originlatitude", source.latitude)
            .add("originlongitude", source.longitude)
            .add("destinationlatitude", destination.latitude)
            .add("destinationlongitude", destination.longitude)).build().map)
            .enqueue(object : ResponseResolver<BaseModel>(this, true, true) {
                override fun success(baseModel: BaseModel) {
                    val data = baseModel.toResponseModel(DistanceMatrix.Data::class.java)
                    // A null data model leaves the label empty.
                    val text = data?.let { MapUtils.getDistanceInTextFormat(it) }?:""
                    tvFleetDistTravelled.text = text
                }
                // On failure the label keeps whatever it showed before.
                override fun failure(error: APIError) {
                }
            })
    }

    /**
     * Applies one task to the map area and the buttons; it runs for the current page on page
     * changes and from setDeliveryTask. A null task changes nothing.
     */
    fun setUI(taskData: TaskData?, isShowRefresh: Boolean) {
        if (taskData == null)
            return
        tvDistance.text = taskData.totalDistanceTravelled
        tvTimeTaken.text = taskData.totalTimeTaken
        // Rate shows only for a successful, not yet rated task whose first form setting requires
        // rating, and only while the map is collapsed (tag false).
        btnRateRide.visibility =
            if (taskData.isTaskSuccessful && taskData.isCustomerRated != 1 && userData!!.data.formSettings[0].isRatingRequired == 1 && !(rlTrack.tag as Boolean)) View.VISIBLE else View.GONE

        // Map hidden: the job has not started, both-detail mode is off, and the task is either not
        // a taxi job or not yet assigned. Example: an assigned but unstarted taxi job keeps the
        // map so the driver can be followed.
        if (!taskData.isJobStarted && !bothTrackingDetail && (!Utils.isTaxiApp(taskData.jobVertical) || !taskData.isJobAssigned)) {
            rlMap.visibility = View.GONE
            rlTrack.visibility = View.GONE
            llDetailsLayout.setPadding(0, 0, 0, 0)
            rlActionBar.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_color))
            rlTrack.tag = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ibBack.setColorFilter(ContextCompat.getColor(this, R.color.counter_theme_color))
            ibBack.setImageResource(R.drawable.ic_back)
        } else {
            // With a ready map and no first build, the route is redrawn in place and tracking
            // resumed for unfinished tasks; otherwise getMapAsync leads to onMapReady, which does
            // the same after the map loads.
            if (!isShowRefresh && mMap != null) {
                refreshMap()
                if (!taskData.isTaskCompleted)
                    getTrackingId()
            } else {
                val mapFragment =
                    supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
                mapFragment!!.getMapAsync(this)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ibBack.setColorFilter(ContextCompat.getColor(this,
                    if (UIManager.isMapThemeLight()) R.color.black else R.color.white))
            rlMap.visibility = View.VISIBLE
            findViewById<View>(R.id.vGradient).background = ContextCompat.getDrawable(this,
                if (UIManager.isMapThemeLight()) R.drawable.white_gradient else R.drawable.black_gradient)
            rlActionBar.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_color))

            // The track button shows only while the map is collapsed; once it is expanded, the
            // back button closes it instead.
            setUITrackBackButtons(!(rlTrack.tag as Boolean))
        }

        btnCancelRide.visibility = View.GONE
        // The cancel button follows the cancel config for the job status and is hidden while the
        // map is expanded.
        if (getIsCancel(AppConfig.getCancelConfig(mActivity), taskData.jobStatus) == 1) {
            btnCancelRide.visibility = if (rlTrack.tag as Boolean) View.GONE else View.VISIBLE
        }

        // An OTP of 0 means none; the code is shown only for tasks that are not completed.
        if (taskData.customerTaskOtp != 0 && !taskData.isCompleted) {
            llTaxiOtp.visibility = View.VISIBLE
            tvTaxiOtp.text = taskData.customerTaskOtp.toString()
        } else
            llTaxiOtp.visibility = View.GONE

        // SOS is offered only for taxi jobs that allow it, and only once rlTrack is hidden, which
        // happens while the map is expanded or when the map area is hidden.
        tvSOSButton.visibility =
            if (taskData.isSOSVisible && Utils.isTaxiApp(taskData.jobVertical) && rlTrack.visibility == View.GONE)
                View.VISIBLE
            else
                View.GONE
        // Driver details appear only with the map expanded (tag true and rlTrack hidden) and when
        // the task allows showing the driver; the locate button follows the same visibility.
        llFleetDetailLayout.visibility =
            if (rlTrack.tag as Boolean && taskData.isDriverDetailShownOnMap)
                if (rlTrack.visibility == View.GONE) View.VISIBLE else View.GONE
            else
                View.GONE
        llCurrentLocation.visibility = if (llFleetDetailLayout.visibility == View.VISIBLE)
            View.VISIBLE
        else
            View.GONE
        // The time-taken card uses the same expanded-map rule, for completed tasks only.
        cvTimeTaken.visibility = if (rlTrack.tag as Boolean && taskData.isTaskCompleted) {
            if (rlTrack.visibility == View.GONE) View.VISIBLE else View.GONE
        } else {
            View.GONE
        }

        // Driver details are filled even while their layout is hidden, so they are ready when the
        // map expands.
        if (taskData.isDriverDetailShownOnMap) {
            setDriverDetailsOnMap(taskData)
        }
    }

    /**
     * Argument true means the map is collapsed: the track button shows, the details get 20 dp top
     * padding and a back arrow is used; false hides the button and switches to a close icon. Icons
     * follow the map theme.
     */
    private fun setUITrackBackButtons(isTrackingInProgress: Boolean) {
        rlTrack.visibility = if (isTrackingInProgress) View.VISIBLE else View.GONE
        llDetailsLayout.setPadding(0, if (isTrackingInProgress) Utils.convertDpToPixels(this, 20f) else 0, 0, 0)

        if (UIManager.isMapThemeLight())
            ibBack.setImageResource(if (isTrackingInProgress) R.drawable.ic_back else R.drawable.ic_icon_close_tracking_black)
        else
            ibBack.setImageResource(if (isTrackingInProgress) R.drawable.ic_white_back_arrow else R.drawable.ic_icon_close_tracking)
    }


    /**
     * This method initializes the ViewPager for the task details, or the full-screen map when only tracking.
     */
    fun setupViewPager(currentTask: TaskData?, isShowRefresh: Boolean) {
        // Tracking-only mode makes the map fill the screen and returns before any fragment is
        // added, so the pager stays empty.
        if (isOnlyTracking) {
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)
            val mapHeight = displaymetrics.heightPixels
            rlMap.layoutParams.height = mapHeight
            rlTrack.visibility = View.GONE
            llDetailsLayout.setPadding(0, 0, 0, 0)
            btnCancelRide.visibility = View.GONE
            llFleetDetailLayout.visibility = if (currentTask!!.isDriverDetailShownOnMap) View.VISIBLE else View.GONE
            llCurrentLocation.visibility = if (llFleetDetailLayout.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            return
        }

        if (bothTrackingDetail) {
            // A programmatic click runs onClick, which expands the map through setTrackUI, unless
            // the multiple-click guard rejects it.
            rlTrack.performClick()
        }

        // isShowRefresh true builds the pages; false updates the pages already in the adapter.
        if (isShowRefresh) {
            // Two tabs only when the task has a delivery and multiple-task mode is off; otherwise
            // a single page with the tab bar hidden.
            if (currentTask!!.hasDelivery() && !isMultipleTask) {
                tabLayout.visibility = View.VISIBLE
                mPagerAdapter.addFragment(
                    getFragmentInstance(false),
                    getString(R.string.pick_up)
                )
                mPagerAdapter.addFragment(getFragmentInstance(true), getString(R.string.delivery))
            } else {
                tabLayout.visibility = View.GONE
                mPagerAdapter.addFragment(
                    getFragmentInstance(false),
                    getString(R.string.pick_up)
                )
            }
            mPager!!.adapter = mPagerAdapter
        } else {
            // Page 0 gets the new task object; page 1 only gets the linked task's job id and the
            // vendor id. With one page the loop stops after position 0.
            var position = 0
            val mPagerAdapterCount = mPagerAdapter.count
            while (position < mPagerAdapterCount) {
                if (position == 0) mPagerAdapter.updateFragment(position, currentTask!!)
                else if (position == 1) mPagerAdapter.updateFragment(
                    position,
                    currentTask!!.linkTask!!.jobId,
                    userData!!.data.vendorDetails.vendorId
                )
                position++
            }

        }
    }

    /**
     * This method will set driver's details on map
     */
    private fun setDriverDetailsOnMap(currentTask: TaskData) {
        // Loads the driver photo as a circular bitmap with a placeholder, caching the decoded
        // resource on disk.
        Glide.with(this)
            .asBitmap().apply(RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.ic_profile_placeholder).circleCrop())
            .load(currentTask.fleetImage).into(object : BitmapImageViewTarget(ivFleetImage) {
                override fun setResource(resource: Bitmap?) {
                    ivFleetImage.setImageBitmap(resource)
                }
            })


        // The name is capitalised word by word before display.
        tvFleetName.text = Utils.capitaliseWords(currentTask.fleetName)
        if (!Utils.isEmpty(currentTask.fleetNotes))
            tvFleetNotes.text = currentTask.fleetNotes
        else
            tvFleetNotes.visibility = View.GONE

        vFleet.visibility = View.VISIBLE
        llFleetActionButtons.visibility = View.VISIBLE

        //order distance layout
        if (currentTask.isJobStarted) {
            llFleetDistance.visibility = View.GONE
            tvFleetDistLabel.setText(R.string.distance_travelled)
            tvFleetDistTravelled.text = currentTask.totalDistanceTravelled
        } else {
            // Before the job starts, the row shows an ETA from the driver's position to the job
            // location, fetched by setDurationBetweenDistance.
            llFleetDistance.visibility = View.VISIBLE
            tvFleetDistLabel.setText(R.string.eta)
            // The fleet coordinates are strings; a value that does not parse as a number lands in
            // the catch and shows a dash, as do missing coordinates.
            try {
                if (currentTask.jobLatitude != null && currentTask.jobLongitude != null && currentTask.fleetLatitude != null && currentTask.fleetLongitude != null)
                    setDurationBetweenDistance(
                        LatLng(
                            currentTask.fleetLatitude!!.toDouble(),
                            currentTask.fleetLongitude!!.toDouble()
                        ), LatLng(currentTask.jobLatitude!!, currentTask.jobLongitude!!)
                    )
                else
                    tvFleetDistTravelled.text = "-"
            } catch (e: Exception) {
                tvFleetDistTravelled.text = "-"
            }

        }

        //cancel btn config
        tvCancel.visibility = View.GONE
        // tvCancel uses the same status rule as btnCancelRide, through getIsCancel.
        val cancelConfig: List<com.mivalio.models.userdata.CancelConfig> = AppConfig.getCancelConfig(mActivity)
        if (getIsCancel(cancelConfig, currentTask.jobStatus) == 1) {
            tvCancel.visibility = View.VISIBLE
        }

        //call btn config
        tvContact.visibility = if (currentTask.isCallBtnEnabled) View.VISIBLE else View.GONE

        //separator config
        if (tvContact.visibility == View.GONE && tvCancel.visibility == View.GONE) llFleetActionButtons.visibility =
            View.GONE
        if (tvCancel.visibility == View.VISIBLE && tvContact.visibility == View.VISIBLE) vSeparator.visibility =
            View.GONE
        else vSeparator.visibility = View.VISIBLE
    }

    /**
     * Both pages are built from pickupTask; the delivery page also gets the linked task's job id,
     * and the pickup page gets 0.
     */
    private fun getFragmentInstance(isDeliveryTask: Boolean): TaskDetailsFragment {
        return TaskDetailsFragment.newInstance(pickupTask!!, userData!!.data.vendorDetails.vendorId, if (isDeliveryTask) pickupTask!!.linkTask.jobId else 0, isDeliveryTask)
    }

    /**
     * Applies the theme style and turns off the my-location button, the compass and rotation
     * before placing the camera.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.uiSettings.isMyLocationButtonEnabled = false
        mMap!!.uiSettings.isCompassEnabled = false
        mMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, UIManager.getMapStyle()))
        mMap!!.uiSettings.isRotateGesturesEnabled = false
        // Without a known device location, center on the task's location instead
        val target = if (LocationUtils.LATITUDE == 0.0 || LocationUtils.LONGITUDE == 0.0) {
            if (getCurrentTask() != null) LatLng(getCurrentTask()!!.jobLatitude, getCurrentTask()!!.jobLongitude)
            else LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
        } else LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE)
        // The zoom-12 camera move happens only before the first framing; later map callbacks keep
        // the user's view.
        if (isFirstTime)
            mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(target).zoom(12f).build()))

        // Drawing waits until the map has finished loading; getCurrentTask is asserted non-null
        // here, and tracking starts only for tasks that are not completed.
        mMap!!.setOnMapLoadedCallback {
            refreshMap()
            if (!getCurrentTask()!!.isTaskCompleted) {
                getTrackingId()
            }
        }
    }


    // Draws the fleet movement path, the start, end and destination markers and frames the camera.
    private fun drawPath(taskData: TaskData?) {
        // A null task leaves the map untouched.
        if (taskData == null) {
            return
        }
        // Clearing removes every marker and polyline, so the car marker is recreated below rather
        // than reused.
        mMap!!.clear()
        val fleetData = taskData.fleetMovement
        // With stored movement points, the route and markers come from them; with none, only taxi
        // jobs get markers, placed from the fleet and job coordinates.
        if (fleetData.size > 0) {
            val polyline = PolylineOptions().width(5f).color(ContextCompat.getColor(this, R.color.colorPath)).geodesic(true)
            val builder = LatLngBounds.Builder()
            for (data in fleetData) {
                val fleetLatLng = LatLng(data.lat, data.lng!!)
                builder.include(fleetLatLng)
                polyline.add(fleetLatLng)
            }
            // The route line is drawn only once the job has started or ended; the start marker is
            // placed regardless.
            if (taskData.isJobStarted || taskData.isTaskCompleted || taskData.isTaskSuccessful) {
                mMap!!.addPolyline(polyline)
            }
            mMap!!.addMarker(MarkerOptions().position(LatLng(fleetData[0].lat, fleetData[0].lng!!)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_start_location_track)))
            // Example: with points A, B, C, previousLatLng becomes B and lastLatLng C; with a
            // single point, the earlier lastLatLng is kept as the bearing origin.
            previousLatLng = if (fleetData.size > 1) {
                LatLng(fleetData[fleetData.size - 2].lat, fleetData[fleetData.size - 2].lng!!)
            } else {
                lastLatLng
            }
            lastLatLng = LatLng(fleetData[fleetData.size - 1].lat, fleetData[fleetData.size - 1].lng!!)
            val markerDrawable = Utils.getBitmap(mActivity, R.drawable.ic_moving_car)
            // Branch order matters: a completed task gets an end marker even for a taxi job, so no
            // car marker or destination is drawn for it.
            when {
                taskData.isTaskCompleted -> {
                    mMap!!.addMarker(MarkerOptions().position(lastLatLng!!).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_end_location_track)))
                }
                Utils.isTaxiApp(taskData.jobVertical!!) -> {
                    marker = mMap!!.addMarker(MarkerOptions().position(lastLatLng!!)
                            .icon(BitmapDescriptorFactory.fromBitmap(markerDrawable))
                            .anchor(0.2f, 0.5f).zIndex(2f))
                    marker!!.setRotation(MapUtils.getBearing(previousLatLng, lastLatLng))
                    // Keeps any closer zoom: at zoom 16 the camera stays at 16, at zoom 10 it
                    // moves to 13.
                    mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                            .target(lastLatLng).zoom(if (mMap!!.cameraPosition.zoom > 13) mMap!!.cameraPosition.zoom else 13f).build()))
                    var destinationLatitude = 0.0
                    var destinationLongitude = 0.0
                    // Destination coordinates come from custom fields labelled destinationLatitude
                    // and destinationLongitude, matched without regard to case; a null, empty or
                    // literal "null" value counts as 0.0.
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
                    // The destination marker is added only when both coordinates are non-zero.
                    if (destinationLatitude != 0.0 && destinationLongitude != 0.0) {
                        mMap!!.addMarker(MarkerOptions().position(LatLng(destinationLatitude, destinationLongitude)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_end_location_track)))
                    }
                }
                else -> {
                    // Non-taxi jobs show the driver's last point and an end marker at the job
                    // location, which is also added to the bounds.
                    mMap!!.addMarker(MarkerOptions().position(lastLatLng!!)
                            .icon(BitmapDescriptorFactory.fromBitmap(Utils.getBitmap(this , R.drawable.ic_current_location)))
                            .anchor(0.2f, 0.5f).zIndex(2f))
                    mMap!!.addMarker(MarkerOptions().position(LatLng(taskData.jobLatitude!!, taskData.jobLongitude!!)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_end_location_track)))
                    builder.include(LatLng(taskData.jobLatitude!!, taskData.jobLongitude!!))
                }
            }
            // The bounds fit uses 50 px padding and runs once. Example: if fitting lands at zoom
            // 17, onFinish zooms out by 3 to 14; at 15 or below nothing changes.
            if (isFirstTime) {
                val bounds = builder.build()
                val cu = CameraUpdateFactory.newLatLngBounds(bounds, 50)
                mMap!!.animateCamera(cu, object : GoogleMap.CancelableCallback {
                    override fun onFinish() {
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
            // The car marker needs both fleet coordinates; its bearing uses positions kept from
            // earlier draws or live fixes, when both exist.
            if (taskData.fleetLatitude != null && taskData.fleetLongitude != null) {
                val markerDrawable = Utils.getBitmap(mActivity, R.drawable.ic_moving_car)
                marker = mMap!!.addMarker(MarkerOptions().position(LatLng(taskData.fleetLatitude!!.toDouble(), taskData.fleetLongitude!!.toDouble()))
                        .icon(BitmapDescriptorFactory.fromBitmap(markerDrawable))
                        .anchor(0.2f, 0.5f).zIndex(2f))
                if (previousLatLng != null && lastLatLng != null) {
                    marker!!.setRotation(MapUtils.getBearing(previousLatLng!!, lastLatLng!!))
                }
            }
            // Here the job location gets the start icon as the pickup point, and the destination
            // from the custom fields gets the end icon.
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

    /**
     * Requests a tracking session only while no connected MQTT client exists; on success the
     * session id becomes the topic and a connection is opened.
     */
    private fun getTrackingId() {
        if (mqttAndroidClient == null || mqttAndroidClient != null && !mqttAndroidClient!!.isConnected) {
            val commonParams = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(mActivity)).add("job_id", jobId)
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("request_type", 1).build()
            RestClient.getApiInterface(this).getTrackingId(commonParams.map)
                .enqueue(object : ResponseResolver<BaseModel>(mActivity, false, false) {
                    override fun success(baseModel: BaseModel) {
                        val trackingData = TrackingData()
                        try {
                            trackingData.data = baseModel.toResponseModel(TrackingDataPojo::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The session id is the MQTT topic that is later subscribed to and
                        // unsubscribed from in onDestroy.
                        trackingId = trackingData.data!!.sessionId
                        // The connection check is repeated after the asynchronous reply, before a
                        // new client replaces the field.
                        if (mqttAndroidClient == null || mqttAndroidClient != null && !mqttAndroidClient!!.isConnected) {
                            establishMQTTConnection(mActivity)
                        }
                        val bundle = Bundle()
                        bundle.putString("item_id", "api_success")
                        Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
                    }

                    override fun failure(error: APIError) {
                        val bundle = Bundle()
                        bundle.putString("item_id", "api_failure")
                        Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
                    }
                })
        }
    }

    /**
     * Returns the configured name for tasks, used in the job picker title.
     */
    fun getCallTaskAs(isCapWord: Boolean?): String {
        return Utils.getCallTaskAs(userData, true, isCapWord)
    }

    // *****************************************************************************
    // ******************************* MQTT LIbrary ********************************
    // *****************************************************************************
    private fun establishMQTTConnection(context: Context) {
        // Each call builds a new client with a generated id against the configured broker and
        // replaces any earlier client in the field.
        val clientId = MqttClient.generateClientId()
        mqttAndroidClient = MqttAndroidClient(context, Config.getBrokerUrl(context), clientId)
        if (mqttAndroidClient != null) {
            mqttAndroidClient!!.setCallback(object : MqttCallbackExtended {
                override fun connectionLost(cause: Throwable?) {}

                override fun messageArrived(topic: String, message: MqttMessage) {
                    try {
                        // Messages that arrive before the map exists are ignored and do not update
                        // lastSocketTime.
                        if (mMap == null) return
                        // Stamping the time here is what pauses getTaskDetails for the next five
                        // seconds.
                        lastSocketTime = System.currentTimeMillis()

                        // A message containing Session Closed means sharing has ended; it shows a
                        // notice and is not parsed.
                        if (message.toString().contains("Session Closed")) {
                            Utils.snackBar(mActivity, getString(R.string.sharing_stopped_by_user))
                            return
                        }
                        // Expected shape: a JSON array whose first object has a location field
                        // holding another JSON array as a string; the last entry of that inner
                        // array supplies lat and lng. Malformed JSON is logged and ignored.
                        val response = JSONArray(message.toString())
                        val jsonObject = response.getJSONObject(0)
                        val location = jsonObject.getString("location")
                        val jsonArray = JSONArray(location)
                        val long = jsonArray.getJSONObject(jsonArray.length() - 1).getDouble("lng")
                        val lat = jsonArray.getJSONObject(jsonArray.length() - 1).getDouble("lat")
                        val latLng = LatLng(lat, long)
                        // The first live fix only recentres the camera, without changing the zoom.
                        if (isFirstTime) {
                            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLng(latLng)
                            mMap!!.animateCamera(cameraUpdate)
                            isFirstTime = false
                        }
                        // Rotates toward the new point before sliding; without a car marker both
                        // steps are skipped, since animateMarker also returns on null.
                        if (marker != null) MapUtils.rotateMarker(marker, MapUtils.getBearing(marker!!.position, latLng))
                        animateMarker(marker, latLng)
                        Log.i("lat", "" + lat)
                        Log.i("lng", "" + long)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    Log.i("message", "" + message)
                    Log.i("topic", "" + topic)
                }

                override fun deliveryComplete(token: IMqttDeliveryToken) {
                    Log.d("MQTT ", " MQTT deliveryComplete")
                }

                override fun connectComplete(reconnect: Boolean, serverURI: String) {
                }
            })
        }
        val mqttConnectOptions = MqttConnectOptions()
        // Automatic reconnect with a persistent session lets the broker keep the subscription
        // across dropped connections.
        mqttConnectOptions.isAutomaticReconnect = true
        mqttConnectOptions.isCleanSession = false
        try {
            mqttAndroidClient?.connect(mqttConnectOptions, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    Log.d("MQTT ", " MQTT onSuccess")
                    // The subscription is made from the connect success callback, after the
                    // connection exists.
                    subscribeLocations()
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
                    Log.d("MQTT ", "MQTT exception" + exception)
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    private fun subscribeLocations() {
        try {
            Log.i("TrackingID", "==$trackingId")
            // QoS 2 asks for exactly-once delivery of each location message.
            mqttAndroidClient?.subscribe(trackingId, 2)
        } catch (e: Exception) {
            Log.i("Error" + " Publishing: ", "==" + e.message)
            e.printStackTrace()
        }
    }

    // ******************************** MQTT Library ends here ********************
    override fun onClick(view: View) {
        // Rapid repeated taps are dropped before any action runs.
        if (!Utils.preventMultipleClicks()) return
        when (view.id) {
            R.id.btnRateRide -> {
                val bundle = Bundle()
                bundle.putSerializable("task_details", currentTask)
                bundle.putSerializable(UserData::class.java.name, userData)
                val intent = Intent(this, RateCommentActivity::class.java)
                intent.putExtras(bundle)
                // Request code 511 is matched in onActivityResult to hide the rate button after a
                // rating.
                startActivityForResult(intent, 511)
            }

            R.id.btnCancelRide, R.id.tvCancel -> {

                // The task word is lowercased before replacement so it matches inside the
                // sentence.
                val message = getString(R.string.are_you_sure_cancel)
                val finalMsg = message.replace(
                    getString(R.string.task_en).lowercase(Locale.getDefault()),
                    Utils.getCallTaskAs(userData, true, false),
                    false
                )

                OptionsDialog.Builder(mActivity)
                    .message(finalMsg)
                    .listener(object : OptionsDialog.Listener {
                        // Confirming opens the reason step; the booking is cancelled only after a
                        // reason is chosen or typed.
                        override fun performPositiveAction(dialogAction: Int, backpack: Bundle?) {
                            addReasonDialog()
                            val bundle = Bundle()
                            bundle.putString("item_id", "task_details_cancel")
                            Dependencies.mFirebaseAnalytics.logEvent("task_details_cancel", bundle)
                        }

                        override fun performNegativeAction(dialogAction: Int, backpack: Bundle?) {}
                    }).build().show()
            }

            R.id.tvContact -> {
                val config = AppConfig.getConfig(this)
                // With masking, the call goes through the server; otherwise the dialer opens with
                // the driver's phone.
                if (config.isMasking) {
                    callAgentByMasking()
                } else {
                    val bundle = Bundle()
                    bundle.putString("item_id", "task_details_call_driver")
                    Dependencies.mFirebaseAnalytics.logEvent("task_details_call_driver", bundle)
                    if (currentTask != null) Utils.openCallDialer(this, currentTask!!.fleetPhone)
                }
            }

            R.id.cvChangTask -> showTaskDialog()
            R.id.rlTrack -> {
                val bundle = Bundle()
                bundle.putString("item_id", "task_details_navigation")
                Dependencies.mFirebaseAnalytics.logEvent("task_details_navigation", bundle)
                // For app task type jobs with an http tracking link, the link opens in a web view
                // and the map is not expanded.
                if (userData!!.data!!.formSettings[0]!!.appTaskType) {
                    if (currentTask!!.trackingLink.contains("http")) {
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("url_webview", currentTask!!.trackingLink)
                        intent.putExtra("header_webview", getString(R.string.tracking))
                        startActivity(intent)
                        return
                    }
                }
                // Passes the current tag: false expands the map, true collapses it.
                setTrackUI(rlTrack.tag as Boolean)
            }

            R.id.tvSOSButton -> {
                val bundle = Bundle()
                bundle.putString("item_id", "action_sos")
                Dependencies.mFirebaseAnalytics.logEvent("action_sos", bundle)
                // Opens the panel and starts the countdown, unless an emergency is already active.
                initSOSLayout(true)
            }

            // While the map is expanded, the back button collapses it instead of leaving.
            R.id.ibBack -> if (rlTrack.tag as Boolean) setTrackUI(rlTrack.tag as Boolean) else performBackPressed()
            R.id.tvCancelButton, R.id.btnDisableEmergencyMode -> {
                // Clearing the stored flag and the timers ends both a pending countdown and an
                // active emergency display.
                Dependencies.setIsEmergencySOS(mActivity, false)
                val bundle = Bundle()
                bundle.putString("item_id", "sos_disabled")
                Dependencies.mFirebaseAnalytics.logEvent("sos_disabled", bundle)
                retryCountSOS = 0
                cancelTimer()
                Utils.setVisibility(View.GONE, llSOSLayout)
            }

            R.id.llCurrentLocation -> showMyLocation(currentTask)
            // Closing the panel stops the countdown but keeps the stored emergency flag.
            R.id.rlBackSOS -> {
                retryCountSOS = 0
                cancelTimer()
                Utils.setVisibility(View.GONE, llSOSLayout)
            }
        }
    }

      /**
     * Show jobs dialog
     */
    private fun showTaskDialog() {
        // Shows jobList with the current job preselected; picking a different job reloads details
        // with a loader, while picking the same one does nothing.
        DialogWithJobListAndButtons.with(this).show(
            getString(R.string.select_text) + " " + getCallTaskAs(true), jobList, false,
            object : OnJobListItemClickListener {
                override fun onJobListItemSelected(pos: Int, job: Job) {
                    if (job.jobId != jobId) {
                        jobId = job.jobId
                        jobType = job.jobType
                        tvChangeTask.text = "#$jobId"
                        getTaskDetails(isShowRefresh = false, showLoader = true)
                    }
                }
            }, Job(jobId, jobType))
    }

    /**
     * Show My Current Location in map
     */
    private fun showMyLocation(taskData: TaskData?) {
        // Frames the camera for the task's stage; a null task does nothing.
        if (taskData == null) return
        // Started jobs use the destination from the custom fields; jobs not yet started frame the
        // job location together with the driver.
        if (taskData.isJobStarted) {
            var saveDestinationLatitude = 0.0
            var saveDestinationLongitude = 0.0
            for (i in taskData.fields.customField.indices) {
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
            // Both destination values at 0.0 means none: the camera centres at zoom 13 on
            // lastLatLng, or on the device's last location when lastLatLng is missing or 0,0.
            if (saveDestinationLatitude == 0.0 && saveDestinationLongitude == 0.0) {
                val latLng = lastLatLng?.takeIf { it.latitude != 0.0 || it.longitude != 0.0 } ?: LatLng(
                    LocationUtils.getLastLocation(this).latitude,
                    LocationUtils.getLastLocation(this).longitude
                )
                mMap!!.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder().target(latLng).zoom(13F).build()
                    )
                )
            } else {
                // With a destination, the bounds cover it and a known lastLatLng with 40 dp
                // padding; with only the destination, the bounds hold a single point.
                val builder = LatLngBounds.Builder()
                builder.include(LatLng(saveDestinationLatitude, saveDestinationLongitude))
                lastLatLng?.let {
                    if (it.latitude != 0.0 || it.longitude != 0.0) {
                        builder.include(it)
                    }
                }
                val cu = CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    Utils.convertDpToPixels(this, 40f)
                )
                mMap!!.animateCamera(cu)
            }
        } else {
            // Bounds start from the job location; one driver position is added from the options
            // below.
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
        // The null checks matter because this can run before setCountDownTimer creates the timers.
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

    private fun setTrackUI(isTrackingInProgress: Boolean) {
        // Resizes the map between 162 dp and full screen height in 200 ms; the argument is the
        // current tag value, true to collapse and false to expand. A null current task does
        // nothing.
        val taskData = getCurrentTask()
        if (taskData == null) {
            return
        }
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val valueAnimator: ValueAnimator
        val heightPixels = metrics.heightPixels
        if (isTrackingInProgress) {
            valueAnimator = ValueAnimator.ofInt(heightPixels, Utils.convertDpToPixels(this, 162f))
        } else {
            valueAnimator = ValueAnimator.ofInt(Utils.convertDpToPixels(this, 162f), heightPixels)
        }
        valueAnimator.duration = 200

        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                imgTrackIcon.setBackgroundResource(if (isTrackingInProgress) R.drawable.ic_icon_path_history else R.drawable.ic_icon_close_tracking)
                rlTrack.setBackgroundResource(if (isTrackingInProgress) R.drawable.accent_oval else R.drawable.oval_cross)
                // The tag flips only when the animation ends, so the new state is what later setUI
                // calls read.
                rlTrack.tag = !isTrackingInProgress
                setUITrackBackButtons(isTrackingInProgress)
                if (taskData.isTaskCompleted && !isTrackingInProgress && rlTrack.visibility == View.GONE) {
                    cvTimeTaken.visibility = View.VISIBLE
                }
                if (taskData.isDriverDetailShownOnMap && !isTrackingInProgress && rlTrack.visibility == View.GONE) {
                    llFleetDetailLayout.visibility = View.VISIBLE
                }
                llCurrentLocation.visibility = if (llFleetDetailLayout.visibility == View.VISIBLE) View.VISIBLE else View.GONE
                if (!isTrackingInProgress) {
                    btnCancelRide.visibility = View.GONE
                    btnRateRide.visibility = View.GONE
                }
            }

            override fun onAnimationCancel(animator: Animator) {}

            // Collapsing hides the expanded-only panels at the start and restores rate and cancel
            // with the same rules setUI uses; expanding shows the panels and hides those buttons
            // at the end.
            override fun onAnimationStart(animator: Animator) {
                if (taskData.isTaskCompleted && isTrackingInProgress) {
                    cvTimeTaken.visibility = View.GONE
                }
                if (taskData.isDriverDetailShownOnMap && isTrackingInProgress) {
                    llFleetDetailLayout.visibility = View.GONE
                }
                llCurrentLocation.visibility = if (llFleetDetailLayout.visibility == View.VISIBLE) View.VISIBLE else View.GONE
                if (isTrackingInProgress) {
                    btnRateRide.visibility = if (taskData.isTaskSuccessful && (taskData.isCustomerRated == null || taskData.isCustomerRated != 1) && (userData!!.data.formSettings[0].isRatingRequired != null && userData!!.data
                            .formSettings[0].isRatingRequired == 1)
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    btnCancelRide.visibility = View.GONE
                    AppConfig.getCancelConfig(mActivity)
                    // Show the cancel button only if the cancel config allows it for the job's status
                    if (getIsCancel(AppConfig.getCancelConfig(mActivity), taskData.jobStatus) == 1) {
                        btnCancelRide.visibility = View.VISIBLE
                    }
                }
            }

            override fun onAnimationRepeat(animator: Animator) {}

        })

        // Each frame writes the animated height into the map's layout params and requests a new
        // layout.
        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                val layoutParams = rlMap.layoutParams
                layoutParams
                        .height = valueAnimator.animatedValue as Int
                rlMap.requestLayout()
            }
        })
        valueAnimator.start()
        // The track button slides 10 dp down when collapsing and 120 dp up when expanding, in step
        // with the resize.
        rlTrack.animate().setDuration(200).translationY(Utils
                .convertDpToPixels(this, (if (isTrackingInProgress) 10 else -120).toFloat()).toFloat())
    }

    /**
     * Redraws the route for the current page's task once the map exists.
     */
    private fun refreshMap() {
        if (mMap == null) {
            return
        }
        drawPath(getCurrentTask())
    }

    /**
     * Each page switch applies that page's task; a delivery page with no task yet changes nothing.
     */
    override fun onPageSelected(position: Int) {
        Log.i("Position", "==$position")
        setUI(getCurrentTask(), false)
    }

    private fun getCurrentTask(): TaskData? {
        return if (mPager!!.currentItem == 0) {
            pickupTask
        } else {
            deliveryTask
        }
    }

    /**
     * A property named currentTask would compile to a getter getCurrentTask that clashes with the
     * function above, so the getter is renamed for the JVM.
     */
    @get:JvmName("currentTask") private val currentTask get() = getCurrentTask()

    override fun onDestroy() {
        Log.i("OnDestroy", "Destroy")
        // Unsubscribes from the session topic and disconnects only while connected.
        if (mqttAndroidClient != null && mqttAndroidClient?.isConnected!!) {
            try {
                mqttAndroidClient?.unsubscribe(trackingId)
                mqttAndroidClient?.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            // Any exception from the base class's destroy is swallowed.
            super.onDestroy()
        } catch (e: Exception) {
        }

    }

    override fun onBackPressed() {
        performBackPressed()
    }

    /**
     * Handles back presses from both the system and the toolbar.
     */
    internal fun performBackPressed() {
        // Cleared first, so even a back press that only closes the SOS panel ends the 30-second
        // refresh cycle.
        refreshHandler = null
        // An open SOS panel absorbs the back press.
        if (llSOSLayout.visibility == View.VISIBLE) {
            retryCountSOS = 0
            cancelTimer()
            Utils.setVisibility(View.GONE, llSOSLayout)
            return
        }
        // Taxi apps return to the task list in every case.
        if (Utils.isTaxiApp()) {
            val bundle = Bundle()
            bundle.putSerializable(UserData::class.java.name, userData)
            Transition.exit(this@TaskDetailsActivity, AllTasksActivity::class.java, bundle)
            return
        }
        // With no source screen, the shared flag keeps the super category request from starting
        // twice.
        if (fromScreen == -1) {
            Log.e("getsuper", "" + UIManager.isGetSuperCategoriesInProgress)
            if (UIManager.isGetSuperCategoriesInProgress) {
                return
            }
            UIManager.isGetSuperCategoriesInProgress = true
            if (AppConfig.getIsNLevelApp(mActivity)) {
                CommonAPIUtils.getSuperCategories(userData, mActivity, false, true)
            }
        } else {
            val bundle = Bundle()
            bundle.putSerializable(UserData::class.java.name, userData)
            // From screen 0, the task list is opened on exit.
            if (fromScreen == 0) {
                Transition.exit(this@TaskDetailsActivity, AllTasksActivity::class.java, bundle)
            }
        }

    }

    /**
     * Returns the isCancel value of the last config entry whose status matches, or 0 when none
     * does. Example: entries (status 2, isCancel 1) then (status 2, isCancel 0) give 0 for status
     * 2.
     */
    private fun getIsCancel(cancelConfig: List<CancelConfig>, jobStatus: Int): Int {
        var isCancel = 0
        for (i in 0 until cancelConfig.size) {
            if (cancelConfig[i].jobStatus == jobStatus) {
                isCancel = cancelConfig[i].isCancel
            }
        }
        return isCancel
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A successful rating marks the task as rated, so a later setUI keeps the rate button
            // hidden.
            511 -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data!!.extras != null && data.extras!!.getString("success_message") != null) {
                        btnRateRide.visibility = View.GONE
                        getCurrentTask()?.let {
                            it.isCustomerRated = 1
                        }
                        Utils.snackbarSuccess(this@TaskDetailsActivity, data.extras!!.getString("success_message"), rlActionBar)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Receivers exist only while the activity is resumed; refresh broadcasts sent while it is
        // paused are missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("refresh"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverRefresh, IntentFilter("refresh_screen"))
    }

    public override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverRefresh)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    /**
     * Cancels the job on the visible page with the given reason; on success it runs the back-press
     * path.
     */
    private fun cancelBooking(reason: String) {
        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(mActivity))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("app_access_token", userData!!.data.appAccessToken)
                .add("user_id", userData!!.data.vendorDetails.userId)
                .add("job_id", getJobId())
                .add("reason", reason)
                .build()

        val apiInterface = RestClient.getApiInterface(this)
        val call = apiInterface.cancelBooking(params.map)
        call.enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
            override fun success(baseModel: BaseModel) {
                onBackPressed()
                var bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
            }

            override fun failure(error: APIError) {
                var bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
            }
        })
    }

    // Job id of the task shown on the current pager page, falling back to the stored job id
    private fun getJobId(): Int =
        if (mPager!!.currentItem == 0 && pickupTask != null) {
            pickupTask!!.jobId
        } else if (mPager!!.currentItem == 1 && deliveryTask != null) {
            deliveryTask!!.jobId
        } else {
            jobId
        }

    /**
     * Requests a masked call for the visible job; the server's message is shown on success, and
     * failure shows nothing.
     */
    private fun callAgentByMasking() {
        val urlParams = CommonParams.Builder()
            .add("job_id", getJobId())

            .add("app_access_token", Dependencies.getAccessToken(this@TaskDetailsActivity))
            .add("app_device_type", Dependencies.getDeviceType(this@TaskDetailsActivity))
            .build()

        val apiService = RestClient.getApiInterface(this@TaskDetailsActivity)
        val call = apiService.setCustomerMasking(urlParams.map)
        call.enqueue(object : ResponseResolver<BaseModel>(this@TaskDetailsActivity, true, true) {


            override fun success(baseModel: BaseModel) {
                Utils.snackbarSuccess(
                    this@TaskDetailsActivity,
                    baseModel.message,
                    this@TaskDetailsActivity.window.decorView.findViewById(android.R.id.content)
                )

            }

            override fun failure(error: APIError) {

            }

        })
    }

    /**
     * Stores the cancel config of the super category with the given form id; when several match,
     * the last one stays.
     */
    internal fun setCancelConfig(formId: Int?) {
        val data = MyApplication.getSuperCategoriesData()
        if (data?.data != null) {
            for (i in 0 until data.data.size) {
                if (data.data[i].formId == formId) {
                    AppConfig.setCancelConfig(mActivity, data.data[i].cancelConfig)
                }
            }
        }
    }

    /**
     * Stores the delivery task and, only if page 1 is showing, updates the cancel config and the
     * UI for it; otherwise onPageSelected applies it later.
     */
    fun setDeliveryTask(task: TaskData?) {
        Log.e(TAG, "set Delivery Task")
        deliveryTask = task
        if (mPager!!.currentItem == 1) {
            setCancelConfig(task?.formId)
            setUI(task, false)
        }
    }


    private fun setCountDownTimer() {
        // Ticks every second over 7000 ms. The label shows whole seconds minus one: a tick at 6999
        // ms left shows 5, and one at 2500 ms shows 1.
        countDownTimer = object : CountDownTimer(7000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.e("OnTick", "<<< OnTick")
                Log.e("millisUntilFinished", "<<< $millisUntilFinished")

                try {
                    tvSOSTime.text = (millisUntilFinished / 1000 - 1).toString()
                } catch (e: Exception) {
                    tvSOSTime.text = Constants.SOS_TOTAL_TIME.toString()
                }

            }

            override fun onFinish() {
                Log.e("onFinish", "<<< onFinish")
                tvSOSTime.text = "0"
                cancelTimer()
                sosCallback()
            }
        }
        // Five-second wait between SOS retries, started from sosCallback's failure handler; it
        // shows 0 and a retrying message while it runs.
        countDownTimerRetry = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.e("OnTick", "<<< OnTick")
                Log.e("millisUntilFinished", "<<< $millisUntilFinished")
                tvSOSTime.text = "0"
                tvSOSDescription.text = getString(R.string.retrying)
            }

            // Both SOS timers end by cancelling all timers and calling sosCallback again.
            override fun onFinish() {
                Log.e("onFinish", "<<< onFinish")
                tvSOSTime.text = "0"
                cancelTimer()
                sosCallback()
            }
        }

    }

    private fun setRefreshHandler() {
        // Every 30 seconds, when online, sends the refresh_screen broadcast that
        // mMessageReceiverRefresh answers with a reload.
        refreshHandler = Handler()
        refreshHandler!!.postDelayed(object : Runnable {
            override fun run() {
                try {
                    if (Utils.internetCheck(mActivity)) {
                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(Intent("refresh_screen"))
                    }
                    if (refreshHandler != null) {
                        // Rescheduling stops once performBackPressed has nulled the handler; the
                        // run already posted still fires once.
                        refreshHandler!!.postDelayed(this, 30000L)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 30000L)
    }

    /**
     * Uses the configured reason list when it has entries, otherwise a free-text dialog.
     */
    private fun addReasonDialog() {
        if (AppConfig.getConfig(this@TaskDetailsActivity) != null && AppConfig.getConfig(
                this@TaskDetailsActivity
            ).cancelRasons != null && AppConfig.getConfig(this@TaskDetailsActivity).cancelRasons.isNotEmpty()
        ) {
            addReasonForUpdatingStatusDialog()
        } else {
            val alertDialogBuilder=androidx.appcompat.app.AlertDialog.Builder(this@TaskDetailsActivity)
            alertDialogBuilder.setTitle(getString(R.string.add_a_reason_text))

            val li = LayoutInflater.from(this@TaskDetailsActivity)
            val v = li.inflate(R.layout.text_inpu_password, window.decorView.rootView as ViewGroup, false)
            val input = v.findViewById<EditText>(R.id.input)
            input.hint = getString(R.string.add_a_reason_text)
            alertDialogBuilder.setView(v)
            alertDialogBuilder.setPositiveButton(
                getString(R.string.submit)
            ) { dialog, which ->
                val reasonUser = input.text.toString().trim { it <= ' ' }
                // Whitespace-only input counts as empty and shows an error instead of cancelling.
                if (reasonUser.isEmpty()) {
                    input.error = getString(R.string.please_add_text_to_proceed_text)
                } else {
                    Utils.hideSoftKeyboard(
                        this@TaskDetailsActivity,
                        input
                    )
                    dialog.dismiss()
                    cancelBooking(reasonUser)
                }
            }
            alertDialogBuilder.setNegativeButton(
                getString(R.string.discard_text)
            ) { dialog, which -> Utils.hideSoftKeyboard(this@TaskDetailsActivity, input) }

            val dialog = alertDialogBuilder.create()
            dialog.show()
            // The dialog cannot be closed by an outside touch or by back, so only Submit or
            // Discard close it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            input.requestFocus()
        }
    }

    private fun addReasonForUpdatingStatusDialog() {
        val cancelRasons = AppConfig.getConfig(this@TaskDetailsActivity).cancelRasons
        val reasonList = ArrayList<CancelReason>()
        for (i in cancelRasons.indices) {
            val cancelReason = CancelReason()
            cancelReason.isChecked = false
            // Empty reasons are left out of the list.
            if (cancelRasons[i].isNotEmpty()) {
                cancelReason.reason = cancelRasons[i]
                reasonList.add(cancelReason)
            }
        }
        ReasonDialogWithListAndRadioButton.with(this@TaskDetailsActivity)
            .show(getString(R.string.reason), reasonList, object : OnItemCheckedListener {
                override fun onItemChecked(checkedItemPosition: Int, checkedItemText: String) {
                    // The chosen reason's text is sent as the cancel reason.
                    cancelBooking(checkedItemText)
                }

                override fun onCancel() {
                }
            })
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Slides the marker from the previous fix to toPosition over 2000 ms, drawing the trail for
     * jobs that have started or ended; a missing marker, target or current task skips it.
     */
    private fun animateMarker(marker: Marker?, toPosition: LatLng?) {
        if (marker == null) {
            return
        }

        if (toPosition == null) {
            return
        }
        val task = currentTask ?: return
        val handler = Handler()
        val startTime = SystemClock.uptimeMillis()
        val duration: Long = 2000

        // The old position is captured before lastLatLng moves to the target, so a new fix during
        // a slide starts the next slide from this slide's target.
        val lastLatLng = lastLatLng

        val interpolator = LinearInterpolator()
        this.lastLatLng = toPosition
        taxiLastLatLng = lastLatLng
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - startTime
                try {
                    // Linear fraction of elapsed time, capped at 1. Example: 1000 ms into the 2000
                    // ms slide, t is 0.5 and the marker sits halfway between the two points.
                    val t = interpolator.getInterpolation(minOf(elapsed.toFloat() / duration, 1f))

                    val lng = t * toPosition.longitude + (1 - t) * lastLatLng!!.longitude
                    val lat = t * toPosition.latitude + (1 - t) * lastLatLng.latitude
                    val frameLatLng = LatLng(lat, lng)
                    marker.position = frameLatLng
                    // Each frame adds a short polyline, so the trail builds up until the next
                    // drawPath clears the map.
                    if (task.isJobStarted || task.isTaskCompleted || task.isTaskSuccessful)
                        mMap!!.addPolyline(
                            PolylineOptions().add(
                                taxiLastLatLng,
                                frameLatLng
                            )
                                .width(5f)
                                .color(ContextCompat.getColor(mActivity, R.color.colorPath)).geodesic(true)
                        )
                    taxiLastLatLng = frameLatLng

                    // The slide ends when t reaches 1 after 2000 ms, which at 64 ms between frames
                    // is about 32 frames.
                    if (t < 1.0) {
                        // Post again 64ms later.
                        handler.postDelayed(this, 64)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
            }
        })

    }
}
