/*
 * Shows a non-cancellable dialog with a header and two radio rows, and reports which row was
 * chosen to an OnDisableSelectedListener. show builds the dialog, stores its views in lateinit
 * fields and registers this object as click handler for both rows and both buttons; onClick drives
 * the rest. Submit stays dimmed and unclickable until a row is tapped. After that it passes
 * isDisable to apiAddExceptions and dismisses, while Cancel dismisses without calling the
 * listener.
 */
package com.mivalio.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.mivalio.R
import com.mivalio.listener.OnDisableSelectedListener

class DialogWithListAndRadioButton(private val mContext: Context) : View.OnClickListener {
    private var mDialog: Dialog? = null
    private val dimAmount = .6f
    /**
     * True when the disable row was last picked, false for the cancel-selected row or before any
     * pick.
     */
    private var isDisable = false
    private lateinit var btnOk: Button
    private lateinit var onDisableSelectedListener: OnDisableSelectedListener
    private lateinit var ivRadioDisable: ImageView
    private lateinit var ivRadioCancelSelected: ImageView

    fun show(
        header: String,
        onDisableSelectedListener: OnDisableSelectedListener
    ) {
        // Any exception while building or showing the dialog is printed and swallowed, so the
        // caller gets no signal that nothing appeared.
        try {
            this.onDisableSelectedListener = onDisableSelectedListener
            mDialog = Dialog(mContext)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.setContentView(R.layout.dialog_with_list_and_radio_buttons)
            mDialog!!.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            mDialog!!.window!!.attributes.dimAmount = dimAmount
            mDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) // Dim
            // Back presses and outside touches cannot close the dialog, so only the two buttons
            // dismiss it.
            mDialog!!.setCancelable(false)
            mDialog!!.setCanceledOnTouchOutside(false)
            val tvHeader = mDialog!!.findViewById<TextView>(R.id.dialog_radio_buttons_tv_header)
            val btnCancel =
                mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_cancel)
            btnOk = mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_ok)
            val rlDisableOnly = mDialog!!.findViewById<RelativeLayout>(R.id.rlDisableOnly)
            val rlCancelSelected =
                mDialog!!.findViewById<RelativeLayout>(R.id.rlCancelSelected)
            ivRadioDisable = mDialog!!.findViewById<ImageView>(R.id.ivRadioDisable)
            ivRadioCancelSelected = mDialog!!.findViewById<ImageView>(R.id.ivRadioCancelSelected)
            rlCancelSelected.setOnClickListener(this)
            rlDisableOnly.setOnClickListener(this)

            btnOk.text = mContext.getString(R.string.submit)
            btnOk.setOnClickListener(this)
            btnCancel.text = mContext.getString(R.string.cancel)
            btnCancel.setOnClickListener(this)
            // Must follow setOnClickListener, which marks the view clickable again; the 0.6 alpha
            // is the only visual sign of the disabled state.
            btnOk.isClickable = false
            btnOk.alpha = 0.6f

            // An empty header hides the header view rather than leaving a blank row.
            if(header.isEmpty()) {
                tvHeader.visibility = View.GONE
            } else {
                tvHeader.text = header
            }
            mDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Convenience factory, used as with(context).show(header, listener).
         */
        fun with(context: Context): DialogWithListAndRadioButton {
            return DialogWithListAndRadioButton(context)
        }
    }

    /**
     * Relies on show having run first, since the lateinit views and listener are only assigned
     * there.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.dialog_radio_buttons_btn_cancel -> {
                mDialog?.dismiss()
            }
            R.id.dialog_radio_buttons_btn_ok -> {
                // Reports true for the disable row and false for the cancel-selected row, then
                // closes the dialog.
                if(isDisable) {
                    onDisableSelectedListener.apiAddExceptions(isDisable)
                    mDialog!!.dismiss()
                } else {
                    onDisableSelectedListener.apiAddExceptions(isDisable)
                    mDialog!!.dismiss()
                }
            }
            // Picking a row enables Submit and swaps the radio images so exactly one row looks
            // selected.
            R.id.rlDisableOnly -> {
                isDisable = true
                btnOk.alpha = 1f
                btnOk.isClickable = true
                ivRadioDisable.setImageResource(R.drawable.ic_radio_on)
                ivRadioCancelSelected.setImageResource(R.drawable.ic_radio_button_off)
            }
            R.id.rlCancelSelected -> {
                isDisable = false
                btnOk.isClickable = true
                btnOk.alpha = 1f

                ivRadioCancelSelected.setImageResource(R.drawable.ic_radio_on)
                ivRadioDisable.setImageResource(R.drawable.ic_radio_button_off)
            }
        }
    }
}
