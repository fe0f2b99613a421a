/*
 * Lets the user build a repeat rule for a task and returns it to the calling activity as a
 * RepeatTaskModel extra on RESULT_OK. onCreate builds defaults (the mode at index 1, with the
 * ends-on date set to tomorrow), attaches listeners, then loads any incoming model from the
 * intent, overwriting those defaults. The week-day TextViews store their selected state in their
 * view tags, compared with the yes_text and no_text strings. Validation, saving and the summary
 * all read those tags. Nearly every change (mode, day toggle, radio button, date, occurrence
 * count) calls setSummary, which rebuilds the read-only summary from the current widgets.
 */
package com.mivalio.activity

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.mivalio.R
import com.mivalio.dialog.AlertDialog
import com.mivalio.dialog.CommonDialogWithList
import com.mivalio.fragment.picker.DatePickerFragment
import com.mivalio.models.repeatTask.RepeatTaskModel
import com.mivalio.plugin.MaterialEditText
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Font
import com.mivalio.utility.Utils
import com.mivalio.utility.ValidateClass

import kotlinx.android.synthetic.main.activity_repeat_task.*

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Handles all clicks itself and receives the date chosen in DatePickerFragment through onDateSet.
 */
class RepeatTaskActivity : BaseActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Null until setData finds an incoming model; addRepeatTask then replaces it with the model it
     * returns.
     */
    private var repeatTaskModel: RepeatTaskModel? = null
    /**
     * Defaults to the moment the activity is created; setData replaces it with the intent's start
     * date when one is passed. It is copied into the result unchanged.
     */
    private var startDate: Long=System.currentTimeMillis()
    /**
     * Loaded from resources in setView; later code compares the mode text with entries 1 and 3, so
     * the array needs at least four items.
     */
    private var repeatModeList: Array<String>?=null
    /**
     * Holds the chosen end date as a Date, kept apart from the displayed day/month/year text so
     * the picker can be preset with it.
     */
    private var endsOnDate: Date?=null
    private lateinit var validateClass:ValidateClass

    /**
     * The order matters: setFilters attaches the radio and text listeners after setView has set
     * defaults, so those defaults fire no callbacks. setData then fires them while loading a
     * model, and setSummary runs last so the summary matches the final state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repeat_task)

        setView()
        setListeners()
        setFilters()
        setData()
        setSummary()
    }

    private fun setView() {
        validateClass= ValidateClass(this)
        repeatModeList = resources.getStringArray(R.array.repeat_task_mode)

        val heading:TextView = findViewById(R.id.tvHeading)
        heading.text = Utils.capitaliseWords(getString(R.string.repeat_this_task))

        val etRepeatMode :MaterialEditText = findViewById(R.id.etRepeatMode)
        // Entry 1 is the mode that shows the week-day row in setData and onClick.
        etRepeatMode.setText(repeatModeList!![1])

        val rbEndsOn:RadioButton = findViewById(R.id.rbEndsOn)
        rbEndsOn.isChecked = true
        // Default end date: end of tomorrow
        val calendar: Calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, 1)
        // Calendar.set with six fields leaves the milliseconds as they were, so the time is
        // 23:59:59 plus the current millisecond count.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59,59)

        val etSummary:MaterialEditText = findViewById(R.id.etSummary)
        etSummary.setTextColor(ResourcesCompat.getColor(resources,R.color.black, null))

        val etEndsOnDate:MaterialEditText = findViewById(R.id.etEndsOnDate)
        // Month is zero-based in Calendar, hence +1; no zero padding, so day 5 of month index 2
        // shows as "5/3/<year>".
        val dateString=calendar.get(Calendar.DAY_OF_MONTH).toString() +"/"+(calendar.get(Calendar.MONTH)+1) +"/" +calendar.get(Calendar.YEAR)
        etEndsOnDate.setText(dateString)
        endsOnDate = calendar.time

    }

    /**
     * Week-day clicks go through setWeeklyDaysClick; every other listed view is handled by its own
     * branch in onClick.
     */
    private fun setListeners() {
        Utils.setOnClickListener(this,
            etRepeatMode,
            tvSunday,
            tvMonday,
            tvTuesday,
            tvWednesday,
            tvThursday,
            tvFriday,
            tvSaturday,
            etEndsOnDate,
            btnSaveRepetition,
            ibBack)

        // Matches the ends-on option that setView checked: the date field starts enabled and the
        // occurrence field disabled.
        setEnableEditText(etEndsOnDate,true)
        setEnableEditText(etEndsAfterOccurence,false)
    }


    /**
     * Disabling only changes the field and its hint colour; the field's text is kept, so
     * validation and the summary still see it if the radio button is rechecked.
     */
    private fun setEnableEditText(editText:MaterialEditText,isEnable:Boolean) {
        editText.isEnabled = isEnable
        editText.setMetHintTextColor(ResourcesCompat.getColor(resources,if(isEnable) R.color.black else R.color.light_black, null))

        // The occurrence field has a separate label, tvOccurence, which is greyed along with it.
        if(editText==etEndsAfterOccurence){
            tvOccurence.setTextColor(ResourcesCompat.getColor(resources,if(isEnable) R.color.black else R.color.light_black, null))
        }
    }

    private fun setFilters() {
        // The two radio buttons are kept mutually exclusive by hand: checking one unchecks the
        // other, which fires the other listener with false and disables that field.
        rbEndsOn.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked){
                rbEndsAfter.isChecked = false
            }
            setEnableEditText(etEndsOnDate,isChecked)
            setSummary()
        }

        rbEndsAfter.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked){
                rbEndsOn.isChecked = false
            }
            setEnableEditText(etEndsAfterOccurence,isChecked)
            setSummary()
        }

        // Only afterTextChanged is used; the other two callbacks are required by TextWatcher.
        etEndsAfterOccurence.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // The label appears only once a count is typed, and the hint is cleared then so
                // the two do not overlap.
                tvOccurence.visibility = if (s.toString().isEmpty()) View.GONE else View.VISIBLE
                etEndsAfterOccurence.hint = if (s.toString().isNotEmpty()) "" else getString(R.string.occurences)
                setSummary()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Reads optional extras "repeat_task_model" and "repeat_task_start_date"; with no model, the
     * defaults from setView stay.
     */
    private fun setData() {
        repeatTaskModel = intent.extras?.getParcelable("repeat_task_model")
        startDate = intent.getLongExtra("repeat_task_start_date",System.currentTimeMillis())
        if(repeatTaskModel!=null) {
            etRepeatMode.setText(repeatTaskModel?.repeatTaskMode)
            // The week-day row is filled only when the stored mode equals entry 1; any other mode
            // hides it.
            if(etRepeatMode.text.toString()==repeatModeList!![1]){
                llWeeklyDaysLayout.visibility = View.VISIBLE
                val weeklyDays = repeatTaskModel!!.repeatTaskWeekDays
                val weeklyDaysList=ArrayList(weeklyDays)
                // Child i is read from list index i, so the stored week-day list must have at
                // least as many entries as the row has children, with 1 meaning selected.
                for (i in 0 until llWeeklyDaysLayoutChild.childCount) {
                    if (weeklyDaysList[i]==1) {
                        llWeeklyDaysLayoutChild.getChildAt(i).tag=getString(R.string.yes_text)
                        (llWeeklyDaysLayoutChild.getChildAt(i) as TextView).setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                        llWeeklyDaysLayoutChild.getChildAt(i).background = ResourcesCompat.getDrawable(resources, R.drawable.drawable_weekly_days_selected_bg, null)
                        Font.bind(this, Font.BOLD, llWeeklyDaysLayoutChild.getChildAt(i) as TextView)
                    } else {
                        llWeeklyDaysLayoutChild.getChildAt(i).tag=getString(R.string.no_text)
                        (llWeeklyDaysLayoutChild.getChildAt(i) as TextView).setTextColor(ResourcesCompat.getColor(resources, R.color.black, null))
                        llWeeklyDaysLayoutChild.getChildAt(i).background = ResourcesCompat.getDrawable(resources, R.drawable.drawable_weekly_days_bg, null)
                        Font.bind(this, Font.REGULAR, llWeeklyDaysLayoutChild.getChildAt(i) as TextView)
                    }
                }
            }
            else llWeeklyDaysLayout.visibility = View.GONE

            // Checking the radio button here fires the listener from setFilters, which enables the
            // right field and refreshes the summary.
            if(repeatTaskModel!!.isEndsOn){
                rbEndsOn.isChecked = true
                etEndsOnDate.setText(repeatTaskModel?.endsOnDateString)
                endsOnDate = repeatTaskModel?.endsOnDate
            }

            if(repeatTaskModel!!.isEndsAfter){
                rbEndsAfter.isChecked = true
                etEndsAfterOccurence.setText(repeatTaskModel?.endsAfterOccurances.toString())
            }
            // This stored text is replaced when onCreate calls setSummary right after setData.
            etSummary.setText(repeatTaskModel?.summary)
        }
    }

    /**
     * The picker's month is zero-based, like Calendar's, so it is passed to set unchanged.
     */
    override fun onDateSet(datePicker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val currentDate: Calendar = Calendar.getInstance()
        val selectedDate:Calendar=Calendar.getInstance()
        selectedDate.set(year,monthOfYear,dayOfMonth,23,59,59)
        // The selected day is set to 23:59:59, so today still passes as long as it is after now;
        // any earlier day shows an alert whose OK reopens the picker.
        if(selectedDate.time!=currentDate.time && !selectedDate.time.after(currentDate.time)){
            AlertDialog.Builder(this)
                .message(getString(R.string.invalid_selected_date)).button(R.string.ok_text)
                .listener(object :AlertDialog.Listener{
                    override fun performPostAlertAction(purpose: Int, extraParams: Bundle?) {
                        openDatePicker()
                    }
                })
                .build()
                .show()
            return
        }
        // The end date is stored even when the picker is no longer shown; the visible text and
        // summary are updated only when it is shown.
        endsOnDate=selectedDate.time
        if(datePicker!!.isShown){
            val dateString = selectedDate.get(Calendar.DATE).toString() +"/"+(selectedDate.get(Calendar.MONTH)+1) +"/" +selectedDate.get(Calendar.YEAR)
            etEndsOnDate.setText(dateString)
            setSummary()
        }
    }

    /**
     * Save, back, mode and date clicks are throttled by Utils.preventMultipleClicks; week-day
     * toggles are not.
     */
    override fun onClick(view: View?) {
        when(view?.id){
            com.customer.fastfasta.R.id.ibBack ->{
                if (!Utils.preventMultipleClicks()) return
                onBackPressed()
            }
            com.customer.fastfasta.R.id.etRepeatMode -> {
                if (!Utils.preventMultipleClicks()) return
                CommonDialogWithList.with(this)
                        .show(getString(R.string.set_repeat_mode), ArrayList(repeatModeList!!.toList()), object : CommonDialogWithList.OnListItemClickListener{
                            override fun onListItemSelected(position: Int, item: String?) {
                                etRepeatMode.setText(item)

                                // The row is shown only for entry 1 of the mode list; a null item
                                // leaves its visibility as it was.
                                if(item != null ){
                                    llWeeklyDaysLayout.visibility = if(item== repeatModeList!![1]) View.VISIBLE else View.GONE
                                }
                                setSummary()
                            }
                        })
            }
            com.customer.fastfasta.R.id.tvSunday,
            com.customer.fastfasta.R.id.tvMonday,
            com.customer.fastfasta.R.id.tvTuesday,
            com.customer.fastfasta.R.id.tvWednesday,
            com.customer.fastfasta.R.id.tvThursday,
            com.customer.fastfasta.R.id.tvFriday,
            com.customer.fastfasta.R.id.tvSaturday ->{
                setWeeklyDaysClick(view.id)
            }
            com.customer.fastfasta.R.id.etEndsOnDate -> {
                if (!Utils.preventMultipleClicks()) return
                openDatePicker()
            }
            // Saving needs a network connection first, then a passing validateRepeatTask; only
            // then is the result built and the activity closed.
            com.customer.fastfasta.R.id.btnSaveRepetition -> {
                if (!Utils.preventMultipleClicks()) return
                if(Utils.internetCheck(this))
                {
                    if (validateRepeatTask())
                    addRepeatTask()
                }
                else
                    AlertDialog.Builder(this).message(getString(R.string.not_connected_to_internet_text)).build().show()

            }

        }
    }

    /**
     * Builds the result from the widgets. validateRepeatTask must pass first, since it makes sure
     * the occurrence count is present when the ends-after option is checked.
     */
    private fun addRepeatTask() {

        // 1 marks a selected week day, 0 an unselected one
        val repeatTaskWeekDays = ArrayList<Int>()
        if(etRepeatMode.text.toString()==repeatModeList!![1]){
            for (i in 0 until llWeeklyDaysLayoutChild.childCount) {
                if (llWeeklyDaysLayoutChild.getChildAt(i).tag==getString(R.string.yes_text)) {
                    repeatTaskWeekDays.add(1)
                } else {
                    repeatTaskWeekDays.add(0)
                }
            }
        } else {
            // For any other mode the list still has one 0 per day child, so consumers always get
            // the same length.
            for (i in 0 until llWeeklyDaysLayoutChild.childCount) {
                repeatTaskWeekDays.add(0)
            }
        }
        // The occurrence count is parsed only when ends-after is checked; otherwise 0 is stored.
        // The ends-on text and date are passed whichever option is checked.
        repeatTaskModel = RepeatTaskModel(startDate, etRepeatMode.text.toString(), repeatTaskWeekDays, rbEndsOn.isChecked, rbEndsAfter.isChecked, etEndsOnDate.text.toString(), endsOnDate, if(rbEndsAfter.isChecked) etEndsAfterOccurence.text.toString().toInt() else 0, etSummary.text.toString())

        val intent = Intent()
        // The cast selects the Parcelable overload of putExtra; the caller reads the key
        // "repeat_task_detail".
        intent.putExtra("repeat_task_detail", repeatTaskModel as Parcelable)
        setResult(RESULT_OK, intent)
        finish()
    }


    /**
     * Hides the keyboard first, limits the picker to now or later, and preselects the current end
     * date when there is one.
     */
    private fun openDatePicker() {
        Utils.hideSoftKeyboard(this, ibBack)
        val datePickerFragment = DatePickerFragment()
        datePickerFragment.setListener(this)
        datePickerFragment.setMinDate(System.currentTimeMillis())
        if(endsOnDate!=null)
        datePickerFragment.setDate(endsOnDate!!)
        datePickerFragment.show(supportFragmentManager, TAG)
    }

    /**
     * The checks run in order and stop at the first failure, which shows its own message.
     */
    private fun validateRepeatTask(): Boolean {
        if (validateClass.genericEmpty(etRepeatMode, getString(R.string.PleaseEnterRepeatMode)))
            return false
        // With the mode at entry 1, at least one day tag must equal yes_text.
        if(etRepeatMode.text.toString()==repeatModeList!![1]) {
            var isSelected = 0
            for (i in 0 until llWeeklyDaysLayoutChild.childCount) {
                if (llWeeklyDaysLayoutChild.getChildAt(i).tag==getString(R.string.yes_text)) {
                    isSelected++
                }
            }
            if (isSelected == 0) {
                AlertDialog.Builder(this).message(getString(R.string.PleaseSelectAtleastOneWeekDay)).build().show()
                return false
            }
        }

        if (rbEndsOn.isChecked && etEndsOnDate.text.toString().isEmpty()) {
            AlertDialog.Builder(this).message(getString(R.string.PleaseEnterEndsOnDate)).build().show()
            return false
        }

        if (rbEndsAfter.isChecked && etEndsAfterOccurence.text.toString().isEmpty()) {
            AlertDialog.Builder(this).message(getString(R.string.PleaseEnterEndsAfterOccurance)).build().show()
            return false
        }

        // Counts below 2 are rejected, so 0 or 1 occurrences fail here.
        if (rbEndsAfter.isChecked && etEndsAfterOccurence.text.toString().toInt()<2) {
            AlertDialog.Builder(this).message(getString(R.string.EndsAfterOccuranceMinimum2)).build().show()
            return false
        }

        // For the mode at entry 3 with ends-after, counts above 2 also fail; together with the
        // check above, only exactly 2 passes.
        if(etRepeatMode.text.toString()==repeatModeList!![3]){
            if(rbEndsAfter.isChecked&&etEndsAfterOccurence.text.toString().toInt()>2){
                AlertDialog.Builder(this).message(getString(R.string.max_repeat_rule_for_a_year)).build().show()
                return false
            }
        }
        return true
    }

    /**
     * Toggles one day between the yes_text and no_text tag, with matching colour, background and
     * font weight, then refreshes the summary.
     */
    private fun setWeeklyDaysClick(tvWeeklyDayId: Int) {
        val tvWeeklyDay = findViewById<TextView>(tvWeeklyDayId)
        // Any tag other than no_text counts as selected and is switched off.
        if (tvWeeklyDay.tag.toString() == getString(R.string.no_text)) {
            tvWeeklyDay.tag = getString(R.string.yes_text)
            tvWeeklyDay.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
            tvWeeklyDay.background = ResourcesCompat.getDrawable(resources, R.drawable.drawable_weekly_days_selected_bg, null)
            Font.bind(this, Font.BOLD, tvWeeklyDay)
        } else {
            tvWeeklyDay.tag = getString(R.string.no_text)
            tvWeeklyDay.setTextColor(ResourcesCompat.getColor(resources, R.color.black, null))
            tvWeeklyDay.background = ResourcesCompat.getDrawable(resources, R.drawable.drawable_weekly_days_bg, null)
            Font.bind(this, Font.REGULAR, tvWeeklyDay)
        }
        setSummary()
    }

    /**
     * Starts from the mode text, adds the selected days, then the end condition, and writes the
     * result to etSummary.
     */
    private fun setSummary() {
        val summaryString: StringBuilder = StringBuilder(etRepeatMode.text.toString())
        // With no mode chosen, nothing is written, so etSummary keeps its previous text.
        if(etRepeatMode.text?.toString()?.length == 0)
        {
            return
        }

        if(etRepeatMode.text.toString()==repeatModeList!![1]){
            val days:ArrayList<String> = ArrayList()
            for (i in 0 until llWeeklyDaysLayoutChild.childCount) {
                if (llWeeklyDaysLayoutChild.getChildAt(i).tag==getString(R.string.yes_text)) {
                    // Maps child position to day name, so the row's children must run from Sunday
                    // at 0 to Saturday at 6.
                    when(i)
                    {
                        0 -> days.add(getString(R.string.sunday))
                        1 -> days.add(getString(R.string.monday))
                        2 -> days.add(getString(R.string.tuesday))
                        3 -> days.add(getString(R.string.wednesday))
                        4 -> days.add(getString(R.string.thursday))
                        5 -> days.add(getString(R.string.friday))
                        6 -> days.add(getString(R.string.saturday))
                    }
                }
            }

            // All seven days become the on_all_days phrase; with none selected, nothing is added
            // and the size is only logged.
            if(days.size==7){
                summaryString.append(" ").append(getString(R.string.on_all_days))
            } else if(days.size == 0){
                Log.v(TAG, ""+days.size)
            } else {
                summaryString.append(" ").append(getString(R.string.on_text))
                for (i in 0 until days.size) {
                    // Days are separated by commas: Monday and Wednesday give " <on_text> Monday,
                    // Wednesday".
                    summaryString.append(" ").append(days[i]).append(if((i==days.size-1)) "" else ",")
                }
            }
        }

        // Only the checked option's value is added, and only when its field is not empty.
        if(rbEndsOn.isChecked && etEndsOnDate.text.toString().isNotEmpty()){
            summaryString.append(" ").append(getString(R.string.till)).append(" ").append(etEndsOnDate.text.toString())
        } else if(rbEndsAfter.isChecked && etEndsAfterOccurence.text.toString().isNotEmpty()){
            // The occurrence count is followed by tvOccurence's own text, so the label wording
            // appears in the summary.
            summaryString.append(" ").append(getString(R.string.till)).append(" ").append(etEndsAfterOccurence.text.toString()).append(" ").append(tvOccurence.text.toString())
        }
        etSummary.setText(summaryString.toString())
    }

}
