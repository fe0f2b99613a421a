/*
 * Builds one row of a table-style form from a Body cell and its Head column description, inflating
 * a layout with a label, a text value, a status spinner and an action icon. The render method must
 * run before any click, text or spinner callback, because those callbacks dereference body and
 * bodyHead with !!. In edit mode, typed text flows back into the Body through the TextWatcher
 * callbacks, and spinner picks store the chosen index. Location cells in edit mode open GetAddress
 * for a result with request code 547. In view mode, tapping a phone or location row opens the
 * dialer or a navigation app, and the last known LatLng is read once at construction for the
 * address picker.
 */
package com.mivalio.customviews

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.mivalio.R
import com.mivalio.activity.GetAddress
import com.mivalio.activity.SubTaskActivity
import com.mivalio.appdata.Constants
import com.mivalio.location.LocationUtils
import com.mivalio.models.subtask.Body
import com.mivalio.models.subtask.Head
import com.mivalio.models.subtask.Location
import com.mivalio.models.userdata.Item
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.MaterialEditText
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils

import java.util.Locale

/**
 * Each instance owns one inflated row view; render stores the cell and column so the listeners
 * registered in init can write edits back into that cell.
 */
class TableField(val activity: SubTaskActivity, private val context: Context) : Item.Listener,
    View.OnClickListener, TextWatcher {
    private val TAG = TableField::class.java.simpleName
    private val view: View
    private val tvTableLabel: TextView
    private lateinit var materialEditText: MaterialEditText
    private val llCustomTableField: LinearLayout
    private val tvTableValue: MaterialEditText
    private val imgTableFieldType: ImageView
    private val rlTableFieldParent: RelativeLayout
    private val vEditableLine: View
    private var body: Body? = null
    private var bodyHead: Head? = null
    private var userData: UserData? = null
    private var event: Constants.ActionEvent? = null
    private var isEditTask = false
    private var lastData: String? = null
    private var latlng: LatLng? = null
    private val spTableField: AppCompatSpinner
    /**
     * Indexed by status state 0, 1 or 2, so render needs the status_type resource to hold at least
     * three entries.
     */
    private val statusTypes: Array<String>


    init {
        statusTypes = context.resources.getStringArray(R.array.status_type)
        view = LayoutInflater.from(this.context).inflate(R.layout.layout_table_field, null)
        tvTableLabel = view.findViewById(R.id.tvTableLabel)
        llCustomTableField = view.findViewById(R.id.llCustomTableField)
        tvTableValue = view.findViewById(R.id.tvTableValue)
        imgTableFieldType = view.findViewById(R.id.imgTableFieldType)
        rlTableFieldParent = view.findViewById(R.id.rlTableFieldParent)
        vEditableLine = view.findViewById(R.id.vEditableLine)
        spTableField = view.findViewById(R.id.spTableField)
        // The spinner position is written straight into the cell as its value, so the spinner
        // order must match the numeric status states; this relies on render having set body first.
        spTableField.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                body!!.setVal(position)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }

        }
        llCustomTableField.isClickable = false

        // The parent row and the icon both route taps to onClick, which decides by column type
        // what to open.
        Utils.setOnClickListener(this, rlTableFieldParent, imgTableFieldType)
        // Read once at construction; if it is null, the address picker bundle is sent without
        // coordinates.
        latlng = LocationUtils.getLastLatLng(this.context)
    }

    fun render(cell: Body, bodyHead: Head, isEditTask: Boolean): View {
        body = cell
        this.bodyHead = bodyHead
        this.isEditTask = isEditTask

        // The red asterisk for mandatory columns is HTML and appears only in edit mode;
        // Utils.fromHtml renders it below.
        var label: String = if (isEditTask) {
            if (bodyHead.isMandatory()) {
                "${bodyHead.label} <font color=\"red\">*</font>"
            } else {
                bodyHead.label
            }
        } else {
            bodyHead.label
        }

        // A column label of "due_date" becomes "Due date"; the substring calls need a label of at
        // least one character.
        label = label.replace("_", " ")
        label =
            label.substring(0, 1).uppercase(Locale.getDefault()) + label.substring(
                1
            )

        tvTableLabel.text = Utils.fromHtml(label)
        if (bodyHead.type.equals("status", true)) {
            if (!Utils.isEmpty(body!!.getVal(bodyHead.type))) {
                var state = 0
                try {
                    state = body!!.getVal(bodyHead.type).toDouble().toInt()
                } catch (e: Exception) {
                }

                // State 0 maps to index 0 and 1 maps to index 1, while any other number, such as 2
                // or -3, falls to index 2.
                if (state == 0) {
                    if (isEditTask)
                        spTableField.setSelection(0)
                    else
                        tvTableValue.setText(statusTypes[0])
                } else if (state == 1) {
                    if (isEditTask)
                        spTableField.setSelection(1)
                    else
                        tvTableValue.setText(statusTypes[1])
                } else {
                    if (isEditTask)
                        spTableField.setSelection(2)
                    else
                        tvTableValue.setText(statusTypes[2])
                }
            } else {
                // An empty status value is shown as state 0.
                if (isEditTask)
                    spTableField.setSelection(0)
                else
                    tvTableValue.setText(statusTypes[0])
            }
        } else
            tvTableValue.setText(body!!.getVal(bodyHead.type))

        // The parent starts disabled on every render, and the type branches below enable it only
        // where a tap should act.
        rlTableFieldParent.isEnabled = false
        // A location value is never typed directly; in edit mode it is chosen through the address
        // picker.
        if (Utils.assign(bodyHead.type).equals("location", true)) {
            tvTableValue.isEnabled = false
        } else {
            tvTableValue.isEnabled = isEditTask
        }
        llCustomTableField.setOnClickListener(this)
        if (isEditTask) {
            tvTableValue.addTextChangedListener(this)
            tvTableValue.hint = getHint(bodyHead.type)
            tvTableValue.setHideUnderline(false)
            tvTableValue.
            setMetHintTextColor(R.color.separator_color)
        } else {
            tvTableValue.setHideUnderline(true)
            tvTableValue.setTextColor(Color.BLACK)

        }
        // Visibility is reset on each render, so the spinner shows only for a status column in
        // edit mode.
        tvTableValue.visibility = View.VISIBLE
        spTableField.visibility = View.GONE
        when (Utils.assign(bodyHead.type)) {
            "phone" -> {
                tvTableValue.inputType = InputType.TYPE_CLASS_PHONE
                imgTableFieldType.visibility = View.VISIBLE
                imgTableFieldType.setImageResource(R.drawable.ic_table_phone)
                if (isEditTask) {
                    if (cell.isEditable) {
                        tvTableValue.isEnabled = true
                    }
                    tvTableValue.addTextChangedListener(this)
                    rlTableFieldParent.isEnabled = false
                } else {
                    // In view mode the row is enabled so that a tap opens the dialer through
                    // onClick.
                    rlTableFieldParent.isEnabled = true
                }
            }
            "status" -> {
                if (isEditTask) {
                    imgTableFieldType.visibility = View.GONE
                    tvTableValue.visibility = View.GONE
                    spTableField.visibility = View.VISIBLE
                }
            }
            "number" -> {
                tvTableValue.inputType =
                    InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                tvTableValue.isSingleLine = false
            }
            "location" -> {
                imgTableFieldType.visibility = View.VISIBLE
                imgTableFieldType.setImageResource(R.drawable.directions)
                val address = body!!.getVal("location")
                // An empty stored location leaves the field as set above, with no icon action
                // enabled.
                if (address.length > 0) {
                    try {

                        if (isEditTask) {
                            if (cell.isEditable) {
                                // Making the text non-focusable lets taps reach the parent, which
                                // launches the address picker.
                                tvTableValue.isFocusable = false
                                tvTableValue.isClickable = false
                                rlTableFieldParent.isEnabled = true
                                rlTableFieldParent.isClickable = true
                            }
                        } else {
                            rlTableFieldParent.isEnabled = true
                        }
                        tvTableValue.setText(body!!.loc)

                    } catch (e: Exception) {
                        // If reading the display address throws, the field is cleared rather than
                        // showing stale text.
                        tvTableValue.setText("")
                        e.printStackTrace()
                    }
                    tvTableValue.setTextColor(Color.BLACK)
                }
            }
            else -> {
                imgTableFieldType.visibility = View.GONE
            }
        }
        return view
    }

    private fun enableControls(isEditing: Boolean) {
        tvTableValue.isEnabled = isEditing
    }

    /**
     * Returns this TableField itself as the Item.Listener view object.
     */
    override fun getView(): Any = this
    override fun onClick(view: View) {
        when (view.id) {
            R.id.imgTableFieldType, R.id.llCustomTableField, R.id.rlTableFieldParent -> {
                // Matches the raw column type against the exact lowercase strings.
                when (bodyHead!!.type) {
                    "phone" -> {
                        if (!isEditTask) {
                            // Dialing happens only in view mode; in edit mode the phone field
                            // stays editable instead.
                            Utils.openCallDialer(activity, body!!.getVal(""))
                        }
                    }
                    "location" -> {
                        if (isEditTask) {
                            val bundle = Bundle()

                            if (latlng != null) {
                                bundle.putDouble("latitude", latlng!!.latitude)
                                bundle.putDouble("longitude", latlng!!.longitude)
                            }
                            bundle.putString("address", Utils.get(tvTableValue))
                            // The cell position goes with the request so the returned address can
                            // be matched to this row.
                            bundle.putInt("position", body!!.position)
                            bundle.putBoolean(
                                "is_edit_task",
                                isEditTask
                            )
                            // The request code 547 must match the code the calling activity checks
                            // in its result handling, and the context must be an Activity for this
                            // cast.
                            Transition.transitForResult(context as Activity, GetAddress::class.java, 547, bundle)
                        } else {
                            try {
                                // The stored location value is JSON parsed into a Location; a
                                // parse failure is only logged, and no navigation app opens.
                                val location =
                                    Gson().fromJson(
                                        body!!.getVal("location"), Location::class.java
                                    )
                                Utils.openNavigationApp(
                                    activity,
                                    location.latLng
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }

            }
        }
    }

    override fun onTextChanged(userInput: CharSequence, start: Int, before: Int, count: Int) {

        // Location cells are skipped so that the stored location value, which onClick parses as
        // JSON, is not overwritten by the displayed address.
        if (!Utils.assign(bodyHead!!.type).equals("location", true)) {
            body!!.setUpdatedValue(userInput.toString())
        }

    }

    override fun afterTextChanged(s: Editable) {
        if (!Utils.assign(bodyHead!!.type).equals("location", true)) {
            // Runs after every edit, so each keystroke updates the cell through both
            // setUpdatedValue and setVal.
            body!!.setVal(tvTableValue.text.toString())
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    private fun getHint(type: String): String {
        // For type "number" this joins the add_text string, the word number and the here_text
        // string with single spaces.
        return "${activity.getString(R.string.add_text)} $type ${activity.getString(R.string.here_text)}"
    }

}
