/*
 * Value of a location cell, stored as latitude and longitude text plus an address. getLatLng
 * parses both strings to doubles on each call, so a null or non-numeric coordinate throws there
 * rather than at construction.
 */
package com.mivalio.models.subtask;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The value of a location cell: coordinates as text and the address.
 */
public class Location implements Serializable {

    @Expose
    @SerializedName("lat")
    private String lat;
    @Expose
    @SerializedName("lng")
    private String lng;
    @Expose
    @SerializedName("add")
    private String add;

    public Location(String lat, String lng, String add) {
        this.lat = lat;
        this.lng = lng;
        this.add = add;
    }

    public String getAdd() {
        return add;
    }

    public LatLng getLatLng() {
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }
}
