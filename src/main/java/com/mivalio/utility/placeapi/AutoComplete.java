package com.mivalio.utility.placeapi;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Address suggestions of the map service.
 */
public class AutoComplete {

    @Expose
    @SerializedName("predictions")
    private ArrayList<Predictions> predictions;

    /**
     * This is null when the answer has no "predictions" key, because the field has no default.
     */
    public ArrayList<Predictions> getPredictions() {
        return predictions;
    }

    public void setPredictions(ArrayList<Predictions> predictions) {
        this.predictions = predictions;
    }

    /**
     * One address suggestion. Text search may leave out the coordinates; the place id then gets
     * them through the place details lookup, and the caller stores them with setLatLng.
     */
    public static class Predictions {

        @Expose
        @SerializedName("place_id")
        private String placeId;
        @Expose
        @SerializedName("address")
        private String address;
        @Expose
        @SerializedName("lat")
        private Double lat;
        @Expose
        @SerializedName("lng")
        private Double lng;
        /**
         * transient, so Gson neither reads nor writes it. It is set only through setLatLng and is
         * null until then.
         */
        private transient LatLng latlng;

        public String getPlaceId() {
            return placeId;
        }

        public String getAddress() {
            return address;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }

        public LatLng getLatlng() {
            return latlng;
        }

        public void setLatLng(LatLng latLng) {
            this.latlng = latLng;
        }
    }
}
