/*
 * Holds one name and value pair of a barcode verification field as Gson reads it, plus the
 * is_verified flag, which has a getter but no setter.
 */
package com.mivalio.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of a barcode verification field; isVerified is 0 until the barcode has been verified.
 */
public class BarcodeVerificationFieldItem implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("value")
    private String value;
    /**
     * Primitive, so a reply without is_verified leaves it at 0.
     */
    @Expose
    @SerializedName("is_verified")
    private int isVerified;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getIsVerified() {
        return isVerified;
    }
}
