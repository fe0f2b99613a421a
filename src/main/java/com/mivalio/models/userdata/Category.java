/*
 * Gson model of one vehicle category: its id and name, its fare figures, and the taxis listed
 * under it as Taxi objects with their positions. Every field is filled from JSON and only read
 * through getters.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Category implements Serializable {

    @Expose
    @SerializedName("category_id")
    private String categoryId;
    @Expose
    @SerializedName("category_name")
    private String categoryName;
    /**
     * Fares arrive and stay as text; callers that compute with them must parse them and handle
     * null or non-numeric values themselves.
     */
    @Expose
    @SerializedName("base_fare")
    private String baseFare;
    @Expose
    @SerializedName("per_kilometer_charges")
    private String perKilometerCharges;
    @Expose
    @SerializedName("per_minute_charges")
    private String perMinuteCharges;
    @Expose
    @SerializedName("cancellation_charges")
    private String cancellationCharges;
    /**
     * No initializer, so this is null when the category JSON has no taxis key.
     */
    @Expose
    @SerializedName("taxis")
    private List<Taxi> taxis;

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getBaseFare() {
        return baseFare;
    }

    public String getPerKilometerCharges() {
        return perKilometerCharges;
    }

    public String getPerMinuteCharges() {
        return perMinuteCharges;
    }

    public String getCancellationCharges() {
        return cancellationCharges;
    }

    public List<Taxi> getTaxis() {
        return taxis;
    }
}
