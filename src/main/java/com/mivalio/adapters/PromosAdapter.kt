/*
 * Lists promo offers in a RecyclerView and changes what a tap does depending on the host activity.
 * In MakePaymentActivity each row is a toggle: tapping selects that promo and clears every other
 * row's isSelected flag, or removes it if it was already applied. The choice is then pushed into
 * the activity, either into the fare estimate or the bill breakdown depending on
 * Utils.isTaxiApp(), and logged to Firebase Analytics. Once any promo is applied, a change goes
 * through an OptionsDialog confirmation first. In any other host the row shows an info icon and
 * opens a blurred details dialog, and that host must be a PaymentMethodActivity.
 */
package com.mivalio.adapters

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.R
import com.mivalio.activity.MakePaymentActivity
import com.mivalio.activity.PaymentMethodActivity
import com.mivalio.appdata.Dependencies.mFirebaseAnalytics
import com.mivalio.appdata.Keys
import com.mivalio.dialog.OptionsDialog
import com.mivalio.fragments.BlurrDialogFragment
import com.mivalio.models.userdata.Promos
import com.mivalio.utility.Utils

/**
 * The Promos objects in dataList are changed in place through isSelected, so whoever owns the list
 * sees the same selection state. The list itself is not copied, and getItemCount reads its size
 * directly.
 */
class PromosAdapter(private val activity: Activity, private val dataList: List<Promos>) :
        RecyclerView.Adapter<PromosAdapter.ViewHolder>(), Keys.Extras, Keys.MetaDataKeys {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; attaching
        // here would add it twice and throw.
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_promos, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * Sets the row text, then picks one of two click behaviours by checking the runtime type of
     * the host activity.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The click listeners below capture the bind position; they act on the row this holder
        // was bound to, not on where it sits when tapped.
        holder.tvPromoCode.text = dataList[position].description
        if (activity is MakePaymentActivity) {
            // The tick or empty icon is set only here, from the flag as it is at bind time. A flag
            // changed by a tap shows on screen only after this row is bound again.
            if (dataList[position].isSelected) {
                holder.imgSelectedPromo.setImageResource(R.drawable.ic_blue_tick)
            } else {
                holder.imgSelectedPromo.setImageResource(R.drawable.ic_option_empty)
            }
            holder.llPromoCodeView.setOnClickListener {

                // The scan covers every row, including the tapped one, so removing the promo that
                // is already applied also asks for confirmation.
                var isAnyPromoSelected = false
                for (i in 0 until dataList.size)
                        if (dataList[i].isSelected) {
                                isAnyPromoSelected = true
                                break
                       }

                // A promo is already applied, so confirm before changing it
                if(isAnyPromoSelected)
                    // The dialog only asks; nothing changes until the positive action runs.
                    OptionsDialog.Builder(activity)
                    .message(R.string.sure_to_change_promo)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            // Example: there are three rows, row 0 is selected, and the user
                            // confirms a tap on row 2. At i=0 the flag is cleared. At i=1 the flag
                            // is cleared. At i=2 the flag was false, so row 2 is selected and its
                            // values are sent to the activity.
                            for (i in 0 until dataList.size) {
                                if (position == i) {
                                    if (dataList[i].isSelected) {
                                        dataList[i].isSelected = false
                                        // Passing nulls clears both the stored ids and the applied
                                        // discount in the activity.
                                        activity.setPromoIDnAccessID(null, null)
                                        if (Utils.isTaxiApp()) {
                                            activity.setBenefitTypePromoValueToHashmapFareEstimate(null, null,null)
                                        } else {
                                            activity.getBillBreakdowns(null, null, null)
                                        }
                                        // This returns from performPositiveAction, so rows after
                                        // the tapped one keep their current flags.
                                        return
                                    } else {
                                        dataList[i].isSelected = true
                                        // The ids go to the activity first, then the discount is
                                        // applied to the taxi fare estimate or the bill breakdown.
                                        activity.setPromoIDnAccessID(dataList[i].access_id, dataList[i].promo_id)
                                        if (Utils.isTaxiApp()) {
                                            // The third argument is the promo's description when
                                            // promo_type is 0 and its promo_code otherwise.
                                            activity
                                                    .setBenefitTypePromoValueToHashmapFareEstimate(
                                                        dataList[i].benefit_type,
                                                         dataList[i].promo_value,
                                                            if(dataList[i].promo_type==0)
                                                                  dataList[i].description
                                                                 else dataList[i].promo_code
                                                             )
                                        } else {
                                            activity
                                                    .getBillBreakdowns(
                                                            dataList[i].benefit_type,
                                                            dataList[i].promo_value,
                                                                if(dataList[i].promo_type==0)
                                                                    dataList[i].description
                                                                     else dataList[i].promo_code)
                                        }

                                        // "promo_added" is logged only when a promo is selected,
                                        // never when one is removed.
                                        val conversion_bundle = Bundle()
                                        conversion_bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_added")
                                        mFirebaseAnalytics.logEvent("promo_added", conversion_bundle)

                                        // Only promo_type values 0 and 1 log an extra event; any
                                        // other value logs none.
                                        if (dataList[i].promo_type == 0) {
                                            val conversion_promo_type_global = Bundle()
                                            conversion_promo_type_global.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_type_global")
                                            mFirebaseAnalytics.logEvent("promo_type_global", conversion_promo_type_global)
                                        } else if (dataList[i].promo_type == 1) {
                                            val conversion_promo_type_user_specific = Bundle()
                                            conversion_promo_type_user_specific.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_type_user_specific")
                                            mFirebaseAnalytics.logEvent("promo_type_user_specific", conversion_promo_type_user_specific)
                                        }

                                        // Each benefit_type from 0 to 3 maps to its own event;
                                        // values outside that range log nothing beyond
                                        // "promo_added".
                                        if (dataList[i].benefit_type == 0) {
                                            val conversion_promo_benefit_credits = Bundle()
                                            conversion_promo_benefit_credits.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_benefit_credits")
                                            mFirebaseAnalytics.logEvent("promo_benefit_credits", conversion_promo_benefit_credits)
                                        } else if (dataList[i].benefit_type == 1) {
                                            val conversion_promo_benefit_amount = Bundle()
                                            conversion_promo_benefit_amount.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_benefit_amount")
                                            mFirebaseAnalytics.logEvent("promo_benefit_amount", conversion_promo_benefit_amount)
                                        } else if (dataList[i].benefit_type == 2) {
                                            val conversion_promo_benefit_task = Bundle()
                                            conversion_promo_benefit_task.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_benefit_task")
                                            mFirebaseAnalytics.logEvent("promo_benefit_task", conversion_promo_benefit_task)
                                        } else if (dataList[i].benefit_type == 3) {
                                            val conversion_promo_benefit_percentage = Bundle()
                                            conversion_promo_benefit_percentage.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_benefit_percentage")
                                            mFirebaseAnalytics.logEvent("promo_benefit_percentage", conversion_promo_benefit_percentage)
                                        }
                                    }
                                } else
                                    dataList[i].isSelected = false
                            }
                        }

                        // Cancelling leaves every flag and the activity's promo state as they
                        // were.
                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                    }).build().show()
                    else {
                // This path runs only when the scan found no flagged row, so the selection is
                // applied straight away without a dialog. Its steps match the confirmed branch
                // above.
                for (i in 0 until dataList.size) {
                    if (position == i) {
                        if (dataList[i].isSelected) {
                            dataList[i].isSelected = false
                            activity.setPromoIDnAccessID(null, null)
                            if (Utils.isTaxiApp()) {
                                activity.setBenefitTypePromoValueToHashmapFareEstimate(null, null,null)
                            } else {
                                activity.getBillBreakdowns(null, null, null)
                            }
                            // This return leaves only the click lambda, not onBindViewHolder.
                            return@setOnClickListener
                        } else {
                            dataList[i].isSelected = true
                            activity.setPromoIDnAccessID(dataList[i].access_id, dataList[i].promo_id)
                            if (Utils.isTaxiApp()) {
                                activity
                                        .setBenefitTypePromoValueToHashmapFareEstimate(
                                                dataList[i].benefit_type,
                                                dataList[i].promo_value,
                                                if(dataList[i].promo_type==0)
                                                    dataList[i].description
                                                else dataList[i].promo_code
                                        )
                            } else {
                                activity
                                        .getBillBreakdowns(
                                                dataList[i].benefit_type,
                                                dataList[i].promo_value,
                                                if(dataList[i].promo_type==0)
                                                    dataList[i].description
                                                else dataList[i].promo_code)
                            }

                            val conversion_bundle = Bundle()
                            conversion_bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_added")
                            mFirebaseAnalytics.logEvent("promo_added", conversion_bundle)

                            if (dataList[i].promo_type == 0) {
                                val conversion_promo_type_global = Bundle()
                                conversion_promo_type_global.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_type_global")
                                mFirebaseAnalytics.logEvent("promo_type_global", conversion_promo_type_global)
                            } else if (dataList[i].promo_type == 1) {
                                val conversion_promo_type_user_specific = Bundle()
                                conversion_promo_type_user_specific.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_type_user_specific")
                                mFirebaseAnalytics.logEvent("promo_type_user_specific", conversion_promo_type_user_specific)
                            }

                            if (dataList[i].benefit_type == 0) {
                                val conversion_promo_benefit_credits = Bundle()
                                conversion_promo_benefit_credits.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_benefit_credits")
                                mFirebaseAnalytics.logEvent("promo_benefit_credits", conversion_promo_benefit_credits)
                            } else if (dataList[i].benefit_type == 1) {
                                val conversion_promo_benefit_amount = Bundle()
                                conversion_promo_benefit_amount.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_benefit_amount")
                                mFirebaseAnalytics.logEvent("promo_benefit_amount", conversion_promo_benefit_amount)
                            } else if (dataList[i].benefit_type == 2) {
                                val conversion_promo_benefit_task = Bundle()
                                conversion_promo_benefit_task.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_benefit_task")
                                mFirebaseAnalytics.logEvent("promo_benefit_task", conversion_promo_benefit_task)
                            } else if (dataList[i].benefit_type == 3) {
                                val conversion_promo_benefit_percentage = Bundle()
                                conversion_promo_benefit_percentage.putString(FirebaseAnalytics.Param.ITEM_ID, "promo_benefit_percentage")
                                mFirebaseAnalytics.logEvent("promo_benefit_percentage", conversion_promo_benefit_percentage)
                            }
                        }
                    } else
                        dataList[i].isSelected = false
                }
            }

            }
        } else {
            // Outside the payment screen the row gives information only and cannot be selected.
            holder.imgSelectedPromo.setImageResource(R.drawable.ic_promo_info)
            holder.llPromoCodeView.setOnClickListener {
                // A rapid repeated tap is ignored when the guard returns false, so only one dialog
                // is opened.
                if (!Utils.preventMultipleClicks())
                    return@setOnClickListener
                // The tapped row's details, UTC expiry time and description are passed to the
                // dialog for display.
                val fragment = BlurrDialogFragment.newInstance(8, 2.3f, true, false,
                        true, false, true, dataList[position].details,
                        dataList[position].expiry_datetime_utc, dataList[position].description)
                // The cast throws ClassCastException if the host is neither MakePaymentActivity
                // nor PaymentMethodActivity.
                fragment.show((activity as PaymentMethodActivity).supportFragmentManager, "blur_sample")
            }
        }

    }

    override fun getItemCount(): Int {
        return dataList.size
    }


    /**
     * Looks up the three views once per inflated row, so binding only assigns values to them.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgSelectedPromo: AppCompatImageView = itemView.findViewById(R.id.imgSelectedPromo)
        val tvPromoCode: TextView = itemView.findViewById(R.id.tvPromoCode)
        val llPromoCodeView: RelativeLayout = itemView.findViewById(R.id.llPromoCodeView)
    }
}
