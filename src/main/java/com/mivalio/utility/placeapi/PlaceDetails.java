/*
 * Gson fills the nested results, geometry and location objects from the place details answer. A
 * caller walks from results to one result's geometry and location, and getLatLng turns that
 * location's two doubles into a map LatLng.
 */
package com.mivalio.utility.placeapi;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Place details of the map service for one place id; the first result carries its coordinates.
 */
public class PlaceDetails {

    @Expose
    @SerializedName("results")
    private ArrayList<Result> results = new ArrayList<>();

    public ArrayList<Result> getResults() {
        return results;
    }

    public static class Result {
        @Expose
        @SerializedName("geometry")
        private Geometry geometry;

        public Geometry getGeometry() {
            return geometry;
        }
    }

    public static class Geometry {
        @Expose
        @SerializedName("location")
        private Location location;

        public Location getLocation() {
            return location;
        }
    }

    public static class Location {
        @Expose
        @SerializedName("lat")
        private double lat;
        @Expose
        @SerializedName("lng")
        private double lng;

        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }
    }
}
