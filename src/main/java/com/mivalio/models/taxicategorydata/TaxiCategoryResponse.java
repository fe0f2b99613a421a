/*
 * Gson model wrapping the category list of a taxi-category response; data has no initializer, so
 * it stays null when the JSON has no "data" key.
 */
package com.mivalio.models.taxicategorydata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.userdata.Category;

import java.io.Serializable;
import java.util.List;

public class TaxiCategoryResponse implements Serializable {

    @Expose
    @SerializedName("data")
    private List<Category> data;

    public List<Category> getData() {
        return data;
    }
}
