/*
 * Binds a list of barcode name/value pairs to editable or read-only rows. In editable mode, a
 * field's text is written back into the shared list when it loses focus, and
 * BarcodeVerificationView is asked to save. Deletions are forwarded to that view by row index. In
 * read-only mode, inputs are disabled and a tick or an empty box shows each item's verification
 * flag.
 */
package com.mivalio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.customviews.BarcodeVerificationView
import com.mivalio.models.BarcodeVerificationFieldItem
import com.mivalio.utility.Utils

import java.util.ArrayList

/**
 * isReadOnly is fixed at construction, so every row is bound in the same mode for the adapter's
 * lifetime.
 */
class BarcodeVerificationFieldsAdapter(
    private val barcodeVerificationView: BarcodeVerificationView,
    private val barcodeFields: ArrayList<BarcodeVerificationFieldItem>,
    private val isReadOnly: Boolean
) : RecyclerView.Adapter<BarcodeVerificationFieldsAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.barcode_verification_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The index comes from adapterPosition, not the position argument, and is captured by the
        // listeners below.
        val pos = viewHolder.adapterPosition
        val item = barcodeFields[pos]
        // Trimming affects only the displayed text; the stored item keeps its original value until
        // a focus change writes the edited text back.
        viewHolder.etFieldName.setText(item.name.trim())
        viewHolder.etFieldValue.setText(item.value.trim())
        if(isReadOnly){
            viewHolder.etFieldName.isEnabled = false
            viewHolder.etFieldValue.isEnabled = false
            viewHolder.ivDeleteBarcodeField.visibility = View.GONE
            viewHolder.ivIsVerified.visibility = View.VISIBLE
            // An isVerified value of 0 shows an empty box; any other value shows a tick.
            viewHolder.ivIsVerified.setImageResource(
                if(item.isVerified == 0) R.drawable.ic_icon_checkbox_unticked
                else R.drawable.ic_icon_checkbox_ticked
            )
        }
        else{
            viewHolder.ivIsVerified.visibility = View.GONE
            // Edits are saved when a field loses focus
            viewHolder.etFieldName.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    barcodeFields[pos].name = Utils.get(viewHolder.etFieldName)
                    barcodeVerificationView.performSaveAction()
                }
            }
            viewHolder.etFieldValue.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    barcodeFields[pos].value = Utils.get(viewHolder.etFieldValue)
                    barcodeVerificationView.performSaveAction()
                }
            }
            viewHolder.ivDeleteBarcodeField.setOnClickListener {
                // Removal is delegated to BarcodeVerificationView; this adapter does not change
                // the list or notify itself.
                barcodeVerificationView.removeBarcodeField(pos)
            }
        }
    }

    override fun getItemCount(): Int {
        return barcodeFields.size
    }

    /**
     * Looks up the four child views once per inflated row, so binding only reads these fields.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val etFieldName: AppCompatEditText = itemView.findViewById(R.id.etBarcodeFieldName)
        val etFieldValue: AppCompatEditText = itemView.findViewById(R.id.etBarcodeFieldValue)
        val ivIsVerified: AppCompatImageView = itemView.findViewById(R.id.ivIsVerified)
        val ivDeleteBarcodeField: AppCompatImageView = itemView.findViewById(R.id.ivDeleteBarcodeField)
    }
}
