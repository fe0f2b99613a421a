/*
 * Gson target for the super category list, whose entries are the userdata Datum type. The list has
 * no initializer, so it is null when the key is missing.
 */
package com.mivalio.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.userdata.Datum;

import java.io.Serializable;
import java.util.List;

public class SuperCategories implements Serializable {

    @Expose
    @SerializedName("super_category_list")
    private List<Datum> superCategoryList;

    public List<Datum> getSuperCategoryList() {
        return superCategoryList;
    }

    public void setSuperCategoryList(List<Datum> superCategoryList) {
        this.superCategoryList = superCategoryList;
    }
}
