/*
 * Gson model of one promo or coupon; VendorPromos keeps both of its lists as Promos. The server
 * fields are only read, while the selection flag is local state set from the app.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Promos implements Serializable {

    @Expose
    @SerializedName("promo_id")
    private Integer promo_id;
    @Expose
    @SerializedName("access_id")
    private Integer access_id;
    @Expose
    @SerializedName("promo_code")
    private String promo_code;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("details")
    private String details;
    @Expose
    @SerializedName("benefit_type")
    private Integer benefit_type;
    @Expose
    @SerializedName("promo_type")
    private Integer promo_type;
    /**
     * A Double wrapper, so a missing value reads as null; unboxing it without a check throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("promo_value")
    private Double promo_value;
    /**
     * Kept as the server's text; nothing here parses it or compares it with the current time.
     */
    @Expose
    @SerializedName("expiry_datetime_utc")
    private String expiry_datetime_utc;
    private boolean isSelected;

    public Integer getPromo_id() {
        return promo_id;
    }

    public Integer getAccess_id() {
        return access_id;
    }

    public String getPromo_code() {
        return promo_code;
    }

    public String getDescription() {
        return description;
    }

    public String getDetails() {
        return details;
    }

    public Integer getBenefit_type() {
        return benefit_type;
    }

    public Integer getPromo_type() {
        return promo_type;
    }

    public Double getPromo_value() {
        return promo_value;
    }

    public String getExpiry_datetime_utc() {
        return expiry_datetime_utc;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
