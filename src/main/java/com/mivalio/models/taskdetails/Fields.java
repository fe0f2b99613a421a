/*
 * Custom fields of a task detail answer, parsed into userdata Item objects; the list starts empty,
 * so a missing "custom_field" key leaves it empty rather than null.
 */
package com.mivalio.models.taskdetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.userdata.Item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Fields implements Serializable {

    @Expose
    @SerializedName("custom_field")
    private List<Item> customField = new ArrayList<>();

    public List<Item> getCustomField() {
        return customField;
    }
}
