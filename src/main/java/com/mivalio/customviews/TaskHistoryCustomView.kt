package com.mivalio.customviews

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.mivalio.R
import com.mivalio.appdata.Constants
import com.mivalio.models.taskdetails.TaskHistory
import com.mivalio.utility.DateUtils
import com.mivalio.utility.Utils

/**
 * One entry of a task's history: what happened, and when, in the user's date format.
 */
class TaskHistoryCustomView(private val activity: Activity?) {

    /**
     * The views are inflated once, so each history entry needs its own instance; a second render
     * overwrites the first.
     */
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_task_history_item, null)
    private val tvHistoryDescription: TextView = view.findViewById(R.id.tvHistoryDescription)
    private val tvHistoryDate: TextView = view.findViewById(R.id.tvHistoryDate)

    fun render(taskHistory: TaskHistory): View {
        // The server may mark up parts of the description, so it is read as HTML.
        tvHistoryDescription.text = Utils.fromHtml(taskHistory.description)
        // The server's creation time is reformatted into END_USER_DATE_FORMAT.
        tvHistoryDate.text = DateUtils.getInstance()
                .parseDateAs(taskHistory.creationDatetime, Constants.DateFormat.END_USER_DATE_FORMAT)
        return view
    }
}
