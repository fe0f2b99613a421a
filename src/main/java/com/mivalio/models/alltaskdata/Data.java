/*
 * Gson target for one task row, with ids, type, status, times, addresses and OTP kept as the
 * server sends them. The boolean helpers compare jobType and jobStatus with the value of entries
 * in Constants.TaskType and Constants.TaskStatus, so they are right only while those values match
 * the server's codes. getJobStatus and getTaskStatus return the same field.
 */
package com.mivalio.models.alltaskdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.appdata.Constants;

import java.io.Serializable;

/**
 * One task of the customer's task list. The status flags are worked out from job_status with the
 * codes of Constants.TaskStatus.
 */
public class Data implements Serializable {

    @Expose
    @SerializedName("job_id")
    private int jobId;
    @Expose
    @SerializedName("job_type")
    private int jobType;
    /**
     * Primitive, so a missing job_status reads as 0, and the helpers below then compare 0 with the
     * status codes.
     */
    @Expose
    @SerializedName("job_status")
    private int jobStatus;
    /**
     * formId and vertical are boxed and stay null when absent; unboxing them without a check
     * throws.
     */
    @Expose
    @SerializedName("form_id")
    private Integer formId;
    @Expose
    @SerializedName("vertical")
    private Integer vertical;
    @Expose
    @SerializedName("recurring_id")
    private String recurringId;
    /**
     * Date and time values stay the raw strings sent by the server; no parsing happens here.
     */
    @Expose
    @SerializedName("job_pickup_datetime")
    private String jobPickupDatetime;
    @Expose
    @SerializedName("job_delivery_datetime")
    private String jobDeliveryDatetime;
    @Expose
    @SerializedName("job_pickup_address")
    private String jobPickupAddress;
    @Expose
    @SerializedName("job_address")
    private String jobAddress;
    @Expose
    @SerializedName("customer_task_otp")
    private int customerTaskOtp;
    @Expose
    @SerializedName("creation_datetime")
    private String creationDatetime;

    public int getJobId() {
        return jobId;
    }

    public int getJobType() {
        return jobType;
    }

    public int getJobStatus() {
        return jobStatus;
    }

    public int getTaskStatus() {
        return jobStatus;
    }

    public Integer getFormId() {
        return formId;
    }

    public Integer getVertical() {
        return vertical;
    }

    public String getRecurringId() {
        return recurringId;
    }

    public String getJobPickupDatetime() {
        return jobPickupDatetime;
    }

    public String getJobDeliveryDatetime() {
        return jobDeliveryDatetime;
    }

    public String getJobPickupAddress() {
        return jobPickupAddress;
    }

    public String getJobAddress() {
        return jobAddress;
    }

    /**
     * 0 when the task has no OTP.
     */
    public int getCustomerTaskOtp() {
        return customerTaskOtp;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    /**
     * True only when jobType equals the DELIVERY value; every other job_type gives false.
     */
    public boolean isDeliveryTask() {
        return jobType == Constants.TaskType.DELIVERY.value;
    }

    /**
     * True only for the UNASSIGNED code; any other status, final or not, gives false.
     */
    public boolean isJobUnassigned() {
        return jobStatus == Constants.TaskStatus.UNASSIGNED.value;
    }

    /**
     * The task has reached a final status: successful, failed, declined, canceled or deleted.
     */
    public boolean isCompleted() {
        // Both codes of the SUCCESSFUL, FAILED and cancel pairs are checked, along with DECLINED
        // and DELETED, eight codes in all. A status that matches none of them gives false, so a
        // final status added to Constants.TaskStatus must also be added here, or such tasks read
        // as not completed.
        return jobStatus == Constants.TaskStatus.SUCCESSFUL.value
                || jobStatus == Constants.TaskStatus.SUCCESSFUL_v2.value
                || jobStatus == Constants.TaskStatus.FAILED.value
                || jobStatus == Constants.TaskStatus.FAILED_v2.value
                || jobStatus == Constants.TaskStatus.DECLINED.value
                || jobStatus == Constants.TaskStatus.CANCELED.value
                || jobStatus == Constants.TaskStatus.CANCEL.value
                || jobStatus == Constants.TaskStatus.DELETED.value;
    }
}
