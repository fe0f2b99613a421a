/*
 * Parses a task-details response as an array of TaskData and makes its first entry the activity's
 * pickup task. It refreshes the visible details and rebuilds the view pager. On failure it shows
 * the error message in an alert, and dismissing the alert leaves the screen.
 */
package com.mivalio.activity

import android.app.Activity
import android.os.Bundle

import com.mivalio.R
import com.mivalio.dialog.AlertDialog
import com.mivalio.dialog.ProgressDialog
import com.mivalio.models.BaseModel
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.taskdetails.TaskDetails
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ResponseResolver

class TaskDetailsResolver(
    private val activity: TaskDetailsActivity,
    private val isShowRefresh: Boolean,
    private val showLoader: Boolean,
    mActivity: Activity,
    showHideProgress: Boolean,
    isSecondRequest: Boolean?
) :
    ResponseResolver<BaseModel>(mActivity, showHideProgress, isSecondRequest) {
    override fun success(baseModel: BaseModel) {
        ProgressDialog.dismiss()
        // The response is an array; only its first element is used as the pickup task.
        val datas = baseModel.toResponseModel(Array<TaskData>::class.java)
        val details = TaskDetails()
        details.data = ArrayList(listOf(*datas))
        activity.pickupTask = details.data[0]
        // Cancel config and the main UI are refreshed only while the first pager page is showing;
        // the pager itself is always rebuilt.
        if (activity.mPager!!.currentItem == 0) {
            activity.setCancelConfig(details.data[0].formId)
            activity.setUI(activity.pickupTask, isShowRefresh)
        }
        activity.setupViewPager(activity.pickupTask, isShowRefresh)
    }

    override fun failure(error: APIError) {
        ProgressDialog.dismiss()
        val mBuilder = AlertDialog.Builder(activity.mActivity)
        mBuilder.message(error.message)
            .button(R.string.ok_text)
            .listener(object : AlertDialog.Listener {
                override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
                    // Any dialog action navigates back.
                    activity.performBackPressed()
                }
            })
            .build()
            .show()
    }
}
