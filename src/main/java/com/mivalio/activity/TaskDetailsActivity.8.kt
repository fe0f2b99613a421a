package com.mivalio.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.mivalio.R
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.dialog.OptionsDialog
import com.mivalio.mapfiles.MapUtils
import com.mivalio.models.BaseModel
import com.mivalio.models.TrackingData
import com.mivalio.models.TrackingDataPojo
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Log
import com.mivalio.utility.Utils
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

class TaskDetailsActivity : BaseActivity(), OnMapReadyCallback, View.OnClickListener, ViewPager.OnPageChangeListener, Keys.Extras,
    APIFieldKeys, Keys.MetaDataKeys {
    private lateinit var llCurrentLocation: RelativeLayout
    private lateinit var cvChangTask: CardView
    private lateinit var tvContact: TextView
    private lateinit var btnRateRide: Button
    private lateinit var tvCancel: TextView
    private lateinit var btnCancelRide: Button
    private lateinit var btnDisableEmergencyMode: Button
    private lateinit var ibBack: AppCompatImageButton
    private lateinit var rlTrack: RelativeLayout
    private lateinit var llSOSLayout: RelativeLayout
    private lateinit var tvSOSButton: TextView
    private lateinit var tvCancelButton: TextView
    private var isFirstTime = true
    @JvmField
    var userData: UserData? = null
    private var mMap: GoogleMap? = null
    private var marker: Marker? = null
    private var trackingId: String? = null
    private var mqttAndroidClient: MqttAndroidClient? = null
    private var retryCountSOS = 0
    private var lastSocketTime: Long = 0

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
                        trackingId = trackingData.data!!.sessionId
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

    fun getCallTaskAs(isCapWord: Boolean?): String {
        return Utils.getCallTaskAs(userData, true, isCapWord)
    }

    // *****************************************************************************
    // ******************************* MQTT LIbrary ********************************
    // *****************************************************************************
    private fun establishMQTTConnection(context: Context) {
        val clientId = MqttClient.generateClientId()
        mqttAndroidClient = MqttAndroidClient(context, "tcp://tracking.example", clientId)
        if (mqttAndroidClient != null) {
            mqttAndroidClient!!.setCallback(object : MqttCallbackExtended {
                override fun connectionLost(cause: Throwable?) {}

                override fun messageArrived(topic: String, message: MqttMessage) {
                    try {
                        if (mMap == null) return
                        lastSocketTime = System.currentTimeMillis()

                        if (message.toString().contains("Session Closed")) {
                            Utils.snackBar(mActivity, getString(R.string.sharing_stopped_by_user))
                            return
                        }
                        val response = JSONArray(message.toString())
                        val jsonObject = response.getJSONObject(0)
                        val location = jsonObject.getString("location")
                        val jsonArray = JSONArray(location)
                        val long = jsonArray.getJSONObject(jsonArray.length() - 1).getDouble("lng")
                        val lat = jsonArray.getJSONObject(jsonArray.length() - 1).getDouble("lat")
                        val sydney = LatLng(lat, long)
                        if (isFirstTime) {
                            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLng(sydney)
                            mMap!!.animateCamera(cameraUpdate)
                            isFirstTime = false
                        }
                        MapUtils.rotateMarker(marker, MapUtils.getBearing(marker!!.position, sydney))
                        animateMarker(marker, sydney)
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
        mqttConnectOptions.isAutomaticReconnect = true
        mqttConnectOptions.isCleanSession = false
        try {
            mqttAndroidClient?.connect(mqttConnectOptions, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    Log.d("MQTT ", " MQTT onSuccess")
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
            mqttAndroidClient?.subscribe(trackingId, 2)
        } catch (e: Exception) {
            Log.i("Error" + " Publishing: ", "==" + e.message)
            e.printStackTrace()
        }
    }

    // ******************************** MQTT Library ends here ********************
    override fun onClick(view: View) {
        if (!Utils.preventMultipleClicks()) return
        when (view.id) {
            R.id.btnRateRide -> {
                val bundle = Bundle()
                bundle.putSerializable("task_details", currentTask)
                bundle.putSerializable(UserData::class.java.name, userData)
                val intent = Intent(this, RateCommentActivity::class.java)
                intent.putExtras(bundle)
                startActivityForResult(intent, 511)
            }

            R.id.btnCancelRide, R.id.tvCancel -> {

                val message = getString(R.string.are_you_sure_cancel)
                val finalMsg = message.replace(
                    getString(R.string.task_en).lowercase(Locale.getDefault()),
                    Utils.getCallTaskAs(userData, true, false),
                    false
                )

                OptionsDialog.Builder(mActivity)
                    .message(finalMsg)
                    .listener(object : OptionsDialog.Listener {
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
                if (userData!!.data!!.formSettings[0]!!.appTaskType) {
                    if (currentTask!!.trackingLink.contains("http")) {
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("url_webview", currentTask!!.trackingLink)
                        intent.putExtra("header_webview", getString(R.string.tracking))
                        startActivity(intent)
                        return
                    }
                }
                setTrackUI(rlTrack.tag as Boolean)
            }

            R.id.tvSOSButton -> {
                val bundle = Bundle()
                bundle.putString("item_id", "action_sos")
                Dependencies.mFirebaseAnalytics.logEvent("action_sos", bundle)
                initSOSLayout(true)
            }

            R.id.ibBack -> if (rlTrack.tag as Boolean) setTrackUI(rlTrack.tag as Boolean) else performBackPressed()
            R.id.tvCancelButton, R.id.btnDisableEmergencyMode -> {
                Dependencies.setIsEmergencySOS(mActivity, false)
                val bundle = Bundle()
                bundle.putString("item_id", "sos_disabled")
                Dependencies.mFirebaseAnalytics.logEvent("sos_disabled", bundle)
                retryCountSOS = 0
                cancelTimer()
                Utils.setVisibility(View.GONE, llSOSLayout)
            }

            R.id.llCurrentLocation -> showMyLocation(currentTask)
            R.id.rlBackSOS -> {
                retryCountSOS = 0
                cancelTimer()
                Utils.setVisibility(View.GONE, llSOSLayout)
            }
        }
    }
}
