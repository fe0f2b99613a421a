package com.mivalio.models.jungleworks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Distance matrix answer of the map service for one origin and one destination.
 */
public class DistanceMatrix implements Serializable {

    @Expose
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Road distance in metres and travel time in seconds.
     */
    public static class Data implements Serializable {

        /**
         * Both values are 0 when absent, which looks the same as a zero-length route.
         */
        @Expose
        @SerializedName("distance")
        private double distance;
        @Expose
        @SerializedName("duration")
        private double duration;

        public double getDistance() {
            return distance;
        }

        public double getDuration() {
            return duration;
        }
    }
}
