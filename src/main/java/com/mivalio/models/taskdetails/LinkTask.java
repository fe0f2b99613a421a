package com.mivalio.models.taskdetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The task paired with this one, e.g. the delivery of a pick-up.
 */
public class LinkTask implements Serializable {

    /**
     * 0 when the linked task carries no job_id.
     */
    @Expose
    @SerializedName("job_id")
    private int jobId;

    public int getJobId() {
        return jobId;
    }
}
