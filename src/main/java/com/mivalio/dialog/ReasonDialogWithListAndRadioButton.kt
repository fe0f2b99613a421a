/*
 * Shows a modal dialog with a single-choice list of cancel reasons, plus one extra item appended
 * last whose selection reveals a text field, and reports the final choice to a caller-supplied
 * listener. show() builds the dialog, appends the extra item to the given list and registers this
 * object as the adapter's listener, with submit starting dimmed and unclickable. The adapter calls
 * onItemChecked, which keeps exactly one item checked, toggles the text field and enables submit.
 * onClick then forwards the selection or a cancel and dismisses, while afterTextChanged removes
 * the red error background once text is typed. show() must run before any callback, because they
 * read the lateinit fields it sets.
 */
package com.mivalio.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.adapters.DialogListWithRadioButtonAdapter
import com.mivalio.listener.OnItemCheckedListener
import com.mivalio.models.CancelReason
import com.mivalio.plugin.LinearLayoutManagerWithSmoothScroller
import com.mivalio.utility.Utils

class ReasonDialogWithListAndRadioButton(context: Context) : OnItemCheckedListener, View.OnClickListener,
    TextWatcher {

    private val dimAmount = 0.6f
    private var mContext: Context
    private var mDialog: Dialog? = null
    private lateinit var mDialogWithListAndRadioButtonAdapter: DialogListWithRadioButtonAdapter
    private lateinit var listItems: ArrayList<CancelReason>

    private lateinit var etOther: EditText
    private lateinit var scrollView: NestedScrollView

    /**
     * -1 means nothing is chosen yet; submit stays unclickable until onItemChecked replaces it
     * with a real position.
     */
    private var mSelectedPos = -1
    private var mSelectedText = ""
    private lateinit var onItemCheckedListener: OnItemCheckedListener

    init {
        mContext = context
    }

    companion object {
        fun with(context: Context) = ReasonDialogWithListAndRadioButton(context)
    }

    fun show(
        header: String,
        listItems: ArrayList<CancelReason>,
        onItemCheckedListener: OnItemCheckedListener
    ) {
        // Any exception during setup is only printed, so the dialog simply does not appear and the
        // listener is never called.
        try {
            this.onItemCheckedListener = onItemCheckedListener
            val cancelOther = CancelReason().apply {
                this.isChecked = false
                this.reason = mContext.getString(R.string.other_new)
            }
            // This adds to the caller's own list object, so calling show again with the same list
            // appends a second extra item.
            listItems.add(cancelOther)
            this.listItems = listItems
            mDialog = Dialog(mContext)
            mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            mDialog!!.setContentView(R.layout.reason_dialog_with_list_and_radio_buttons)
            mDialog!!.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Together with FLAG_DIM_BEHIND, this darkens the screen behind the dialog by the 0.6
            // factor.
            mDialog!!.window!!.attributes.dimAmount = dimAmount
            mDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            mDialog!!.setCancelable(false)
            mDialog!!.setCanceledOnTouchOutside(false)

            val tvHeader = mDialog!!.findViewById<TextView>(R.id.dialog_radio_buttons_tv_header)
            val btnCancel = mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_cancel)
            val btnOk = mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_ok)
            btnOk.text = mContext.getString(R.string.submit)
            btnCancel.text = mContext.getString(R.string.discard)
            etOther = mDialog!!.findViewById(R.id.etOther)
            scrollView = mDialog!!.findViewById(R.id.scrollView)
            btnOk.setOnClickListener(this)
            btnCancel.setOnClickListener(this)
            // This must come after setOnClickListener, which marks the view clickable again.
            btnOk.isClickable = false
            btnOk.alpha = 0.6f
            etOther.addTextChangedListener(this)
            // Lets the text field scroll on its own inside the scroll view while it is touched.
            etOther.setOnTouchListener { v, event ->
                if (v.id == R.id.etOther) {
                    // The parent may intercept again only on ACTION_UP, so a drag inside the field
                    // scrolls its text rather than the surrounding list.
                    v.parent.requestDisallowInterceptTouchEvent(true);
                    when (event.action and MotionEvent.ACTION_MASK) {
                        MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(
                            false
                        );
                    }
                }
                // Returning false leaves the event for the EditText's own handling, such as focus
                // and cursor placement.
                false
            }
            val rvList = mDialog!!.findViewById<RecyclerView>(R.id.dialog_radio_buttons_rv_list)
            rvList.itemAnimator = DefaultItemAnimator()
            rvList.layoutManager = LinearLayoutManagerWithSmoothScroller(mContext)
            if (TextUtils.isEmpty(header))
                tvHeader.visibility = View.GONE
            else
                tvHeader.text = header
            mDialogWithListAndRadioButtonAdapter = DialogListWithRadioButtonAdapter(
                mContext,
                this,
                listItems
            )
            mDialogWithListAndRadioButtonAdapter.notifyDataSetChanged()
            rvList.adapter = mDialogWithListAndRadioButtonAdapter
            mDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onItemChecked(checkedItemPosition: Int, checkedItemText: String) {
        val btnOk = mDialog!!.findViewById<Button>(R.id.dialog_radio_buttons_btn_ok)
        btnOk.alpha = 1f
        btnOk.isClickable = true
        // The appended item is always last. For example, with three caller reasons the size is 4,
        // so position 3 shows the text field.
        if (checkedItemPosition == listItems.size - 1) {
            etOther.visibility = View.VISIBLE
        } else {
            etOther.visibility = View.GONE
            // The cast requires show to have been given an Activity context, or this throws
            // ClassCastException.
            Utils.hideSoftKeyboard(mContext as Activity, etOther)
            // Posting defers the scroll until layout has collapsed the hidden field, so it scrolls
            // to the new bottom.
            scrollView.post(Runnable {
                scrollView.fullScroll(View.FOCUS_DOWN)
            })
        }
        // This enforces single choice by clearing every other flag; if the tapped item was already
        // checked, the flags stay unchanged.
        if (listItems[checkedItemPosition].isChecked.not()) {
            listItems[checkedItemPosition].isChecked = true
            for (i in 0 until listItems.size) {
                if (i != checkedItemPosition)
                    listItems[i].isChecked = false
            }
        }
        mSelectedPos = checkedItemPosition
        mSelectedText = checkedItemText
        // This pushes the updated checked flags back to the adapter so the radio states redraw.
        mDialogWithListAndRadioButtonAdapter.updateAdapter(listItems)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.dialog_radio_buttons_btn_cancel -> {
                mDialog!!.dismiss()
                onItemCheckedListener.onCancel()
            }

            R.id.dialog_radio_buttons_btn_ok -> {
                // For the last item, empty text marks the field red and keeps the dialog open;
                // otherwise the typed text replaces the item label as the reported text.
                if (mSelectedPos == listItems.size - 1) {
                    if (Utils.isEmpty(etOther)) {
                        etOther.setBackgroundResource(R.drawable.edit_box_red)
                    } else {
                        mSelectedText = etOther.text.toString()
                        Utils.hideSoftKeyboard(mContext as Activity, etOther)
                        onItemCheckedListener.onItemChecked(mSelectedPos, mSelectedText)
                        mDialog!!.dismiss()
                    }
                } else {
                    // This reports the position and label that the adapter last passed to
                    // onItemChecked.
                    onItemCheckedListener.onItemChecked(mSelectedPos, mSelectedText)
                    mDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Required by OnItemCheckedListener; this class takes no action when it is called.
     */
    override fun onCancel() {

    }

    /**
     * notifies when text field gets changed.
     *
     * @param s     text value.
     * @param start start.
     * @param count count.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * notifies when text field is going to change.
     *
     * @param s     text value.
     * @param start start.
     * @param count count.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * notifies when text field has changed.
     *
     * @param s text value.
     */
    override fun afterTextChanged(s: Editable?) {
        // This clears the red error background set in onClick once any text exists; deleting back
        // to empty does not make it red again.
        if (s != null && s.isNotEmpty()) {
            etOther.setBackgroundResource(R.drawable.edit_box)
        }
    }
}
