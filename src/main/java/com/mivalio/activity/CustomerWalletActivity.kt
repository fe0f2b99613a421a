/*
 * Shows the wallet balance and pages through its transactions, 20 at a time. getWallet(0) loads
 * the first page when the screen opens, and again after the add-money flow returns under request
 * code 514. Each response rewrites the balance, and either replaces the list (skip 0) or extends
 * transactionsList. hasMorePages gates the scroll listener, which clears the flag on reaching the
 * bottom and asks the adapter to show a loading row. onLoadMore requests the next page, with the
 * skip taken from the transactions already held.
 */
package com.mivalio.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.adapters.WalletTransactionAdapter
import com.mivalio.appdata.Dependencies
import com.mivalio.models.BaseModel
import com.mivalio.models.CustomerWalletModel.Data
import com.mivalio.models.CustomerWalletModel.DataItem
import com.mivalio.models.paymentMethodData.PaymentMethods
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils

/**
 * The wallet balance and its transaction history, loaded a page at a time as the list reaches its
 * end. Adding money goes through the payment screen in wallet mode, where a card is picked.
 */
class CustomerWalletActivity : BaseActivity(), View.OnClickListener, WalletTransactionAdapter.OnLoadMoreListener {
    /**
     * Sent as limit. A response holding exactly this many items is taken to mean another page may
     * follow.
     */
    private val pageSize = 20
    private var userData: UserData? = null
    private var paymentMethods: PaymentMethods? = null
    /**
     * Bit mask of payment methods, passed unchanged to PaymentMethodActivity.
     */
    private var valueEnabledPayment: Long = 0
    /**
     * Last balance from the server. It is also handed to the add-money screen as wallet_balance.
     */
    private var walletBalance = 0.0
    /**
     * A full page sets this flag, and reaching the end of the list clears it at once. Further
     * scroll events therefore cannot ask for a second loading row before the next response
     * arrives.
     */
    private var hasMorePages = false
    private val transactionsList = ArrayList<DataItem>()
    private lateinit var walletTransactionAdapter: WalletTransactionAdapter
    private lateinit var rvWalletTransactions: RecyclerView
    private lateinit var tvWalletBalance: TextView
    private lateinit var tvNoTransactions: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_wallet)
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        paymentMethods = intent.getParcelableExtra("payment_method_data")
        valueEnabledPayment = intent.getLongExtra("VALUE_PAYMENT", 0)
        initView()
        getWallet(0)
    }

    private fun initView() {
        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        tvNoTransactions = findViewById(R.id.tvNoTransactions)
        rvWalletTransactions = findViewById(R.id.rvWalletTransactions)
        rvWalletTransactions.layoutManager = LinearLayoutManager(this)
        walletTransactionAdapter = WalletTransactionAdapter(this, transactionsList, this)
        rvWalletTransactions.adapter = walletTransactionAdapter
        rvWalletTransactions.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(1) is false once the list cannot move further down. The flag
                // is cleared first so this fires once per page.
                if (hasMorePages && !recyclerView.canScrollVertically(1)) {
                    hasMorePages = false
                    walletTransactionAdapter.showLoading()
                }
            }
        })
        Utils.setOnClickListener(
            this,
            findViewById<AppCompatImageButton>(R.id.ibBack),
            findViewById<TextView>(R.id.tvAddMoney)
        )
    }

    override fun onClick(v: View) {
        // When preventMultipleClicks returns false, the tap is ignored.
        if (!Utils.preventMultipleClicks()) return
        when (v.id) {
            R.id.ibBack -> onBackPressed()
            R.id.tvAddMoney -> {
                val bundle = Bundle()
                bundle.putSerializable(UserData::class.java.name, userData)
                // Falls back to an empty PaymentMethods when the intent carried none.
                bundle.putParcelable("payment_method_data", paymentMethods ?: PaymentMethods())
                bundle.putLong("VALUE_PAYMENT", valueEnabledPayment)
                bundle.putBoolean("from_customer_wallet", true)
                bundle.putDouble("wallet_balance", walletBalance)
                Transition.transitForResult(this, PaymentMethodActivity::class.java, 514, bundle)
            }
        }
    }

    override fun onLoadMore() {
        // The skip counts only items whose itemType is 0. For example, 40 such items plus any
        // other rows give skip 40.
        getWallet(transactionsList.count { it.itemType == 0 })
    }

    private fun getWallet(skip: Int) {
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("app_device_type", Dependencies.getDeviceType(this))
            .add("user_id", userData!!.data.vendorDetails.userId)
            .add("skip", skip)
            .add("limit", pageSize)
            .build()
        RestClient.getApiInterface(this).getWallet(params.map)
            .enqueue(object : ResponseResolver<BaseModel>(this, skip == 0, skip == 0) {
                override fun success(baseModel: BaseModel) {
                    val wallet = baseModel.toResponseModel(Data::class.java)
                    walletBalance = wallet.walletBalance
                    tvWalletBalance.text = String.format("%s %.2f", Utils.getCurrencyCode(), walletBalance)
                    walletTransactionAdapter.removeLoading()
                    // A first-page load replaces the list, so reloading after adding money does
                    // not duplicate entries.
                    if (skip == 0) transactionsList.clear()
                    transactionsList.addAll(wallet.transactions)
                    walletTransactionAdapter.updateHistory(transactionsList)
                    // Example: 20 items back means another page may exist, while 7 means the end.
                    // A last page of exactly 20 leads to one more request, which returns none.
                    hasMorePages = wallet.transactions.size == pageSize
                    walletTransactionAdapter.setMore()
                    tvNoTransactions.visibility = if (transactionsList.isEmpty()) View.VISIBLE else View.GONE
                }

                override fun failure(error: APIError) {
                    walletTransactionAdapter.removeLoading()
                    // A failed later page re-arms paging, so scrolling to the end tries that page
                    // again. A failed first page does not re-arm it.
                    hasMorePages = skip > 0
                    walletTransactionAdapter.setMore()
                    tvNoTransactions.visibility = if (transactionsList.isEmpty()) View.VISIBLE else View.GONE
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 514) {
            // Reloads from skip 0 whatever the result code, refreshing both balance and history.
            getWallet(0)
        }
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }
}
