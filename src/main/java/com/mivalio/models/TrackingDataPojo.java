package com.mivalio.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TrackingDataPojo implements Serializable {

    /**
     * The topic on which the driver's live position is published.
     */
    @Expose
    @SerializedName("session_id")
    private String sessionId;

    /**
     * Null when session_id is missing.
     */
    public String getSessionId() {
        return sessionId;
    }
}
