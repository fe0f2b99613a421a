/*
 * The app configuration as Gson reads it. Flags come in three forms: primitive ints that a getter
 * turns into a boolean, primitive ints returned as they are, and boxed Integers returned as they
 * are, which are null when the key is missing. Check which form a getter returns before testing
 * it. Unboxing getIsForce, getIsSchedulingEnabled, getTipEnabled, getPaymentStep or
 * getShowServiceProvider without a null check throws when the server left that key out.
 */
package com.mivalio.models.appConfiguration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.mivalio.models.userdata.CancelConfig;

import java.io.Serializable;
import java.util.List;

/**
 * The app configuration. Flags that the server sends as 0 or 1 are read as booleans, where only 1
 * counts as true.
 */
public class Datum implements Serializable {

    /**
     * Boxed, so a missing user_id reads as null rather than 0.
     */
    @Expose
    @SerializedName("user_id")
    private Integer userId;
    @Expose
    @SerializedName("form_id")
    private Integer formId;
    @Expose
    @SerializedName("vertical")
    private int vertical;
    @Expose
    @SerializedName("app_version")
    private String appVersion;
    /**
     * Boxed and returned raw by getIsForce, with no boolean getter.
     */
    @Expose
    @SerializedName("is_force")
    private Integer isForce;
    /**
     * Primitive flags read 0 when the key is missing, and their boolean getters then give false.
     */
    @Expose
    @SerializedName("is_guest_login")
    private int isGuestLogin;
    @Expose
    @SerializedName("is_nlevel")
    private int isNLevel;
    @Expose
    @SerializedName("is_scheduling_enabled")
    private Integer isSchedulingEnabled;
    /**
     * cancelConfig and cancelRasons have no initializer, so each is null when its key is missing;
     * check before looping over them.
     */
    @Expose
    @SerializedName("cancel_config")
    private List<CancelConfig> cancelConfig;
    /**
     * Read from a JSON array of strings into a plain array.
     */
    @Expose
    @SerializedName("cancel_reasons")
    private String[] cancelRasons;
    @Expose
    @SerializedName("is_tip_enabled")
    private Integer tipEnabled;
    @Expose
    @SerializedName("tip_type")
    private int tip_type;
    @Expose
    @SerializedName("payment_step")
    private Integer paymentStep;
    /**
     * Kept as one string; the getter does no parsing into separate values.
     */
    @Expose
    @SerializedName("tip_default_values")
    private String tipDefaultVlues;
    /**
     * showPrefillData, multipleAgents, tip_type and isCustomer_wallet are primitive ints whose
     * getters return the raw value, not a boolean.
     */
    @Expose
    @SerializedName("show_prefilled_data")
    private int showPrefillData;
    @Expose
    @SerializedName("show_service_providers")
    private Integer showServiceProvider;
    @Expose
    @SerializedName("multiple_agents")
    private int multipleAgents;
    @Expose
    @SerializedName("recurring")
    private int isRecurring;
    @Expose
    @SerializedName("is_multiple_task_allowed")
    private int isMultipleTaskAllowed;
    /**
     * Kept as the raw string the server sends; the getter does no parsing.
     */
    @Expose
    @SerializedName("delivery_type_templates")
    private String deliveryTypeTemplates;
    @Expose
    @SerializedName("referral_image")
    private String referralImage;
    @Expose
    @SerializedName("is_customer_wallet")
    private int isCustomer_wallet;
    @Expose
    @SerializedName("is_facebook_required")
    private int isFacebookRequired;
    @Expose
    @SerializedName("is_google_required")
    private int is_google_required;
    @Expose
    @SerializedName("show_payment_screen")
    private int showPaymentScreen;
    @Expose
    @SerializedName("is_otp_required")
    private int isOtpRequired;
    @Expose
    @SerializedName("is_customer_signup_template")
    private int isCustomerSignupTemplate;
    @Expose
    @SerializedName("is_referral_required")
    private int isReferralRequired;
    @Expose
    @SerializedName("show_tnc")
    private int showTNC;
    @Expose
    @SerializedName("is_hippo_chat_enabled")
    private int isHippoChatEnabled;
    @Expose
    @SerializedName("is_promo_required")
    private int isPromoRequired;
    @Expose
    @SerializedName("is_credit_enabled")
    private int isCreditEnabled;
    @Expose
    @SerializedName("is_masking")
    private int isMasking;
    /**
     * Null when the block is missing, so check it before calling getTnc.
     */
    @Expose
    @SerializedName("contact_details")
    private ContactDetails contactDetails;
    @Expose
    @SerializedName("referral_description")
    private String referralDescription;
    @Expose
    @SerializedName("referral_share_message")
    private String referralShareMessage;
    @Expose
    @SerializedName("referral_fb_message")
    private String referralFbMessage;

    public Integer getUserId() {
        return userId;
    }

    public Integer getFormId() {
        return formId;
    }

    public int getVertical() {
        return vertical;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * May be null; unbox only after a check.
     */
    public Integer getIsForce() {
        return isForce;
    }

    /**
     * Example: is_guest_login 1 gives true, while 0, 2 or a missing key all give false.
     */
    public boolean getIsGuestLogin() {
        return isGuestLogin == 1;
    }

    public boolean getIsNLevel() {
        return isNLevel == 1;
    }

    public Integer getIsSchedulingEnabled() {
        return isSchedulingEnabled;
    }

    public List<CancelConfig> getCancelConfig() {
        return cancelConfig;
    }

    public String[] getCancelRasons() {
        return cancelRasons;
    }

    public Integer getTipEnabled() {
        return tipEnabled;
    }

    public int getTip_type() {
        return tip_type;
    }

    public Integer getPaymentStep() {
        return paymentStep;
    }

    public String getTipDefaultVlues() {
        return tipDefaultVlues;
    }

    public int getShowPrefillData() {
        return showPrefillData;
    }

    public Integer getShowServiceProvider() {
        return showServiceProvider;
    }

    public int getMultipleAgents() {
        return multipleAgents;
    }

    public boolean getIsRecurring() {
        return isRecurring == 1;
    }

    public boolean getIsMultipleTaskAllowed() {
        return isMultipleTaskAllowed == 1;
    }

    public String getDeliveryTypeTemplates() {
        return deliveryTypeTemplates;
    }

    public String getReferralImage() {
        return referralImage;
    }

    /**
     * Returns the raw int, so a value of 2 stays 2 here, where a boolean getter such as
     * getIsMasking would read 2 as false.
     */
    public int getIsCustomer_wallet() {
        return isCustomer_wallet;
    }

    public boolean getIsFacebookRequired() {
        return isFacebookRequired == 1;
    }

    public boolean getIs_google_required() {
        return is_google_required == 1;
    }

    public boolean getShowPaymentScreen() {
        return showPaymentScreen == 1;
    }

    public boolean getIsOtpRequired() {
        return isOtpRequired == 1;
    }

    public boolean getIsCustomerSignupTemplate() {
        return isCustomerSignupTemplate == 1;
    }

    public boolean getIsReferralRequired() {
        return isReferralRequired == 1;
    }

    public boolean getShowTNC() {
        return showTNC == 1;
    }

    public boolean getIsHippoChatEnabled() {
        return isHippoChatEnabled == 1;
    }

    public boolean getIsPromoRequired() {
        return isPromoRequired == 1;
    }

    public boolean getIsCreditEnabled() {
        return isCreditEnabled == 1;
    }

    public boolean getIsMasking() {
        return isMasking == 1;
    }

    public ContactDetails getContactDetails() {
        return contactDetails;
    }

    public String getReferralDescription() {
        return referralDescription;
    }

    public String getReferralShareMessage() {
        return referralShareMessage;
    }

    public String getReferralFbMessage() {
        return referralFbMessage;
    }
}
