/*
 * Map settings entry whose "skip_cache" value Gson reads as an int; a missing key leaves 0.
 */
package com.mivalio.models.jungleworks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JungleMap implements Serializable {

    @Expose
    @SerializedName("skip_cache")
    private int skipCache;

    public int getSkipCache() {
        return skipCache;
    }
}
