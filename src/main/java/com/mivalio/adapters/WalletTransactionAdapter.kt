/*
 * Shows a paged list of wallet transactions in a RecyclerView, where each DataItem's itemType
 * picks its row: 0 is a transaction row and 1 is a progress row. The host calls showLoading when
 * more data is wanted; it appends a progress placeholder and asks the listener for the next page.
 * removeLoading drops that placeholder once the page is handled. The isMoreLoading flag lets
 * showLoading fire once until setMore re-arms it, and updateHistory swaps in a whole new list and
 * redraws everything.
 */
package com.mivalio.adapters

import android.app.Activity
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.appdata.Keys
import com.mivalio.models.CustomerWalletModel.DataItem
import com.mivalio.utility.DateUtils

class WalletTransactionAdapter(private val activity: Activity,
                               private var transactionsList: ArrayList<DataItem>,
                               private val onLoadMoreListener: OnLoadMoreListener) : RecyclerView.Adapter<WalletTransactionAdapter.ViewHolder>(), Keys.Extras, Keys.MetaDataKeys {
    /**
     * Starts true so the first showLoading call fires; showLoading clears it and only setMore sets
     * it back.
     */
    private var isMoreLoading = true

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is the item's itemType from getItemViewType, so any value other than 0 gets the
        // progress layout.
        return if (viewType == 0) {
            val view = LayoutInflater.from(activity).inflate(R.layout.wallet_transaction_item, parent, false)
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_progress_wallet, parent, false)
            ViewHolder(view)
        }
    }

    // Appends a progress row (item type 1) and asks the listener for the next page
    fun showLoading() {
        if (isMoreLoading) {
            isMoreLoading = false
            // Posting runs the insert and the listener call on a later pass of the current
            // thread's looper, not inside the caller.
            Handler().post {
                transactionsList.add(DataItem())
                // Marking the new row as type 1 makes getItemViewType choose the progress layout
                // and makes onBindViewHolder skip it.
                transactionsList.get(transactionsList.size - 1).itemType = 1
                notifyItemInserted(transactionsList.size - 1)
                onLoadMoreListener.onLoadMore()
            }
        }
    }

    fun removeLoading() {
        // Removes nothing when the list is empty or its last row is a real transaction.
        if (transactionsList.size > 0 && transactionsList.get(transactionsList.size - 1).itemType == 1) {
            transactionsList.removeAt(transactionsList.size - 1)
            // After removeAt, size equals the removed index: with 11 rows and the placeholder at
            // index 10, size becomes 10 and row 10 is reported as removed.
            notifyItemRemoved(transactionsList.size)
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvWalletItemTime = itemView.findViewById<TextView>(R.id.tvWalletItemTime)
        val tvWalletItemDate = itemView.findViewById<TextView>(R.id.tvWalletItemDate)
        val tvWalletItemChange = itemView.findViewById<TextView>(R.id.tvWalletPaymentChange)
        val tvWalletItemClosingBalance = itemView.findViewById<TextView>(R.id.tvWalletClosingBalance)
        val tvWalletOrderId = itemView.findViewById<TextView>(R.id.tvTransactionOrderId)
        val tvAddTransaction = itemView.findViewById<TextView>(R.id.tvAddTransaction)
        val tvPaidTransaction = itemView.findViewById<TextView>(R.id.tvPaidTransaction)
        val ivTransaction = itemView.findViewById<ImageView>(R.id.ivTransaction)


    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rowItem = transactionsList[position]
        // Progress rows are left unbound.
        if (rowItem.itemType == 0) {
            // paymentType 1 is shown as a payment with "-" and the paid icon; any other value
            // counts as money added with "+". For example, amount 50 with paymentType 1 shows
            // "-50".
            val sign = if (rowItem.paymentType == 1) "-" else "+"
            if (rowItem.paymentType == 1) {
                holder.tvPaidTransaction.visibility = View.VISIBLE
                holder.ivTransaction.setImageResource(R.drawable.paid_transaction)
                holder.tvAddTransaction.visibility = View.GONE
            } else {
                holder.tvPaidTransaction.visibility = View.GONE
                holder.ivTransaction.setImageResource(R.drawable.add_transaction)
                holder.tvAddTransaction.visibility = View.VISIBLE
            }
            holder.tvWalletItemChange.text = sign + rowItem.amount
            holder.tvWalletItemClosingBalance.text = "Closing Balance is " + rowItem.closingBalance
            holder.tvWalletItemDate.text = DateUtils.getInstance().parseDateAs(rowItem.paymentDatetime, "dd MMM, yyyy")
            holder.tvWalletOrderId.text = "Order " + rowItem.id
            // hh is a 12-hour clock and aa the AM/PM marker, so the date and time labels both come
            // from the same paymentDatetime.
            holder.tvWalletItemTime.text = DateUtils.getInstance().parseDateAs(rowItem.paymentDatetime, "hh:mm aa")
        }
    }


    override fun getItemCount(): Int {
        return transactionsList.size
    }

    override fun getItemViewType(position: Int): Int {
        return transactionsList[position].itemType
    }

    /**
     * Re-arms showLoading so the next page can be requested.
     */
    fun setMore() {
        isMoreLoading = true
    }

    /**
     * Keeps the caller's list object, so later showLoading and removeLoading edit that same list.
     */
    fun updateHistory(transactionsList: ArrayList<DataItem>) {
        this.transactionsList = transactionsList
        notifyDataSetChanged()
    }

}
