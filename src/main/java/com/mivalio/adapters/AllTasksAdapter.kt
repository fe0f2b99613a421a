/*
 * Binds a RecyclerView in which each row is a group of tasks, showing at most one pickup and one
 * delivery from the group plus counts of the rest. For each row, onBindViewHolder asks
 * getPickupDeliveryTask to choose the two tasks shown, then fills dates, addresses, OTPs, the
 * status label and the route pins according to which of the two exist. setTaskCount, setTaskStatus
 * and the recurring click read the context field captured in onCreateViewHolder, so they rely on a
 * holder having been created first. Tapping a row sorts its tasks by job id, decides which job to
 * open and starts TaskDetailsActivity for a result with request code 508. Tapping the status area
 * of a recurring row starts RecurringRuleActivity with code 520.
 */
package com.mivalio.adapters

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.activity.RecurringRuleActivity
import com.mivalio.activity.TaskDetailsActivity
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.dialog.AlertDialog
import com.mivalio.models.Job
import com.mivalio.models.alltaskdata.Data
import com.mivalio.models.userdata.UserData
import com.mivalio.utility.DateUtils
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils

/**
 * dataList must be non-null because getItemCount, binding and clicks all use it with !!; each
 * inner list is one row, and onClick sorts that inner list in place.
 */
class AllTasksAdapter(
        private val activity: Activity,
        private val dataList: ArrayList<ArrayList<Data>>?,
        private val userData: UserData?) :
        RecyclerView.Adapter<AllTasksAdapter.ViewHolder>() {
    /**
     * Replaced from the parent on every onCreateViewHolder call and null until the first one; the
     * !! uses in setTaskCount and setTaskStatus depend on that call having happened.
     */
    private var context: Context? = null
    /**
     * Index order is the preference order in getPickupDeliveryTask, so an ARRIVED task beats a
     * STARTED one, down to UNASSIGNED; statuses not listed here are only reached by the fallback
     * loop.
     */
    private val statusPriority = arrayListOf(
            Constants.TaskStatus.ARRIVED.value,
            Constants.TaskStatus.STARTED.value,
            Constants.TaskStatus.ACCEPTED.value,
            Constants.TaskStatus.ASSIGNED.value,
            Constants.TaskStatus.UNASSIGNED.value)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_view_all_tasks, parent, false))
    }

    /**
     * Picks the pickup and delivery task with the highest status priority,
     * falling back to the first task of each kind.
     */
    private fun getPickupDeliveryTask(taskList: ArrayList<Data>):
            Pair<Data?, Data?> {
        var pickupTask: Data? = null
        var deliveryTask: Data? = null
        val pickupTaskList = arrayListOf<Data>()
        val deliveryTaskList = arrayListOf<Data>()
        // A single task is returned as is, whatever its status, on the pickup or delivery side
        // according to isDeliveryTask.
        if (taskList.size == 1) {
            val task = taskList[0]
            if (task.isDeliveryTask) {
                deliveryTask = taskList[0]
            } else {
                pickupTask = taskList[0]
            }
            return Pair(pickupTask, deliveryTask)
        }
        // Scanning by status first means each side list ends up ordered by priority and then by
        // original row order. Example: [delivery ASSIGNED, pickup STARTED, delivery ARRIVED] gives
        // deliveries [ARRIVED, ASSIGNED] and pickups [STARTED].
        for (status in statusPriority) {
            taskList.filter { it.jobStatus == status }
                    .forEach {
                        if (it.isDeliveryTask) {
                            deliveryTaskList.add(it)
                        } else {
                            pickupTaskList.add(it)
                        }
                    }
        }
        pickupTask = if (pickupTaskList.isNotEmpty()) pickupTaskList[0] else pickupTask
        deliveryTask = if (deliveryTaskList.isNotEmpty()) deliveryTaskList[0] else deliveryTask
        // Fallback for sides whose tasks all have statuses outside statusPriority, such as
        // SUCCESSFUL: the first such task in row order is taken. An empty row falls through every
        // loop and returns (null, null).
        if (pickupTask == null || deliveryTask == null) {
            for (task in taskList) {
                if (pickupTask == null)
                    if (!task.isDeliveryTask)
                        pickupTask = task
                if (deliveryTask == null)
                    if (task.isDeliveryTask)
                        deliveryTask = task
                if (pickupTask != null && deliveryTask != null)
                    break
            }
        }
        return Pair(pickupTask, deliveryTask)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val pickupDeliveryTask = getPickupDeliveryTask(dataList!![position])
        val pickupTask: Data? = pickupDeliveryTask.first
        val deliveryTask: Data? = pickupDeliveryTask.second

        // Only the pickup task decides when it exists; the delivery task's recurringId is read
        // only when there is no pickup.
        val isRecurring = if (pickupTask != null) !Utils.isEmpty(pickupTask.recurringId)
        else deliveryTask != null && !Utils.isEmpty(deliveryTask.recurringId)
        holder.ivRecurring.visibility = if (isRecurring) View.VISIBLE else View.GONE

        setTaskCount(position, holder.tvPickupCount, holder.tvDeliveryCount)

        // The listener is set or cleared on every bind because holders are recycled and would
        // otherwise keep a previous row's listener.
        if (holder.ivRecurring.visibility == View.VISIBLE) {
            holder.llTaskStatus.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val bundle = Bundle()
                    bundle.putSerializable(UserData::class.java.name, userData)
                    // The pickup task is preferred as the task sent to the recurring rule screen;
                    // the delivery task is used only when there is no pickup.
                    bundle.putSerializable("current_task", pickupTask
                            ?: deliveryTask)
                    Transition.transitForResult(context as Activity, RecurringRuleActivity::class.java,
                            520, bundle)
                }
            })
        } else
            holder.llTaskStatus.setOnClickListener(null)

        when {
            // Both tasks present: the pair layout with both pins and the connecting separator is
            // shown.
            pickupTask != null && deliveryTask != null -> {
                Utils.setVisibility(View.VISIBLE, holder.vPickUpDeliverDivider)
                Utils.setVisibility(View.VISIBLE, holder.llPickupTask, holder.llDeliveryTask, holder.vPickupPoint, holder.vDeliveryPoint, holder.vVerticalSeparator)
                // The separator is dotted until the pickup's jobStatus is SUCCESSFUL, after which
                // it becomes a solid divider color.
                if (pickupTask.jobStatus != Constants.TaskStatus.SUCCESSFUL.value) {
                    holder.vVerticalSeparator.background = ContextCompat.getDrawable(activity, R.drawable.vertical_dotted_line)
                } else {
                    holder.vVerticalSeparator.background = null
                    holder.vVerticalSeparator.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorDividerLine))
                }
                holder.tvPickupDate.text = String.format("%s - %s", activity.getString(R.string.char_p_caps), DateUtils.getInstance().parseDateAs(pickupTask.jobPickupDatetime, "dd MMM yyyy, hh:mm aa"))
                // Newlines in the address are replaced with spaces so the address is shown as one
                // line of text.
                holder.tvPickupAddress.text = pickupTask.jobPickupAddress.replace("\n".toRegex(), " ")
                holder.tvDeliveryDate.text = String.format("%s - %s", activity.getString(R.string.char_d_caps), DateUtils.getInstance().parseDateAs(deliveryTask.jobDeliveryDatetime, "dd MMM yyyy, hh:mm aa"))
                holder.tvDeliveryAddress.text = deliveryTask.jobAddress.replace("\n".toRegex(), " ")
                // An OTP is shown only when the value is non-zero, since getOtpText returns an
                // empty string for 0, and the task is not completed.
                if (getOtpText(pickupTask.customerTaskOtp).isNotEmpty() && !pickupTask.isCompleted) {
                    holder.tvPickupOtp.text = getOtpText(pickupTask.customerTaskOtp)
                    holder.tvPickupOtp.visibility = View.VISIBLE
                } else {
                    holder.tvPickupOtp.visibility = View.GONE
                }
                if (getOtpText(deliveryTask.customerTaskOtp).isNotEmpty() && !deliveryTask.isCompleted) {
                    holder.tvDeliveryOtp.text = getOtpText(deliveryTask.customerTaskOtp)
                    holder.tvDeliveryOtp.visibility = View.VISIBLE
                } else {
                    holder.tvDeliveryOtp.visibility = View.GONE
                }
                // Pin colors follow each task's jobStatus, while setTaskStatus colors the label
                // from taskStatus.
                holder.vPickupPoint.background = Utils.getTaskStatusPin(activity, Constants.TaskStatus.getColorRes(pickupTask.jobStatus))
                holder.vDeliveryPoint.background = Utils.getTaskStatusPin(activity, Constants.TaskStatus.getColorRes(deliveryTask.jobStatus))
                setTaskStatus(pickupTask, holder.tvOrderStatus)
            }
            // Pickup only: the delivery block and the route graphics are hidden.
            pickupTask != null -> {
                Utils.setVisibility(View.GONE, holder.vPickUpDeliverDivider)
                Utils.setVisibility(View.GONE, holder.llDeliveryTask, holder.vPickupPoint, holder.vDeliveryPoint, holder.vVerticalSeparator)
                Utils.setVisibility(View.VISIBLE, holder.llPickupTask)
                setTaskStatus(pickupTask, holder.tvOrderStatus)

                // Appointment and mobile workforce tasks show a pickup to delivery datetime range;
                // if building the range throws, only the pickup datetime is shown.
                holder.tvPickupDate.text = when (Constants.TaskType.getTaskByValue(pickupTask.jobType)) {
                    Constants.TaskType.APPOINTMENT, Constants.TaskType.MOBILE_WORKFORCE -> {
                        try {
                            DateUtils.getInstance().parseDateAs(pickupTask.jobPickupDatetime, "dd MMM yyyy, hh:mm aa") + " - " +
                                    DateUtils.getInstance().parseDateAs(pickupTask.jobDeliveryDatetime, "dd MMM yyyy, hh:mm aa")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            DateUtils.getInstance().parseDateAs(pickupTask.jobPickupDatetime, "dd MMM yyyy, hh:mm aa")
                        }
                    }
                    else -> when (pickupTask.jobType) {
                        Constants.TaskType.APPOINTMENT.value -> {
                            activity.getString(R.string.char_a_caps) + " - " + DateUtils.getInstance().parseDateAs(pickupTask.jobPickupDatetime, "dd MMM yyyy, hh:mm aa")
                        }
                        Constants.TaskType.MOBILE_WORKFORCE.value -> {
                            activity.getString(R.string.char_f_caps) + " - " + DateUtils.getInstance().parseDateAs(pickupTask.jobPickupDatetime, "dd MMM yyyy, hh:mm aa")
                        }
                        else -> {
                            activity.getString(R.string.char_p_caps) + " - " + DateUtils.getInstance().parseDateAs(pickupTask.jobPickupDatetime, "dd MMM yyyy, hh:mm aa")
                        }
                    }
                }

                // The shown address comes from Utils.assign applied to jobPickupAddress and
                // jobAddress, with newlines flattened as in the pair case.
                holder.tvPickupAddress.text = Utils.assign(pickupTask.jobPickupAddress,
                        pickupTask.jobAddress).replace("\n".toRegex(), " ")
                if (getOtpText(pickupTask.customerTaskOtp).isNotEmpty() && !pickupTask.isCompleted) {
                    holder.tvPickupOtp.text = getOtpText(pickupTask.customerTaskOtp)
                    holder.tvPickupOtp.visibility = View.VISIBLE
                } else {
                    holder.tvPickupOtp.visibility = View.GONE
                }
            }
            // Delivery only: mirrors the pickup-only branch for the delivery block.
            deliveryTask != null -> {
                Utils.setVisibility(View.GONE, holder.vPickUpDeliverDivider)
                Utils.setVisibility(View.GONE, holder.llPickupTask, holder.vPickupPoint, holder.vDeliveryPoint, holder.vVerticalSeparator)
                Utils.setVisibility(View.VISIBLE, holder.llDeliveryTask)
                setTaskStatus(deliveryTask, holder.tvOrderStatus)

                holder.tvDeliveryDate.text = when (Constants.TaskType.getTaskByValue(deliveryTask.jobType)) {
                    Constants.TaskType.APPOINTMENT, Constants.TaskType.MOBILE_WORKFORCE -> {
                        try {
                            DateUtils.getInstance().parseDateAs(deliveryTask.jobPickupDatetime, "dd MMM yyyy, hh:mm aa") + " - " +
                                    DateUtils.getInstance().parseDateAs(deliveryTask.jobDeliveryDatetime, "dd MMM yyyy, hh:mm aa")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // The fallback here keeps the delivery datetime, unlike the
                            // pickup-only branch, which keeps the pickup datetime.
                            DateUtils.getInstance().parseDateAs(deliveryTask.jobDeliveryDatetime, "dd MMM yyyy, hh:mm aa")
                        }
                    }
                    else -> {
                        activity.getString(R.string.char_d_caps) + " - " + DateUtils.getInstance().parseDateAs(deliveryTask.jobDeliveryDatetime, "dd MMM yyyy, hh:mm aa")
                    }
                }

                holder.tvDeliveryAddress.text = deliveryTask.jobAddress.replace("\n".toRegex(), " ")
                if (getOtpText(deliveryTask.customerTaskOtp).isNotEmpty() && !deliveryTask.isCompleted) {
                    holder.tvDeliveryOtp.text = getOtpText(deliveryTask.customerTaskOtp)
                    holder.tvDeliveryOtp.visibility = View.VISIBLE
                } else {
                    holder.tvDeliveryOtp.visibility = View.GONE
                }
            }
            else -> Utils.setVisibility(View.GONE, holder.vPickUpDeliverDivider)
        }

        // This runs after the when block, so for a pickup task of any other type, such as an
        // appointment, the pins and separator shown by the pair branch are hidden again.
        if (pickupTask != null && pickupTask.jobType != Constants.TaskType.PICK_UP.value) {
            Utils.setVisibility(View.GONE, holder.vPickupPoint, holder.vDeliveryPoint, holder.vVerticalSeparator)
        }
    }

    /**
     * Counts by isDeliveryTask and shows how many tasks beyond the one displayed exist on each
     * side. Example: 3 deliveries and 1 pickup give the delivery text "2" followed by the
     * more_delivery string, while the pickup count stays hidden.
     */
    private fun setTaskCount(position: Int, tvPickupCount: TextView, tvDeliveryCount: TextView) {
        var deliveryCount = 0
        var pickupCount = 0
        for (i in dataList!![position].indices) {
            if (dataList[position][i].isDeliveryTask) {
                deliveryCount += 1
            } else {
                pickupCount += 1
            }
        }
        if (deliveryCount > 1) {
            tvDeliveryCount.visibility = View.VISIBLE
            tvDeliveryCount.text = "${deliveryCount - 1} ${context!!.getString(R.string.more_delivery)}"
        } else {
            tvDeliveryCount.visibility = View.GONE
        }
        if (pickupCount > 1) {
            tvPickupCount.visibility = View.VISIBLE
            tvPickupCount.text = "${pickupCount - 1} ${context!!.getString(R.string.more_pickup)}"
        } else {
            tvPickupCount.visibility = View.GONE
        }
    }

    /**
     * Requires userData, its data and formSettings to be non-null and formSettings to have at
     * least one entry; otherwise !! or the index 0 lookup throws.
     */
    private fun setTaskStatus(task: Data, textView: TextView) {
        if (Utils.isShowScheduledStatus(activity, task.isJobUnassigned, task.creationDatetime,
                        task.jobPickupDatetime, userData?.data?.formSettings!![0].scheduleOffsetTime, task.vertical)) {
            // Status 17 supplies the scheduled label, but the background color still comes from
            // the task's real taskStatus.
            textView.text = context!!.resources.getString(Constants.TaskStatus.getTaskStatusByValue(Constants.TaskStatus.SCHEDULED.value).passiveResourceId)
        } else {
            // The label comes from the passive resource id of the task's taskStatus.
            textView.text = context!!.resources.getString(Constants.TaskStatus.getTaskStatusByValue(task.taskStatus).passiveResourceId)
        }
        textView.setBackgroundColor(ContextCompat.getColor(context!!, Constants.TaskStatus.getColorRes(task.taskStatus)))
    }

    /**
     * A value of 0 yields an empty string, which callers use as the signal to hide the OTP view;
     * any other value is prefixed with the otp_text string.
     */
    private fun getOtpText(customerTaskOtp: Int) =
            if (customerTaskOtp == 0) "" else "${activity.getString(R.string.otp_text)} $customerTaskOtp"

    /**
     * Each inner list counts as one item, so the item count is the number of task groups, not of
     * tasks.
     */
    override fun getItemCount() = dataList!!.size

    /**
     * Inner class so that onClick can read the adapter's dataList, activity and userData.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val tvOrderStatus: TextView = itemView.findViewById(R.id.tvOrderStatus)
        val vPickupPoint: View = itemView.findViewById(R.id.vPickupPoint)
        val vVerticalSeparator: View = itemView.findViewById(R.id.vSeparator)
        val vDeliveryPoint: View = itemView.findViewById(R.id.vDeliveryPoint)
        val vPickUpDeliverDivider: View = itemView.findViewById(R.id.vPickUpDeliverDivider)
        val llPickupTask: LinearLayout = itemView.findViewById(R.id.llPickupTask)
        val tvPickupDate: TextView = itemView.findViewById(R.id.tvPickupDate)
        val tvPickupAddress: TextView = itemView.findViewById(R.id.tvPickupAddress)
        val llDeliveryTask: LinearLayout = itemView.findViewById(R.id.llDeliveryTask)
        val tvDeliveryDate: TextView = itemView.findViewById(R.id.tvDeliveryDate)
        val tvDeliveryAddress: TextView = itemView.findViewById(R.id.tvDeliveryAddress)
        val tvPickupOtp: TextView = itemView.findViewById(R.id.tvPickupOtp)
        val tvDeliveryOtp: TextView = itemView.findViewById(R.id.tvDeliveryOtp)
        val tvDeliveryCount: TextView = itemView.findViewById(R.id.tvDeliveryCount)
        val tvPickupCount: TextView = itemView.findViewById(R.id.tvPickupCount)
        val ivRecurring: AppCompatImageView = itemView.findViewById(R.id.ivRecurring)
        val llTaskStatus: LinearLayout = itemView.findViewById(R.id.llTaskStatus)

        init {
            // The whole row container handles taps; llTaskStatus gets its own listener in
            // onBindViewHolder for recurring rows.
            itemView.findViewById<RelativeLayout>(R.id.llParent).setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Returns without doing anything when Utils.preventMultipleClicks returns false.
            if (!Utils.preventMultipleClicks()) return
            // NO_POSITION means the holder is no longer bound to a data position, so there is no
            // row to read.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            if (!Utils.internetCheck(activity)) {
                AlertDialog.Builder(activity)
                        .message(activity.getString(R.string.no_internet_try_again))
                        .build()
                        .show()
                return
            }
            val bundle = Bundle()
            bundle.putString("item_id", "task_details_opened")
            // The analytics event is logged only after the click and connectivity checks have
            // passed.
            Dependencies.mFirebaseAnalytics.logEvent("task_details_opened", bundle)

            val bundleAllTask = Bundle()
            val rowTasks = dataList!![adapterPosition]
            val jobDataList = arrayListOf<Job>()
            // Sorting ascending by jobId reorders the list held in dataList itself, so later binds
            // and the fallback in getPickupDeliveryTask see the sorted order.
            rowTasks.sortWith(Comparator { o1, o2 -> o1.jobId.minus(o2.jobId) })
            var similarType = false
            var pickupCount = 0
            var deliveryCount = 0
            // Single-task rows skip this loop, leaving job_list empty and is_multiple_task false.
            if (rowTasks.size > 1) for (job in rowTasks) {
                jobDataList.add(Job(job.jobId, job.jobType))
                if (job.jobType == Constants.TaskType.PICK_UP.value) pickupCount += 1
                if (job.jobType == Constants.TaskType.DELIVERY.value) deliveryCount += 1
                // Once a second PICK_UP or second DELIVERY jobType is seen, similarType stays
                // true. Example: pickup, delivery, delivery sets it on the third task, while one
                // pickup and one delivery leave it false.
                if (pickupCount > 1 || deliveryCount > 1) {
                    similarType = true
                }
            }

            // rowTasks is not empty here only because each row is expected to hold at least one
            // task; an empty row throws on index 0.
            var jobId = rowTasks[0].jobId
            // Type matching here uses jobType against PICK_UP and DELIVERY, whereas setTaskCount
            // and getPickupDeliveryTask use isDeliveryTask.
            var jobType = rowTasks[0].jobType

            // For a pickup/delivery pair, open the pickup task rather than the delivery
            if (!similarType && rowTasks.size > 1 && rowTasks[0].jobType == Constants.TaskType.DELIVERY.value) {
                // Example: sorted jobs 11 (DELIVERY) and 12 give rowTasks[0] as 11, so job 12 is
                // the one opened.
                jobId = rowTasks[1].jobId
                jobType = rowTasks[1].jobType
            }
            // The detail screen receives the full job list only for multi-task rows, along with
            // the chosen job and the flags below.
            bundleAllTask.putParcelableArrayList("job_list", jobDataList)
            bundleAllTask.putInt("job_id", jobId)
            bundleAllTask.putInt("job_type", jobType)
            bundleAllTask.putBoolean("is_multiple_task", similarType)
            bundleAllTask.putSerializable(UserData::class.java.name, userData)
            bundleAllTask.putBoolean("is_only_tracking", false)
            bundleAllTask.putInt("from", 0)
            // form_id always comes from the first task after sorting, even when the opened job is
            // the second one.
            bundleAllTask.putInt("form_id", rowTasks[0].formId)
            Transition.transitForResult(activity, TaskDetailsActivity::class.java,
                    508, bundleAllTask, true)
        }
    }
}
