package com.mivalio.customviews

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mivalio.R
import com.mivalio.activity.SubTaskActivity
import com.mivalio.activity.TaskDetailsActivity
import com.mivalio.listener.CustomFieldListener
import com.mivalio.models.userdata.Item
import com.mivalio.utility.Transition
import java.util.Locale

/**
 * This class is used as custom view for a Table.
 */
class CustomFieldTableView(private var mContext: Context, private var customFieldListener: CustomFieldListener?) :
    Item.Listener {
    /**
     * The layout is inflated once with no parent, and render() reuses it, so each call changes the
     * same view and replaces its click listener.
     */
    private val view: View =
        (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.layout_custom_field_table,
            null
        )
    private lateinit var tableItem: Item
    private var isEditTask: Boolean = true
    /**
     * Function to render the table customized view
     */
    fun render(item: Item): View {
        tableItem = item
        // Registers this view as the item's listener, so getView() returns this wrapper.
        item.listener = this
        // On the task details screen the table is shown as a read-only details row. Other screens
        // show a labelled, separated field.
        if (mContext is TaskDetailsActivity) {
            view.findViewById<View>(R.id.vTableSeparator).visibility = View.GONE
            view.findViewById<TextView>(R.id.tvTableFieldDetails).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tvCustomFieldLabel).visibility = View.GONE
            // Turns underscores into spaces, then upper-cases the first character and lower-cases
            // the rest, so "ORDER_ITEMS" becomes the hint "Order items". An empty display name
            // makes substring(0, 1) throw.
            view.findViewById<TextView>(R.id.tvTableFieldDetails).hint =
                item.displayName.replace("_", " ").substring(0, 1)
                    .uppercase(Locale.getDefault()) + item.displayName.replace("_", " ")
                    .substring(1).lowercase(Locale.getDefault())
        } else {
            view.findViewById<View>(R.id.vTableSeparator).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tvTableFieldDetails).visibility = View.GONE
            view.findViewById<TextView>(R.id.tvCustomFieldLabel).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tvCustomFieldLabel).hint =
                item.displayName.replace("_", " ").substring(0, 1)
                    .uppercase(Locale.getDefault()) + item.displayName.replace("_", " ")
                    .substring(1).lowercase(Locale.getDefault())
        }

        view.findViewById<LinearLayout>(R.id.llTableList)
            .setOnClickListener {
                val bundle = Bundle()
                // The listener is told which table item was opened before launching, so the result
                // from the sub-task screen can be sent back to the right field.
                customFieldListener?.setCustomFieldPosition(tableItem)
                bundle.putSerializable(Item::class.java.name, tableItem)
                if (mContext is TaskDetailsActivity){
                    // Once a click has come from task details, the flag stays false for this
                    // instance, so every later launch is read-only as well.
                    isEditTask = false
                }
                bundle.putBoolean("is_edit_task", isEditTask)
                // 548 is the request code for the sub task screen
                Transition.transitForResult(
                    mContext as Activity, SubTaskActivity::class.java, 548, bundle
                )
            }
        return view
    }

    /**
     * Function to be used to get the data from Sub-task activity
     * @param item the item whose fleet data is copied into the table item
     */
    fun updateData(item: Item) {
        // The fleet data string is copied into the table item from render(), so this must not be
        // called before render().
        tableItem.fleetData = item.fleetDataString
    }

    /**
     * Function to get the view for the custom field
     * @return an Any object of the view
     */
    override fun getView(): Any {
        return this
    }
}
