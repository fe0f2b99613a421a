/*
 * Gson target for a single registration status code; a missing key reads as 0.
 */
package com.mivalio.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UniversalPojo implements Serializable {

    @Expose
    @SerializedName("registration_status")
    private int registrationStatus;

    public int getRegistrationStatus() {
        return registrationStatus;
    }
}
