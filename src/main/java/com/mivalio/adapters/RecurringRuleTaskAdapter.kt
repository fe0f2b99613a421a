/*
 * Shows projected occurrences of a recurring rule and lets the user pick dates to disable. Rows
 * flagged as removed show a recurring icon, and tapping one asks the item listener to remove that
 * date's exception. Other rows toggle a checked flag, which keeps a running count and a list of
 * selected dates in step; both go to the count listener after each tap. updateAdapter swaps the
 * data and clears that selection state.
 */
package com.mivalio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.listener.OnCountChange
import com.mivalio.listener.OnItemSelectedListener
import com.mivalio.models.recurringRulesModel.ProjectedTask
import com.mivalio.utility.DateUtils

class RecurringRuleTaskAdapter(private var allProjectedTask: ArrayList<ProjectedTask>, private var onCountChangeListener: OnCountChange, private var onItemSelectedListener: OnItemSelectedListener) : RecyclerView.Adapter<RecurringRuleTaskAdapter.ViewHolder>() {
    /**
     * Number of rows the user has checked, kept in step with disableTaskList by each toggle.
     */
    private var count = 0
    /**
     * Dates of the checked rows, passed whole to deleteTask after every toggle.
     */
    private val disableTaskList: ArrayList<String>


    init {
        disableTaskList = ArrayList()
    }

    class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
        val tvRecurringDate: TextView = itemView!!.findViewById(R.id.tvRecurringDate)
        val tvRecurringDay: TextView = itemView!!.findViewById(R.id.tvRecurringDay)
        val ivRecurring: ImageView = itemView!!.findViewById(R.id.rbRecurring)
        var rlContent: RelativeLayout = itemView!!.findViewById(R.id.rlContent)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recurring_task_rule, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvRecurringDate.text = DateUtils.getInstance().parseDateAs(allProjectedTask[position].date, "dd MMM, yyyy")
        holder.tvRecurringDay.text = DateUtils.getInstance().getDayName(DateUtils.getInstance().getDate(allProjectedTask[position].date))
        val removed: Int? = allProjectedTask[position].removed
        // A null removed flag counts as not removed, so only the value 1 takes this branch.
        if (removed != null && removed == 1) {
            holder.ivRecurring.setImageResource(R.drawable.ic_recurring_black)
            // Removed rows are forced unchecked so they can never be counted as selected.
            allProjectedTask[position].isChecked = false
            holder.rlContent.setOnClickListener {
                allProjectedTask[position].isChecked = false
                onItemSelectedListener.apiRemoveException(allProjectedTask[position].date)
            }
        } else {
            if (allProjectedTask[position].isChecked) {
                holder.ivRecurring.setImageResource(R.drawable.ic_radio_on)
            } else {
                holder.ivRecurring.setImageResource(R.drawable.ic_radio_button_off)
            }
            holder.rlContent.setOnClickListener {
                if (allProjectedTask[position].isChecked) {
                    allProjectedTask[position].isChecked = false
                    // Floors the count at zero, so an uncheck with nothing counted leaves 0 rather
                    // than -1.
                    if (count > 0) count--
                    // Remove every entry matching this task's date
                    var i = 0
                    // Entries ahead of index i never match, so remove deletes the entry at i;
                    // stepping i back re-checks that index after the list shifts, which clears
                    // every copy of the date.
                    while (i < disableTaskList.size) {
                        val disabledDate = disableTaskList[i]
                        if (disabledDate == allProjectedTask[position].date) {
                            disableTaskList.remove(disabledDate)
                            i--
                        }
                        i++
                    }
                } else {
                    count++
                    allProjectedTask[position].isChecked = true
                    disableTaskList.add(allProjectedTask[position].date)
                    notifyItemChanged(position)
                }
                // Redraws the row so the radio icon matches the new checked state. With 2 rows
                // checked, unchecking one sends count 1 and the list without that date.
                notifyItemChanged(position)
                onCountChangeListener.onCountChanged(count)
                onCountChangeListener.deleteTask(disableTaskList)
            }
        }
    }

    override fun getItemCount(): Int {
        return allProjectedTask.size
    }

    /**
     * Replaces the data and starts over with nothing selected; the listener is told 0 before the
     * list and count are cleared.
     */
    fun updateAdapter(allProjectedTask: ArrayList<ProjectedTask>) {
        this.allProjectedTask = allProjectedTask
        onCountChangeListener.onCountChanged(0)
        disableTaskList.clear()
        count = 0
        notifyDataSetChanged()
    }
}
