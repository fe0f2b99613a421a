package com.mivalio.activity

import android.app.Activity
import android.os.Bundle

import com.mivalio.models.BaseModel
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.utility.Transition

import java.util.Date

/**
 * Continues a ride with a drop point once the server has estimated its fare: the payment screen
 * opens with the same extras as a ride without a drop point, and its result comes back to
 * TaxiHomeActivity under request code 509. A failed estimate books nothing.
 */
class BookRideCallback(
    private val activity: TaxiHomeActivity,
    private val isScheduled: Boolean,
    private val jobPickupDate: Date,
    context: Activity?,
    showProgress: Boolean?,
    showError: Boolean?
) : ResponseResolver<BaseModel>(context, showProgress, showError) {

    override fun success(baseModel: BaseModel) {
        val bundle = Bundle()
        bundle.putSerializable(UserData::class.java.name, activity.userData)
        bundle.putLong("VALUE_PAYMENT", activity.valueEnabledPayment)
        bundle.putBoolean("is_payment_enabled", activity.paymentMethodEnabled)
        bundle.putBoolean("is_scheduled_booking", isScheduled)
        // selectedCategoryPos must still be a valid index into categoryList when the estimate
        // returns.
        bundle.putSerializable("categoryDetail", activity.categoryList[activity.selectedCategoryPos])
        bundle.putSerializable("fare_estimate_builder", activity.commonParamsFareEstimate.build().map)
        // The task parameters use the pickup date captured when the booking started, not the
        // current time.
        bundle.putSerializable("create_task_builder", activity.getCommonParamsCreateTask(jobPickupDate).build().map)
        Transition.transitForResult(activity, MakePaymentActivity::class.java, 509, bundle)
    }

    /**
     * A failed estimate opens nothing, so no task is created.
     */
    override fun failure(error: APIError) {}
}
