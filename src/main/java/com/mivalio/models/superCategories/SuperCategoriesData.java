/*
 * Answer listing super categories as userdata Datum entries; data starts as an empty list, so a
 * missing "data" key gives an empty list, while an explicit null gives null.
 */
package com.mivalio.models.superCategories;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.userdata.Datum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SuperCategoriesData implements Serializable {

    @Expose
    @SerializedName("data")
    private List<Datum> data = new ArrayList<>();

    public List<Datum> getData() {
        return data;
    }

    public void setData(List<Datum> data) {
        this.data = data;
    }
}
