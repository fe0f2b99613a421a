package com.mivalio.customviews

import android.content.Context
import android.view.View

import com.mivalio.activity.TaskDetailsActivity
import com.mivalio.models.userdata.Item

/**
 * An image field on the task details screen: the images of the item's data (a list of their
 * URLs), opened on a tap and never deleted; a field without images shows "-". Drawn as a document
 * field of the details screen.
 */
class TaskDetailsCustomFieldImage(private val activity: TaskDetailsActivity, context: Context) {

    fun renderImages(item: Item): View {
        // Each call builds a new document view for the item.
        return CustomFieldDocumentView(activity, null, 1).render(item)
    }
}
