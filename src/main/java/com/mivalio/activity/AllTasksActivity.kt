/*
 * Loads the customer's task groups from the server when the screen opens, and again when a screen
 * started for result returns under request code 508 or 520. getAllTasks fills taskList, which is
 * the same list object handed to AllTasksAdapter, so each load clears and refills it in place.
 * showTasks then tells the adapter and switches between the list and the empty-state text. The job
 * id from the intent is used by the first call to showTasks and then dropped.
 */
package com.mivalio.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivalio.R
import com.mivalio.adapters.AllTasksAdapter
import com.mivalio.appdata.Dependencies
import com.mivalio.models.BaseModel
import com.mivalio.models.alltaskdata.Data
import com.mivalio.models.userdata.UserData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParams
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.retrofit2.RestClient
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.Utils

/**
 * The customer's orders, one row per group of tasks booked together. A job id passed in from a
 * notification scrolls the list to the row holding that job once the list has loaded.
 */
class AllTasksActivity : BaseActivity(), View.OnClickListener {
    private var userData: UserData? = null
    /**
     * The job to scroll to. 0 means none, and it is also the value when the extra is absent.
     */
    private var jobId = 0
    /**
     * Holds one inner list per row. AllTasksAdapter holds this same instance, so the list is only
     * changed in place and the adapter is then notified.
     */
    private val taskList = ArrayList<ArrayList<Data>>()
    private lateinit var rvAllTasks: RecyclerView
    private lateinit var tvNoTasks: TextView
    private lateinit var allTasksAdapter: AllTasksAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_tasks)
        userData = intent.getSerializableExtra(UserData::class.java.name) as UserData
        jobId = intent.getIntExtra("job_id", 0)
        initView()
        // Runs after initView because the no-internet snackbar and showTasks use the views that
        // initView binds.
        getAllTasks()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvHeading).text = Utils.getCallTaskAs(userData, false, true)
        tvNoTasks = findViewById(R.id.tvNoTasks)
        tvNoTasks.text = getString(R.string.no_task_available)
        rvAllTasks = findViewById(R.id.rvAllTasks)
        rvAllTasks.layoutManager = LinearLayoutManager(this)
        allTasksAdapter = AllTasksAdapter(this, taskList, userData)
        rvAllTasks.adapter = allTasksAdapter
        Utils.setOnClickListener(this, findViewById<AppCompatImageButton>(R.id.ibBack))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ibBack -> onBackPressed()
        }
    }

    private fun getAllTasks() {
        // Without a connection only a snackbar appears, the list keeps whatever it held, and
        // showTasks is not called.
        if (!Utils.internetCheck(this)) {
            Utils.snackBar(this, getString(R.string.no_internet_try_again), rvAllTasks)
            return
        }
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("vendor_id", userData!!.data.vendorDetails.vendorId)
            .add("app_device_type", Dependencies.getDeviceType(this))
            .build()
        RestClient.getApiInterface(this).getAllTasks(params.map)
            .enqueue(object : ResponseResolver<BaseModel>(this, true, true) {
                override fun success(baseModel: BaseModel) {
                    taskList.clear()
                    // The body is read as an array of arrays, and empty groups are skipped, so
                    // [[a, b], [], [c]] gives two rows.
                    for (group in baseModel.toResponseModel(Array<Array<Data>>::class.java)) {
                        if (group.isNotEmpty()) taskList.add(ArrayList(group.toList()))
                    }
                    showTasks()
                }

                override fun failure(error: APIError) {
                    // A failed load empties the list, so the no-tasks text replaces any rows shown
                    // before.
                    taskList.clear()
                    showTasks()
                }
            })
    }

    private fun showTasks() {
        allTasksAdapter.notifyDataSetChanged()
        rvAllTasks.visibility = if (taskList.isEmpty()) View.GONE else View.VISIBLE
        tvNoTasks.visibility = if (taskList.isEmpty()) View.VISIBLE else View.GONE
        // Example: job id 42 sitting in the third group gives position 2. The id is cleared even
        // when no group holds it, so later reloads keep the current scroll.
        if (jobId != 0) {
            val position = taskList.indexOfFirst { group -> group.any { it.jobId == jobId } }
            if (position >= 0) rvAllTasks.scrollToPosition(position)
            jobId = 0
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            508 -> getAllTasks()
            520 -> {
                // The message shows only for RESULT_OK with a non-null key_message. The list is
                // reloaded whatever the result code.
                if (resultCode == Activity.RESULT_OK && data?.getStringExtra("key_message") != null) {
                    Utils.snackbarSuccess(this, data.getStringExtra("key_message"), rvAllTasks)
                }
                getAllTasks()
            }
        }
    }

    override fun onBackPressed() {
        Transition.exit(this)
    }
}
