package com.mivalio.customviews

import android.app.Activity
import android.view.View

import com.mivalio.listener.CustomFieldListener
import com.mivalio.models.userdata.Item

/**
 * An image field of a task form: the uploaded images of the item's data (a list of their URLs),
 * each deleted through the listener; drawn as a document field of a form.
 */
class CustomFieldImageView(private val activity: Activity, private val customFieldListener: CustomFieldListener?) {

    fun render(item: Item): View {
        // Mode 0 lets images be deleted and never shows "-" for an empty field.
        return CustomFieldDocumentView(activity, customFieldListener, 0).render(item)
    }
}
