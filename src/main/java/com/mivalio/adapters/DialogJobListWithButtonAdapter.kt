/*
 * Binds one job per row: the id written as # plus the number and, when Constants.TaskType maps the
 * type to a string resource, its label. Radio icons appear only when isSelectionShown is set, and
 * each is compared to selectedPosition at bind time. setSelectedPosition only stores the position,
 * so the host must also notify the adapter for the icons to change. Taps report the position and
 * job to OnJobListItemClickListener and do not change the selection here.
 */
package com.mivalio.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.appdata.Constants
import com.mivalio.listener.OnJobListItemClickListener
import com.mivalio.models.Job

import java.util.ArrayList

/**
 * Rows of the job list dialog: the job number and its task type. With the selection shown, the
 * row at the selected position gets the filled radio icon; the host moves it through
 * setSelectedPosition.
 */
class DialogJobListWithButtonAdapter(private val mContext: Context,
                                     private val jobListItemClickListener: OnJobListItemClickListener,
                                     private val jobList: ArrayList<Job>,
                                     private val isSelectionShown: Boolean,
                                     private var selectedPosition: Int) :
        RecyclerView.Adapter<DialogJobListWithButtonAdapter.ViewHolder>() {

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_job_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jobList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val job = jobList[position]
        // String.format uses the default locale, so a job id of 42 shows as #42 in the digits that
        // locale uses.
        viewHolder.tvJobName.text = String.format("#%d", job.jobId)
        val taskTypeResource = Constants.TaskType.getTaskType(job.jobType)
        // A resource id of 0 means the type is unknown, and the type line is removed from the row.
        if (taskTypeResource == 0) {
            viewHolder.tvJobType.visibility = View.GONE
        } else {
            viewHolder.tvJobType.visibility = View.VISIBLE
            viewHolder.tvJobType.text = mContext.getString(taskTypeResource)
        }
        if (isSelectionShown) {
            viewHolder.ivJobSelected.visibility = View.VISIBLE
            viewHolder.ivJobSelected.setImageResource(
                    if (position == selectedPosition) R.drawable.ic_radio_button_on else R.drawable.ic_radio_button_off)
        } else {
            // GONE rather than INVISIBLE, so rows without selection keep no space for the icon.
            viewHolder.ivJobSelected.visibility = View.GONE
        }
        viewHolder.itemView.setOnClickListener {
            // Read when tapped, so the job reported is the one now at that row.
            val tappedPosition = viewHolder.adapterPosition
            jobListItemClickListener.onJobListItemSelected(tappedPosition, jobList[tappedPosition])
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivJobSelected: AppCompatImageView = itemView.findViewById(R.id.ivJobSelected)
        val tvJobName: TextView = itemView.findViewById(R.id.tvJobName)
        val tvJobType: TextView = itemView.findViewById(R.id.tvJobType)
    }
}
