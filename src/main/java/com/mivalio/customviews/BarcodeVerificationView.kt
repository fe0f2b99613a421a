package com.mivalio.customviews

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.mivalio.R
import com.mivalio.adapter.BarcodeVerificationFieldsAdapter
import com.mivalio.models.BarcodeVerificationFieldItem
import com.mivalio.models.userdata.Item

import java.util.ArrayList
import java.util.Locale

/**
 * A barcode verification field: rows of a name and a barcode, read from the item's data (a list
 * of BarcodeVerificationFieldItem). Read-only items show whether each barcode is verified; editable
 * ones add, edit and remove rows, and every change is written back to the item's data.
 */
class BarcodeVerificationView(private val activity: Activity) : Item.Listener {

    /**
     * Inflated without a parent, so the layout's root parameters apply only once the caller adds
     * the view.
     */
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_barcode_verification_field, null)
    private val rvBarcodeFields: RecyclerView = view.findViewById(R.id.rvBarcodeFields)
    private val tvAddBarcodeField: TextView = view.findViewById(R.id.tvAddBarcodeField)
    private lateinit var item: Item
    private lateinit var barcodeFields: ArrayList<BarcodeVerificationFieldItem>

    fun render(item: Item): View {
        this.item = item
        item.listener = this
        // displayName must not be empty, or substring throws. "pickup_address" becomes "Pickup
        // address".
        view.findViewById<TextView>(R.id.tvBarcodeVerificationLabel).text =
                item.displayName.replace("_", " ").substring(0, 1).uppercase(Locale.getDefault()) +
                        item.displayName.replace("_", " ").substring(1).lowercase(Locale.getDefault())
        // The data arrives either as parsed JSON or as its text; both read back through the text.
        barcodeFields = Gson().fromJson(item.dataString, Array<BarcodeVerificationFieldItem>::class.java)
                ?.toCollection(ArrayList()) ?: ArrayList()
        rvBarcodeFields.layoutManager = LinearLayoutManager(activity)
        // The adapter gets this same list, so rows added or removed here show up in it.
        rvBarcodeFields.adapter = BarcodeVerificationFieldsAdapter(this, barcodeFields, item.isReadOnly)
        tvAddBarcodeField.visibility = if (item.isReadOnly) View.GONE else View.VISIBLE
        tvAddBarcodeField.setOnClickListener { addBarcodeField() }
        return view
    }

    private fun addBarcodeField() {
        val barcodeField = BarcodeVerificationFieldItem()
        barcodeField.name = ""
        barcodeField.value = ""
        barcodeFields.add(barcodeField)
        // After the add, the new row is the last one, at index size - 1.
        rvBarcodeFields.adapter!!.notifyItemInserted(barcodeFields.size - 1)
        performSaveAction()
    }

    /**
     * Writes the rows as they are now into the item's data.
     */
    fun performSaveAction() {
        // A copy is stored, so later changes to the rows reach item.data only through another
        // save.
        item.data = ArrayList(barcodeFields)
    }

    /**
     * Removes the row and rebinds the list, so every row's listeners point at its new position.
     * Focus is cleared first, so a pending edit is saved while the positions still hold.
     */
    fun removeBarcodeField(position: Int) {
        rvBarcodeFields.clearFocus()
        barcodeFields.removeAt(position)
        rvBarcodeFields.adapter!!.notifyDataSetChanged()
        performSaveAction()
    }

    override fun getView(): Any {
        return this
    }
}
