package com.mivalio.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.R
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.models.BaseModel
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.userdata.CancelConfig
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.NonSwipableViewPager
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Log
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import org.eclipse.paho.android.service.MqttAndroidClient

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, ViewPager.OnPageChangeListener,
        Keys.Extras, APIFieldKeys, Keys.MetaDataKeys {
    @JvmField
    var userData: UserData? = null
    private var deliveryTask: TaskData? = null
    internal var pickupTask: TaskData? = null
    private lateinit var rlTrack: RelativeLayout
    private lateinit var rlActionBar: RelativeLayout
    internal var mPager: NonSwipableViewPager? = null
    private lateinit var btnRateRide: Button
    private lateinit var llSOSLayout: RelativeLayout
    private var mMap: GoogleMap? = null
    private var refreshHandler: Handler? = null

    /**
     * Animates the map container between full screen height and 162dp over 200 ms, then swaps the
     * track button's icon and background. The argument names the state being left: true shrinks
     * the map back to 162dp and restores the detail views, false expands the map to full height.
     */
    private fun setTrackUI(isTrackingInProgress: Boolean) {
        val taskData = getCurrentTask()
        // Returns before any animation when the pager page has no task, so the map keeps its
        // current height.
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
                // The tag holds the argument to pass on the next toggle. After a collapse it is
                // false, so the next tap expands.
                rlTrack.tag = !isTrackingInProgress
                setUITrackBackButtons(isTrackingInProgress)
                // These views come back only after the map has finished expanding and only while
                // the track button is hidden. This keeps them from flashing over the map during
                // the resize.
                if (taskData.isTaskCompleted && !isTrackingInProgress && rlTrack.visibility == View.GONE) {
                    cvTimeTaken.visibility = View.VISIBLE
                }
                if (taskData.isDriverDetailShownOnMap && !isTrackingInProgress && rlTrack.visibility == View.GONE) {
                    llFleetDetailLayout.visibility = View.VISIBLE
                }
                // The current-location control follows the fleet detail layout, so it is visible
                // only when that layout is.
                llCurrentLocation.visibility = if (llFleetDetailLayout.visibility == View.VISIBLE) View.VISIBLE else View.GONE
                if (!isTrackingInProgress) {
                    btnCancelRide.visibility = View.GONE
                    btnRateRide.visibility = View.GONE
                }
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationStart(animator: Animator) {
                // When collapsing, the overlay views are hidden at the start so they do not
                // overlap the shrinking map.
                if (taskData.isTaskCompleted && isTrackingInProgress) {
                    cvTimeTaken.visibility = View.GONE
                }
                if (taskData.isDriverDetailShownOnMap && isTrackingInProgress) {
                    llFleetDetailLayout.visibility = View.GONE
                }
                llCurrentLocation.visibility = if (llFleetDetailLayout.visibility == View.VISIBLE) View.VISIBLE else View.GONE
                if (isTrackingInProgress) {
                    // The rate button needs three things: the task succeeded, the customer has not
                    // rated it (null or anything other than 1), and the first form setting
                    // requires a rating (== 1). It throws if userData is null or formSettings is
                    // empty.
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

        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                // The map height is written on every frame, and requestLayout makes each new value
                // take effect.
                val layoutParams = rlMap.layoutParams
                layoutParams
                        .height = valueAnimator.animatedValue as Int
                rlMap.requestLayout()
            }
        })
        valueAnimator.start()
        // The track button moves in step with the map, to 10dp when collapsing and to -120dp when
        // expanding.
        rlTrack.animate().setDuration(200).translationY(Utils
                .convertDpToPixels(this, (if (isTrackingInProgress) 10 else -120).toFloat()).toFloat())
    }

    private fun refreshMap() {
        if (mMap == null) {
            return
        }
        drawPath(getCurrentTask())
    }

    override fun onPageSelected(position: Int) {
        Log.i("Position", "==$position")
        setUI(getCurrentTask(), false)
    }

    private fun getCurrentTask(): TaskData? {
        // Page 0 is the pickup task and any other page is the delivery task. This throws if mPager
        // has not been set.
        return if (mPager!!.currentItem == 0) {
            pickupTask
        } else {
            deliveryTask
        }
    }

    private var mqttAndroidClient: MqttAndroidClient? = null
    private var trackingId: String? = null

    override fun onDestroy() {
        Log.i("OnDestroy", "Destroy")
        // The client is unsubscribed and disconnected only while connected. Exceptions are caught
        // so that teardown always reaches super.onDestroy.
        if (mqttAndroidClient != null && mqttAndroidClient?.isConnected!!) {
            try {
                mqttAndroidClient?.unsubscribe(trackingId)
                mqttAndroidClient?.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            super.onDestroy()
        } catch (e: Exception) {
        }

    }

    private var fromScreen = -1

    override fun onBackPressed() {
        performBackPressed()
    }

    private var retryCountSOS: Int = 0

    internal fun performBackPressed() {
        // The handler reference is dropped on every back press, including one that only closes the
        // SOS layout.
        refreshHandler = null
        // When the SOS layout is open, back closes it, resets the SOS retry count and stops the
        // timer, and the screen stays open.
        if (llSOSLayout.visibility == View.VISIBLE) {
            retryCountSOS = 0
            cancelTimer()
            Utils.setVisibility(View.GONE, llSOSLayout)
            return
        }
        if (Utils.isTaxiApp()) {
            val bundle = Bundle()
            bundle.putSerializable(UserData::class.java.name, userData)
            Transition.exit(this@TaskDetailsActivity, AllTasksActivity::class.java, bundle)
            return
        }
        // fromScreen == -1 means no origin screen is recorded. The shared flag blocks a second
        // super-category load while one is running. It is set even when the app is not N-level, in
        // which case no request is made.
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
            // Only origin 0 leads anywhere. Any other non-negative value does nothing on back.
            if (fromScreen == 0) {
                Transition.exit(this@TaskDetailsActivity, AllTasksActivity::class.java, bundle)
            }
        }

    }

    /**
     * Returns isCancel from the last entry whose jobStatus matches, or 0 when none match or the
     * list is empty.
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
            511 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Request 511 counts as success only when RESULT_OK comes with a non-null
                    // "success_message" extra. The task is then marked rated locally so that later
                    // toggles keep the rate button hidden.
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
        // Receivers are registered in onResume and removed in onPause, so broadcasts arriving
        // while the screen is paused are missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("refresh"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverRefresh, IntentFilter("refresh_screen"))
    }

    public override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverRefresh)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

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
        // The two boolean flags are passed to the ResponseResolver constructor. On success, back
        // navigation runs before the analytics event is logged, and a failure only logs the event.
        call.enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
            override fun success(taskDetails: BaseModel) {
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
}
