/*
 * Status of a recurring rule; isActive() is true only for an is_active value of exactly 1, so a
 * missing (null) value counts as inactive.
 */
package com.mivalio.models.recurringRulesModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Rule implements Serializable {

    @Expose
    @SerializedName("is_active")
    private Integer isActive;

    /**
     * A deleted rule comes back with is_active 0.
     */
    public boolean isActive() {
        return isActive != null && isActive == 1;
    }
}
