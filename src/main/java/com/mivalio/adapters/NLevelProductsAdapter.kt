/*
 * Shows product catalogue entries in a RecyclerView, either as map-style tiles that toggle
 * selection or as list rows with plus, minus and add/remove controls. Every row uses one view
 * type, taken from the first item's layoutType. Binding reads each Datum's layoutData (images,
 * text lines, buttons) and loads the first image with Glide. Click handlers change the Datum's
 * selectedQuantity in place, call notifyItemChanged to redraw the row, pass the item to
 * Dependencies.addCartItem and ask a hosting NLevelWorkFlowActivity to recount totals. The context
 * captured in onCreateViewHolder is shared by binding and all listeners, so a holder must be
 * created before any bind.
 */
package com.mivalio.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.mivalio.R
import com.mivalio.activity.NLevelWorkFlowActivity
import com.mivalio.appdata.Constants
import com.mivalio.appdata.Dependencies
import com.mivalio.location.LocationUtils
import com.mivalio.models.NLevelWorkFlowModel.NLevelWorkFlowData
import com.mivalio.models.ProductCatalogueData.Datum
import com.mivalio.utility.Font
import com.mivalio.utility.Utils

/**
 * dataList may be null, in which case the adapter shows no rows. parentId is only used when
 * isSingleSelection is true, to clear earlier selections in the map layout. categoryLevel is
 * adjusted in init before it is stored.
 */
class NLevelProductsAdapter(
    private var dataList: ArrayList<Datum>?,
    private val parentId: ArrayList<Int>?,
    var isSingleSelection: Boolean,
    categoryLevel: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set from the parent in onCreateViewHolder and null until then; binding and listeners
     * dereference it with !! and cast it to Activity.
     */
    private var context: Context? = null
    /**
     * Loaded in init and reloaded from Dependencies at the start of each add click, so option
     * lookups use the latest workflow data.
     */
    private var nLevelWorkFlowData: NLevelWorkFlowData
    /**
     * Index into nLevelWorkFlowData.data that selects the category list whose options are copied
     * onto products when they are added.
     */
    private val categoryLevel: Int

    /**
     * The layout resource comes from mapping viewType through NLevelLayoutType. MAP_LAYOUT gets a
     * MapViewHolder and any other value gets the list ViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context)
            .inflate(Constants.NLevelLayoutType.getLayoutModeByValue(viewType), parent, false)
        return if (viewType == Constants.NLevelLayoutType.MAP_LAYOUT.layoutValue) {
            MapViewHolder(view)
        } else {
            ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Uses adapterPosition rather than the position argument, and the click listeners below
        // capture this pos.
        val pos = holder.adapterPosition
        if (holder is MapViewHolder) {
            Utils.setVisibility(
                View.GONE,
                holder.tvDescription1,
                holder.tvDescription2
            )
            // Read once at bind time and used only to choose the tile background at the end.
            val quantity = dataList!![pos].selectedQuantity
            // An image is loaded only when at least one image exists and the first one's size is
            // not the NONE style.
            if (dataList!![pos].layoutData.images.size > 0) {
                if (dataList!![pos].layoutData.images[0].size != Constants.NLevelImageStyles.NONE.appStyleValue) {
                    try {
                        // The load is posted to the view's queue, so context and dataList are
                        // checked again when it actually runs.
                        holder.ivNLevelImage.post {
                            if (context == null || dataList == null) {
                                return@post
                            }
                            val requestOptions = RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .placeholder(R.drawable.ic_image_placeholder)
                                .fitCenter()
                            // Skips Glide once the hosting Activity is finishing; the cast assumes
                            // the context is an Activity.
                            if (!(context as Activity).isFinishing) {
                                Glide.with(context!!).asBitmap().apply(requestOptions)
                                    .load(dataList!![pos].layoutData.images[0].data).into(object :
                                        BitmapImageViewTarget(
                                            holder.ivNLevelImage
                                        ) {
                                        // Wraps the loaded bitmap in a RoundedBitmapDrawable built
                                        // with the context's resources instead of setting it
                                        // directly.
                                        override fun setResource(resource: Bitmap?) {
                                            val roundedBitmapDrawable =
                                                RoundedBitmapDrawableFactory.create(
                                                    context!!.resources, resource
                                                )
                                            holder.ivNLevelImage.setImageDrawable(
                                                roundedBitmapDrawable
                                            )
                                        }
                                    })
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            val numberOfLines = dataList!![pos].layoutData.lines.size
            for (i in 0 until numberOfLines) {
                when (i) {
                    0 -> {
                        Utils.setVisibility(View.VISIBLE, holder.tvDescription1)
                        holder.tvDescription1.text = dataList!![pos].layoutData.lines[i].data
                        val style = dataList!![pos].layoutData.lines[i].style
                        holder.tvDescription1.typeface = Font.getTypeFaceNLevel(context, style)
                    }
                }
            }
            // Tapping the tile toggles the item between 0 and 1 (for example 2 becomes 0, and 0
            // becomes 1). With single selection, selections under parentId are first cleared and
            // every row redrawn.
            holder.rlNLevelImageParent.setOnClickListener {
                // Read before the single-selection clear, so the toggle is based on this item's
                // state before the clear.
                val productQuantity = dataList!![pos].selectedQuantity
                if (isSingleSelection) {
                    Dependencies.removeSelectedProductListByParentId(parentId, dataList)
                    notifyDataSetChanged()
                }
                dataList!![pos].selectedQuantity = if (productQuantity > 0) 0 else 1
                notifyItemChanged(pos)
                Dependencies.addCartItem(dataList!![pos])
                // Passes false here, while the list-layout handlers pass true.
                if (context is NLevelWorkFlowActivity) {
                    (context as NLevelWorkFlowActivity).setTotalQuantity(false)
                }
            }
            // accent_oval marks a selected tile (quantity above 0); any other quantity gets the
            // unselected oval.
            if (quantity > 0) {
                holder.rlNLevelImageParent.background =
                    ContextCompat.getDrawable(context!!, R.drawable.accent_oval)
            } else {
                holder.rlNLevelImageParent.background =
                    ContextCompat.getDrawable(context!!, R.drawable.oval_category_unselected)
            }
        } else if (holder is ViewHolder) {
            // Resets the row frame to non-clickable but enabled. The button configuration below
            // may disable it.
            holder.frameParent.isClickable = false
            holder.frameParent.isEnabled = true
            // Recycled holders keep their last state, so all optional descriptions and buttons are
            // hidden before this item's data shows the ones it needs.
            Utils.setVisibility(
                View.GONE,
                holder.tvDescription1,
                holder.tvDescription2,
                holder.tvDescription3,
                holder.tvDescription4
            )
            Utils.setVisibility(View.GONE, holder.llButtonsLayout, holder.tvAddRemoveButton)
            // Each bind overwrites the item's geofence fields with the current filter address and
            // location, so the item passed to the cart carries the filter in effect at its last
            // bind.
            dataList!![pos].geofenceAddress = LocationUtils.getFilterAddress(context)
            dataList!![pos].geofenceLocation = LocationUtils.getFilterLocation(context)
            // Captured at bind time. The plus, minus and add/remove handlers compute the new
            // quantity from this value. Each of them calls notifyItemChanged, which rebinds the
            // row and captures the new value.
            val productQuantity = dataList!![pos].selectedQuantity
            if (dataList!![pos].layoutData.images.size > 0) {
                if (dataList!![pos].layoutData.images[0].size != Constants.NLevelImageStyles.NONE.appStyleValue) {
                    // The image container is made visible only here; this branch never hides it.
                    Utils.setVisibility(View.VISIBLE, holder.rlNLevelImageParent)
                    try {
                        holder.ivNLevelImage.post {
                            if (context == null || dataList == null) {
                                return@post
                            }
                            // Unlike the map tile, the bitmap is set on the ImageView unchanged.
                            val requestOptions = RequestOptions().fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .placeholder(R.drawable.ic_image_placeholder)
                            if (!(context as Activity).isFinishing) {
                                Glide.with(context!!).asBitmap()
                                    .load(dataList!![pos].layoutData.images[0].data)
                                    .apply(requestOptions).into(object : BitmapImageViewTarget(
                                    holder.ivNLevelImage
                                ) {
                                    override fun setResource(resource: Bitmap?) {
                                        holder.ivNLevelImage.setImageBitmap(resource)
                                    }
                                })
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            //getting adapter data and checking added quantity
            //if quantity > 0 display all buttons
            //else plus button only
            if (productQuantity > 0) {
                // With a quantity, the add/remove button is labelled as remove and the count is
                // shown between the minus and plus buttons.
                holder.tvAddRemoveButton.text = context!!.getString(R.string.remove)
                holder.tvProductQuantity.text = productQuantity.toString()
                holder.tvAddButton.visibility = View.GONE
                Utils.setVisibility(
                    View.VISIBLE,
                    holder.tvProductQuantity,
                    holder.ivAddButton,
                    holder.ivMinusButton
                )
            } else {
                // Without a quantity, only the add button is shown and the add/remove button is
                // labelled as add.
                holder.tvAddRemoveButton.text = context!!.getString(R.string.add)
                holder.tvAddButton.visibility = View.VISIBLE
                Utils.setVisibility(
                    View.GONE,
                    holder.ivAddButton,
                    holder.ivMinusButton,
                    holder.tvProductQuantity
                )
            }
            val numberOfLines = dataList!![pos].layoutData.lines.size
            for (i in 0 until numberOfLines) {
                val description = dataList!![pos].layoutData.lines[i].data
                when (i) {
                    0 -> setDescription(holder.tvDescription1, description)
                    1 -> setDescription(holder.tvDescription2, description)
                    2 -> setDescription(holder.tvDescription3, description)
                    3 -> setDescription(holder.tvDescription4, description)
                    else -> {
                    }
                }
            }
            // Only the first button entry is read. getButtonIdByValue maps its type to a view id.
            // A result of 0 keeps the frame enabled. tvAddRemoveButton or llButtonsLayout shows
            // that control and disables the frame. Any other id leaves the defaults set above.
            val numberOfButtons = dataList!![pos].layoutData.buttons.size
            for (i in 0 until numberOfButtons) {
                if (i == 0) {
                    val buttonType = dataList!![pos].layoutData.buttons[0].type
                    when (Constants.NLevelButtonType.getButtonIdByValue(buttonType)) {
                        0 -> holder.frameParent.isEnabled = true
                        R.id.tvAddRemoveButton -> {
                            holder.frameParent.isEnabled = false
                            Utils.setVisibility(View.VISIBLE, holder.tvAddRemoveButton)
                        }
                        R.id.llButtonsLayout -> {
                            holder.frameParent.isEnabled = false
                            Utils.setVisibility(View.VISIBLE, holder.llButtonsLayout)
                        }
                        else -> {
                        }
                    }
                }
            }
            // Plus button: sets the quantity to the bind-time value plus one (2 becomes 3). It
            // copies the options of the matching category, passes the item to the cart and
            // refreshes the activity total.
            holder.ivAddButton.setOnClickListener {
                nLevelWorkFlowData = Dependencies.getNLevelData()
                if (dataList!![pos].isInventoryEnabled) {
                    val selectedProductQuantity = dataList!![pos].selectedQuantity
                    val availableProductQuantity = dataList!![pos].availableQuantity
                    // With inventory enabled, adding stops once the selected quantity reaches the
                    // available stock. For example, with 3 in stock and 3 selected, a snackbar is
                    // shown and nothing changes.
                    if (selectedProductQuantity >= availableProductQuantity) {
                        Utils.snackBar(
                            context as Activity?,
                            context!!.getString(R.string.cannot_add_product)
                        )
                        return@setOnClickListener
                    }
                }
                // Set before the option copy below, so the redraw and the cart update both see the
                // new quantity.
                dataList!![pos].selectedQuantity = productQuantity + 1
                notifyItemChanged(pos)
                // Options are copied only when the workflow data is non-null and non-empty, and
                // has an entry at categoryLevel.
                if (nLevelWorkFlowData.data != null && nLevelWorkFlowData.data.size > 0 && nLevelWorkFlowData.data[categoryLevel] != null) {
                    val levelCategories =
                        nLevelWorkFlowData.data[categoryLevel]
                    // Each category at this level whose catalogueId equals the product's
                    // parentCategoryId supplies userOptions and deliveryOptions. A null option on
                    // the category leaves the product's current value in place.
                    for (i in levelCategories.indices) {
                        val categoryId = dataList!![pos].parentCategoryId
                        if (categoryId == levelCategories[i].catalogueId) {
                            if (levelCategories[i].userOptions != null) {
                                dataList!![pos].userOptions = levelCategories[i].userOptions
                            }
                            if (levelCategories[i].deliveryOptions != null) {
                                dataList!![pos].deliveryOptions =
                                    levelCategories[i].deliveryOptions
                            }
                        }
                    }
                }
                Dependencies.addCartItem(dataList!![pos])
                if (context is NLevelWorkFlowActivity) {
                    (context as NLevelWorkFlowActivity).setTotalQuantity(true)
                }
            }
            // Same steps as the plus button. It is visible only when the bound quantity is 0, so a
            // tap here normally takes the item from 0 to 1.
            holder.tvAddButton.setOnClickListener {
                nLevelWorkFlowData = Dependencies.getNLevelData()
                if (dataList!![pos].isInventoryEnabled) {
                    val selectedProductQuantity = dataList!![pos].selectedQuantity
                    val availableProductQuantity = dataList!![pos].availableQuantity
                    if (selectedProductQuantity >= availableProductQuantity) {
                        Utils.snackBar(
                            context as Activity?,
                            context!!.getString(R.string.cannot_add_product)
                        )
                        return@setOnClickListener
                    }
                }
                dataList!![pos].selectedQuantity = productQuantity + 1
                notifyItemChanged(pos)
                if (nLevelWorkFlowData.data != null && nLevelWorkFlowData.data.size > 0 && nLevelWorkFlowData.data[categoryLevel] != null) {
                    val levelCategories =
                        nLevelWorkFlowData.data[categoryLevel]
                    for (i in levelCategories.indices) {
                        val parentCategoryId = dataList!![pos].parentCategoryId
                        if (parentCategoryId == levelCategories[i].catalogueId) {
                            if (levelCategories[i].userOptions != null) {
                                dataList!![pos].userOptions = levelCategories[i].userOptions
                            }
                            if (levelCategories[i].deliveryOptions != null) {
                                dataList!![pos].deliveryOptions =
                                    levelCategories[i].deliveryOptions
                            }
                        }
                    }
                }
                Dependencies.addCartItem(dataList!![pos])
                if (context is NLevelWorkFlowActivity) {
                    (context as NLevelWorkFlowActivity).setTotalQuantity(true)
                }
            }
            // Also passes the item to Dependencies.addCartItem when its quantity drops to 0.
            holder.ivMinusButton.setOnClickListener {
                //reducing quantity if > 0
                //else setting quantity to 0
                if (productQuantity <= 0) {
                    dataList!![pos].selectedQuantity = 0
                } else {
                    dataList!![pos].selectedQuantity = productQuantity - 1
                }
                notifyItemChanged(pos)
                Dependencies.addCartItem(dataList!![pos])
                if (context is NLevelWorkFlowActivity) {
                    (context as NLevelWorkFlowActivity).setTotalQuantity(true)
                }
            }

            //clicking add or remove button will add/remove products
            holder.tvAddRemoveButton.setOnClickListener {
                nLevelWorkFlowData = Dependencies.getNLevelData()
                if (productQuantity == 0) {
                    dataList!![pos].selectedQuantity = productQuantity + 1
                    if (nLevelWorkFlowData.data != null && nLevelWorkFlowData.data.size > 0 && nLevelWorkFlowData.data[categoryLevel] != null) {
                        val levelCategories =
                            nLevelWorkFlowData.data[categoryLevel]
                        for (i in levelCategories.indices) {
                            val categoryId = dataList!![pos].parentCategoryId
                            if (categoryId == levelCategories[i].catalogueId) {
                                if (levelCategories[i].userOptions != null) {
                                    dataList!![pos].userOptions = levelCategories[i].userOptions
                                }
                                if (levelCategories[i].deliveryOptions != null) {
                                    dataList!![pos].deliveryOptions =
                                        levelCategories[i].deliveryOptions
                                }
                            }
                        }
                    }
                } else {
                    dataList!![pos].selectedQuantity = productQuantity - 1
                }
                notifyItemChanged(pos)
                Dependencies.addCartItem(dataList!![pos])
                if (context is NLevelWorkFlowActivity) {
                    (context as NLevelWorkFlowActivity).setTotalQuantity(true)
                }
            }
            // With inventory enabled and no stock, the row gets the overlay, all quantity controls
            // are disabled, the buttons area is made INVISIBLE (keeping its space) and the
            // sold-out label is raised above it. The method returns early so the re-enable block
            // below is skipped.
            if (dataList!![pos].isInventoryEnabled) {
                if (dataList!![pos].availableQuantity == 0) {
                    holder.frameParent.foreground =
                        ContextCompat.getDrawable(context!!, R.drawable.overlay_product)
                    Utils.setEnabled(
                        false,
                        holder.tvAddButton,
                        holder.tvAddRemoveButton,
                        holder.ivMinusButton,
                        holder.ivAddButton
                    )
                    holder.rlButtons.visibility = View.INVISIBLE
                    holder.tvSoldOut.visibility = View.VISIBLE
                    holder.tvSoldOut.bringToFront()
                    return
                }
            }
            // Reached for any row that is not sold out. It clears the overlay and re-enables the
            // controls a recycled sold-out holder may still carry.
            holder.frameParent.foreground = null
            Utils.setEnabled(
                true,
                holder.tvAddButton,
                holder.tvAddRemoveButton,
                holder.ivMinusButton,
                holder.ivAddButton
            )
            holder.rlButtons.visibility = View.VISIBLE
            holder.tvSoldOut.visibility = View.GONE
        }
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int {
        return if (dataList != null) dataList!!.size else 0
    }

    /**
     * Every position returns the same type, so the whole list uses the first item's layout.
     */
    override fun getItemViewType(position: Int): Int {
        return parentLayout
    }

    /**
     * Gives the first item's layoutType. It falls back to LIST_LAYOUT when the list is null or
     * empty, or when reading it throws.
     */
    private val parentLayout: Int
        get() {
            if (dataList != null) {
                if (dataList!!.size > 0) {
                    try {
                        return dataList!![0].layoutType
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return Constants.NLevelLayoutType.LIST_LAYOUT.layoutValue
        }

    /**
     * Replaces the list reference and redraws every row. parentId and categoryLevel are kept
     * unchanged.
     */
    fun refreshAdapterDataSet(dataList: ArrayList<Datum>) {
        this.dataList = dataList
        notifyDataSetChanged()
    }

    /**
     * Holder for the list layout; each view is looked up once when the holder is built.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val frameParent: FrameLayout = itemView.findViewById<FrameLayout>(R.id.item_fl_list_nlevel)
        val ivNLevelImage: ImageView = itemView.findViewById<ImageView>(R.id.ivNLevelImage)
        val rlNLevelImageParent: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.rlNLevelImageParent)
        val tvProductQuantity: TextView = itemView.findViewById<TextView>(R.id.tvProductQuantity)
        val tvDescription1: TextView = itemView.findViewById<TextView>(R.id.tvDescription1)
        val tvDescription2: TextView = itemView.findViewById<TextView>(R.id.tvDescription2)
        val tvDescription3: TextView = itemView.findViewById<TextView>(R.id.tvDescription3)
        val tvDescription4: TextView = itemView.findViewById<TextView>(R.id.tvDescription4)
        val llButtonsLayout: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llButtonsLayout)
        val ivMinusButton: ImageButton = itemView.findViewById<ImageButton>(R.id.ivMinusButton)
        val ivAddButton: ImageButton = itemView.findViewById<ImageButton>(R.id.ivAddButton)
        val tvAddButton: ImageButton = itemView.findViewById<ImageButton>(R.id.tvAddButton)
        val tvAddRemoveButton: TextView = itemView.findViewById<TextView>(R.id.tvAddRemoveButton)
        val tvSoldOut: TextView = itemView.findViewById<TextView>(R.id.tvSoldOut)
        val rlButtons: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.rlButtons)

    }

    /**
     * Holder for the map layout, which needs only the image, its container and two description
     * views.
     */
    inner class MapViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivNLevelImage: ImageView = itemView.findViewById<ImageView>(R.id.ivNLevelImage)
        val tvDescription1: TextView = itemView.findViewById<TextView>(R.id.tvDescription1)
        val rlNLevelImageParent: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.rlNLevelImageParent)
        val tvDescription2: TextView = itemView.findViewById<TextView>(R.id.tvDescription2)

    }

    /**
     * An empty description hides the view; any other text makes it visible and sets it.
     */
    private fun setDescription(textView: TextView, description: String) {
        textView.visibility = if (description.isEmpty()) View.GONE else View.VISIBLE
        textView.text = description
    }

    /**
     * Loads the workflow data, then lowers categoryLevel by one when it is past the last index of
     * data. For example, with 3 levels (indices 0 to 2), 3 becomes 2. Only one is subtracted, so 5
     * becomes 4.
     */
    init {
        nLevelWorkFlowData = Dependencies.getNLevelData()
        this.categoryLevel =
            if (categoryLevel > nLevelWorkFlowData.data.size - 1) categoryLevel - 1 else categoryLevel
    }
}
