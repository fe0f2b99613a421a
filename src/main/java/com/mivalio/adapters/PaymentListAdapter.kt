/*
 * Binds each saved card of dataList to a row that shows its brand and masked last four digits. A
 * tap on a row is routed by the hosting activity: the payment screen receives the card directly,
 * while in wallet mode the card, the balance, the payment value and the user data are bundled and
 * passed to the add-money screen.
 */
package com.mivalio.adapters

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.activity.AddWalletMoneyActivity
import com.mivalio.activity.MakePaymentActivity
import com.mivalio.models.paymentMethodData.Datum
import com.mivalio.models.userdata.UserData
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils

/**
 * Lists the saved cards. On MakePaymentActivity a tap chooses the card for the payment; in wallet
 * mode a tap goes on to add money with that card; elsewhere the list only shows the cards.
 */
class PaymentListAdapter(private val activity: Activity, private val dataList: List<Datum>,
                         private val fromCustomerWallet: Boolean, private val userData: UserData?,
                         private val walletBalance: Double, private val valueEnabledPayment: Long) :
        RecyclerView.Adapter<PaymentListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_payment_card, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes dataList directly, so getItemCount has to report the size of that same
        // list.
        val card = dataList[position]
        holder.tvCardBrand.text = Utils.assign(card.brand)
        holder.tvCardNumber.text = String.format("•••• %s", Utils.assign(card.last4Digits))
        holder.itemView.setOnClickListener {
            // The tap does nothing unless Utils.preventMultipleClicks returns true.
            if (!Utils.preventMultipleClicks()) return@setOnClickListener
            // The activity type is checked before fromCustomerWallet, so the wallet flag has no
            // effect on MakePaymentActivity.
            if (activity is MakePaymentActivity) {
                activity.setSelectedCard(card)
            } else if (fromCustomerWallet) {
                val bundle = Bundle()
                // The keys are plain strings, so any reader of this bundle has to use exactly
                // these names.
                bundle.putParcelable("card_data", card)
                bundle.putDouble("wallet_balance", walletBalance)
                bundle.putLong("VALUE_PAYMENT", valueEnabledPayment)
                bundle.putSerializable(UserData::class.java.name, userData)
                Transition.transit(activity, AddWalletMoneyActivity::class.java, bundle)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCardBrand: TextView = itemView.findViewById(R.id.tvCardBrand)
        val tvCardNumber: TextView = itemView.findViewById(R.id.tvCardNumber)
    }
}
