/*
 * Referral answer payload; newCredits is a Double, so it is null when "new_credits" is missing
 * rather than 0.
 */
package com.mivalio.models.referralData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Data implements Serializable {

    @Expose
    @SerializedName("new_credits")
    private Double newCredits;

    public Double getNewCredits() {
        return newCredits;
    }
}
