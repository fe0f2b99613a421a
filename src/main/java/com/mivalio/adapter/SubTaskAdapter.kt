/*
 * Shows each row of a subtask table in a RecyclerView by rebuilding its cells as TableField views,
 * pairing each cell with the head entry at the same index. Callers swap in a new bodyList through
 * updateAdapterItem or notifyAdapter, which then trigger a redraw. In edit mode each cell is
 * tagged with its row index, and a delete icon asks the hosting SubTaskActivity to remove that
 * row.
 */
package com.mivalio.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.activity.SubTaskActivity
import com.mivalio.customviews.TableField
import com.mivalio.models.subtask.BodyList
import com.mivalio.models.subtask.Head
import com.mivalio.utility.Log

class SubTaskAdapter(activity: Activity, private var bodyList: List<BodyList>, private val head: List<Head>, private val isEditTask: Boolean) :
        RecyclerView.Adapter<SubTaskAdapter.ViewHolder>() {
    private val TAG = SubTaskAdapter::class.java.simpleName
    /**
     * The cast throws ClassCastException if the adapter is built with any other Activity.
     */
    private val activity: SubTaskActivity = activity as SubTaskActivity

    fun updateAdapterItem(bodyList: List<BodyList>, position: Int) {
        this.bodyList = bodyList
        notifyItemChanged(position)
    }

    fun notifyAdapter(bodyList: List<BodyList>) {
        this.bodyList = bodyList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val convertView = LayoutInflater.from(parent.context).inflate(R.layout.layout_subtask_item, null)
        return ViewHolder(convertView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val rowCells = bodyList[position]
        if (isEditTask) {
            // Tag each cell of the row with the row index
            for (i in rowCells.indices) {
                rowCells[i].position = position
            }
        }
        // Clearing first stops a recycled holder from keeping the previous row's cells next to the
        // new ones.
        viewHolder.llTableFields.removeAllViews()
        for (i in rowCells.indices) {
            // head[i] must exist for every cell, so head needs at least as many entries as the
            // longest row, or this throws IndexOutOfBoundsException.
            val tableField = TableField(activity, activity).render(rowCells[i], head[i], isEditTask)
            viewHolder.llTableFields.addView(tableField)
        }
        // position is fixed at bind time; notifyDataSetChanged rebinds every row so each listener
        // gets its new index after a delete.
        viewHolder.deleteBtn.setOnClickListener {
            activity.deleteTableItem(position)
            notifyDataSetChanged()
        }

    }

    override fun getItemCount(): Int {
        return bodyList.size
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val llTableFields: LinearLayout
        val deleteBtn: ImageView

        init {
            llTableFields = itemView.findViewById<LinearLayout>(R.id.llTablesItems)
            deleteBtn = itemView.findViewById<ImageView>(R.id.ivDeleteTableItem)
            // Visibility is set once per holder, since isEditTask never changes for the adapter.
            if (!isEditTask) {
                deleteBtn.visibility = View.GONE
            } else {
                deleteBtn.visibility = View.VISIBLE

            }
        }

        override fun onClick(view: View) {
            Log.d(TAG, "onClick $adapterPosition ")
            notifyDataSetChanged()
        }
    }

}
