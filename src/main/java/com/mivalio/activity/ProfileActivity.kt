/*
 * Fills the form from the vendor details of a required UserData extra and splits the stored phone
 * into a country code and a local number. Saving checks the first name and the phone. It then
 * sends both names and the re-joined phone with the access token and device type. The server's
 * reply replaces the vendor details, and the user is stored and returned as the RESULT_OK extra.
 * The country code is shared state between setData and editProfile: it is set once when the form
 * is filled and is prefixed unchanged on save.
 */
package com.mivalio.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.mivalio.R
import com.mivalio.appdata.Dependencies
import com.mivalio.models.BaseModel
import com.mivalio.models.userdata.UserData
import com.mivalio.models.userdata.VendorDetails
import com.mivalio.plugin.MaterialEditText
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils
import com.mivalio.utility.ValidateClass

/**
 * Shows the customer's name, email and phone, saves an edited name or phone number and returns
 * the updated user to the caller.
 */
class ProfileActivity : BaseActivity(), View.OnClickListener {
    private val validateClass = ValidateClass(this)
    private lateinit var userData: UserData
    private lateinit var etFirstName: MaterialEditText
    private lateinit var etLastName: MaterialEditText
    private lateinit var etPhone: MaterialEditText
    private lateinit var tvCountryCode: TextView
    /**
     * Stays empty unless the split in setData succeeds; an empty code hides the code label and
     * adds nothing in front of the phone on save.
     */
    private var countryCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Non-null cast, so the caller must pass the user data under the class name key.
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        initView()
        setData()
    }

    private fun initView() {
        etFirstName = findViewById(R.id.etFirstName)
        etLastName = findViewById(R.id.etLastName)
        etPhone = findViewById(R.id.etPhone)
        tvCountryCode = findViewById(R.id.tvCountryCode)
        Utils.setOnClickListener(
            this,
            findViewById<AppCompatImageButton>(R.id.ibBack),
            findViewById<Button>(R.id.btnSaveProfile),
            findViewById<TextView>(R.id.tvChangePassword)
        )
    }

    private fun setData() {
        val vendorDetails = userData.data.vendorDetails
        etFirstName.setText(Utils.assign(vendorDetails.firstName))
        etLastName.setText(Utils.assign(vendorDetails.lastName))
        findViewById<TextView>(R.id.tvEmail).text = Utils.assign(vendorDetails.email)
        var phoneNumber = Utils.assign(vendorDetails.phoneNo)
        // If splitting throws, the exception is only printed: the whole stored number stays in the
        // phone field and the country code stays empty.
        try {
            val splitNumber = Utils.splitNumberByCode(this, phoneNumber)
            countryCode = splitNumber[0]
            phoneNumber = splitNumber[1]
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvCountryCode.text = countryCode
        tvCountryCode.visibility = if (countryCode.isEmpty()) View.GONE else View.VISIBLE
        etPhone.setText(phoneNumber)
    }

    override fun onClick(v: View) {
        if (!Utils.preventMultipleClicks()) return
        when (v.id) {
            R.id.ibBack -> onBackPressed()
            // The request only goes out when validate passes; the last name is never checked.
            R.id.btnSaveProfile -> if (validate()) editProfile()
            R.id.tvChangePassword -> Transition.startActivity(this, ChangePasswordActivity::class.java, null, false)
        }
    }

    private fun validate(): Boolean {
        // && stops at the first failing check, so the phone is checked only once the name passes.
        return validateClass.checkName(etFirstName) && validateClass.checkPhoneNumber(etPhone)
    }

    private fun editProfile() {
        // When offline, a snackbar anchored to the phone field is shown and nothing is sent.
        if (!Utils.internetCheck(this)) {
            Utils.snackBar(this, getString(R.string.no_internet_try_again), etPhone)
            return
        }
        Utils.hideSoftKeyboard(this)
        // The phone is sent as the country code joined directly to the typed digits; for example,
        // code +1 and digits 5550100 give +15550100.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("app_device_type", Dependencies.getDeviceType(this))
            .add("user_id", userData.data.vendorDetails.userId)
            .add("first_name", Utils.get(etFirstName))
            .add("last_name", Utils.get(etLastName))
            .add("phone_no", countryCode + Utils.get(etPhone))
            .build()
        RestClient.getApiInterface(this).editProfile(params.map)
            .enqueue(object : ResponseResolver<BaseModel>(this, true, true) {
                override fun success(baseModel: BaseModel) {
                    // The reply's vendor details replace the old ones whole. The same updated
                    // object is saved and then returned, so the stored user and the result agree.
                    userData.data.vendorDetails = baseModel.toResponseModel(VendorDetails::class.java)
                    Utils.saveUserInfo(mActivity, userData)
                    val intent = Intent()
                    intent.putExtra(UserData::class.java.name, userData)
                    setResult(Activity.RESULT_OK, intent)
                    Transition.exit(mActivity)
                }

                override fun failure(error: APIError) {}
            })
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }
}
