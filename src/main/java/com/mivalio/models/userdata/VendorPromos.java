/*
 * Gson model that holds two lists of Promos, one for promos and one for coupons.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VendorPromos implements Serializable {

    /**
     * Both lists start empty, so missing keys give empty lists; only promos can be swapped through
     * a setter, and setPromos(null) makes getPromos return null.
     */
    @Expose
    @SerializedName("promos")
    private List<Promos> promos = new ArrayList<>();
    @Expose
    @SerializedName("coupons")
    private List<Promos> coupons = new ArrayList<>();

    public List<Promos> getPromos() {
        return promos;
    }

    public void setPromos(List<Promos> promos) {
        this.promos = promos;
    }

    public List<Promos> getCoupons() {
        return coupons;
    }
}
