/*
 * Holds one payment entry that Gson fills from the JSON keys "enabled" and "value", and is
 * Serializable so it can be carried in Datum's list.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentMethod implements Serializable {

    @Expose
    @SerializedName("enabled")
    private Integer enabled;

    @Expose
    @SerializedName("value")
    private long value;

    public Integer getEnabled() {
        return enabled;
    }

    public void setEnabled(Integer enabled) {
        this.enabled = enabled;
    }

    public long getValue() {
        return value;
    }

    /**
     * The Integer is unboxed and then widened to long, so passing null throws
     * NullPointerException.
     */
    public void setValue(Integer value) {
        this.value = value;
    }



}
