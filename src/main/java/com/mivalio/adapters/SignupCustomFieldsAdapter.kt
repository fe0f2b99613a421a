/*
 * Binds the labels of signup custom fields into a list. Whether a label shows comes from the
 * signup template at the same index in the user data, so the template list must line up with
 * dataList. The label text comes from dataList: its display name with underscores turned into
 * spaces and the first letter upper-cased.
 */
package com.mivalio.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.appdata.Keys
import com.mivalio.models.userdata.Item
import com.mivalio.models.userdata.UserData

import java.util.Locale

class SignupCustomFieldsAdapter(private val activity: Activity, private val dataList: List<Item>, private val userData: UserData?) : RecyclerView.Adapter<SignupCustomFieldsAdapter.ViewHolder>(), Keys.Extras, Keys.MetaDataKeys {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCustomField: TextView = itemView.findViewById(R.id.tvCustomField)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignupCustomFieldsAdapter.ViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.list_item_signup_custom_fields, parent, false)
        return ViewHolder(view)
    }

    /**
     * userData and its data must be non-null here, or the non-null assertion throws.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var displayName: String
        val adapterPos: Int = holder.adapterPosition
        // A row is hidden when its template entry isn't flagged to show or when its data type is
        // "Barcode"; every other row is visible.
        if (userData?.data!!.signupTemplateData[position].isShow) {
            if (userData.data!!.signupTemplateData[position].dataType == "Barcode") {
                holder.tvCustomField.visibility = View.GONE
            } else {
                holder.tvCustomField.visibility = View.VISIBLE
            }
        } else {
            holder.tvCustomField.visibility = View.GONE
        }
        // The text is still set on hidden rows. For example, "first_name" becomes "first name" and
        // then "First name".
        displayName = dataList[adapterPos].getDisplayName().replace("_", " ")
        // Needs a non-empty display name, because substring(1) on an empty string throws.
        displayName = displayName.substring(0, 1).uppercase(Locale.getDefault()) + displayName.substring(1)
        holder.tvCustomField.text = displayName
    }

    override fun getItemCount(): Int {
        return dataList.size
    }
}
