/*
 * Gson target for one button of a layout; only its int type is read, 0 when absent.
 */
package com.mivalio.models.NLevelWorkFlowModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Button implements Serializable {

    @Expose
    @SerializedName("type")
    private int type;

    public int getType() {
        return type;
    }
}
