/*
 * Shows and edits a table of sub-task rows that is stored as JSON on an Item, and hands the edited
 * Item back to the calling screen. init reads the Item from saved state or the launch extras and
 * parses it into subTasks, which every other method then reads and changes in place. Adding a row,
 * deleting a row or picking a location changes subTasks and then refreshes the RecyclerView.
 * sendData checks the mandatory columns, locks and commits every cell, and writes the whole table
 * back onto the Item as JSON.
 */
package com.mivalio.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.customer.fastfasta.R
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.mivalio.adapter.SubTaskAdapter
import com.mivalio.models.subtask.Body
import com.mivalio.models.subtask.BodyList
import com.mivalio.models.subtask.Location
import com.mivalio.models.subtask.SubHead
import com.mivalio.models.subtask.TableData
import com.mivalio.models.userdata.Item
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils
import java.util.Locale

class SubTaskActivity : BaseActivity(), View.OnClickListener {
    /**
     * The Item whose fleetDataString or dataString supplies the table; sendData stores the edited
     * table on it and returns it.
     */
    private var currentTaskCustomField: Item? = null
    /**
     * head holds the column definitions and body holds the rows; cell i of every row is read
     * against head[i].
     */
    private var subTasks: TableData? = null
    /**
     * Read from "is_edit_task"; it decides the button visibility, the adapter's edit flag and
     * whether saving closes the screen.
     */
    private var isEditTask = false
    private var btnSave: AppCompatImageButton? = null
    private var subTaskAdapter: SubTaskAdapter? = null
    private val iBack = R.id.ibBack

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.mivalio.R.layout.activity_check_list)
        init(savedInstanceState)
    }

    override fun onClick(view: View) {
        when (view.id) {
            iBack -> performBackAction()
            com.mivalio.R.id.header_option -> sendData()
            R.id.btnAddItem -> addMoreItem()
            else -> {
            }
        }
    }

    /**
     * Appends one blank row with one editable cell per column, where each cell's id is the column
     * index. For example, with 3 heads the new cells get ids 0, 1 and 2.
     */
    private fun addMoreItem() {
        var subBodyList = subTasks!!.body
        val heads = subTasks!!.head.orEmpty()
        val bodyList = BodyList()
        for (column in heads.indices) {
            val body = Body()
            body.id = column
            body.head = heads[column].label
            body.isEditable = true
            bodyList.add(body)
        }
        // body is null when the JSON had no rows or when getSubTasks fell back to an empty
        // TableData.
        if (subBodyList == null) subBodyList = ArrayList()
        subBodyList.add(bodyList)
        subTasks!!.body = subBodyList
        setAdapter(subTasks)
    }

    /**
     * Removes the row from the shared body list, then shows the list or the no-data image
     * depending on whether any rows remain.
     */
    fun deleteTableItem(position: Int) {
        subTasks!!.body!!.removeAt(position)
        if (Utils.isEmpty(subTasks!!.body)) {
            findViewById<RecyclerView>(com.mivalio.R.id.rvCheckList)!!.visibility = View.GONE
            findViewById<AppCompatImageView>(com.mivalio.R.id.imgNoData)!!.visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(com.mivalio.R.id.rvCheckList)!!.visibility = View.VISIBLE
            findViewById<AppCompatImageView>(com.mivalio.R.id.imgNoData)!!.visibility = View.GONE
        }
    }

    private fun init(savedInstanceState: Bundle?) {
        Log.e(SubTaskActivity::class.java.name, "init")
        // Saved state wins over the launch extras, and having neither throws, so the screen must
        // be started with extras.
        val bundle: Bundle = savedInstanceState ?: (intent.extras ?: throw NullPointerException())
        // Stored under the Item class name, the same key that onSaveInstanceState and sendData
        // use.
        currentTaskCustomField = bundle.getSerializable(Item::class.java.name) as Item?
        subTasks = getSubTasks()

        isEditTask = bundle.getBoolean("is_edit_task")
        btnSave = findViewById(com.mivalio.R.id.header_option)
        btnSave!!.setImageResource(com.mivalio.R.drawable.ic_correct)
        findViewById<RecyclerView>(com.mivalio.R.id.rvCheckList)!!.layoutManager = LinearLayoutManager(this)
        toggleEditMode(isEditTask)
        // In edit mode an empty table gets one blank row to fill. In view mode setAdapter shows
        // the no-data image instead.
        if (isEditTask) {
            if (Utils.isEmpty(subTasks!!.body)) {
                addMoreItem()
            } else {
                setAdapter(subTasks)
            }
        } else {
            setAdapter(subTasks)
        }
        findViewById<TextView>(com.mivalio.R.id.tvHeading).text = currentTaskCustomField!!.displayName
        Utils.setOnClickListener(
            this,
            findViewById<AppCompatImageButton>(com.mivalio.R.id.ibBack),
            btnSave,
            findViewById<Button>(com.mivalio.R.id.btnAddItem)
        )
    }

    fun performBackAction() {
        setResult(Activity.RESULT_CANCELED)
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Rebuilds subHead with one entry per column, each with an empty val, in head order. It
     * creates the adapter on the first call and only passes the new body to it on later calls. A
     * non-empty body with a null head throws on head!!, and the catch turns that into the
     * parse-problem snackbar.
     */
    private fun setAdapter(subTasks: TableData?) {
        try {
            if (subTasks != null && subTasks.head != null && subTasks.head!!.size > 0) {
                val subHeads: MutableList<SubHead> = ArrayList()
                for (i in subTasks.head!!.indices) {
                    val subHead = SubHead()
                    subHead.head = subTasks.head!![i].label
                    subHead.id = subTasks.head!![i].id
                    subHead.`val` = ""
                    // Because i rises in order from 0, inserting at index i is the same as
                    // appending.
                    subHeads.add(i, subHead)
                }
                subTasks.subHead = subHeads
            }
            if (subTasks != null && subTasks.body != null && subTasks.body!!.size > 0) {
                // The adapter is built once, and later calls reuse it through notifyAdapter.
                if (subTaskAdapter == null) {
                    subTaskAdapter = SubTaskAdapter(this, subTasks.body!!, subTasks.head!!, isEditTask)
                    findViewById<RecyclerView>(com.mivalio.R.id.rvCheckList)!!.adapter = subTaskAdapter
                } else {
                    subTaskAdapter!!.notifyAdapter(subTasks.body!!)
                }
                findViewById<RecyclerView>(com.mivalio.R.id.rvCheckList)!!.visibility = View.VISIBLE
                findViewById<AppCompatImageView>(com.mivalio.R.id.imgNoData)!!.visibility = View.GONE
            } else {
                findViewById<RecyclerView>(com.mivalio.R.id.rvCheckList)!!.visibility = View.GONE
                findViewById<AppCompatImageView>(com.mivalio.R.id.imgNoData)!!.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            com.mivalio.utility.Utils.snackBar(
                this,
                getString(com.mivalio.R.string.parse_problem),
                findViewById<RelativeLayout>(com.mivalio.R.id.rlParent),
                0
            )
        }
    }

    /**
     * Malformed JSON makes Gson throw here, and init does not catch it.
     */
    fun getSubTasks(): TableData {
        // fleetDataString wins over dataString, so once filled data exists the template is
        // ignored. With neither, an empty TableData with no head is used.
        return if (Utils.hasData(currentTaskCustomField!!.fleetDataString)) {
            Log.e(
                SubTaskActivity::class.java.name,
                "CustomField getFleetDataString: " + currentTaskCustomField!!.fleetDataString
            )
            Gson().fromJson(currentTaskCustomField!!.fleetDataString, TableData::class.java)
        } else if (Utils.hasData(currentTaskCustomField!!.dataString)) {
            Log.e(
                SubTaskActivity::class.java.name,
                "CustomField getDataString: " + currentTaskCustomField!!.dataString
            )
            Gson().fromJson(currentTaskCustomField!!.dataString, TableData::class.java)
        } else {
            TableData()
        }
    }

    /**
     * Only the Item and the edit flag are saved, so after recreation init parses the table again
     * from the Item's strings.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(Item::class.java.name, currentTaskCustomField)
        outState.putBoolean("is_edit_task", isEditTask)
        super.onSaveInstanceState(outState)
    }

    /**
     * The save and add-item buttons exist only in edit mode.
     */
    private fun toggleEditMode(edit: Boolean) {
        Utils.hideSoftKeyboard(this)
        btnSave!!.visibility = if (edit) View.VISIBLE else View.GONE
        findViewById<Button>(com.mivalio.R.id.btnAddItem)!!.visibility = if (edit) View.VISIBLE else View.GONE
    }

    /**
     * Works row by row and cell by cell, with cell i checked against head[i]. If validation fails
     * partway through, the cells already visited stay locked and keep their committed values.
     */
    private fun sendData() {
        Utils.hideSoftKeyboard(this)
        for (bodyList in subTasks!!.body!!) {
            for (i in bodyList.indices) {
                bodyList[i].isEditable = false
                // A copy of the pending value is taken before updatedValue is cleared below.
                val updatedValueBackUp = com.mivalio.utility.Utils.assign(
                    bodyList[i].updatedValue
                )
                // Mandatory editable columns need a non-empty pending or existing value
                val isMandatoryEditable =
                    subTasks!!.head!![i].isMandatory && subTasks!!.head!![i].isEditable
                // For a mandatory, editable column, the pending value is checked if there is one,
                // and otherwise the stored value. For example, updatedValue null and getVal("")
                // returning "" gives invalid: the snackbar shows and saving stops.
                val isValidValue = !isMandatoryEditable || if (bodyList[i].updatedValue == null) {
                    bodyList[i].getVal("").length != 0
                } else {
                    bodyList[i].updatedValue.length != 0
                }
                if (!isValidValue) {
                    com.mivalio.utility.Utils.snackBar(
                        this,
                        getString(com.mivalio.R.string.please_fill_all_mandatory_fields),
                        findViewById<RelativeLayout>(com.mivalio.R.id.rlParent),
                        0
                    )
                    return
                }
                // Commits the pending edit into val and clears it, so later reads see only val.
                if (bodyList[i].updatedValue != null) {
                    bodyList[i].`val` = updatedValueBackUp
                    bodyList[i].updatedValue = null
                }
                // This checks mandatory columns even when they are not editable, and it only shows
                // a message without stopping the save. For example, the label "vehicle_no" becomes
                // "Vehicle no" followed by the is_required text.
                if (subTasks!!.head!![i].isMandatory && Utils.isEmpty(
                        bodyList[i].getVal(
                            subTasks!!.head!![i].type
                        )
                    )
                ) {
                    com.mivalio.utility.Utils.snackBar(
                        this,
                        subTasks!!.head!![i].label.replace("_", " ")
                            .substring(0, 1)
                            .uppercase(Locale.getDefault()) + subTasks!!.head!!.get(
                            i
                        ).label.replace("_", " ")
                            .substring(1).lowercase(
                                Locale.getDefault()
                            ) + resources.getString(
                            com.mivalio.R.string.is_required
                        )
                    )
                }
            }
        }
        // Serializes the whole TableData, including head, subHead and body, not just the rows.
        currentTaskCustomField!!.fleetData =
            Gson().toJson(subTasks)
        Log.i("body", "==" + Gson().toJson(subTasks!!.body))
        toggleEditMode(false)
        // In edit mode the Item is returned with RESULT_OK under its class-name key. In view mode
        // the screen stays open and redraws the locked cells.
        if (isEditTask) {
            val intent = Intent()
            intent.putExtras(
                Bundle().apply {
                    putSerializable(Item::class.java.name, currentTaskCustomField)
                })
            setResult(Activity.RESULT_OK, intent)
            Transition.exit(this)
        } else if (subTaskAdapter != null) {
            subTaskAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of picking a location for a table row
        if (resultCode == RESULT_OK && requestCode == 547) {
            val locationObj = LinkedTreeMap<String, String?>()
            val position: Int
            // Without extras nothing is changed, and row 0 is refreshed.
            if (data != null && data.extras != null) {
                val bundle = data.extras
                position = bundle!!.getInt("position")
                val selectedAddress = bundle.getString("selected_address")
                val selectedLatLng = bundle.getParcelable<Parcelable>("selected_latlng")!! as LatLng?
                val lat: String = selectedLatLng?.latitude?.toString() ?: ""
                val lng: String = selectedLatLng?.longitude?.toString() ?: ""
                // Only the first column whose head type is "location" (in any case) is filled,
                // because break ends the loop after it.
                for (index in subTasks!!.body!![position].indices) {
                    if (subTasks!!.head!![index].type.equals(
                            "location",
                            ignoreCase = true
                        )
                    ) {
                        try {
                            locationObj["add"] = Utils.assign(selectedAddress)
                            locationObj["lat"] = lat
                            locationObj["lng"] = lng
                            // The cell's val gets the JSON of the latitude, longitude and address,
                            // while loc keeps the address text for display.
                            val location = Location(
                                locationObj["lat"],
                                locationObj["lng"],
                                locationObj["add"]
                            )
                            val locationJson = Gson().toJson(location)
                            subTasks!!.body!![position][index].`val` = locationJson
                            subTasks!!.body!![position][index].loc = locationObj["add"]
                            break
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                position = 0
            }
            // Refreshes only the row that the location was picked for.
            subTaskAdapter!!.updateAdapterItem(subTasks!!.body!!, position)
        }
    }
}
