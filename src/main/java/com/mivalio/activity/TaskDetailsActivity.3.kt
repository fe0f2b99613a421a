package com.mivalio.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.mivalio.R
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.dialog.AlertDialog
import com.mivalio.mapfiles.MapUtils
import com.mivalio.models.BaseModel
import com.mivalio.models.jungleworks.DistanceMatrix
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ApiInterface
import com.mivalio.retrofit2.CommonParamJson
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Log
import com.mivalio.utility.Utils

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, ViewPager.OnPageChangeListener, Keys.Extras, APIFieldKeys, Keys.MetaDataKeys {

    private var countDownTimer: CountDownTimer? = null
    private var countDownTimerRetry:CountDownTimer? = null
    private var retryCountSOS: Int = 0

    // data
    var userData: UserData? = null
    private var jobId = 0

    private var lastSocketTime = 0L

    // view
    private lateinit var llSOSLayout: RelativeLayout
    private lateinit var tvSOSTime: TextView
    private lateinit var tvSOSDescription: TextView
    private lateinit var tvCancelButton: TextView
    private lateinit var btnDisableEmergencyMode: Button

    private fun getTaskDetails(isShowRefresh: Boolean, showLoader: Boolean) {
        Log.e("Order History Time",""+ (System.currentTimeMillis() - lastSocketTime).toString())
        // Skip the request if the last socket update was less than 5 seconds ago
        if (System.currentTimeMillis() - lastSocketTime < 5000)
            return
        Log.e("Order history", "isShowRefresh :: $isShowRefresh showLoader :: $showLoader")
        val commonParams: CommonParams = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(mActivity))
            .add("vendor_id", userData!!.data.vendorDetails.vendorId)
            .add("job_id", jobId)
            .add("form_id", userData!!.data.formSettings.get(0).formId
                .toInt().toString() + "")
            .add("app_device_type", Dependencies.getDeviceType(this))
            .build()
        val apiService: ApiInterface = RestClient.getApiInterface(this)
        // showLoader is passed twice, once for the loader and once in the later position; the
        // final false is fixed for every call.
        apiService.getJobDetails(commonParams.map).enqueue(GetTaskDetailsCallback(this, isShowRefresh, showLoader, mActivity, showLoader, false))
    }

    /**
     * Sends the SOS for the current job; on success the emergency state is saved so the layout
     * stays in emergency mode.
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
                override fun success(taskDetails: BaseModel) {
                    // The emergency flag is stored before initSOSLayout, because that method reads
                    // it to choose the emergency view over the countdown view.
                    Dependencies.setIsEmergencySOS(mActivity, true)
                    initSOSLayout(true)

                    val bundle = Bundle()
                    bundle.putString("item_id", "api_success")
                    Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)

                    val bundle1 = Bundle()
                    bundle1.putString("item_id", "sos_enabled")
                    Dependencies.mFirebaseAnalytics.logEvent("sos_enabled", bundle1)
                }

                override fun failure(error: APIError) {
                    Log.e("sosEmergencyCall = ", ",onFailure,")
                    // Up to five retries run through countDownTimerRetry before the user is told
                    // it failed; the count is reset to 0 after giving up so a later SOS gets a
                    // fresh five attempts.
                    if (retryCountSOS < 5) {
                        retryCountSOS++
                        countDownTimerRetry!!.start()
                    } else {
                        retryCountSOS = 0
                        AlertDialog.Builder(mActivity).message(getString(R.string.unable_to_connect_sos)).build().show()
                        // Hiding the SOS panel after the final failure leaves no pending countdown
                        // visible for a request that was never sent.
                        llSOSLayout.visibility = View.GONE
                    }

                    val bundle = Bundle()
                    bundle.putString("item_id", "api_failure")
                    Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
                }
            })
    }

    private fun initSOSLayout(isSOSVisible: Boolean) {
        llSOSLayout.visibility = if (isSOSVisible) View.VISIBLE else View.GONE

        // The branch follows the stored emergency flag rather than isSOSVisible, so an already
        // sent SOS shows the disable button even when the panel is being reopened.
        if (Dependencies.getIsEmergencySOS(mActivity)) {
            Utils.setVisibility(View.GONE, tvCancelButton)
            Utils.setVisibility(View.VISIBLE, btnDisableEmergencyMode)
            tvSOSTime.setBackgroundResource(R.drawable.emergency)
            tvSOSTime.text = ""
            tvSOSDescription.text = getString(R.string.received_sos_request_text)
        } else {
            // Stopping any running countdown before resetting the label keeps an old tick from
            // overwriting the fresh "7".
            cancelTimer()
            Utils.setVisibility(View.VISIBLE, tvCancelButton)
            Utils.setVisibility(View.GONE, btnDisableEmergencyMode)
            tvSOSTime.setBackgroundResource(R.drawable.sos_rounded_background)
            tvSOSTime.text = 7.toString()
            tvSOSDescription.text = String.format("%s%s?", getString(R.string.sure_to_notify_admin), getString(R.string.admin_company_name))

            // The countdown only starts when the panel is shown, so hiding the panel in the
            // non-emergency state never triggers an SOS.
            if (isSOSVisible) {
                tvSOSTime.text = 7.toString()
                // countDownTimer must already be created before this runs, or the non-null
                // assertion throws.
                countDownTimer!!.start()
            }
        }
    }

    private fun setDurationBetweenDistance(source: LatLng, destination: LatLng) {
        RestClient.getJungleMapsApi().getJungleMapsDistanceMatrixApi(MapUtils
            .getJungleMapParams(this, CommonParamJson.Builder().add("originlatitude", source.latitude)
            .add("originlongitude", source.longitude)
            .add("destinationlatitude", destination.latitude)
            .add("destinationlongitude", destination.longitude)).build().map)
            .enqueue(object : ResponseResolver<BaseModel>(this, true, true) {
                override fun success(baseModel: BaseModel) {
                    val data = baseModel.toResponseModel(DistanceMatrix.Data::class.java)
                    // A response that cannot be mapped to DistanceMatrix.Data clears the label
                    // instead of leaving an older distance.
                    val text = data?.let { MapUtils.getDistanceInTextFormat(it) }?:""
                    tvFleetDistTravelled.text = text
                }
                // A distance lookup failure leaves the current label unchanged.
                override fun failure(error: APIError) {
                }
            })
    }
}
