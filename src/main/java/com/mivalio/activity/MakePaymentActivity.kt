/*
 * Runs checkout in one of two modes, chosen by the is_pending_payment extra. In booking mode,
 * onCreate loads the fare and, when AppConfig asks for it, the promos. The public promo setters
 * store a benefit and call getFare again, and the pay button sends the chosen method, card and
 * promo to createTask. In pending mode the owed amount is shown directly, and the button calls
 * payPendingAmount, which may pass through StripeWebviewActivity before getSuperCategories.
 * valueEnabledPayment decides which methods are offered, and selectedPaymentMethod with
 * selectedCard holds the single choice that is submitted.
 */
package com.mivalio.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.adapters.PaymentListAdapter
import com.mivalio.adapters.PromosAdapter
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.dialog.AlertDialog
import com.mivalio.models.BaseModel
import com.mivalio.models.billBreakdown.BillBreakdown
import com.mivalio.models.createBookingData.CreateBookingResponse
import com.mivalio.models.paymentMethodData.Datum
import com.mivalio.models.userdata.Category
import com.mivalio.models.userdata.Promos
import com.mivalio.models.userdata.UserData
import com.mivalio.models.userdata.VendorPromos
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils

/**
 * Checkout. For a booking it shows the fare, takes the payment method and an optional promo, and
 * creates the task from the parameters the home screen prepared; a ride for now then waits for a
 * driver, while a scheduled one or a catalogue order returns to the home screen with the outcome
 * (a placed order empties the cart). With
 * is_pending_payment it collects the amount the customer still owes and then opens the home screen.
 */
class MakePaymentActivity : BaseActivity(), View.OnClickListener {
    private var userData: UserData? = null
    /**
     * Bit mask of enabled payment methods. It is tested bit by bit in isPaymentAllowed and sent
     * whole as payment_method when fetching cards.
     */
    private var valueEnabledPayment: Long = 0
    private var isPendingPayment = false
    /**
     * Always true in pending mode, so the methods section shows and the button requires a choice.
     */
    private var isPaymentEnabled = false
    private var isScheduledBooking = false
    /**
     * Fare-estimate parameters from the home screen. In taxi mode, promo choices edit this map in
     * place.
     */
    private var fareEstimateParams: HashMap<String, String>? = null
    /**
     * Base task parameters. createTask and the non-taxi getFare work on copies, so promo and
     * payment keys never stay in this map.
     */
    private var createTaskParams: HashMap<String, String>? = null
    /**
     * 0 means nothing chosen. When a card is chosen, the value comes from that card's
     * paymentMethod.
     */
    private var selectedPaymentMethod: Long = 0
    /**
     * Non-null only while a saved card is the choice. Picking cash or wallet clears it.
     */
    private var selectedCard: Datum? = null
    /**
     * Promo ids, added to the createTask request only when non-null.
     */
    private var accessId: Int? = null
    private var promoId: Int? = null
    /**
     * Read only by the non-taxi fare request. Taxi mode writes the benefit into fareEstimateParams
     * instead.
     */
    private var benefitType: Int? = null
    private var promoValue: Double? = null
    private var promoLabel: String? = null
    private var paymentList: List<Datum> = ArrayList()
    /**
     * Promos followed by coupons. PromosAdapter holds this same list.
     */
    private val promoList: MutableList<Promos> = ArrayList()
    private lateinit var promosAdapter: PromosAdapter
    private lateinit var rvPaymentCardList: RecyclerView
    private lateinit var rvPromos: RecyclerView
    private lateinit var tvCash: TextView
    private lateinit var tvWallet: TextView
    private lateinit var tvSelectedCard: TextView
    private lateinit var tvNoPaymentCardFound: TextView
    private lateinit var tvNoPromos: TextView
    private lateinit var tvFare: TextView
    private lateinit var tvDiscount: TextView
    private lateinit var tvPromoApplied: TextView
    private lateinit var tvTotal: TextView
    private lateinit var llDiscount: LinearLayout
    private lateinit var btnMakePayment: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_make_payment)
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        valueEnabledPayment = intent.getLongExtra("VALUE_PAYMENT", 0)
        isPendingPayment = intent.getBooleanExtra("is_pending_payment", false)
        // Pending mode turns payments on whatever the extra says.
        isPaymentEnabled = isPendingPayment || intent.getBooleanExtra("is_payment_enabled", false)
        isScheduledBooking = intent.getBooleanExtra("is_scheduled_booking", false)
        @Suppress("UNCHECKED_CAST")
        fareEstimateParams = intent.getSerializableExtra("fare_estimate_builder") as HashMap<String, String>?
        @Suppress("UNCHECKED_CAST")
        createTaskParams = intent.getSerializableExtra("create_task_builder") as HashMap<String, String>?
        initView(intent.getSerializableExtra("categoryDetail") as Category?)
        // Pending mode shows the owed amount and makes no fare or promo request.
        if (isPendingPayment) {
            tvTotal.text = formatAmount(userData!!.data.vendorDetails.pendingAmount)
        } else {
            getFare()
            if (AppConfig.getConfig(this).isPromoRequired) getPromo()
        }
        // Cards are fetched only when payments are enabled and the mask has the STRIPE or the
        // BRAINTREE bit.
        if (isPaymentEnabled && isPaymentAllowed(Constants.PaymentValues.STRIPE or Constants.PaymentValues.BRAINTREE)) {
            fetchMerchantCards()
        }
    }

    private fun initView(category: Category?) {
        findViewById<TextView>(R.id.tvHeading).text = getString(R.string.payments)
        rvPaymentCardList = findViewById(R.id.rvPaymentCardList)
        rvPromos = findViewById(R.id.rvPromos)
        tvCash = findViewById(R.id.tvCash)
        tvWallet = findViewById(R.id.tvWallet)
        tvSelectedCard = findViewById(R.id.tvSelectedCard)
        tvNoPaymentCardFound = findViewById(R.id.tvNoPaymentCardFound)
        tvNoPromos = findViewById(R.id.tvNoPromos)
        tvFare = findViewById(R.id.tvFare)
        tvDiscount = findViewById(R.id.tvDiscount)
        tvPromoApplied = findViewById(R.id.tvPromoApplied)
        tvTotal = findViewById(R.id.tvTotal)
        llDiscount = findViewById(R.id.llDiscount)
        btnMakePayment = findViewById(R.id.btnMakePayment)

        val tvCategoryName = findViewById<TextView>(R.id.tvCategoryName)
        tvCategoryName.text = category?.categoryName
        tvCategoryName.visibility = if (category == null) View.GONE else View.VISIBLE

        rvPaymentCardList.layoutManager = LinearLayoutManager(this)
        rvPaymentCardList.isNestedScrollingEnabled = false
        rvPromos.layoutManager = LinearLayoutManager(this)
        rvPromos.isNestedScrollingEnabled = false
        promosAdapter = PromosAdapter(this, promoList)
        rvPromos.adapter = promosAdapter

        findViewById<View>(R.id.llPaymentMethods).visibility = if (isPaymentEnabled) View.VISIBLE else View.GONE
        // Cash and wallet visibility depend only on the mask, even while the whole methods section
        // is hidden.
        tvCash.visibility = if (isPaymentAllowed(Constants.PaymentValues.CASH)) View.VISIBLE else View.GONE
        tvWallet.visibility = if (isPaymentAllowed(Constants.PaymentValues.WALLET)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.llCards).visibility =
            if (isPaymentAllowed(Constants.PaymentValues.STRIPE or Constants.PaymentValues.BRAINTREE)) View.VISIBLE else View.GONE
        // Promos stay hidden until getPromo succeeds.
        findViewById<View>(R.id.llPromos).visibility = View.GONE

        if (isPendingPayment) {
            findViewById<View>(R.id.llFare).visibility = View.GONE
            llDiscount.visibility = View.GONE
            findViewById<TextView>(R.id.tvTotalLabel).text = getString(R.string.make_payment_pending_amount)
            btnMakePayment.text = getString(R.string.make_payment_pay_now)
        }

        when {
            // The default choice is cash if offered, else wallet, else nothing. Choosing nothing
            // leaves selectedPaymentMethod at 0, so fetchMerchantCards can then preselect the
            // first card.
            tvCash.visibility == View.VISIBLE -> selectPaymentMethod(Constants.PaymentValues.CASH)
            tvWallet.visibility == View.VISIBLE -> selectPaymentMethod(Constants.PaymentValues.WALLET)
            else -> showSelection()
        }

        Utils.setOnClickListener(
            this,
            findViewById<AppCompatImageButton>(R.id.ibBack),
            tvCash,
            tvWallet,
            btnMakePayment
        )
    }

    /**
     * True when any bit of paymentValue is set in the mask. With STRIPE or BRAINTREE, either bit
     * is enough.
     */
    private fun isPaymentAllowed(paymentValue: Long) = (valueEnabledPayment and paymentValue) != 0L

    override fun onClick(v: View) {
        if (!Utils.preventMultipleClicks()) return
        when (v.id) {
            R.id.ibBack -> onBackPressed()
            R.id.tvCash -> selectPaymentMethod(Constants.PaymentValues.CASH)
            R.id.tvWallet -> selectPaymentMethod(Constants.PaymentValues.WALLET)
            R.id.btnMakePayment -> {
                // A missing choice blocks the button only when payments are enabled. Otherwise
                // createTask runs without payment_method.
                if (isPaymentEnabled && selectedPaymentMethod == 0L) {
                    Utils.snackBar(this, getString(R.string.select_option), btnMakePayment)
                    return
                }
                if (!Utils.internetCheck(this)) {
                    Utils.snackBar(this, getString(R.string.no_internet_try_again), btnMakePayment)
                    return
                }
                if (isPendingPayment) payPendingAmount() else createTask()
            }
        }
    }

    private fun selectPaymentMethod(paymentMethod: Long) {
        // Cash or wallet replaces any card choice.
        selectedPaymentMethod = paymentMethod
        selectedCard = null
        showSelection()
    }

    /**
     * Chooses a saved card as the payment method.
     */
    fun setSelectedCard(card: Datum) {
        // The card's own paymentMethod becomes the method that is sent, so a chosen card passes
        // the button check.
        selectedPaymentMethod = card.paymentMethod.toLong()
        selectedCard = card
        showSelection()
    }

    private fun showSelection() {
        // A card choice turns both radio buttons off, even when its method value equals CASH or
        // WALLET.
        val isCash = selectedCard == null && selectedPaymentMethod == Constants.PaymentValues.CASH
        val isWallet = selectedCard == null && selectedPaymentMethod == Constants.PaymentValues.WALLET
        tvCash.setCompoundDrawablesWithIntrinsicBounds(if (isCash) R.drawable.ic_radio_button_on else R.drawable.ic_radio_button_off, 0, 0, 0)
        tvWallet.setCompoundDrawablesWithIntrinsicBounds(if (isWallet) R.drawable.ic_radio_button_on else R.drawable.ic_radio_button_off, 0, 0, 0)
        val card = selectedCard
        tvSelectedCard.visibility = if (card == null) View.GONE else View.VISIBLE
        if (card != null) {
            // Utils.assign is applied to the brand and to the last digits, which are then joined
            // around four dots.
            tvSelectedCard.text = String.format("%s •••• %s", Utils.assign(card.brand), Utils.assign(card.last4Digits))
        }
    }

    private fun fetchMerchantCards() {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("app_device_type", Dependencies.getDeviceType(this))
            .add("payment_method", valueEnabledPayment)
            .build()
        RestClient.getApiInterface(this).fetchMerchantCards(params.map)
            .enqueue(object : ResponseResolver<BaseModel>(this, false, false) {
                override fun success(baseModel: BaseModel) {
                    // Each success replaces the list and sets a new adapter on it.
                    paymentList = ArrayList(baseModel.toResponseModel(Array<Datum>::class.java).toList())
                    rvPaymentCardList.adapter = PaymentListAdapter(mActivity, paymentList, false, userData, -1.0, valueEnabledPayment)
                    rvPaymentCardList.visibility = if (paymentList.isEmpty()) View.GONE else View.VISIBLE
                    tvNoPaymentCardFound.visibility = if (paymentList.isEmpty()) View.VISIBLE else View.GONE
                    // The first card is preselected only while no method has been chosen, whether
                    // by default or by the user.
                    if (selectedPaymentMethod == 0L && paymentList.isNotEmpty()) {
                        setSelectedCard(paymentList[0])
                    }
                }

                override fun failure(error: APIError) {
                    rvPaymentCardList.visibility = View.GONE
                    tvNoPaymentCardFound.visibility = View.VISIBLE
                }
            })
    }

    private fun getPromo() {
        val params = CommonParams.Builder()
            .add("form_id", userData!!.data.formSettings[0].formId)
            .add("app_access_token", userData!!.data.vendorDetails.appAccessToken)
            .add("access_token", Dependencies.getAccessToken(this))
            .add("user_id", userData!!.data.vendorDetails.userId)
            .add("device_token", Dependencies.getDeviceToken(this))
            .add("app_version", Dependencies.getAppVersionCode(this))
            .add("app_device_type", Dependencies.getDeviceType(this))
            .build()
        RestClient.getApiInterface(this).getPromo(params.map)
            .enqueue(object : ResponseResolver<BaseModel>(this, false, false) {
                override fun success(baseModel: BaseModel) {
                    val vendorPromos = baseModel.toResponseModel(VendorPromos::class.java)
                    promoList.clear()
                    promoList.addAll(vendorPromos.promos)
                    promoList.addAll(vendorPromos.coupons)
                    promosAdapter.notifyDataSetChanged()
                    // On success the promo section shows even when there are no promos, with the
                    // no-promos text in place of the list.
                    findViewById<View>(R.id.llPromos).visibility = View.VISIBLE
                    rvPromos.visibility = if (promoList.isEmpty()) View.GONE else View.VISIBLE
                    tvNoPromos.visibility = if (promoList.isEmpty()) View.VISIBLE else View.GONE
                }

                override fun failure(error: APIError) {
                    findViewById<View>(R.id.llPromos).visibility = View.GONE
                }
            })
    }

    /**
     * Keeps the promo chosen in PromosAdapter; nulls when the promo is removed.
     */
    fun setPromoIDnAccessID(accessId: Int?, promoId: Int?) {
        this.accessId = accessId
        this.promoId = promoId
        // Only redraws the promo rows; no new fare is requested here.
        promosAdapter.notifyDataSetChanged()
    }

    /**
     * Taxi bookings: puts the chosen promo's benefit into the fare-estimate parameters and
     * estimates the fare again.
     */
    fun setBenefitTypePromoValueToHashmapFareEstimate(benefitType: Int?, promoValue: Double?, promoLabel: String?) {
        this.promoLabel = promoLabel
        // A null value removes its key, so clearing a promo brings back the plain estimate. The
        // change stays in fareEstimateParams for every later estimate.
        if (benefitType == null) fareEstimateParams!!.remove("benefit_type") else fareEstimateParams!!["benefit_type"] = benefitType.toString()
        if (promoValue == null) fareEstimateParams!!.remove("promo_value") else fareEstimateParams!!["promo_value"] = promoValue.toString()
        getFare()
    }

    /**
     * Other bookings: asks the server for the bill of the task with the chosen promo's benefit.
     */
    fun getBillBreakdowns(benefitType: Int?, promoValue: Double?, promoLabel: String?) {
        // Stored in fields and applied to a fresh copy of createTaskParams on each getFare call.
        this.benefitType = benefitType
        this.promoValue = promoValue
        this.promoLabel = promoLabel
        getFare()
    }

    private fun getFare() {
        val apiInterface = RestClient.getApiInterface(this)
        // Taxi apps estimate from fareEstimateParams, which already carries any promo keys. Other
        // apps request a bill breakdown built from the task parameters.
        val call = if (Utils.isTaxiApp()) {
            apiInterface.fareEstimate(fareEstimateParams!!)
        } else {
            // Works on a copy. For example, benefitType 2 and promoValue 10.0 add benefit_type=2
            // and promo_value=10.0 to this request only.
            val params = HashMap(createTaskParams!!)
            if (benefitType != null) params["benefit_type"] = benefitType.toString()
            if (promoValue != null) params["promo_value"] = promoValue.toString()
            apiInterface.getBillBreakdown(params)
        }
        call.enqueue(object : ResponseResolver<BaseModel>(this, true, true) {
            override fun success(baseModel: BaseModel) {
                val bill = baseModel.toResponseModel(BillBreakdown::class.java)
                tvFare.text = formatAmount(bill.amount)
                tvPromoApplied.text = Utils.assign(promoLabel)
                tvDiscount.text = String.format("- %s", formatAmount(bill.discount))
                // The discount row shows only for a discount above 0. The total always shows
                // netAmount.
                llDiscount.visibility = if (bill.discount > 0) View.VISIBLE else View.GONE
                tvTotal.text = formatAmount(bill.netAmount)
            }

            // A failed request leaves the amounts shown earlier untouched.
            override fun failure(error: APIError) {}
        })
    }

    /**
     * For example, 12.5 becomes the currency code followed by 12.50.
     */
    private fun formatAmount(amount: Double) = String.format("%s %.2f", Utils.getCurrencyCode(), amount)

    private fun createTask() {
        // A copy of the prepared parameters with this screen's choices added. Choices that are
        // null are left out.
        val params = HashMap(createTaskParams!!)
        if (isPaymentEnabled) params["payment_method"] = selectedPaymentMethod.toString()
        selectedCard?.let { params["card_id"] = it.cardId }
        if (accessId != null) params["access_id"] = accessId.toString()
        if (promoId != null) params["promo_id"] = promoId.toString()
        RestClient.getApiInterface(this).createTask(params)
            .enqueue(object : ResponseResolver<BaseModel>(this, true, false) {
                override fun success(baseModel: BaseModel) {
                    // Outside taxi apps, a successful order empties the stored product selection.
                    if (!Utils.isTaxiApp()) Dependencies.setSelectedProductsArrayList(null)
                    // Scheduled rides and all non-taxi orders finish here. Only a taxi ride for
                    // now goes on to WaitingActivity with the created booking.
                    if (isScheduledBooking || !Utils.isTaxiApp()) {
                        finishWithMessage("success_message", getString(R.string.your_order_placed_successfully))
                        return
                    }
                    val createBookingResponse = CreateBookingResponse()
                    createBookingResponse.data = baseModel.toResponseModel(com.mivalio.models.createBookingData.Data::class.java)
                    val bundle = Bundle()
                    bundle.putParcelable("create_booking_response", createBookingResponse)
                    bundle.putSerializable(UserData::class.java.name, userData)
                    Transition.transit(mActivity, WaitingActivity::class.java, bundle)
                }

                override fun failure(error: APIError) {
                    // The error message goes back to the caller, or to the home screen, under
                    // failure_message.
                    finishWithMessage("failure_message", error.message)
                }
            })
    }

    /**
     * Hands the booking's outcome to the taxi home that asked for it; other apps open their home
     * anew with the message.
     */
    private fun finishWithMessage(key: String, message: String?) {
        val intent = Intent()
        intent.putExtra(key, message)
        // Non-taxi apps start their home through transitBookingSuccess with the message and user
        // data, then finish this screen. Taxi apps return RESULT_OK with only the message to the
        // activity that started this one.
        if (!Utils.isTaxiApp()) {
            intent.putExtra(UserData::class.java.name, userData)
            Transition.transitBookingSuccess(mActivity, intent.extras)
            finish()
            return
        }
        setResult(Activity.RESULT_OK, intent)
        Transition.exit(this)
    }

    private fun payPendingAmount() {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("app_device_type", Dependencies.getDeviceType(this))
            .add("user_id", userData!!.data.vendorDetails.userId)
            .add("amount", userData!!.data.vendorDetails.pendingAmount)
            .add("payment_method", selectedPaymentMethod)
            .add("card_id", selectedCard?.cardId)
            .build()
        RestClient.getApiInterface(this).payPendingAmount(params.map)
            .enqueue(object : ResponseResolver<BaseModel>(this, true, true) {
                override fun success(baseModel: BaseModel) {
                    // When the response data holds a stripe_data string, it is passed to
                    // StripeWebviewActivity and the outcome is handled under request code 515.
                    // Otherwise getSuperCategories runs at once.
                    val stripeData = (baseModel.data as Map<*, *>)["stripe_data"] as String?
                    if (stripeData != null) {
                        val bundle = Bundle()
                        bundle.putString("stripe_data", stripeData)
                        Transition.transitForResult(mActivity, StripeWebviewActivity::class.java, 515, bundle)
                        return
                    }
                    CommonAPIUtils.getSuperCategories(userData, mActivity, true, true)
                }

                // A failure leaves the screen as it is, so the user can try again.
                override fun failure(error: APIError) {}
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, and the data intent is then required. A false
        // is_stripe_auth_success shows payment_not_confirmed and keeps the screen open.
        if (requestCode == 515 && resultCode == Activity.RESULT_OK) {
            if (data!!.getBooleanExtra("is_stripe_auth_success", false)) {
                CommonAPIUtils.getSuperCategories(userData, mActivity, true, true)
            } else {
                AlertDialog.Builder(this).message(getString(R.string.payment_not_confirmed)).build().show()
            }
        }
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }
}
