package com.mivalio.models.recurringRulesModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One date on which the recurring rule creates a task. removed is 1 when the date has been
 * excluded; isChecked only holds the user's selection in the list.
 */
public class ProjectedTask implements Serializable {

    @Expose
    @SerializedName("date")
    private String date;
    /**
     * Boxed, so it is null when the server omits removed.
     */
    @Expose
    @SerializedName("removed")
    private Integer removed;

    /**
     * Starts false for every parsed date, and only setChecked changes it.
     */
    private boolean isChecked;

    public String getDate() {
        return date;
    }

    public Integer getRemoved() {
        return removed;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
