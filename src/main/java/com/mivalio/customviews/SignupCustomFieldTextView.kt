/*
 * Builds and drives one row of a custom form: it inflates a label/value layout, fills it from an
 * Item according to that Item's data type, and writes edits back into the Item. Typed text reaches
 * Item.setData through afterTextChanged, and telephone values are prefixed with the dial code
 * shown beside the field. Date-type fields open a DatePickerFragment through the listener
 * property; onDateSet then either writes an M/D/YYYY string or opens a TimePickerFragment, whose
 * onTimeSet adds a 12-hour time. Barcode clicks are handed to the hosting
 * SignupCustomFieldsActivity or MoreInfoActivity, which can return a result through addBarcode.
 * render must run before any callback, because every callback dereferences item with !!.
 */
package com.mivalio.customviews

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.core.content.ContextCompat

import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.CountryPickerListener
import com.mivalio.R
import com.mivalio.activity.MoreInfoActivity
import com.mivalio.activity.SignupCustomFieldsActivity
import com.mivalio.activity.WebViewActivity
import com.mivalio.fragment.picker.DatePickerFragment
import com.mivalio.fragment.picker.TimePickerFragment
import com.mivalio.models.userdata.Item
import com.mivalio.utility.DateUtils
import com.mivalio.utility.Log
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils

import java.util.Calendar
import java.util.Locale

/**
 * One instance serves one Item and acts as the listener for its own EditText, the date and time
 * dialogs, the country picker and the Item itself.
 */
class SignupCustomFieldTextView(private val activity: Activity) : Item.Listener, TextWatcher, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnFocusChangeListener,
        CountryPickerListener {
    /**
     * Used both as the log tag and as the fragment tag when the pickers are shown.
     */
    private val TAG = SignupCustomFieldTextView::class.java.simpleName


    private lateinit var etCustomFieldValue: EditText
    private lateinit var tvLabel: TextView
    private lateinit var tvCountryCode: TextView
    private lateinit var llCountryCode: LinearLayout
    /**
     * Nullable so that onClick can build a new picker if none exists.
     */
    private var countryPicker: CountryPicker? = null

    /**
     * Last picked date, with month zero-based as DatePicker delivers it; these stay 0 until a date
     * is picked, and the restore check in the click listener depends on that.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0
    /**
     * Last picked time, passed back into the time picker when it is shown again.
     */
    private var hour: Int = 0
    private var minute: Int = 0

    /**
     * The inflated row that render returns; it is inflated with no parent, so the caller must
     * attach it.
     */
    private val view: View
    private lateinit var vCustomFieldIcon: ImageView
    /**
     * Stays null until render runs; the callbacks use !! on it and throw if they fire earlier.
     */
    private var item: Item? = null

    init {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.view = inflater.inflate(R.layout.layout_custom_field_text, null)
        tvLabel = view.findViewById(R.id.tvLabel)
        etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue)
        tvCountryCode = view.findViewById(R.id.tvCountryCode)
        llCountryCode = view.findViewById(R.id.llCountryCode)
        // Programmatic setText calls in render, addBarcode, onDateSet and onTimeSet also pass
        // through afterTextChanged, so every shown value is copied into the Item.
        etCustomFieldValue.addTextChangedListener(this)
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldIcon)
        countryPicker = CountryPicker.newInstance(activity.getString(R.string.select_country))
        countryPicker!!.setListener(this)
        // Falls back to "+1" when the SIM yields no country; render uses the same fallback when a
        // stored number cannot be split.
        var countryNumber: String? = "+1"
        Country.getCountryFromSIM(activity)?.let {
            countryNumber = it.dialCode
        }
        tvCountryCode.text = countryNumber
        // A tap on the dial-code row goes to the llCountryCode branch of onClick.
        llCountryCode.setOnClickListener(this)
    }

    /**
     * Only afterTextChanged reacts to edits; this method and onTextChanged are empty.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {


    }

    /**
     * Copies the final text into the Item. For Telephone the dial code is prefixed, so "+44" and
     * "7700" store "+447700"; an empty field stores "" rather than the bare code.
     */
    override fun afterTextChanged(editable: Editable) {
        item!!.let {
            if (it.getDataType() == "Telephone") {
                var phoneNumber = ""
                if (!editable.toString().isEmpty()) {
                    phoneNumber = StringBuilder().append(tvCountryCode.getText().toString()).append(editable.toString()).toString()

                }
                it.setData(phoneNumber)
            } else {
                it.setData(editable.toString())
            }
        }
    }

    /**
     * Handles taps on the Barcode field and on the dial-code row, and sets the shared
     * UIManager.isPickup flag before either.
     */
    override fun onClick(view: View) {
        UIManager.isPickup=true
        when (view.id) {
            // This branch is reached only for Barcode fields, the one type for which render
            // registers this object as the EditText's click listener.
            R.id.etCustomFieldValue -> {
                if (activity is SignupCustomFieldsActivity) {
                    item!!.let {
                        activity.setCustomFieldPosition(it)
                        // The host activity receives the Item and request code 504 before it opens
                        // the barcode popup.
                        activity.setBarcodeRequestCode(504)
                        activity.setCustomFieldPosition(it)
                        activity.scanBarcodePopup(activity.getString(R.string.add_barcode))
                    }
                } else if (activity is MoreInfoActivity) {
                    item!!.let {
                        activity.setCustomFieldPosition(it)
                        activity.setBarcodeRequestCode(504)
                        activity.setCustomFieldPosition(it)
                        activity.scanBarcodePopup(activity.getString(R.string.add_barcode))
                    }
                }
            }

            R.id.llCountryCode -> {
                Utils.hideSoftKeyboard(activity, llCountryCode)
                // Rebuilds the picker and its listener if the reference is null.
                if (countryPicker == null) {
                    countryPicker = CountryPicker.newInstance(activity.getString(R.string.select_country))
                    countryPicker!!.setListener(this)
                }
                // The picker is shown only inside these two activity types; any other host shows
                // nothing.
                if (activity is SignupCustomFieldsActivity) {
                    countryPicker!!.show(activity.supportFragmentManager, "COUNTRY_PICKER")
                } else if (activity is MoreInfoActivity) {
                    countryPicker!!.show(activity.supportFragmentManager, "COUNTRY_PICKER")
                }
            }
        }
    }

    /**
     * A new listener object is built on every read, and isPickup is set when the property is read,
     * that is when render wires it up, not when the field is tapped.
     */
    private val listener: View.OnClickListener
        get() {
            UIManager.isPickup=true
            return object : View.OnClickListener {
                override fun onClick(view: View) {
                    var datePickerFragment: DatePickerFragment? = null
                    var intent: Intent
                    item!!.let {
                        // URL fields get no date picker; the URL branch below opens a web view
                        // instead.
                        if (it.getDataType() != "URL") {
                            datePickerFragment = DatePickerFragment()
                            datePickerFragment?.setListener(this@SignupCustomFieldTextView)
                        }
                        // Bounds are in epoch milliseconds.
                        val currentTime = System.currentTimeMillis()
                        when (it.getDataType()) {
                            "Datetime-Future" -> {
                                datePickerFragment?.setMinDate(currentTime)
                            }

                            "Datetime-Past" -> {
                                datePickerFragment?.setMaxDate(currentTime + (30 * 2000))
                            }

                            "Date-Future" -> {
                                datePickerFragment?.setMinDate(currentTime)
                            }

                            "Date-Past" -> {
                                datePickerFragment?.setMaxDate(currentTime)
                            }

                            "Date-Today" -> {
                                // Setting both the minimum and the maximum to now limits the
                                // picker to the current day.
                                datePickerFragment?.setMinDate(currentTime)
                                datePickerFragment?.setMaxDate(currentTime)
                            }
                            "URL" -> {
                                // Only text containing "http" opens WebViewActivity, with the text
                                // and the app name as extras; "example.com" gets the invalid-URL
                                // snackbar.
                                if (etCustomFieldValue.text.toString().contains("http")) {
                                    intent = Intent(activity, WebViewActivity::class.java)
                                    intent.putExtra("url_webview", etCustomFieldValue.text.toString())
                                    intent.putExtra("header_webview", activity.getString(R.string.app_name))
                                    activity.startActivity(intent)
                                    activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                                }
                                else{
                                    Utils.snackBar(activity,activity.getString(R.string.invalid_url),etCustomFieldValue)
                                }
                            }
                        }

                        // A previously picked date is restored once one has been picked; month is
                        // zero-based, so January is 0.
                        if (year > 0 && month >= 0 && day > 0) {
                            datePickerFragment!!.setDay(day)
                            datePickerFragment!!.setMonth(month)
                            datePickerFragment!!.setYear(year)
                        }

                        // Nothing is shown when no fragment was built, as for URL fields.
                        datePickerFragment?.let {
                            if (activity is SignupCustomFieldsActivity) {
                                it.show(activity.supportFragmentManager, TAG)
                            } else if (activity is MoreInfoActivity) {
                                it.show(activity.supportFragmentManager, TAG)
                            }
                        }

                    }

                }
            }
        }

    /**
     * Binds the Item, registers as its listener, and sets the hint, the value, the label, the
     * input style for the data type and the read-only state, then returns the row.
     */
    fun render(item: Item): View {
        this.item = item
        this.item?.setListener(this)
        // The hint is the "enter" string plus the display name with underscores turned to spaces,
        // the first letter upper-cased and the rest lower-cased, so "first_NAME" becomes "First
        // name"; an empty display name makes substring(0, 1) throw.
        etCustomFieldValue.hint = StringBuilder().append(activity.getString(R.string.enter)).append(" ")
                .append(item.getDisplayName().replace("_", " ").substring(0, 1).toUpperCase(Locale.getDefault())).append(item.getDisplayName().replace("_"

                        , " ").substring(1).toLowerCase(Locale.getDefault())).toString()
        // An empty value is written straight back.
        if (item.getData().toString().isEmpty()) {
            etCustomFieldValue.setText(item.getData().toString())
        } else {
            when (item.getDataType()) {
                "Telephone" -> {
                    try {
                        // The split result is read as [0] dial code and [1] local number; any
                        // exception falls back to the SIM or "+1" code and shows the whole stored
                        // value.
                        val phoneNumbers = Utils.splitNumberByCode(activity, item.getData().toString())
                        tvCountryCode.text = phoneNumbers[0]
                        etCustomFieldValue.setText(phoneNumbers[1])
                    } catch (e: Exception) {
                        var countryCode: String? = "+1"
                        Country.getCountryFromSIM(activity)?.let {
                            countryCode = it.dialCode
                        }
                        tvCountryCode.text = countryCode
                        etCustomFieldValue.setText(item.getData().toString())

                    }
                }
                "URL" ->
                    etCustomFieldValue.setText(item.getData().toString())

                else -> etCustomFieldValue.setText(item.getData().toString())
            }
        }

        // A label of "task_details", in any case, makes the field multi-line.
        if (item.getLabel().equals("task_details", ignoreCase = true)) {
            etCustomFieldValue.isSingleLine = false
        }
        // Same capitalisation as the hint, without the "enter" prefix.
        val labelText = StringBuilder().append(item.getDisplayName().replace("_", " ").substring(0, 1).toUpperCase(Locale.getDefault())).append(item.getDisplayName().replace("_", " ").substring(1).toLowerCase(Locale.getDefault())).toString()
        val spannableString = SpannableStringBuilder()
        spannableString.append(labelText)

        // Required fields get a red asterisk after the label
        if (item.getRequired() == 1) {
            var start = spannableString.length
            spannableString.append("*")
            val end = spannableString.length
            spannableString.setSpan(ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Data types not listed here keep the layout's default input type and icon.
        when (item.getDataType()) {
            "Text" -> vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_text_inactive)

            "Number" -> {
                // Number fields accept decimals.
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_number_inactive)
            }

            "Email" -> {
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_email_inactive)
            }

            "Telephone" -> {
                // Only Telephone fields show the dial-code row.
                llCountryCode.visibility = View.VISIBLE
                etCustomFieldValue.inputType = InputType.TYPE_CLASS_PHONE
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_contact_unfilled)
            }

            "Date" -> {
                // Turning off touch focus makes a tap run the click listener and open a picker
                // instead of the keyboard.
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.setOnClickListener(listener)
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_pickup_before_inactive)
            }

            "Date-Time" -> {
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.setOnClickListener(listener)
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_pickup_before_inactive)
            }

            "Datetime-Future" -> {
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.setOnClickListener(listener)
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_pickup_before_inactive)
            }

            "Datetime-Past" -> {
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.setOnClickListener(listener)
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_pickup_before_inactive)
            }

            "Date-Future" -> {
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.setOnClickListener(listener)
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_pickup_before_inactive)
            }

            "Date-Past" -> {
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.setOnClickListener(listener)
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_pickup_before_inactive)
            }

            "Date-Today" -> {
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.setOnClickListener(listener)
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_pickup_before_inactive)
            }

            "URL" -> {
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_url_inactive)
            }

            "Barcode" -> {
                // Barcode fields stay unfocusable until addBarcodeManually; onFocusChange turns
                // touch focus off again once focus leaves.
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.onFocusChangeListener = this
                etCustomFieldValue.setOnClickListener(this)
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_scan_inactive)
            }
        }
        tvLabel.text = spannableString
        // Read-only fields are disabled and hidden when empty, except URL fields, which stay
        // enabled, get the accent colour and open on tap.
        if (item.isReadOnly()) {
            etCustomFieldValue.isEnabled = false
            if (etCustomFieldValue.text.toString().isEmpty()) {
                etCustomFieldValue.visibility = View.GONE
            }
            if (item.getDataType() == "URL") {
                etCustomFieldValue.isEnabled = true
                etCustomFieldValue.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
                etCustomFieldValue.isFocusableInTouchMode = false
                etCustomFieldValue.setOnClickListener(listener)
            }
        }
        return view
    }

    /**
     * The setText call fires afterTextChanged, which stores the scanned contents in the Item.
     */
    fun addBarcode(contents: String) {
        etCustomFieldValue.setText(contents)
    }

    /**
     * Stores the picked date. Date-time types go on to the time picker, and only while the picker
     * view is shown; other types write M/D/YYYY with a one-based month, so month index 0 is
     * written as "1".
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        this.year = year
        this.month = monthOfYear
        this.day = dayOfMonth
        var date: String
        when (item!!.getDataType()) {
            "Date-Time", "Datetime-Past", "Datetime-Future" -> if (view.isShown) {
                showTimePicker()
            }
            else -> {
                date = StringBuilder().append(monthOfYear + 1).append("/").append(dayOfMonth).append("/").append(year).toString()
                // On API 21 and 22 the text comes from selectedDateInLollipopDevices, which checks
                // the range in code and returns "" to clear the field when the check fails.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                    date = selectedDateInLollipopDevices
                }
                Log.e(TAG, date)
                etCustomFieldValue.setText(date)
            }
        }
    }

    /**
     * selectedDate takes today's time of day and the picked date, so picking today gives an
     * instant equal to today, which passes both the Future check (not before) and the Past check
     * (not after).
     */
    private val selectedDateInLollipopDevices: String
        get() {
            val today = Calendar.getInstance()
            today.setTimeInMillis(System.currentTimeMillis())
            val selectedDate = Calendar.getInstance()
            selectedDate.setTimeInMillis(today.getTimeInMillis())
            selectedDate.set(year, month, day)
            Log.i("selectedDate", "=" + selectedDate)
            Log.i("taskDate", "=" + today)
            Log.i("taskDateYaer", "=" + today.get(Calendar.YEAR))
            Log.i("taskDateMonth", "=" + today.get(Calendar.MONTH))
            Log.i("taskDateDay", "=" + today.get(Calendar.DAY_OF_MONTH))
            val date = StringBuilder().append(month + 1).append("/").append(day).append("/").append(year).toString()
            item!!.let {
                when (it.getDataType()) {
                    "Date-Today" -> {
                        // Date-Today compares year, month and day with the current date; a
                        // mismatch shows a snackbar and returns "".
                        if (!(year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH) && day == today.get(Calendar.DAY_OF_MONTH))) {
                            Utils.snackBar(activity, activity.getString(R.string.please_select_today_date))
                            return ""
                        }
                    }
                    "Date-Future" -> {
                        if (!selectedDate.before(today)) {
                            return date
                        }
                        Utils.snackBar(activity, activity.getString(R.string.please_select_future_date))
                        return ""
                    }
                    "Date-Past" -> {
                        if (!selectedDate.after(today)) {
                            return date
                        }
                        Utils.snackBar(activity, activity.getString(R.string.please_select_past_date))
                        return ""
                    }
                }
            }

            // Other types return the formatted date without any check.
            return date
        }

    /**
     * Stores the time; Datetime-Past and Datetime-Future may reject it with a snackbar and leave
     * the field unchanged, otherwise the field gets the M/D/YYYY date, a space and the 12-hour
     * time from DateUtils.
     */
    override fun onTimeSet(timePicker: TimePicker, hour: Int, minute: Int) {
        this.hour = hour
        this.minute = minute
        var isTimeRejected = false
        item!!.let {
            when (it.getDataType()) {
                "Datetime-Past" -> {
                    // Year, month, day and hour are each compared with the current value using >=,
                    // and each comparison reads a fresh Calendar; the minute is considered only
                    // when the hour equals the current hour.
                    isTimeRejected = year >= Calendar.getInstance().get(Calendar.YEAR) && month >= Calendar.getInstance().get(Calendar.MONTH) && day >= Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && hour >= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                        isTimeRejected = isTimeRejected && minute > Calendar.getInstance().get(Calendar.MINUTE)
                    }
                    if (isTimeRejected) {
                        Utils.snackBar(activity, activity.getString(R.string.please_select_past_date_time))
                        return
                    }
                }

                "Datetime-Future" -> {
                    // Mirrors the Past check with <=, and the minute again counts only when the
                    // hour matches the current hour.
                    isTimeRejected = year <= Calendar.getInstance().get(Calendar.YEAR) && month <= Calendar.getInstance().get(Calendar.MONTH) && day <= Calendar.getInstance().get(Calendar.DAY_OF_MONTH) && hour <= Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    if (hour == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
                        isTimeRejected = isTimeRejected && minute < Calendar.getInstance().get(Calendar.MINUTE);
                    }
                    if (isTimeRejected) {
                        Utils.snackBar(activity, activity.getString(R.string.please_select_future_date_time))
                        return
                    }
                }
            }
        }

        val time12Hours = DateUtils.getInstance().getTimeIn12Hours(hour, minute)
        val date = StringBuilder().append(month + 1).append("/").append(day).append("/").append(year).toString()
        etCustomFieldValue.setText(StringBuilder().append(date).append(" ").append(time12Hours).toString())
    }

    /**
     * Opens the time picker with this object as its listener, inside either supported host
     * activity.
     */
    private fun showTimePicker() {
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setListener(this)
        // A previous time is passed in only when both hour and minute are above zero.
        if (hour > 0 && minute > 0) {
            timePickerFragment.setHour(hour)
            timePickerFragment.setMinute(minute)
        }
        if (activity is SignupCustomFieldsActivity) {
            timePickerFragment.show(activity.supportFragmentManager, TAG)
        } else if (activity is MoreInfoActivity) {
            timePickerFragment.show(activity.supportFragmentManager, TAG)
        }
    }

    /**
     * Lets the user type a barcode: the field becomes focusable, takes focus and opens the soft
     * keyboard.
     */
    fun addBarcodeManually() {
        etCustomFieldValue.isFocusableInTouchMode = true
        etCustomFieldValue.requestFocus()
        Utils.showSoftKeyboard(activity)
    }

    /**
     * Registered only for Barcode fields.
     */
    override fun onFocusChange(view: View, isFocus: Boolean) {
        if (!isFocus) {
            etCustomFieldValue.isFocusableInTouchMode = false
        }
    }

    /**
     * Changing the dial-code label does not fire afterTextChanged, so when the field has text the
     * Item is updated here with the new code plus the text.
     */
    override fun onSelectCountry(name: String, code: String, dialCode: String, flagDrawableResID: Int) {
        if (!Utils.isEmpty(etCustomFieldValue)) {
            item!!.setData(StringBuilder().append(dialCode).append(etCustomFieldValue.text.toString()).toString())
        }
        tvCountryCode.text = dialCode
        etCustomFieldValue.requestFocus()
        countryPicker!!.dismiss()
    }

    /**
     * Returns this listener instance itself, not the inflated row.
     */
    override fun getView(): Any {
        return this
    }
}
