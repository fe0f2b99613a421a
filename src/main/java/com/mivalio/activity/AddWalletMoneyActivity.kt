/*
 * Top-up screen for the wallet: it shows the balance passed in, reads card and user data from the
 * launching intent, and on confirm posts the card, payment method, currency and typed amount to
 * the add-money API. The fields cardData, userData and valueEnabledPayment are filled in onCreate
 * and read later by addMoney and its success callback, so onCreate must run before confirm is
 * tapped. On success it opens CustomerWalletActivity with is_updated set and the same user data
 * and payment value forwarded, then finishes itself.
 */
package com.mivalio.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.mivalio.R
import com.mivalio.appdata.Dependencies
import com.mivalio.models.BaseModel
import com.mivalio.models.paymentMethodData.Datum
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.MaterialEditText
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.RestClient
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.CommonParams
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Utils

class AddWalletMoneyActivity : BaseActivity(), View.OnClickListener {
    private var cardData: Datum? = null
    private var userData: UserData? = null
    private var valueEnabledPayment: Long = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.customer_wallet_add_money)
        initView()
        if (intent != null) {
            // When the extra is absent the fallback -1.0 is used, so the label reads the balance
            // text followed by " -1.0".
            val walletBalance = intent.getDoubleExtra("wallet_balance", -1.0)
            val amountToBeAdded = getString(R.string.wallet_balance_info) + " " + walletBalance
            findViewById<TextView>(R.id.tvAddMoneyBalance).text = amountToBeAdded
            cardData = intent.getParcelableExtra("card_data")
            // Read only to be forwarded unchanged to CustomerWalletActivity under the same
            // VALUE_PAYMENT key after a successful top-up.
            valueEnabledPayment = intent.getLongExtra("VALUE_PAYMENT", 0)
            userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        }
    }

    /**
     * to init the view variables
     */
    private fun initView() {
        findViewById<TextView>(R.id.tvHeading).setText(R.string.add_money)
        val ibOption = findViewById<ImageButton>(R.id.header_option)
        ibOption.visibility = View.GONE
        Utils.setOnClickListener(
            this,
            findViewById<AppCompatImageButton>(R.id.ibBack),
            findViewById<TextView>(R.id.tvConfirm)
        )
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibBack -> finish()
            R.id.tvConfirm -> addMoney()
        }
    }

    private fun addMoney() {
        // Builds the request from the stored token, currency id and device type, the card chosen
        // on the previous screen and the raw text of the amount field.
        val params =
            CommonParams.Builder().add("access_token", Dependencies.getAccessToken(this))
                .add("currency_id", Utils.getCurrencyId())
                .add("app_device_type", Dependencies.getDeviceType(this))
                .add("card_id", cardData!!.cardId)
                .add("payment_method", cardData!!.paymentMethod)
                .add(
                    "amount",
                    Utils.get(findViewById<MaterialEditText>(R.id.metWalletAddMoneyAmount))
                )
                .build()

        val apiInterface = RestClient.getApiInterface(this)
        apiInterface.addMoneyToWallet(params.map)
            .enqueue(object :
                ResponseResolver<BaseModel>(this@AddWalletMoneyActivity, true, false) {
                // The user data and payment value go back out in the new intent because
                // CustomerWalletActivity is started fresh, not returned to with a result.
                override fun success(baseModel: BaseModel) {
                    val bundle = Bundle()
                    bundle.putBoolean("is_updated", true)
                    bundle.putSerializable(UserData::class.java.name, userData)
                    bundle.putLong("VALUE_PAYMENT", valueEnabledPayment)
                    val intent = Intent(
                        applicationContext,
                        CustomerWalletActivity::class.java
                    )
                    intent.putExtras(bundle)
                    startActivity(intent)
                    // Finishing here removes the top-up form, so going back from the wallet screen
                    // does not land on it again.
                    finish()
                }

                override fun failure(error: APIError) {}
            })
    }
}
