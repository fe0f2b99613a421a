package com.mivalio.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.material.tabs.TabLayout
import com.mivalio.R
import com.mivalio.adapters.TaskDetailsFragmentAdapter
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.Keys
import com.mivalio.dialog.AlertDialog
import com.mivalio.dialog.ProgressDialog
import com.mivalio.models.Job
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.NonSwipableViewPager
import com.mivalio.structure.BaseActivity
import java.util.ArrayList
import org.eclipse.paho.android.service.MqttAndroidClient

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, ViewPager.OnPageChangeListener, Keys.Extras, APIFieldKeys, Keys.MetaDataKeys {

    private var mPager: NonSwipableViewPager? = null
    private var mPagerAdapter: TaskDetailsFragmentAdapter? = null
    private var tvContact: TextView? = null
    private var tvFleetNotes: TextView? = null
    private var tvDistance: TextView? = null
    private var tvFleetName: TextView? = null
    private var tvTaxiOtp: TextView? = null
    private var tvTimeTaken: TextView? = null
    private var tvHeading: TextView? = null
    private var tvCancel: TextView? = null
    private var tvCancelButton: TextView? = null
    private lateinit var tvChangeTask: TextView
    private var tvFleetDistLabel: TextView? = null
    private lateinit var tvFleetDistTravelled: TextView
    private var tvSOSButton: TextView? = null
    private lateinit var tvSOSDescription: TextView
    private lateinit var tvSOSTime: TextView
    private lateinit var btnCancelRide: Button
    private lateinit var btnRateRide: Button
    private var btnDisableEmergencyMode: Button? = null
    private var cvChangTask: CardView? = null
    private lateinit var cvTimeTaken: CardView
    private lateinit var imgTrackIcon: ImageView
    private lateinit var ivFleetImage: ImageView
    private lateinit var llCurrentLocation: RelativeLayout
    private var llDetailsLayout: LinearLayout? = null
    private var llFleetActionButtons: LinearLayout? = null
    private lateinit var llFleetDetailLayout: LinearLayout
    private var llFleetDistance: LinearLayout? = null
    private lateinit var llSOSLayout: RelativeLayout
    private var llTaxiOtp: LinearLayout? = null
    private lateinit var rlMap: RelativeLayout
    private lateinit var rlTrack: RelativeLayout
    private var ibBack: AppCompatImageButton? = null
    private var mMap: GoogleMap? = null
    private var vFleet: View? = null
    private var vSeparator: View? = null
    var userData: UserData? = null
    private var jobId = 0
    private var jobList: ArrayList<Job>? = null
    private var trackingId: String? = null
    /**
     * -1 marks that no source screen was passed in.
     */
    private var fromScreen = -1
    private var jobType = 0
    private var rlActionBar: RelativeLayout? = null
    private var tabLayout: TabLayout? = null
    private var countDownTimer: CountDownTimer? = null
    private var retryCountSOS = 0
    private var isMultipleTask = false
    var pickupTask: TaskData? = null
    private var deliveryTask: TaskData? = null
    private var marker: Marker? = null
    private var countDownTimerRetry: CountDownTimer? = null
    private var refreshHandler: Handler? = null
    private var isOnlyTracking = false
    private var bothTrackingDetail = false
    /**
     * Stays true until the first task details load, so one-time setup such as map centring runs
     * once.
     */
    private var isFirstTime = true
    private var lastLatLng: LatLng? = null
    private var previousLatLng: LatLng? = null
    private var taxiLastLatLng: LatLng? = null
    /**
     * Time of the last location socket message, in milliseconds when compared to the clock; 0
     * means none yet.
     */
    private var lastSocketTime: Long = 0
    private var mqttAndroidClient: MqttAndroidClient? = null;


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_details)
        // Set before initId and the rest so that helpers relying on mActivity see this instance.
        mActivity = this
        initId()
        initializeData()
        // The SOS layout starts in its non-emergency state; later task details decide whether it
        // switches on.
        initSOSLayout(false)
        // The countdown and refresh handler start only after views and data exist, since their
        // callbacks read both.
        setCountDownTimer()
        setRefreshHandler()
        hippoNotificationHandle()
    }


    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message_body = intent.getStringExtra("message")
            // A push for a different job skips the refresh but still shows the alert; comparison
            // is by string, so jobId is rendered as text.
            if (intent.getStringExtra("jobId") == "" + jobId.toString()) {
                // Cleared before refetching so the next response is not treated as already holding
                // both pickup and delivery tracking details.
                bothTrackingDetail = false
                // The progress dialog is shown here because this refresh follows a user-visible
                // message.
                ProgressDialog.show(this@TaskDetailsActivity)
                getTaskDetails(false, true)
            }
            // The alert is shown for every received message, even when its jobId does not match
            // this screen.
            AlertDialog.Builder(this@TaskDetailsActivity).message(message_body)
                    .button(R.string.ok_text).listener { _, _ -> }.build().show()
        }
    }
    /**
     * Unlike mMessageReceiver, this refresh runs for any broadcast without checking the jobId and
     * shows no progress dialog or alert.
     */
    private val mMessageReceiverRefresh: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bothTrackingDetail = false
            getTaskDetails(false, false)
        }
    }

}
