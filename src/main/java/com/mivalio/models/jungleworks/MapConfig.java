/*
 * Map configuration wrapper; Gson fills jungleMap from "jungle_map", and it stays null when that
 * key is absent.
 */
package com.mivalio.models.jungleworks;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MapConfig implements Serializable {

    @Expose
    @SerializedName("jungle_map")
    private JungleMap jungleMap;

    public JungleMap getJungleMap() {
        return jungleMap;
    }
}
