/*
 * Runs the screen where a user rates the fleet member of a finished task: a star rating, optional
 * attribute tags, an optional tip and a free-text comment, all sent in one request. onCreate reads
 * the user and task from the intent extras. setTipDetails then copies the tip settings for the
 * task's formId into AppConfig. Next, initialiseData wires the clicks and setData draws the fleet
 * photo, name and tip row from those AppConfig values. onClick, the rating listener and notifyTip
 * change the private selection fields, and rateFleet reads them to build the request. On success
 * the activity returns RESULT_OK with the server message.
 */
package com.mivalio.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Scroller
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.R
import com.mivalio.appdata.APIFieldKeys
import com.mivalio.appdata.AppConfig
import com.mivalio.appdata.Dependencies
import com.mivalio.appdata.Keys
import com.mivalio.dialog.AlertDialog
import com.mivalio.models.BaseModel
import com.mivalio.models.taskdetails.TaskData
import com.mivalio.models.userdata.UserData
import com.mivalio.plugin.MaterialEditText
import com.mivalio.plugin.SimpleRatingBar
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.structure.MyApplication
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils

import java.util.Locale

/**
 * Receives clicks for every tappable view on the screen through the single onClick below. The
 * APIFieldKeys and Keys.Extras interfaces are implemented, but no member of theirs is used in this
 * class.
 */
class RateCommentActivity : BaseActivity(), View.OnClickListener, APIFieldKeys, Keys.Extras {

    /**
     * Read from the intent's "task_details" extra; setData and rateFleet dereference it with !!,
     * so the screen needs that extra to be present.
     */
    private var currentTask: TaskData? = null
    /**
     * Supplies the app access token and vendor user id for the rating request; rateFleet
     * dereferences it with !!.
     */
    private var userData: UserData? = null
    /**
     * Whole-star rating sent to the server and used to choose the analytics event; it changes only
     * through the rating bar listener, which truncates the bar's float value.
     */
    private var numRating: Int = 0
    /**
     * Each of these six flags mirrors one attribute tag's toggled state, and rateFleet sends it as
     * 1 or 0.
     */
    private var isFreindlinessSelected: Boolean = false
    private var isClaritySelected: Boolean = false
    private var isEffortSelected: Boolean = false
    private var isProfessionalismSelected: Boolean = false
    private var isKnowledgeSelected: Boolean = false
    private var isOtherSelected: Boolean = false
    /**
     * At most one of these four tip flags is true, because every select or clear path in onClick
     * and notifyTip clears the other three.
     */
    private var isTip1Selected: Boolean = false
    private var isTip2Selected: Boolean = false
    private var isTip3Selected: Boolean = false
    private var isTipOtherSelected: Boolean = false
    /**
     * The configured tip values split on commas, assigned only in setTipDefaultValues; the tip
     * buttons that index it with !! are visible only when it holds exactly four entries.
     */
    private var tipDefaultValues: List<String>? = null
    /**
     * Current tip amount or percentage; 0 means no tip, and rateFleet then leaves the tip fields
     * out of the request.
     */
    private var tip: Double = 0.toDouble()
    /**
     * Copied from the task so that setTipDetails can match the super-category entry and rateFleet
     * can send it as form_id.
     */
    private var formId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate_comment)
        mActivity = this
        // Nothing in this block runs when the intent has no extras, and setData would then fail on
        // currentTask!!.
        intent.extras?.let { bundle ->
            userData = bundle.getSerializable(UserData::class.java.name) as UserData?
            currentTask = bundle.getSerializable("task_details") as TaskData?
            formId = currentTask!!.formId
            // Must run after formId is set and before setData, because setTipDefaultValues reads
            // the AppConfig values written here.
            setTipDetails()
        }
        initialiseData()
        setData()
        // Keeps numRating in step with the bar while the user drags or taps it.
        findViewById<SimpleRatingBar>(R.id.rbRate).setOnRatingBarChangeListener(object : SimpleRatingBar.OnRatingBarChangeListener {
            override fun onRatingChanged(simpleRatingBar: SimpleRatingBar, rating: Float, fromUser: Boolean) {
                // Reads the bar again instead of using the rating argument; toInt truncates, so a
                // 3.5 rating becomes 3.
                numRating = findViewById<SimpleRatingBar>(R.id.rbRate).rating.toInt()
            }
        })
        // These settings make the feedback field scroll inside itself once the text passes five
        // lines.
        findViewById<MaterialEditText>(R.id.etFeedback).setScroller(Scroller(this))
        findViewById<MaterialEditText>(R.id.etFeedback).maxLines = 5
        findViewById<MaterialEditText>(R.id.etFeedback).isVerticalScrollBarEnabled = true
        findViewById<MaterialEditText>(R.id.etFeedback).movementMethod = ScrollingMovementMethod()
        // Returning false lets the EditText still handle the touch for its own scrolling and
        // cursor placement.
        findViewById<MaterialEditText>(R.id.etFeedback).setOnTouchListener { v, event ->
            // Prevents the ScrollView from intercepting the Touch event
            when (v.id) {
                R.id.etFeedback -> {
                    // Asks the parent to stop intercepting on every event of the gesture, so
                    // vertical drags scroll the text and not the page.
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    when (event.action and MotionEvent.ACTION_MASK) {
                        // On finger lift the parent is allowed to intercept again, so the next
                        // gesture outside the field can scroll the page.
                        MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false
        }
    }

    /*
    Set up all data of screen
    */
    private fun initialiseData() {
        // Header text is set but tvHeaderOption is hidden; its container rlHeaderTextOption stays
        // visible and is the view that acts as the skip button.
        findViewById<TextView>(R.id.tvHeading).text = getString(R.string.rating)
        findViewById<TextView>(R.id.tvHeaderOption).text = getString(R.string.skip)
        findViewById<TextView>(R.id.tvHeaderOption).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlHeaderTextOption).visibility = View.VISIBLE

        // Routes all these views to onClick, including tvHeaderOption, which is hidden above.
        Utils.setOnClickListener(this, findViewById<TextView>(R.id.tvHeaderOption), findViewById<Button>(R.id.btnSubmit), findViewById<TextView>(R.id.tvknowledge)
                , findViewById<TextView>(R.id.tvProfessionalism), findViewById<TextView>(R.id.tvClarity), findViewById<TextView>(R.id.tvEffort),
                findViewById<TextView>(R.id.tvFreindliness), findViewById<TextView>(R.id.tvOther), findViewById<TextView>(R.id.tvTip1),
                findViewById<TextView>(R.id.tvTip2),findViewById<TextView>(R.id.tvTip3),findViewById<TextView>(R.id.tvTipOther)
                , findViewById<TextView>(R.id.tvAddTip),
                findViewById<AppCompatImageButton>(R.id.ibBack))
        // Registered separately so that tapping the header container takes the skip branch in
        // onClick.
        Utils.setOnClickListener(this, findViewById<RelativeLayout>(R.id.rlHeaderTextOption))
        findViewById<TextView>(R.id.tvAddTip).text = getString(R.string.enter_tip_manually)
    }

    private fun setTipDetails() {
        // When no super-category data is loaded, AppConfig keeps whatever tip settings it already
        // held.
        val superCategoryData = MyApplication.getSuperCategoriesData()
        if (superCategoryData != null) {
            val datumList = superCategoryData.data
            // Scans the whole list, not just the first match; if two entries share the formId, the
            // last one's settings are the ones kept.
            for (i in datumList.indices) {
                val datum = datumList[i]
                if (datum.formId != null) {
                    if (datum.formId == formId) {
                        // A null isTipEnabled counts as tip disabled.
                        AppConfig.setIsTipRequired(mActivity, datum.isTipEnabled != null && datum.isTipEnabled == 1)
                        // Stored true only when paymentStep is exactly 0; setTipDefaultValues
                        // shows the tip row only when this is false.
                        AppConfig.setTipLocation(mActivity, datum.paymentStep != null && datum.paymentStep == 0)
                        AppConfig.setTipValues(mActivity, datum.tipDefaultVlues)
                        AppConfig.setTipType(mActivity, datum.tip_type)
                    }
                }
            }
        }
    }

    /**
     * Shows the four tip buttons only when tips are required, the tip location flag is false and
     * the stored values string has data; otherwise the whole tip row is hidden.
     */
    private fun setTipDefaultValues() {
        if (AppConfig.isTipRequired(mActivity) && !AppConfig.isTipLocation(mActivity) && Utils.hasData(AppConfig.getTipValues(this))) {
            val tips = AppConfig.getTipValues(this)
            // The string may carry list brackets, for example "[5,10,15,20]" splits into "[5",
            // "10", "15" and "20]", which is why the first and last entries strip a bracket before
            // parsing.
            tipDefaultValues = tips.split(",")

            // Any count other than four hides the tip row, so the tip buttons and
            // tipDefaultValues!! are only reached with four values.
            if (tipDefaultValues!!.size == 4) {
                findViewById<LinearLayout>(R.id.llAddTipView).visibility = View.VISIBLE
                // Tip type 0 is a fixed amount, 1 is a percentage
                if (AppConfig.getTipType(mActivity) == 0) {
                    findViewById<TextView>(R.id.tvTip1).text = String.format("%s%s", Utils.getCurrencyCode(), tipDefaultValues!![0].replace("[", "").toDouble())
                    findViewById<TextView>(R.id.tvTip2).text = String.format("%s%s", Utils.getCurrencyCode(), tipDefaultValues!![1].toDouble())
                    findViewById<TextView>(R.id.tvTip3).text = String.format("%s%s", Utils.getCurrencyCode(), tipDefaultValues!![2].toDouble())
                    findViewById<TextView>(R.id.tvTipOther).text = String.format("%s%s", Utils.getCurrencyCode(), tipDefaultValues!![3].replace("]", "").toDouble())
                } else if (AppConfig.getTipType(mActivity) == 1) {
                    // The %% in the format gives a literal percent sign, so "[5" shows as 5.0%.
                    findViewById<TextView>(R.id.tvTip1).text = String.format("%s%%", tipDefaultValues!![0].replace("[", "").toDouble())
                    findViewById<TextView>(R.id.tvTip2).text = String.format("%s%%", tipDefaultValues!![1].toDouble())
                    findViewById<TextView>(R.id.tvTip3).text = String.format("%s%%", tipDefaultValues!![2].toDouble())
                    findViewById<TextView>(R.id.tvTipOther).text = String.format("%s%%", tipDefaultValues!![3].replace("]", "").toDouble())
                }
            } else {
                findViewById<LinearLayout>(R.id.llAddTipView).visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.llAddTipView).visibility = View.GONE
        }
    }

    /**
     * Sets tip from an amount chosen outside this class's click handling, writes it into the
     * tvTipOther button and marks that button as the only selected tip.
     */
    fun notifyTip(tipAmount: Double) {
        Utils.hideSoftKeyboard(this)
        tip = tipAmount
        if (AppConfig.getTipType(mActivity) == 0) {
            // tvTipOther's text is rebuilt with the same prefix, so the tvTipOther click branch
            // can strip the currency code or % and parse it back to the number.
            findViewById<TextView>(R.id.tvTipOther).text = Utils.getCurrencyCode() + tip
        } else if (AppConfig.getTipType(mActivity) == 1) {
            findViewById<TextView>(R.id.tvTipOther).text = tip.toString() + "%"
        }
        unSelectTip1()
        unSelectTip2()
        unSelectTip3()
        selectTipOther()
    }
    /*
    To set data on views
    */
    private fun setData() {
        // The fleet image loads through Glide, with a placeholder shown until the bitmap arrives.
        Glide.with(this).asBitmap()
                .load(currentTask!!.fleetImage)
                .apply(RequestOptions().centerCrop().fitCenter().placeholder(R.drawable.ic_user_image_placeholder))
                .into(object : BitmapImageViewTarget(findViewById<ImageView>(R.id.ivFleetImage)) {
                    // Runs when the bitmap is delivered; it hides the text placeholder view and
                    // swaps in a circular copy of the bitmap instead of the square one.
                    override fun setResource(resource: Bitmap?) {
                        findViewById<TextView>(R.id.tvFleetImage).visibility = View.GONE
                        val roundedDrawable = RoundedBitmapDrawableFactory.create(resources, resource)
                        roundedDrawable.isCircular = true
                        findViewById<ImageView>(R.id.ivFleetImage).setImageDrawable(roundedDrawable)
                    }
                })
        // Tip buttons are built here, after the image and name, from the AppConfig values that
        // setTipDetails wrote during onCreate.
        findViewById<TextView>(R.id.tvFleetName).text = Utils.capitaliseWords(currentTask!!.fleetName)
        setTipDefaultValues()
    }

    /**
     * The select and unselect helpers change only one button's colours, background and flag;
     * callers must clear the other three buttons themselves to keep the single selection.
     */
    private fun selectTip1() {
        findViewById<TextView>(R.id.tvTip1).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.tvTip1).setBackgroundResource(R.drawable.boundary_green_tip_fill)
        isTip1Selected = true
    }

    private fun selectTip2() {
        findViewById<TextView>(R.id.tvTip2).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.tvTip2).setBackgroundResource(R.drawable.boundary_green_tip_fill)
        isTip2Selected = true
    }

    private fun selectTip3() {
        findViewById<TextView>(R.id.tvTip3).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.tvTip3).setBackgroundResource(R.drawable.boundary_green_tip_fill)
        isTip3Selected = true
    }

    private fun selectTipOther() {
        findViewById<TextView>(R.id.tvTipOther).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.tvTipOther).setBackgroundResource(R.drawable.boundary_green_tip_fill)
        isTipOtherSelected = true
    }

    private fun unSelectTip1() {
        findViewById<TextView>(R.id.tvTip1).setTextColor(ContextCompat.getColor(this, R.color.colorTip))
        findViewById<TextView>(R.id.tvTip1).setBackgroundResource(R.drawable.boundary_grey)
        isTip1Selected = false
    }

    private fun unSelectTip2() {
        findViewById<TextView>(R.id.tvTip2).setTextColor(ContextCompat.getColor(this, R.color.colorTip))
        findViewById<TextView>(R.id.tvTip2).setBackgroundResource(R.drawable.boundary_grey)
        isTip2Selected = false
    }

    private fun unSelectTip3() {
        findViewById<TextView>(R.id.tvTip3).setTextColor(ContextCompat.getColor(this, R.color.colorTip))
        findViewById<TextView>(R.id.tvTip3).setBackgroundResource(R.drawable.boundary_grey)
        isTip3Selected = false
    }

    private fun unSelectTipOther() {
        findViewById<TextView>(R.id.tvTipOther).setTextColor(ContextCompat.getColor(this, R.color.colorTip))
        findViewById<TextView>(R.id.tvTipOther).setBackgroundResource(R.drawable.boundary_grey)
        isTipOtherSelected = false
    }

    /**
     * Handles every registered view; tags toggle independently, while the tip buttons act as a
     * single choice that can be cleared.
     */
    override fun onClick(v: View) {

        // When Utils.preventMultipleClicks returns false the click is dropped, so rapid repeated
        // taps do nothing.
        if (!Utils.preventMultipleClicks()) {
            return
        }

        when (v.id) {
            R.id.ibBack -> {
                // Calls the BaseActivity back handling directly without setting a result.
                super@RateCommentActivity.onBackPressed()
            }

            // Skip logs an analytics event and finishes without setResult, so the caller receives
            // the default cancelled result.
            R.id.rlHeaderTextOption -> {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rate_skip")
                Dependencies.mFirebaseAnalytics.logEvent("rate_skip", bundle)
                finish()
            }

            R.id.btnSubmit -> {
                // Checks run in order: connectivity first, then a rating of at least one whole
                // star, and only then the request.
                if (!Utils.internetCheck(mActivity)) {
                    AlertDialog.Builder(mActivity).message(getString(R.string.no_internet_try_again)).build().show()
                    return
                }

                // Reads the bar directly; a 0.5 rating truncates to 0 and is refused.
                if (findViewById<SimpleRatingBar>(R.id.rbRate).rating.toInt() <= 0) {
                    // Within the message, the lowercased driver_en string is replaced by the term
                    // Utils.callFleetAs returns.
                    val message = getString(R.string.rate_your_driver_first).replace(getString(R.string.driver_en).lowercase(Locale.getDefault()), Utils.callFleetAs(this, false))
                    AlertDialog.Builder(mActivity).message(message).build().show()
                    return
                }
                rateFleet()
            }

            // Each tag branch below flips its flag and swaps the text colour, background and top
            // icon between the outlined and filled styles.
            R.id.tvknowledge -> {
                if (isKnowledgeSelected) {
                    isKnowledgeSelected = false
                    findViewById<TextView>(R.id.tvknowledge).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                    findViewById<TextView>(R.id.tvknowledge).setBackgroundResource(R.drawable.boundary_blue)
                    findViewById<TextView>(R.id.tvknowledge).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bulb, 0, 0)
                } else {
                    isKnowledgeSelected = true
                    findViewById<TextView>(R.id.tvknowledge).setTextColor(ContextCompat.getColor(this, R.color.white))
                    findViewById<TextView>(R.id.tvknowledge).setBackgroundResource(R.drawable.boundary_blue_fill)
                    findViewById<TextView>(R.id.tvknowledge).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bulb_selected, 0, 0)
                }
            }
            R.id.tvProfessionalism -> {
                if (isProfessionalismSelected) {
                    isProfessionalismSelected = false
                    findViewById<TextView>(R.id.tvProfessionalism).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                    findViewById<TextView>(R.id.tvProfessionalism).setBackgroundResource(R.drawable.boundary_blue)
                    findViewById<TextView>(R.id.tvProfessionalism).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_professionalism, 0, 0)
                } else {
                    isProfessionalismSelected = true
                    findViewById<TextView>(R.id.tvProfessionalism).setTextColor(ContextCompat.getColor(this, R.color.white))
                    findViewById<TextView>(R.id.tvProfessionalism).setBackgroundResource(R.drawable.boundary_blue_fill)
                    findViewById<TextView>(R.id.tvProfessionalism).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_professionalism_selected, 0, 0)
                }
            }

            R.id.tvClarity -> {
                if (isClaritySelected) {
                    isClaritySelected = false
                    findViewById<TextView>(R.id.tvClarity).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                    findViewById<TextView>(R.id.tvClarity).setBackgroundResource(R.drawable.boundary_blue)
                    findViewById<TextView>(R.id.tvClarity).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call, 0, 0)
                } else {
                    isClaritySelected = true
                    findViewById<TextView>(R.id.tvClarity).setTextColor(ContextCompat.getColor(this, R.color.white))
                    findViewById<TextView>(R.id.tvClarity).setBackgroundResource(R.drawable.boundary_blue_fill)
                    findViewById<TextView>(R.id.tvClarity).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_call_selected, 0, 0)
                }
            }

            R.id.tvEffort -> {
                if (isEffortSelected) {
                    isEffortSelected = false
                    findViewById<TextView>(R.id.tvEffort).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                    findViewById<TextView>(R.id.tvEffort).setBackgroundResource(R.drawable.boundary_blue)
                    findViewById<TextView>(R.id.tvEffort).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_effort, 0, 0)
                } else {
                    isEffortSelected = true
                    findViewById<TextView>(R.id.tvEffort).setTextColor(ContextCompat.getColor(this, R.color.white))
                    findViewById<TextView>(R.id.tvEffort).setBackgroundResource(R.drawable.boundary_blue_fill)
                    findViewById<TextView>(R.id.tvEffort).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_effort_selected, 0, 0)
                }
            }

            R.id.tvFreindliness -> {
                if (isFreindlinessSelected) {
                    isFreindlinessSelected = false
                    findViewById<TextView>(R.id.tvFreindliness).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                    findViewById<TextView>(R.id.tvFreindliness).setBackgroundResource(R.drawable.boundary_blue)
                    findViewById<TextView>(R.id.tvFreindliness).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_friend, 0, 0)
                } else {
                    isFreindlinessSelected = true
                    findViewById<TextView>(R.id.tvFreindliness).setTextColor(ContextCompat.getColor(this, R.color.white))
                    findViewById<TextView>(R.id.tvFreindliness).setBackgroundResource(R.drawable.boundary_blue_fill)
                    findViewById<TextView>(R.id.tvFreindliness).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_friend_selected, 0, 0)
                }
            }

            // Uses the same bulb icons as the knowledge tag.
            R.id.tvOther -> {
                if (isOtherSelected) {
                    isOtherSelected = false
                    findViewById<TextView>(R.id.tvOther).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                    findViewById<TextView>(R.id.tvOther).setBackgroundResource(R.drawable.boundary_blue)
                    findViewById<TextView>(R.id.tvOther).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bulb, 0, 0)
                } else {
                    isOtherSelected = true
                    findViewById<TextView>(R.id.tvOther).setTextColor(ContextCompat.getColor(this, R.color.white))
                    findViewById<TextView>(R.id.tvOther).setBackgroundResource(R.drawable.boundary_blue_fill)
                    findViewById<TextView>(R.id.tvOther).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_bulb_selected, 0, 0)
                }
            }
            // Opens the manual tip entry dialog; its outcome is not handled in this branch.
            R.id.tvAddTip -> Utils.showGenericDialog(this,false)
            // Tapping the already-selected tip clears all four and sets tip to 0; tapping another
            // selects only that one and takes its value from tipDefaultValues.
            R.id.tvTip1 -> {
                tip = if (isTip1Selected) {
                    unSelectTip1()
                    unSelectTip2()
                    unSelectTip3()
                    unSelectTipOther()
                    0.toDouble()
                } else {
                    selectTip1()
                    unSelectTip2()
                    unSelectTip3()
                    unSelectTipOther()
                    // Strips the bracket just as setTipDefaultValues does, so "[5" gives 5.0.
                    tipDefaultValues!![0].replace("[", "").toDouble()
                }
            }
            R.id.tvTip2 -> {
                tip = if (isTip2Selected) {
                    unSelectTip1()
                    unSelectTip2()
                    unSelectTip3()
                    unSelectTipOther()
                    0.toDouble()
                } else {
                    unSelectTip1()
                    selectTip2()
                    unSelectTip3()
                    unSelectTipOther()
                    tipDefaultValues!![1].toDouble()
                }
            }
            R.id.tvTip3 -> {
                tip = if (isTip3Selected) {
                    unSelectTip1()
                    unSelectTip2()
                    unSelectTip3()
                    unSelectTipOther()
                    0.toDouble()
                } else {
                    unSelectTip1()
                    unSelectTip2()
                    selectTip3()
                    unSelectTipOther()
                    tipDefaultValues!![2].toDouble()
                }
            }
            // tvTipOther takes its value from the button's displayed text, so after notifyTip it
            // re-selects the manually entered amount.
            R.id.tvTipOther -> {
                tip = if (isTipOtherSelected) {
                    unSelectTip1()
                    unSelectTip2()
                    unSelectTip3()
                    unSelectTipOther()
                    0.toDouble()
                } else {
                    unSelectTip1()
                    unSelectTip2()
                    unSelectTip3()
                    selectTipOther()
                    if (AppConfig.getTipType(mActivity) == 0) {
                        // Removes the currency code and parses the rest, for example a displayed
                        // "20.0" after the code gives 20.0; a value that is not numeric throws
                        // NumberFormatException.
                        findViewById<TextView>(R.id.tvTipOther).text.toString().replace(Utils.getCurrencyCode(), "").toDouble()
                    } else {
                        findViewById<TextView>(R.id.tvTipOther).text.toString().replace("%", "").toDouble()

                    }
                }
            }
        }
    }

    /*
    Api to rate task
    */
    private fun rateFleet() {
        // Fields go into one builder: tokens and versions, user and job identifiers, rating,
        // trimmed comment, formId and the six tags as 1 or 0.
        val params = CommonParams.Builder().apply {
            add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("device_token", Dependencies.getDeviceToken(this@RateCommentActivity))
                    .add("app_version", Dependencies.getAppVersionCode(this@RateCommentActivity))
                    .add("app_device_type", Dependencies.getDeviceType(this@RateCommentActivity))
                    .add("app_access_token", userData!!.data.appAccessToken)
                    .add("user_id", userData!!.data.vendorDetails.userId)
                    .add("job_id", currentTask!!.jobHash)
                    .add("job_id_2", currentTask!!.jobId)
                    .add("rating", numRating)
                    .add("customer_comment", findViewById<MaterialEditText>(R.id.etFeedback).text.toString().trim { it <= ' ' })
                    .add("form_id", formId)
                    .add("knowledge", if (isKnowledgeSelected) 1 else 0)
                    .add("professionalism", if (isProfessionalismSelected) 1 else 0)
                    .add("clarity", if (isClaritySelected) 1 else 0)
                    .add("effort", if (isEffortSelected) 1 else 0)
                    .add("friendliness", if (isFreindlinessSelected) 1 else 0)
                    .add("other", if (isOtherSelected) 1 else 0)
            // Tip fields and tip analytics are added only when tips are required and a tip is
            // chosen; if the tip row is hidden, tip stays 0 unless notifyTip set it.
            if (AppConfig.isTipRequired(mActivity) && tip != 0.toDouble()) {
                add("tip_amount", tip)
                add("tip_type", AppConfig.getTipType(mActivity))
                var bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "tip_applied_rating")
                Dependencies.mFirebaseAnalytics.logEvent("tip_applied_rating", bundle)
                // A second event records whether the tip was an amount or a percentage; any other
                // tip type logs no second event.
                if (AppConfig.getTipType(mActivity) == 0) {
                    bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "tip_type_amount")
                    Dependencies.mFirebaseAnalytics.logEvent("tip_type_amount", bundle)
                } else if (AppConfig.getTipType(mActivity) == 1) {
                    bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "tip_type_percentage")
                    Dependencies.mFirebaseAnalytics.logEvent("tip_type_percentage", bundle)
                }
            }
        }.build()

        // Starts the request asynchronously; the two boolean arguments configure ResponseResolver,
        // whose behaviour is defined in that class.
        RestClient.getApiInterface(this).rateTask(params.map).enqueue(object : ResponseResolver<BaseModel>(this@RateCommentActivity, true, true) {
            override fun success(baseModel: BaseModel?) {
                var bundle: Bundle
                // Logs one event per whole-star value from 1 to 5; any other value logs no star
                // event.
                when (numRating) {
                    1 -> {
                        bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rate_one_star")
                        Dependencies.mFirebaseAnalytics.logEvent("rate_one_star", bundle)
                    }

                    2 -> {
                        bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rate_two_stars")
                        Dependencies.mFirebaseAnalytics.logEvent("rate_two_stars", bundle)
                    }
                    3 -> {
                        bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rate_three_stars")
                        Dependencies.mFirebaseAnalytics.logEvent("rate_three_stars", bundle)
                    }
                    4 -> {
                        bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rate_four_stars")
                        Dependencies.mFirebaseAnalytics.logEvent("rate_four_stars", bundle)
                    }
                    5 -> {
                        bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rate_five_stars")
                        Dependencies.mFirebaseAnalytics.logEvent("rate_five_stars", bundle)
                    }
                }

                // The caller receives the server's message under "success_message" with RESULT_OK;
                // the result is set before Transition.exit is called.
                bundle = Bundle()
                bundle.putString("success_message", baseModel?.message)
                setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
                Transition.exit(mActivity)
                bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
                Dependencies.mFirebaseAnalytics.logEvent("api_success", bundle)
            }

            // Failure only logs analytics; the screen stays open with every selection kept, so the
            // user can submit again.
            override fun failure(error: APIError) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
                Dependencies.mFirebaseAnalytics.logEvent("api_failure", bundle)
            }
        })
    }
}
