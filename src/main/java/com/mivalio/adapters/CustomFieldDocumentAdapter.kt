/*
 * Binds a horizontal list of attached documents for one custom field, showing an image thumbnail
 * or a file-type icon for each entry, plus a display name and a delete control. Each row's path or
 * address comes from its ImageListItem. Tapping the thumbnail opens a local file in a viewer app,
 * or hands a remote address to any app that handles it. Deleting goes through checkDeleteStatus,
 * which blocks while the row's event is busy and otherwise asks for confirmation in a dialog
 * before passing the Item and position to the CustomFieldListener.
 */
package com.mivalio.adapters

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.mivalio.R
import com.mivalio.dialog.OptionsDialog
import com.mivalio.listener.CustomFieldListener
import com.mivalio.models.ImageListItem
import com.mivalio.models.userdata.Item
import com.mivalio.plugin.RoundedCornerTransform
import com.mivalio.utility.Log
import com.mivalio.utility.Utils

import java.io.File
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.util.ArrayList

/**
 * imagesList is stored as given rather than copied, so whoever changes it must call a RecyclerView
 * notify method afterwards. item may be null, in which case the delete control stays visible and
 * the listener receives null.
 */
class CustomFieldDocumentAdapter(private val activity: Activity, private val imagesList: ArrayList<ImageListItem>,
                                 private val customFieldListener: CustomFieldListener?, private val item: Item?) : RecyclerView.Adapter<CustomFieldDocumentAdapter.ViewHolder>() {
    private val TAG = CustomFieldDocumentAdapter::class.java.name

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.horizontal_scroll_document_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = imagesList.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // urlOrPath is chosen by Utils.assign from serverUrl and imageUrl, and this one string
        // drives the icon, the name and the click handler below.
        val urlOrPath = Utils.assign(imagesList[position]?.serverUrl, imagesList[position]?.imageUrl)
        Log.e(TAG, "Server url :: $urlOrPath")
        when {
            // Only lower-case suffixes match, so "photo.JPG" falls to the placeholder branch.
            // Images starting with http or https load from the network, and anything else is
            // loaded as a file path.
            urlOrPath.endsWith(".jpeg") || urlOrPath.endsWith(".jpg") || urlOrPath.endsWith(".png") -> {
                if (urlOrPath.startsWith("https://") || urlOrPath.startsWith("http://")) {
                    Picasso.get()
                            .load(urlOrPath)
                            .placeholder(R.drawable.ic_image_placeholder)
                            .transform(RoundedCornerTransform())
                            .into(viewHolder.imgSnapshot)
                } else {
                    Picasso.get()
                            .load(File(urlOrPath))
                            .placeholder(R.drawable.ic_image_placeholder)
                            .transform(RoundedCornerTransform())
                            .into(viewHolder.imgSnapshot)
                }
            }
            // endsWith compares the whole suffix, so ".doc" does not match "report.docx" and the
            // order of these document cases does not matter.
            urlOrPath.endsWith(".pdf") -> {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pdf)
            }
            urlOrPath.endsWith(".csv") -> {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_csv)
            }
            urlOrPath.endsWith(".doc") -> {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_doc)
            }
            urlOrPath.endsWith(".docx") -> {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_docx)
            }
            urlOrPath.endsWith(".ppt") -> {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_ppt)
            }
            urlOrPath.endsWith(".pptx") -> {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_pptx)
            }
            urlOrPath.endsWith(".xls") -> {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xls)
            }
            urlOrPath.endsWith(".xlsx") -> {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_xlsx)
            }
            urlOrPath.endsWith(".txt") -> {
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_doc_txt)
            }
            else -> {
                // Any other suffix, or none at all, shows the generic placeholder.
                viewHolder.imgSnapshot.setImageResource(R.drawable.ic_image_placeholder)
            }
        }
        // Derive a display name from the last part of the uploaded file's URL
        if (Utils.hasData(urlOrPath) && urlOrPath.contains("https://") && urlOrPath.contains("/")) {
            var documentName = urlOrPath.substring(urlOrPath.lastIndexOf("/") + 1)
            if (Utils.isEmpty(documentName) && urlOrPath.lastIndexOf("-") != -1) {
                documentName = urlOrPath.substring(urlOrPath.lastIndexOf("-") + 1)
            }
            if (Utils.isEmpty(documentName)) {
                // If no "-" was found either, the text after the last "_" is used. When there is
                // no "_", lastIndexOf returns -1, so the start index becomes 0 and the whole
                // string is used.
                documentName = urlOrPath.substring(urlOrPath.lastIndexOf("_") + 1)
            }
            Log.e(TAG, documentName)
            viewHolder.tvName.text = documentName.replace("_", " ")
        } else {
            if (Utils.internetCheck(activity)) {
                viewHolder.tvName.text = activity.getString(R.string.loading)
            } else {
                viewHolder.tvName.text = Utils.assign(imagesList[position]?.caption)
                        .replace("_", " ")
            }
        }


        viewHolder.imgSnapshot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    // A false result from Utils.preventMultipleClicks drops this tap.
                    if (!Utils.preventMultipleClicks()) return
                    val file = File(urlOrPath)
                    // A file that exists on the device is opened with a MIME type taken from its
                    // extension. Otherwise the string is treated as a web address.
                    if (file.exists()) {
                        val myMime = MimeTypeMap.getSingleton()
                        val newIntent = Intent(Intent.ACTION_VIEW)
                        val mimeType = myMime.getMimeTypeFromExtension(Utils.fileExt(urlOrPath))
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                newIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                newIntent.setDataAndType(FileProvider.getUriForFile(activity, "com.customer.fastfasta.provider", file), mimeType)
                            } else {
                                newIntent.setDataAndType(Uri.fromFile(file), mimeType)
                            }
                            activity.startActivity(newIntent)
                        } catch (e: ActivityNotFoundException) {
                            // This is shown when no installed app handles the MIME type.
                            Toast.makeText(activity, "No application to view this type of file.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Converting through URL and then toURI checks the syntax. A malformed
                        // address raises one of the exceptions caught below, and the tap then has
                        // no visible effect.
                        val uri = Uri.parse(URL(urlOrPath).toURI().toString())
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
                        activity.startActivity(browserIntent)
                    }
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
            }
        })
        // Read-only fields hide the delete control, and a null item counts as editable.
        viewHolder.llDeleteImage.visibility = if (item?.isReadOnly == true) View.GONE else View.VISIBLE
        viewHolder.llDeleteImage.setOnClickListener {
            // The position used here is the one captured when the row was bound.
            checkDeleteStatus(position)
        }
    }

    /**
     * The three views are looked up once per holder, so rebinding reuses them.
     */
    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot: ImageView
        val llDeleteImage: LinearLayout
        val tvName: TextView

        init {
            imgSnapshot = snapshotView.findViewById(R.id.imgSnapshot)
            llDeleteImage = snapshotView.findViewById(R.id.llDeleteImage)
            tvName = snapshotView.findViewById(R.id.tvName)
        }
    }

    private fun checkDeleteStatus(position: Int) {
        // An entry without an event raises NullPointerException here, so every item needs an event
        // before delete is tapped.
        val actionEvent = imagesList[position]?.event
        if (actionEvent == null) {
            throw NullPointerException()
        } else if (!actionEvent.isIdle) {
            // A busy event blocks deletion. Its message has "..." removed and is wrapped, so
            // "Uploading..." becomes "Please wait: Uploading is in progress...".
            val value = actionEvent.getMessage(activity)
            var message = "Please wait: ${value.replace("...", "")} is in progress..."
            Utils.snackBar(activity, message, 2)
        } else {
            OptionsDialog.Builder(activity)
                    .message(R.string.delete_this_document_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            // The Item is passed first and the row index second, and both calls
                            // are skipped when no listener was given.
                            customFieldListener?.setCustomFieldPosition(item)
                            customFieldListener?.deleteCustomFieldDocument(position)
                        }


                        // Cancelling leaves the list unchanged.
                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        }
                    })
                    .build()
                    .show()
        }
    }


}
