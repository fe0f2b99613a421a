/*
 * Gson target for one text line of a layout: the text in data and an int style, 0 when absent.
 */
package com.mivalio.models.NLevelWorkFlowModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Line implements Serializable {

    @Expose
    @SerializedName("data")
    private String data;
    @Expose
    @SerializedName("style")
    private int style;

    public String getData() {
        return data;
    }

    public int getStyle() {
        return style;
    }
}
