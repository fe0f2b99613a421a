/*
 * Carries one record that Gson fills from the JSON keys named in each @SerializedName, and
 * implements Serializable so the object can be passed on whole. Most getters return the stored
 * value unchanged. A few derive their result: integer flags become booleans that are true only for
 * 1, a missing schedule offset becomes 0, and additional options with no items become null.
 * getWorkFlow resolves the work flow from pickupDeliveryFlag, and getDeliveryOptions relies on
 * that resolved value to choose between two option sets.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.appdata.Constants;
import com.mivalio.utility.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Datum implements Serializable {


    @Expose
    @SerializedName("delivery_template")
    private String deliveryTemplate;

    @Expose
    @SerializedName("vertical")
    private Integer vertical;

    public String getReferralImage() {
        return referralImage;
    }

    @Expose
    @SerializedName("referral_image")
    private String referralImage;
    /**
     * Gson builds the object through the implicit no-argument constructor, so a missing key leaves
     * this empty list in place instead of null.
     */
    @Expose
    @SerializedName("payment_methods")
    private List<PaymentMethod> paymentMethods = new ArrayList<>();
    /**
     * Integer fields stay null when their key is absent, and their getters pass that null on.
     * Unboxing such a value into an int throws NullPointerException.
     */
    @Expose
    @SerializedName("payment_step")
    private Integer paymentStep;
    @Expose
    @SerializedName("is_rating_required")
    private Integer isRatingRequired;
    @Expose
    @SerializedName("is_destination_required")
    private Integer isDestinationRequired;
    @Expose
    @SerializedName("status")
    private Integer status;
    @Expose
    @SerializedName("is_tip_enabled")
    private Integer isTipEnabled;
    @Expose
    @SerializedName("tip_default_values")
    private String tipDefaultVlues;
    @Expose
    @SerializedName("tip_type")
    private Integer tip_type;
    @Expose
    @SerializedName("user_id")
    private Integer userId;
    @Expose
    @SerializedName("creation_datetime")
    private String creationDatetime;

    @Expose
    @SerializedName("form_id")
    private Integer formId;

    @Expose
    @SerializedName("is_scheduling_enabled")
    private Integer isSchedulingEnabled;
    @Expose
    @SerializedName("schedule_offset_time")
    private Integer scheduleOffsetTime;

    @Expose
    @SerializedName("show_waiting_screen")
    private Integer showWaitingScreen;

    @Expose
    @SerializedName("waiting_screen_time")
    private Integer waitingScreenTime;

    @Expose
    @SerializedName("show_service_providers")
    private Integer showServiceProviders;

    public Integer getShowServiceProviders() {
        return showServiceProviders;
    }

    /**
     * Unlike the Integer fields, a primitive int left unset by Gson stays 0, so this getter never
     * returns null.
     */
    @Expose
    @SerializedName("show_prefilled_data")
    private int isShowPrefilledData;

    public Integer getScheduleOffsetTime() {
        // A null offset is reported as 0, so callers can do arithmetic without a null check.
        return scheduleOffsetTime != null ? scheduleOffsetTime : 0;
    }


    public Integer getIsSchedulingEnabled() {
        return isSchedulingEnabled;
    }

    public Integer getShowWaitingScreen() {
        return showWaitingScreen;
    }

    public Integer getWaitingScreenTime() {
        return waitingScreenTime;
    }

    public int getIsShowPrefilledData() {
        return isShowPrefilledData;
    }

    public Integer getTip_type() {
        return tip_type;
    }

    public Integer getIsDestinationRequired() {
        return isDestinationRequired;
    }

    public String getDeliveryTemplate() {
        return deliveryTemplate;
    }

    public Integer getVertical() {
        return vertical;
    }

    public void setVertical(Integer vertical) {
        this.vertical = vertical;
    }

    @Expose
    @SerializedName("cancel_config")
    private List<CancelConfig> cancelConfig = new ArrayList<>();
    @Expose
    @SerializedName("cancel_reasons")
    private String[] cancel_reasons;


    @Expose
    @SerializedName("work_flow")
    private Integer workFlow;
    @Expose
    @SerializedName("is_nlevel")
    private int isNlevel;
    @Expose
    @SerializedName("recurring")
    private int recurring;
    @Expose
    @SerializedName("selected_template")
    private String selectedTemplate;
    /**
     * Declared as Object, so Gson stores whatever JSON shape arrives, such as a map for an object
     * or a Double for a number. Callers must check its type before using it.
     */
    @Expose
    @SerializedName("font")
    private Object font;
    @Expose
    @SerializedName("logo")
    private String logo;
    @Expose
    @SerializedName("color")
    private String color;
    @Expose
    @SerializedName("deliveryOptions")
    private UserOptions deliveryOptions;
    @Expose
    @SerializedName("userOptions")
    private UserOptions userOptions;
    /**
     * Read only by getWorkFlow, and only when workFlow equals PICKUP_DELIVERY. In every other case
     * it has no effect on any getter here.
     */
    @Expose
    @SerializedName("pickup_delivery_flag")
    private Integer pickupDeliveryFlag;
    @Expose
    @SerializedName("categories")
    private List<Category> categories = new ArrayList<>();

    @Expose
    @SerializedName("form_name")
    private String formName;

    @Expose
    @SerializedName("app_task_type")
    private int appTaskType;
    @Expose
    @SerializedName("force_pickup_delivery")
    private int forcePickupDelivery;

    @Expose
    @SerializedName("multiple_agents")
    private int multipleAgents;

    @Expose
    @SerializedName("additionalOptions")
    private UserOptions additionalOptions;

    public List<Category> getCategories() {
        return categories;
    }

    public int getForcePickupDelivery() {
        return forcePickupDelivery;
    }

    public Integer getPaymentStep() {
        return paymentStep;
    }

    public List<PaymentMethod> getPaymentMethods() {
        // Returns the stored list itself, so changes a caller makes to it show up in this object.
        return paymentMethods;
    }

    public Integer getIsRatingRequired() {
        return isRatingRequired;
    }

    public Integer getFormId() {
        return formId;
    }

    public Integer getIsTipEnabled() {
        return isTipEnabled;
    }

    public String getTipDefaultVlues() {
        return tipDefaultVlues;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * A stored work flow of 0 is resolved from pickupDeliveryFlag: flag 0 gives 3 and flag 1 gives
     * 4. Any other or missing flag returns the stored 0. A missing or non-zero work flow is
     * returned as it is.
     */
    public Integer getWorkFlow() {
        // workFlow is tested for null before the == comparison because comparing an Integer with
        // an int constant unboxes it. The flag is tested too, since switching on a null Integer
        // would throw NullPointerException.
        if (workFlow != null && workFlow == Constants.LayoutType.PICKUP_DELIVERY && pickupDeliveryFlag != null) {
            // Reached only when workFlow equals PICKUP_DELIVERY and the flag is set. Every other
            // combination takes the else branch and returns workFlow, including null.
            switch (pickupDeliveryFlag) {
                case 0:
                    return Constants.LayoutType.PICKUP;
                case 1:
                    return Constants.LayoutType.DELIVERY;
            }
        } else return this.workFlow;
        // Reached only when the flag is neither 0 nor 1, so no case matched. It returns the stored
        // PICKUP_DELIVERY value unchanged.
        return workFlow;
    }

    public String getSelectedTemplate() {
        return selectedTemplate;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLogo() {
        return logo;
    }

    public Object getFont() {
        return font;
    }

    public void setFont(Object font) {
        this.font = font;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getCreationDatetime() {
        return creationDatetime;
    }

    public String getCallTasksAs() {
        return this.callTasksAs;
    }

    @SuppressWarnings("unused")
    public String getFormName() {
        return formName;
    }

    @Expose
    @SerializedName("call_tasks_as")
    private String callTasksAs;

    public UserOptions getUserOptions() {
        return userOptions;
    }

    public void setUserOptions(UserOptions userOptions) {
        this.userOptions = userOptions;
    }

    /**
     * Uses deliveryOptions only when the resolved work flow is still 0, which needs workFlow 0
     * with a pickupDeliveryFlag other than 0 or 1, or none. Every other case returns userOptions.
     */
    public UserOptions getDeliveryOptions() {
        // Calling equals on the boxed constant, rather than unboxing getWorkFlow(), keeps a null
        // work flow from throwing; null simply selects userOptions. Example: workFlow 0 with flag
        // 1 resolves to DELIVERY, so userOptions is returned.
        return Integer.valueOf(Constants.LayoutType.PICKUP_DELIVERY).equals(getWorkFlow()) ? deliveryOptions : userOptions;

    }

    public List<CancelConfig> getCancelConfig() {
        return this.cancelConfig;
    }

    public boolean getIsNlevel() {
        // Only 1 counts as true. A 0, any other number, or a missing key (which leaves the int at
        // 0) gives false. isMultipleTaskAllowed, isRecurring and getAppTaskType follow the same
        // rule.
        return this.isNlevel == 1;
    }

    public int getMultipleAgents() {
        return multipleAgents;
    }

    @Expose
    @SerializedName("is_multiple_task_allowed")
    private int is_multiple_task_allowed;

    public boolean isMultipleTaskAllowed() {
        return is_multiple_task_allowed == 1;
    }

    public void setAdditionalOptions(UserOptions additionalOptions) {
        this.additionalOptions = additionalOptions;
    }

    public UserOptions getAdditionalOptions() {
        // Options with no items are treated the same as absent ones, so callers need only a null
        // check. The stored object is left untouched, and setAdditionalOptions can still store an
        // empty one.
        if (additionalOptions == null || Utils.isEmpty(additionalOptions.getItems())) {
            return null;
        }
        return this.additionalOptions;
    }


    public boolean isRecurring() {
        return recurring == 1;
    }

    @Expose
    @SerializedName("delivery_type_templates")
    private String deliveryTypeTemplates;

    public String getDeliveryTypeTemplates() {
        return deliveryTypeTemplates;
    }

    public void setDeliveryTypeTemplates(String deliveryTypeTemplates) {
        this.deliveryTypeTemplates = deliveryTypeTemplates;
    }

    @SuppressWarnings("unused")
    public boolean getAppTaskType() {
        return appTaskType == 1;
    }

    /**
     * Returns the stored array itself, or null when the key was absent.
     */
    public String[] getCancelRasons() {
        return cancel_reasons;
    }
}
