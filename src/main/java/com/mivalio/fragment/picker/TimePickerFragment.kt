/*
 * Builds a TimePickerDialog from a stored listener, hour and minute when the dialog is created.
 * The hour and minute start at the time the fragment was constructed and can be overridden before
 * it is shown. The clock follows the device's 12- or 24-hour setting.
 */
package com.mivalio.fragment.picker

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * A time picker dialog that opens on the current time, or on the hour and minute given.
 */
class TimePickerFragment : DialogFragment() {
    private var listener: TimePickerDialog.OnTimeSetListener? = null
    /**
     * Hour of day from 0 to 23, as TimePickerDialog expects, even when the device shows a 12-hour
     * clock.
     */
    private var hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    private var minute = Calendar.getInstance().get(Calendar.MINUTE)

    fun setListener(listener: TimePickerDialog.OnTimeSetListener) {
        this.listener = listener
    }

    fun setHour(hour: Int) {
        this.hour = hour
    }

    fun setMinute(minute: Int) {
        this.minute = minute
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return TimePickerDialog(requireActivity(), listener, hour, minute, DateFormat.is24HourFormat(activity))
    }
}
