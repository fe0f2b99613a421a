/*
 * Retrofit service for the map search, built by RestClient.getJungleMapsApi on the current server
 * address. Each of its four methods POSTs its map, written as JSON by the Gson converter
 * RestClient installs, to a path under that address, and gets back the shared BaseModel envelope.
 */
package com.mivalio.retrofit2;

import com.mivalio.models.BaseModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The map-search service. Each call posts a JSON body built with CommonParamJson.
 */
public interface JungleMapsApi {

    @POST("maps/reverse_geocode")
    Call<BaseModel> getAddressFromLatLng(@Body Map<String, Object> params);

    @POST("maps/text_search")
    Call<BaseModel> getAddressFromTextSearch(@Body Map<String, Object> params);

    @POST("maps/place_details")
    Call<BaseModel> getAddressFromPlaceID(@Body Map<String, Object> params);

    @POST("maps/distance_matrix")
    Call<BaseModel> getJungleMapsDistanceMatrixApi(@Body Map<String, Object> params);
}
