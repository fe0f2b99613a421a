/*
 * Gson model of a template name together with its Item fields.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserOptions implements Serializable {

    @Expose
    @SerializedName("template")
    private String template;
    /**
     * Starts empty, so a response without items still gives a non-null list to iterate.
     */
    @Expose
    @SerializedName("items")
    private List<Item> items = new ArrayList<>();

    public String getTemplate() {
        return template;
    }

    public List<Item> getItems() {
        return items;
    }
}
