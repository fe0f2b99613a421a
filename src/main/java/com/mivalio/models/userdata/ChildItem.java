/*
 * Gson model of a child group: one value string with its nested Item fields.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ChildItem implements Serializable {

    @Expose
    @SerializedName("value")
    private String value;
    /**
     * Starts as an empty list, so JSON without items still yields a non-null list.
     */
    @Expose
    @SerializedName("items")
    private ArrayList<Item> items = new ArrayList<>();

    public String getValue() {
        return value;
    }

    public ArrayList<Item> getItems() {
        return items;
    }
}
