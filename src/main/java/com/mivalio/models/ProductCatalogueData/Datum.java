/*
 * A catalogue product as Gson reads it, plus fields the device fills in while the user picks
 * products: vendorId, tag, selectedQuantity and a geofence address and location. Only the two
 * option blocks and these device fields have setters, so the other server fields keep the values
 * read. Gson skips the transient geofenceLocation, so a copy built with Gson comes back without it
 * and keeps only geofenceAddress.
 */
package com.mivalio.models.ProductCatalogueData;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.NLevelWorkFlowModel.LayoutData;
import com.mivalio.models.userdata.UserOptions;

/**
 * A catalogue product. The selection fields are kept on the device only; the list of selected
 * products is stored with Paper.
 */
public class Datum {

    @Expose
    @SerializedName("product_id")
    private Integer productId;
    @Expose
    @SerializedName("parent_category_id")
    private Integer parentCategoryId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("price")
    private double price;
    @Expose
    @SerializedName("layout_type")
    private int layoutType;
    @Expose
    @SerializedName("layout_data")
    private LayoutData layoutData;
    /**
     * Kept as the int the server sends; getIsInventoryEnabled is the only way it is read.
     */
    @Expose
    @SerializedName("inventory_enabled")
    private int isInventoryEnabled;
    @Expose
    @SerializedName("available_quantity")
    private int availableQuantity;
    @Expose
    @SerializedName("userOptions")
    private UserOptions userOptions;
    @Expose
    @SerializedName("deliveryOptions")
    private UserOptions deliveryOptions;
    private Integer vendorId;
    private String tag;
    /**
     * Starts at 0 until a screen sets a quantity with setSelectedQuantity.
     */
    private int selectedQuantity;
    private String geofenceAddress;
    private transient Location geofenceLocation;

    public Integer getProductId() {
        return productId;
    }

    public Integer getParentCategoryId() {
        return parentCategoryId;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public LayoutData getLayoutData() {
        return layoutData;
    }

    /**
     * Only 1 counts as true: inventory_enabled 1 gives true, while 0, 2 or a missing key gives
     * false.
     */
    public boolean getIsInventoryEnabled() {
        return isInventoryEnabled == 1;
    }

    public int getAvailableQuantity() {
        return availableQuantity;
    }

    public UserOptions getUserOptions() {
        return userOptions;
    }

    public void setUserOptions(UserOptions userOptions) {
        this.userOptions = userOptions;
    }

    public UserOptions getDeliveryOptions() {
        return deliveryOptions;
    }

    public void setDeliveryOptions(UserOptions deliveryOptions) {
        this.deliveryOptions = deliveryOptions;
    }

    public Integer getVendorId() {
        return vendorId;
    }

    public void setVendorId(Integer vendorId) {
        this.vendorId = vendorId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getSelectedQuantity() {
        return selectedQuantity;
    }

    public void setSelectedQuantity(int selectedQuantity) {
        this.selectedQuantity = selectedQuantity;
    }

    public String getGeofenceAddress() {
        return geofenceAddress;
    }

    public void setGeofenceAddress(String geofenceAddress) {
        this.geofenceAddress = geofenceAddress;
    }

    public Location getGeofenceLocation() {
        return geofenceLocation;
    }

    public void setGeofenceLocation(Location geofenceLocation) {
        this.geofenceLocation = geofenceLocation;
    }
}
