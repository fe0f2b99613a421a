/*
 * Models one task of a job details answer as Gson fills it and turns its numeric job_status into
 * yes/no checks. The checks build on each other: isJobStarted feeds isJobAssigned, and
 * isTaskSuccessful and isTaskCanceled feed isTaskCompleted. isSOSVisible,
 * isDriverDetailShownOnMap, isCallBtnEnabled and isCompleted just forward to one of these.
 */
package com.mivalio.models.taskdetails;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.appdata.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One task of a job details response. The status flags are worked out from job_status with the
 * codes of Constants.TaskStatus.
 */
public class TaskData implements Serializable {

    @Expose
    @SerializedName("job_id")
    private int jobId;
    /**
     * Boxed fields such as formId, jobType, jobVertical and isCustomerRated stay null when their
     * key is absent, while primitive ones like jobId, jobStatus and customerTaskOtp fall back to
     * 0.
     */
    @Expose
    @SerializedName("form_id")
    private Integer formId;
    @Expose
    @SerializedName("job_hash")
    private String jobHash;
    @Expose
    @SerializedName("order_id")
    private String orderId;
    /**
     * Every status check below compares this code with Constants.TaskStatus values; a missing key
     * leaves 0, which matches whichever status has that code.
     */
    @Expose
    @SerializedName("job_status")
    private int jobStatus;
    /**
     * Compared with Constants.TaskType.PICK_UP in hasDelivery; null means that no type was sent.
     */
    @Expose
    @SerializedName("job_type")
    private Integer jobType;
    @Expose
    @SerializedName("job_vertical")
    private Integer jobVertical;
    @Expose
    @SerializedName("job_address")
    private String jobAddress;
    /**
     * The task's coordinates arrive as numbers, whereas the driver's position in fleetLatitude and
     * fleetLongitude is kept as text that callers must parse.
     */
    @Expose
    @SerializedName("job_latitude")
    private Double jobLatitude;
    @Expose
    @SerializedName("job_longitude")
    private Double jobLongitude;
    @Expose
    @SerializedName("job_pickup_datetime")
    private String jobPickupDatetime;
    @Expose
    @SerializedName("job_delivery_datetime")
    private String jobDeliveryDatetime;
    @Expose
    @SerializedName("customer_username")
    private String customerUsername;
    @Expose
    @SerializedName("customer_email")
    private String customerEmail;
    @Expose
    @SerializedName("customer_phone")
    private String customerPhone;
    @Expose
    @SerializedName("customer_task_otp")
    private int customerTaskOtp;
    @Expose
    @SerializedName("is_customer_rated")
    private Integer isCustomerRated;
    @Expose
    @SerializedName("fleet_id")
    private String fleetId;
    @Expose
    @SerializedName("fleet_name")
    private String fleetName;
    @Expose
    @SerializedName("fleet_notes")
    private String fleetNotes;
    @Expose
    @SerializedName("fleet_phone")
    private String fleetPhone;
    @Expose
    @SerializedName("fleet_image")
    private String fleetImage;
    @Expose
    @SerializedName("fleet_latitude")
    private String fleetLatitude;
    @Expose
    @SerializedName("fleet_longitude")
    private String fleetLongitude;
    @Expose
    @SerializedName("tracking_link")
    private String trackingLink;
    @Expose
    @SerializedName("total_distance_travelled")
    private String totalDistanceTravelled;
    @Expose
    @SerializedName("total_time_taken")
    private String totalTimeTaken;
    /**
     * Null when the answer has no paired task; hasDelivery only checks that it is present and does
     * not read its job id.
     */
    @Expose
    @SerializedName("link_task")
    private LinkTask linkTask;
    /**
     * fleetMovement and taskHistory start as empty lists, so a missing key leaves them empty; only
     * an explicit JSON null makes them null.
     */
    @Expose
    @SerializedName("fleet_movement")
    private List<FleetMovement> fleetMovement = new ArrayList<>();
    @Expose
    @SerializedName("task_history")
    private List<TaskHistory> taskHistory = new ArrayList<>();
    /**
     * Null when the answer has no "fields" object, so callers must check it before reading the
     * custom fields.
     */
    @Expose
    @SerializedName("fields")
    private Fields fields;

    public int getJobId() {
        return jobId;
    }

    public Integer getFormId() {
        return formId;
    }

    public String getJobHash() {
        return jobHash;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getJobStatus() {
        return jobStatus;
    }

    public Integer getJobType() {
        return jobType;
    }

    public Integer getJobVertical() {
        return jobVertical;
    }

    public String getJobAddress() {
        return jobAddress;
    }

    public Double getJobLatitude() {
        return jobLatitude;
    }

    public Double getJobLongitude() {
        return jobLongitude;
    }

    public String getJobPickupDatetime() {
        return jobPickupDatetime;
    }

    public String getJobDeliveryDatetime() {
        return jobDeliveryDatetime;
    }

    public String getCustomerUsername() {
        return customerUsername;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    /**
     * 0 when the task has no OTP.
     */
    public int getCustomerTaskOtp() {
        return customerTaskOtp;
    }

    public Integer getIsCustomerRated() {
        return isCustomerRated;
    }

    /**
     * The single setter in the class, so the rated flag is the only value that can differ from
     * what Gson parsed.
     */
    public void setIsCustomerRated(Integer isCustomerRated) {
        this.isCustomerRated = isCustomerRated;
    }

    public String getFleetId() {
        return fleetId;
    }

    public String getFleetName() {
        return fleetName;
    }

    public String getFleetNotes() {
        return fleetNotes;
    }

    public String getFleetPhone() {
        return fleetPhone;
    }

    public String getFleetImage() {
        return fleetImage;
    }

    public String getFleetLatitude() {
        return fleetLatitude;
    }

    public String getFleetLongitude() {
        return fleetLongitude;
    }

    public String getTrackingLink() {
        return trackingLink;
    }

    public String getTotalDistanceTravelled() {
        return totalDistanceTravelled;
    }

    public String getTotalTimeTaken() {
        return totalTimeTaken;
    }

    public LinkTask getLinkTask() {
        return linkTask;
    }

    public List<FleetMovement> getFleetMovement() {
        return fleetMovement;
    }

    public List<TaskHistory> getTaskHistory() {
        return taskHistory;
    }

    public Fields getFields() {
        return fields;
    }

    /**
     * A pick-up task that is linked to its delivery task.
     */
    public boolean hasDelivery() {
        // All three parts must hold. For example, a pick-up whose linkTask is null gives false,
        // and so does a linked task whose jobType is null. The null check comes before the
        // comparison, so a null Integer is never unboxed.
        return linkTask != null && jobType != null && jobType == Constants.TaskType.PICK_UP.value;
    }

    public boolean isJobUnassigned() {
        // Only the single UNASSIGNED code counts; a status that matches none of the codes listed
        // in these checks makes every one of them false.
        return jobStatus == Constants.TaskStatus.UNASSIGNED.value;
    }

    /**
     * Assigned to a driver and not finished yet, whether or not the driver has started.
     */
    public boolean isJobAssigned() {
        // Includes isJobStarted, so every status that the started check accepts, such as ARRIVED,
        // is accepted here as well.
        return jobStatus == Constants.TaskStatus.ASSIGNED.value
                || jobStatus == Constants.TaskStatus.ACCEPTED.value
                || jobStatus == Constants.TaskStatus.SEEN_BY_AGENT.value
                || isJobStarted();
    }

    public boolean isJobStarted() {
        // STARTED, ARRIVED and IN_PROGRESS form the started group; isSOSVisible returns exactly
        // this result.
        return jobStatus == Constants.TaskStatus.STARTED.value
                || jobStatus == Constants.TaskStatus.ARRIVED.value
                || jobStatus == Constants.TaskStatus.IN_PROGRESS.value;
    }

    public boolean isTaskSuccessful() {
        // Two codes, SUCCESSFUL and SUCCESSFUL_v2, mean success; either one also makes
        // isTaskCompleted true.
        return jobStatus == Constants.TaskStatus.SUCCESSFUL.value
                || jobStatus == Constants.TaskStatus.SUCCESSFUL_v2.value;
    }

    public boolean isTaskCanceled() {
        // Both CANCELED and CANCEL are accepted, so either code counts as canceled and as
        // completed.
        return jobStatus == Constants.TaskStatus.CANCELED.value
                || jobStatus == Constants.TaskStatus.CANCEL.value;
    }

    /**
     * The task has reached a final status: successful, failed, declined, canceled or deleted.
     */
    public boolean isTaskCompleted() {
        // Built from isTaskSuccessful and isTaskCanceled plus four more codes: both FAILED
        // variants, DECLINED and DELETED. A code added to either helper is picked up here too.
        return isTaskSuccessful() || isTaskCanceled()
                || jobStatus == Constants.TaskStatus.FAILED.value
                || jobStatus == Constants.TaskStatus.FAILED_v2.value
                || jobStatus == Constants.TaskStatus.DECLINED.value
                || jobStatus == Constants.TaskStatus.DELETED.value;
    }

    public boolean isCompleted() {
        // Same result as isTaskCompleted.
        return isTaskCompleted();
    }

    public boolean isSOSVisible() {
        // Tied to the started group only, so a task that is assigned but not started returns
        // false.
        return isJobStarted();
    }

    public boolean isDriverDetailShownOnMap() {
        // True for any status that isJobAssigned accepts, started ones included.
        return isJobAssigned();
    }

    public boolean isCallBtnEnabled() {
        // Same rule as isDriverDetailShownOnMap: both forward to isJobAssigned, so changing that
        // method changes both.
        return isJobAssigned();
    }
}
