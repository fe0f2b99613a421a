/*
 * Gson model of one dropdown option of an Item field, holding only the option's value text.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Dropdown implements Serializable {

    @Expose
    @SerializedName("value")
    private String value;

    public String getValue() {
        return value;
    }
}
