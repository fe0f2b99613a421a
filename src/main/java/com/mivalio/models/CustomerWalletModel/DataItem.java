/*
 * Gson target for one wallet transaction. The id, amount and closing balance are boxed and stay
 * null when the server leaves them out, while paymentType defaults to 0.
 */
package com.mivalio.models.CustomerWalletModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One wallet transaction. itemType is set on the device only: 0 is a transaction row, 1 the
 * loading row.
 */
public class DataItem implements Serializable {

    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("payment_type")
    private int paymentType;
    @Expose
    @SerializedName("amount")
    private Double amount;
    @Expose
    @SerializedName("closing_balance")
    private Double closingBalance;
    @Expose
    @SerializedName("payment_datetime")
    private String paymentDatetime;
    private int itemType;

    public Integer getId() {
        return id;
    }

    public int getPaymentType() {
        return paymentType;
    }

    /**
     * Boxed, like getClosingBalance, so unboxing a missing amount throws; check for null first.
     */
    public Double getAmount() {
        return amount;
    }

    public Double getClosingBalance() {
        return closingBalance;
    }

    public String getPaymentDatetime() {
        return paymentDatetime;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
