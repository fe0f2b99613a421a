/*
 * Gson model of the vendor's profile: ids, two access tokens, referral code, name, contact
 * details, image, credit and pending amounts, and phone and registration status. Most fields are
 * only read. Setters exist for the user id, phone number, phone-verified value and registration
 * status, so these can be updated on a held instance without a new response.
 */
package com.mivalio.models.userdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VendorDetails implements Serializable {

    /**
     * Integer wrappers, so a missing id reads as null; unboxing into an int without a check throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("user_id")
    private Integer userId;
    @Expose
    @SerializedName("vendor_id")
    private Integer vendorId;
    /**
     * Two separate tokens from the keys access_token and app_access_token; each getter returns its
     * own, and nothing here copies one into the other.
     */
    @Expose
    @SerializedName("access_token")
    private String accessToken;
    @Expose
    @SerializedName("app_access_token")
    private String appAccessToken;
    @Expose
    @SerializedName("referral_code")
    private String referralCode;
    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("phone_no")
    private String phoneNo;
    @Expose
    @SerializedName("vendor_image")
    private String vendorImage;
    /**
     * Money values as Double wrappers: null when absent, and binary floating point, so sums of
     * them may not be exact to the cent.
     */
    @Expose
    @SerializedName("credits")
    private Double credits;
    @Expose
    @SerializedName("pending_amount")
    private Double pendingAmount;
    /**
     * Primitive ints, so an absent key reads as 0, not null; nothing here gives a meaning to
     * particular values.
     */
    @Expose
    @SerializedName("is_phone_verified")
    private int isPhoneVerified;
    @Expose
    @SerializedName("registration_status")
    private int registrationStatus;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getVendorId() {
        return vendorId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAppAccessToken() {
        return appAccessToken;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getVendorImage() {
        return vendorImage;
    }

    public Double getCredits() {
        return credits;
    }

    public Double getPendingAmount() {
        return pendingAmount;
    }

    public int getIsPhoneVerified() {
        return isPhoneVerified;
    }

    public void setIsPhoneVerified(int isPhoneVerified) {
        this.isPhoneVerified = isPhoneVerified;
    }

    public int getRegistrationStatus() {
        return registrationStatus;
    }

    public void setRegistrationStatus(int registrationStatus) {
        this.registrationStatus = registrationStatus;
    }
}
