package com.mivalio.models.billBreakdown;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The price of a booking as the server works it out: the amount before any promo, the promo's
 * discount and the net amount to pay.
 */
public class BillBreakdown implements Serializable {

    /**
     * Each amount stays 0.0 when the server leaves it out, because Gson keeps a primitive's
     * default.
     */
    @Expose
    @SerializedName("amount")
    private double amount;
    @Expose
    @SerializedName("discount")
    private double discount;
    @Expose
    @SerializedName("net_amount")
    private double netAmount;

    public double getAmount() {
        return amount;
    }

    public double getDiscount() {
        return discount;
    }

    public double getNetAmount() {
        return netAmount;
    }
}
