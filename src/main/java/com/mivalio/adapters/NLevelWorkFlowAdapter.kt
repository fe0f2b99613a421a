/*
 * Shows one level of a multi-level catalogue as a RecyclerView list, where each row can open the
 * next level in a new NLevelWorkFlowActivity. getVisibleItems filters the level's items by parent
 * id and dummy flag, and both getItemCount and onBindViewHolder use that result. The whole level
 * shares a single view type, which getParentLayout picks. A click passes the same model and user
 * data forward, with the level raised by one and the clicked item's catalogueId as the only
 * parent. The next screen's adapter then keeps just the items whose parentCategoryId equals that
 * id.
 */
package com.mivalio.adapters

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.mivalio.R
import com.mivalio.activity.NLevelWorkFlowActivity
import com.mivalio.appdata.Constants
import com.mivalio.dialog.AlertDialog
import com.mivalio.location.LocationUtils
import com.mivalio.models.NLevelWorkFlowModel.Datum
import com.mivalio.models.NLevelWorkFlowModel.NLevelWorkFlowData
import com.mivalio.models.userdata.UserData
import com.mivalio.utility.Font
import com.mivalio.utility.Utils

/**
 * categoryLevel indexes the outer list of the model's data, and parentId holds the catalogue ids
 * whose children this level shows. An empty parentId means the whole level is unfiltered.
 */
class NLevelWorkFlowAdapter(private val activity: Activity?, private val userData: UserData?, private val projectMapData: NLevelWorkFlowData?, private val categoryLevel: Int, private val parentId: ArrayList<Int>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Outer index is the level and inner index is the item within that level; null when the model
     * or its data is absent.
     */
    private val dataList = projectMapData?.data

    override fun getItemViewType(position: Int): Int {
        // Because the position is passed on but never read, every row in this adapter is inflated
        // from the same layout.
        return getParentLayout(position)
    }

    // Layout type of the first item at this level whose parent matches one of the parent ids
    private fun getParentLayout(position: Int): Int {
        try {
            if (dataList != null && dataList.size > 0) {
                // A null parentId throws here and is caught below, which yields the list layout.
                if (parentId!!.size <= 0) {
                    return dataList[categoryLevel][0].layoutType
                } else {
                    // The first matching item wins, in level order, and the dummy flag is not
                    // checked here. For example, with parentId [5] and items whose parents are 3,
                    // 5 and 5, the layout type of the second item is used.
                    for (i in dataList[categoryLevel].indices) {
                        for (j in parentId.indices) {
                            if (dataList[categoryLevel][i].parentCategoryId == parentId[j]) {
                                return dataList[categoryLevel][i].layoutType
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached when there is no data, when nothing matches, or when an index or null error was
        // caught, for example a categoryLevel past the last level.
        return Constants.NLevelLayoutType.LIST_LAYOUT.layoutValue
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // viewType is the layout type value from getParentLayout, mapped back to a layout
        // resource.
        val view = LayoutInflater.from(activity).inflate(Constants.NLevelLayoutType.getLayoutModeByValue(viewType), parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, tempPosition: Int) {
        // The holder's current adapter position is used rather than the bind argument. The visible
        // list is rebuilt from the model on every bind.
        val position = holder.adapterPosition
        val visibleItems = getVisibleItems()

        if (holder is ViewHolder) {
            // Holders are recycled, so every optional view is reset before this item's data
            // decides what to show again.
            Utils.setVisibility(View.GONE, holder.tvDescription1, holder.tvDescription2, holder.tvDescription3,
                    holder.tvDescription4, holder.llButtonsLayout, holder.tvAddRemoveButton, holder.rlNLevelImageParent)
            holder.tvAddButton.visibility = View.VISIBLE
            Utils.setVisibility(View.INVISIBLE, holder.ivAddButton, holder.ivMinusButton)
            val layoutData = visibleItems[position].layoutData
            if (layoutData.images.size > 0) {
                // An image whose size equals the NONE style keeps its frame hidden, and only the
                // first image of the list is ever used.
                if (layoutData.images[0].size != Constants.NLevelImageStyles.NONE.appStyleValue) {
                    Utils.setVisibility(View.VISIBLE, holder.rlNLevelImageParent)
                    try {
                        // Loading is posted to the image view's queue, so the try/catch around it
                        // covers only the posting and not the Glide load itself.
                        holder.ivNLevelImage.post {
                            val options = RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .placeholder(R.drawable.ic_image_placeholder)
                            // Cached resources are reused from disk. The placeholder shows until
                            // the bitmap arrives, and then setResource puts it on the view.
                            Glide.with(activity!!)
                                    .asBitmap()
                                    .load(visibleItems[position].layoutData.images[0].data)
                                    .apply(options)
                                    .into(object : BitmapImageViewTarget(holder.ivNLevelImage) {
                                        override fun
                                                setResource(resource: Bitmap?) {
                                            holder.ivNLevelImage.setImageBitmap(resource)
                                        }
                                    })
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // With exactly one line, the item's name and description are shown instead of the
            // line's own text and style.
            if (layoutData.lines.size == 1) {
                if (layoutData.lines.size == 1) {
                    holder.tvDescription1.text = visibleItems[position].name
                    holder.tvDescription2.text = visibleItems[position].description
                    holder.tvDescription1.visibility = if (holder.tvDescription1.text.toString().isEmpty()) View.GONE else View.VISIBLE
                    holder.tvDescription2.visibility = if (holder.tvDescription2.text.toString().isEmpty()) View.GONE else View.VISIBLE
                }
            } else {

                // Lines map to the four description views by index. Lines after the fourth have no
                // view and are skipped. With zero lines, all four views stay hidden from the reset
                // above.
                for (i in layoutData.lines.indices) {
                    when (i) {
                        0 -> {
                            if (layoutData.lines[i].data.isEmpty()) {
                                Utils.setVisibility(View.GONE, holder.tvDescription1)
                            } else {
                                Utils.setVisibility(View.VISIBLE, holder.tvDescription1)
                            }
                            holder.tvDescription1.text = layoutData.lines[i].data
                            // Each line carries its own style, which Font turns into the typeface
                            // for that line.
                            holder.tvDescription1.typeface = Font.getTypeFaceNLevel(activity, layoutData.lines[i].style)
                        }
                        1 -> {
                            if (layoutData.lines[i].data.isEmpty()) {
                                Utils.setVisibility(View.GONE, holder.tvDescription2)
                            } else {
                                Utils.setVisibility(View.VISIBLE, holder.tvDescription2)
                            }
                            holder.tvDescription2.text = layoutData.lines[i].data
                            holder.tvDescription2.typeface = Font.getTypeFaceNLevel(activity, layoutData.lines[i].style)
                        }
                        2 -> {
                            if (layoutData.lines[i].data.isEmpty()) {
                                Utils.setVisibility(View.GONE, holder.tvDescription3)
                            } else {
                                Utils.setVisibility(View.VISIBLE, holder.tvDescription3)
                            }
                            holder.tvDescription3.text = layoutData.lines[i].data
                            holder.tvDescription3.typeface = Font.getTypeFaceNLevel(activity, layoutData.lines[i].style)
                        }
                        3 -> {
                            if (layoutData.lines[i].data.isEmpty()) {
                                Utils.setVisibility(View.GONE, holder.tvDescription4)
                            } else {
                                Utils.setVisibility(View.VISIBLE, holder.tvDescription4)
                            }
                            holder.tvDescription4.text = layoutData.lines[i].data
                            holder.tvDescription4.typeface = Font.getTypeFaceNLevel(activity, layoutData.lines[i].style)
                        }
                    }
                }
            }
            // Only the first button's type has an effect. It reveals either the button row or the
            // add/remove text, and any other mapped id changes nothing.
            for (i in layoutData.buttons.indices) {

                when (i) {
                    0 -> when (Constants.NLevelButtonType.getButtonIdByValue(visibleItems[position].layoutData.buttons[0].type)) {
                        R.id.llButtonsLayout -> Utils.setVisibility(View.VISIBLE, holder.llButtonsLayout)
                        R.id.tvAddRemoveButton -> Utils.setVisibility(View.VISIBLE, holder.tvAddRemoveButton)
                        else -> {
                        }
                    }
                }
            }
            // The listener closes over the position from bind time, so catalogueId comes from the
            // item that was bound. header_name is read again using the holder's position at click
            // time.
            holder.llNLevelParent.setOnClickListener {
                // Without a connection, an alert is shown and no new screen starts.
                if (!Utils.internetCheck(activity)) {
                    AlertDialog.Builder(activity).message(activity!!.getString(R.string.no_internet_try_again)).build().show()
                    return@setOnClickListener
                }
                // The clicked item's catalogueId becomes the next level's only parent id, so the
                // next screen lists its children.
                val parentList = ArrayList<Int>()
                parentList.add(visibleItems[position].catalogueId)
                val bundle = Bundle()
                bundle.putSerializable(UserData::class.java.name, userData)
                bundle.putSerializable(NLevelWorkFlowData::class.java.name, projectMapData)
                bundle.putBoolean("is_first_screen", false)
                // The next screen reads these keys, and its adapter is built from the same full
                // model one level deeper.
                bundle.putInt("category_level", categoryLevel + 1)
                bundle.putIntegerArrayList("parent_id", parentList)
                bundle.putString("header_name", visibleItems[holder.adapterPosition].name)
                bundle.putParcelable("filter_address", LocationUtils.getFilterLocation(activity))
                val intent = Intent(activity, NLevelWorkFlowActivity::class.java)
                intent.putExtras(bundle)
                // The result comes back to the hosting activity's onActivityResult under request
                // code 518.
                activity!!.startActivityForResult(intent, 518)
            }
        }
    }

    // Non-dummy items of the current level; below the top level only those under the given parents
    private fun getVisibleItems(): ArrayList<Datum> {
        val visibleItems = ArrayList<Datum>()
        // At level zero, or when no parent ids are given, every non-dummy item of the level is
        // listed. A null parentId below level zero goes to the else branch and throws there.
        if (categoryLevel == 0 || parentId?.size == 0) {
            for (j in dataList!![categoryLevel].indices) {
                // Items whose isDummy is null or non-zero are left out.
                if (dataList[categoryLevel][j].isDummy != null) {
                    if (dataList[categoryLevel][j].isDummy!! == 0) {
                        visibleItems.add(dataList[categoryLevel][j])
                    }
                }
            }
        } else {

            // Items keep their level order. An item is added once for each parentId entry it
            // matches, so repeated ids in parentId list it more than once. For example, parentId
            // [5, 7] over parents 5, 9 and 7 gives the first and third items.
            for (j in dataList!![categoryLevel].indices) {
                for (i in parentId!!.indices) {
                    if (dataList[categoryLevel][j].parentCategoryId == parentId[i]) {
                        if (dataList[categoryLevel][j].isDummy != null) {
                            if (dataList[categoryLevel][j].isDummy!! == 0) {
                                visibleItems.add(dataList[categoryLevel][j])
                            }
                        }
                    }
                }
            }
        }
        return visibleItems
    }

    override fun getItemCount(): Int {
        // The filtered list is rebuilt on every call, so the count follows any change to the
        // shared model.
        return getVisibleItems().size
    }

    /**
     * All child views are looked up once for each inflated row, so every layout returned by
     * getLayoutModeByValue needs each of these ids.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llNLevelParent: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llNLevelParent)
        val ivNLevelImage: ImageView = itemView.findViewById<ImageView>(R.id.ivNLevelImage)
        val rlNLevelImageParent: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.rlNLevelImageParent)
        val tvDescription1: TextView = itemView.findViewById<TextView>(R.id.tvDescription1)
        val tvDescription2: TextView = itemView.findViewById<TextView>(R.id.tvDescription2)
        val tvDescription3: TextView = itemView.findViewById<TextView>(R.id.tvDescription3)
        val tvDescription4: TextView = itemView.findViewById<TextView>(R.id.tvDescription4)
        val llButtonsLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llButtonsLayout)
        val ivMinusButton: ImageButton = itemView.findViewById<ImageButton>(R.id.ivMinusButton)
        val ivAddButton: ImageButton = itemView.findViewById<ImageButton>(R.id.ivAddButton)
        val tvAddRemoveButton: TextView = itemView.findViewById<TextView>(R.id.tvAddRemoveButton)
        val tvAddButton: ImageButton = itemView.findViewById<ImageButton>(R.id.tvAddButton)

    }

}
