package com.mivalio.models;

import com.mivalio.appdata.Constants;

import java.io.Serializable;

/**
 * One image or document of a custom field: serverUrl once uploaded, imageUrl for the local copy,
 * and the event of the upload, update or delete running on it.
 */
public class ImageListItem implements Serializable {

    /**
     * All fields start null and are filled only through the setters.
     */
    private String serverUrl;
    private String imageUrl;
    private String caption;
    /**
     * Starts null. While no event is set, no upload, update or delete is running on the item.
     */
    private Constants.ActionEvent event;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }
}
