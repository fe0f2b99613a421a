/*
 * Gson model of the payload inside UserData: session values, the vendor's profile, signup template
 * fields, form settings, categories, user options, promos and map settings. Most fields are only
 * read; setters exist just for vendorDetails, signupTemplateData and vendorPromos, so those three
 * parts can be replaced on a held instance without building a new one.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.jungleworks.MapConfig;

import java.io.Serializable;
import java.util.List;

public class Data implements Serializable {

    /**
     * Integer wrappers rather than int, so a key absent from the JSON reads as null, not 0;
     * unboxing without a check throws NullPointerException.
     */
    @Expose
    @SerializedName("android_device_type")
    private Integer androidDeviceType;
    @Expose
    @SerializedName("new_user_id")
    private Integer newUserId;
    /**
     * A top-level token; VendorDetails has its own app_access_token field as well, and nothing
     * here keeps the two in step.
     */
    @Expose
    @SerializedName("app_access_token")
    private String appAccessToken;
    @Expose
    @SerializedName("welcome_popup")
    private String welcomePopUp;
    @Expose
    @SerializedName("vendor_details")
    private VendorDetails vendorDetails;
    /**
     * Custom signup fields as Item objects, each of which works out its own visibility and
     * read-only state from app_side.
     */
    @Expose
    @SerializedName("signup_template_data")
    private List<Item> signupTemplateData;
    @Expose
    @SerializedName("form_settings")
    private List<Datum> formSettings;
    @Expose
    @SerializedName("categories")
    private List<Category> categories;
    /**
     * Unlike the other keys, this one is camelCase in the JSON.
     */
    @Expose
    @SerializedName("userOptions")
    private UserOptions userOptions;
    @Expose
    @SerializedName("vendor_promos")
    private VendorPromos vendorPromos;
    @Expose
    @SerializedName("map_config")
    private MapConfig mapConfig;

    public Integer getAndroidDeviceType() {
        return androidDeviceType;
    }

    public Integer getNewUserId() {
        return newUserId;
    }

    public String getAppAccessToken() {
        return appAccessToken;
    }

    public String getWelcomePopUp() {
        return welcomePopUp;
    }

    public VendorDetails getVendorDetails() {
        return vendorDetails;
    }

    public void setVendorDetails(VendorDetails vendorDetails) {
        this.vendorDetails = vendorDetails;
    }

    public List<Item> getSignupTemplateData() {
        return signupTemplateData;
    }

    public void setSignupTemplateData(List<Item> signupTemplateData) {
        this.signupTemplateData = signupTemplateData;
    }

    public List<Datum> getFormSettings() {
        return formSettings;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public UserOptions getUserOptions() {
        return userOptions;
    }

    public VendorPromos getVendorPromos() {
        return vendorPromos;
    }

    public void setVendorPromos(VendorPromos vendorPromos) {
        this.vendorPromos = vendorPromos;
    }

    public MapConfig getMapConfig() {
        return mapConfig;
    }
}
