/*
 * Shows the details of one task: driver, customer, schedule, OTP, status, history, custom fields
 * and fare. It also offers actions to call or message the driver, open the tracking link and
 * export the task as a PDF. The task either comes serialized in the arguments or is fetched by job
 * and vendor id. Both paths end in render(), which fills the views bound in init() and does
 * nothing while currentTask is null. Export sets isPdfExportStarted; the download-complete
 * receiver, registered from onResume to onPause, clears the flag and opens the saved file.
 */
package com.mivalio.fragments

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat

import com.google.firebase.analytics.FirebaseAnalytics
import com.hippo.ChatByUniqueIdAttributes
import com.hippo.HippoConfig
import com.mivalio.R
import com.mivalio.activity.TaskDetailsActivity
import com.mivalio.activity.WebViewActivity
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.AppManager
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.customviews.BarcodeVerificationView
import com.mivalio.customviews.CustomFieldCheckList
import com.mivalio.customviews.CustomFieldDocumentView
import com.mivalio.customviews.CustomFieldTableView
import com.mivalio.customviews.TaskDetailConditionalView
import com.mivalio.customviews.TaskDetailsCustomField
import com.mivalio.customviews.TaskDetailsCustomFieldImage
import com.mivalio.customviews.TaskHistoryCustomView
import com.mivalio.fragment.BaseFragment
import com.mivalio.models.BaseModel
import com.mivalio.models.exportTask.ExportData
import com.mivalio.models.taskdetails.FleetMovement
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.taskdetails.TaskDetails
import com.mivalio.models.userdata.Item
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.service.DownloadService
import com.mivalio.utility.DateUtils
import com.mivalio.utility.FileUtils
import com.mivalio.utility.Log
import com.mivalio.utility.Utils

import java.io.File
import java.util.Arrays

/**
 * Acts as the click listener for the receipt, call, message, export and navigation views, and
 * routes each tap by view id in onClick.
 */
class TaskDetailsFragment : BaseFragment(), View.OnClickListener, Keys.MetaDataKeys {

    private lateinit var tvHistoryLabel: TextView
    private lateinit var tvFareText: TextView
    private lateinit var tvFareValue: TextView
    private lateinit var tvViewReceipt: TextView
    private lateinit var tvDriverName: TextView
    private lateinit var tvDriverNotes: TextView
    private lateinit var tvTaskId: TextView
    private lateinit var tvCustomerName: TextView
    private lateinit var tvAddress: TextView
    private lateinit var tvDateTime: TextView
    private lateinit var tvContact: TextView
    private lateinit var tvEmail: TextView
    private lateinit var llCustomFields: LinearLayout
    private lateinit var llTaskHistory: LinearLayout
    private lateinit var llCallButtons: LinearLayout
    private lateinit var tvTaskStatus: TextView
    private lateinit var ivDriverCall: AppCompatImageButton
    private lateinit var ivDriverMessage: AppCompatImageButton
    private lateinit var ivNavigation: ImageView
    private lateinit var tvExportTask: TextView
    private lateinit var tvTaskOtp: TextView
    /**
     * Host activity, assigned in readBundle, in updateFragment(jobId, vendorId) and in init. Most
     * calls force-unwrap it, so they assume the fragment is attached to a TaskDetailsActivity.
     */
    private var activity: TaskDetailsActivity? = null
    /**
     * Stays null until the arguments or a successful fetch supply a task; render returns early
     * while it is null.
     */
    private var currentTask: TaskData? = null
    /**
     * Becomes true only after getTaskDetails succeeds. For a serialized task it stays false, so
     * path returns an empty list.
     */
    private var isDataInCurrentTask = false
    /**
     * Set once DownloadService has been started for an export, and consumed by the first
     * download-complete broadcast that follows.
     */
    private var isPdfExportStarted = false

    // Opens the exported task PDF once its download has completed
    private val mFileDownloadReceiver = object : BroadcastReceiver() {
        // Fires for every finished system download; only one after this fragment started an
        // export opens the expected PDF path built from the current task's job id.
        override fun onReceive(context: Context, intent: Intent) {
            // Any exception here is swallowed, including a null currentTask, so a failed open
            // shows nothing.
            try {
                // Defaults to -1 when the extra is missing. The id is not matched against a
                // specific download, so any completed download while the flag is set triggers the
                // open.
                val reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                Log.e(TAG, "Receiver Called")
                if (reference != -1L && isPdfExportStarted) {
                    // Cleared before opening, so a later broadcast does not open the file a second
                    // time.
                    isPdfExportStarted = false
                    // Builds the path as external storage root, then getDirectoryPath(), then the
                    // job id with ".pdf". This is the same directory that exportTaskPdf hands to
                    // DownloadService.
                    FileUtils.getInstance().openFile(activity,
                            File(Environment.getExternalStorageDirectory().toString() + getDirectoryPath() +
                                    File.separator + currentTask!!.jobId + ".pdf"))
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * With is_delivery true, fetches the task by job and vendor id. Otherwise it reads the
     * TaskData stored under its class name, as newInstance writes it. A null bundle leaves
     * currentTask null, so render shows nothing.
     */
    private fun readBundle(bundle: Bundle?) {
        if (bundle != null) {
            if (bundle.getBoolean("is_delivery")) {
                // Must be set before getTaskDetails, because the request reads the access token
                // and form settings through activity.
                activity = getActivity() as TaskDetailsActivity?
                getTaskDetails(bundle.getInt("job_id"), bundle.getInt("vendor_id"))
            } else {
                currentTask = bundle.getSerializable(TaskData::class.java.getName()) as TaskData?
            }
        }
    }

    /**
     * Replaces the task and re-renders at once. It must only be called after onCreateView, because
     * render touches lateinit views. It leaves isDataInCurrentTask as it was.
     */
    fun updateFragment(currentTask: TaskData) {
        this.currentTask = currentTask
        render()
    }

    /**
     * Rendering happens later, in the fetch callback, not here.
     */
    fun updateFragment(jobId: Int, vendorId: Int) {
        activity = getActivity() as TaskDetailsActivity?
        getTaskDetails(jobId, vendorId)
    }


    /**
     * Requests the job details. form_id comes from the first form setting of the user data, so
     * that list must not be empty; the value is converted to an integer and then to text.
     */
    private fun getTaskDetails(jobId: Int, vendorId: Int) {
        val apiCall = RestClient.getApiInterface(activity).getJobDetails(
                CommonParams.Builder()
                        .add("app_device_type", Dependencies.getDeviceType(activity))
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("vendor_id", vendorId)
                        .add("form_id", activity!!.userData!!.data.formSettings[0].formId.toInt().toString() + "")
                        .add("job_id", jobId)
                        .build().map
        )
        apiCall.enqueue(object : ResponseResolver<BaseModel>(activity, false, false) {
            override fun success(baseModel: BaseModel) {
                val response = TaskDetails()
                try {
                    // If the response cannot be parsed, response.data keeps the empty list that
                    // TaskDetails starts with.
                    response.data = ArrayList<TaskData>(Arrays.asList(*baseModel.toResponseModel(Array<TaskData>::class.java)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Only the first task of the response is shown; with none, nothing is rendered.
                currentTask = response.data.firstOrNull() ?: return
                // Marks the task as fetched, so path now exposes its fleet movement.
                isDataInCurrentTask = true
                render()
                // The activity receives the fetched task only after the views have been filled.
                if (activity != null) {
                    activity!!.setDeliveryTask(currentTask)
                }
                // Logs an analytics event with item id "api_success"; failure logs "api_failure"
                // and leaves the screen unchanged.
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
            }

            override fun failure(error: APIError) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
            }
        })
    }

    /**
     * readBundle runs before init. A fetch is only enqueued there, while a serialized task is
     * shown by the render call at the end of init.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_task_details, container, false) as ViewGroup
        readBundle(arguments)
        init(root)
        return root
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; that exception and a null
     * activity are both ignored.
     */
    override fun onPause() {
        super.onPause()
        try {
            activity!!.unregisterReceiver(mFileDownloadReceiver)
        } catch (e: Exception) {
        }

    }

    /**
     * The receiver listens only while the fragment is resumed. A download that finishes while
     * paused is not seen, and isPdfExportStarted stays set until the next completion broadcast.
     */
    override fun onResume() {
        super.onResume()
        try {
            activity!!.registerReceiver(mFileDownloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
        }

    }

    /**
     * Binds every view, adapts the driver label and export text, wires the click listener, hides
     * the receipt link, and then renders whatever task is already loaded.
     */
    private fun init(root: ViewGroup) {
        activity = getActivity() as TaskDetailsActivity?
        tvHistoryLabel = root.findViewById(R.id.tvHistoryLabel)
        tvFareText = root.findViewById(R.id.tvFareText)
        tvFareValue = root.findViewById(R.id.tvFareValue)
        tvViewReceipt = root.findViewById(R.id.tvViewReceipt)
        val tvDriverLabel = root.findViewById<TextView>(R.id.tvDriverLabel)
        tvTaskOtp = root.findViewById(R.id.task_details_fragment_tv_otp)
        // The label depends on the package name: "healthcare" gives the doctor string, "ecommerce"
        // gives the agent string, and any other package uses the Driver string.
        if (activity!!.packageName.contains("healthcare")) {
            tvDriverLabel.setText(R.string.doctor)
        } else if (activity!!.packageName.contains("ecommerce")) {
            tvDriverLabel.setText(R.string.agent)
        } else {
            // The driver_en text inside the Driver string is replaced by the fleet name returned
            // from Utils.callFleetAs.
            tvDriverLabel.text =
                    getString(R.string.Driver).replace(getString(R.string.driver_en), Utils.callFleetAs(activity, true))
        }
        tvDriverName = root.findViewById(R.id.tvDriverName)
        tvDriverNotes = root.findViewById(R.id.tvDriverNotes)
        tvTaskId = root.findViewById(R.id.tvTaskId)
        tvCustomerName = root.findViewById(R.id.tvCustomerName)
        tvAddress = root.findViewById(R.id.tvAddress)
        tvDateTime = root.findViewById(R.id.tvDateTime)
        tvContact = root.findViewById(R.id.tvContact)
        tvEmail = root.findViewById(R.id.tvEmail)
        llCustomFields = root.findViewById(R.id.llCustomFields)
        llTaskHistory = root.findViewById(R.id.llTaskHistory)
        llCallButtons = root.findViewById(R.id.llCallButtons)
        ivDriverCall = root.findViewById(R.id.ivDriverCall)
        ivDriverMessage = root.findViewById(R.id.ivDriverMessage)
        ivNavigation = root.findViewById(R.id.ivNavigation)
        tvExportTask = root.findViewById(R.id.tvExportTask)
        // In the same way, the task_en text inside the export string is replaced by the configured
        // name for a task.
        tvExportTask.setText(getString(R.string.export_task).replace(
                getString(R.string.task_en),
                Utils.getCallTaskAs(activity!!.userData, true, true)
        ))
        val appConfig = AppConfig.getConfig(getActivity())
        if (appConfig.isHippoChatEnabled) {
            ivDriverMessage.setImageResource(R.drawable.ic_icon_driver_message)
        } else {
            ivDriverMessage.setImageResource(R.drawable.ic_icon_driver_message)
        }
        tvTaskStatus = root.findViewById(R.id.tvTaskStatus)
        // Registers this fragment for five views, and onClick tells them apart by id.
        Utils.setOnClickListener(this, tvViewReceipt, ivDriverCall, ivDriverMessage, tvExportTask, ivNavigation)
        // Nothing in this class makes the receipt link visible again; setFareValues can only hide
        // it.
        Utils.setVisibility(View.GONE, tvViewReceipt)
        render()
    }

    private fun render() {
        if (currentTask == null) {
            return
        }
        // With masking and no chat, only the call button shows. Otherwise an empty fleet phone
        // hides call and message, and a phone number shows call, message and navigation.
        // Navigation is left as it is in the first two cases.
        if (AppConfig.getConfig(activity).isMasking && !AppConfig.getConfig(activity).isHippoChatEnabled) {
            Utils.setVisibility(View.GONE, ivDriverMessage)
            ivDriverCall.visibility = View.VISIBLE
        } else {
            if (Utils.isEmpty(currentTask!!.fleetPhone)) {
                Utils.setVisibility(View.GONE, ivDriverCall, ivDriverMessage)
            } else {
                Utils.setVisibility(View.VISIBLE, ivDriverCall, ivDriverMessage, ivNavigation)
            }
        }
        tvDriverName.text = if (currentTask!!.fleetName == null) "-" else currentTask!!.fleetName
        // fleetNotes is read without a null check, so it must be non-null; empty notes hide the
        // view.
        tvDriverNotes.visibility = if (currentTask!!.fleetNotes.length > 0) View.VISIBLE else View.GONE
        if (currentTask!!.fleetNotes.length > 0)
            tvDriverNotes.text = currentTask!!.fleetNotes
        // Hides or shows the container that holds the call buttons.
        llCallButtons.visibility = if (currentTask!!.isCallBtnEnabled) View.VISIBLE else View.GONE
        tvTaskId.text = getString(R.string.hash_sign) + currentTask!!.jobId
        // An empty customer username is shown as "-".
        tvCustomerName.text = if (currentTask!!.customerUsername.length == 0) "-" else currentTask!!.customerUsername
        tvAddress.text = currentTask!!.jobAddress
        val dateTime: String
        // Appointment and mobile-workforce tasks show "pickup - delivery", or the pickup time
        // alone if formatting the pair throws. Pick-up tasks show the pickup time. Every other
        // type, including a null jobType, shows the delivery time.
        dateTime = if (Constants.TaskType.getTaskByValue(currentTask!!.jobType) == Constants.TaskType.APPOINTMENT || Constants.TaskType.getTaskByValue(currentTask!!.jobType) == Constants.TaskType.MOBILE_WORKFORCE) {
            try {
                // The pattern gives a day, short month, year, then a 12-hour time with an AM/PM
                // marker.
                DateUtils.getInstance().parseDateAs(currentTask!!.jobPickupDatetime, "dd MMM, yyyy, hh:mm aa") + " - " + DateUtils.getInstance().parseDateAs(currentTask!!.jobDeliveryDatetime, "dd MMM, yyyy, hh:mm aa")
            } catch (e: Exception) {
                e.printStackTrace()
                DateUtils.getInstance().parseDateAs(currentTask!!.jobPickupDatetime, "dd MMM, yyyy, hh:mm aa")
            }

        } else {
            if (currentTask!!.jobType == null || currentTask!!.jobType != Constants.TaskType.PICK_UP.value) {
                DateUtils.getInstance().parseDateAs(currentTask!!.jobDeliveryDatetime, "dd MMM, yyyy, hh:mm aa")
            } else {
                DateUtils.getInstance().parseDateAs(currentTask!!.jobPickupDatetime, "dd MMM, yyyy, hh:mm aa")
            }
        }

        // The OTP shows only when it is nonzero and the task is not completed, as the label, " :
        // ", and then the code in bold primary colour.
        if (currentTask!!.getCustomerTaskOtp() != 0 && !currentTask!!.isCompleted()) {
            tvTaskOtp.visibility = View.VISIBLE
            tvTaskOtp.setText(getString(R.string.your_otp_is_text))
            tvTaskOtp.append(" : ")
            tvTaskOtp.append(getColoredString(currentTask!!.getCustomerTaskOtp().toString(), ContextCompat.getColor(activity!!, R.color.colorPrimary)))
        } else {
            tvTaskOtp.visibility = View.GONE
        }

        // The date text is applied only after the OTP branch, but the value was already chosen
        // above.
        tvDateTime.text = dateTime
        tvEmail.text = Utils.assign(currentTask!!.customerEmail, "-")
        // An empty phone or the value "0" is shown as "-".
        tvContact.text = if (currentTask!!.customerPhone.length == 0 || currentTask!!.customerPhone.equals("0", ignoreCase = true)) "-" else currentTask!!.customerPhone

        // Without history entries, the real job status is always used for the label.
        if (currentTask!!.taskHistory.size > 0) {
            // Status 17 is used as the scheduled label in place of the job's own status when the
            // utility says so, based on the first history entry and the form's schedule offset.
            // The badge color still comes from the real job status.
            if (Utils.isShowScheduledStatus(activity, currentTask!!.isJobUnassigned(), currentTask!!.taskHistory.get(0).getCreationDatetime(), currentTask!!.jobPickupDatetime, activity!!.userData!!.data.formSettings[0].scheduleOffsetTime.toInt(), currentTask!!.jobVertical)) {
                tvTaskStatus.text = getString(Constants.TaskStatus.getTaskStatusByValue(Constants.TaskStatus.SCHEDULED.value).passiveResourceId)
            } else {
                tvTaskStatus.text = getString(Constants.TaskStatus.getTaskStatusByValue(currentTask!!.jobStatus).passiveResourceId)
            }
        } else
            tvTaskStatus.text = getString(Constants.TaskStatus.getTaskStatusByValue(currentTask!!.jobStatus).passiveResourceId)
        tvTaskStatus.background = getTaskStatusDrawable(Constants.TaskStatus.getColorRes(currentTask!!.jobStatus))

        // History, custom fields and fare are rebuilt on every render; the fare reads the same
        // custom field list as the field views.
        renderTaskHistory()

        renderCustomFields(currentTask!!.fields.getCustomField())

        setFareValues(currentTask!!.fields.getCustomField())
    }

    /**
     * Colours and bolds the whole text. The colour span excludes text inserted at its ends, while
     * the bold span includes it.
     */
    private fun getColoredString(text: String, color: Int): Spannable {
        val spannable: Spannable = SpannableString(text)
        spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return spannable
    }

    /**
     * Builds a status badge with 3dp corners. From API M it uses Resources.getColor with a null
     * theme; older versions go through ContextCompat.
     */
    private fun getTaskStatusDrawable(colorResourceId: Int): Drawable? {
        val background = GradientDrawable()
        background.cornerRadius = Utils.convertDpToPixels(activity, 3f).toFloat()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            background.setColor(activity!!.resources.getColor(colorResourceId, null))
        } else {
            background.setColor(ContextCompat.getColor(activity!!, colorResourceId))
        }
        return background
    }

    /**
     * Public accessor for the fleet route. It gives an empty new list unless the task came from a
     * successful fetch.
     */
    val path: List<FleetMovement>
        get() = if (isDataInCurrentTask) currentTask!!.fleetMovement else ArrayList()

    /**
     * Clears and rebuilds the history list. It keeps "task_assignment" entries and "state_changed"
     * entries, and skips entries of any other type.
     */
    private fun renderTaskHistory() {
        llTaskHistory.removeAllViews()
        for (taskHistory in currentTask!!.taskHistory) {
            if (taskHistory.type == "task_assignment") {
                llTaskHistory.addView(TaskHistoryCustomView(activity).render(taskHistory))
            }
            if (taskHistory.type == "state_changed") {
                val description = taskHistory.description
                // This is a substring match on the localized "created" and "modified" strings, so
                // any state change whose description contains either word is dropped.
                if (!description.contains(activity!!.getString(R.string.created)) && !description.contains(activity!!.getString(R.string.modified))) {
                    llTaskHistory.addView(TaskHistoryCustomView(activity).render(taskHistory))
                }
            }
        }
        // The history heading is hidden whenever no entry passed the filter.
        tvHistoryLabel.visibility = if (llTaskHistory.childCount == 0) View.GONE else View.VISIBLE
    }

    /**
     * Clears and rebuilds the field views in list order. Hidden items are skipped, and a dataType
     * not named in the when block produces no view.
     */
    private fun renderCustomFields(customFields: List<Item>) {
        llCustomFields.removeAllViews()
        for (item in customFields) {
            if (!item.isShow) {
                continue
            }
            // This sets the flag on the task's own Item object, not on a copy made here, before
            // the view renders it.
            item.isReadableFromProfile = true
            var view: View? = null
            when (item.dataType) {
                "Table" -> view = CustomFieldTableView(activity!!, null).render(item)

                "Date", "Number", "Text", "Barcode", "URL", "Email", "Telephone", "Date-Past", "Date-Future", "Date-Time", "Date-Today", "Checkbox", "Dropdown", "Datetime-Past", "Datetime-Future" -> view = TaskDetailsCustomField(activity!!, activity!!.userData).render(item)

                "Image" -> view = TaskDetailsCustomFieldImage(activity!!, getContext()!!).renderImages(item)

                "Conditional-Dropdown", "Conditional-Checkbox" -> view =
                        TaskDetailConditionalView(activity!!, activity!!, null).render(item)

                "BarcodeVerification" -> view = BarcodeVerificationView(activity!!).render(item)
                "Checklist" -> view = CustomFieldCheckList(activity!!).render(item)
                "Document" -> view = CustomFieldDocumentView(activity!!, null, 1).render(item)
            }
            if (view != null) {
                llCustomFields.addView(view)
            }
        }
    }

    /**
     * Scans the labels without regard to case; when a label repeats, the last one wins. Each value
     * gets a trailing space, so "$" and 25 become "$ 25 ".
     */
    private fun setFareValues(customFields: List<Item>) {
        var fareValue = ""
        var currencySymbol = ""
        for (item in customFields) {
            if (item.label.equals("totalFare", ignoreCase = true)) {
                fareValue = item.data.toString() + " "
            } else if (item.label.equals("currencySymbol", ignoreCase = true)) {
                currencySymbol = item.data.toString() + " "
            }
        }
        // The fare shows only for successful or cancelled tasks that have a totalFare. A currency
        // symbol without a fare still hides the fare and the receipt link.
        if ((currentTask!!.isTaskSuccessful || currentTask!!.isTaskCanceled) && fareValue.length > 0) {
            Utils.setVisibility(View.VISIBLE, tvFareText, tvFareValue)
            tvFareValue.text = String.format("%s%s", currencySymbol, fareValue)
        } else {
            Utils.setVisibility(View.GONE, tvFareText, tvFareValue, tvViewReceipt)
        }
    }

    override fun onClick(v: View) {
        // Taps that Utils.preventMultipleClicks rejects are ignored entirely.
        if (!Utils.preventMultipleClicks()) {
            return
        }
        when (v.id) {
            // With masking, the server is asked to connect the call; without it, the dialer opens
            // on the driver's phone.
            R.id.ivDriverCall -> if (AppConfig.getConfig(activity).isMasking) {
                callAgentByMasking()
            } else {
                Utils.openCallDialer(getActivity(), currentTask!!.fleetPhone)
            }

            // The chat uses "driver" plus Utils.toInt(fleetId) as the other user and "cust" plus
            // the order id as the user. The job id as integer text serves as both transaction id
            // and channel name.
            R.id.ivDriverMessage -> if (AppConfig.getConfig(getActivity()).isHippoChatEnabled) {
                val tags = ArrayList<String>()
                tags.add("Customer Support")
                tags.add("Tookan")
                val otherUserUniqueKeys = ArrayList<String>()
                otherUserUniqueKeys.add("driver${Utils.toInt(currentTask!!.fleetId)}")
                HippoConfig.getInstance().openChatByUniqueId(ChatByUniqueIdAttributes.Builder()
                        .setTransactionId(currentTask!!.jobId.toInt().toString())
                        .setUserUniqueKey("cust" + currentTask!!.orderId)
                        .setOtherUserUniqueKeys(otherUserUniqueKeys)
                        .setChannelName(currentTask!!.jobId.toInt().toString())
                        .setTags(tags)
                        .build())
            } else {
                Utils.openMessagingApplication(getActivity(), currentTask!!.fleetPhone)
            }

            // An empty tracking link shows an error snackbar. Otherwise the link opens in
            // WebViewActivity under the tracking title, with a slide animation.
            R.id.ivNavigation -> if (Utils.isEmpty(currentTask!!.trackingLink)) {
                Utils.snackBar(activity, activity!!.getString(R.string.tracking_link_error), ivNavigation)
            } else {
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra("url_webview", currentTask!!.trackingLink)
                intent.putExtra("header_webview", activity!!.getString(R.string.tracking))
                activity!!.startActivity(intent)
                activity!!.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }

            R.id.tvExportTask -> exportTaskPdf()
        }
    }

    /**
     * Sends the job id to the masking endpoint. On success it shows the server's message over the
     * content view; failure adds no handling in this class.
     */
    private fun callAgentByMasking() {
        val apiCall = RestClient.getApiInterface(activity).setCustomerMasking(
                CommonParams.Builder()
                        .add("job_id", currentTask!!.jobId)
                        .add("app_access_token", Dependencies.getAccessToken(activity))
                        .add("app_device_type", Dependencies.getDeviceType(activity))
                        .build().map
        )
        apiCall.enqueue(object : ResponseResolver<BaseModel>(activity, true, true) {
            override fun success(baseModel: BaseModel) {
                Utils.snackbarSuccess(activity, baseModel.getMessage(), activity!!.window.decorView.findViewById(android.R.id.content))
            }

            override fun failure(error: APIError) {

            }
        })
    }

    /**
     * Asks for storage permissions with request code 10, and the export stops here whenever
     * askUserToGrantPermission returns false.
     */
    private fun exportTaskPdf() {
        if (!AppManager.getInstance().askUserToGrantPermission(activity, arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), getString(R.string.please_grant_permission_to_storage), 10)) {
            return
        }
        val apiCall = RestClient.getApiInterface(activity).exportTaskPdf(
                CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(activity))
                        .add("job_id", currentTask!!.jobId)
                        .add("from_app", 1)
                        .build().map
        )
        apiCall.enqueue(object : ResponseResolver<BaseModel>(activity, true, true) {
            override fun success(baseModel: BaseModel) {
                // Falls back to an empty ExportData if the response cannot be parsed.
                var data = ExportData()
                try {
                    data = baseModel.toResponseModel<ExportData>(ExportData::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Starts DownloadService with the PDF URL, the directory path and the job id as
                // the file name. If starting it throws, the URL is opened instead and the flag
                // stays false.
                try {
                    Utils.snackBar(activity, getString(R.string.file_downloading), Toast.LENGTH_LONG)
                    activity!!.startService(DownloadService.getDownloadService(activity, data.pdfTask, getDirectoryPath(), currentTask!!.jobId.toInt().toString()))
                    // Set only after startService returns, so the receiver reacts only to exports
                    // that really started a download.
                    isPdfExportStarted = true
                } catch (e: Exception) {
                    Utils.redirectUserToUrl(activity, data.pdfTask)
                    e.printStackTrace()
                }

            }

            override fun failure(error: APIError) {

            }
        })
    }


    /**
     * Returns a path relative to external storage: a separator, the app name, another separator,
     * then the documents directory.
     */
    private fun getDirectoryPath(): String {
        return File.separator + getString(R.string.app_name) + File.separator + Constants.FileType.DOCUMENTS.directory
    }


    companion object {

        private val TAG = TaskDetailsFragment::class.java.getSimpleName()

        /**
         * Always stores the task, both ids and the delivery flag under the keys that readBundle
         * reads. isDelivery decides whether the fragment fetches the task or uses the serialized
         * one.
         */
        fun newInstance(currentTask: TaskData, vendorId: Int, jobId: Int, isDelivery: Boolean): TaskDetailsFragment {
            val bundle = Bundle()
            bundle.putSerializable(TaskData::class.java.getName(), currentTask)
            bundle.putInt("vendor_id", vendorId)
            bundle.putInt("job_id", jobId)
            bundle.putBoolean("is_delivery", isDelivery)

            val fragment = TaskDetailsFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
