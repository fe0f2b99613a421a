package com.mivalio.utility.placeapi;

/**
 * Result of a map-service lookup: the parsed data, or the failure message.
 */
public interface ApiCallBack<T> {
    /**
     * This receives the parsed body of a lookup that succeeded.
     */
    void onDataObtained(T data);

    /**
     * This receives only a message, with no partial data.
     */
    void onFailure(String message);
}
