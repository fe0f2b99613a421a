package com.mivalio.activity

import android.content.Intent
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PolylineOptions
import com.mivalio.R
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.dialog.ReasonDialogWithListAndRadioButton
import com.mivalio.listener.OnItemCheckedListener
import com.mivalio.models.BaseModel
import com.mivalio.models.CancelReason
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.plugin.NonSwipableViewPager
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.structure.MyApplication
import com.mivalio.utility.Log
import com.mivalio.utility.Utils

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback,
    View.OnClickListener, ViewPager.OnPageChangeListener, Keys.Extras, APIFieldKeys, Keys.MetaDataKeys {

    private var mMap: GoogleMap? = null

    var mPager: NonSwipableViewPager? = null

    private var countDownTimer: CountDownTimer? = null

    private var countDownTimerRetry: CountDownTimer? = null

    var pickupTask: TaskData? = null
    private var deliveryTask: TaskData? = null

    private var refreshHandler: Handler? = null
    private var jobId: Int = 0

    private var lastLatLng: LatLng? = null
    private var taxiLastLatLng: LatLng? = null

    // Job id of the task shown on the current pager page, falling back to the stored job id
    private fun getJobId(): Int =
        if (mPager!!.currentItem == 0 && pickupTask != null) {
            pickupTask!!.jobId
        } else if (mPager!!.currentItem == 1 && deliveryTask != null) {
            deliveryTask!!.jobId
        } else {
            jobId
        }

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

    internal fun setCancelConfig(formId: Int?) {
        val data = MyApplication.getSuperCategoriesData()
        if (data?.data != null) {
            for (i in 0 until data.data.size) {
                // Every entry with a matching form id is applied, so with duplicates the last
                // match wins.
                if (data.data[i].formId == formId) {
                    AppConfig.setCancelConfig(mActivity, data.data[i].cancelConfig)
                }
            }
        }
    }

    fun setDeliveryTask(task: TaskData?) {
        Log.e(TAG, "set Delivery Task")
        deliveryTask = task
        // The task is always stored, but cancel config and UI change only when the delivery page
        // is showing.
        if (mPager!!.currentItem == 1) {
            setCancelConfig(task?.formId)
            setUI(task, false)
        }
    }


    private fun setCountDownTimer() {
        // Seven-second countdown that ends by running the SOS callback; cancelTimer() runs first.
        countDownTimer = object : CountDownTimer(7000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.e("OnTick", "<<< OnTick")
                Log.e("millisUntilFinished", "<<< $millisUntilFinished")

                try {
                    // The shown count is one below the whole seconds left; the first tick of the
                    // 7000 ms timer (about 6999 ms left) shows 5.
                    tvSOSTime.text = (millisUntilFinished / 1000 - 1).toString()
                } catch (e: Exception) {
                    tvSOSTime.text = 7.toString()
                }

            }

            override fun onFinish() {
                Log.e("onFinish", "<<< onFinish")
                tvSOSTime.text = "0"
                cancelTimer()
                sosCallback()
            }
        }
        // Retry pass: holds the display at 0 and shows the retrying text for 5 s before calling
        // the SOS callback again.
        countDownTimerRetry = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.e("OnTick", "<<< OnTick")
                Log.e("millisUntilFinished", "<<< $millisUntilFinished")
                tvSOSTime.text = "0"
                tvSOSDescription.text = getString(R.string.retrying)
            }

            override fun onFinish() {
                Log.e("onFinish", "<<< onFinish")
                tvSOSTime.text = "0"
                cancelTimer()
                sosCallback()
            }
        }

    }

    private fun setRefreshHandler() {
        refreshHandler = Handler()
        refreshHandler!!.postDelayed(object : Runnable {
            override fun run() {
                try {
                    // The refresh broadcast is skipped while offline, but the loop keeps running.
                    if (Utils.internetCheck(mActivity)) {
                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(Intent("refresh_screen"))
                    }
                    if (refreshHandler != null) {
                        // Reschedules itself every 30 s only while refreshHandler is set, so
                        // clearing the field ends the loop after the pending run.
                        refreshHandler!!.postDelayed(this, 30000L)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 30000L)
    }

    private fun addReasonDialog() {
        // Configured reasons give a pick-from-list dialog; with none, the user types a free-text
        // reason instead.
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
                // Input of only whitespace trims to empty and is not submitted.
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
            // Not cancelable, so the dialog closes only through its buttons.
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
            // Blank reasons are dropped, so list positions may differ from config indices; the
            // reason text, not the position, is sent.
            if (cancelRasons[i].isNotEmpty()) {
                cancelReason.reason = cancelRasons[i]
                reasonList.add(cancelReason)
            }
        }
        ReasonDialogWithListAndRadioButton.with(this@TaskDetailsActivity)
            .show(getString(R.string.reason), reasonList, object : OnItemCheckedListener {
                override fun onItemChecked(checkedItemPosition: Int, checkedItemText: String) {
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

    private fun animateMarker(marker: Marker?, toPosition: LatLng?) {
        if (marker == null) {
            return
        }

        if (toPosition == null) {
            return
        }
        // Without a current task there is nothing to decide the trail by, so the marker is not
        // moved at all.
        val task = currentTask ?: return
        val handler = Handler()
        val startTime = SystemClock.uptimeMillis()
        val duration: Long = 2000

        // Captures the old position before the field is overwritten below, so the animation starts
        // from where the marker last was. If no position was stored yet, the `!!` in the frame
        // throws and the catch ends the animation on its first frame.
        val lastLatLng = lastLatLng

        val interpolator = LinearInterpolator()
        this.lastLatLng = toPosition
        // Start of the trail; each frame draws a segment from here to the new point and then moves
        // this forward, so the segments join into one path.
        taxiLastLatLng = lastLatLng
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - startTime
                try {
                    // Progress runs from 0 at the start to 1 after 2000 ms; LinearInterpolator
                    // returns its input unchanged, so t is simply elapsed / duration, e.g. 500 ms
                    // gives 0.25.
                    val t = interpolator.getInterpolation(elapsed.toFloat() / duration)

                    // Straight-line blend between the previous and the new position; at t = 0.25
                    // the marker sits a quarter of the way from lastLatLng to toPosition.
                    val lng = t * toPosition.longitude + (1 - t) * lastLatLng!!.longitude
                    val lat = t * toPosition.latitude + (1 - t) * lastLatLng.latitude
                    val toLng = LatLng(lat, lng)
                    marker.position = toLng
                    // The path is drawn only once the job has started or finished; before that the
                    // marker moves without leaving a trail.
                    if (task.isJobStarted || task.isTaskCompleted || task.isTaskSuccessful)
                        mMap!!.addPolyline(
                            PolylineOptions().add(
                                taxiLastLatLng,
                                toLng
                            )
                                .width(5f)
                                .color(ContextCompat.getColor(mActivity, R.color.colorPath)).geodesic(true)
                        )
                    taxiLastLatLng = toLng

                    // Frames stop once t reaches 1, so roughly 2000 / 64 ≈ 31 frames are posted
                    // per move.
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
