/*
 * Gson model for a response whose "data" array holds TaskData entries; the list starts empty, so a
 * response without "data" leaves an empty list, not null.
 */
package com.mivalio.models.taskdetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TaskDetails implements Serializable {

    @Expose
    @SerializedName("data")
    private ArrayList<TaskData> data = new ArrayList<>();

    public ArrayList<TaskData> getData() {
        return data;
    }

    public void setData(ArrayList<TaskData> data) {
        this.data = data;
    }
}
