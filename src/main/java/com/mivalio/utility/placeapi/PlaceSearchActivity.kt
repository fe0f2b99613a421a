/*
 * Lets the user type a place name, waits for typing to pause, then sends the text and the device's
 * last known location to a maps text-search endpoint and lists the returned predictions. Each edit
 * in etSearch reaches afterTextChanged, which reschedules searchRunnable on searchHandler; the
 * runnable calls onSearchUpdate, whose response goes through onListRefreshed into the adapter.
 * Tapping a row calls onAddressSelected, which either uses the prediction's own coordinates or
 * first fetches place details by placeId, and then onSearchPicked returns the coordinates and
 * address with RESULT_OK. Back and the back button return RESULT_CANCELED instead.
 */
package com.mivalio.utility.placeapi

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.mivalio.R
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.location.LocationUtils
import com.mivalio.mapfiles.MapUtils
import com.mivalio.models.BaseModel
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.CommonParamJson
import com.mivalio.retrofit2.RestClient
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.structure.BaseActivity
import com.mivalio.utility.Transition
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils
import com.mivalio.utility.placeapi.AutoComplete.Predictions
import kotlinx.android.synthetic.main.activity_place_search.*

class PlaceSearchActivity : BaseActivity(), PlaceSearchAdapter.OnItemListener, TextWatcher,
    View.OnClickListener {


    // Replaced as a whole by onListRefreshed, and set to null after empty results, failures and
    // clearing, so readers must handle null.
    private var predictionList: ArrayList<Predictions>? = null

    // Taken from the "form_id" intent extra and stays 0 when the extra is absent.
    private var formId = 0
    private lateinit var placeSearchAdapter: PlaceSearchAdapter

    // Holds the text of the last query actually sent. afterTextChanged compares it
    // case-insensitively, so after "Park" is sent, editing the field to "park" sends nothing new.
    private var lastSearch = ""

    // Both this and searchHandler are created in initViews, and afterTextChanged dereferences
    // them, so initViews must finish before any text event arrives.
    private lateinit var searchRunnable: Runnable
    private var searchHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_place_search)
        initViews()
    }

    private fun initViews() {
        predictionList = ArrayList()
        // The logo is hidden in white-label builds and shown otherwise.
        findViewById<AppCompatImageView>(R.id.ivJungleworksIcon).visibility =
            if (UIManager.isWhiteLabel()) View.GONE else View.VISIBLE
        findViewById<View>(R.id.vLogoSeperator).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvSearchList).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlNoSearchResult).visibility = View.GONE
        // llSearch is made visible when a request starts and invisible when it ends, so it marks a
        // request in flight.
        findViewById<LinearLayout>(R.id.llSearch).visibility = View.INVISIBLE
        findViewById<AppCompatEditText>(R.id.etSearch).addTextChangedListener(this)
        Utils.setOnClickListener(
            this,
            findViewById<View>(R.id.ivDelete),
            findViewById<View>(R.id.llBack)
        )
        placeSearchAdapter = PlaceSearchAdapter(this@PlaceSearchActivity, predictionList)
        findViewById<RecyclerView>(R.id.rvSearchList).layoutManager =
            LinearLayoutManager(this@PlaceSearchActivity)
        findViewById<RecyclerView>(R.id.rvSearchList).adapter = placeSearchAdapter
        formId = intent.getIntExtra("form_id", formId)
        // Reads the field when the delay ends, not when the runnable was posted, so the query
        // matches the text after the last keystroke.
        searchRunnable = Runnable {
            lastSearch = Utils.get(findViewById(R.id.etSearch))
            onSearchUpdate(lastSearch)
        }
        searchHandler = Handler()
        // Opens the soft keyboard on the search field 250 ms after setup.
        Handler().postDelayed(Runnable {
            runOnUiThread {
                Utils.showSoftKeyboard(
                    this@PlaceSearchActivity,
                    etSearch
                )
            }
        }, 250)


    }

    override fun onBackPressed() {
        // No extras are attached, so the caller receives no coordinates or address on cancel.
        setResult(RESULT_CANCELED)
        Transition.exit(this@PlaceSearchActivity)
    }

    override fun onAddressSelected(model: Predictions?) {
        // A prediction whose lat is non-null and non-zero is returned directly, and lng is assumed
        // set alongside it. A null or exactly 0.0 lat triggers a place-details lookup by placeId.
        if (model?.lat != null && model.lat != 0.0) {
            model.setLatLng(LatLng(model.lat!!, model.lng!!))
            onSearchPicked(model)
        } else {
            getPlaceDetails(model)
        }

    }

    private fun onSearchUpdate(searchKeyword: String) {
        // When offline, a snackbar is shown and no views or requests change.
        if (isInternetNotAvailable()) return
        llSearch.visibility = View.VISIBLE
        rvSearchList.visibility = View.VISIBLE
        llAddressListParent.visibility = View.VISIBLE
        rlNoSearchResult.visibility = View.GONE
        vLogoSeperator.visibility = View.GONE
        // Sends the typed text, the last known latitude and longitude, and the skip-cache flag
        // from the map config. MapUtils.getJungleMapParams then adds its own parameters before the
        // map is built.
        val commonParam = CommonParamJson.Builder()
            .add("text", searchKeyword)
            .add(
                "currentlatitude",
                LocationUtils.getLastLocation(this@PlaceSearchActivity).latitude
            )
            .add(
                "currentlongitude",
                LocationUtils.getLastLocation(this@PlaceSearchActivity).longitude
            )
            .add(
                "skip_cache", Dependencies.getMapConfig(this@PlaceSearchActivity)
                    .jungleMap.skipCache
            )

        RestClient.getJungleMapsApi().getAddressFromTextSearch(
            MapUtils.getJungleMapParams(this@PlaceSearchActivity, commonParam).build().map
        ).enqueue(
            object : ResponseResolver<BaseModel>(this@PlaceSearchActivity, false, true) {
                override fun success(result: BaseModel) {
                    // The response body is parsed as an array of Predictions and copied into a new
                    // list below.
                    val list = result.toResponseModel(Array<Predictions>::class.java)
                    llSearch.visibility = View.INVISIBLE
                    try {
                        val autoCompleteModel = AutoComplete()
                        autoCompleteModel.predictions = ArrayList(list.toList())
                        // With no predictions, the list is hidden and the no-results panel reads
                        // "<no_results_for> <keyword>". The adapter is then cleared, which also
                        // hides the separator.
                        if (Utils.hasData(autoCompleteModel.predictions))
                            onListRefreshed(autoCompleteModel.predictions)
                        else {
                            rvSearchList.visibility = View.GONE
                            llAddressListParent.visibility = View.GONE
                            rlNoSearchResult.visibility = View.VISIBLE
                            tvNoSearchResults.text =
                                String.format(
                                    "%s %s",
                                    getString(R.string.no_results_for),
                                    searchKeyword
                                )
                            onListRefreshed(null)
                        }
                    } catch (e: Exception) {
                        Utils.hideSoftKeyboard(this@PlaceSearchActivity, etSearch)
                        e.printStackTrace()
                        Utils.snackBar(
                            this@PlaceSearchActivity,
                            getString(R.string.unexpected_error_occurred)
                        )
                    }
                }

                override fun failure(error: APIError) {
                    llSearch.visibility = View.INVISIBLE
                    // On failure the list is hidden and emptied, but the no-results panel is not
                    // shown.
                    rvSearchList.visibility = View.GONE
                    onListRefreshed(null)
                }

            }
        )
    }

    // Stores the list and pushes it into the adapter. The separator shows only for a non-empty
    // list. The delete icon hides only when both the list and the field are empty, so an empty
    // list with "ab" typed still shows it.
    fun onListRefreshed(predictionList: ArrayList<Predictions>?) {
        this@PlaceSearchActivity.predictionList = predictionList
        vLogoSeperator.visibility =
            if (predictionList == null || predictionList.isEmpty()) View.GONE else View.VISIBLE
        ivDelete.visibility =
            if (Utils.isEmpty(predictionList) && Utils.get(findViewById(R.id.etSearch)).isEmpty()) View.INVISIBLE else View.VISIBLE
        if (placeSearchAdapter == null) {
            placeSearchAdapter = PlaceSearchAdapter(this@PlaceSearchActivity, predictionList)
            rvSearchList.adapter = placeSearchAdapter
        } else placeSearchAdapter.refreshAdapterDataSet(predictionList)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    // For example, typing "Main" quickly cancels the pending run on every key, so one request goes
    // out SEARCH_INTERVAL ms after the final key. One or two characters only cancel the pending
    // run, and an empty field clears the list at once.
    override fun afterTextChanged(s: Editable) {
        // Debounce: only search once typing pauses
        searchHandler!!.removeCallbacks(searchRunnable)
        val searchText = s.toString()
        if (searchText.length > 2) {
            // If the current text equals the last sent query, nothing is rescheduled, and the
            // cancel above has already dropped any pending run.
            if (lastSearch.equals(
                    Utils.get(etSearch), ignoreCase = true
                )
            ) {
                return
            }
            if (searchHandler != null) {
                searchHandler!!.postDelayed(searchRunnable, Constants.SEARCH_INTERVAL.toLong())
            }
        } else if (searchText.isEmpty()) {
            onListRefreshed(null)
        }

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivDelete -> onDeleteSearch()
            R.id.llBack -> onBackPressed()
        }
    }

    private fun onDeleteSearch() {
        rlNoSearchResult.visibility = View.GONE
        vLogoSeperator.visibility = View.GONE
        // Setting empty text also triggers afterTextChanged, which clears the list once before the
        // explicit refresh below.
        etSearch.setText("")
        llAddressListParent.visibility = View.VISIBLE
        onListRefreshed(null)
    }

    private fun isInternetNotAvailable(): Boolean {
        if (!Utils.internetCheck(this@PlaceSearchActivity)) {
            Utils.snackBar(this@PlaceSearchActivity, getString(R.string.not_connected_to_internet_text))
            return true
        }
        return false
    }

    private fun getPlaceDetails(oneAddress: Predictions?) {
        if (isInternetNotAvailable()) {
            return
        }





        // Hides the keyboard 200 ms later, while the details request proceeds.
        Handler().postDelayed(Runnable {
            Utils.hideSoftKeyboard(this@PlaceSearchActivity, etSearch)
        }, 200)
        llSearch.visibility = View.VISIBLE
        vLogoSeperator.visibility = View.GONE
        // The details request carries the location and placeId but no search text.
        val commonParam = CommonParamJson.Builder()
            .add(
                "currentlatitude",
                LocationUtils.getLastLocation(this@PlaceSearchActivity).latitude
            )
            .add(
                "currentlongitude",
                LocationUtils.getLastLocation(this@PlaceSearchActivity).longitude
            )
            .add("placeId", oneAddress?.placeId)
        val placeDetailsParams = MapUtils.getJungleMapParams(this@PlaceSearchActivity, commonParam)
        placeDetailsParams.build().map.remove("options")
        RestClient.getJungleMapsApi().getAddressFromPlaceID(
            placeDetailsParams.build().map
        ).enqueue(
            object : ResponseResolver<BaseModel>(this@PlaceSearchActivity, true, true) {
                override fun success(result: BaseModel) {
                    val placeDetails = result.toResponseModel(PlaceDetails::class.java)
                    try {
                        // Takes the first result's geometry location. An empty results list throws
                        // and is caught below, and a missing geometry yields a null latLng that is
                        // still passed on.
                        val latLng = ArrayList(placeDetails.results).get(0).geometry?.location?.latLng
                        oneAddress?.setLatLng(latLng)
                        onSearchPicked(oneAddress)
                    } catch (e: Exception) {
                        Utils.hideSoftKeyboard(this@PlaceSearchActivity, etSearch)
                        e.printStackTrace()
                        Utils.snackBar(
                            this@PlaceSearchActivity,
                            getString(R.string.unexpected_error_occurred)
                        )
                    }
                }

                override fun failure(error: APIError) {
                    // On failure the in-flight marker is hidden and the list cleared, and the
                    // activity stays open.
                    llSearch.visibility = View.INVISIBLE
                    onListRefreshed(null)
                }


            }
        )


    }

    fun onSearchPicked(model: Predictions?) {
        llSearch.visibility = View.INVISIBLE
        val resultBundle = Bundle()
        // Callers read the coordinates under the fully qualified LatLng class name and the text
        // under "address". With a null model, both values are stored as null.
        resultBundle.putParcelable(LatLng::class.java.name, model?.latlng)
        resultBundle.putString("address", model?.address)
        val intent = Intent()
        intent.putExtras(resultBundle)
        setResult(RESULT_OK, intent)
        Transition.exit(this)
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard whenever the activity leaves the foreground, including after a pick
        // or cancel.
        Utils.hideSoftKeyboard(this, etSearch)
    }

}
