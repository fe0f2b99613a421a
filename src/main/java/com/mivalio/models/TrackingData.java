/*
 * Gson wrapper whose data object carries the tracking session; getData is null when the key is
 * absent, so check it before reading the session id.
 */
package com.mivalio.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TrackingData implements Serializable {

    @Expose
    @SerializedName("data")
    private TrackingDataPojo data;

    public TrackingDataPojo getData() {
        return data;
    }

    public void setData(TrackingDataPojo data) {
        this.data = data;
    }
}
