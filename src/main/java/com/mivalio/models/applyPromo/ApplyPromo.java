/*
 * Holds the server's answer to applying a promo: Gson fills the single "data" field with a
 * VendorPromos, which is read back through the getter.
 */
package com.mivalio.models.applyPromo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.userdata.VendorPromos;

import java.io.Serializable;

public class ApplyPromo implements Serializable {

    @Expose
    @SerializedName("data")
    private VendorPromos data;

    public VendorPromos getData() {
        return data;
    }

    public void setData(VendorPromos data) {
        this.data = data;
    }
}
