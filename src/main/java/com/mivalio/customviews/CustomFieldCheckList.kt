package com.mivalio.customviews

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.mivalio.R
import com.mivalio.models.userdata.Item

import java.util.Locale

/**
 * A checklist field: a tick box per entry of the item's data, each entry a map with its "value"
 * text and its "check" state, which a tick writes back. Read-only items show the ticks without
 * letting them change.
 */
class CustomFieldCheckList(private val activity: Activity) : Item.Listener {

    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_checklist, null)

    fun render(item: Item): View {
        item.listener = this
        view.findViewById<TextView>(R.id.tvChecklistLabel).text =
                item.displayName.replace("_", " ").substring(0, 1).uppercase(Locale.getDefault()) +
                        item.displayName.replace("_", " ").substring(1).lowercase(Locale.getDefault())
        val llChecklistItems = view.findViewById<LinearLayout>(R.id.llChecklistItems)
        // Without this, a second render would add every entry again.
        llChecklistItems.removeAllViews()
        addEntries(activity, item, llChecklistItems)
        return view
    }

    override fun getView(): Any {
        return this
    }

    companion object {
        /** Adds the item's entries to the container as tick boxes that write their state back. */
        fun addEntries(activity: Activity, item: Item, container: LinearLayout) {
            (item.data as? List<*>)?.forEach { entry ->
                @Suppress("UNCHECKED_CAST")
                val checklistEntry = entry as? MutableMap<String, Any?> ?: return@forEach
                // Data that is not a list adds nothing, and entries that are not maps are skipped.
                val checkBox = CheckBox(activity)
                checkBox.text = checklistEntry["value"]?.toString()
                // "check" is read as text, ignoring case, so true or "TRUE" ticks the box.
                // Anything else, or a missing value, leaves it unticked.
                checkBox.isChecked = checklistEntry["check"]?.toString().equals("true", true)
                checkBox.isEnabled = !item.isReadOnly
                // The Boolean is written into the same map object that came from item.data, so the
                // item changes in place.
                checkBox.setOnCheckedChangeListener { _, isChecked -> checklistEntry["check"] = isChecked }
                container.addView(checkBox)
            }
        }
    }
}
