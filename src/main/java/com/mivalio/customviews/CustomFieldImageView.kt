package com.mivalio.customviews

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.adapters.CustomFieldDocumentAdapter
import com.mivalio.appdata.Constants
import com.mivalio.listener.CustomFieldListener
import com.mivalio.models.ImageListItem
import com.mivalio.models.userdata.Item

import java.util.Locale

/**
 * An image field of a task form: the uploaded images of the item's data (a list of their URLs),
 * each deleted through the listener.
 */
class CustomFieldImageView(private val activity: Activity, private val customFieldListener: CustomFieldListener?) :
        Item.Listener {

    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_files, null)

    fun render(item: Item): View {
        item.listener = this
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
        rvCustomFieldFiles.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvCustomFieldFiles.adapter = CustomFieldDocumentAdapter(activity, images, customFieldListener, item)
        return view
    }

    override fun getView(): Any {
        return this
    }
}
