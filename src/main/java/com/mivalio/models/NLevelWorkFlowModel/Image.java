/*
 * Gson target for one layout image: a size int and a data string, both kept as sent.
 */
package com.mivalio.models.NLevelWorkFlowModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image implements Serializable {

    @Expose
    @SerializedName("size")
    private int size;
    @Expose
    @SerializedName("data")
    private String data;

    public int getSize() {
        return size;
    }

    public String getData() {
        return data;
    }
}
