package com.mivalio.activity

import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.mivalio.R
import com.mivalio.adapters.TaskDetailsFragmentAdapter
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Keys
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.NonSwipableViewPager
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Utils

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, ViewPager.OnPageChangeListener,
    Keys.Extras, APIFieldKeys, Keys.MetaDataKeys {

    @JvmField
    var userData: UserData? = null
    private var jobId = 0
    private var bothTrackingDetail = false
    private var isMultipleTask : Boolean = false
    private var isOnlyTracking : Boolean = false
    private lateinit var btnCancelRide: Button
    private lateinit var ivFleetImage: ImageView
    private lateinit var llCurrentLocation: RelativeLayout
    private lateinit var llDetailsLayout: LinearLayout
    private lateinit var llFleetActionButtons: LinearLayout
    private lateinit var llFleetDetailLayout: LinearLayout
    private lateinit var llFleetDistance: LinearLayout
    var mPager: NonSwipableViewPager? = null
    private var mPagerAdapter: TaskDetailsFragmentAdapter? = null
    private lateinit var rlMap: RelativeLayout
    private lateinit var rlTrack: RelativeLayout
    private lateinit var tabLayout: TabLayout
    private lateinit var tvCancel: TextView
    private lateinit var tvContact: TextView
    private lateinit var tvFleetDistLabel: TextView
    private lateinit var tvFleetDistTravelled: TextView
    private lateinit var tvFleetName: TextView
    private lateinit var tvFleetNotes: TextView
    private lateinit var vFleet: View
    private lateinit var vSeparator: View

    /**
     * This method initializes the ViewPager for the task details, or the full-screen map when only tracking.
     */
    fun setupViewPager(currentTask: TaskData?, isShowRefresh: Boolean) {
        if (isOnlyTracking) {
            val displaymetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displaymetrics)
            val mapHeight = displaymetrics.heightPixels
            // When only tracking, the map takes the full display height and the tracking toggle,
            // cancel button and detail padding are removed; the method returns before any pager
            // work.
            rlMap!!.layoutParams.height = mapHeight
            rlTrack!!.visibility = View.GONE
            llDetailsLayout!!.setPadding(0, 0, 0, 0)
            btnCancelRide!!.visibility = View.GONE
            // currentTask must be non-null here; a null task throws.
            llFleetDetailLayout!!.visibility = if (currentTask!!.isDriverDetailShownOnMap) View.VISIBLE else View.GONE
            // The current-location control follows the fleet detail panel, so it must run after
            // the line above sets that panel's visibility.
            llCurrentLocation!!.visibility = if (llFleetDetailLayout!!.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            return
        }

        // Simulates a tap on the tracking toggle so the view opens in the combined tracking state.
        if (bothTrackingDetail) {
            rlTrack.performClick()
        }

        if (isShowRefresh) {
            // Two tabs (pick up and delivery) only for a single task with a delivery; otherwise
            // one pick-up page and the tab strip is hidden.
            if (currentTask!!.hasDelivery() && !isMultipleTask) {
                tabLayout.visibility = View.VISIBLE
                mPagerAdapter!!.addFragment(
                    getFragmentInstance(false),
                    getString(R.string.pick_up)
                )
                mPagerAdapter!!.addFragment(getFragmentInstance(true), getString(R.string.delivery))
            } else {
                tabLayout.visibility = View.GONE
                mPagerAdapter!!.addFragment(
                    getFragmentInstance(false),
                    getString(R.string.pick_up)
                )
            }
            // The adapter is attached after all fragments are added so the pager sees the final
            // page count.
            mPager!!.adapter = mPagerAdapter
        } else {
            // Without a refresh the adapter keeps its existing fragments and only their data is
            // updated: page 0 gets the task itself, page 1 gets the linked task's job id and the
            // vendor id.
            var position = 0
            val mPagerAdapterCount = mPagerAdapter!!.count
            while (position < mPagerAdapterCount) {
                if (position == 0) mPagerAdapter!!.updateFragment(position, currentTask)
                else if (position == 1) mPagerAdapter!!.updateFragment(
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
        Glide.with(this)
            .asBitmap().apply(RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.ic_profile_placeholder).circleCrop())
            .load(currentTask.fleetImage).into(object : BitmapImageViewTarget(ivFleetImage) {
                // Sets the loaded bitmap directly on the image view, which receives null when no
                // bitmap is delivered.
                override fun setResource(resource: Bitmap?) {
                    ivFleetImage.setImageBitmap(resource)
                }
            })


        tvFleetName.text = Utils.capitaliseWords(currentTask.fleetName)
        // Empty notes hide the notes view instead of showing a blank line.
        if (!Utils.isEmpty(currentTask.fleetNotes))
            tvFleetNotes.text = currentTask.fleetNotes
        else
            tvFleetNotes.visibility = View.GONE

        vFleet.visibility = View.VISIBLE
        llFleetActionButtons.visibility = View.VISIBLE

        //order distance layout
        if (currentTask.isJobStarted) {
            // Once the job has started, the distance row is hidden even though its label and value
            // are still filled.
            llFleetDistance.visibility = View.GONE
            tvFleetDistLabel.setText(R.string.distance_travelled)
            tvFleetDistTravelled.text = currentTask.totalDistanceTravelled
        } else {
            llFleetDistance.visibility = View.VISIBLE
            tvFleetDistLabel.setText(R.string.eta)
            try {
                // ETA needs both fleet and job coordinates; fleet coordinates are parsed from
                // strings, and a missing value or failed parse shows "-".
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
        val cancelConfig: List<com.mivalio.models.userdata.CancelConfig> = AppConfig.getCancelConfig(mActivity)
        // Cancel is offered only when the configured rule for this job status returns 1.
        if (getIsCancel(cancelConfig, currentTask.jobStatus) == 1) {
            tvCancel.visibility = View.VISIBLE
        }

        //call btn config
        tvContact.visibility = if (currentTask.isCallBtnEnabled) View.VISIBLE else View.GONE

        //separator config
        if (tvContact.visibility == View.GONE && tvCancel.visibility == View.GONE) llFleetActionButtons.visibility =
            View.GONE
        // The separator is hidden when both actions show and shown otherwise.
        if (tvCancel.visibility == View.VISIBLE && tvContact.visibility == View.VISIBLE) vSeparator.visibility =
            View.GONE
        else vSeparator.visibility = View.VISIBLE
    }
}
