/*
 * Shows the projected tasks of one recurring rule, taken from the job passed in the launching
 * intent, and lets the user skip or restore dates or delete the whole rule. onCreate reads the
 * intent extras, then apiViewRecurringRule fetches the rule, and prepareRecurringRule switches
 * between the list and the empty message. The adapter reports selected dates into deleteTaskList
 * and the selection count into the Cancel Selected label. Each successful exception change fetches
 * the rule again with isRefresh true, while deleting the rule returns RESULT_OK with the server
 * message.
 */
package com.mivalio.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.mivalio.R
import com.mivalio.adapters.RecurringRuleTaskAdapter
import com.mivalio.appdata.Dependencies
import com.mivalio.dialog.DialogWithListAndRadioButton
import com.mivalio.dialog.OptionsDialog
import com.mivalio.listener.OnCountChange
import com.mivalio.listener.OnDisableSelectedListener
import com.mivalio.listener.OnItemSelectedListener
import com.mivalio.models.BaseModel
import com.mivalio.models.alltaskdata.Data
import com.mivalio.models.recurringRulesModel.ProjectedTask
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils
import kotlinx.android.synthetic.main.activity_recurring_rule.*
import org.json.JSONArray

class RecurringRuleActivity : BaseActivity(), View.OnClickListener {
    /**
     * Job from the "current_task" extra; its recurringId is sent by every API call here, and its
     * jobId by the view call.
     */
    private var currentJob: Data? = null
    /**
     * Dates picked in the adapter, assigned only through the OnCountChange.deleteTask callback and
     * sent as exceptions by apiAddVendorRecurringExceptions.
     */
    private lateinit var deleteTaskList: java.util.ArrayList<String>
    /**
     * Built once in invokeAdapter on the first load; later loads reuse it through updateAdapter.
     */
    private lateinit var recurringRuleTaskAdapter: RecurringRuleTaskAdapter
    private lateinit var userData: UserData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recurring_rule)
        setString()
        setListener()
        // Must run before the API call, because the request reads recurringId and jobId from
        // currentJob.
        getBundleData()
        // False because no adapter exists yet, so prepareRecurringRule builds one instead of
        // updating it.
        apiViewRecurringRule(false)
    }

    private fun setString() {
        tvHeading.text = getString(R.string.recurring_rule)
    }

    private fun setListener() {
        Utils.setOnClickListener(this, tvDeleteRule, ibBack, tvCancelSelected)
        // Cancel Selected stays inert until onCountChanged reports at least one selected date.
        tvCancelSelected.isClickable = false
    }

    /**
     * Both extras are cast straight to their types, so the launching intent is expected to carry a
     * UserData and a "current_task" Data.
     */
    private fun getBundleData() {
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        currentJob = intent.getSerializableExtra("current_task") as Data
    }

    private fun apiViewRecurringRule(isRefresh: Boolean) {
        val commonParams = CommonParams.Builder()
                .add("app_access_token", Dependencies.getAccessToken(this))
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("recurring_id", currentJob?.recurringId)
                .add("job_id", currentJob?.jobId)
                .build()

        RestClient.getApiInterface(this)
                .viewVendorRecurringTask(commonParams.map)
                .enqueue(object : ResponseResolver<BaseModel>(this@RecurringRuleActivity, true,
                        true) {
                    override fun success(baseModel: BaseModel?) {
                        // The generic response is mapped onto the recurring-rule Data, which holds
                        // the rule and its projected tasks.
                        val data = baseModel!!.toResponseModel(com.mivalio.models.recurringRulesModel.Data::class.java)
                        prepareRecurringRule(data, isRefresh)
                    }

                    override fun failure(error: APIError?) {

                    }
                })
    }

    /**
     * The visibility is set in steps and the later steps win. For an active rule with an empty
     * task list, the first block shows the list, and the third block then hides it again and shows
     * tvNoData with the no-task text. For an inactive rule, only tvNoData stays visible, with the
     * deleted-rule text.
     */
    internal fun prepareRecurringRule(data: com.mivalio.models.recurringRulesModel.Data, isRefresh: Boolean) {
        val allProjectedTask = ArrayList<ProjectedTask>()
        // Copied into a new list so the adapter receives its own ArrayList rather than the
        // response's collection.
        allProjectedTask.addAll(data.projectedTasks)

        val rule = data.rule
        if (!(rule.isActive)) {
            llRecurringButton.visibility = View.GONE
            activity_rule_view_shadow.visibility = View.GONE
            rvRecurringTask.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        } else {
            tvNoData.visibility = View.GONE
            rvRecurringTask.visibility = View.VISIBLE
            activity_rule_view_shadow.visibility = View.VISIBLE
            llRecurringButton.visibility = View.VISIBLE
        }

        tvNoData.text = if (rule.isActive) {
            getString(R.string.no_task_available)
        } else {
            getString(R.string.this_rule_has_been_deleted)
        }

        // The list is shown only when Utils.hasData accepts the tasks and the rule is active.
        // Otherwise tvNoData is shown, with the message chosen above.
        if (Utils.hasData(allProjectedTask) && rule.isActive) {
            rvRecurringTask.visibility = View.VISIBLE
            tvNoData.visibility = View.GONE
        } else {
            rvRecurringTask.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        }

        // Refresh calls must come after a first load with isRefresh false, since
        // recurringRuleTaskAdapter is lateinit.
        if (isRefresh) {
            recurringRuleTaskAdapter.updateAdapter(allProjectedTask)
        } else {
            invokeAdapter(allProjectedTask)
        }
    }

    private fun invokeAdapter(allProjectedTask: java.util.ArrayList<ProjectedTask>) {
        rvRecurringTask.layoutManager = LinearLayoutManager(this)
        recurringRuleTaskAdapter = RecurringRuleTaskAdapter(allProjectedTask, object : OnCountChange {
            override fun deleteTask(dates: ArrayList<String>) {
                // Replaces the whole selection each time, so deleteTaskList always holds the
                // adapter's latest list of selected dates.
                deleteTaskList = dates
            }

            override fun onCountChanged(count: Int) {
                // For example, count 3 makes the label clickable, reads the cancel text followed
                // by "(3)", and turns it the underline colour. A count of 0 restores the plain
                // black text and blocks clicks.
                if (count > 0) {
                    tvCancelSelected.isClickable = true
                    tvCancelSelected.text = String.format(getString(R.string.cancel_selected) + "(" + count + ")")
                    tvCancelSelected.setTextColor(ContextCompat.getColor(this@RecurringRuleActivity, R.color.heading_underline_color))
                } else {
                    tvCancelSelected.isClickable = false
                    tvCancelSelected.text = getString(R.string.cancel_selected)
                    tvCancelSelected.setTextColor(ContextCompat.getColor(this@RecurringRuleActivity, R.color.black))
                }
            }
        }, object : OnItemSelectedListener {
            // A single date tapped in the adapter is sent back to the server as an exception to
            // remove.
            override fun apiRemoveException(date: String) {
                apiRemoveVendorRecurringExceptions(date)
            }
        })
        rvRecurringTask.adapter = recurringRuleTaskAdapter
    }

    /**
     * Only the rule's recurringId is sent, and the job id is left out.
     */
    private fun apiDeleteVendorRecurringRule() {
        val commonParams = CommonParams.Builder()
                .add("app_access_token", Dependencies.getAccessToken(this))
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("recurring_id", currentJob?.recurringId)
                .build()
        RestClient.getApiInterface(this)
                .deleteVendorRecurringTask(commonParams.map)
                .enqueue(object : ResponseResolver<BaseModel>(this@RecurringRuleActivity, true,
                        true) {
                    override fun success(baseModel: BaseModel?) {
                        val intent = Intent()
                        // The server message goes back to the caller under "key_message" together
                        // with RESULT_OK.
                        intent.putExtra("key_message", baseModel?.message)
                        setResult(Activity.RESULT_OK, intent)
                        // Leaves through the overridden onBackPressed, which delegates to
                        // Transition.exit.
                        onBackPressed()
                    }

                    override fun failure(error: APIError?) {

                    }
                })
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }

    /**
     * Sends one date string as "exceptions", unlike the add call, which sends a JSON array. On
     * success the rule is fetched again so the list reflects the restored date.
     */
    fun apiRemoveVendorRecurringExceptions(date: String) {
        val commonParams = CommonParams.Builder()
                .add("app_access_token", Dependencies.getAccessToken(this))
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("recurring_id", currentJob?.recurringId)
                .add("exceptions", date)
                .build()
        RestClient.getApiInterface(this)
                .removeVendorRecurringExceptions(commonParams.map)
                .enqueue(object : ResponseResolver<BaseModel>(this@RecurringRuleActivity, true,
                        true) {
                    override fun success(baseModel: BaseModel?) {
                        apiViewRecurringRule(true)
                    }

                    override fun failure(error: APIError?) {

                    }
                })
    }

    private fun apiAddVendorRecurringExceptions(isDisable: Boolean) {
        // Each selected date is copied into a JSON array. The array is sent even when it is empty,
        // after the Utils.isEmpty check skips the copy.
        val exceptions = JSONArray()
        if (!Utils.isEmpty(deleteTaskList)) {
            val size = deleteTaskList.size
            for (i in 0 until size) {
                exceptions.put(deleteTaskList[i])
            }
        }
        val commonParams = CommonParams.Builder()
                .add("app_access_token", Dependencies.getAccessToken(this))
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("recurring_id", currentJob?.recurringId)
                .add("exceptions", exceptions)

        // The dialog's choice maps to carry_forward: disabling sends 0, and otherwise 1 is sent.
        if (isDisable) {
            commonParams.add("carry_forward", 0)
        } else {
            commonParams.add("carry_forward", 1)
        }

        RestClient.getApiInterface(this)
                .addVendorRecurringExceptions(commonParams.build().map)
                .enqueue(object : ResponseResolver<BaseModel>(this@RecurringRuleActivity, true,
                        true) {
                    override fun success(baseModel: BaseModel?) {
                        // Cleared only after the server accepts the dates, so a failed call keeps
                        // the selection.
                        deleteTaskList.clear()
                        apiViewRecurringRule(true)
                    }

                    override fun failure(error: APIError?) {

                    }
                })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // These ids come from the com.customer.fastfasta R class, not the imported
            // com.mivalio R.
            com.customer.fastfasta.R.id.tvCancelSelected -> {
                // The dialog's answer is forwarded as isDisable to
                // apiAddVendorRecurringExceptions.
                DialogWithListAndRadioButton.with(this)
                        .show(getString(R.string.disable_selected_dates), object : OnDisableSelectedListener {
                            override fun apiAddExceptions(isDisable: Boolean) {
                                apiAddVendorRecurringExceptions(isDisable)
                            }

                        })
            }

            com.customer.fastfasta.R.id.tvDeleteRule -> {
                OptionsDialog.Builder(this).message(R.string.are_you_sure_delete_rule)
                        .positiveButton(R.string.delete_text)
                        .negativeButton(R.string.cancel_text)
                        .listener(object : OptionsDialog.Listener {
                            override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                                // The delete request is sent only after the positive button
                                // confirms it. The negative action does nothing.
                                apiDeleteVendorRecurringRule()
                            }

                            override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                            }
                        })
                        .build().show()
            }

            com.customer.fastfasta.R.id.ibBack -> {
                onBackPressed()
            }
        }
    }
}
