/*
 * Renders one conditional custom field, either a dropdown or a checkbox, and below it the child
 * fields that the chosen value unlocks. render binds an Item, registers this object as its
 * listener and builds the header row. Clicks on the row and spinner selections then write the new
 * value into item.data and rebuild the child container. Both paths end in setView, which clears
 * llConditionalFields and fills it with a fresh view for each visible child Item, using new
 * instances of this class for nested conditional fields. render must run before any click or
 * selection, because those handlers dereference item with !!.
 */
package com.mivalio.customviews

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mivalio.R
import com.mivalio.activity.MoreInfoActivity
import com.mivalio.activity.SignupCustomFieldsActivity
import com.mivalio.models.userdata.ChildItem
import com.mivalio.models.userdata.Item
import com.mivalio.utility.Log
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils

import java.util.Locale

class SignupCustomFieldConditionalView(private val activity: Activity) : Item.Listener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private val TAG = SignupCustomFieldCheckbox::class.java.simpleName

    /**
     * Inflated with no parent; render returns this view for the caller to attach.
     */
    private val view: View = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_signup_conditional_template, null)
    private val tvLabel: TextView = view.findViewById(R.id.tvLabel)

    /**
     * Runs only after view is inflated, because Kotlin runs property initializers and init blocks
     * in the order they are written.
     */
    init {
        view.findViewById<View>(R.id.vwBottom).visibility = View.VISIBLE
    }

    private val tvPlaceHolder: TextView = view.findViewById(R.id.tvPlaceHolder)
    private val vCustomFieldIcon: ImageView = view.findViewById(R.id.vCustomFieldIcon)
    private val spnCustomFieldValues: Spinner = view.findViewById(R.id.spnCustomFieldValues)
    private val llConditionalFields: LinearLayout = view.findViewById(R.id.llConditionalFields)
    /**
     * Nullable because findViewById returns null when the inflated layout lacks this id; setView
     * then skips scrolling.
     */
    private val conditionalScrollView: ScrollView? = view.findViewById(R.id.conditionalScrollView)

    private var item: Item? = null
    /**
     * Spinner position to restore. Position 0 is the select-option prompt, so dropdown entry i
     * sits at position i + 1.
     */
    private var lastPosition = 0
    /**
     * Becomes true on the first click and never resets. Spinner-driven child rebuilds therefore
     * scroll only after the user has interacted, while rebuilds during render pass false.
     */
    private var isRefreshView = false

    init {
        Utils.setOnClickListener(this, view.findViewById<View>(R.id.rlParent))
    }

    /**
     * Item.Listener hook; returns this field object rather than its Android view.
     */
    override fun getView(): Any {
        return this
    }

    fun render(item: Item): View {
        this.item = item
        item.setListener(this)
        // Underscores become spaces, then the first character is upper-cased and the rest
        // lower-cased in the default locale, e.g. "DATE_OF_BIRTH" gives "Date of birth".
        val displayName = "${item.getDisplayName().replace("_", " ").substring(0, 1).uppercase(Locale.getDefault())}${item.getDisplayName().replace("_", " ").substring(1).lowercase(Locale.getDefault())}"
        val labelText = SpannableStringBuilder()
        labelText.append(displayName)
        if (item.required == 1) {
            val start = labelText.length
            labelText.append("*")
            // Required fields get a red asterisk
            labelText.setSpan(ForegroundColorSpan(Color.RED), start, labelText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        when (item.dataType) {
            "Conditional-Dropdown" -> {
                spnCustomFieldValues.visibility = View.VISIBLE
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_dropdown_closed)
                item.dropdown?.let { dropdownList ->
                    val labelList = ArrayList<String>()
                    // The prompt takes index 0, which shifts every option down by one.
                    labelList.add(activity.getString(R.string.select_option))
                    dropdownList.forEachIndexed { index, dropdown ->
                        labelList.add(dropdown.value)
                        // Saved data and option are compared after trimming and ignoring case. The
                        // loop does not stop early, so when several options match, the last one
                        // wins. Example: data " yes" matching the second option sets lastPosition
                        // to 2.
                        if (item.data.toString().trim { it <= ' ' }.equals(dropdown.value.trim { it <= ' ' }, true)) {
                            lastPosition = index + 1
                        }
                    }

                    spnCustomFieldValues.adapter = ArrayAdapter<String>(activity,
                        R.layout.layout_custom_field_drop_down_list_item, labelList.toTypedArray())
                    spnCustomFieldValues.onItemSelectedListener = this
                    Log.i("DropDown", "==" + item.data.toString())
                    spnCustomFieldValues.setSelection(lastPosition)
                    // A restored value gets its child fields built right away, with no scrolling.
                    if (lastPosition != 0) {
                        setDropDownChildAdapter(item.data.toString(), false)
                    }
                }
                // Only the dropdown shows tvLabel with the red asterisk; the checkbox hides the
                // label and shows displayName in the placeholder instead.
                tvLabel.text = labelText
            }
            "Conditional-Checkbox" -> {
                val isChecked = item.data.toString().equals("true", true)
                // The tag records the current state as a drawable id, so onClick can tell ticked
                // from unticked without reading item.data.
                vCustomFieldIcon.tag = if (isChecked) R.drawable.ic_icon_checkbox_ticked else R.drawable.ic_icon_checkbox_unticked
                vCustomFieldIcon.setBackgroundResource(if (isChecked) R.drawable.ic_icon_checkbox_ticked else R.drawable.ic_icon_checkbox_unticked)
                tvPlaceHolder.setTextColor(ContextCompat.getColor(activity, if (isChecked) R.color.primary_text_color else R.color.colorHint))
                tvPlaceHolder.text = displayName
                tvPlaceHolder.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.text_size_normal))
                tvLabel.visibility = View.GONE
                // Builds the child fields for the stored state without scrolling.
                performSaveActionForCheckbox(isChecked.toString(), false)
            }
        }
        // A disabled row does not deliver clicks, so onClick can neither toggle nor open the
        // spinner. The checkbox keeps its icon so the stored state stays visible.
        if (item.isReadOnly) {
            view.findViewById<View>(R.id.rlParent).isEnabled = false
            if (item.dataType != "Conditional-Checkbox") {
                vCustomFieldIcon.visibility = View.GONE
            }
        }
        return view
    }

    override fun onClick(view: View) {
        // Sets the shared UIManager.isPickup flag on every click, before the view id is checked.
        UIManager.isPickup = true
        isRefreshView = true
        when (view.id) {
            R.id.rlParent -> {
                when (item!!.dataType) {
                    "Conditional-Dropdown" -> {
                        // The row click only opens the spinner; the choice then arrives through
                        // onItemSelected.
                        spnCustomFieldValues.performClick()
                    }
                    "Conditional-Checkbox" -> {
                        // Toggles by the tag set in render. Ticked becomes "false" and anything
                        // else becomes "true", and each toggle rebuilds the child fields with
                        // scrolling.
                        if (vCustomFieldIcon.tag == R.drawable.ic_icon_checkbox_ticked) {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_unticked
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_unticked)
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(activity, R.color.colorHint))
                            item!!.data = "false"
                            performSaveActionForCheckbox("false", true)
                        } else {
                            vCustomFieldIcon.tag = R.drawable.ic_icon_checkbox_ticked
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_ticked)
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(activity, R.color.primary_text_color))
                            item!!.data = "true"
                            performSaveActionForCheckbox("true", true)
                        }
                    }
                }
            }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 is the prompt and clears the value; any other position maps back to
        // dropdown[position - 1], so position 3 stores the third option's value.
        item!!.data = if (position == 0) "" else item!!.dropdown[position - 1].value
        tvPlaceHolder.text = (if (item!!.data.toString().isEmpty()) activity.getString(R.string.select_option) else item!!.data.toString())
        if (position != 0) {
            setDropDownChildAdapter(item!!.data.toString(), isRefreshView)
        } else {
            // Choosing the prompt drops all child fields.
            llConditionalFields.removeAllViews()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }

    /**
     * isChecked is the string "true" or "false", and isRefresh decides whether the scroll view
     * jumps to the bottom after the rebuild. When Utils.hasData rejects childItemList, the
     * existing child views are left untouched.
     */
    private fun performSaveActionForCheckbox(isChecked: String, isRefresh: Boolean) {
        item!!.let {
            if (Utils.hasData(it.childItemList)) {
                // Child lists are picked by comparing the checkbox state against the first entry's
                // value, ignoring case; any other state falls to the second entry, or to no child
                // fields when there is none.
                if (it.childItemList[0].value.equals(isChecked, true)) {
                    setView(it.childItemList[0].items, it.label, isChecked, isRefresh)
                } else {
                    setView(it.childItemList.getOrNull(1)?.items ?: ArrayList(), it.label, isChecked, isRefresh)
                }
            }
        }
    }

    /**
     * Picks the child list whose value equals the selection ignoring case, but without the
     * trimming render uses. With several matches the last one is taken, and with no match the
     * child container is cleared.
     */
    private fun setDropDownChildAdapter(selectedValue: String, isRefresh: Boolean) {
        item!!.let {
            if (Utils.hasData(it.childItemList)) {
                var childItem: ChildItem? = null
                it.childItemList.forEach { child ->
                    if (child.value.equals(selectedValue, true)) {
                        childItem = child
                    }
                }
                if (childItem != null) {
                    setView(childItem!!.items, it.label, selectedValue, isRefresh)
                } else {
                    llConditionalFields.removeAllViews()
                }
            }
        }
    }

    /**
     * Rebuilds the container from scratch and stores childLabel as the parent item's data, so the
     * parent always holds the value whose children are shown.
     */
    private fun setView(items: ArrayList<Item>, customFieldLabel: String, childLabel: String, isRefresh: Boolean) {
        item!!.data = childLabel
        llConditionalFields.removeAllViews()
        // Each child inherits the parent's read-only state before rendering, and only items with
        // isShow get a view.
        items.forEachIndexed { index, childField ->
            childField.setReadableFromProfile(item!!.isReadOnly)
            if (items[index].isShow) {
                // Conditional types go through a new instance of this class, so nested conditions
                // build their own child containers.
                val view = when (items[index].dataType) {
                    "Conditional-Dropdown", "Conditional-Checkbox" -> (SignupCustomFieldConditionalView(activity)).render(items[index])
                    "Checklist" -> SignupCustomFieldChecklist(activity).render(items[index])
                    "Dropdown", "Checkbox" -> {
                        (SignupCustomFieldCheckbox(activity)).render(items[index])
                    }
                    "Text", "Date", "Barcode", "Datetime-Past", "Date-Past", "Date-Future", "Datetime-Future",
                    "Date-Time", "Number", "Telephone", "URL", "Email" ,"Date-Today",
                    -> (SignupCustomFieldTextView(activity)).render(items[index])
                    "Image" -> (SignupCustomFieldImageView(activity)).render(items[index])
                    "Document" -> {
                        // Documents are rendered only when the hosting activity is a
                        // SignupCustomFieldsActivity or a MoreInfoActivity; any other activity
                        // yields no view.
                        when (activity) {
                            is SignupCustomFieldsActivity -> CustomFieldDocumentView(activity, activity, 0)
                            is MoreInfoActivity -> CustomFieldDocumentView(activity, activity, 0)
                            else -> null
                        }?.render(items[index])
                    }
                    else -> null
                }
                // Types with no matching branch produce null and are skipped.
                view?.let { custView ->
                    llConditionalFields.addView(custView)
                }
            }
        }
        conditionalScrollView?.let {
            if (isRefresh) {
                // Posting delays the scroll until the new children have been laid out, so
                // fullScroll reaches the real bottom.
                conditionalScrollView.post { conditionalScrollView.fullScroll(View.FOCUS_DOWN) }
            }
        }
    }

}
