/*
 * Gson target for one entry of an n-level workflow: a category with its catalogue and parent ids,
 * name, description and a layout_type that goes with its layoutData. The user and delivery option
 * blocks both use UserOptions and are read from camelCase keys, unlike the snake_case keys beside
 * them.
 */
package com.mivalio.models.NLevelWorkFlowModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.userdata.UserOptions;

import java.io.Serializable;

public class Datum implements Serializable {

    /**
     * The ids are boxed, so a missing catalogue or parent id reads as null rather than 0.
     */
    @Expose
    @SerializedName("catalogue_id")
    private Integer catalogueId;
    @Expose
    @SerializedName("parent_category_id")
    private Integer parentCategoryId;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("layout_type")
    private int layoutType;
    @Expose
    @SerializedName("layout_data")
    private LayoutData layoutData;
    /**
     * Boxed as well; compare with equals or unbox only after a null check.
     */
    @Expose
    @SerializedName("is_dummy")
    private Integer isDummy;
    @Expose
    @SerializedName("userOptions")
    private UserOptions userOptions;
    @Expose
    @SerializedName("deliveryOptions")
    private UserOptions deliveryOptions;

    public Integer getCatalogueId() {
        return catalogueId;
    }

    public Integer getParentCategoryId() {
        return parentCategoryId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public LayoutData getLayoutData() {
        return layoutData;
    }

    public Integer getIsDummy() {
        return isDummy;
    }

    public UserOptions getUserOptions() {
        return userOptions;
    }

    public UserOptions getDeliveryOptions() {
        return deliveryOptions;
    }
}
