package com.mivalio.activity

import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.mivalio.R
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Keys
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.userdata.UserData
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, ViewPager.OnPageChangeListener,
    Keys.Extras, APIFieldKeys, Keys.MetaDataKeys {
    // Task details
    @JvmField
    var userData: UserData? = null
    private var bothTrackingDetail = false

    private lateinit var rlTrack: RelativeLayout
    private lateinit var btnRateRide: Button
    private lateinit var btnCancelRide: Button
    private lateinit var llDetailsLayout: LinearLayout
    private lateinit var rlMap: RelativeLayout
    private lateinit var tvDistance: TextView
    private lateinit var tvTimeTaken: TextView
    private lateinit var llTaxiOtp: LinearLayout
    private lateinit var tvTaxiOtp: TextView
    private lateinit var tvSOSButton: TextView
    private lateinit var ibBack: AppCompatImageButton
    private lateinit var llFleetDetailLayout: LinearLayout
    private lateinit var rlActionBar: RelativeLayout
    private lateinit var llCurrentLocation: RelativeLayout
    private lateinit var cvTimeTaken: CardView

    // Google map
    private var mMap: GoogleMap? = null

    fun setUI(taskData: TaskData?, isShowRefresh: Boolean) {
        if (taskData == null)
            return
        tvDistance.text = taskData.totalDistanceTravelled
        tvTimeTaken.text = taskData.totalTimeTaken
        // Showing this button requires a successful task the customer has not rated, rating
        // required by the first form setting, and a false rlTrack tag. The tag must already hold a
        // Boolean or the cast throws, and userData must be set before this runs.
        btnRateRide.visibility =
            if (taskData.isTaskSuccessful && taskData.isCustomerRated != 1 && userData!!.data.formSettings[0].isRatingRequired == 1 && !(rlTrack.tag as Boolean)) View.VISIBLE else View.GONE

        // The map is hidden only when the job has not started, bothTrackingDetail is off, and the
        // app is not a taxi app or the job is unassigned. An assigned taxi job therefore shows the
        // map before it starts.
        if (!taskData.isJobStarted && !bothTrackingDetail && (!Utils.isTaxiApp(taskData.jobVertical) || !taskData.isJobAssigned)) {
            rlMap.visibility = View.GONE
            rlTrack.visibility = View.GONE
            llDetailsLayout.setPadding(0, 0, 0, 0)
            rlActionBar.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_color))
            // Resetting the tag to false makes the later checks treat this as the details view, so
            // the cancel button can show and the fleet and time-taken cards stay hidden.
            rlTrack.tag = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ibBack.setColorFilter(ContextCompat.getColor(this, R.color.counter_theme_color))
            ibBack.setImageResource(R.drawable.ic_back)
        } else {
            // Once a map exists and no refresh was asked for, it is redrawn in place. Otherwise
            // getMapAsync is called, and onMapReady receives the map later.
            if (!isShowRefresh && mMap != null) {
                refreshMap()
                // Tracking is fetched only for tasks that are still running.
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

            // The tag is inverted here, so a false tag shows the track panel with the back icon
            // and a true tag hides it and shows the close-tracking icon.
            setUITrackBackButtons(!(rlTrack.tag as Boolean))
        }

        btnCancelRide.visibility = View.GONE
        // The cancel button starts hidden and is shown only when the configured cancel rule
        // returns 1 for this job status and the view is not in tracking mode.
        if (getIsCancel(AppConfig.getCancelConfig(mActivity), taskData.jobStatus) == 1) {
            btnCancelRide.visibility = if (rlTrack.tag as Boolean) View.GONE else View.VISIBLE
        }

        // An OTP of 0 means there is no code, so the row is hidden, and it is also hidden once the
        // task is completed.
        if (taskData.customerTaskOtp != 0 && !taskData.isCompleted) {
            llTaxiOtp.visibility = View.VISIBLE
            tvTaxiOtp.text = taskData.customerTaskOtp.toString()
        } else
            llTaxiOtp.visibility = View.GONE

        // The SOS button ends up visible in every case
        tvSOSButton.visibility =
            if (taskData.isSOSVisible && Utils.isTaxiApp(taskData.jobVertical) && rlTrack.visibility == View.GONE)
                View.VISIBLE
            else
                View.VISIBLE
        llFleetDetailLayout.visibility =
            if (rlTrack.tag as Boolean && taskData.isDriverDetailShownOnMap)
                if (rlTrack.visibility == View.GONE) View.VISIBLE else View.GONE
            else
                View.GONE
        // The current-location control shows and hides together with the fleet detail card.
        llCurrentLocation.visibility = if (llFleetDetailLayout.visibility == View.VISIBLE)
            View.VISIBLE
        else
            View.GONE
        // The time-taken card shows only in tracking mode for a completed task, and only while the
        // track panel is hidden.
        cvTimeTaken.visibility = if (rlTrack.tag as Boolean && taskData.isTaskCompleted) {
            if (rlTrack.visibility == View.GONE) View.VISIBLE else View.GONE
        } else {
            View.GONE
        }

        if (taskData.isDriverDetailShownOnMap) {
            setDriverDetailsOnMap(taskData)
        }
    }

    private fun setUITrackBackButtons(isTrackingInProgress: Boolean) {
        rlTrack.visibility = if (isTrackingInProgress) View.VISIBLE else View.GONE
        // While tracking, 20dp of top padding is added, converted to pixels for the screen
        // density.
        llDetailsLayout.setPadding(0, if (isTrackingInProgress) Utils.convertDpToPixels(this, 20f) else 0, 0, 0)

        if (UIManager.isMapThemeLight())
            ibBack.setImageResource(if (isTrackingInProgress) R.drawable.ic_back else R.drawable.ic_icon_close_tracking_black)
        else
            ibBack.setImageResource(if (isTrackingInProgress) R.drawable.ic_white_back_arrow else R.drawable.ic_icon_close_tracking)
    }

}
