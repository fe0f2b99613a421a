/*
 * Gson wrapper for the app configuration answer: the settings Datum under data, null until read or
 * set.
 */
package com.mivalio.models.appConfiguration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppConfigurationModel implements Serializable {

    @Expose
    @SerializedName("data")
    private Datum data;

    public Datum getData() {
        return data;
    }

    public void setData(Datum data) {
        this.data = data;
    }
}
