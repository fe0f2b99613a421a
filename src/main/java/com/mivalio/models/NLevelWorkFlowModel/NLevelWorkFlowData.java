/*
 * Gson target for workflow levels: data is a list of lists of Datum entries, empty until read.
 */
package com.mivalio.models.NLevelWorkFlowModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NLevelWorkFlowData implements Serializable {

    @Expose
    @SerializedName("data")
    private List<List<Datum>> data = new ArrayList<>();

    public List<List<Datum>> getData() {
        return data;
    }
}
