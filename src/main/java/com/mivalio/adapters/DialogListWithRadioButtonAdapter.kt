/*
 * Shows a list of cancellation reasons, each with a radio-style icon that reflects its isChecked
 * flag. Tapping a row only reports its position and reason text to the OnItemCheckedListener. The
 * adapter never changes isChecked itself, so the caller must update the flags and call
 * updateAdapter to redraw.
 */
package com.mivalio.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.listener.OnItemCheckedListener
import com.mivalio.models.CancelReason

import java.util.ArrayList

class DialogListWithRadioButtonAdapter(context: Context, onItemCheckedListener: OnItemCheckedListener,
                                       private var mArrayItems:ArrayList<CancelReason>) :
        RecyclerView.Adapter<DialogListWithRadioButtonAdapter.ViewHolder>() {
    private val mContext: Context
    private var itemCheckedlistener: OnItemCheckedListener
    /**
     * This replaces the list reference and redraws every row through notifyDataSetChanged.
     */
    fun updateAdapter(updatedList: ArrayList<CancelReason>) {
        mArrayItems = updatedList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.item_dialog_with_list_and_radio_buttons, parent,
                false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mArrayItems.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvItemName.text = mArrayItems[position].reason
        // Both states set the background, so a recycled row never keeps the previous row's icon.
        if (mArrayItems[position].isChecked) {
            viewHolder.ivButtonOff.setBackgroundResource(R.drawable.ic_radio_button_on)
        } else {
            viewHolder.ivButtonOff.setBackgroundResource(R.drawable.ic_radio_button_off)
        }
        // The position is captured when the row is bound, and the reason is read from the current
        // list at the moment of the tap.
        viewHolder.itemView.setOnClickListener {
            itemCheckedlistener
                    .onItemChecked(position, mArrayItems[position].reason)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemName: TextView
        var ivButtonOff: AppCompatImageView
        init {
            tvItemName = itemView.findViewById(R.id.dialog_list_button_tv_name)
            ivButtonOff = itemView.findViewById(R.id.ivButtonOff)
        }
    }

    /**
     * This block runs after the property initializers and fills the two fields that were declared
     * without values.
     */
    init {
        mContext = context
        itemCheckedlistener = onItemCheckedListener
    }
}
