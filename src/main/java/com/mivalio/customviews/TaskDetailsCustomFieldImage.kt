package com.mivalio.customviews

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.activity.TaskDetailsActivity
import com.mivalio.adapters.CustomFieldDocumentAdapter
import com.mivalio.appdata.Constants
import com.mivalio.models.ImageListItem
import com.mivalio.models.userdata.Item

import java.util.Locale

/**
 * An image field on the task details screen: the images of the item's data (a list of their
 * URLs), opened on a tap and never deleted; a field without images shows "-".
 */
class TaskDetailsCustomFieldImage(private val activity: TaskDetailsActivity, private val context: Context) {

    private val view: View = LayoutInflater.from(context).inflate(R.layout.layout_custom_field_files, null)

    fun renderImages(item: Item): View {
        view.findViewById<TextView>(R.id.tvCustomFieldFilesLabel).text =
                item.displayName.replace("_", " ").substring(0, 1).uppercase(Locale.getDefault()) +
                        item.displayName.replace("_", " ").substring(1).lowercase(Locale.getDefault())
        val images = ArrayList<ImageListItem>()
        (item.data as? List<*>)?.forEach { url ->
            images.add(ImageListItem().apply {
                serverUrl = url.toString()
                event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
            })
        }
        val rvCustomFieldFiles = view.findViewById<RecyclerView>(R.id.rvCustomFieldFiles)
        rvCustomFieldFiles.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rvCustomFieldFiles.adapter = CustomFieldDocumentAdapter(activity, images, null, item)
        view.findViewById<View>(R.id.tvNoCustomFieldFiles).visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
        return view
    }
}
