/*
 * Top level of the country code lookup answer: data holds the codes, while geo and original are
 * declared as Object, so Gson fills them with whatever JSON shape arrives (a map, list, string,
 * number or boolean) and callers must check the type before use.
 */
package com.mivalio.models.getCountryCode;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetCountryCode implements Serializable {

    @Expose
    @SerializedName("data")
    private Data data;
    @Expose
    @SerializedName("geo")
    private Object geo;
    @Expose
    @SerializedName("original")
    private Object original;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Object getGeo() {
        return geo;
    }

    public void setGeo(Object geo) {
        this.geo = geo;
    }

    public Object getOriginal() {
        return original;
    }

    public void setOriginal(Object original) {
        this.original = original;
    }
}
