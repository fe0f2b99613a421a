/*
 * Builds one form row that acts as either a tickable checkbox or a spinner dropdown, depending on
 * the item's dataType string. The init block inflates the layout once and routes row clicks to
 * this object. render must run before any click or selection, because onClick and onItemSelected
 * dereference item with !!. render paints the starting state from item.data and registers this
 * object as the item's listener. After that, clicks and spinner choices write the new value back
 * into both item.data and item.fleetData.
 */
package com.mivalio.customviews

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.mivalio.R
import com.mivalio.models.userdata.Dropdown
import com.mivalio.models.userdata.Item
import com.mivalio.utility.Log
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils

import java.util.Locale

/**
 * Custom field view that shows either a checkbox or a dropdown, depending on the item's data type
 */
class CustomFieldCheckbox(private val context: Context) : Item.Listener, View.OnClickListener,
    AdapterView.OnItemSelectedListener {
    private val TAG = CustomFieldCheckbox::class.java.simpleName
    /**
     * Inflated without a parent, and render returns this same instance on every call.
     */
    private val view: View

    private val tvLabel: TextView
    private val tvPlaceHolder: TextView
    private val vCustomFieldIcon: ImageView
    private val spnCustomFieldValues: Spinner
    private val tvCheckbox: TextView
    private val vwBottom: View
    private val rlParent: RelativeLayout
    private var item: Item? = null
    /**
     * Adapter index of the entry that matches item.data, counted after the leading prompt entry;
     * the default 0 selects the prompt itself.
     */
    private var lastPosition = 0

    /**
     * initialize all the views
     */
    init {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.layout_custom_field_checkbox, null)

        tvLabel = view.findViewById(R.id.tvLabel)
        tvPlaceHolder = view.findViewById(R.id.tvPlaceHolder)
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldIcon)
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues)
        tvCheckbox = view.findViewById(R.id.tvCheckbox)
        vwBottom = view.findViewById(R.id.vwBottom)
        rlParent = view.findViewById(R.id.rlParent)
        // The whole row, not only the icon, is clickable.
        Utils.setOnClickListener(this, rlParent)
    }

    /**
     * render the view based on the item provided
     *
     * @param item
     */
    fun render(item: Item): View {
        this.item = item
        item.listener = this
        when (item.dataType) {
            "Checkbox" -> {
                // The tick state is read case-insensitively from the text of item.data, so "TRUE"
                // counts as ticked, while any other text, including an empty one, shows unticked.
                val isTicked = item.data.toString().equals("true", true)
                // The tag keeps the drawable id so onClick can tell the current state without
                // inspecting the background.
                vCustomFieldIcon.tag =
                    if (isTicked) R.drawable.ic_icon_checkbox_ticked else
                        R.drawable.ic_icon_checkbox_unticked
                vCustomFieldIcon
                    .setBackgroundResource(
                        if (isTicked) R.drawable.ic_icon_checkbox_ticked
                        else R.drawable.ic_icon_checkbox_unticked
                    )
                tvPlaceHolder.setTextColor(
                    ContextCompat.getColor(
                        context, if (isTicked) R.color.primary_text_color
                        else R.color.colorHint
                    )
                )
                // Underscores become spaces, the first character is upper-cased and the rest
                // lower-cased, so "FIRE_EXTINGUISHER" shows as "Fire extinguisher". displayName
                // must be non-empty, since substring(0, 1) throws on an empty string.
                tvPlaceHolder.text =
                    String.format(
                        "%s%s", item.displayName.replace("_", " ").substring(0, 1)
                            .toUpperCase(Locale.getDefault()), item.displayName.replace("_", " ")
                            .substring(1).toLowerCase(Locale.getDefault())
                    )
                tvPlaceHolder
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.text_size_normal))
                // For checkboxes the placeholder text carries the field name, so the separate
                // label is hidden.
                tvLabel.visibility = View.GONE
            }

            "Dropdown" -> {
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_dropdown_closed)
                val values = item.dropdown
                if (null != values) {
                    val length = values.size
                    // Slot 0 holds the prompt, so dropdown entry i sits at adapter position i + 1;
                    // three values give a four-entry array.
                    val valuesArray = arrayOfNulls<String>(length + 1)
                    valuesArray[0] = context.getString(R.string.select_option)
                    for (i in 0 until length) {
                        val data: String = values[i].value
                        // Matching trims both sides and ignores case; if several entries match,
                        // the last one wins.
                        if (item.data.toString().trim().equals(data.trim(), true)) {
                            lastPosition = i + 1
                        }
                        valuesArray[i + 1] = data
                    }
                    spnCustomFieldValues.adapter = ArrayAdapter<Any>(context, R.layout.layout_custom_field_drop_down_list_item, valuesArray)
                    // Because the listener is attached before setSelection, the resulting
                    // selection can reach onItemSelected, which rewrites item.data from the chosen
                    // entry.
                    spnCustomFieldValues.onItemSelectedListener = this
                    Log.i("DropDown", "==" + item.data.toString())
                    spnCustomFieldValues.setSelection(lastPosition)
                }
                tvLabel.text = StringBuilder(
                    item.displayName.replace("_", " ").substring(0, 1).toUpperCase()
                        + item.displayName.replace("_", " ").substring(1)
                        .toLowerCase()
                ).toString()
            }
        }
        // Read-only rows stop reacting to taps; nothing in render sets the row back to enabled.
        if (item.isReadOnly)
            rlParent.isEnabled = false
        return view
    }

    /**
     * Shows the error text under the row, turns the bottom line red and scrolls the row into view;
     * only the next click on the row clears this.
     */
    fun setError(errorText: String, scrollView: NestedScrollView) {
        tvCheckbox.text = errorText
        tvCheckbox.visibility = View.VISIBLE
        vwBottom.setBackgroundResource(R.color.colorRed)
        Utils.scrollToView(scrollView, rlParent)
    }

    override fun onClick(view: View) {
        // Set on every click, before the view id is checked.
        UIManager.isPickup = true
        when (view.id) {
            R.id.rlParent -> {
                tvCheckbox.visibility = View.GONE
                vwBottom.setBackgroundResource(R.color.separator_color)
                // Requires render to have run first, otherwise item is null and this throws.
                when (item!!.dataType) {
                    "Checkbox" -> {
                        // Any tag other than the ticked id, including null, counts as unticked, so
                        // the click ticks the box.
                        if (vCustomFieldIcon.tag == R.drawable.ic_icon_checkbox_ticked) {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_unticked
                            vCustomFieldIcon
                                .setBackgroundResource(R.drawable.ic_icon_checkbox_unticked)
                            tvPlaceHolder.setTextColor(
                                ContextCompat
                                    .getColor(context, R.color.colorHint)
                            )
                            // data and fleetData are always kept equal, as the strings "true" or
                            // "false".
                            item!!.data = "false"
                            item!!.fleetData = "false"
                        } else {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_ticked
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_ticked)
                            tvPlaceHolder.setTextColor(
                                ContextCompat
                                    .getColor(context, R.color.primary_text_color)
                            )
                            item!!.data = "true"
                            item!!.fleetData = "true"

                        }
                    }

                    "Dropdown" -> spnCustomFieldValues.performClick()
                }
            }
        }
    }

    /**
     * Hands this object back as the item's view handle for Item.Listener.
     */
    override fun getView(): Any {
        return this
    }

    // Since it's a spinner, onItemSelected is directed here.
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 is the prompt and clears the value to an empty string; any other position p
        // maps to dropdown[p - 1], so position 2 gives the second entry.
        item!!.data = if (0 == position) "" else item!!.dropdown[position - 1].value
        item!!.fleetData = if (0== position) "" else item!!.dropdown[position - 1].value
        // Shows the prompt text while no value is chosen, otherwise the chosen value.
        tvPlaceHolder.text =
            if (item!!.data.toString().isEmpty()) context.getString(R.string.select_option) else item!!.data.toString()
    }

    /**
     * Left empty, so the previously stored value stays unchanged.
     */
    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }
}
