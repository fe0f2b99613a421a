/*
 * Shows the customer's saved payment methods and, unless opened from the wallet, their promotions
 * and coupons. onCreate reads the user data, the enabled payment value, the initial payment
 * methods and the wallet flags from the intent, and builds the add-card web URL. It then binds the
 * views and adapters before setting the header text. onResume refetches the cards when the payment
 * value is not cash and reloads promos when the config requires them; each successful reply
 * installs a new adapter built from the response. Clicks go back, open the add-card page, or show
 * the promo dialog, and apply submits a code and rebuilds the promo list from the reply.
 */
package com.mivalio.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.adapters.PaymentListAdapter
import com.mivalio.adapters.PromosAdapter
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Config
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.dialog.AlertDialog
import com.mivalio.models.BaseModel
import com.mivalio.models.applyPromo.ApplyPromo
import com.mivalio.models.paymentMethodData.Datum
import com.mivalio.models.paymentMethodData.PaymentMethods
import com.mivalio.models.userdata.Promos
import com.mivalio.models.userdata.UserData
import com.mivalio.models.userdata.VendorPromos
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Utils

import java.net.URLEncoder

class PaymentMethodActivity : BaseActivity(), View.OnClickListener, Keys.Extras, APIFieldKeys {
    private lateinit var rvPaymentCardList: RecyclerView
    /**
     * Starts as the intent's parcelable and is replaced after every card fetch; paymentList is
     * always reassigned to this object's data right after.
     */
    private var paymentMethods: PaymentMethods? = null
    private lateinit var addPaymentURL: String
    private lateinit var paymentListAdapter: PaymentListAdapter
    private var paymentList: List<Datum>  = ArrayList()
    private lateinit var tvHeading: TextView
    private lateinit var tvHeaderOption: TextView
    /**
     * Payment value from the intent, 0 when absent; compared with Constants.PaymentValues.CASH to
     * hide the add-card button, and sent as payment_method when fetching cards.
     */
    private var valueEnabledPayment: Long = 0
    private lateinit var tvNoPaymentCardFound: TextView
    private var userData: UserData? = null
    private lateinit var ivAddPaymentOptions: TextView
    private lateinit var llCards: LinearLayout
    private var fromCustomerWallet = false
    /**
     * Holds -1.0 once onCreate runs without the wallet_balance extra, not this 0.0 default.
     */
    private var walletBalance = 0.0
    /**
     * True only when the config's showPaymentScreen flag is on and the vendor's pendingAmount is
     * above zero.
     */
    private var isPendingPayment = false
    private lateinit var rvPromotionsList: RecyclerView
    private lateinit var tvNoPromoGiftFound: TextView
    private lateinit var promosAdapter: PromosAdapter
    /**
     * Replaced wholesale by getPromo's reply rather than merged into.
     */
    private var promoList: MutableList<Promos> = ArrayList()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_method)
        mActivity = this
        if (intent != null) {
            // The UserData extra is required: the non-null cast throws when it is missing, and
            // every later userData!! relies on it.
            userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
            valueEnabledPayment = intent.getLongExtra("VALUE_PAYMENT", 0)
            paymentMethods = intent.getParcelableExtra("payment_method_data")
            fromCustomerWallet = intent.getBooleanExtra("from_customer_wallet", false)
            walletBalance = intent.getDoubleExtra("wallet_balance", -1.0)
            // Requires the payment_method_data extra; the adapter created in initializeData starts
            // from this list.
            paymentList = paymentMethods!!.data
            addPaymentURL = StringBuilder().append(Config.getServerUrl(this)).append("add_cards_view").append("?").append("access_token").append("=").append(Dependencies.getAccessToken(this)).append("&").append("app_device_type").append("=").append(Dependencies.getDeviceType(this)).append("&").append("client_email").append("=").append(URLEncoder.encode(Utils.assign(userData!!.data.vendorDetails.email), "UTF-8")).toString()
            val appConfig = AppConfig.getConfig(this)
            // Reads the user's vendorDetails, so it depends on the cast above having succeeded.
            isPendingPayment = appConfig.showPaymentScreen && userData!!.data.vendorDetails.pendingAmount > 0
        }
        // initializeData must run first because setData writes to lateinit views that only
        // initializeData assigns.
        initializeData()
        setData()
    }

    private fun setData() {
        tvHeading.text = getString(R.string.payments)
        if (AppConfig.getConfig(this).isCreditEnabled) {
            tvHeaderOption.visibility = View.VISIBLE
            // Zero or negative credits show the no-credits text instead of a number.
            if (AppConfig.getCredits(mActivity) <= 0) {
                tvHeaderOption.text = mActivity.getString(R.string.no_credits)
            } else {
                // The count is formatted as a Double with a singular label only at exactly 1.0:
                // for example 1.0 gives "1.0 credit" and 2.5 gives "2.5 credits".
                tvHeaderOption.text = String.format("%s %s", AppConfig.getCredits(mActivity), mActivity.getString(if (AppConfig.getCredits(mActivity) == 1.0) R.string.credit else R.string.credits))
            }
        }
        // Cash users cannot add a card, so the add button is hidden for them.
        ivAddPaymentOptions.visibility = if (valueEnabledPayment == Constants.PaymentValues.CASH) View.GONE else View.VISIBLE
    }

    private fun initializeData() {
        llCards = findViewById(R.id.llCards)
        tvHeading = findViewById(com.customer.fastfasta.R.id.tvHeading)
        tvHeaderOption = findViewById(com.customer.fastfasta.R.id.tvHeaderOption)
        tvNoPaymentCardFound = findViewById(R.id.tvNoPaymentCardFound)
        tvNoPromoGiftFound = findViewById(R.id.tvNoPromoGiftFound)
        ivAddPaymentOptions = findViewById(R.id.ivAddPaymentOptions)
        rvPaymentCardList = findViewById(R.id.rvPaymentCardList)
        rvPromotionsList = findViewById(R.id.promosRV)
        val vPromos: View = findViewById(R.id.vPromos)
        rvPaymentCardList.layoutManager = LinearLayoutManager(this)
        rvPromotionsList.layoutManager = LinearLayoutManager(this)
        rvPaymentCardList.isNestedScrollingEnabled = false
        rvPromotionsList.isNestedScrollingEnabled = false
        // Both lists start hidden; the card list becomes visible only after a fetch returns cards,
        // and the promo list only after getPromo succeeds.
        rvPaymentCardList.visibility = View.GONE
        rvPromotionsList.visibility = View.GONE
        paymentListAdapter = PaymentListAdapter(this, paymentList, fromCustomerWallet, userData, walletBalance, valueEnabledPayment)
        // Shows the promos already held in userData until getPromo or apply installs a new
        // adapter.
        promosAdapter = PromosAdapter(this, userData!!.data.vendorPromos.promos)
        rvPaymentCardList.adapter = paymentListAdapter
        rvPromotionsList.adapter = promosAdapter
        // The whole promos section is hidden when the screen is opened from the customer wallet.
        vPromos.visibility = if (fromCustomerWallet) View.GONE else View.VISIBLE
        // Only back, add-card and add-promo are registered here, so the tvRetry branch in onClick
        // runs only if that view gets this listener elsewhere.
        Utils.setOnClickListener(
            this,
            findViewById(com.customer.fastfasta.R.id.ibBack),
            ivAddPaymentOptions,
            findViewById(R.id.tvAddAnotherPromo)
        )
    }

    override fun onClick(v: View) {
        // A click is dropped whenever Utils.preventMultipleClicks() returns false.
        if (!Utils.preventMultipleClicks()) {
            return
        }
        when (v.id) {
            com.customer.fastfasta.R.id.ibBack -> {
                finish()
            }

            R.id.ivAddPaymentOptions -> {
                // Without a connection, an alert is shown and the web page is not opened.
                if (!Utils.internetCheck(this)) {
                    AlertDialog.Builder(this).message(getString(R.string.no_internet_try_again)).build().show()
                    return
                }
                val bundle = Bundle()
                bundle.putString("item_id", "card_added")
                Dependencies.mFirebaseAnalytics.logEvent("card_added", bundle)
                // Opens the URL built in onCreate; when this screen returns, onResume refetches
                // the cards, so a card added there shows up.
                startActivity(Intent(this, WebViewActivity::class.java).apply {
                    putExtra("url_webview", addPaymentURL)
                    putExtra("header_webview", getString(R.string.add_card))
                })
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }

            R.id.tvAddAnotherPromo -> {
                Utils.showGenericDialog(this, true)
                val bundle = Bundle()
                bundle.putString("item_id", "promo_added")
                Dependencies.mFirebaseAnalytics.logEvent("promo_added", bundle)
            }

            com.customer.fastfasta.R.id.tvRetry -> {
                fetchMerchantCards()
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        // This decision uses Utils.getValuePayment(userData), not valueEnabledPayment from the
        // intent.
        if (Utils.getValuePayment(userData) != Constants.PaymentValues.CASH) {
            fetchMerchantCards()
        } else if (!fromCustomerWallet) {
            llCards.visibility = View.GONE
            tvNoPaymentCardFound.visibility = View.VISIBLE
        }
        // Promos load only when the config requires them and the screen is not opened from the
        // wallet, matching the hidden vPromos section.
        if (AppConfig.getConfig(this).isPromoRequired && !fromCustomerWallet) {
            getPromo()
        }
    }

    private fun fetchMerchantCards() {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("app_device_type", Dependencies.getDeviceType(this))
            .add("payment_method", valueEnabledPayment)
            .build()
        RestClient.getApiInterface(this).fetchMerchantCards(params.map)
            .enqueue(object : ResponseResolver<BaseModel>(mActivity, true, false) {
                override fun success(baseModel: BaseModel) {
                    val methods = PaymentMethods()
                    try {
                        // If parsing throws, methods keeps the data it was constructed with, and
                        // the size check below decides what is shown.
                        methods.data = ArrayList(baseModel.toResponseModel(Array<Datum>::class.java).toList())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (methods.data.size == 0) {
                        rvPaymentCardList.visibility = View.GONE
                        tvNoPaymentCardFound.visibility = View.VISIBLE
                    } else {
                        rvPaymentCardList.visibility = View.VISIBLE
                        tvNoPaymentCardFound.visibility = View.GONE
                    }
                    paymentMethods = methods
                    paymentList = paymentMethods!!.data
                    // A new adapter replaces the old one instead of updating it, so the list
                    // always reflects only this response.
                    paymentListAdapter = PaymentListAdapter(mActivity, paymentList, fromCustomerWallet, userData, walletBalance, valueEnabledPayment)
                    rvPaymentCardList.adapter = paymentListAdapter
                    // The button text depends on the result: with no cards it asks to add a card,
                    // and otherwise it offers another method.
                    ivAddPaymentOptions.text = getString(if (paymentList.isNotEmpty()) R.string.add_another_method else R.string.add_a_card)
                    val bundle = Bundle()
                    bundle.putString("item_id", "api_success")
                    Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
                }

                override fun failure(error: APIError) {
                    // A 400 whose message matches the no-data text, ignoring case, counts as an
                    // empty card list; any other error only shows its message and leaves the
                    // current list as it is.
                    if (error.statusCode == 400 && error.message.equals(getString(R.string.no_data_found_backend_message), ignoreCase = true)) {
                        rvPaymentCardList.visibility = View.GONE
                        tvNoPaymentCardFound.visibility = View.VISIBLE
                        paymentMethods = PaymentMethods()
                        paymentList = paymentMethods!!.data
                        paymentListAdapter = PaymentListAdapter(mActivity, paymentList, fromCustomerWallet, userData, walletBalance, valueEnabledPayment)
                        rvPaymentCardList.adapter = paymentListAdapter
                    } else {
                        AlertDialog.Builder(mActivity).message(error.message).build().show()
                    }
                    val bundle = Bundle()
                    bundle.putString("item_id", "api_failure")
                    Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
                }
            })
    }

    private fun getPromo() {
        val params = CommonParams.Builder()
            .add("form_id", userData!!.data.formSettings[0].formId)
            .add("app_access_token", userData!!.data.vendorDetails.appAccessToken)
            .add("access_token", Dependencies.getAccessToken(mActivity))
            .add("user_id", userData!!.data.vendorDetails.userId)
            .add("device_token", Dependencies.getDeviceToken(mActivity))
            .add("app_version", Dependencies.getAppVersionCode(mActivity))
            .add("app_device_type", Dependencies.getDeviceType(this@PaymentMethodActivity))
            .build()
        RestClient.getApiInterface(mActivity).getPromo(params.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
            override fun success(baseModel: BaseModel) {
                val promo = ApplyPromo()
                try {
                    promo.data = baseModel.toResponseModel(VendorPromos::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The old list is emptied, then replaced by the reply's promos with its coupons
                // appended, so promos come before coupons: 2 promos and 1 coupon give 3 rows.
                if (promoList.size > 0) {
                    promoList.clear()
                }
                promoList = promo.data.promos
                // Appends into the reply's own promos list rather than a copy.
                promoList.addAll(promo.data.coupons)
                promosAdapter = PromosAdapter(this@PaymentMethodActivity, promoList)
                rvPromotionsList.adapter = promosAdapter
                rvPromotionsList.visibility = View.VISIBLE
                tvNoPromoGiftFound.visibility = View.GONE
                val bundle = Bundle()
                bundle.putString("item_id", "api_success")
                Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
            }

            override fun failure(error: APIError) {
                // Any failure, including an empty result, shows the no-promos text.
                rvPromotionsList.visibility = View.GONE
                tvNoPromoGiftFound.visibility = View.VISIBLE
                val bundle = Bundle()
                bundle.putString("item_id", "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
            }
        })
    }

    /**
     * Sends the given code with the same identity fields as getPromo, and on success replaces the
     * promos stored in userData.
     */
    fun apply(code: String) {
        val params = CommonParams.Builder().add("promo_code", code)
            .add("form_id", userData!!.data.formSettings[0].formId)
            .add("app_access_token", userData!!.data.vendorDetails.appAccessToken)
            .add("access_token", Dependencies.getAccessToken(mActivity))
            .add("user_id", userData!!.data.vendorDetails.userId)
            .add("device_token", Dependencies.getDeviceToken(mActivity))
            .add("app_version", Dependencies.getAppVersionCode(mActivity))
            .add("app_device_type", Dependencies.getDeviceType(this@PaymentMethodActivity))
            .build()
        RestClient.getApiInterface(mActivity).applyPromo(params.map).enqueue(object : ResponseResolver<BaseModel>(mActivity, true, true) {
            override fun success(baseModel: BaseModel) {
                val promo = ApplyPromo()
                try {
                    promo.data = baseModel.toResponseModel(VendorPromos::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Rebuilds userData's vendorPromos list from the reply, promos first and then
                // coupons, so later reads of userData see the applied result.
                if (userData!!.data.vendorPromos.promos.size > 0) {
                    userData!!.data.vendorPromos.promos.clear()
                }
                userData!!.data.vendorPromos.promos = promo.data.promos
                userData!!.data.vendorPromos.promos.addAll(promo.data.coupons)
                promosAdapter = PromosAdapter(this@PaymentMethodActivity, userData!!.data.vendorPromos.promos)
                // The list and the empty-state text keep their current visibility; unlike
                // getPromo, this path does not change them.
                rvPromotionsList.adapter = promosAdapter
                val bundle = Bundle()
                bundle.putString("item_id", "api_success")
                Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
            }

            // A failed apply only logs analytics; no message is shown and the list stays as it
            // was.
            override fun failure(error: APIError) {
                val bundle = Bundle()
                bundle.putString("item_id", "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
            }
        })
    }
}
