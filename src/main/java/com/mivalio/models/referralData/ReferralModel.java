/*
 * Outer shell of the referral answer, whose "data" key Gson parses into Data; the setter lets
 * callers replace that payload.
 */
package com.mivalio.models.referralData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ReferralModel implements Serializable {

    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
