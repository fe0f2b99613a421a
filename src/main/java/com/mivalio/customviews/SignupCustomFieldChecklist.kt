package com.mivalio.customviews

import android.app.Activity
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mivalio.R
import com.mivalio.models.userdata.Item
import java.util.Locale

/**
 * Builds one signup checklist field: a tick box per entry of the item's data, each entry a map
 * with its "value" text and its "check" state, which a tick writes back.
 */
class SignupCustomFieldChecklist(private val activity: Activity) : Item.Listener {
    /**
     * Inflated once per instance, so every call to render refills this same view.
     */
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.row_signup_checklist, null)

    fun render(item: Item): View {
        item.setListener(this)
        val displayName = item.displayName.replace("_", " ")
        // Only the first letter is capitalised and the rest lowercased, e.g. "FIRST_NAME" is shown
        // as "First name".
        val label = SpannableStringBuilder(displayName.substring(0, 1).uppercase(Locale.getDefault()) + displayName.substring(1).lowercase(Locale.getDefault()))
        if (item.required == 1) {
            val start = label.length
            label.append("*")
            // The span covers only the appended asterisk, so only the "*" of a required field is
            // red.
            label.setSpan(ForegroundColorSpan(Color.RED), start, label.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        view.findViewById<TextView>(R.id.tvLabel).text = label
        val llChecklistEntries = view.findViewById<LinearLayout>(R.id.llChecklistEntries)
        CustomFieldCheckList.addEntries(activity, item, llChecklistEntries)
        return view
    }

    override fun getView(): Any {
        return this
    }
}
