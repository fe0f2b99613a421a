package com.mivalio.customviews

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.mivalio.R
import com.mivalio.models.userdata.Item
import com.mivalio.models.userdata.UserData
import com.mivalio.utility.Utils

import java.util.Locale

class TaskDetailsCustomField(
    private val context: Context,
    private val userData: UserData?
) {

    private val TAG: String = TaskDetailsCustomField::class.java.simpleName

    /**
     * Inflated once with a null parent, so the caller must attach the returned view; a later
     * render on this instance rewrites this same view.
     */
    private val view: View =
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.layout_custom_field_task_details, null
        )

    private val tvLabel = view.findViewById<TextView>(com.customer.fastfasta.R.id.tvLabel)
    private val tvPlaceHolder = view.findViewById<TextView>(R.id.tvPlaceHolder)
    private val vCustomFieldIcon = view.findViewById<ImageView>(R.id.vCustomFieldIcon)

    fun render(customField: Item): View {
        // Colour, listener and clickability are reset first because an earlier render on this
        // instance may have turned the value into a link.
        tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
        tvPlaceHolder.setOnClickListener(null)
        tvPlaceHolder.isClickable = false
        if (customField.dataType.equals("Checkbox", true)) {
            tvLabel.visibility = View.GONE
            // Underscores become spaces, then the first character is upper-cased and the rest
            // lower-cased, so "DUE_DATE" becomes "Due date"; an empty displayName makes
            // substring(0, 1) throw.
            tvPlaceHolder.text = "${
                customField.displayName.replace(
                    "_", " "
                ).substring(0, 1).uppercase(Locale.getDefault())
            }${customField.displayName.replace("_", " ").substring(1).lowercase(Locale.getDefault())}"
            tvPlaceHolder.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.text_size_normal)
            )
            // "-" stands in when the field has no data
            val customFieldData = Utils.assign(
                customField.fleetData,
                if (customField.data.toString().isEmpty()) "-" else customField.data.toString(),
            )
            // Only a case-insensitive "true" counts as checked; any other value, including the "-"
            // fallback, hides both the text and the icon.
            if (customFieldData.equals("true", true)) {
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_ticked)
            } else {
                vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_unticked)
            }
            tvPlaceHolder.visibility = if (customFieldData.equals("true", true)) View.VISIBLE else View.GONE
            vCustomFieldIcon.visibility = if (customFieldData.equals("true", true)) View.VISIBLE else View.GONE
        } else {
            tvLabel.visibility = View.VISIBLE
            tvPlaceHolder.visibility = View.VISIBLE
            vCustomFieldIcon.visibility = View.GONE
            tvPlaceHolder.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(R.dimen.text_size_large)
            )
            tvLabel.text = "${
                customField.displayName.replace(
                    "_", " "
                ).substring(0, 1).uppercase(Locale.getDefault())
            }${customField.displayName.replace("_", " ").substring(1).lowercase(Locale.getDefault())}"
            // Matched case-insensitively against the raw displayName, so "Task_Details" with an
            // underscore does not match.
            if (customField.displayName.equals("task details", true)) {
                // Swaps the task_en string inside the label for what Utils.getCallTaskAs returns
                // for this user, then passes the result through Utils.capitaliseWords.
                tvLabel.text = Utils.capitaliseWords((tvLabel.text.toString()).replace(context.getString(R.string.task_en), Utils.getCallTaskAs(userData, true, true)))
            }
            val customFieldData = Utils.assign(
                customField.fleetData, if (customField.data.toString()
                        .isEmpty()
                ) "-" else customField.data.toString()
            )
            tvPlaceHolder.text = customFieldData
            // Unlike the Checkbox test, this comparison is case-sensitive, so a dataType of "url"
            // is shown as plain text.
            if (customField.dataType == "URL") {
                if (customFieldData.startsWith("http://") || customFieldData.startsWith("https://")) {
                    tvPlaceHolder.setTextColor(Color.parseColor("#2196FF"))
                    tvPlaceHolder.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            try {
                                // Any failure to open the link, such as no app handling the VIEW
                                // intent, is swallowed and the tap does nothing.
                                context.startActivity(
                                    Intent(
                                        "android.intent.action.VIEW",
                                        Uri.parse(customFieldData)
                                    )
                                )
                            } catch (ignored: Exception) {

                            }
                        }
                    })
                }
            }
        }
        return view
    }
}
