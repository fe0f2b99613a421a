/*
 * Gson target for the contact details block; only the tnc string is read.
 */
package com.mivalio.models.appConfiguration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactDetails implements Serializable {

    @Expose
    @SerializedName("tnc")
    private String tnc;

    public String getTnc() {
        return tnc;
    }
}
