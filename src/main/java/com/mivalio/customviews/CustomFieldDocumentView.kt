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
 * A document field: one tile per uploaded document of the item's data (a list of their URLs).
 * Mode 0 is a form, where the listener deletes documents; mode 1 is the task details screen,
 * where a field without documents shows "-".
 */
class CustomFieldDocumentView(private val activity: Activity, private val customFieldListener: CustomFieldListener?,
                              private val mode: Int) : Item.Listener {

    private val view: View = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_files, null)

    fun render(item: Item): View {
        item.listener = this
        view.findViewById<TextView>(R.id.tvCustomFieldFilesLabel).text =
                item.displayName.replace("_", " ").substring(0, 1).uppercase(Locale.getDefault()) +
                        item.displayName.replace("_", " ").substring(1).lowercase(Locale.getDefault())
        val documents = uploadedFiles(item)
        val rvCustomFieldFiles = view.findViewById<RecyclerView>(R.id.rvCustomFieldFiles)
        // The tiles scroll in a horizontal row.
        rvCustomFieldFiles.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvCustomFieldFiles.adapter = CustomFieldDocumentAdapter(activity, documents, customFieldListener, item)
        // Only mode 1 shows "-", and only for an empty field. Every other mode hides it.
        view.findViewById<View>(R.id.tvNoCustomFieldFiles).visibility =
                if (mode == 1 && documents.isEmpty()) View.VISIBLE else View.GONE
        return view
    }

    override fun getView(): Any {
        return this
    }

    companion object {
        /** The uploaded files of the item's data (a list of their URLs), as tiles of the file adapter. */
        fun uploadedFiles(item: Item): ArrayList<ImageListItem> {
            // Data that is not a list gives no tiles, so mode 1 shows "-".
            val files = ArrayList<ImageListItem>()
            (item.data as? List<*>)?.forEach { url ->
                files.add(ImageListItem().apply {
                    // A null entry becomes the text "null".
                    serverUrl = url.toString()
                    // These URLs come from the saved data, so every tile is marked as already
                    // uploaded.
                    event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED
                })
            }
            return files
        }
    }
}
