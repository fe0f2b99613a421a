package com.mivalio.retrofit2;

import com.mivalio.models.BaseModel;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Country lookup of the caller's address: data holds country_code and continent_code.
 */
public interface ZohoApiInterface {

    /**
     * Sent to the same server address as every other RestClient service.
     */
    @GET("geo/country_code")
    Call<BaseModel> getCountryCode();
}
