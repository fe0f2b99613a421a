/*
 * Keeps the template as a list of Item objects whose data fields hold the answers. renderFields
 * draws the shown items from that list. The field views, the barcode dialog, image picking and
 * document deletion all write back into currentItem, which the field views set through
 * setCustomFieldPosition. Submitting walks the items, including the chosen conditional branches,
 * to find a missing required answer, then sends the whole list as JSON. On success the vendor
 * details and template are stored, and onFieldsSaved, which subclasses override, decides where to
 * go. onActivityResult routes results by request code to barcode or image handling.
 */
package com.mivalio.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.google.gson.Gson
import com.mivalio.R
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.Dependencies
import com.mivalio.customviews.CustomFieldDocumentView
import com.mivalio.customviews.SignupCustomFieldCheckbox
import com.mivalio.customviews.SignupCustomFieldChecklist
import com.mivalio.customviews.SignupCustomFieldConditionalView
import com.mivalio.customviews.SignupCustomFieldImageView
import com.mivalio.customviews.SignupCustomFieldTextView
import com.mivalio.dialog.OptionsDialog
import com.mivalio.listener.CustomFieldListener
import com.mivalio.models.BaseModel
import com.mivalio.models.userdata.Data
import com.mivalio.models.userdata.Item
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The sign-up template: the user fills in the custom fields, the required ones are checked, the
 * answers are sent, and the user goes on to the home screen.
 */
open class SignupCustomFieldsActivity : BaseActivity(), CustomFieldListener, View.OnClickListener {
    /**
     * Subclasses can read this after saving; onCreate casts the extra non-null, so the caller must
     * supply it.
     */
    protected var userData: UserData? = null
    /**
     * The only holder of the answers: it is rendered, sent and saved as is, so replacing it
     * requires calling renderFields again.
     */
    protected var items: List<Item> = ArrayList()
    /**
     * Holds the item the last field view reported. It is null until a view reports one, and while
     * null the barcode, image and delete handlers do nothing.
     */
    private var currentItem: Item? = null
    /**
     * Zero means no scan was set up, and a result with request code 0 is never treated as a
     * barcode.
     */
    private var barcodeRequestCode = 0
    private lateinit var llSignupCustomFields: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_signup_custom_fields)
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        // A null template becomes an empty list, so the form shows nothing and submitting finds
        // nothing missing.
        items = userData!!.data.signupTemplateData ?: ArrayList()
        llSignupCustomFields = findViewById(R.id.llSignupCustomFields)
        Utils.setOnClickListener(this, findViewById(R.id.ibBack), findViewById(R.id.btnSubmitCustomFields))
        renderFields()
    }

    /**
     * Builds one view per shown item; the values live in the items, so the form can be built
     * again at any time without losing what was entered.
     */
    protected fun renderFields() {
        // Clearing first stops repeated calls from stacking a second copy of each field.
        llSignupCustomFields.removeAllViews()
        for (item in items) {
            if (!item.isShow) continue
            // Data types outside these names get no view and are skipped, although they are still
            // sent with the list.
            val view = when (item.dataType) {
                "Conditional-Dropdown", "Conditional-Checkbox" -> SignupCustomFieldConditionalView(this).render(item)
                "Checklist" -> SignupCustomFieldChecklist(this).render(item)
                "Dropdown", "Checkbox" -> SignupCustomFieldCheckbox(this).render(item)
                "Text", "Date", "Barcode", "Datetime-Past", "Date-Past", "Date-Future", "Datetime-Future",
                "Date-Time", "Number", "Telephone", "URL", "Email", "Date-Today" -> SignupCustomFieldTextView(this).render(item)
                "Image" -> SignupCustomFieldImageView(this).render(item)
                "Document" -> CustomFieldDocumentView(this, this, 0).render(item)
                else -> null
            }
            view?.let { llSignupCustomFields.addView(it) }
        }
    }

    override fun onClick(view: View) {
        if (!Utils.preventMultipleClicks()) return
        when (view.id) {
            R.id.ibBack -> onBackPressed()
            R.id.btnSubmitCustomFields -> {
                Utils.hideSoftKeyboard(this)
                val missingItem = findMissingItem(items)
                if (missingItem != null) {
                    // The display name has underscores turned into spaces and is passed through
                    // Utils.capitaliseWords; for example, first_name becomes first name before
                    // that, followed by the is-required text.
                    Utils.snackBar(this, Utils.capitaliseWords(missingItem.displayName.replace("_", " ")) + getString(R.string.is_required))
                } else {
                    submitFields()
                }
            }
        }
    }

    /**
     * The first shown required item without a value, looking into the branch a conditional item
     * has chosen.
     */
    private fun findMissingItem(itemList: List<Item>): Item? {
        for (item in itemList) {
            // Hidden and read-only items are skipped entirely, their children included.
            if (!item.isShow || item.isReadOnly) continue
            // A required empty item is returned before any of its children are looked at.
            if (item.required == 1 && !hasValue(item)) return item
            // Only the child whose value matches the parent's data, ignoring case, is searched.
            // For example, data Yes picks the child with value yes, and required fields in the
            // other branches are never checked.
            item.childItemList?.firstOrNull { it.value.equals(item.data?.toString(), true) }?.let { child ->
                findMissingItem(child.items)?.let { return it }
            }
        }
        return null
    }

    private fun hasValue(item: Item): Boolean {
        // Missing data counts as empty for every type.
        val data = item.data ?: return false
        return when {
            // A checklist counts as answered when any entry is a map whose check value reads true
            // in any case; entries of other shapes are ignored.
            item.dataType == "Checklist" -> (data as? List<*>)?.any { (it as? Map<*, *>)?.get("check")?.toString().equals("true", true) } == true
            item.dataType == "Checkbox" || item.dataType == "Conditional-Checkbox" -> data.toString().equals("true", true)
            // Other lists, such as uploaded images, need at least one entry; any other value needs
            // non-blank text.
            data is List<*> -> data.isNotEmpty()
            else -> data.toString().isNotBlank()
        }
    }

    private fun submitFields() {
        // All items, hidden ones included, go as one JSON string under REQ_TEMPLATE_DATA, on top
        // of the user params from CommonAPIUtils.
        val params = CommonAPIUtils.getUserParams(this, userData!!).add(APIFieldKeys.REQ_TEMPLATE_DATA, Gson().toJson(items)).build()
        RestClient.getApiInterface(this).updateSignupTemplateData(params.map)
                .enqueue(object : ResponseResolver<BaseModel>(this, true, true) {
                    override fun success(baseModel: BaseModel) {
                        val data = baseModel.toResponseModel(Data::class.java)
                        // Vendor details are replaced only when the reply carries them; the
                        // template is stored locally either way.
                        if (data?.vendorDetails != null) {
                            userData!!.data.vendorDetails = data.vendorDetails
                        }
                        userData!!.data.signupTemplateData = items
                        Dependencies.saveSignupTemplates(ArrayList(items), this@SignupCustomFieldsActivity)
                        Utils.saveUserInfo(this@SignupCustomFieldsActivity, userData)
                        // Runs last, after everything is stored, so an override sees the updated
                        // userData.
                        onFieldsSaved()
                    }

                    override fun failure(error: APIError) {
                    }
                })
    }

    /**
     * By default this loads the super categories to move on; subclasses override it to go
     * elsewhere.
     */
    protected open fun onFieldsSaved() {
        CommonAPIUtils.getSuperCategories(userData, this, true, true)
    }

    override fun setCustomFieldPosition(item: Item?) {
        currentItem = item
    }

    /**
     * Must be given a nonzero code before the scan dialog is used, or the scan result is ignored.
     */
    fun setBarcodeRequestCode(requestCode: Int) {
        barcodeRequestCode = requestCode
    }

    /**
     * Offers a scan through a barcode scanner app, or typing the code into the field.
     */
    fun scanBarcodePopup(title: String) {
        OptionsDialog.Builder(this)
                .title(title)
                .message(getString(R.string.signup_fields_barcode_message))
                .positiveButton(R.string.signup_fields_scan)
                .negativeButton(R.string.signup_fields_type_in)
                .listener(object : OptionsDialog.Listener {
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        try {
                            // With no app handling the SCAN action, ActivityNotFoundException is
                            // caught and a snackbar says so.
                            startActivityForResult(Intent("com.google.zxing.client.android.SCAN"), barcodeRequestCode)
                        } catch (e: ActivityNotFoundException) {
                            Utils.snackBar(this@SignupCustomFieldsActivity, getString(R.string.signup_fields_no_scanner))
                        }
                    }

                    // Manual entry goes to the current item's text field view; if the item's view
                    // is another kind, nothing happens.
                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        (currentItem?.listener?.view as? SignupCustomFieldTextView)?.addBarcodeManually()
                    }
                })
                .build()
                .show()
    }

    fun pickImage() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        try {
            // With no app for image content, the exception is only printed and the user sees
            // nothing.
            startActivityForResult(intent, PICK_IMAGE_REQUEST)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Removes the document or image at the position from the current item and rebuilds the form.
     */
    override fun deleteCustomFieldDocument(position: Int) {
        // A new list is built from the current data, so missing or non-list data ends here; the
        // position must be a valid index for removeAt.
        val files = ArrayList((currentItem?.data as? List<*>) ?: return)
        files.removeAt(position)
        // Writing the shorter list back into the item and then rendering keeps the form and the
        // data in step.
        currentItem!!.data = files
        renderFields()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or empty results are dropped for both request codes.
        if (resultCode != RESULT_OK || data == null) return
        if (requestCode == barcodeRequestCode && barcodeRequestCode != 0) {
            // The scanner's SCAN_RESULT text is handed to the current item's text field view; a
            // missing extra is ignored.
            data.getStringExtra("SCAN_RESULT")?.let { (currentItem?.listener?.view as? SignupCustomFieldTextView)?.addBarcode(it) }
        } else if (requestCode == PICK_IMAGE_REQUEST) {
            data.data?.let { uploadImage(it) }
        }
    }

    /**
     * Uploads the picked image and adds its URL, which the server answers with, to the current
     * item's images.
     */
    private fun uploadImage(uri: android.net.Uri) {
        val item = currentItem ?: return
        // The whole image is read into memory; if the uri cannot be opened, the upload ends
        // without a message.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        val params = HashMap<String, RequestBody>()
        // Each user param is wrapped as a plain text part, so the multipart call carries the same
        // fields as the form posts.
        CommonAPIUtils.getUserParams(this, userData!!).build().map.forEach { (key, value) -> params[key] = RequestBody.create(MediaType.parse("text/plain"), value) }
        // The file name is stamped with the current time in milliseconds, and the type falls back
        // to image/jpeg when the resolver reports none.
        val image = MultipartBody.Part.createFormData(APIFieldKeys.REQ_REF_IMAGES, "image_" + System.currentTimeMillis() + ".jpg",
                RequestBody.create(MediaType.parse(contentResolver.getType(uri) ?: "image/jpeg"), bytes))
        RestClient.getApiInterface(this).uploadReferenceImages(params, image)
                .enqueue(object : ResponseResolver<BaseModel>(this, true, true) {
                    override fun success(baseModel: BaseModel) {
                        // The item captured when the upload started gets the URL, even if
                        // currentItem has changed meanwhile; existing images are kept and the new
                        // one is appended.
                        val images = ArrayList((item.data as? List<*>) ?: emptyList<Any>())
                        images.add(baseModel.toResponseModel(String::class.java))
                        item.data = images
                        renderFields()
                    }

                    override fun failure(error: APIError) {
                    }
                })
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }

    companion object {
        /**
         * Must differ from the barcode request code: onActivityResult checks the barcode code
         * first, so an equal value would send picked images down the barcode branch.
         */
        private const val PICK_IMAGE_REQUEST = 505
    }
}
