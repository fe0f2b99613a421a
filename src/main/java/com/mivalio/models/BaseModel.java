package com.mivalio.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The envelope of every server answer. data is kept untyped and read into the model a screen
 * needs with toResponseModel.
 */
public class BaseModel implements Serializable {
    /**
     * Numbers inside the untyped fields keep their original digits. With Gson's default they
     * become doubles, so an id of 12 read back into a String field would turn into "12.0".
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .create();

    @Expose
    @SerializedName("status")
    private int status;
    @Expose
    @SerializedName("message")
    private String message;
    /**
     * Held as Gson's plain maps, lists and numbers until toResponseModel reads it.
     */
    @Expose
    @SerializedName("data")
    private Object data;
    @Expose
    @SerializedName("geo")
    private Object geo;
    @Expose
    @SerializedName("original")
    private Object original;

    /**
     * Reads data as the given type; an array type such as TaskData[].class reads a data array.
     */
    public <T> T toResponseModel(Class<T> classRef) {
        // data is turned back into a JSON tree and then read as classRef. A null data gives null.
        return GSON.fromJson(GSON.toJsonTree(data), classRef);
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public Object getGeo() {
        return geo;
    }

    public Object getOriginal() {
        return original;
    }
}
