/*
 * Gson model of one taxi's position and heading, as listed in a Category.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Taxi implements Serializable {

    @Expose
    @SerializedName("latitude")
    private String latitude;
    @Expose
    @SerializedName("longitude")
    private String longitude;
    /**
     * A Float wrapper, so a missing bearing reads as null, while latitude and longitude stay as
     * text for the caller to parse.
     */
    @Expose
    @SerializedName("bearing")
    private Float bearing;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public Float getBearing() {
        return bearing;
    }
}
