/*
 * Gson model that pairs a job status with its is_cancel value.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CancelConfig implements Serializable {

    @Expose
    @SerializedName("job_status")
    private int jobStatus;
    /**
     * Primitive int, so a key absent from the JSON reads as 0 rather than null.
     */
    @Expose
    @SerializedName("is_cancel")
    private int isCancel;

    public int getJobStatus() {
        return jobStatus;
    }

    public int getIsCancel() {
        return isCancel;
    }
}
