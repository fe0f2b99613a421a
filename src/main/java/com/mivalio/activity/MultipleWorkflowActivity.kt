/*
 * Reads the user data passed in, then adds one button per super category to llWorkflows. Each
 * button picks its route from the workflow's vertical: the taxi vertical opens TaxiHomeActivity
 * with the user data in a bundle, and any other asks CommonAPIUtils for the catalogue named by the
 * form name. The user data is only carried through and is never changed here.
 */
package com.mivalio.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.mivalio.R
import com.mivalio.appdata.Dependencies
import com.mivalio.models.userdata.UserData
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.CommonAPIUtils
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils

/**
 * Lists the app's workflows (its super categories); choosing one opens its home screen: the taxi
 * map, or the catalogue loaded under the workflow's name.
 */
class MultipleWorkflowActivity : BaseActivity() {
    private var userData: UserData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_multiple_workflow)
        // A nullable cast: with no extra the field stays null, and null is handed on to either
        // route.
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData?
        findViewById<View>(R.id.ibBack).setOnClickListener { onBackPressed() }
        val llWorkflows = findViewById<LinearLayout>(R.id.llWorkflows)
        val workflows = Dependencies.getSuperCategoryData(this)?.superCategoryList
        // The empty-state text shows when Utils.isEmpty reports the list empty; a null list also
        // adds no buttons.
        findViewById<View>(R.id.tvNoWorkflow).visibility = if (Utils.isEmpty(workflows)) View.VISIBLE else View.GONE
        workflows?.forEach { workflow ->
            val button = Button(this)
            button.text = workflow.formName
            button.setOnClickListener {
                // When Utils.preventMultipleClicks returns false, the tap is dropped before any
                // screen is opened.
                if (!Utils.preventMultipleClicks()) return@setOnClickListener
                if (Utils.isTaxiApp(workflow.vertical)) {
                    val bundle = Bundle()
                    bundle.putSerializable(UserData::class.java.name, userData)
                    Transition.transit(this, TaxiHomeActivity::class.java, bundle)
                } else {
                    CommonAPIUtils.getAppCatalogue(workflow.formName, this, userData, true)
                }
            }
            llWorkflows.addView(button)
        }
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }
}
