/*
 * Holds the continent and country codes from the country code lookup as text, filled by Gson from
 * "continent_code" and "country_code"; a missing key leaves its field null.
 */
package com.mivalio.models.getCountryCode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Data implements Serializable {

    @Expose
    @SerializedName("continent_code")
    private String continentCode;
    @Expose
    @SerializedName("country_code")
    private String countryCode;

    public String getContinentCode() {
        return continentCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
