/*
 * Builds the row for one conditional custom field on the task details screen. The field is either
 * a checkbox or a dropdown, and its current answer decides which nested child fields appear below
 * it. The constructor inflates the shared template and looks up its views, and render must run
 * before any click or selection because those handlers read the stored item with !!. Checkbox taps
 * and spinner selections write the new answer into item.data and then rebuild llConditionalFields
 * through performSaveActionForCheckbox or setDropDownChildAdapter. Both paths end in setView,
 * which renders each visible child Item with a view class chosen by its dataType, and that can
 * include further instances of this class.
 */
package com.mivalio.customviews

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
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.mivalio.R
import com.mivalio.activity.TaskDetailsActivity
import com.mivalio.listener.CustomFieldListener
import com.mivalio.models.userdata.ChildItem
import com.mivalio.models.userdata.Item
import com.mivalio.utility.Log
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils

import java.util.Locale

class TaskDetailConditionalView(activity: TaskDetailsActivity, context: Context,
                                customFieldListener: CustomFieldListener?) : View.OnClickListener,
        AdapterView.OnItemSelectedListener, Item.Listener {

    val activity: TaskDetailsActivity
    private val context: Context
    private val view: View
    private val TAG: String = SignupCustomFieldCheckbox::class.java.simpleName

    /**
     * Null until render stores the field being shown; onClick, onItemSelected and the
     * child-building methods all depend on it being set.
     */
    private var item: Item? = null
    private val llConditionalFields: LinearLayout

    private val rlParent: RelativeLayout
    private val tvPlaceHolder: TextView
    private val spnCustomFieldValues: Spinner

    private val vwBottom: View
    private val tvLabel: TextView
    private val tvCheckbox: TextView
    private val vCustomFieldIcon: ImageView

    private val customFieldListener: CustomFieldListener?

    init {
        this.activity = activity
        this.context = context
        this.customFieldListener = customFieldListener
        // Inflated with a null parent, so the template's root layout attributes are not applied
        // here; the caller adds the View returned by render to its own container.
        view = (this.context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.layout_task_detail_custom_field_template, null)

        tvLabel = view.findViewById<TextView>(R.id.tvLabel)!!
        vwBottom = view.findViewById<View>(R.id.vwBottom)!!
        // The bottom bar stays hidden until setError shows it in red.
        vwBottom.visibility = View.GONE
        rlParent = view.findViewById<RelativeLayout>(R.id.rlParent)!!
        tvPlaceHolder = view.findViewById<TextView>(R.id.tvPlaceHolder)!!
        tvCheckbox = view.findViewById<TextView>(R.id.tvCheckbox)!!
        vCustomFieldIcon = view.findViewById<ImageView>(R.id.vCustomFieldIcon)!!
        spnCustomFieldValues = view.findViewById<Spinner>(R.id.spnCustomFieldValues)!!
        llConditionalFields = view.findViewById<LinearLayout>(R.id.llConditionalFields)!!
        // A click anywhere on the row reaches onClick, which either toggles the checkbox or opens
        // the spinner.
        Utils.setOnClickListener(this, view.findViewById<View>(R.id.rlParent))
    }

    /**
     * Returns this object itself, not the inflated row; the row is only returned by render.
     */
    override fun getView(): Any {
        return this
    }

    /**
     * Registers this object as the item's listener, fills the row for the item's dataType and
     * shows the child fields for the current answer.
     */
    fun render(item: Item): View {
        this.item = item
        this.item?.setListener(this)

        // Underscores become spaces, the first character is upper-cased and the rest lower-cased,
        // e.g. "DELIVERY_NOTE" gives "Delivery note".
        val label = item.displayName.replace("_", " ").substring(0, 1).toUpperCase(Locale.getDefault()) +
                item.displayName.replace("_", " ").substring(1).toLowerCase(Locale.getDefault())
        val colorLabel = SpannableStringBuilder()
        colorLabel.append(label)

        when (item.dataType) {
            "Conditional-Checkbox" -> {
                // Only data whose text equals "true", ignoring case, counts as ticked; any other
                // value, including "1", is treated as unticked.
                val isChecked = item.data.toString().equals("true", true)
                // The tag records the shown state so onClick can toggle it by comparing against
                // the ticked drawable id.
                vCustomFieldIcon.tag = if (isChecked) R.drawable.ic_icon_checkbox_ticked else R.drawable.ic_icon_checkbox_unticked
                vCustomFieldIcon.setBackgroundResource(if (isChecked) R.drawable.ic_icon_checkbox_ticked else R.drawable.ic_icon_checkbox_unticked)
                tvPlaceHolder.setTextColor(ContextCompat.getColor(context, if (isChecked) R.color.primary_text_color else R.color.colorHint))
                tvPlaceHolder.text = label
                tvPlaceHolder.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.text_size_normal))
                tvLabel.visibility = View.GONE
                // Builds the child fields for the state loaded at render time, before any user
                // tap.
                performSaveActionForCheckbox(isChecked.toString() + "")
            }
            "Conditional-Dropdown" -> {
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_dropdown_closed)
                item.dropdown?.let { dropDownOptions ->
                    val spinnerArray = arrayOfNulls<String>(dropDownOptions.size + 1)
                    spinnerArray[0] = "-"
                    for (i in dropDownOptions.indices) {
                        val dropDownOption = dropDownOptions[i]
                        // Both sides are trimmed and compared ignoring case; when several options
                        // match, the later one wins because the loop never stops early.
                        if (item.data.toString().trim { it <= ' ' }.equals(dropDownOption.value.trim { it <= ' ' }, true)) {
                            lastPosition = i + 1
                        }
                        spinnerArray[i + 1] = dropDownOption.value
                    }
                    spnCustomFieldValues.adapter = ArrayAdapter<String>(context,
                            R.layout.layout_custom_field_drop_down_list_item, spinnerArray)
                    spnCustomFieldValues.onItemSelectedListener = this
                    Log.i("DropDown", "==" + item.data.toString())
                    spnCustomFieldValues.setSelection(lastPosition)
                    // Position 0 means the stored value matched no option, so no child fields are
                    // built here.
                    if (lastPosition != 0) {
                        setDropDownChildAdapter(item.data.toString())
                    }

                }
                tvLabel.text = colorLabel
            }
            else -> {
            }
        }
        // A read-only field can no longer be toggled or opened, but a checkbox keeps its icon so
        // its ticked state stays visible.
        if (item.isReadOnly) {
            view.findViewById<View>(R.id.rlParent).isEnabled = false
            if (item.dataType != "Conditional-Checkbox") {
                vCustomFieldIcon.visibility = View.GONE
            }

        }
        return view
    }


    /**
     * Shows the message under the row with a red bar; the next tap on the row clears both in
     * onClick.
     */
    fun setError(message: String?, scrollView: NestedScrollView?) {
        tvCheckbox.text = message
        tvCheckbox.visibility = View.VISIBLE
        vwBottom.visibility = View.VISIBLE
        vwBottom.setBackgroundResource(R.color.colorRed)
        // scroll so that the field with the error is visible
        Utils.scrollToView(scrollView, rlParent)
    }

    /**
     * Spinner index of the stored answer found by render; the default 0 is the "-" entry.
     */
    private var lastPosition = 0

    override fun onClick(view: View) {
        UIManager.isPickup = true
        when (view.id) {
            R.id.rlParent -> {
                // Any tap on the row first clears the error state left by setError.
                tvCheckbox.visibility = View.GONE
                vwBottom.visibility = View.GONE
                vwBottom.setBackgroundResource(R.color.separator_color)
                // Toggling writes the new state into item.data as the text "true" or "false"
                // before the children are rebuilt for it.
                when (item!!.dataType) {
                    "Conditional-Checkbox" -> {
                        if (vCustomFieldIcon.tag == R.drawable.ic_icon_checkbox_ticked) {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_unticked
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_unticked)
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.colorHint))
                            item!!.data = "false"
                            performSaveActionForCheckbox("false")
                        } else {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_ticked
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_ticked)
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
                            item!!.data = "true"
                            performSaveActionForCheckbox("true")
                        }
                    }
                    "Conditional-Dropdown" -> {
                        spnCustomFieldValues.performClick()
                    }
                }
            }
        }

    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        // Position 0 is the "-" entry, so an empty string is stored; other positions shift back by
        // one into the dropdown list.
        item!!.data = when (position) {
            0 -> ""
            else -> item!!.dropdown[position - 1].value
        }
        // An empty answer is shown as "-" to match the spinner's placeholder entry.
        tvPlaceHolder.text = if (item!!.data.toString().isEmpty()) "-" else item!!.data.toString()
        if (position != 0) {
            setDropDownChildAdapter(item!!.data.toString())
        } else {
            // Choosing "-" removes any child fields left over from the previous answer.
            llConditionalFields.removeAllViews()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    private fun performSaveActionForCheckbox(isChecked: String) {
        // The child lists are treated as a pair indexed by 0 and 1. If index 0's value does not
        // match isChecked, index 1 is used without checking its value. When the list holds only
        // one entry, no child fields are shown for the other state.
        if (Utils.hasData(item!!.childItemList)) {

            val firstChild = item!!.childItemList[0]
            if (firstChild.value.equals(isChecked, true)) {
                setView(firstChild.items, item!!.label, isChecked)
            } else {
                setView(item!!.childItemList.getOrNull(1)?.items ?: ArrayList(), item!!.label, isChecked)
            }
        }
    }

    private fun setDropDownChildAdapter(data: String) {
        if (Utils.hasData(item!!.childItemList)) {
            var matchingChild: ChildItem? = null
            // Every child is compared and the last match wins; the comparison ignores case but is
            // not trimmed, so data "Yes" matches a child value "yes" but not " yes".
            for (childItem in item!!.childItemList) {
                if (childItem!!.value.equals(data, true)) {
                    matchingChild = childItem
                }
            }
            // With no matching child, the old child fields are cleared so they do not remain under
            // a different answer.
            when (matchingChild) {
                null -> {
                    llConditionalFields.removeAllViews()
                }
                else -> {
                    setView(matchingChild.items, item!!.label, data)
                }
            }
        }
    }

    private fun setView(items: ArrayList<Item?>?, customFieldLabel: String?, childLabel: String?) {
        // Clears the container first so rebuilding after each change never stacks a second set of
        // child views.
        llConditionalFields.removeAllViews()

        for (i in items!!.indices) {
            val childField = items[i]!!
            // Children whose isShow is false are skipped and get no view at all.
            if (childField.isShow) {
                // Each shown child is marked readable from profile before its view is built.
                childField.setReadableFromProfile(true)

                var childView: View? = null
                when (childField.dataType) {
                    "Image" -> {
                        childView = TaskDetailsCustomFieldImage(activity, context).renderImages(childField)
                    }
                    "Document" -> {
                        childView = CustomFieldDocumentView(activity, null, 1).render(childField)
                    }
                    "Conditional-Dropdown", "Conditional-Checkbox" -> {
                        // Nested conditional fields get a null CustomFieldListener.
                        childView = TaskDetailConditionalView(activity, context, null).render(childField)
                    }
                    "Checklist" -> {
                        childView = CustomFieldCheckList(activity).render(childField)
                    }
                    "Table" -> {
                        childView = CustomFieldTableView(activity, null).render(childField)
                    }
                    "BarcodeVerification" -> {
                        childView = BarcodeVerificationView(activity).render(childField)
                    }
                    "Text", "Email", "Telephone", "URL", "Number",
                    "Date", "Date-Time", "Datetime-Past", "Date-Past",
                    "Datetime-Future", "Date-Future", "Date-Today",
                    "Barcode", "Dropdown", "Checkbox" -> {
                        childView = TaskDetailsCustomField(activity, activity.userData!!).render(childField)
                    }
                }

                // A dataType not listed above leaves childView null, so nothing is added for that
                // child.
                if (childView != null) {
                    llConditionalFields.addView(childView)
                }
            }

        }

    }
}
