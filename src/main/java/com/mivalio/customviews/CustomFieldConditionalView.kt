/*
 * Builds a conditional custom field row in which a checkbox tick or a dropdown choice decides
 * which nested child fields are shown beneath it. render binds an Item, sets up the row from
 * item.data, and shows the matching children straight away. Taps on the row either toggle the
 * checkbox or open the spinner, and spinner choices arrive in onItemSelected. Both paths end in
 * setView, which writes the chosen value back to the item, rebuilds llConditionalFields from the
 * chosen child list, and recurses for nested conditional fields.
 */
package com.mivalio.customviews

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.mivalio.R
import com.mivalio.listener.CustomFieldListener
import com.mivalio.models.userdata.ChildItem
import com.mivalio.models.userdata.Item
import com.mivalio.utility.Log
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils

import java.util.Locale

/**
 * Custom field view that shows child fields depending on a conditional checkbox or dropdown.
 *
 * @param context The context
 */
class CustomFieldConditionalView(private val activity: Activity, private val context: Context, private val customFieldListener: CustomFieldListener) : Item.Listener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private val TAG = SignupCustomFieldCheckbox::class.java.simpleName
    private val view: View
    private val tvLabel: TextView
    private val vwBottom: View
    private val rlParent: RelativeLayout
    private val tvPlaceHolder: TextView
    private val tvCheckbox: TextView
    private val vCustomFieldIcon: ImageView
    private val spnCustomFieldValues: Spinner
    private val llConditionalFields: LinearLayout
    /**
     * Spinner index that matches the item's saved data; index 0 is the placeholder entry, so
     * dropdown option i sits at position i + 1.
     */
    private var lastPosition: Int = 0
    /**
     * Set by render; every other method dereferences it with !!, so render must run before any
     * click, selection or save.
     */
    private var item: Item? = null
    /**
     * Nullable because the layout may not contain this id; it is only used through a safe call in
     * setView.
     */
    private val conditionalScrollView: ScrollView?

    /**
     * Inflates the layout and binds its views.
     *
     */
    init {
        val inflater = context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the caller must add the view that render returns to its
        // own container.
        view = inflater.inflate(R.layout.layout_custom_field_task_conditional_field, null)
        tvLabel = view.findViewById<TextView>(R.id.tvLabel)
        vwBottom = view.findViewById<View>(R.id.vwBottom)
        rlParent = view.findViewById<RelativeLayout>(R.id.rlParent)
        tvPlaceHolder = view.findViewById<TextView>(R.id.tvPlaceHolder)
        tvCheckbox = view.findViewById<TextView>(R.id.tvCheckbox)
        vCustomFieldIcon = view.findViewById<ImageView>(R.id.vCustomFieldIcon)
        spnCustomFieldValues = view.findViewById<Spinner>(R.id.spnCustomFieldValues)
        llConditionalFields = view.findViewById<LinearLayout>(R.id.llConditionalFields)
        conditionalScrollView = view.findViewById<ScrollView>(R.id.conditionalScrollView)
        // Taps anywhere on the row are routed to onClick.
        Utils.setOnClickListener(this, view.findViewById<View>(R.id.rlParent))
    }

    /**
     * Stays false until the first click, so children shown during render, or by the selection that
     * render triggers, do not scroll the inner scroll view.
     */
    private var isRefreshView: Boolean = false

    /**
     * render the view
     *
     * @param item             item from custom field array
     *
     */
    fun render(item: Item): View {
        this.item = item
        // The item keeps this controller as its listener, and getView hands this instance back.
        this.item!!.setListener(this)
        // Turns underscores into spaces, upper-cases the first character and lower-cases the rest,
        // e.g. "DELIVERY_NOTE" becomes "Delivery note"; substring(0, 1) needs a non-empty display
        // name.
        val labelText = "${item.getDisplayName().replace("_", " ").substring(0, 1).toUpperCase(Locale.getDefault())}${item.getDisplayName().replace("_", " ").substring(1).toLowerCase(Locale.getDefault())}"
        val ssbLabelText = SpannableStringBuilder()
        ssbLabelText.append(labelText)
        when (item.getDataType()) {
            "Conditional-Dropdown" -> {
                spnCustomFieldValues.visibility = View.VISIBLE
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_dropdown_closed)
                val dropdownOptions = item.getDropdown()
                if (dropdownOptions != null) {
                    // One slot more than there are options, because slot 0 holds the "select
                    // option" text; with 3 options there are 4 entries.
                    val spinnerEntries = arrayOfNulls<String>(dropdownOptions.size + 1)
                    spinnerEntries[0] = context.getString(R.string.select_option)
                    for (i in 0 until dropdownOptions.size) {
                        spinnerEntries[i + 1] = dropdownOptions[i].value
                        // Whitespace and control characters are trimmed and case is ignored; if
                        // several options match, the last one sets lastPosition, e.g. data equal
                        // to option index 1 gives position 2.
                        if (item.data.toString().trim { it <= ' ' }.equals(dropdownOptions[i].value.trim { it <= ' ' }, ignoreCase = true)) {
                            lastPosition = i + 1
                        }
                    }
                    spnCustomFieldValues.setAdapter(ArrayAdapter(context, R.layout.layout_custom_field_drop_down_list_item, spinnerEntries))
                    spnCustomFieldValues.setOnItemSelectedListener(this)
                    Log.i("DropDown", "==" + item.data.toString())
                    // The children are also rendered directly below, with refresh off, so they
                    // appear at once; when no option matched (position 0), no children are built.
                    spnCustomFieldValues.setSelection(lastPosition)
                    if (lastPosition != 0) {
                        setDropDownChildAdapter(item.data.toString(), false)
                    }
                }
                tvLabel.text = ssbLabelText
            }
            "Conditional-Checkbox" -> {
                // Only "true" in any case counts as checked; any other data, including empty,
                // starts unchecked.
                val isChecked = item.data.toString().equals("true", ignoreCase = true)
                // The tag records the current drawable id so that onClick can read the state back,
                // since the background resource cannot be compared.
                vCustomFieldIcon.tag = when (isChecked) {
                    false -> R.drawable.ic_icon_checkbox_unticked
                    else -> R.drawable.ic_icon_checkbox_ticked
                }
                vCustomFieldIcon.setBackgroundResource(
                        when (isChecked) {
                            false -> R.drawable.ic_icon_checkbox_unticked
                            else -> R.drawable.ic_icon_checkbox_ticked
                        })
                tvPlaceHolder.setTextColor(ContextCompat.getColor(context, when (isChecked) {
                    false -> R.color.colorHint
                    else -> R.color.primary_text_color
                }))
                tvPlaceHolder.text = labelText
                tvPlaceHolder.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.text_size_normal))
                tvLabel.visibility = View.GONE
                // Shows the children for the initial state without scrolling.
                performSaveActionForCheckbox("" + isChecked.toString(), false)
            }
        }
        // Disabling the row stops onClick from firing; the dropdown icon is hidden, but the
        // checkbox icon is kept so the state stays visible.
        if (item.isReadOnly()) {
            view.findViewById<View>(R.id.rlParent).isEnabled = false
            if (item.getDataType() != "Conditional-Checkbox") {
                vCustomFieldIcon.visibility = View.GONE
            }
        }
        return view
    }

    /**
     * set the error
     */
    fun setError(error: String, scrollView: NestedScrollView) {
        // tvCheckbox doubles as the error line; the next tap on the row hides it and resets the
        // bottom border colour.
        tvCheckbox.text = error
        tvCheckbox.visibility = View.VISIBLE
        vwBottom.setBackgroundResource(R.color.colorRed)
        Utils.scrollToView(scrollView, rlParent)
    }

    /**
     * on click of view
     */
    override fun onClick(v: View) {
        UIManager.isPickup = true
        // From here on, any child rebuild scrolls the inner scroll view to the bottom.
        isRefreshView = true
        when (v.id) {
            R.id.rlParent -> {
                tvCheckbox.visibility = View.GONE
                vwBottom.setBackgroundResource(R.color.separator_color)
                when (item!!.getDataType()) {
                    "Conditional-Checkbox" -> {
                        // The tag holds a boxed Int, and == compares it by value with the drawable
                        // id.
                        if (vCustomFieldIcon.tag == R.drawable.ic_icon_checkbox_ticked) {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_unticked
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_unticked)
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.colorHint))
                            // The data is also set again by setView with the same string.
                            item!!.setData("false")
                            performSaveActionForCheckbox("false", true)
                        } else {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_ticked
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_ticked)
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
                            item!!.setData("true")
                            performSaveActionForCheckbox("true", true)
                        }
                    }
                    "Conditional-Dropdown" -> {
                        // Opens the spinner; the choice is handled later in onItemSelected.
                        spnCustomFieldValues.performClick()
                    }
                }
            }
        }
    }

    /**
     * on drop down item select
     *
     * @param parent View
     * @param view View
     * @param position position
     * @param id id
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 clears the data to an empty string; otherwise the option at position - 1 is
        // used, e.g. position 2 gives option index 1.
        item!!.setData(if (position == 0) "" else item!!.getDropdown().get(position - 1).value)
        // An empty value shows the "select option" text instead of a blank.
        tvPlaceHolder.text = if (item!!.data.toString().length == 0) context.getString(R.string.select_option) else item!!.data.toString()
        if (position != 0) {
            setDropDownChildAdapter(item!!.data.toString(), isRefreshView)
        } else {
            // With the placeholder selected, previously shown children are removed.
            llConditionalFields.removeAllViews()
        }
    }

    private fun performSaveActionForCheckbox(isChecked: String, isRefresh: Boolean) {
        if (Utils.hasData(item!!.getChildItemList())) {
            // The first child entry is used when its value equals the checked state, otherwise the
            // second, if there is one; with none, no child fields are shown.
            if (item!!.getChildItemList().get(0).getValue().equals(isChecked, ignoreCase = true)) {
                // Example: if the first child's value is "true", checking picks its items, while
                // unchecking picks the second child's items, or an empty list that just clears the
                // container.
                setView(item!!.getChildItemList().get(0).getItems(), item!!.label, isChecked, isRefresh)
            } else
                setView(item!!.getChildItemList().getOrNull(1)?.getItems() ?: ArrayList(), item!!.label, isChecked, isRefresh)
        }
    }

    private fun setDropDownChildAdapter(value: String, isRefresh: Boolean) {
        if (Utils.hasData(item!!.getChildItemList())) {
            var childItem: ChildItem? = null
            // There is no break, so the last child whose value matches wins; case is ignored here
            // but whitespace is not trimmed, unlike the match in render.
            for (candidate in item!!.getChildItemList()) {
                if (candidate.getValue().equals(value, ignoreCase = true)) {
                    childItem = candidate
                }
            }
            if (childItem != null) {
                setView(childItem.getItems(), item!!.label, value, isRefresh)
            } else {
                // A value with no matching child clears any children shown before.
                llConditionalFields.removeAllViews()
            }
        }
    }

    /**
     * set view
     *
     * @param childFields child fields of the chosen value
     * @param customFieldLabel label
     * @param value value
     */
    private fun setView(childFields: ArrayList<Item>, customFieldLabel: String, value: String, isRefresh: Boolean) {
        // Stores the chosen value in the item, "true"/"false" for checkboxes or the option text
        // for dropdowns, before the children are rebuilt.
        item!!.setData(value)
        // Clearing first means repeated selections replace children instead of piling them up.
        llConditionalFields.removeAllViews()
        for (childField in childFields) {
            // Children whose isShow is false are skipped entirely.
            if (childField.isShow()) {
                var view: View? = null
                when (childField.getDataType()) {
                    "Conditional-Checkbox", "Conditional-Dropdown" -> {
                        // A fresh controller for each nested conditional field, so nested trees
                        // keep their own item, position and refresh state.
                        view = CustomFieldConditionalView(activity, context, customFieldListener).render(childField)
                    }
                    "Table" -> {
                        view = CustomFieldTableView(context, customFieldListener).render(childField)
                    }
                    "Dropdown", "Checkbox" -> view = CustomFieldCheckbox(context).render(childField)
                    "Checklist" -> view = CustomFieldCheckList(activity).render(childField)
                    "Image" -> view = CustomFieldImageView(activity, customFieldListener).render(childField)
                    "Document" -> view = CustomFieldDocumentView(activity, customFieldListener, 0).render(childField)
                    "Barcode" -> view = CustomFieldTextView(context, customFieldListener).render(childField)
                    "BarcodeVerification" -> view = BarcodeVerificationView(activity).render(childField)
                    "Number", "Email", "URL", "Telephone", "Text", "Date", "Date-Today", "Date-Past", "Date-Future", "Datetime-Past", "Datetime-Future", "Date-Time" -> {
                        view = CustomFieldTextView(context, customFieldListener).render(childField)
                    }
                }
                // Data types not listed above leave view null and are not added.
                view?.let {
                    llConditionalFields.addView(view)
                }
            }
        }

        (conditionalScrollView)?.apply {
            if (isRefresh) {
                // post waits until the new children are laid out, so fullScroll reaches the real
                // bottom and not the old content height.
                post { fullScroll(ScrollView.FOCUS_DOWN) }
            }
        }
    }

    /**
     * get view
     *
     * @return this instance
     */
    override fun getView(): Any {
        // Returns this controller, not the inflated Android view.
        return this
    }

    /**
     * Nothing selected leaves the item's data and the children unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
