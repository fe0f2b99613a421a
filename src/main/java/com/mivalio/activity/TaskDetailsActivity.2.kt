package com.mivalio.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.tabs.TabLayout
import com.mivalio.R
import com.mivalio.adapters.TaskDetailsFragmentAdapter
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Keys
import com.mivalio.models.Job
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.NonSwipableViewPager
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Utils
import java.util.ArrayList

/**
 * Screen for one job: a pager of detail tabs plus track, cancel, rate, contact and emergency
 * controls. It also acts as its own map, click and page-change listener.
 */
class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, ViewPager.OnPageChangeListener, Keys.Extras, APIFieldKeys, Keys.MetaDataKeys {

    var mPager: NonSwipableViewPager? = null
    private var jobId: Int = 0
    private lateinit var mPagerAdapter: TaskDetailsFragmentAdapter
    private lateinit var rlMap: RelativeLayout
    private lateinit var tvContact: TextView
    private lateinit var tvCancel: TextView
    private lateinit var btnCancelRide: Button
    private lateinit var btnRateRide: Button
    private lateinit var tabLayout: TabLayout
    private lateinit var rlTrack: RelativeLayout
    private lateinit var rlActionBar: RelativeLayout
    var userData: UserData? = null
    private var isOnlyTracking: Boolean = false
    private var bothTrackingDetail: Boolean = false
    private lateinit var tvSOSTime: TextView
    private lateinit var tvSOSDescription: TextView
    private lateinit var tvCancelButton: TextView
    private lateinit var btnDisableEmergencyMode: Button
    private lateinit var tvSOSButton: TextView
    private lateinit var llSOSLayout: RelativeLayout
    private lateinit var vFleet: View
    /**
     * Stays -1 unless the launching intent passes "from", so -1 means no source screen was given.
     */
    private var fromScreen: Int = -1
    private var isMultipleTask: Boolean = false
    private lateinit var llCurrentLocation: RelativeLayout

    private var jobList: ArrayList<Job>? = null
    private var jobType = 0
    private lateinit var cvChangTask: CardView
    private lateinit var tvChangeTask: TextView
    private lateinit var tvHeading: TextView
    private lateinit var llDetailsLayout: LinearLayout
    private lateinit var ibBack: AppCompatImageButton
    private lateinit var tvDistance: TextView
    private lateinit var tvTimeTaken: TextView
    private lateinit var llTaxiOtp: LinearLayout
    private lateinit var tvTaxiOtp: TextView
    private lateinit var ivFleetImage: ImageView
    private lateinit var tvFleetName: TextView
    private lateinit var tvFleetNotes: TextView
    private lateinit var tvFleetDistLabel: TextView
    private lateinit var tvFleetDistTravelled: TextView
    private lateinit var llFleetActionButtons: LinearLayout
    private lateinit var llFleetDetailLayout: LinearLayout
    private lateinit var llFleetDistance: LinearLayout

    private lateinit var cvTimeTaken: CardView
    private lateinit var imgTrackIcon: ImageView
    private lateinit var vSeparator: View

    /**
     * Binds every view and attaches click handling. Must run before initializeData, which reads
     * mPager, tabLayout, rlTrack, cvChangTask and btnCancelRide without null checks.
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
        // This activity handles clicks for all listed views, including the SOS overlay and its
        // background, so each id added here needs a branch in onClick.
        Utils.setOnClickListener(this, rlTrack, ibBack, btnCancelRide, tvCancel, tvContact, btnRateRide, tvSOSButton, llCurrentLocation, rlBackSOS, tvCancelButton, btnDisableEmergencyMode, llSOSLayout, cvChangTask)
    }

    /**
     * Reads the launch extras and starts the detail fetch. Listeners are wired before any page
     * content arrives.
     */
    private fun initializeData() {
        // rlTrack's tag holds a Boolean flag, false at start. Code reading the tag should expect a
        // Boolean.
        rlTrack.tag = false
        // Both calls use the pager from initId. The !! throws if the layout has no R.id.pager
        // view.
        mPager!!.addOnPageChangeListener(this)
        tabLayout.setupWithViewPager(mPager)
        val extras: Bundle? = intent.extras
        // Extras are read only while userData is still null. If userData was already set, the
        // intent values are not read again and jobId and the flags keep their current values.
        if (extras != null && userData == null) {
            userData = extras.getSerializable(UserData::class.java.name) as UserData?
            jobId = extras.getInt("job_id")
            isOnlyTracking = extras.getBoolean("is_only_tracking")
            bothTrackingDetail = extras.getBoolean("both_detail_tracking")
            fromScreen = extras.getInt("from", -1)
            isMultipleTask = extras.getBoolean("is_multiple_task")
            // Null when the intent has no "job_list", so jobList must be null-checked before use.
            jobList = extras.getParcelableArrayList("job_list")
            jobType = extras.getInt("job_type")
        }
        // With no UserData from the intent, no details are requested and the screen keeps its
        // empty layout.
        if (userData != null) {
            getTaskDetails(true, true) // for getting job details
        }
        if (isMultipleTask) {
            cvChangTask.visibility = View.VISIBLE
            // The change-task card shows the current job as "#<jobId>", for example jobId 512
            // shows "#512".
            tvChangeTask.text = String.format("#%s", jobId.toString())
        }

        // Replaces the English word for task in the cancel label with the app's configured name
        // for a task. With the replacement "Ride", "Cancel Task" becomes "Cancel Ride". The false
        // argument makes the match case-sensitive.
        var str = getString(R.string.cancel_tasks).replace(getString(R.string.task_en), Utils.getCallTaskAs(userData, true, true), false)

        btnCancelRide.text = str

        // N-level apps also load super categories. The two false flags are passed through to
        // CommonAPIUtils unchanged.
        if (AppConfig.getIsNLevelApp(mActivity))
            CommonAPIUtils.getSuperCategoriesInNotificationCase(userData, mActivity, false, false)
    }

}
