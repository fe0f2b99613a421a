/*
 * Read-only Gson model of one history entry. Type, description and creation time are filled from
 * JSON and are only read through getters; there are no setters.
 */
package com.mivalio.models.taskdetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of a task's history; type is one of Constants.HistoryTaskType.
 */
public class TaskHistory implements Serializable {

    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("description")
    private String description;
    /**
     * Kept as the server's text; nothing here parses the date or applies a time zone.
     */
    @Expose
    @SerializedName("creation_datetime")
    private String creationDatetime;

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }
}
