/*
 * Binds each category's name and icon background. The row matching
 * TaxiHomeActivity.selectedCategoryPos, read from the host at bind time, gets the accent colour
 * and oval. A tap passes the row's current position to onCategorySelected, together with whether
 * it differs from the selection. The adapter never stores or changes the selection itself.
 */
package com.mivalio.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.activity.TaxiHomeActivity
import com.mivalio.models.userdata.Category

/**
 * The taxi categories of the home screen. The selection lives in the host's selectedCategoryPos;
 * a tap hands the row to the host, which draws that category's taxis and refreshes this list.
 */
class CategoryListAdapter(private val activity: Activity, private val categoryList: MutableList<Category>) :
        RecyclerView.Adapter<CategoryListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_taxi_category, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The constructor accepts any Activity, but binding casts it to TaxiHomeActivity, so this
        // list works only inside that screen.
        val taxiHomeActivity = activity as TaxiHomeActivity
        val isSelected = position == taxiHomeActivity.selectedCategoryPos
        holder.tvTaxiCategoryName.text = categoryList[position].categoryName
        holder.tvTaxiCategoryName.setTextColor(ContextCompat.getColor(activity,
                if (isSelected) R.color.colorAccent else R.color.primary_text_color))
        holder.ivTaxiCategoryIcon.setBackgroundResource(
                if (isSelected) R.drawable.accent_oval else R.drawable.oval_category_unselected)
        holder.itemView.setOnClickListener {
            // adapterPosition is read at tap time rather than bind time, so a row that has moved
            // since binding reports where it is now.
            val selectedPosition = holder.adapterPosition
            // The flag is false when the selected row is tapped again; for example, with selection
            // 2, a tap on row 2 passes false.
            taxiHomeActivity.onCategorySelected(selectedPosition,
                    selectedPosition != taxiHomeActivity.selectedCategoryPos)
        }
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivTaxiCategoryIcon: AppCompatImageView = itemView.findViewById(R.id.ivTaxiCategoryIcon)
        val tvTaxiCategoryName: TextView = itemView.findViewById(R.id.tvTaxiCategoryName)
    }
}
