package com.mivalio.models.taskdetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One recorded position of the driver along the task's path.
 */
public class FleetMovement implements Serializable {

    /**
     * These are boxed Doubles, so a point may have a null lat or lng, and unboxing such a value
     * throws.
     */
    @Expose
    @SerializedName("lat")
    private Double lat;
    @Expose
    @SerializedName("lng")
    private Double lng;

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }
}
