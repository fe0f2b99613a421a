/*
 * Inflates one signup row for an image field and fills it from an Item: a label built from the
 * item's display name, a horizontal strip of the files CustomFieldDocumentView.uploadedFiles finds
 * in the item, and an add button. render first registers this object as the item's listener. The
 * add button passes the item to the host SignupCustomFieldsActivity before it asks that host to
 * pick an image.
 */
package com.mivalio.customviews

import android.app.Activity
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivalio.R
import com.mivalio.activity.SignupCustomFieldsActivity
import com.mivalio.adapters.CustomFieldDocumentAdapter
import com.mivalio.models.userdata.Item
import java.util.Locale

/**
 * Builds one signup image field: the uploaded images of the item's data (a list of their URLs)
 * and a button that asks the host screen to pick and upload another.
 */
class SignupCustomFieldImageView(private val activity: Activity) : Item.Listener {
    /**
     * Inflated once, without a parent, when the object is built; every call to render fills and
     * returns this same view.
     */
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.row_signup_image, null)

    fun render(item: Item): View {
        item.setListener(this)
        val displayName = item.displayName.replace("_", " ")
        // Underscores become spaces, then the first character is upper-cased and the rest
        // lower-cased in the default locale, so "ID_PROOF" gives "Id proof"; substring(0, 1) needs
        // a display name of at least one character.
        val label = SpannableStringBuilder(displayName.substring(0, 1).uppercase(Locale.getDefault()) + displayName.substring(1).lowercase(Locale.getDefault()))
        // A required field (required == 1) gets a trailing asterisk, coloured red by a span that
        // covers only that character.
        if (item.required == 1) {
            val start = label.length
            label.append("*")
            label.setSpan(ForegroundColorSpan(Color.RED), start, label.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        view.findViewById<TextView>(R.id.tvLabel).text = label
        val images = CustomFieldDocumentView.uploadedFiles(item)
        val rvSignupImages = view.findViewById<RecyclerView>(R.id.rvSignupImages)
        rvSignupImages.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // The adapter receives the host as a SignupCustomFieldsActivity, or null when the activity
        // is of any other kind.
        rvSignupImages.adapter = CustomFieldDocumentAdapter(activity, images, activity as? SignupCustomFieldsActivity, item)
        val btnAddSignupImage = view.findViewById<View>(R.id.btnAddSignupImage)
        // The button is hidden for read-only items and for hosts that cannot pick images, so the
        // cast in the click handler below is only reached with a SignupCustomFieldsActivity.
        btnAddSignupImage.visibility = if (item.isReadOnly || activity !is SignupCustomFieldsActivity) View.GONE else View.VISIBLE
        btnAddSignupImage.setOnClickListener {
            (activity as SignupCustomFieldsActivity).setCustomFieldPosition(item)
            activity.pickImage()
        }
        return view
    }

    override fun getView(): Any {
        return this
    }
}
