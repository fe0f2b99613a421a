/*
 * A DialogFragment whose setters must be called before it is shown. They store the listener, the
 * bounds in milliseconds and the start date, and onCreateDialog reads them once to build a
 * DatePickerDialog. The day, month and year setters change single fields of a calendar that starts
 * at the current time. So setDate followed by setDay keeps the month and year of the given date.
 */
package com.mivalio.fragment.picker

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Date

/**
 * A date picker dialog that opens on today, or on the date given, within the optional bounds.
 */
class DatePickerFragment : DialogFragment() {
    private var listener: DatePickerDialog.OnDateSetListener? = null
    private var minDate: Long? = null
    private var maxDate: Long? = null
    private val calendar = Calendar.getInstance()

    fun setListener(listener: DatePickerDialog.OnDateSetListener) {
        this.listener = listener
    }

    fun setMinDate(minDate: Long) {
        this.minDate = minDate
    }

    fun setMaxDate(maxDate: Long) {
        this.maxDate = maxDate
    }

    fun setDate(date: Date) {
        calendar.time = date
    }

    fun setDay(day: Int) {
        calendar.set(Calendar.DAY_OF_MONTH, day)
    }

    /**
     * Takes a Calendar month, counted from 0 for January, the same numbering the dialog reports
     * back to its listener.
     */
    fun setMonth(month: Int) {
        calendar.set(Calendar.MONTH, month)
    }

    fun setYear(year: Int) {
        calendar.set(Calendar.YEAR, year)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = DatePickerDialog(requireActivity(), listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // A bound that was never set leaves the picker's own limit in place.
        minDate?.let { dialog.datePicker.minDate = it }
        maxDate?.let { dialog.datePicker.maxDate = it }
        return dialog
    }
}
