/*
 * Renders one text-like custom field of a task form and keeps the item's data in step with its
 * edit box. render binds the item, builds the label and hint from the display name, then picks the
 * keyboard and icon by dataType. Date types block typing and send taps through showDatePicker and
 * onDateSet, and then through onTimeSet for the date-time types. Their setText calls reach
 * afterTextChanged, the single place that writes item.data and item.fleetData.
 */
package com.mivalio.customviews

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker

import com.mivalio.R
import com.mivalio.listener.CustomFieldListener
import com.mivalio.models.userdata.Item
import com.mivalio.utility.DateUtils

import java.util.Calendar
import java.util.Locale

/**
 * A text-like field of a task form. The data type sets the keyboard and icon; date types open a
 * date picker (and a time picker for the date-time types) limited to the allowed range. Every
 * change is written to the item's data and fleet data.
 */
class CustomFieldTextView(private val context: Context, private val customFieldListener: CustomFieldListener?) :
        Item.Listener, TextWatcher, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private val view: View = LayoutInflater.from(context).inflate(R.layout.layout_custom_field_text, null)
    private val tvLabel: TextView = view.findViewById(R.id.tvLabel)
    private val etCustomFieldValue: EditText = view.findViewById(R.id.etCustomFieldValue)
    private val vCustomFieldIcon: ImageView = view.findViewById(R.id.vCustomFieldIcon)
    /**
     * Set by render, and every callback below reads it, so render must run before any of them
     * fires.
     */
    private lateinit var item: Item
    /**
     * Holds the picked date between onDateSet and onTimeSet, and onTimeSet appends the time to it.
     */
    private var pickedDate: String = ""

    fun render(item: Item): View {
        this.item = item
        item.listener = this
        // Underscores become spaces, the first letter is upper-cased and the rest lower-cased, so
        // "due_DATE" gives "Due date". An empty displayName makes substring(0, 1) throw.
        val displayName = item.displayName.replace("_", " ").substring(0, 1).uppercase(Locale.getDefault()) +
                item.displayName.replace("_", " ").substring(1).lowercase(Locale.getDefault())
        tvLabel.text = displayName
        etCustomFieldValue.hint = String.format("%s %s", context.getString(R.string.enter), displayName)
        // The existing value is set before the watcher is added, so loading it does not write it
        // back into the item.
        etCustomFieldValue.setText(item.data?.toString() ?: "")
        etCustomFieldValue.addTextChangedListener(this)
        etCustomFieldValue.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) customFieldListener?.setCustomFieldPosition(item)
        }
        // Text and Barcode keep the layout's input type and change only the icon. An unknown
        // dataType changes neither.
        when (item.dataType) {
            "Text" -> vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_text_inactive)
            "Number" -> {
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_number_inactive)
            }
            "Email" -> {
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_email_inactive)
            }
            "Telephone" -> {
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_PHONE
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_contact_unfilled)
            }
            "URL" -> {
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_url_inactive)
            }
            "Barcode" -> vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_scan_inactive)
            "Date", "Date-Today", "Date-Past", "Date-Future", "Date-Time", "Datetime-Past", "Datetime-Future" -> {
                // A tap opens the picker instead of the keyboard.
                etCustomFieldValue.isFocusableInTouchMode = false
                // A tap never gives this box focus, so showDatePicker reports the field position
                // itself.
                etCustomFieldValue.setOnClickListener { showDatePicker() }
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_pickup_before_inactive)
            }
        }
        // A disabled box does not fire its click listener, so read-only date fields never open the
        // picker.
        if (item.isReadOnly) {
            etCustomFieldValue.isEnabled = false
        }
        return view
    }

    private fun showDatePicker() {
        customFieldListener?.setCustomFieldPosition(item)
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(context, this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Date-Today uses the same instant for both bounds, so only today can be picked. In every
        // case the picker opens on today's date.
        val now = System.currentTimeMillis()
        when (item.dataType) {
            "Date-Future", "Datetime-Future" -> datePickerDialog.datePicker.minDate = now
            "Date-Past", "Datetime-Past" -> datePickerDialog.datePicker.maxDate = now
            "Date-Today" -> {
                datePickerDialog.datePicker.minDate = now
                datePickerDialog.datePicker.maxDate = now
            }
        }
        datePickerDialog.show()
    }

    /**
     * Month is zero-based in the picker, so March 5, 2024 is stored as "3/5/2024".
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        pickedDate = String.format(Locale.ENGLISH, "%d/%d/%d", month + 1, dayOfMonth, year)
        // For date-time types the text is written only later, in onTimeSet.
        when (item.dataType) {
            "Date-Time", "Datetime-Past", "Datetime-Future" -> {
                val calendar = Calendar.getInstance()
                // The last argument, false, asks for a 12-hour picker.
                TimePickerDialog(context, this, calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), false).show()
            }
            else -> etCustomFieldValue.setText(pickedDate)
        }
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // The text is pickedDate, a space, and the time as DateUtils.getTimeIn12Hours formats it.
        etCustomFieldValue.setText(String.format("%s %s", pickedDate,
                DateUtils.getInstance().getTimeIn12Hours(hourOfDay, minute)))
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        // Both fields receive the same raw text, and nothing here checks it against dataType.
        item.data = editable.toString()
        item.fleetData = editable.toString()
    }

    override fun getView(): Any {
        return this
    }
}
