/*
 * Builds one signup custom-field row for an Item and keeps the item's data and fleetData in step
 * with what the user picks. Dropdown items get a spinner whose first entry is a hint; checkbox
 * items get an icon that flips on each click. The constructor inflates the layout and hands the
 * row's rlParent view to Utils.setOnClickListener. render must then bind an item before any click
 * or selection arrives, because item is lateinit. Clicks on the row either open the spinner or
 * toggle the checkbox. Spinner selections are mapped back to dropdown entries with an offset of
 * one.
 */
package com.mivalio.customviews

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.mivalio.R
import com.mivalio.models.userdata.Dropdown
import com.mivalio.models.userdata.Item
import com.mivalio.utility.Log
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import java.util.Locale

class SignupCustomFieldCheckbox(private val activity: Activity) : Item.Listener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private val TAG = SignupCustomFieldCheckbox::class.java.simpleName
    private val view: View
    private val tvLabel: TextView
    private lateinit var item: Item
    private val tvPlaceHolder: TextView
    private val vCustomFieldIcon: ImageView
    private val spnCustomFieldValues: Spinner
    /**
     * Spinner index to restore; 0 is the hint, and index i + 1 stands for dropdown entry i.
     */
    private var lastPosition: Int = 0

    init {
        this.view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_custom_field_checkbox, null)
        this.tvLabel = view.findViewById(com.customer.fastfasta.R.id.tvLabel)
        view.findViewById<View>(R.id.vwBottom).visibility = View.VISIBLE
        this.tvPlaceHolder = view.findViewById(R.id.tvPlaceHolder)
        this.vCustomFieldIcon = view.findViewById(R.id.vCustomFieldIcon)
        this.spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues)
        Utils.setOnClickListener(this, view.findViewById(com.customer.fastfasta.R.id.rlParent))
    }

    /**
     * Must run before onClick or onItemSelected, since both read the lateinit item.
     */
    fun render(item: Item): View {
        this.item = item
        item.setListener(this)
        // Replaces underscores with spaces, upper-cases the first character and lower-cases the
        // rest, e.g. "FIRST_name" becomes "First name".
        var labelText = StringBuilder().append(this.item.displayName.replace("_", " ").substring(0, 1).toUpperCase(Locale.getDefault())).append(this.item.displayName.replace("_", " ").substring(1).toLowerCase(Locale.getDefault())).toString()
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(labelText)
        // Only the appended asterisk is coloured red; the checkbox branch shows labelText, so the
        // asterisk never appears there.
        if (this.item.required == 1) {
            val start = spannableStringBuilder.length
            spannableStringBuilder.append("*")
            val end = spannableStringBuilder.length
            spannableStringBuilder.setSpan(ForegroundColorSpan(Color.RED), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        when (this.item.dataType) {
            "Dropdown" -> {
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_dropdown_closed)
                val dropdown = this.item.dropdown
                if (dropdown != null) {
                    var count: Int = dropdown.size
                    // first entry is the "select option" hint, followed by the dropdown values
                    val values = arrayOfNulls<String>(++count)
                    values[0] = activity.getString(R.string.select_option)
                    var i = 0
                    while (i < count - 1) {
                        values[i + 1] = dropdown.get(i).value
                        // Trimmed, case-insensitive match of the current data against each option;
                        // if several match, the last one wins.
                        if (this.item.data.toString().trim { it <= ' ' }.equals(dropdown.get(i).value.trim { it <= ' ' }, true)) {
                            this.lastPosition = i + 1
                        }
                        i++
                    }
                    spnCustomFieldValues.adapter = ArrayAdapter<String>(activity, R.layout.layout_custom_field_drop_down_list_item, values)
                    spnCustomFieldValues.onItemSelectedListener = this
                    Log.i("DropDown", "==" + this.item.data.toString())
                    // If nothing matched and lastPosition is still 0, the hint is selected, and a
                    // resulting onItemSelected call sets data to the empty string.
                    spnCustomFieldValues.setSelection(lastPosition)
                }
                tvLabel.text = spannableStringBuilder
            }
            "Checkbox" -> {
                // Only "true", in any letter case, counts as ticked; any other text, including
                // "null" from a null value, is unticked.
                val isTicked = (this.item.data.toString().equals("true", true))
                // The tag holds the drawable id so onClick can tell the current state from the
                // icon.
                vCustomFieldIcon.tag = if (isTicked) R.drawable.ic_icon_checkbox_ticked else R.drawable.ic_icon_checkbox_unticked
                vCustomFieldIcon.setBackgroundResource(if (isTicked) R.drawable.ic_icon_checkbox_ticked else R.drawable.ic_icon_checkbox_unticked)
                tvPlaceHolder.setTextColor(ContextCompat.getColor(activity, if (isTicked) R.color.primary_text_color else R.color.colorHint))
                tvPlaceHolder.text = labelText
                tvPlaceHolder.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.text_size_normal))

                // For checkboxes the label text lives in tvPlaceHolder, so the separate label is
                // hidden.
                tvLabel.visibility = View.GONE
            }

        }
        // Disabling the row stops its clicks; the checkbox icon stays visible to show the state,
        // while the dropdown arrow is hidden.
        if (this.item.isReadOnly) {
            view.findViewById<View>(com.customer.fastfasta.R.id.rlParent).isEnabled = false
            if (this.item.dataType != "Checkbox") {
                vCustomFieldIcon.visibility = View.GONE
            }
        }
        return view
    }

    override fun onClick(view: View) {
        UIManager.isPickup = true
        when (view.id) {
            com.customer.fastfasta.R.id.rlParent -> {
                when (this.item.dataType) {
                    "Dropdown" -> {
                        spnCustomFieldValues.performClick()
                    }
                    "Checkbox" -> {
                        // Each click flips the tag, icon, text colour and both stored values
                        // together, so they stay consistent with the state render derived.
                        if (vCustomFieldIcon.tag == R.drawable.ic_icon_checkbox_ticked) {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_unticked
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_unticked)
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(activity, R.color.colorHint))
                            this.item.data = "false"
                            this.item.fleetData = "false"
                        } else {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_ticked
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_ticked)
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(activity, R.color.primary_text_color))
                            this.item.data = "true"
                            this.item.fleetData = "true"
                        }
                    }
                }
            }
        }
    }

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 is the hint and clears the value; otherwise position - 1 indexes the
        // dropdown, e.g. position 2 gives entry 1.
        this.item.data = if (position == 0) "" else this.item.dropdown!!.get(position - 1).value
        this.item.fleetData = if (position == 0) "" else this.item.dropdown!!.get(position - 1).value
        // Shows the chosen value, or the hint text when the value is empty.
        tvPlaceHolder.text = if (this.item.data.toString().isEmpty()) activity.getString(R.string.select_option) else this.item.data.toString()
    }

    /**
     * Leaves the item's last stored value unchanged.
     */
    override fun onNothingSelected(adapterView: AdapterView<*>?) {

    }

    /**
     * Returns this controller object rather than the inflated row view.
     */
    override fun getView(): Any {
        return this
    }
}
