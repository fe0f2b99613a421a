package com.mivalio.activity

import android.app.Activity
import android.view.View

import com.google.gson.Gson
import com.mivalio.models.BaseModel
import com.mivalio.models.taxicategorydata.TaxiCategoryResponse
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ResponseResolver

/**
 * Handles the taxi-category call of TaxiHomeActivity: the categories replace the shown ones, the
 * category chosen before stays chosen while it is still offered (else the first one is), and its
 * taxis are drawn once the map is ready.
 */
class GetTaxiCategoriesCallback(
    private val activity: TaxiHomeActivity,
    private val showRefresh: Boolean,
    showError: Boolean,
    context: Activity?,
    showProgress: Boolean?,
    isSecondRequest: Boolean?
) : ResponseResolver<BaseModel>(context, showProgress, isSecondRequest) {

    override fun success(baseModel: BaseModel) {
        // The refresh spinner is hidden on both outcomes, but only when this call showed it.
        if (showRefresh) activity.progressBar.visibility = View.INVISIBLE
        // The response model keeps the categories under its own "data" key, so the whole
        // response is read as it.
        val gson = Gson()
        val response = gson.fromJson(gson.toJsonTree(baseModel), TaxiCategoryResponse::class.java)
        activity.taxiCategoryResponse = response

        // The old category's id is read before the list is cleared. An out-of-range position gives
        // null.
        val previousCategoryId = if (activity.selectedCategoryPos in activity.categoryList.indices)
            activity.categoryList[activity.selectedCategoryPos].categoryId else null
        activity.categoryList.clear()
        if (response.data != null) activity.categoryList.addAll(response.data)
        activity.categoryListSize = activity.categoryList.size

        // For example, if the old id 7 moves from index 2 to index 0, position is 0. If 7 is gone,
        // the first category is chosen. An empty list leaves -1.
        var position = activity.categoryList.indexOfFirst { it.categoryId == previousCategoryId }
        if (position == -1 && activity.categoryList.isNotEmpty()) position = 0
        if (activity.mMap != null) {
            // True means the selection changed or there is none, so the map's taxis are redrawn.
            activity.onCategorySelected(position,
                    position == -1 || activity.categoryList[position].categoryId != previousCategoryId)
        } else {
            // Until the map is ready, the position is only stored and the list refreshed.
            activity.selectedCategoryPos = position
            activity.categoryListAdapter.notifyDataSetChanged()
        }
    }

    override fun failure(error: APIError) {
        if (showRefresh) activity.progressBar.visibility = View.INVISIBLE
    }
}
