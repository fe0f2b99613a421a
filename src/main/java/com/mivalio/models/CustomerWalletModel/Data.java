/*
 * Gson target for a wallet answer: a balance and one list of transaction rows.
 */
package com.mivalio.models.CustomerWalletModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The wallet balance with one page of its transactions, newest first.
 */
public class Data implements Serializable {

    @Expose
    @SerializedName("wallet_balance")
    private double walletBalance;
    /**
     * Starts empty, so a reply without transactions gives an empty list; an explicit JSON null
     * sets it to null.
     */
    @Expose
    @SerializedName("transactions")
    private List<DataItem> transactions = new ArrayList<>();

    public double getWalletBalance() {
        return walletBalance;
    }

    public List<DataItem> getTransactions() {
        return transactions;
    }
}
