package com.mivalio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R

import java.util.ArrayList
import java.util.Locale

/**
 * Rows of the bottom sheet chooser. The full list is kept apart from the shown one, so filtering
 * can always start again from every option; the current choice carries a tick.
 */
class BottomSheetAdapter(
    private val onItemListener: OnItemListener,
    private val dataList: List<String>,
    private val selectedOption: String?
) : RecyclerView.Adapter<BottomSheetAdapter.ViewHolder>() {

    private var shownList: List<String> = dataList

    /**
     * Fills filterList with the options containing the text, ignoring case, and shows only those;
     * empty text shows every option again.
     */
    fun filter(filterList: ArrayList<String>, text: String) {
        // The search is trimmed and lower-cased; empty text matches every option, since
        // contains("") is true.
        val searchText = text.trim().toLowerCase(Locale.getDefault())
        for (option in dataList) {
            if (option.toLowerCase(Locale.getDefault()).contains(searchText)) {
                // The caller's list is added to, not cleared, so entries already in it stay shown.
                filterList.add(option)
            }
        }
        // The caller's list itself becomes the shown list.
        shownList = filterList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_bottom_sheet_option, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = shownList[position]
        holder.tvOptionValue.text = option
        // INVISIBLE keeps the tick's space, so the rows stay aligned. Options equal to the choice
        // all get the tick.
        holder.ivOptionSelected.visibility = if (option == selectedOption) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            onItemListener.onValueSelected(option)
        }
    }

    override fun getItemCount(): Int {
        return shownList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvOptionValue: TextView = itemView.findViewById(R.id.tvOptionValue)
        val ivOptionSelected: AppCompatImageView = itemView.findViewById(R.id.ivOptionSelected)
    }

    interface OnItemListener {
        fun onValueSelected(value: String)
    }
}
