/*
 * Handles the product-catalogue reply for an N-level workflow screen by reading and writing the
 * fragment's fields directly. On success it parses the body into items, then either replaces the
 * fragment's data or appends to it, depending on the fragment's pageNumber. It then tags each
 * item, copies in the vendor id and any quantity already chosen in Dependencies, and sets up the
 * layout, adapter and empty view. On failure it hides the loaders, shows the empty view for a
 * first page, and shows a dialog unless the reply is the backend's no-data message. Both paths log
 * an analytics event.
 */
package com.mivalio.fragments

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivalio.R
import com.mivalio.activity.NLevelWorkFlowActivity
import com.mivalio.adapters.NLevelProductsAdapter
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.dialog.AlertDialog
import com.mivalio.models.BaseModel
import com.mivalio.models.ProductCatalogueData.Datum
import com.mivalio.models.ProductCatalogueData.ProductCatalogueData
import com.mivalio.retrofit2.APIError
import com.mivalio.retrofit2.ResponseResolver
import com.mivalio.utility.UIManager
import com.mivalio.utility.Utils

/**
 * Keeps the fragment that both callbacks change; activity and the two nullable flags are passed to
 * ResponseResolver.
 */
class NLevelWorkFlowResponseResolver(private val fragment: NLevelWorkFlowFragment,
                                     private val isProgressShow: Boolean, activity: Activity, showProgress: Boolean?, showError: Boolean?,
) : ResponseResolver<BaseModel>(activity, showProgress, showError) {
    override fun success(baseModel: BaseModel) {
        var productCatalogueData = ProductCatalogueData()
        try {
            val dataList = baseModel.toResponseModel(Array<Datum>::class.java)
            productCatalogueData.data = ArrayList(listOf(*dataList as Array<Datum?>))
            // loading is cleared here only when parsing succeeds.
            fragment.loading = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        fragment.rlNLevelWorkFlowLoader.visibility = View.GONE

        // An empty later page means there is nothing more to load
        if (fragment.pageNumber > 1 && productCatalogueData.data.isEmpty()) {
            // Returning here also skips stopping the swipe refresh, so the list already shown
            // stays as it was.
            fragment.pageNumber = -1
            return
        }
        if (fragment.pageNumber > 1) {
            fragment.productCatalogueData!!.data.addAll(productCatalogueData.data)
            // The inserted range starts after the old items. For example, 20 shown items plus a
            // page of 10 makes a size of 30, so the range starts at 30 - 10 = 20 and covers 10
            // items.
            fragment.nLevelProductsAdapter!!.notifyItemRangeInserted(fragment.productCatalogueData!!.data.size - productCatalogueData.data.size, productCatalogueData.data.size)
        } else {
            fragment.productCatalogueData = productCatalogueData
        }
        if (fragment.swipeRefreshLayout.isRefreshing) fragment.swipeRefreshLayout.isRefreshing = false
        // From here the local variable points at the full merged list, so the loop below handles
        // every item, not just the new page.
        productCatalogueData = fragment.productCatalogueData!!
        for (i in productCatalogueData.data.indices) {
            try {
                // Below the top level, the tag is the name of the category one level up whose
                // catalogueId equals the first parentId. If nothing matches, the tag is left
                // unchanged. Any exception, such as a missing level or a null parentId, falls back
                // to the item's own name.
                if (fragment.categoryLevel > 0 && fragment.parentId!!.size > 0) {
                    for (j in 0 until fragment.nLevelWorkFlowData!!.data[fragment.categoryLevel - 1].size) {
                        if (fragment.nLevelWorkFlowData!!.data[fragment.categoryLevel - 1][j].catalogueId == fragment.parentId!![0] as Int?) {
                            fragment.productCatalogueData!!.data[i].tag = fragment.nLevelWorkFlowData!!.data[fragment.categoryLevel - 1][j].name
                        }
                    }
                } else {
                    fragment.productCatalogueData!!.data[i].tag = fragment.productCatalogueData!!.data[i].name
                }
            } catch (e: Exception) {
                e.printStackTrace()
                fragment.productCatalogueData!!.data[i].tag = fragment.productCatalogueData!!.data[i].name
            }

            fragment.productCatalogueData!!.data[i].vendorId = fragment.userData!!.data.vendorDetails.vendorId
            // Restores quantities the user already picked from the shared selected-products list;
            // if the same productId appears twice, the last match wins.
            for (j in Dependencies.getSelectedProductsArrayList().indices) {
                if (fragment.productCatalogueData!!.data[i].productId == Dependencies.getSelectedProductsArrayList()[j].productId) {
                    fragment.productCatalogueData!!.data[i].selectedQuantity = Dependencies.getSelectedProductsArrayList()[j].selectedQuantity
                }
            }
        }
        val layoutType = fragment.getLayoutType(true)
        if (fragment.activity is NLevelWorkFlowActivity) {
            (fragment.activity as NLevelWorkFlowActivity).setTotalQuantity(layoutType != Constants.NLevelLayoutType.MAP_LAYOUT.layoutValue)
        }
        // The map layout hides the action bar, and the total quantity is set up only for non-map
        // layouts.
        fragment.mNLevelActivity!!.rlActionBar.visibility = if (layoutType == Constants.NLevelLayoutType.MAP_LAYOUT.layoutValue) View.GONE else View.VISIBLE
        if (fragment.pageNumber <= 1) {
            // The layout manager is replaced only for the first page, so appending keeps the
            // scroll position.
            fragment.rvNLevelWorkFlowList.layoutManager = if (layoutType == Constants.NLevelLayoutType.GRID_LAYOUT.layoutValue)
                GridLayoutManager(fragment.activity, UIManager.gridColumns, GridLayoutManager.VERTICAL, false)
            else LinearLayoutManager(fragment.activity, LinearLayoutManager.VERTICAL, false)
        }

        if (layoutType == Constants.NLevelLayoutType.MAP_LAYOUT.layoutValue) {
            fragment.setMapLevelUI(true)

            Utils.setVisibility(View.GONE, fragment.rlTotalQuantity)
        } else {
            fragment.setListeners()
        }
        // Page 1 gets a new adapter; a later page was added to the one shown above, so the list
        // keeps its layout manager and scroll position.
        if (fragment.pageNumber <= 1) {
            fragment.nLevelProductsAdapter = NLevelProductsAdapter(fragment.productCatalogueData!!.data, fragment.parentId, fragment.isSingleSelection, fragment.categoryLevel)
            fragment.rvNLevelWorkFlowList.adapter = fragment.nLevelProductsAdapter
        }
        // Both views are toggled from the merged list, so an empty first page shows only the
        // no-product view.
        fragment.rlNoProduct!!.visibility = if (fragment.productCatalogueData!!.data.isEmpty()) View.VISIBLE else View.GONE
        fragment.rvNLevelWorkFlowList.visibility = if (fragment.productCatalogueData!!.data.isEmpty()) View.GONE else View.VISIBLE

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "api_success")
        Dependencies.mFirebaseAnalytics.logEvent("api_success", params)
    }


    override fun failure(error: APIError) {
        if (fragment.swipeRefreshLayout.isRefreshing) fragment.swipeRefreshLayout.isRefreshing = false
        fragment.rlNLevelWorkFlowLoader.visibility = View.GONE
        // A failed later page leaves the items already loaded on screen.
        if (fragment.pageNumber <= 1) {
            fragment.rlNoProduct!!.visibility = View.VISIBLE
            fragment.rvNLevelWorkFlowList.visibility = View.GONE
        }

        // The backend's "no data" reply is shown through the empty view only
        if (!(error.statusCode == 400 && error.message.equals(fragment.getString(R.string.no_data_found_backend_message), ignoreCase = true)))
            // Every other error, including a 400 with a different message, is shown to the user.
            AlertDialog.Builder(fragment.activity).message(error.message).build().show()

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "api_failure")
        // Logged whether or not a dialog was shown.
        Dependencies.mFirebaseAnalytics.logEvent("api_failure", params)
    }

}
